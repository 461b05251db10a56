/*
 * Text value that keeps the charset name it was decoded with. hasEncoding is always true, and
 * appendTo writes the type name, then the encoding and the text, such as "(enc=UTF-8):abc", inside
 * brackets.
 */
package teltabex.applib.api;

class EncodedTextValue extends TextValue {

    private String encoding;

    EncodedTextValue(String s, String encoding) {
        super(s);
        this.encoding = encoding;
    }

    public String encodingName() {
        return this.encoding;
    }

    protected boolean hasEncoding() {
        return true;
    }

    final byte typeCode() {
        return 8;
    }

    protected void appendTo(StringBuilder sb, int ind, SensitiveFilter sf) {
        sb.append('[').append(typeName());
        sb.append("(enc=").append(this.encodingName()).append("):").append(this.getString());
        sb.append(']');
    }

}
