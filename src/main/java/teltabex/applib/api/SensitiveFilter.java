/*
 * Redaction contract: each method takes an output buffer and the text to mask, and returns a
 * boolean.
 */
package teltabex.applib.api;

public interface SensitiveFilter {

  boolean redactField(StringBuilder writer, String fieldName, String text);

  boolean redactText(StringBuilder writer, String text);

}
