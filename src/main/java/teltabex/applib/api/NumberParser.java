/*
 * Parses integers and size strings. Strict mode rejects leading zeros, and STRICT is the only
 * instance the class creates. parseSize splits a size into number segments, each closed by a K, M,
 * G or T suffix, range-checks every segment, scales it by a power of 1024 and sums the results. A
 * range or format failure in any segment is reported as one size format error.
 */
package teltabex.applib.api;

import java.text.ParseException;

class NumberParser {

    static final NumberParser STRICT = new NumberParser(true);

    private final boolean strict;

    private NumberParser(boolean strict) {

        this.strict = strict;
    }

    public long parseSize(String value) throws ParseException {

        long size = 0L;
        int pos = 0;

        parse: {
            try {
                int len = value.length();

                // Digits extend the current segment and a unit letter closes it. "1m512k" gives
                // 1048576 + 524288 = 1572864, and "2k5" gives 2048 + 5 = 2053.
                for (int i = 0; i < len; i++) {

                    char ch = value.charAt(i);

                    if (ch >= '0' && ch <= '9') {
                        continue;
                    }

                    if (ch != 'K' && ch != 'k') {

                        if (ch != 'M' && ch != 'm') {

                            if (ch != 'G' && ch != 'g') {

                                if (ch != 'T' && ch != 't') {

                                    // Any other character, including a sign, ends parsing with an
                                    // error at its position, so "-1" fails at offset 0.
                                    pos = i;

                                    break parse;
                                }

                                // Each bound is the largest count whose product with its unit
                                // still fits in a long; for example, 8388607 = 2^23-1 times 2^40
                                // stays below 2^63.
                                size += parseSizeInRange(value.substring(pos, i), 0L, 8388607L) * 1024L * 1024L * 1024L * 1024L;
                            } else {

                                size += parseSizeInRange(value.substring(pos, i), 0L, 8589934591L) * 1024L * 1024L * 1024L;
                            }
                        } else {

                            size += parseSizeInRange(value.substring(pos, i), 0L, 8796093022207L) * 1024L * 1024L;
                        }
                    } else {

                        size += parseSizeInRange(value.substring(pos, i), 0L, 9007199254740991L) * 1024L;
                    }

                    // The sum of segments can still exceed a long, and a negative total is
                    // reported as a format error.
                    if (size < 0L) {

                        break parse;
                    }

                    pos = i + 1;
                }

                // An empty string fails. A string that ends right after a unit, such as "4k",
                // returns the summed size, and a bare "k" fails on its empty segment.
                if (len != 0) {

                    if (pos >= len) {

                        return size;
                    }

                    size += parseSizeInRange(value.substring(pos, len), 0L, Long.MAX_VALUE);

                    if (size >= 0L) {

                        return size;
                    }
                }
            } catch (ParseException ex) {

                // reported as a size format error below
            }
        }
        throw new ParseException("Invalid size format: " + value, pos);
    }

    public long parseSizeInRange(String value, long lowerBound, long max) throws ParseException {

        long v = this.parseLong(value);

        checkRange(v, lowerBound, max);

        return v;
    }

    public int parseInt(String value) throws ParseException {

        // Strict mode rejects multi-digit text that starts with zero, so "08" fails while "0"
        // passes.
        if (this.strict && value.length() > 1 && value.charAt(0) == '0') {

            throw new ParseException("Invalid int value: " + value, 0);
        }

        try {

            return Integer.parseInt(value);
        } catch (NumberFormatException e) {

            throw new ParseException("Invalid int value: " + value, -1);
        }
    }

    public long parseLong(String value) throws ParseException {

        if (this.strict && value.length() > 1 && value.charAt(0) == '0') {

            throw new ParseException("Invalid long value: " + value, 0);
        }

        try {

            return Long.parseLong(value);
        } catch (NumberFormatException e) {

            throw new ParseException("Invalid long value: " + value, -1);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    public void checkRange(long v, long lower, long upper) throws ParseException {

        if (v < lower) {

            throw new ParseException("Error:" + v + "<" + lower + "(minValue)", -1);
        }

        if (v > upper) {

            throw new ParseException("Error:" + v + ">" + upper + "(maxValue)", -1);
        }
    }

}
