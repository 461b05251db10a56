/*
 * Represents one directory of the raw configuration tree, with subdirectories and value entries
 * held in two case-insensitive maps keyed by name. Loaders add values with addValue and build
 * subdirectories with getOrCreateDirectory, and every lookup ignores the case of the name.
 */
package teltabex.applib.api;

import java.util.Collection;

class DirNode {

    private final String name;

    /**
     * Subdirectories by name, compared ignoring case.
     */
    CaseInsensitiveMap dirs;

    /**
     * Value entries by name; a name added more than once holds a ValueList.
     */
    CaseInsensitiveMap entries;

    DirNode(String name) {

        this.dirs = new CaseInsensitiveMap();
        this.entries = new CaseInsensitiveMap();
        this.name = name;
    }

    public String getName() {

        return this.name;
    }

    @Override
    public String toString() {

        // Shows the name, followed by each non-empty map on its own tab-indented line.
        String str = "[DIR] " + this.name;

        if (!this.dirs.isEmpty()) {

            str = str + "\n\t" + this.dirs;
        }

        if (!this.entries.isEmpty()) {

            str = str + "\n\t" + this.entries;
        }

        return str;
    }

    public boolean hasEntry(String name) {

        return this.entries.containsKeyIgnoreCase(name);
    }

    public boolean hasDirectory(String name) {

        return this.dirs.containsKeyIgnoreCase(name);
    }

    public boolean hasEntries() {

        return !this.entries.isEmpty();
    }

    public ConfigValue getEntry(String name) {

        return (ConfigValue) this.entries.getIgnoreCase(name);
    }

    public DirNode getDirectory(String name) {

        return (DirNode) this.dirs.getIgnoreCase(name);
    }

    /**
     * Returns true only when the name is new. On the first repeat, the entry is replaced by a
     * ValueList that keeps the first value as its own, and each later value is appended to it. For
     * example, adding x=1, then x=2, then x=3 returns true, false, false.
     */
    public boolean addValue(String name, String value) {

        ConfigValue entry = (ConfigValue) this.entries.getIgnoreCase(name);

        if (entry == null) {

            this.entries.putIgnoreCase(name, new ConfigValue(name, value));

            return true;
        }

        if (!(entry instanceof ValueList)) {

            entry = new ValueList(entry.name, entry.value);

            this.entries.putIgnoreCase(name, entry);
        }

        ((ValueList) entry).addValue(value);

        return false;
    }

    public DirNode getOrCreateDirectory(String name) {

        return (DirNode) dirs.putIfAbsentIgnoreCase(name, new DirNode(name));
    }

    public Collection listEntries() {

        return this.entries.values();
    }

    public Collection listDirectories() {

        return this.dirs.values();
    }

    public int entryCount() {

        return this.entries.size();
    }

    public int directoryCount() {

        return this.dirs.size();
    }

}
