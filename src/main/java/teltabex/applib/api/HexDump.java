/*
 * Renders a ByteBuffer as hex dump lines of 16 bytes each: a four-digit offset, the hex bytes in
 * two groups of eight, and printable ASCII with a dot for anything else. Buffers much larger than
 * the display budget are shortened by skipping up to two byte ranges, keeping the start, a window
 * around the buffer's position and the end. The byte at the current position is marked with '<'.
 * The convenience overloads all end in the Appendable version; the StringBuilder one wraps
 * IOException as unchecked.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class HexDump
{
    public static StringBuilder hexDump(ByteBuffer bb) {
        return hexDump(bb, 65536);
    }

    public static StringBuilder hexDump(ByteBuffer bb, int limit) {
        StringBuilder ss = new StringBuilder();
        hexDump(bb, limit, ss);
        return ss;
    }

    public static void hexDump(ByteBuffer bb, int limit, StringBuilder out) {
        try {
            hexDump(bb, limit, (Appendable)out);
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void hexDump(ByteBuffer bb, int limit, Appendable out)
        throws IOException {
        // Dumps index 0 up to the limit using absolute gets, so the buffer's position and limit
        // are left unchanged.
        int size = bb.limit();
        int maxLen = limit;
        // Display budget is clamped to 64..65536 bytes; for example, a limit of 10 becomes 64.
        if (maxLen > 64*1024) maxLen = 64*1024;
        else if (maxLen < 64) maxLen = 64;
        int omitBegin = Integer.MAX_VALUE;
        int omitEnd = size, nextBegin = omitBegin, nextEnd = omitEnd;
        // Shortening starts only when the buffer exceeds the budget by at least 64 bytes;
        // otherwise no gap is ever reached.
        if (size >= maxLen + 64) {
            int roundSize = maxLen;
            // Example: size 100000, budget 1000, position 50000 gives begin 49500. The first gap
            // is 32..49488. The window then ends at 50512 (50500 rounded up to 16), and the second
            // gap is 50512..99968.
            int begin = Math.min(size - roundSize,
                                 bb.position() - (roundSize >> 1));
            // A window that would start in the first 64 bytes leaves nothing worth skipping before
            // it, so the first gap is made empty (0..0).
            if (begin < 64) {
                omitBegin = omitEnd = 0;
            }
            else {
                omitBegin = 32;
                omitEnd = begin & ~0xf;
            }
            begin = Math.max(omitEnd + roundSize,
                             bb.position() + (roundSize >> 1));
            nextEnd = size - 32 & ~0xf;
            // If the window ends within 32 bytes of the last kept rows, no second gap is made.
            if (begin > nextEnd - 32) {
                nextBegin = Integer.MAX_VALUE;
            }
            else {
                nextBegin = begin + 15 & ~0xf;
            }
        }

        int tail = 0;
        // A position of 0 gets no marker, because -1 matches no index.
        int pos = bb.position() > 0 ? bb.position() : -1;

        while (tail < size) {
            // Each row starts as the header plus a blank template. The hex digits are written over
            // it, and the ASCII text is appended after the "| ".
            final String hdr = "0000:";
            final String tmpl =
                "                         -                         | ";

            StringBuilder ss = new StringBuilder(hdr.length()+16+tmpl.length())
                .append(hdr);
            ss.append(tmpl);

            // Append offset.
            appendAddress(ss, 0, tail);

            // Append hex contents.
            int x = tail, lineEnd = Math.min(x+16, size), hexPos = 0;
            // The first eight bytes go to columns 6, 9 … 27 and the next eight to 32 … 53, leaving
            // the template's '-' at column 30 between the groups.
            while (x < lineEnd) {
                int b = bb.get(x) & 0xff;
                int col = hexPos < 8 ? 6 : 8;
                appendHexByte(ss, col+(hexPos++)*3, b, x == pos);
                // Append contents.
                if (b >= 0x20 && b < 0x7f) {
                    ss.append((char)b);
                }
                else {
                    ss.append('.');
                }
                ++x;
            }

            // Output the line.
            out.append(ss).append("\n");
            tail = lineEnd;

            // Omitting bytes?
            if (tail >= omitBegin) {
                // A gap already passed, such as the empty 0..0 gap, prints no note and is simply
                // replaced.
                if (tail < omitEnd) {
                    out.append("****: omitting ")
                        .append(String.valueOf(omitEnd - tail))
                        .append(" bytes").append("\n");
                    tail = omitEnd;
                }
                omitBegin = nextBegin;
                omitEnd = nextEnd;
                nextBegin = Integer.MAX_VALUE;
            }
        }
    }

    private static void appendAddress(StringBuilder ss, int start, int addr) {
        String hex = Integer.toHexString(addr & 0xffff);
        // Right-aligns the hex offset inside the 0000 header, so 0x1a0 gives 01a0.
        ss.replace(start+4-hex.length(), start+4, hex);
    }

    private static void appendHexByte(StringBuilder ss, int start,
                                      int b, boolean separator) {
        // Writes two lowercase hex digits, padding with 0 (0x7 gives 07). The marker replaces the
        // space before the byte.
        String hex = Integer.toHexString(b & 0xff);
        ss.setCharAt(start, '0');
        ss.replace(start+2-hex.length(), start+2, hex);
        if (separator)
            ss.setCharAt(start-1, '<');
    }
}
