/*
 * Writer that appends every character to a StringBuilder, either supplied or created, so written
 * text can be read back with toString. flush and close do nothing, and the writer keeps working
 * after close.
 */
package teltabex.applib.api;

import java.io.Writer;

public class StringBuilderWriter extends Writer
{
    private StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    public StringBuilderWriter(StringBuilder builder) {
        // A null builder is replaced with a new empty one.
        this.builder = builder != null ? builder : new StringBuilder();
    }

    @Override
    public void write(int c) {
        // The cast keeps the low 16 bits of c, as Writer.write(int) specifies.
        builder.append((char)c);
    }

    @Override
    public void write(String str) {
        // Null is rejected here; StringBuilder.append alone would write the text null.
        if (str == null) throw new NullPointerException();
        builder.append(str);
    }

    @Override
    public void write(char[] cbuf) {
        builder.append(cbuf);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // Uses the same bounds rules as Writer: with length 10, off 8 and len 3 it throws. The
        // (off+len)<0 test catches int overflow when both values are large.
        if ((off < 0) || (off > cbuf.length) || (len < 0) ||
            ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        builder.append(cbuf, off, len);
    }

    @Override
    public void write(String str, int off, int len) {
        // Bounds are enforced by substring, which throws StringIndexOutOfBoundsException when
        // off+len passes the end.
        builder.append(str.substring(off, off + len));
    }

    @Override
    public Writer append(char c) {
        builder.append(c);
        return this;
    }

    @Override
    public Writer append(CharSequence csq) {
        // Following StringBuilder.append, a null sequence is written as the text null.
        builder.append(csq);
        return this;
    }

    @Override
    public Writer append(CharSequence csq, int start, int end) {
        builder.append(csq, start, end);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}
}
