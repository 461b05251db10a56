/*
 * LinkedHashMap that stores String keys lower-cased: put and the IgnoreCase methods lower-case the
 * key first, so "Key" and "KEY" share one entry, and a non-String key fails the cast.
 */
package teltabex.applib.api;

import java.util.LinkedHashMap;

/**
 * 统一用小写的Map.
 *
 */
final class CaseInsensitiveMap extends LinkedHashMap {
	public boolean containsKey(Object key) {
		return containsKeyIgnoreCase((String)key);
	}

	public Object get(Object key) {
		// The key is passed through unchanged; getIgnoreCase lower-cases it.
		return super.get(key);
	}

	public boolean containsKeyIgnoreCase(String key) {
		return super.containsKey(key.toLowerCase());
	}

	public Object getIgnoreCase(String key) {
		return super.get(key.toLowerCase());
	}

	public Object putIgnoreCase(String key, Object value) {
		return super.put(key.toLowerCase(), value);
	}

	Object putIfAbsentIgnoreCase(String key, Object value) {
		key = key.toLowerCase();
		Object ret = super.get(key);
		// A key mapped to null counts as absent and is overwritten.
		if (ret == null) {
			super.put(key, ret = value);
		}
		return ret;
	}

	public Object put(Object key, Object value) {
		return putIgnoreCase((String)key, value);
	}
}
