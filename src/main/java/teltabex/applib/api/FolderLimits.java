/*
 * Reads the maximum folder count once, at class load, from a system property, defaulting to 2048.
 */
package teltabex.applib.api;

public final class FolderLimits {

  static final int MAX_FOLDERS = Integer.getInteger(
      "com.teltabex.cmx.Folders.MAX_FOLDERS", 2048);
  private LookupTable folders = new LookupTable(10);
}
