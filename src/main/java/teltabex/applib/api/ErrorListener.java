/*
 * Receives errors and warnings together with the key, an index and the text line they concern.
 */
package teltabex.applib.api;

public interface ErrorListener {

    void onError(String message, String key, int index, String line);

    void onWarning(String message, String key, int index, String line);

}
