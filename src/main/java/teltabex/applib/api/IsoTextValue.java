/*
 * Text value with an optional charset name: encodingName falls back to ISO-8859-1 when none was
 * given, and hasEncoding reports whether one was.
 */
package teltabex.applib.api;

class IsoTextValue extends TextValue {

    private final String encoding;

    IsoTextValue(String s, String enc) {
        super(s);
        this.encoding = enc;
    }

    public final String encodingName() {
        return encoding == null ? "ISO-8859-1" : encoding;
    }

    protected boolean hasEncoding() {
        return this.encoding != null;
    }

    final byte typeCode() {
        return 6;
    }
}
