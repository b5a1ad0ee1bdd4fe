package cn.tp.face.tpaiface;

public class TPClock {
    /**
     * @return a monotonic clock in milliseconds, for measuring durations
     */
    public static long getclock() {
        return System.nanoTime() / 1000000L;
    }
}
