/*
 * Builds a Config tree from a ConfigSource and keeps a working copy of the process environment,
 * readable through getEnv, that grows while files load. load seeds that map with the home
 * directory. loadAll then reads Environment entries from the application's own file, reference
 * entries and a skip list from the global file, and copies every other named file into a directory
 * of the same name. When the application file enables the hybrid engine on a local source, entries
 * are first loaded from a remote HybridSource and the local files are merged over them. The loader
 * also serves as the ErrorListener given to parsers and forwards to its reporter.
 */
package teltabex.applib.api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ConfigLoader implements ErrorListener {
	private ErrorListener reporter;
	/**
	 * Copy of System.getenv plus the entries added while loading; null until load runs, which
	 * isEnvReady reports.
	 */
	private Map env;
	/**
	 * Names of files to leave out, filled from SkipConfigFiles in the global file; load replaces
	 * this empty default with a fresh set on each call.
	 */
	private Collection skipped = Collections.emptySet();
	/**
	 * Set once files were merged over a hybrid load; read only for the log line.
	 */
	private boolean hybrid;
	
	public ConfigLoader() {
		reporter = new ReportingErrorHandler();
	}
		
	/**
	 * Lookup order: system property "<app>.home" (app name lower-cased, value as given), then env
	 * "<APP>_HOME", then "/home/<app>" with a warning.
	 */
	private static File resolveHome(Map env, String appName) {
		final String lname = appName.toLowerCase();
		final String uname = appName.toUpperCase();
		final String homeName = lname + ".home";
		final String envUname = uname + "_HOME";

		String home = System.getProperty(homeName);
		// An empty value counts as unset here, the same as a missing one.
		if (home == null || home.length() == 0) {
			home = (String)env.get(envUname);
			if (home == null || home.length() == 0) {
				home = "/home/" + lname;
				Config.LOG.logWarn("Can not read property: " + homeName + " or env: " + envUname + ", using default: " + home);
			}
		}
		return new File(home);
	}
	
	public Config load(ConfigSource from, String appName, File home, String hostId) {
		final String homeKey = appName.toUpperCase() + "_HOME";
		// A fresh copy per call, so entries added while loading never reach the real process
		// environment.
		this.env = new HashMap(System.getenv());
		if (home == null) {
			home = resolveHome(env, appName);
		}
		// Put before any file is read, so the home path is already in env; for example, app "demo"
		// gives the key DEMO_HOME.
		env.put(homeKey, home.getAbsolutePath());
		
		Config node = new Config(from, appName, home);
		skipped = new HashSet();
		loadAll(from, node);
		
		// "@local" is replaced by the host id that the loaded tree reports.
		if ("@local".equals(hostId)) {
			hostId = node.getHostId();
		}
		node = node.withHostOrFail(hostId, false);
		// Stamped with the load time in milliseconds.
		node.revision = System.currentTimeMillis();
		if (Config.LOG.isInfoEnabled()) {
			Config.LOG.logInfo("Config loaded. appName=" + appName + "; home=" + home + "; hostId=" + hostId + "; engine=" + (hybrid ? "hybrid" : from));
		}
		
		return node;
	}

	private void loadAll(ConfigSource from, Config node) {
		final String appName = node.getName();
		// The source handle is released in the finally below even when loading throws.
		Object src = from.openSource(node, this);
		try {
			Collection names = from.loadEntries(src, this);
			boolean loadAllFiles = true;
		
			ConfigFileParser file;
			NamedNode envSect;
	
			if (names.contains(appName)) {
				file = openSource(from, src, appName);
				envSect = file.getSection("Environment");
				if (envSect != null) {
					// Environment entries are expanded and added to env before any other file is
					// read.
					for (ConfigLine o : (List<ConfigLine>)envSect.children) {
						if (o instanceof ValueItem) {
							ValueItem vo = (ValueItem)o;
							String key = vo.getKey();
							String val = vo.expand(this);
							this.env.put(key, val);
						}
					}
				}
				
				// A true result means the remote load already ran and local files are merged over
				// it, so the global file and the skip list are not consulted.
				if (tryHybridEngine(from, node, file)) {
					loadAllFiles = false;
				}
			}
			
			if (loadAllFiles && names.contains("global")) {
				file = openSource(from, src, "global");
				envSect = file.getSection("reference");
				if (envSect != null) {
					for (ConfigLine o : (List<ConfigLine>)envSect.children) {
						if (o instanceof ValueItem) {
							ValueItem vo = (ValueItem)o;
							String key = vo.getKey();
							String val = vo.expand(this);
							this.env.put(key, val);
						}
					}
				}
				
				envSect = file.getSection("global");
				if (envSect != null) {
					ValueItem cfs = envSect.getChild("SkipConfigFiles");
					if (cfs != null) {
						String skipNames = cfs.expand(this);
						// Comma-separated names are trimmed and lose an optional ".cf" suffix; for
						// example, "a.cf, b" skips a and b.
						for (StringTokenizer st = new StringTokenizer(skipNames, ","); st.hasMoreTokens() ;) {
							String s = st.nextToken().trim();
							if (s.endsWith(".cf")) {
								s = s.substring(0, s.length()-".cf".length());
							}
							skipped.add(s);
						}
					}
				}
			}
			
			if (loadAllFiles) {
				// Each default is set only if absent, and the order matters: CATALINA_BASE
				// defaults to CATALINA_HOME, and CATALINA_TMPDIR defaults to CATALINA_BASE plus
				// "temp".
				if (!env.containsKey("CATALINA_HOME")) {
					env.put("CATALINA_HOME", node.resolveFile("java/tomcat").getAbsolutePath());
				}
				if (!env.containsKey("CATALINA_BASE")) {
					env.put("CATALINA_BASE", env.get("CATALINA_HOME"));
				}
				if (!env.containsKey("CATALINA_TMPDIR")) {
					env.put("CATALINA_TMPDIR", new File((String)env.get("CATALINA_BASE"), "temp").getPath());
				}
				loadAllExcept(from, src, names, node.getRoot().base);
			}
			else {
				mergeFiles(from, src, names, node.getRoot().base);
				hybrid = true;
			}
		}
		finally {
			from.release(src);
		}
	}
	
	private boolean tryHybridEngine(ConfigSource from, Config node, ConfigFileParser file) {
		// Hybrid mode needs a LocalConfigSource plus a Default section with HybridEngine true and
		// a MainAdminSvrHost; otherwise false is returned and nothing is loaded.
		if (!(from instanceof LocalConfigSource)) {
			return false;
		}
		NamedNode defaultSect = file.getSection("Default");
		if (defaultSect == null || !BooleanValue.isTrue(getSectionValue(defaultSect, "HybridEngine"))) {
			return false;
		}
		String mainHost = getSectionValue(defaultSect, "MainAdminSvrHost");
		if (mainHost == null) {
			return false;
		}
		// Used when MainAdminSvrPort is absent; an unparsable value is reported and this default
		// is kept.
		int port = 6130;
		ValueItem vo = defaultSect.getChild("MainAdminSvrPort");
		if (vo != null) {
			try {
				port = Integer.parseInt(vo.expand(this));
			}
			catch (NumberFormatException e) {
				onError("Invalid port: " + vo, vo.getSourceName(), vo.getLineNumber(), vo.rawText);
			}
		}
		loadAll(new HybridSource(mainHost, port), node);
		for (LayeredNode host : (List<LayeredNode>)node.getNode("/hosts").listDirectories()) {
			ConfigValue val = host.base.getEntry("IP");
			if (val != null && ("127.0.0.1".equals(val.getValue()) || "::1".equals(val.getValue()))) {
				val.setValue(mainHost);
			}
		}
		return true;
	}
	
	private String getSectionValue(NamedNode sect, String key) {
		ValueItem vo = sect.getChild(key);
		return vo == null ? null : vo.expand(this);
	}

	/**
	 * Unlike loadAllExcept, this ignores the skip list and merges, so keys from these files
	 * replace same-named keys already loaded.
	 */
	private void mergeFiles(ConfigSource from, Object src, Iterable names, DirNode root) {
		for (Object o : names) {
			String name = (String)o;
			ConfigFileParser file = openSource(from, src, name);
			
			DirNode inner = root.getOrCreateDirectory(name);
			copyInto(file, inner, true);
		}
	}

	public static LayeredNode parse(String name, byte[] bytes) {
		return new ConfigLoader().parseData(name, bytes);
	}

	public LayeredNode parseData(String name, byte[] bytes) {
		ConfigFileParser p = new ConfigFileParser(name, this);
		p.loadBytes(bytes);
		return parseInto(name, p);
	}

	private LayeredNode parseInto(String name, ConfigFileParser p) {
		// A null name yields the bare root; otherwise a child directory of that name holds the
		// parsed sections.
		LayeredNode node = createEmpty(name);
		copyInto(p, node.base, false);
		return node;
	}

	public static LayeredNode createEmpty(String name) {
		RootNode rn = new RootNode(new DirNode(null));
		if (name == null) {
			return rn;
		}
		return new ChildNode(rn, rn.base.getOrCreateDirectory(name), null);
	}
	
	private ConfigFileParser openSource(ConfigSource from, Object src, String name) {
		// Tries getValue, then getFile, then getBytes, and takes the first non-null result. A File
		// is parsed from disk under its own name; a String or byte array is parsed under the name
		// plus ".cf".
		Object value = from.getValue(src, name);
		if (value == null) {
			value = from.getFile(src, name);
			if (value == null) {
				value = from.getBytes(src, name);
			}
		}
		if (value instanceof File) {
			return openFile((File)value);
		}
		
		ConfigFileParser file = new ConfigFileParser(name + ".cf", reporter);
		if (value instanceof String) {
			file.loadString((String)value);
		}
		else if (value instanceof byte[]) {
			file.loadBytes((byte[])value);
		}
		else {
			throw Config.configError("Load " + name + " failed: engine not supported, content=" + value);
		}
		return file;
	}
	
	private ConfigFileParser openFile(File f) {
		try {
			ConfigFileParser file = new ConfigFileParser(f.getName(), this);
			file.load(f);
			return file;
		}
		catch (IOException e) {
			throw Config.configError("Load " + f + " failed: " + e);
		}
	}

	/**
	 * Returns names without ".cf" for regular, non-hidden ".cf" files, so "global.cf" gives
	 * "global". If the directory cannot be listed, the error goes to handler and the list is
	 * empty.
	 */
	static List listConfigNames(File confDir, ErrorListener handler) {
		List names = new ArrayList();
		File[] files = confDir.listFiles();
		if (files == null) {
			handler.onError("list failed: " + confDir.getAbsolutePath(), null, -1, null);
			return names;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && name.endsWith(".cf") && !name.startsWith(".")) {
				names.add(name.substring(0, name.length()-".cf".length()));
			}
		}
		return names;
	}

	private void loadAllExcept(ConfigSource from, Object src, Iterable names, DirNode root) {
		for (Object o : names) {
			String name = (String)o;
			if (!skipped.contains(name)) {
				ConfigFileParser file = openSource(from, src, name);
				
				DirNode inner = root.getOrCreateDirectory(name);
				copyInto(file, inner, false);
			}
		}
	}

	/**
	 * With merge false each section must be new, so a duplicate section throws. With merge true,
	 * values are gathered in a scratch DirNode first and then copied over the existing section's
	 * entries, replacing keys of the same name. Only ValueItem lines are kept, each one expanded.
	 */
	private void copyInto(ConfigFileParser file, final DirNode root, boolean merge) {
		for (NamedNode s : (List<NamedNode>)file.sections) {
			String sn = s.getKey();
			DirNode dir = enterSection(root, sn, file.getSourceName(), merge);
			DirNode dn = merge ? new DirNode(sn) : dir;
			for (ConfigLine cl : (List<ConfigLine>)s.children) {
				if (!(cl instanceof ValueItem)) {
					continue;
				}
				ValueItem vo = (ValueItem)cl;
				String key = vo.getKey();
				String dv = vo.expand(this);
				dn.addValue(key, dv);
			}
			if (merge) {
				dir.entries.putAll(dn.entries);
			}
		}
	}
	
	/**
	 * Section names are paths split on "/" with "." segments skipped, so "a/./b" leads to root/a/b
	 * and a name with no segments stays at root.
	 */
	private static DirNode enterSection(DirNode root, String sn, Object source, boolean merge) {
		DirNode next = root;
		for (StringTokenizer st = new StringTokenizer(sn, "/"); st.hasMoreTokens(); ) {
			String s = st.nextToken();
			if (s.equals(".")) {
				continue;
			}
			next = next.getOrCreateDirectory(s);
		}
		if (!merge && next.hasEntries()) {
			throw Config.configError("section exists: " + source + ':' + sn);
		}
		return next;
	}
	
	private ErrorListener getReporter() {
		// Recreated if absent, so error reports always reach a handler.
		if (reporter == null) {
			reporter = new ReportingErrorHandler();
		}
		return reporter;
	}

	@Override
	public void onError(String reason, String source, int lineNo, String line) {
		getReporter().onError(reason, source, lineNo, line);
	}

	@Override
	public void onWarning(String reason, String source, int lineNo, String line) {
		getReporter().onWarning(reason,	source, lineNo, line);
	}

	/**
	 * True only after load has run.
	 */
	boolean isEnvReady() {
		return env != null;
	}

	String getEnv(String name) {
		return env != null ? (String)env.get(name) : null;
	}

}
