// Stand-in for the host platform: ids, counting up.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(100000L);

    public static long genLongId() {
        // In this stub ids restart at 100001 on every run; the platform's ids stay unique across
        // runs.
        return NEXT.incrementAndGet();
    }
}
