/*
 * Finds the name of the first group whose inner map contains a key, scanning the outer map in its
 * iteration order; the inner values must be Maps.
 */
package teltabex.applib.api;

import java.util.Map;

public class DomainGroupLookup {

  private Map groups;

  public DomainGroupLookup(Map groups) {
    this.groups = groups;
  }

  public boolean hasKey(String key) {
    return findGroup(key) != null;
  }

  public String findGroup(String key) {
    for (Object o : groups.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      if (((Map) entry.getValue()).containsKey(key))
        return (String) entry.getKey();
    }
    return null;
  }
}
