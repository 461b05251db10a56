/*
 * Serves configuration from the local conf directory. The source handle is that directory File,
 * entries are the ".cf" names listed by ConfigLoader.listConfigNames, and each entry resolves to
 * its name plus ".cf" inside the directory.
 */
package teltabex.applib.api;

import java.io.File;
import java.util.Collection;

public class LocalConfigSource implements ConfigSource {
	
	public File resolveConfigDir(Config result, ErrorListener handler) {
		File appRoot = result.getDir();
		File confDir = result.getConfDir();
		// Only the first problem is reported, a missing home before a missing conf dir. The
		// directory is returned either way, and listing then reports its own failure.
		if (!appRoot.isDirectory()) {
			handler.onError("Home not exists: " + appRoot.getAbsolutePath(), null, -1, null);
		}
		else if (!confDir.isDirectory()) {
			handler.onError("Config dir not exists: " + confDir.getAbsolutePath(), null, -1, null);
		}
		return confDir;
	}

	public void releaseFile(File confDir) {
		/* NOP */
	}

	public Collection listConfigs(File confDir, ErrorListener handler) {
		return ConfigLoader.listConfigNames(confDir, handler);
	}

	public File configFile(File confDir, String name) {
		return new File(confDir, name + ".cf");
	}

	@Override
	public String toString() {
		return "local";
	}

	@Override
	public Object openSource(Config result, ErrorListener handler) {
		return resolveConfigDir(result, handler);
	}

	@Override
	public void release(Object source) {
		releaseFile((File)source);
	}

	@Override
	public Collection loadEntries(Object source, ErrorListener handler) {
		return listConfigs((File)source, handler);
	}

	@Override
	public File getFile(Object source, String name) {
		return configFile((File)source, name);
	}
}
