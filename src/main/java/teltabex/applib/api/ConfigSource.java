/*
 * Supplies configuration entries, and only loadEntries must be implemented. The other operations
 * take the handle from openSource; by default there is no handle, the lookups return null and
 * release does nothing.
 */
package teltabex.applib.api;

import java.io.File;
import java.util.Collection;

public interface ConfigSource {

    default Object openSource(Config config, ErrorListener listener) {

        return null;
    }

    default void release(Object handle) {

    }

    Collection loadEntries(Object handle, ErrorListener listener);

    default Object getValue(Object handle, String path) {

        return null;
    }

    default File getFile(Object handle, String path) {

        return null;
    }

    default byte[] getBytes(Object handle, String path) {

        return null;
    }

}
