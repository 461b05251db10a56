/*
 * Builds 20-character request ids: the fixed prefix N000, four letters from the process id, eight
 * from the current time in milliseconds and four from a counter seeded at random. Each generated
 * id is stored in the calling thread's RequestContext, and getId reads it back from there, so ids
 * follow the thread rather than this object.
 */
package teltabex.applib.api;

import java.lang.management.ManagementFactory;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{
    /**
     * Positions 4 to 7 are filled once from the process id; generate copies this template for each
     * id.
     */
    private final char[] template = {
        'N', '0','0','0', 'A','A','A','A',
    };

    AtomicInteger counter;
    private boolean fallback;

    IdGenerator() {
        counter = new AtomicInteger(new SecureRandom().nextInt());
        int processId = 0;
        try {
            // The runtime name commonly has the form pid@host. If parsing fails, processId stays 0
            // and the process part becomes AAAA.
            processId = Integer.parseInt(ManagementFactory
                                         .getRuntimeMXBean().getName()
                                         .split("@")[0]);
        }
        catch (Exception ignored) {
        }
        encodeBase52(processId & 0xffffffffL, template, 4, 8);
    }

    /**
     * Writes the value in base 52 from right to left into chars[off, end), using A–Z then a–z;
     * adding 6 skips the characters between Z and a. Unused leading slots become A, and digits
     * that do not fit are dropped. For example, 53 in two slots gives BB.
     */
    static int encodeBase52(long value, char[] chars, int off, int end) {
        while (--end >= off) {
            if (value == 0L) {
                Arrays.fill(chars, off, end+1, 'A');
                return end+1;
            }
            int x = (int)(value % 52);
            value /= 52;
            chars[end] = (char)('A' + x + (x < 26 ? 0 : 6));
        }
        return off;
    }

    public String getId() {
        String id = currentId();
        // Returns the thread's stored id, and generates a new one only when none is stored and
        // fallback is set.
        if (id != null || !fallback) return id;
        return generate();
    }

    public String generate() {
        char[] chars = Arrays.copyOf(template, 20);
        long value = System.currentTimeMillis();
        encodeBase52(value, chars, 8, 16);
        // The atomic counter keeps ids made by different threads in the same millisecond apart.
        value = counter.getAndIncrement();
        encodeBase52(value & 0xffffffffL, chars, 16, 20);
        String id = new String(chars);
        setCurrentId(id);
        return id;
    }

    public String currentId() {
        return RequestContext.current().getRequestId();
    }

    public void setCurrentId(String id) {
        RequestContext ctx = RequestContext.current();
        ctx.setRequestId(id);
    }
}
