/**
 * Small throughput benchmark with three cases:
 * <ul>
 *   <li>{@code floatbits} — float bit-pattern manipulation + float arithmetic loop.</li>
 *   <li>{@code raster}    — int software-rasterizer gradient span fill + single-pixel read-back checksum.</li>
 *   <li>{@code mixed}     — small-method inline churn + short-lived array allocation.</li>
 * </ul>
 *
 * <p>Each case is calibrated by doubling its iteration count until ONE timed run takes at least
 * {@link #TARGET_NS}; the number printed for a case is throughput (ops/sec on that host).
 *
 * <p>Output line format:
 * {@code RESULT <case> ops=<N> ns=<elapsed> opsPerSec=<thr> chk=<checksum>}
 * framed by {@code BENCH-START target_ns=<ns>} … {@code BENCH-END sink=<sink>}.
 */
public class Bench {

    static final long TARGET_NS = 1_000_000_000L; // per-case wall budget (1 s)
    /**
     * Every checksum is added here and SINK is printed, so the benchmark loops produce a visible
     * result.
     */
    static long SINK = 0;                          // keep results live (defeat DCE)

    // ---------------- case1: float-heavy ----------------
    /** Mixes float bit patterns with the loop index and accumulates the raw bits of a derived value over iters ops. */
    static long benchFloatBits(long iters) {
        long acc = 0;
        float f = 1.0001f;
        for (long i = 0; i < iters; i++) {
            // The mask keeps the 23 mantissa bits and ORs in exponent bits 0x3F000000 with sign 0,
            // so g always lies in [0.5, 1).
            float g = Float.intBitsToFloat((Float.floatToIntBits(f) ^ (int)(i * 2654435761L))
                    & 0x007FFFFF | 0x3F000000);
            acc += Float.floatToRawIntBits(g * 1.5f + 0.5f);
            // keep in range to avoid denormal/inf collapse defeating the loop
            f = g + 1.0001f;
            if (f > 1e7f) f = 1.0001f;
        }
        return acc;
    }

    // ---------------- case2: software rasterizer span fill + read-back ----------------
    /** Fill a w*h int[] with a horizontal gradient per iteration, then read one pixel back into
     *  a checksum so the fill cannot be elided. */
    static long benchRaster(int[] buf, int w, int h, long iters) {
        long acc = 0;
        for (long k = 0; k < iters; k++) {
            // span fill: 16.16 fixed-point gradient from r0 to r1 across the row
            int r0 = (int)((k * 7L) & 0xFF);
            int r1 = (int)((k * 13L) & 0xFF);
            // This is a 16.16 step per pixel. For example, r0=0, r1=255, w=256 gives (255<<16)/256
            // = 65280, and the last pixel reads 255*65280>>16 = 254. When r1 < r0 the step is
            // negative and the &0xFF mask keeps v within a byte.
            int grad = ((r1 - r0) << 16) / w;
            for (int y = 0; y < h; y++) {
                int row = y * w;
                int c = r0 << 16;
                for (int x = 0; x < w; x++) {
                    int v = (c >> 16) & 0xFF;
                    buf[row + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
                    c += grad;
                }
            }
            // read-back checksum
            acc += buf[(int)(k % h) * w + (int)(k % w)];
        }
        return acc;
    }

    // ---------------- case3: small-method inline churn + alloc/array ----------------
    static int mixStep(int h, int v) { return (h * 31 + v) ^ (h >>> 3); } // tiny → inline candidate

    static long benchMixed(long iters) {
        long acc = 0;
        for (long i = 0; i < iters; i++) {
            // object/array churn (short-lived arrays)
            int[] a = new int[16];
            int h = (int) i;
            for (int j = 0; j < a.length; j++) {
                h = mixStep(h, j);         // small-method inline candidates
                a[j] = h;
            }
            for (int j = 0; j < a.length; j++) acc += a[j];
        }
        return acc;
    }

    // ---------------- harness ----------------
    static void calibrateFloatBits(String name) {
        long iters = 1 << 16;
        while (true) {
            long t0 = System.nanoTime();
            long chk = benchFloatBits(iters);
            long ns = System.nanoTime() - t0;
            SINK += chk;
            // Shorter runs are discarded apart from adding their checksums to SINK; the report
            // uses the first run that reaches TARGET_NS.
            if (ns >= TARGET_NS) { report(name, iters, ns, chk); return; }
            iters <<= 1;
        }
    }

    static void calibrateRaster(String name) {
        int w = 256, h = 256;
        int[] buf = new int[w * h];
        long iters = 4;
        while (true) {
            long t0 = System.nanoTime();
            long chk = benchRaster(buf, w, h, iters);
            long ns = System.nanoTime() - t0;
            SINK += chk;
            // Raster ops are counted per pixel, so each iteration adds 256*256 = 65,536 ops.
            if (ns >= TARGET_NS) { report(name, iters * (long) w * h, ns, chk); return; }
            iters <<= 1;
        }
    }

    static void calibrateMixed(String name) {
        long iters = 1 << 14;
        while (true) {
            long t0 = System.nanoTime();
            long chk = benchMixed(iters);
            long ns = System.nanoTime() - t0;
            SINK += chk;
            if (ns >= TARGET_NS) { report(name, iters, ns, chk); return; }
            iters <<= 1;
        }
    }

    static void report(String name, long ops, long ns, long chk) {
        // -1 marks a zero elapsed time instead of dividing by zero.
        long opsPerSec = (ns > 0) ? (ops * 1_000_000_000L / ns) : -1;
        System.out.println("RESULT " + name + " ops=" + ops + " ns=" + ns + " opsPerSec=" + opsPerSec + " chk=" + chk);
    }

    public static void main(String[] args) {
        System.out.println("BENCH-START target_ns=" + TARGET_NS);
        // light warmup so the timed passes start from a settled state of these small loops
        for (int w = 0; w < 3; w++) { SINK += benchFloatBits(1 << 18); int[] b = new int[256*256]; SINK += benchRaster(b, 256, 256, 4); SINK += benchMixed(1 << 15); }
        System.out.println("WARMUP-DONE sink=" + SINK);

        calibrateFloatBits("floatbits.A");
        calibrateFloatBits("floatbits.B");   // two runs per case for noise/margin
        calibrateRaster("raster.A");
        calibrateRaster("raster.B");
        calibrateMixed("mixed.A");
        calibrateMixed("mixed.B");
        System.out.println("BENCH-END sink=" + SINK);
    }
}
