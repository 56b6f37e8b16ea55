/*
 * Checks the private byte and int compression routines of Layer2D by calling them through
 * reflection and comparing each output array with an expected array built by hand. Small helpers
 * set the private lpi field and call setCompression, getBuffer, compressByte and compressInt. Each
 * of the two test methods reuses one Layer2D across scenarios. Each scenario calls setFrame, sets
 * lpi and calls getBuffer, then for MAX, AVG and MIN in turn calls setCompression, the compress
 * helper and assertArrayEquals. The scenarios compress along one line or across several lines,
 * with group sizes that divide the data evenly and group sizes that leave a remainder.
 */
package nxm.sys.test.junit.libg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import nxm.sys.lib.Midas;
import nxm.sys.libg.Layer2D;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Test;

/**
 * assertArrayEquals is used without any import, so it reaches this class through the NMTestCase
 * hierarchy. Both test methods follow the same pattern: setup, three compression types, then a new
 * scenario on the same Layer2D instance. Each expected array has the length of the input data,
 * because the expected layout repeats each compressed result at every input position of its group.
 */
public class Layer2DTest extends NMTestCase {

    /**
     * Single-argument form that passes a null Midas, so the test can be built from just the name
     * of the test method to run.
     */
    public Layer2DTest(String methodName) {
        this(methodName, null);
    }

    /**
     * Hands both values to NMTestCase unchanged; this class keeps no state of its own besides what
     * the test methods create locally.
     */
    public Layer2DTest(String methodName, Midas midas) {
        super(methodName, midas);
    }

    /**
     * Writes the private int field lpi of the given Layer2D by reflection, because the tests need
     * a line count per frame that they cannot set through a visible method. The int argument is
     * boxed to Integer and unboxed again by Field.set for the primitive field. Any exception is
     * printed rather than rethrown, so the calling test goes on with whatever lpi the instance
     * held before, and only a later assertion would show the difference.
     */
    private void setLPI(Layer2D l2d, int lpi) {
        try {
            // getDeclaredField finds fields of any access level, but only fields declared in
            // Layer2D itself, not in its superclasses.
            Field lpiField = Layer2D.class.getDeclaredField("lpi");
            // Access is opened before the write; without it Field.set would throw
            // IllegalAccessException for a field this class cannot see, and that exception would
            // land in the catch below.
            lpiField.setAccessible(true);
            lpiField.set(l2d, lpi);
        }
        catch (Exception e) {
            System.out.println("Layer2DTest.setLPI reflection failed" + e);
        }
    }

    /**
     * Selects the compression type on the instance by calling its private one-String
     * setCompression method. The tests pass "MAX", "AVG" or "MIN" and always call this before the
     * compress helper, so each compress call uses the type named in its assertion message. A
     * failure here is printed and swallowed like in setLPI, leaving the previous type in effect.
     */
    private void callSetCompression(Layer2D l2d, String cmpType) {
        try {
            // The lookup matches only a method declared in Layer2D with exactly one String
            // parameter; any other signature ends in NoSuchMethodException and the printed
            // message.
            Method setCompressionMtd = Layer2D.class.getDeclaredMethod("setCompression", String.class);
            setCompressionMtd.setAccessible(true);
            setCompressionMtd.invoke(l2d, cmpType);
        }
        catch (Exception e) {
            System.out.println("Layer2DTest.callSetCompression reflection failed" + e);
        }
    }

    /**
     * Invokes the private no-argument getBuffer on the instance and discards whatever it returns.
     * The tests call it after every change of frame and lpi, just before the first compress call
     * of a scenario. As with the other setter helpers, an exception is only printed.
     */
    private void callGetBuffer(Layer2D l2d) {
        try {
            Method getBufferMtd = Layer2D.class.getDeclaredMethod("getBuffer");
            getBufferMtd.setAccessible(true);
            getBufferMtd.invoke(l2d);
        }
        catch (Exception e) {
            System.out.println("Layer2DTest.callGetBuffer reflection failed" + e);
        }
    }

    /**
     * The Class list must match compressByte's declared parameter types in order, or
     * getDeclaredMethod throws NoSuchMethodException. Any exception, including one thrown by
     * compressByte itself, fails the test with that exception as its cause. Callers pass frame as nx, lpi as ny, xcmp as icmp and ycmp as jcmp.
     */
    private void callCompressByte(Layer2D l2d, byte[]  buf, int boff, byte[] bufv, int bvoff, int nx, int ny, int icmp, int jcmp, boolean transpose) {
        try {
            // The int and boolean arguments of the invoke call are boxed into the Object array and
            // unboxed again by Method.invoke to match the primitive parameter types.
            Method compressionByteMtd = Layer2D.class.getDeclaredMethod("compressByte", byte[].class, int.class, byte[].class, int.class, int.class, int.class, int.class, int.class, boolean.class);
            compressionByteMtd.setAccessible(true);
            compressionByteMtd.invoke(l2d, buf, boff, bufv, bvoff, nx, ny, icmp, jcmp, transpose);
        }
        catch (Exception e) {
            throw new AssertionError("Layer2DTest.callCompressByte reflection failed" + e, e);
        }
    }

    /**
     * This is the int[] counterpart of callCompressByte and has the same rules: the parameter
     * types must match compressInt in order, and a failure fails the test.
     */
    private void callCompressInt(Layer2D l2d, int[]  buf, int boff, int[] bufv, int bvoff, int nx, int ny, int icmp, int jcmp, boolean transpose) {
        try {
            // Same lookup as for compressByte but with int[] in both array positions, so byte and
            // int versions are found separately even though they share parameter counts.
            Method compressionIntMtd = Layer2D.class.getDeclaredMethod("compressInt", int[].class, int.class, int[].class, int.class, int.class, int.class, int.class, int.class, boolean.class);
            compressionIntMtd.setAccessible(true);
            compressionIntMtd.invoke(l2d, buf, boff, bufv, bvoff, nx, ny, icmp, jcmp, transpose);
        }
        catch (Exception e) {
            throw new AssertionError("Layer2DTest.callCompressInt reflection failed" + e, e);
        }
    }

	/**
	 * A compile-time constant false, so both debug overloads return at once and print nothing
	 * unless this value is changed to true.
	 */
	private static final boolean DEBUG = false;
    /**
     * Prints expected and observed values side by side, one row per index from 0 to frame - 1.
     * Only the first frame entries are shown. In the scenarios where lpi is above 1, that is just
     * the first output line, not the whole frame * lpi array. Both arrays must hold at least frame
     * entries or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void debug(String msg, byte[] observed, byte[] expected, int frame) {
        if (!DEBUG) return;
        System.out.println("\n" + msg);
        System.out.println("Expected\tObserved");
        for (int i=0; i<frame; i++) {
            System.out.println(expected[i] + "\t\t" + observed[i]);
        }
    }

    /**
     * The int[] overload of the byte version above, with the same row layout and the same limit of
     * frame rows.
     */
    private static void debug(String msg, int[] observed, int[] expected, int frame) {
        if (!DEBUG) return;
        System.out.println("\n" + msg);
        System.out.println("Expected\tObserved");
        for (int i=0; i<frame; i++) {
            System.out.println(expected[i] + "\t\t" + observed[i]);
        }
    }

    /**
     * Runs four byte scenarios, each checked for MAX, AVG and MIN. The first compresses by 2 along
     * one line of 16 samples. The second compresses by 2 across two lines of 8. The third
     * compresses by 3 along one line of 17, leaving 2 samples over. The fourth compresses by 4
     * across ten lines of 8, leaving 2 lines over. All calls use offset 0 in both arrays and
     * transpose false.
     */
    @Test
    public void testCompressByte() {
        // In line direction, xcmp = 2
        byte b0 = 0;
        // Sample values stay small and non-negative, so every sum, maximum and minimum below fits
        // in a byte after the cast. bG and bH are declared here but are not part of the first
        // buffer.
        byte b1 = 0;
        byte b2 = 2;
        byte b3 = 0;
        byte b4 = 6;
        byte b5 = 2;
        byte b6 = 1;
        byte b7 = 1;
        byte b8 = 6;
        byte b9 = 4;
        byte bA = 4;
        byte bB = 2;
        byte bC = 8;
        byte bD = 6;
        byte bE = 10;
        byte bF = 8;
        byte bG = 8;
        byte bH = 10;
        // Sixteen bytes, b0 through bF in order; with xcmp 2 they split into 8 pairs with nothing
        // left over.
        byte[] buf = new byte[] {b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,bA,bB,bC,bD,bE,bF};
        // A single instance serves all four scenarios, so frame, lpi and compression type set by
        // one scenario stay in place until the next scenario overwrites them.
        Layer2D l2d = new Layer2D();

        // cmpDir only labels assertion and debug messages; the direction actually tested comes
        // from which of xcmp and ycmp is above 1.
        String cmpDir = "X";
        // frame 16 with lpi 1 describes one line holding all 16 samples, so only the in-line
        // factor xcmp is active and ycmp stays at 1.
        int frame = buf.length;
        int xcmp = 2;
        int ycmp = 1;
        boolean transpose = false;

        // The setup order used in every scenario is setFrame, then setLPI, then getBuffer. The
        // compression type and the compress call come after that, once per type.
        l2d.setFrame(frame);
        int lpi = 1;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        // bufv is reused for MAX, AVG and MIN. Each assertion therefore checks every entry,
        // including any that a compress call leaves untouched from the previous type.
        byte[] bufv = new byte[frame];

        String cmpType = "MAX";
        // Each expected entry holds the maximum of its pair and is repeated at both positions of
        // that pair, so the output has the same 16 entries as the input. For example, b4 = 6 and
        // b5 = 2 give 6 at indices 4 and 5.
        byte[] expMaxFS16XCMP2 = new byte[frame * lpi];
        expMaxFS16XCMP2[0] = (byte)Math.max(b0, b1);
        expMaxFS16XCMP2[1] = (byte)Math.max(b0, b1);
        expMaxFS16XCMP2[2] = (byte)Math.max(b2, b3);
        expMaxFS16XCMP2[3] = (byte)Math.max(b2, b3);
        expMaxFS16XCMP2[4] = (byte)Math.max(b4, b5);
        expMaxFS16XCMP2[5] = (byte)Math.max(b4, b5);
        expMaxFS16XCMP2[6] = (byte)Math.max(b6, b7);
        expMaxFS16XCMP2[7] = (byte)Math.max(b6, b7);
        expMaxFS16XCMP2[8] = (byte)Math.max(b8, b9);
        expMaxFS16XCMP2[9] = (byte)Math.max(b8, b9);
        expMaxFS16XCMP2[10] = (byte)Math.max(bA, bB);
        expMaxFS16XCMP2[11] = (byte)Math.max(bA, bB);
        expMaxFS16XCMP2[12] = (byte)Math.max(bC, bD);
        expMaxFS16XCMP2[13] = (byte)Math.max(bC, bD);
        expMaxFS16XCMP2[14] = (byte)Math.max(bE, bF);
        expMaxFS16XCMP2[15] = (byte)Math.max(bE, bF);
        // The type is set on the instance before compressing; the compress arguments carry only
        // sizes and factors, not the type.
        callSetCompression(l2d, cmpType);
        // The arguments map as follows: frame goes in as nx, lpi as ny, xcmp as icmp and ycmp as
        // jcmp. Input and output both start at offset 0.
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        // Compares all frame * lpi entries; a mismatch reports the direction label and type in the
        // message.
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMaxFS16XCMP2, bufv);

        cmpType = "AVG";
        byte[] expAvgFS16XCMP2 = new byte[frame * lpi];
        // Byte operands are promoted to int before adding, so the sum cannot wrap before the
        // division. The division by xcmp truncates. b6 + b7 = 2 gives 1, and bE + bF = 18 gives 9
        // at indices 14 and 15.
        expAvgFS16XCMP2[0] = (byte)((b0+b1)/xcmp);
        expAvgFS16XCMP2[1] = (byte)((b0+b1)/xcmp);
        expAvgFS16XCMP2[2] = (byte)((b2+b3)/xcmp);
        expAvgFS16XCMP2[3] = (byte)((b2+b3)/xcmp);
        expAvgFS16XCMP2[4] = (byte)((b4+b5)/xcmp);
        expAvgFS16XCMP2[5] = (byte)((b4+b5)/xcmp);
        expAvgFS16XCMP2[6] = (byte)((b6+b7)/xcmp);
        expAvgFS16XCMP2[7] = (byte)((b6+b7)/xcmp);
        expAvgFS16XCMP2[8] = (byte)((b8+b9)/xcmp);
        expAvgFS16XCMP2[9] = (byte)((b8+b9)/xcmp);
        expAvgFS16XCMP2[10] = (byte)((bA+bB)/xcmp);
        expAvgFS16XCMP2[11] = (byte)((bA+bB)/xcmp);
        expAvgFS16XCMP2[12] = (byte)((bC+bD)/xcmp);
        expAvgFS16XCMP2[13] = (byte)((bC+bD)/xcmp);
        expAvgFS16XCMP2[14] = (byte)((bE+bF)/xcmp);
        expAvgFS16XCMP2[15] = (byte)((bE+bF)/xcmp);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expAvgFS16XCMP2, bufv);

        cmpType = "MIN";
        byte[] expMinFS16XCMP2 = new byte[frame * lpi];
        // The minimum of each pair, repeated at both positions. For example, b2 = 2 and b3 = 0
        // give 0 at indices 2 and 3, and b8 = 6 and b9 = 4 give 4 at indices 8 and 9.
        expMinFS16XCMP2[0] = (byte)Math.min(b0, b1);
        expMinFS16XCMP2[1] = (byte)Math.min(b0, b1);
        expMinFS16XCMP2[2] = (byte)Math.min(b2, b3);
        expMinFS16XCMP2[3] = (byte)Math.min(b2, b3);
        expMinFS16XCMP2[4] = (byte)Math.min(b4, b5);
        expMinFS16XCMP2[5] = (byte)Math.min(b4, b5);
        expMinFS16XCMP2[6] = (byte)Math.min(b6, b7);
        expMinFS16XCMP2[7] = (byte)Math.min(b6, b7);
        expMinFS16XCMP2[8] = (byte)Math.min(b8, b9);
        expMinFS16XCMP2[9] = (byte)Math.min(b8, b9);
        expMinFS16XCMP2[10] = (byte)Math.min(bA, bB);
        expMinFS16XCMP2[11] = (byte)Math.min(bA, bB);
        expMinFS16XCMP2[12] = (byte)Math.min(bC, bD);
        expMinFS16XCMP2[13] = (byte)Math.min(bC, bD);
        expMinFS16XCMP2[14] = (byte)Math.min(bE, bF);
        expMinFS16XCMP2[15] = (byte)Math.min(bE, bF);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMinFS16XCMP2, bufv);

        // The same 16 bytes are now read as two lines of 8 samples (frame 8, lpi 2). Compression
        // is by 2 across lines, while xcmp 1 leaves each line uncompressed along its length.
        cmpDir = "Y";
        frame = buf.length / 2;
        xcmp = 1;
        ycmp = 2;
        transpose = false;
        l2d.setFrame(frame);
        lpi = 2;
        // lpi must match the number of lines in buf. Here 2 lines of frame 8 cover exactly the 16
        // input bytes.
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        // The output holds frame * lpi = 16 entries, one per input sample, like the input.
        bufv = new byte[frame * lpi];

        cmpType = "MAX";
        byte[] expMaxFS16YCMP2 = new byte[frame * lpi];
        // Each column is combined across the two lines: entry i and entry i + 8 both hold the
        // maximum of buf[i] and buf[i + 8]. For column 4, b4 = 6 and bC = 8 give 8 at indices 4
        // and 12.
        expMaxFS16YCMP2[0] = (byte)Math.max(b0, b8);
        expMaxFS16YCMP2[1] = (byte)Math.max(b1, b9);
        expMaxFS16YCMP2[2] = (byte)Math.max(b2, bA);
        expMaxFS16YCMP2[3] = (byte)Math.max(b3, bB);
        expMaxFS16YCMP2[4] = (byte)Math.max(b4, bC);
        expMaxFS16YCMP2[5] = (byte)Math.max(b5, bD);
        expMaxFS16YCMP2[6] = (byte)Math.max(b6, bE);
        expMaxFS16YCMP2[7] = (byte)Math.max(b7, bF);
        expMaxFS16YCMP2[8] = (byte)Math.max(b0, b8);
        expMaxFS16YCMP2[9] = (byte)Math.max(b1, b9);
        expMaxFS16YCMP2[10] = (byte)Math.max(b2, bA);
        expMaxFS16YCMP2[11] = (byte)Math.max(b3, bB);
        expMaxFS16YCMP2[12] = (byte)Math.max(b4, bC);
        expMaxFS16YCMP2[13] = (byte)Math.max(b5, bD);
        expMaxFS16YCMP2[14] = (byte)Math.max(b6, bE);
        expMaxFS16YCMP2[15] = (byte)Math.max(b7, bF);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMaxFS16YCMP2, bufv);

        cmpType = "AVG";
        byte[] expAvgFS16YCMP2 = new byte[frame * lpi];
        // Column-wise averages, truncated, repeated on both lines. For column 4, (6 + 8) / 2 = 7
        // at indices 4 and 12. For column 1, (0 + 4) / 2 = 2 at indices 1 and 9.
        expAvgFS16YCMP2[0] = (byte)((b0+b8)/ycmp);
        expAvgFS16YCMP2[1] = (byte)((b1+b9)/ycmp);
        expAvgFS16YCMP2[2] = (byte)((b2+bA)/ycmp);
        expAvgFS16YCMP2[3] = (byte)((b3+bB)/ycmp);
        expAvgFS16YCMP2[4] = (byte)((b4+bC)/ycmp);
        expAvgFS16YCMP2[5] = (byte)((b5+bD)/ycmp);
        expAvgFS16YCMP2[6] = (byte)((b6+bE)/ycmp);
        expAvgFS16YCMP2[7] = (byte)((b7+bF)/ycmp);
        expAvgFS16YCMP2[8] = (byte)((b0+b8)/ycmp);
        expAvgFS16YCMP2[9] = (byte)((b1+b9)/ycmp);
        expAvgFS16YCMP2[10] = (byte)((b2+bA)/ycmp);
        expAvgFS16YCMP2[11] = (byte)((b3+bB)/ycmp);
        expAvgFS16YCMP2[12] = (byte)((b4+bC)/ycmp);
        expAvgFS16YCMP2[13] = (byte)((b5+bD)/ycmp);
        expAvgFS16YCMP2[14] = (byte)((b6+bE)/ycmp);
        expAvgFS16YCMP2[15] = (byte)((b7+bF)/ycmp);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expAvgFS16YCMP2, bufv);

        cmpType = "MIN";
        byte[] expMinFS16YCMP2 = new byte[frame * lpi];
        // Column-wise minimum on both lines. For column 4, min(6, 8) = 6 at indices 4 and 12. For
        // column 0, min(0, 6) = 0 at indices 0 and 8.
        expMinFS16YCMP2[0] = (byte)Math.min(b0, b8);
        expMinFS16YCMP2[1] = (byte)Math.min(b1, b9);
        expMinFS16YCMP2[2] = (byte)Math.min(b2, bA);
        expMinFS16YCMP2[3] = (byte)Math.min(b3, bB);
        expMinFS16YCMP2[4] = (byte)Math.min(b4, bC);
        expMinFS16YCMP2[5] = (byte)Math.min(b5, bD);
        expMinFS16YCMP2[6] = (byte)Math.min(b6, bE);
        expMinFS16YCMP2[7] = (byte)Math.min(b7, bF);
        expMinFS16YCMP2[8] = (byte)Math.min(b0, b8);
        expMinFS16YCMP2[9] = (byte)Math.min(b1, b9);
        expMinFS16YCMP2[10] = (byte)Math.min(b2, bA);
        expMinFS16YCMP2[11] = (byte)Math.min(b3, bB);
        expMinFS16YCMP2[12] = (byte)Math.min(b4, bC);
        expMinFS16YCMP2[13] = (byte)Math.min(b5, bD);
        expMinFS16YCMP2[14] = (byte)Math.min(b6, bE);
        expMinFS16YCMP2[15] = (byte)Math.min(b7, bF);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMinFS16YCMP2, bufv);

        // In line direction, xcmp = 3
        b0 = 3;
        // All sample variables get new values, none above 23, so that the groups of three below
        // produce distinct maxima, minima and truncated averages.
        b1 = 1;
        b2 = 2;
        b3 = 2;
        b4 = 4;
        b5 = 3;
        b6 = 3;
        b7 = 4;
        b8 = 5;
        b9 = 6;
        bA = 4;
        bB = 5;
        bC = 10;
        bD = 6;
        bE = 5;
        bF = 15;
        bG = 23;
        bH = 20;
        // Seventeen bytes, b0 through bG; bH is left out. With xcmp 3 this makes five full groups
        // covering indices 0 to 14 and two leftover samples at 15 and 16.
        buf = new byte[] {b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,bA,bB,bC,bD,bE,bF,bG};

        cmpDir = "X";
        // frame 17 is not a multiple of xcmp, which is the case this scenario exists to check.
        frame = buf.length;
        xcmp = 3;
        ycmp = 1;
        transpose = false;

        l2d.setFrame(frame);
        lpi = 1;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        // The output array is rebuilt at the new size of 17, since the previous one held only 16
        // entries.
        bufv = new byte[frame];

        cmpType = "MAX";
        byte[] expMaxFS16XCMP3 = new byte[frame * lpi];
        // Indices 0 to 11 repeat the maximum of each group of three. For the first group, max(3,
        // 1, 2) = 3 at indices 0 to 2.
        expMaxFS16XCMP3[0] = (byte)Math.max(Math.max(b0, b1), b2);
        expMaxFS16XCMP3[1] = (byte)Math.max(Math.max(b0, b1), b2);
        expMaxFS16XCMP3[2] = (byte)Math.max(Math.max(b0, b1), b2);
        expMaxFS16XCMP3[3] = (byte)Math.max(Math.max(b3, b4), b5);
        expMaxFS16XCMP3[4] = (byte)Math.max(Math.max(b3, b4), b5);
        expMaxFS16XCMP3[5] = (byte)Math.max(Math.max(b3, b4), b5);
        expMaxFS16XCMP3[6] = (byte)Math.max(Math.max(b6, b7), b8);
        expMaxFS16XCMP3[7] = (byte)Math.max(Math.max(b6, b7), b8);
        expMaxFS16XCMP3[8] = (byte)Math.max(Math.max(b6, b7), b8);
        expMaxFS16XCMP3[9] = (byte)Math.max(Math.max(b9, bA), bB);
        expMaxFS16XCMP3[10] = (byte)Math.max(Math.max(b9, bA), bB);
        expMaxFS16XCMP3[11] = (byte)Math.max(Math.max(b9, bA), bB);
        // The last full group, indices 12 to 14, does not keep one value. Index 12 keeps the
        // maximum of bC, bD and bE alone, which is 10.
        expMaxFS16XCMP3[12] = (byte)Math.max(Math.max(bC, bD), bE);
        // Indices 13 and 14 are expected to take the maximum over the last full group and both
        // leftover samples. That is max(10, 6, 5, 15, 23) = 23.
        expMaxFS16XCMP3[13] = (byte)Math.max(Math.max(Math.max(bC, bD), bE), Math.max(bF, bG));
        expMaxFS16XCMP3[14] = (byte)Math.max(Math.max(Math.max(bC, bD), bE), Math.max(bF, bG));
        // Indices 15 and 16 hold the maximum of the two leftover samples only: max(15, 23) = 23.
        expMaxFS16XCMP3[15] = (byte)Math.max(bF, bG);
        expMaxFS16XCMP3[16] = (byte)Math.max(bF, bG);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        // Prints the comparison only when DEBUG is true; otherwise the call returns at once.
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS16XCMP3, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMaxFS16XCMP3, bufv);

        cmpType = "AVG";
        byte[] expAvgFS16XCMP3 = new byte[frame * lpi];
        // First group average: (3 + 1 + 2) / 3 = 2, repeated at indices 0 to 2.
        expAvgFS16XCMP3[0] = (byte)((b0+b1+b2)/xcmp);
        expAvgFS16XCMP3[1] = (byte)((b0+b1+b2)/xcmp);
        expAvgFS16XCMP3[2] = (byte)((b0+b1+b2)/xcmp);
        expAvgFS16XCMP3[3] = (byte)((b3+b4+b5)/xcmp);
        expAvgFS16XCMP3[4] = (byte)((b3+b4+b5)/xcmp);
        expAvgFS16XCMP3[5] = (byte)((b3+b4+b5)/xcmp);
        expAvgFS16XCMP3[6] = (byte)((b6+b7+b8)/xcmp);
        expAvgFS16XCMP3[7] = (byte)((b6+b7+b8)/xcmp);
        expAvgFS16XCMP3[8] = (byte)((b6+b7+b8)/xcmp);
        expAvgFS16XCMP3[9] = (byte)((b9+bA+bB)/xcmp);
        expAvgFS16XCMP3[10] = (byte)((b9+bA+bB)/xcmp);
        expAvgFS16XCMP3[11] = (byte)((b9+bA+bB)/xcmp);
        // Index 12 is the truncated group average of bC, bD and bE: (10 + 6 + 5) / 3 = 7.
        expAvgFS16XCMP3[12] = (byte)((bC+bD+bE)/xcmp);
        // The expected value rebuilds the group sum from the truncated average, adds the two
        // leftovers, and divides by all five samples. Here 7 * 3 = 21, 21 + 15 + 23 = 59, and 59 /
        // 5 = 11.
        expAvgFS16XCMP3[13] = (byte)(((bC+bD+bE)/xcmp*xcmp+bF+bG)/(xcmp+2));
        expAvgFS16XCMP3[14] = (byte)(((bC+bD+bE)/xcmp*xcmp+bF+bG)/(xcmp+2));
        // With xcmp 3, the divisor xcmp - 1 equals the 2 leftover samples: (15 + 23) / 2 = 19 at
        // indices 15 and 16.
        expAvgFS16XCMP3[15] = (byte)((bF+bG)/(xcmp-1));
        expAvgFS16XCMP3[16] = (byte)((bF+bG)/(xcmp-1));
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expAvgFS16XCMP3, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expAvgFS16XCMP3, bufv);

        cmpType = "MIN";
        byte[] expMinFS16XCMP3 = new byte[frame * lpi];
        // First group minimum: min(3, 1, 2) = 1, repeated at indices 0 to 2.
        expMinFS16XCMP3[0] = (byte)Math.min(Math.min(b0, b1), b2);
        expMinFS16XCMP3[1] = (byte)Math.min(Math.min(b0, b1), b2);
        expMinFS16XCMP3[2] = (byte)Math.min(Math.min(b0, b1), b2);
        expMinFS16XCMP3[3] = (byte)Math.min(Math.min(b3, b4), b5);
        expMinFS16XCMP3[4] = (byte)Math.min(Math.min(b3, b4), b5);
        expMinFS16XCMP3[5] = (byte)Math.min(Math.min(b3, b4), b5);
        expMinFS16XCMP3[6] = (byte)Math.min(Math.min(b6, b7), b8);
        expMinFS16XCMP3[7] = (byte)Math.min(Math.min(b6, b7), b8);
        expMinFS16XCMP3[8] = (byte)Math.min(Math.min(b6, b7), b8);
        expMinFS16XCMP3[9] = (byte)Math.min(Math.min(b9, bA), bB);
        expMinFS16XCMP3[10] = (byte)Math.min(Math.min(b9, bA), bB);
        expMinFS16XCMP3[11] = (byte)Math.min(Math.min(b9, bA), bB);
        // Index 12 is the minimum of the last full group alone: min(10, 6, 5) = 5.
        expMinFS16XCMP3[12] = (byte)Math.min(Math.min(bC, bD), bE);
        // Indices 13 and 14 take the minimum over the group plus both leftovers. That gives min(5,
        // 15, 23) = 5, the same as index 12 for these values.
        expMinFS16XCMP3[13] = (byte)Math.min(Math.min(Math.min(bC, bD), bE), Math.min(bF, bG));
        expMinFS16XCMP3[14] = (byte)Math.min(Math.min(Math.min(bC, bD), bE), Math.min(bF, bG));
        // Leftover only: min(15, 23) = 15 at indices 15 and 16.
        expMinFS16XCMP3[15] = (byte)Math.min(bF, bG);
        expMinFS16XCMP3[16] = (byte)Math.min(bF, bG);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS16XCMP3, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMinFS16XCMP3, bufv);

        buf = new byte[] {
            b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,bA,bB,bC,bD,bE,bF,bF,bE,b0,b1,b2,b3,b4,b5,
            bH,b1,b2,bG,b4,b5,b6,b7,bG,bH,b0,b1,b2,b3,b4,b5,bF,bE,bD,bC,bB,bA,b9,b8,
            b5,b4,b3,b2,b1,b0,bH,bG,b7,b6,b5,b4,b3,b2,b1,b0,bG,bH,b0,b1,b2,b3,b4,b5,
            bG,bG,bG,bH,bH,bH,bG,bH
        };

        cmpDir = "Y";
        // 80 / 10 = 8 samples per line, matching lpi 10 below.
        frame = buf.length / 10;
        xcmp = 1;
        ycmp = 4;
        transpose = false;
        l2d.setFrame(frame);
        lpi = 10;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        // The output is sized frame * lpi = 80, one entry per input sample.
        bufv = new byte[frame * lpi];

        cmpType = "MAX";
        byte[] expMaxFS80YCMP4 = new byte[frame * lpi];
        expMaxFS80YCMP4[0] = (byte)Math.max(Math.max(b0, b8), Math.max(bF, bH));
        expMaxFS80YCMP4[1] = (byte)Math.max(Math.max(b1, b9), Math.max(bE, b1));
        expMaxFS80YCMP4[2] = (byte)Math.max(Math.max(b2, bA), Math.max(b0, b2));
        expMaxFS80YCMP4[3] = (byte)Math.max(Math.max(b3, bB), Math.max(b1, bG));
        expMaxFS80YCMP4[4] = (byte)Math.max(Math.max(b4, bC), Math.max(b2, b4));
        expMaxFS80YCMP4[5] = (byte)Math.max(Math.max(b5, bD), Math.max(b3, b5));
        expMaxFS80YCMP4[6] = (byte)Math.max(Math.max(b6, bE), Math.max(b4, b6));
        expMaxFS80YCMP4[7] = (byte)Math.max(Math.max(b7, bF), Math.max(b5, b7));

        expMaxFS80YCMP4[8] = (byte)Math.max(Math.max(b0, b8), Math.max(bF, bH));
        expMaxFS80YCMP4[9] = (byte)Math.max(Math.max(b1, b9), Math.max(bE, b1));
        expMaxFS80YCMP4[10] = (byte)Math.max(Math.max(b2, bA), Math.max(b0, b2));
        expMaxFS80YCMP4[11] = (byte)Math.max(Math.max(b3, bB), Math.max(b1, bG));
        expMaxFS80YCMP4[12] = (byte)Math.max(Math.max(b4, bC), Math.max(b2, b4));
        expMaxFS80YCMP4[13] = (byte)Math.max(Math.max(b5, bD), Math.max(b3, b5));
        expMaxFS80YCMP4[14] = (byte)Math.max(Math.max(b6, bE), Math.max(b4, b6));
        expMaxFS80YCMP4[15] = (byte)Math.max(Math.max(b7, bF), Math.max(b5, b7));

        expMaxFS80YCMP4[16] = (byte)Math.max(Math.max(b0, b8), Math.max(bF, bH));
        expMaxFS80YCMP4[17] = (byte)Math.max(Math.max(b1, b9), Math.max(bE, b1));
        expMaxFS80YCMP4[18] = (byte)Math.max(Math.max(b2, bA), Math.max(b0, b2));
        expMaxFS80YCMP4[19] = (byte)Math.max(Math.max(b3, bB), Math.max(b1, bG));
        expMaxFS80YCMP4[20] = (byte)Math.max(Math.max(b4, bC), Math.max(b2, b4));
        expMaxFS80YCMP4[21] = (byte)Math.max(Math.max(b5, bD), Math.max(b3, b5));
        expMaxFS80YCMP4[22] = (byte)Math.max(Math.max(b6, bE), Math.max(b4, b6));
        expMaxFS80YCMP4[23] = (byte)Math.max(Math.max(b7, bF), Math.max(b5, b7));

        expMaxFS80YCMP4[24] = (byte)Math.max(Math.max(b0, b8), Math.max(bF, bH));
        expMaxFS80YCMP4[25] = (byte)Math.max(Math.max(b1, b9), Math.max(bE, b1));
        expMaxFS80YCMP4[26] = (byte)Math.max(Math.max(b2, bA), Math.max(b0, b2));
        expMaxFS80YCMP4[27] = (byte)Math.max(Math.max(b3, bB), Math.max(b1, bG));
        expMaxFS80YCMP4[28] = (byte)Math.max(Math.max(b4, bC), Math.max(b2, b4));
        expMaxFS80YCMP4[29] = (byte)Math.max(Math.max(b5, bD), Math.max(b3, b5));
        expMaxFS80YCMP4[30] = (byte)Math.max(Math.max(b6, bE), Math.max(b4, b6));
        expMaxFS80YCMP4[31] = (byte)Math.max(Math.max(b7, bF), Math.max(b5, b7));

        expMaxFS80YCMP4[32] = (byte)Math.max(Math.max(bG, bF), Math.max(b5, b7));
        expMaxFS80YCMP4[33] = (byte)Math.max(Math.max(bH, bE), Math.max(b4, b6));
        expMaxFS80YCMP4[34] = (byte)Math.max(Math.max(b0, bD), Math.max(b3, b5));
        expMaxFS80YCMP4[35] = (byte)Math.max(Math.max(b1, bC), Math.max(b2, b4));
        expMaxFS80YCMP4[36] = (byte)Math.max(Math.max(b2, bB), Math.max(b1, b3));
        expMaxFS80YCMP4[37] = (byte)Math.max(Math.max(b3, bA), Math.max(b0, b2));
        expMaxFS80YCMP4[38] = (byte)Math.max(Math.max(b4, b9), Math.max(bH, b1));
        expMaxFS80YCMP4[39] = (byte)Math.max(Math.max(b5, b8), Math.max(bG, b0));

        expMaxFS80YCMP4[40] = (byte)Math.max(Math.max(Math.max(bG, bF), Math.max(b5, b7)), Math.max(bG, bG));
        expMaxFS80YCMP4[41] = (byte)Math.max(Math.max(Math.max(bH, bE), Math.max(b4, b6)), Math.max(bH, bG));
        expMaxFS80YCMP4[42] = (byte)Math.max(Math.max(Math.max(b0, bD), Math.max(b3, b5)), Math.max(b0, bG));
        expMaxFS80YCMP4[43] = (byte)Math.max(Math.max(Math.max(b1, bC), Math.max(b2, b4)), Math.max(b1, bH));
        expMaxFS80YCMP4[44] = (byte)Math.max(Math.max(Math.max(b2, bB), Math.max(b1, b3)), Math.max(b2, bH));
        expMaxFS80YCMP4[45] = (byte)Math.max(Math.max(Math.max(b3, bA), Math.max(b0, b2)), Math.max(b3, bH));
        expMaxFS80YCMP4[46] = (byte)Math.max(Math.max(Math.max(b4, b9), Math.max(bH, b1)), Math.max(b4, bG));
        expMaxFS80YCMP4[47] = (byte)Math.max(Math.max(Math.max(b5, b8), Math.max(bG, b0)), Math.max(b5, bH));

        expMaxFS80YCMP4[48] = (byte)Math.max(Math.max(Math.max(bG, bF), Math.max(b5, b7)), Math.max(bG, bG));
        expMaxFS80YCMP4[49] = (byte)Math.max(Math.max(Math.max(bH, bE), Math.max(b4, b6)), Math.max(bH, bG));
        expMaxFS80YCMP4[50] = (byte)Math.max(Math.max(Math.max(b0, bD), Math.max(b3, b5)), Math.max(b0, bG));
        expMaxFS80YCMP4[51] = (byte)Math.max(Math.max(Math.max(b1, bC), Math.max(b2, b4)), Math.max(b1, bH));
        expMaxFS80YCMP4[52] = (byte)Math.max(Math.max(Math.max(b2, bB), Math.max(b1, b3)), Math.max(b2, bH));
        expMaxFS80YCMP4[53] = (byte)Math.max(Math.max(Math.max(b3, bA), Math.max(b0, b2)), Math.max(b3, bH));
        expMaxFS80YCMP4[54] = (byte)Math.max(Math.max(Math.max(b4, b9), Math.max(bH, b1)), Math.max(b4, bG));
        expMaxFS80YCMP4[55] = (byte)Math.max(Math.max(Math.max(b5, b8), Math.max(bG, b0)), Math.max(b5, bH));

        expMaxFS80YCMP4[56] = (byte)Math.max(Math.max(Math.max(bG, bF), Math.max(b5, b7)), Math.max(bG, bG));
        expMaxFS80YCMP4[57] = (byte)Math.max(Math.max(Math.max(bH, bE), Math.max(b4, b6)), Math.max(bH, bG));
        expMaxFS80YCMP4[58] = (byte)Math.max(Math.max(Math.max(b0, bD), Math.max(b3, b5)), Math.max(b0, bG));
        expMaxFS80YCMP4[59] = (byte)Math.max(Math.max(Math.max(b1, bC), Math.max(b2, b4)), Math.max(b1, bH));
        expMaxFS80YCMP4[60] = (byte)Math.max(Math.max(Math.max(b2, bB), Math.max(b1, b3)), Math.max(b2, bH));
        expMaxFS80YCMP4[61] = (byte)Math.max(Math.max(Math.max(b3, bA), Math.max(b0, b2)), Math.max(b3, bH));
        expMaxFS80YCMP4[62] = (byte)Math.max(Math.max(Math.max(b4, b9), Math.max(bH, b1)), Math.max(b4, bG));
        expMaxFS80YCMP4[63] = (byte)Math.max(Math.max(Math.max(b5, b8), Math.max(bG, b0)), Math.max(b5, bH));

        expMaxFS80YCMP4[64] = (byte)Math.max(bG, bG);
        expMaxFS80YCMP4[65] = (byte)Math.max(bH, bG);
        expMaxFS80YCMP4[66] = (byte)Math.max(b0, bG);
        expMaxFS80YCMP4[67] = (byte)Math.max(b1, bH);
        expMaxFS80YCMP4[68] = (byte)Math.max(b2, bH);
        expMaxFS80YCMP4[69] = (byte)Math.max(b3, bH);
        expMaxFS80YCMP4[70] = (byte)Math.max(b4, bG);
        expMaxFS80YCMP4[71] = (byte)Math.max(b5, bH);

        expMaxFS80YCMP4[72] = (byte)Math.max(bG, bG);
        expMaxFS80YCMP4[73] = (byte)Math.max(bH, bG);
        expMaxFS80YCMP4[74] = (byte)Math.max(b0, bG);
        expMaxFS80YCMP4[75] = (byte)Math.max(b1, bH);
        expMaxFS80YCMP4[76] = (byte)Math.max(b2, bH);
        expMaxFS80YCMP4[77] = (byte)Math.max(b3, bH);
        expMaxFS80YCMP4[78] = (byte)Math.max(b4, bG);
        expMaxFS80YCMP4[79] = (byte)Math.max(b5, bH);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS80YCMP4, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMaxFS80YCMP4, bufv);

        cmpType = "AVG";
        byte[] expAvgFS80YCMP4 = new byte[frame * lpi];
        expAvgFS80YCMP4[0] = (byte)((b0+b8+bF+bH)/ycmp);
        expAvgFS80YCMP4[1] = (byte)((b1+b9+bE+b1)/ycmp);
        expAvgFS80YCMP4[2] = (byte)((b2+bA+b0+b2)/ycmp);
        expAvgFS80YCMP4[3] = (byte)((b3+bB+b1+bG)/ycmp);
        expAvgFS80YCMP4[4] = (byte)((b4+bC+b2+b4)/ycmp);
        expAvgFS80YCMP4[5] = (byte)((b5+bD+b3+b5)/ycmp);
        expAvgFS80YCMP4[6] = (byte)((b6+bE+b4+b6)/ycmp);
        expAvgFS80YCMP4[7] = (byte)((b7+bF+b5+b7)/ycmp);

        expAvgFS80YCMP4[8] = (byte)((b0+b8+bF+bH)/ycmp);
        expAvgFS80YCMP4[9] = (byte)((b1+b9+bE+b1)/ycmp);
        expAvgFS80YCMP4[10] = (byte)((b2+bA+b0+b2)/ycmp);
        expAvgFS80YCMP4[11] = (byte)((b3+bB+b1+bG)/ycmp);
        expAvgFS80YCMP4[12] = (byte)((b4+bC+b2+b4)/ycmp);
        expAvgFS80YCMP4[13] = (byte)((b5+bD+b3+b5)/ycmp);
        expAvgFS80YCMP4[14] = (byte)((b6+bE+b4+b6)/ycmp);
        expAvgFS80YCMP4[15] = (byte)((b7+bF+b5+b7)/ycmp);

        expAvgFS80YCMP4[16] = (byte)((b0+b8+bF+bH)/ycmp);
        expAvgFS80YCMP4[17] = (byte)((b1+b9+bE+b1)/ycmp);
        expAvgFS80YCMP4[18] = (byte)((b2+bA+b0+b2)/ycmp);
        expAvgFS80YCMP4[19] = (byte)((b3+bB+b1+bG)/ycmp);
        expAvgFS80YCMP4[20] = (byte)((b4+bC+b2+b4)/ycmp);
        expAvgFS80YCMP4[21] = (byte)((b5+bD+b3+b5)/ycmp);
        expAvgFS80YCMP4[22] = (byte)((b6+bE+b4+b6)/ycmp);
        expAvgFS80YCMP4[23] = (byte)((b7+bF+b5+b7)/ycmp);

        expAvgFS80YCMP4[24] = (byte)((b0+b8+bF+bH)/ycmp);
        expAvgFS80YCMP4[25] = (byte)((b1+b9+bE+b1)/ycmp);
        expAvgFS80YCMP4[26] = (byte)((b2+bA+b0+b2)/ycmp);
        expAvgFS80YCMP4[27] = (byte)((b3+bB+b1+bG)/ycmp);
        expAvgFS80YCMP4[28] = (byte)((b4+bC+b2+b4)/ycmp);
        expAvgFS80YCMP4[29] = (byte)((b5+bD+b3+b5)/ycmp);
        expAvgFS80YCMP4[30] = (byte)((b6+bE+b4+b6)/ycmp);
        expAvgFS80YCMP4[31] = (byte)((b7+bF+b5+b7)/ycmp);

        expAvgFS80YCMP4[32] = (byte)((bG+bF+b5+b7)/ycmp);
        expAvgFS80YCMP4[33] = (byte)((bH+bE+b4+b6)/ycmp);
        expAvgFS80YCMP4[34] = (byte)((b0+bD+b3+b5)/ycmp);
        expAvgFS80YCMP4[35] = (byte)((b1+bC+b2+b4)/ycmp);
        expAvgFS80YCMP4[36] = (byte)((b2+bB+b1+b3)/ycmp);
        expAvgFS80YCMP4[37] = (byte)((b3+bA+b0+b2)/ycmp);
        expAvgFS80YCMP4[38] = (byte)((b4+b9+bH+b1)/ycmp);
        expAvgFS80YCMP4[39] = (byte)((b5+b8+bG+b0)/ycmp);

        expAvgFS80YCMP4[40] = (byte)(((bG+bF+b5+b7)/ycmp*ycmp+bG+bG)/(ycmp+2));
        expAvgFS80YCMP4[41] = (byte)(((bH+bE+b4+b6)/ycmp*ycmp+bH+bG)/(ycmp+2));
        expAvgFS80YCMP4[42] = (byte)(((b0+bD+b3+b5)/ycmp*ycmp+b0+bG)/(ycmp+2));
        expAvgFS80YCMP4[43] = (byte)(((b1+bC+b2+b4)/ycmp*ycmp+b1+bH)/(ycmp+2));
        expAvgFS80YCMP4[44] = (byte)(((b2+bB+b1+b3)/ycmp*ycmp+b2+bH)/(ycmp+2));
        expAvgFS80YCMP4[45] = (byte)(((b3+bA+b0+b2)/ycmp*ycmp+b3+bH)/(ycmp+2));
        expAvgFS80YCMP4[46] = (byte)(((b4+b9+bH+b1)/ycmp*ycmp+b4+bG)/(ycmp+2));
        expAvgFS80YCMP4[47] = (byte)(((b5+b8+bG+b0)/ycmp*ycmp+b5+bH)/(ycmp+2));

        expAvgFS80YCMP4[48] = (byte)(((bG+bF+b5+b7)/ycmp*ycmp+bG+bG)/(ycmp+2));
        expAvgFS80YCMP4[49] = (byte)(((bH+bE+b4+b6)/ycmp*ycmp+bH+bG)/(ycmp+2));
        expAvgFS80YCMP4[50] = (byte)(((b0+bD+b3+b5)/ycmp*ycmp+b0+bG)/(ycmp+2));
        expAvgFS80YCMP4[51] = (byte)(((b1+bC+b2+b4)/ycmp*ycmp+b1+bH)/(ycmp+2));
        expAvgFS80YCMP4[52] = (byte)(((b2+bB+b1+b3)/ycmp*ycmp+b2+bH)/(ycmp+2));
        expAvgFS80YCMP4[53] = (byte)(((b3+bA+b0+b2)/ycmp*ycmp+b3+bH)/(ycmp+2));
        expAvgFS80YCMP4[54] = (byte)(((b4+b9+bH+b1)/ycmp*ycmp+b4+bG)/(ycmp+2));
        expAvgFS80YCMP4[55] = (byte)(((b5+b8+bG+b0)/ycmp*ycmp+b5+bH)/(ycmp+2));

        expAvgFS80YCMP4[56] = (byte)(((bG+bF+b5+b7)/ycmp*ycmp+bG+bG)/(ycmp+2));
        expAvgFS80YCMP4[57] = (byte)(((bH+bE+b4+b6)/ycmp*ycmp+bH+bG)/(ycmp+2));
        expAvgFS80YCMP4[58] = (byte)(((b0+bD+b3+b5)/ycmp*ycmp+b0+bG)/(ycmp+2));
        expAvgFS80YCMP4[59] = (byte)(((b1+bC+b2+b4)/ycmp*ycmp+b1+bH)/(ycmp+2));
        expAvgFS80YCMP4[60] = (byte)(((b2+bB+b1+b3)/ycmp*ycmp+b2+bH)/(ycmp+2));
        expAvgFS80YCMP4[61] = (byte)(((b3+bA+b0+b2)/ycmp*ycmp+b3+bH)/(ycmp+2));
        expAvgFS80YCMP4[62] = (byte)(((b4+b9+bH+b1)/ycmp*ycmp+b4+bG)/(ycmp+2));
        expAvgFS80YCMP4[63] = (byte)(((b5+b8+bG+b0)/ycmp*ycmp+b5+bH)/(ycmp+2));

        // ycmp - 2 equals the two leftover lines. For column 0, (23 + 23) / 2 = 23; for column 1,
        // (20 + 23) / 2 = 21.
        expAvgFS80YCMP4[64] = (byte)((bG+bG)/(ycmp-2));
        expAvgFS80YCMP4[65] = (byte)((bH+bG)/(ycmp-2));
        expAvgFS80YCMP4[66] = (byte)((b0+bG)/(ycmp-2));
        expAvgFS80YCMP4[67] = (byte)((b1+bH)/(ycmp-2));
        expAvgFS80YCMP4[68] = (byte)((b2+bH)/(ycmp-2));
        expAvgFS80YCMP4[69] = (byte)((b3+bH)/(ycmp-2));
        expAvgFS80YCMP4[70] = (byte)((b4+bG)/(ycmp-2));
        expAvgFS80YCMP4[71] = (byte)((b5+bH)/(ycmp-2));

        expAvgFS80YCMP4[72] = (byte)((bG+bG)/(ycmp-2));
        expAvgFS80YCMP4[73] = (byte)((bH+bG)/(ycmp-2));
        expAvgFS80YCMP4[74] = (byte)((b0+bG)/(ycmp-2));
        expAvgFS80YCMP4[75] = (byte)((b1+bH)/(ycmp-2));
        expAvgFS80YCMP4[76] = (byte)((b2+bH)/(ycmp-2));
        expAvgFS80YCMP4[77] = (byte)((b3+bH)/(ycmp-2));
        expAvgFS80YCMP4[78] = (byte)((b4+bG)/(ycmp-2));
        expAvgFS80YCMP4[79] = (byte)((b5+bH)/(ycmp-2));
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expAvgFS80YCMP4, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expAvgFS80YCMP4, bufv);

        cmpType = "MIN";
        byte[] expMinFS80YCMP4 = new byte[frame * lpi];
        expMinFS80YCMP4[0] = (byte)Math.min(Math.min(b0, b8), Math.min(bF, bH));
        expMinFS80YCMP4[1] = (byte)Math.min(Math.min(b1, b9), Math.min(bE, b1));
        expMinFS80YCMP4[2] = (byte)Math.min(Math.min(b2, bA), Math.min(b0, b2));
        expMinFS80YCMP4[3] = (byte)Math.min(Math.min(b3, bB), Math.min(b1, bG));
        expMinFS80YCMP4[4] = (byte)Math.min(Math.min(b4, bC), Math.min(b2, b4));
        expMinFS80YCMP4[5] = (byte)Math.min(Math.min(b5, bD), Math.min(b3, b5));
        expMinFS80YCMP4[6] = (byte)Math.min(Math.min(b6, bE), Math.min(b4, b6));
        expMinFS80YCMP4[7] = (byte)Math.min(Math.min(b7, bF), Math.min(b5, b7));

        expMinFS80YCMP4[8] = (byte)Math.min(Math.min(b0, b8), Math.min(bF, bH));
        expMinFS80YCMP4[9] = (byte)Math.min(Math.min(b1, b9), Math.min(bE, b1));
        expMinFS80YCMP4[10] = (byte)Math.min(Math.min(b2, bA), Math.min(b0, b2));
        expMinFS80YCMP4[11] = (byte)Math.min(Math.min(b3, bB), Math.min(b1, bG));
        expMinFS80YCMP4[12] = (byte)Math.min(Math.min(b4, bC), Math.min(b2, b4));
        expMinFS80YCMP4[13] = (byte)Math.min(Math.min(b5, bD), Math.min(b3, b5));
        expMinFS80YCMP4[14] = (byte)Math.min(Math.min(b6, bE), Math.min(b4, b6));
        expMinFS80YCMP4[15] = (byte)Math.min(Math.min(b7, bF), Math.min(b5, b7));

        expMinFS80YCMP4[16] = (byte)Math.min(Math.min(b0, b8), Math.min(bF, bH));
        expMinFS80YCMP4[17] = (byte)Math.min(Math.min(b1, b9), Math.min(bE, b1));
        expMinFS80YCMP4[18] = (byte)Math.min(Math.min(b2, bA), Math.min(b0, b2));
        expMinFS80YCMP4[19] = (byte)Math.min(Math.min(b3, bB), Math.min(b1, bG));
        expMinFS80YCMP4[20] = (byte)Math.min(Math.min(b4, bC), Math.min(b2, b4));
        expMinFS80YCMP4[21] = (byte)Math.min(Math.min(b5, bD), Math.min(b3, b5));
        expMinFS80YCMP4[22] = (byte)Math.min(Math.min(b6, bE), Math.min(b4, b6));
        expMinFS80YCMP4[23] = (byte)Math.min(Math.min(b7, bF), Math.min(b5, b7));

        expMinFS80YCMP4[24] = (byte)Math.min(Math.min(b0, b8), Math.min(bF, bH));
        expMinFS80YCMP4[25] = (byte)Math.min(Math.min(b1, b9), Math.min(bE, b1));
        expMinFS80YCMP4[26] = (byte)Math.min(Math.min(b2, bA), Math.min(b0, b2));
        expMinFS80YCMP4[27] = (byte)Math.min(Math.min(b3, bB), Math.min(b1, bG));
        expMinFS80YCMP4[28] = (byte)Math.min(Math.min(b4, bC), Math.min(b2, b4));
        expMinFS80YCMP4[29] = (byte)Math.min(Math.min(b5, bD), Math.min(b3, b5));
        expMinFS80YCMP4[30] = (byte)Math.min(Math.min(b6, bE), Math.min(b4, b6));
        expMinFS80YCMP4[31] = (byte)Math.min(Math.min(b7, bF), Math.min(b5, b7));

        expMinFS80YCMP4[32] = (byte)Math.min(Math.min(bG, bF), Math.min(b5, b7));
        expMinFS80YCMP4[33] = (byte)Math.min(Math.min(bH, bE), Math.min(b4, b6));
        expMinFS80YCMP4[34] = (byte)Math.min(Math.min(b0, bD), Math.min(b3, b5));
        expMinFS80YCMP4[35] = (byte)Math.min(Math.min(b1, bC), Math.min(b2, b4));
        expMinFS80YCMP4[36] = (byte)Math.min(Math.min(b2, bB), Math.min(b1, b3));
        expMinFS80YCMP4[37] = (byte)Math.min(Math.min(b3, bA), Math.min(b0, b2));
        expMinFS80YCMP4[38] = (byte)Math.min(Math.min(b4, b9), Math.min(bH, b1));
        expMinFS80YCMP4[39] = (byte)Math.min(Math.min(b5, b8), Math.min(bG, b0));

        expMinFS80YCMP4[40] = (byte)Math.min(Math.min(Math.min(bG, bF), Math.min(b5, b7)), Math.min(bG, bG));
        expMinFS80YCMP4[41] = (byte)Math.min(Math.min(Math.min(bH, bE), Math.min(b4, b6)), Math.min(bH, bG));
        expMinFS80YCMP4[42] = (byte)Math.min(Math.min(Math.min(b0, bD), Math.min(b3, b5)), Math.min(b0, bG));
        expMinFS80YCMP4[43] = (byte)Math.min(Math.min(Math.min(b1, bC), Math.min(b2, b4)), Math.min(b1, bH));
        expMinFS80YCMP4[44] = (byte)Math.min(Math.min(Math.min(b2, bB), Math.min(b1, b3)), Math.min(b2, bH));
        expMinFS80YCMP4[45] = (byte)Math.min(Math.min(Math.min(b3, bA), Math.min(b0, b2)), Math.min(b3, bH));
        expMinFS80YCMP4[46] = (byte)Math.min(Math.min(Math.min(b4, b9), Math.min(bH, b1)), Math.min(b4, bG));
        expMinFS80YCMP4[47] = (byte)Math.min(Math.min(Math.min(b5, b8), Math.min(bG, b0)), Math.min(b5, bH));

        expMinFS80YCMP4[48] = (byte)Math.min(Math.min(Math.min(bG, bF), Math.min(b5, b7)), Math.min(bG, bG));
        expMinFS80YCMP4[49] = (byte)Math.min(Math.min(Math.min(bH, bE), Math.min(b4, b6)), Math.min(bH, bG));
        expMinFS80YCMP4[50] = (byte)Math.min(Math.min(Math.min(b0, bD), Math.min(b3, b5)), Math.min(b0, bG));
        expMinFS80YCMP4[51] = (byte)Math.min(Math.min(Math.min(b1, bC), Math.min(b2, b4)), Math.min(b1, bH));
        expMinFS80YCMP4[52] = (byte)Math.min(Math.min(Math.min(b2, bB), Math.min(b1, b3)), Math.min(b2, bH));
        expMinFS80YCMP4[53] = (byte)Math.min(Math.min(Math.min(b3, bA), Math.min(b0, b2)), Math.min(b3, bH));
        expMinFS80YCMP4[54] = (byte)Math.min(Math.min(Math.min(b4, b9), Math.min(bH, b1)), Math.min(b4, bG));
        expMinFS80YCMP4[55] = (byte)Math.min(Math.min(Math.min(b5, b8), Math.min(bG, b0)), Math.min(b5, bH));

        expMinFS80YCMP4[56] = (byte)Math.min(Math.min(Math.min(bG, bF), Math.min(b5, b7)), Math.min(bG, bG));
        expMinFS80YCMP4[57] = (byte)Math.min(Math.min(Math.min(bH, bE), Math.min(b4, b6)), Math.min(bH, bG));
        expMinFS80YCMP4[58] = (byte)Math.min(Math.min(Math.min(b0, bD), Math.min(b3, b5)), Math.min(b0, bG));
        expMinFS80YCMP4[59] = (byte)Math.min(Math.min(Math.min(b1, bC), Math.min(b2, b4)), Math.min(b1, bH));
        expMinFS80YCMP4[60] = (byte)Math.min(Math.min(Math.min(b2, bB), Math.min(b1, b3)), Math.min(b2, bH));
        expMinFS80YCMP4[61] = (byte)Math.min(Math.min(Math.min(b3, bA), Math.min(b0, b2)), Math.min(b3, bH));
        expMinFS80YCMP4[62] = (byte)Math.min(Math.min(Math.min(b4, b9), Math.min(bH, b1)), Math.min(b4, bG));
        expMinFS80YCMP4[63] = (byte)Math.min(Math.min(Math.min(b5, b8), Math.min(bG, b0)), Math.min(b5, bH));

        // Leftover lines alone. For column 1, min(20, 23) = 20 at indices 65 and 73.
        expMinFS80YCMP4[64] = (byte)Math.min(bG, bG);
        expMinFS80YCMP4[65] = (byte)Math.min(bH, bG);
        expMinFS80YCMP4[66] = (byte)Math.min(b0, bG);
        expMinFS80YCMP4[67] = (byte)Math.min(b1, bH);
        expMinFS80YCMP4[68] = (byte)Math.min(b2, bH);
        expMinFS80YCMP4[69] = (byte)Math.min(b3, bH);
        expMinFS80YCMP4[70] = (byte)Math.min(b4, bG);
        expMinFS80YCMP4[71] = (byte)Math.min(b5, bH);

        expMinFS80YCMP4[72] = (byte)Math.min(bG, bG);
        expMinFS80YCMP4[73] = (byte)Math.min(bH, bG);
        expMinFS80YCMP4[74] = (byte)Math.min(b0, bG);
        expMinFS80YCMP4[75] = (byte)Math.min(b1, bH);
        expMinFS80YCMP4[76] = (byte)Math.min(b2, bH);
        expMinFS80YCMP4[77] = (byte)Math.min(b3, bH);
        expMinFS80YCMP4[78] = (byte)Math.min(b4, bG);
        expMinFS80YCMP4[79] = (byte)Math.min(b5, bH);
        callSetCompression(l2d, cmpType);
        callCompressByte(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS80YCMP4, frame);
        assertArrayEquals("compressByte direction:" + cmpDir + " type:" + cmpType, expMinFS80YCMP4, bufv);
    }

    /**
     * Runs four int scenarios, each for MAX, AVG and MIN. The first compresses by 2 along a line
     * of 16. The second compresses by 2 across two lines of 8. The third compresses by 3 along a
     * line of 16, leaving one sample over. The fourth compresses by 3 across ten lines of 8,
     * leaving one line over. The int version uses values in the hundreds, far outside the byte
     * range.
     */
    @Test
    public void testCompressInt() {
        // In line direction, xcmp = 2
        int i0 = 0;
        // Sixteen multiples of 100 between 0 and 1000; no sum below comes near int overflow.
        int i1 = 0;
        int i2 = 200;
        int i3 = 0;
        int i4 = 600;
        int i5 = 200;
        int i6 = 100;
        int i7 = 100;
        int i8 = 600;
        int i9 = 400;
        int iA = 400;
        int iB = 200;
        int iC = 800;
        int iD = 600;
        int iE = 1000;
        int iF = 800;
        int[] buf = new int[] {i0,i1,i2,i3,i4,i5,i6,i7,i8,i9,iA,iB,iC,iD,iE,iF};
        // As in the byte test, one instance carries frame, lpi and compression type from scenario
        // to scenario.
        Layer2D l2d = new Layer2D();

        String cmpDir = "X";
        int frame = buf.length;
        int xcmp = 2;
        int ycmp = 1;
        boolean transpose = false;

        l2d.setFrame(frame);
        int lpi = 1;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        // bufv is shared by the three types of this scenario, so stale entries from a previous
        // type would show up in the next assertion.
        int[] bufv = new int[frame];

        String cmpType = "MAX";
        int[] expMaxFS16XCMP2 = new int[frame * lpi];
        // Pairwise maximum repeated at both positions. For example, i4 = 600 and i5 = 200 give 600
        // at indices 4 and 5.
        expMaxFS16XCMP2[0] = Math.max(i0, i1);
        expMaxFS16XCMP2[1] = Math.max(i0, i1);
        expMaxFS16XCMP2[2] = Math.max(i2, i3);
        expMaxFS16XCMP2[3] = Math.max(i2, i3);
        expMaxFS16XCMP2[4] = Math.max(i4, i5);
        expMaxFS16XCMP2[5] = Math.max(i4, i5);
        expMaxFS16XCMP2[6] = Math.max(i6, i7);
        expMaxFS16XCMP2[7] = Math.max(i6, i7);
        expMaxFS16XCMP2[8] = Math.max(i8, i9);
        expMaxFS16XCMP2[9] = Math.max(i8, i9);
        expMaxFS16XCMP2[10] = Math.max(iA, iB);
        expMaxFS16XCMP2[11] = Math.max(iA, iB);
        expMaxFS16XCMP2[12] = Math.max(iC, iD);
        expMaxFS16XCMP2[13] = Math.max(iC, iD);
        expMaxFS16XCMP2[14] = Math.max(iE, iF);
        expMaxFS16XCMP2[15] = Math.max(iE, iF);
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS16XCMP2, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMaxFS16XCMP2, bufv);

        cmpType = "AVG";
        int[] expAvgFS16XCMP2 = new int[frame * lpi];
        // Pairwise integer average. For example, (600 + 200) / 2 = 400 at indices 4 and 5, and
        // (1000 + 800) / 2 = 900 at indices 14 and 15.
        expAvgFS16XCMP2[0] = (i0+i1)/xcmp;
        expAvgFS16XCMP2[1] = (i0+i1)/xcmp;
        expAvgFS16XCMP2[2] = (i2+i3)/xcmp;
        expAvgFS16XCMP2[3] = (i2+i3)/xcmp;
        expAvgFS16XCMP2[4] = (i4+i5)/xcmp;
        expAvgFS16XCMP2[5] = (i4+i5)/xcmp;
        expAvgFS16XCMP2[6] = (i6+i7)/xcmp;
        expAvgFS16XCMP2[7] = (i6+i7)/xcmp;
        expAvgFS16XCMP2[8] = (i8+i9)/xcmp;
        expAvgFS16XCMP2[9] = (i8+i9)/xcmp;
        expAvgFS16XCMP2[10] = (iA+iB)/xcmp;
        expAvgFS16XCMP2[11] = (iA+iB)/xcmp;
        expAvgFS16XCMP2[12] = (iC+iD)/xcmp;
        expAvgFS16XCMP2[13] = (iC+iD)/xcmp;
        expAvgFS16XCMP2[14] = (iE+iF)/xcmp;
        expAvgFS16XCMP2[15] = (iE+iF)/xcmp;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expAvgFS16XCMP2, bufv);

        cmpType = "MIN";
        int[] expMinFS16XCMP2 = new int[frame * lpi];
        // Pairwise minimum. For example, min(1000, 800) = 800 at indices 14 and 15, and min(200,
        // 0) = 0 at indices 2 and 3.
        expMinFS16XCMP2[0] = Math.min(i0, i1);
        expMinFS16XCMP2[1] = Math.min(i0, i1);
        expMinFS16XCMP2[2] = Math.min(i2, i3);
        expMinFS16XCMP2[3] = Math.min(i2, i3);
        expMinFS16XCMP2[4] = Math.min(i4, i5);
        expMinFS16XCMP2[5] = Math.min(i4, i5);
        expMinFS16XCMP2[6] = Math.min(i6, i7);
        expMinFS16XCMP2[7] = Math.min(i6, i7);
        expMinFS16XCMP2[8] = Math.min(i8, i9);
        expMinFS16XCMP2[9] = Math.min(i8, i9);
        expMinFS16XCMP2[10] = Math.min(iA, iB);
        expMinFS16XCMP2[11] = Math.min(iA, iB);
        expMinFS16XCMP2[12] = Math.min(iC, iD);
        expMinFS16XCMP2[13] = Math.min(iC, iD);
        expMinFS16XCMP2[14] = Math.min(iE, iF);
        expMinFS16XCMP2[15] = Math.min(iE, iF);
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS16XCMP2, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMinFS16XCMP2, bufv);

        // The same 16 ints are read as two lines of 8 and compressed by 2 across lines, while xcmp
        // 1 leaves each line uncompressed.
        cmpDir = "Y";
        frame = buf.length / 2;
        xcmp = 1;
        ycmp = 2;
        transpose = false;
        l2d.setFrame(frame);
        lpi = 2;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        bufv = new int[frame * lpi];

        cmpType = "MAX";
        int[] expMaxFS16YCMP2 = new int[frame * lpi];
        // Entries i and i + 8 both hold the maximum of column i over the two lines. For column 4,
        // i4 = 600 and iC = 800 give 800 at indices 4 and 12.
        expMaxFS16YCMP2[0] = Math.max(i0, i8);
        expMaxFS16YCMP2[1] = Math.max(i1, i9);
        expMaxFS16YCMP2[2] = Math.max(i2, iA);
        expMaxFS16YCMP2[3] = Math.max(i3, iB);
        expMaxFS16YCMP2[4] = Math.max(i4, iC);
        expMaxFS16YCMP2[5] = Math.max(i5, iD);
        expMaxFS16YCMP2[6] = Math.max(i6, iE);
        expMaxFS16YCMP2[7] = Math.max(i7, iF);
        expMaxFS16YCMP2[8] = Math.max(i0, i8);
        expMaxFS16YCMP2[9] = Math.max(i1, i9);
        expMaxFS16YCMP2[10] = Math.max(i2, iA);
        expMaxFS16YCMP2[11] = Math.max(i3, iB);
        expMaxFS16YCMP2[12] = Math.max(i4, iC);
        expMaxFS16YCMP2[13] = Math.max(i5, iD);
        expMaxFS16YCMP2[14] = Math.max(i6, iE);
        expMaxFS16YCMP2[15] = Math.max(i7, iF);
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS16YCMP2, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMaxFS16YCMP2, bufv);

        cmpType = "AVG";
        int[] expAvgFS16YCMP2 = new int[frame * lpi];
        // For column 4, (600 + 800) / 2 = 700 at indices 4 and 12. For column 0, (0 + 600) / 2 =
        // 300.
        expAvgFS16YCMP2[0] = (i0+i8)/ycmp;
        expAvgFS16YCMP2[1] = (i1+i9)/ycmp;
        expAvgFS16YCMP2[2] = (i2+iA)/ycmp;
        expAvgFS16YCMP2[3] = (i3+iB)/ycmp;
        expAvgFS16YCMP2[4] = (i4+iC)/ycmp;
        expAvgFS16YCMP2[5] = (i5+iD)/ycmp;
        expAvgFS16YCMP2[6] = (i6+iE)/ycmp;
        expAvgFS16YCMP2[7] = (i7+iF)/ycmp;
        expAvgFS16YCMP2[8] = (i0+i8)/ycmp;
        expAvgFS16YCMP2[9] = (i1+i9)/ycmp;
        expAvgFS16YCMP2[10] = (i2+iA)/ycmp;
        expAvgFS16YCMP2[11] = (i3+iB)/ycmp;
        expAvgFS16YCMP2[12] = (i4+iC)/ycmp;
        expAvgFS16YCMP2[13] = (i5+iD)/ycmp;
        expAvgFS16YCMP2[14] = (i6+iE)/ycmp;
        expAvgFS16YCMP2[15] = (i7+iF)/ycmp;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expAvgFS16YCMP2, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expAvgFS16YCMP2, bufv);

        cmpType = "MIN";
        int[] expMinFS16YCMP2 = new int[frame * lpi];
        // For column 6, min(100, 1000) = 100 at indices 6 and 14.
        expMinFS16YCMP2[0] = Math.min(i0, i8);
        expMinFS16YCMP2[1] = Math.min(i1, i9);
        expMinFS16YCMP2[2] = Math.min(i2, iA);
        expMinFS16YCMP2[3] = Math.min(i3, iB);
        expMinFS16YCMP2[4] = Math.min(i4, iC);
        expMinFS16YCMP2[5] = Math.min(i5, iD);
        expMinFS16YCMP2[6] = Math.min(i6, iE);
        expMinFS16YCMP2[7] = Math.min(i7, iF);
        expMinFS16YCMP2[8] = Math.min(i0, i8);
        expMinFS16YCMP2[9] = Math.min(i1, i9);
        expMinFS16YCMP2[10] = Math.min(i2, iA);
        expMinFS16YCMP2[11] = Math.min(i3, iB);
        expMinFS16YCMP2[12] = Math.min(i4, iC);
        expMinFS16YCMP2[13] = Math.min(i5, iD);
        expMinFS16YCMP2[14] = Math.min(i6, iE);
        expMinFS16YCMP2[15] = Math.min(i7, iF);
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS16YCMP2, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMinFS16YCMP2, bufv);

        // In line direction, xcmp = 3
        buf = new int[] {i0,i1,i2,i3,i4,i5,i6,i7,i8,i9,iA,iB,iC,iD,iE,iF};

        // The buffer was rebuilt above with the same sixteen values. With xcmp 3 it splits into
        // five full groups and a single leftover sample at index 15, unlike the byte case, which
        // left two over.
        cmpDir = "X";
        frame = buf.length;
        xcmp = 3;
        ycmp = 1;
        transpose = false;

        // frame goes back to 16 and lpi to 1, so the next getBuffer call sees a single line again
        // after the two-line scenario.
        l2d.setFrame(frame);
        lpi = 1;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        bufv = new int[frame];

        cmpType = "MAX";
        int[] expMaxFS16XCMP3 = new int[frame * lpi];
        // The first group gives max(0, 0, 200) = 200 at indices 0 to 2.
        expMaxFS16XCMP3[0] = Math.max(Math.max(i0, i1), i2);
        expMaxFS16XCMP3[1] = Math.max(Math.max(i0, i1), i2);
        expMaxFS16XCMP3[2] = Math.max(Math.max(i0, i1), i2);
        expMaxFS16XCMP3[3] = Math.max(Math.max(i3, i4), i5);
        expMaxFS16XCMP3[4] = Math.max(Math.max(i3, i4), i5);
        expMaxFS16XCMP3[5] = Math.max(Math.max(i3, i4), i5);
        expMaxFS16XCMP3[6] = Math.max(Math.max(i6, i7), i8);
        expMaxFS16XCMP3[7] = Math.max(Math.max(i6, i7), i8);
        expMaxFS16XCMP3[8] = Math.max(Math.max(i6, i7), i8);
        expMaxFS16XCMP3[9] = Math.max(Math.max(i9, iA), iB);
        expMaxFS16XCMP3[10] = Math.max(Math.max(i9, iA), iB);
        expMaxFS16XCMP3[11] = Math.max(Math.max(i9, iA), iB);
        // With one leftover sample, all three positions 12 to 14 take the maximum over the last
        // group plus the leftover: max(800, 600, 1000, 800) = 1000. In the byte case with two
        // leftovers, index 12 kept the group-only value.
        expMaxFS16XCMP3[12] = Math.max(Math.max(iC, iD), Math.max(iE, iF));
        expMaxFS16XCMP3[13] = Math.max(Math.max(iC, iD), Math.max(iE, iF));
        expMaxFS16XCMP3[14] = Math.max(Math.max(iC, iD), Math.max(iE, iF));
        // The leftover position holds its own sample unchanged, 800, since a group of one has that
        // value as its maximum, average and minimum.
        expMaxFS16XCMP3[15] = iF;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS16XCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMaxFS16XCMP3, bufv);

        cmpType = "AVG";
        int[] expAvgFS16XCMP3 = new int[frame * lpi];
        // The first group average is (0 + 0 + 200) / 3 = 66 after truncation, repeated at indices
        // 0 to 2.
        expAvgFS16XCMP3[0] = (i0+i1+i2)/xcmp;
        expAvgFS16XCMP3[1] = (i0+i1+i2)/xcmp;
        expAvgFS16XCMP3[2] = (i0+i1+i2)/xcmp;
        expAvgFS16XCMP3[3] = (i3+i4+i5)/xcmp;
        expAvgFS16XCMP3[4] = (i3+i4+i5)/xcmp;
        expAvgFS16XCMP3[5] = (i3+i4+i5)/xcmp;
        expAvgFS16XCMP3[6] = (i6+i7+i8)/xcmp;
        expAvgFS16XCMP3[7] = (i6+i7+i8)/xcmp;
        expAvgFS16XCMP3[8] = (i6+i7+i8)/xcmp;
        expAvgFS16XCMP3[9] = (i9+iA+iB)/xcmp;
        expAvgFS16XCMP3[10] = (i9+iA+iB)/xcmp;
        expAvgFS16XCMP3[11] = (i9+iA+iB)/xcmp;
        // The group average is rebuilt as 2400 / 3 * 3 = 2400. The leftover is added for 3200, and
        // the total is divided by four samples, giving 800.
        expAvgFS16XCMP3[12] = ((iC+iD+iE)/xcmp*xcmp+iF)/(xcmp+1);
        expAvgFS16XCMP3[13] = ((iC+iD+iE)/xcmp*xcmp+iF)/(xcmp+1);
        expAvgFS16XCMP3[14] = ((iC+iD+iE)/xcmp*xcmp+iF)/(xcmp+1);
        // A single leftover sample averages to itself, 800.
        expAvgFS16XCMP3[15] = iF;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expAvgFS16XCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expAvgFS16XCMP3, bufv);

        cmpType = "MIN";
        int[] expMinFS16XCMP3 = new int[frame * lpi];
        // The first group gives min(0, 0, 200) = 0 at indices 0 to 2.
        expMinFS16XCMP3[0] = Math.min(Math.min(i0, i1), i2);
        expMinFS16XCMP3[1] = Math.min(Math.min(i0, i1), i2);
        expMinFS16XCMP3[2] = Math.min(Math.min(i0, i1), i2);
        expMinFS16XCMP3[3] = Math.min(Math.min(i3, i4), i5);
        expMinFS16XCMP3[4] = Math.min(Math.min(i3, i4), i5);
        expMinFS16XCMP3[5] = Math.min(Math.min(i3, i4), i5);
        expMinFS16XCMP3[6] = Math.min(Math.min(i6, i7), i8);
        expMinFS16XCMP3[7] = Math.min(Math.min(i6, i7), i8);
        expMinFS16XCMP3[8] = Math.min(Math.min(i6, i7), i8);
        expMinFS16XCMP3[9] = Math.min(Math.min(i9, iA), iB);
        expMinFS16XCMP3[10] = Math.min(Math.min(i9, iA), iB);
        expMinFS16XCMP3[11] = Math.min(Math.min(i9, iA), iB);
        // The minimum over the last group plus the leftover is min(800, 600, 1000, 800) = 600 at
        // indices 12 to 14.
        expMinFS16XCMP3[12] = Math.min(Math.min(iC, iD), Math.min(iE, iF));
        expMinFS16XCMP3[13] = Math.min(Math.min(iC, iD), Math.min(iE, iF));
        expMinFS16XCMP3[14] = Math.min(Math.min(iC, iD), Math.min(iE, iF));
        expMinFS16XCMP3[15] = iF;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS16XCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMinFS16XCMP3, bufv);

        buf = new int[] {
            i0,i1,i2,i3,i4,i5,i6,i7,i8,i9,iA,iB,iC,iD,iE,iF,i1,i2,i3,i2,i2,i2,
            i3,i3,i2,i2,iC,iD,iE,iF,i2,i2,iD,iE,iF,i0,i1,i2,i3,i4,i4,i4,i5,i5,
            i6,i6,i7,i7,i5,i5,i6,i6,i7,i7,i8,i8,i6,i7,i8,i9,iA,iB,iC,iD,i0,i1,
            i0,i1,i2,i2,i3,i3,iC,iD,iE,iF,iF,iF,i7,i6
        };
        cmpDir = "Y";
        // 80 / 10 = 8 samples per line, matching lpi 10.
        frame = buf.length / 10;
        xcmp = 1;
        ycmp = 3;
        transpose = false;
        l2d.setFrame(frame);
        lpi = 10;
        setLPI(l2d, lpi);
        callGetBuffer(l2d);
        bufv = new int[frame * lpi];

        cmpType = "MAX";
        int[] expMaxFS80YCMP3 = new int[frame * lpi];
        expMaxFS80YCMP3[0] = Math.max(Math.max(i0, i8), i1);
        expMaxFS80YCMP3[1] = Math.max(Math.max(i1, i9), i2);
        expMaxFS80YCMP3[2] = Math.max(Math.max(i2, iA), i3);
        expMaxFS80YCMP3[3] = Math.max(Math.max(i3, iB), i2);
        expMaxFS80YCMP3[4] = Math.max(Math.max(i4, iC), i2);
        expMaxFS80YCMP3[5] = Math.max(Math.max(i5, iD), i2);
        expMaxFS80YCMP3[6] = Math.max(Math.max(i6, iE), i3);
        expMaxFS80YCMP3[7] = Math.max(Math.max(i7, iF), i3);

        expMaxFS80YCMP3[8] = Math.max(Math.max(i0, i8), i1);
        expMaxFS80YCMP3[9] = Math.max(Math.max(i1, i9), i2);
        expMaxFS80YCMP3[10] = Math.max(Math.max(i2, iA), i3);
        expMaxFS80YCMP3[11] = Math.max(Math.max(i3, iB), i2);
        expMaxFS80YCMP3[12] = Math.max(Math.max(i4, iC), i2);
        expMaxFS80YCMP3[13] = Math.max(Math.max(i5, iD), i2);
        expMaxFS80YCMP3[14] = Math.max(Math.max(i6, iE), i3);
        expMaxFS80YCMP3[15] = Math.max(Math.max(i7, iF), i3);

        expMaxFS80YCMP3[16] = Math.max(Math.max(i0, i8), i1);
        expMaxFS80YCMP3[17] = Math.max(Math.max(i1, i9), i2);
        expMaxFS80YCMP3[18] = Math.max(Math.max(i2, iA), i3);
        expMaxFS80YCMP3[19] = Math.max(Math.max(i3, iB), i2);
        expMaxFS80YCMP3[20] = Math.max(Math.max(i4, iC), i2);
        expMaxFS80YCMP3[21] = Math.max(Math.max(i5, iD), i2);
        expMaxFS80YCMP3[22] = Math.max(Math.max(i6, iE), i3);
        expMaxFS80YCMP3[23] = Math.max(Math.max(i7, iF), i3);

        expMaxFS80YCMP3[24] = Math.max(Math.max(i2, iD), i4);
        expMaxFS80YCMP3[25] = Math.max(Math.max(i2, iE), i4);
        expMaxFS80YCMP3[26] = Math.max(Math.max(iC, iF), i5);
        expMaxFS80YCMP3[27] = Math.max(Math.max(iD, i0), i5);
        expMaxFS80YCMP3[28] = Math.max(Math.max(iE, i1), i6);
        expMaxFS80YCMP3[29] = Math.max(Math.max(iF, i2), i6);
        expMaxFS80YCMP3[30] = Math.max(Math.max(i2, i3), i7);
        expMaxFS80YCMP3[31] = Math.max(Math.max(i2, i4), i7);

        expMaxFS80YCMP3[32] = Math.max(Math.max(i2, iD), i4);
        expMaxFS80YCMP3[33] = Math.max(Math.max(i2, iE), i4);
        expMaxFS80YCMP3[34] = Math.max(Math.max(iC, iF), i5);
        expMaxFS80YCMP3[35] = Math.max(Math.max(iD, i0), i5);
        expMaxFS80YCMP3[36] = Math.max(Math.max(iE, i1), i6);
        expMaxFS80YCMP3[37] = Math.max(Math.max(iF, i2), i6);
        expMaxFS80YCMP3[38] = Math.max(Math.max(i2, i3), i7);
        expMaxFS80YCMP3[39] = Math.max(Math.max(i2, i4), i7);

        expMaxFS80YCMP3[40] = Math.max(Math.max(i2, iD), i4);
        expMaxFS80YCMP3[41] = Math.max(Math.max(i2, iE), i4);
        expMaxFS80YCMP3[42] = Math.max(Math.max(iC, iF), i5);
        expMaxFS80YCMP3[43] = Math.max(Math.max(iD, i0), i5);
        expMaxFS80YCMP3[44] = Math.max(Math.max(iE, i1), i6);
        expMaxFS80YCMP3[45] = Math.max(Math.max(iF, i2), i6);
        expMaxFS80YCMP3[46] = Math.max(Math.max(i2, i3), i7);
        expMaxFS80YCMP3[47] = Math.max(Math.max(i2, i4), i7);

        expMaxFS80YCMP3[48] = Math.max(Math.max(i5, i6), Math.max(i0, iC));
        expMaxFS80YCMP3[49] = Math.max(Math.max(i5, i7), Math.max(i1, iD));
        expMaxFS80YCMP3[50] = Math.max(Math.max(i6, i8), Math.max(i0, iE));
        expMaxFS80YCMP3[51] = Math.max(Math.max(i6, i9), Math.max(i1, iF));
        expMaxFS80YCMP3[52] = Math.max(Math.max(i7, iA), Math.max(i2, iF));
        expMaxFS80YCMP3[53] = Math.max(Math.max(i7, iB), Math.max(i2, iF));
        expMaxFS80YCMP3[54] = Math.max(Math.max(i8, iC), Math.max(i3, i7));
        expMaxFS80YCMP3[55] = Math.max(Math.max(i8, iD), Math.max(i3, i6));

        expMaxFS80YCMP3[56] = Math.max(Math.max(i5, i6), Math.max(i0, iC));
        expMaxFS80YCMP3[57] = Math.max(Math.max(i5, i7), Math.max(i1, iD));
        expMaxFS80YCMP3[58] = Math.max(Math.max(i6, i8), Math.max(i0, iE));
        expMaxFS80YCMP3[59] = Math.max(Math.max(i6, i9), Math.max(i1, iF));
        expMaxFS80YCMP3[60] = Math.max(Math.max(i7, iA), Math.max(i2, iF));
        expMaxFS80YCMP3[61] = Math.max(Math.max(i7, iB), Math.max(i2, iF));
        expMaxFS80YCMP3[62] = Math.max(Math.max(i8, iC), Math.max(i3, i7));
        expMaxFS80YCMP3[63] = Math.max(Math.max(i8, iD), Math.max(i3, i6));

        expMaxFS80YCMP3[64] = Math.max(Math.max(i5, i6), Math.max(i0, iC));
        expMaxFS80YCMP3[65] = Math.max(Math.max(i5, i7), Math.max(i1, iD));
        expMaxFS80YCMP3[66] = Math.max(Math.max(i6, i8), Math.max(i0, iE));
        expMaxFS80YCMP3[67] = Math.max(Math.max(i6, i9), Math.max(i1, iF));
        expMaxFS80YCMP3[68] = Math.max(Math.max(i7, iA), Math.max(i2, iF));
        expMaxFS80YCMP3[69] = Math.max(Math.max(i7, iB), Math.max(i2, iF));
        expMaxFS80YCMP3[70] = Math.max(Math.max(i8, iC), Math.max(i3, i7));
        expMaxFS80YCMP3[71] = Math.max(Math.max(i8, iD), Math.max(i3, i6));

        expMaxFS80YCMP3[72] = iC;
        expMaxFS80YCMP3[73] = iD;
        expMaxFS80YCMP3[74] = iE;
        expMaxFS80YCMP3[75] = iF;
        expMaxFS80YCMP3[76] = iF;
        expMaxFS80YCMP3[77] = iF;
        expMaxFS80YCMP3[78] = i7;
        expMaxFS80YCMP3[79] = i6;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMaxFS80YCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMaxFS80YCMP3, bufv);

        cmpType = "AVG";
        int[] expAvgFS80YCMP3 = new int[frame * lpi];
        expAvgFS80YCMP3[0] = (i0+i8+i1)/ycmp;
        expAvgFS80YCMP3[1] = (i1+i9+i2)/ycmp;
        expAvgFS80YCMP3[2] = (i2+iA+i3)/ycmp;
        expAvgFS80YCMP3[3] = (i3+iB+i2)/ycmp;
        expAvgFS80YCMP3[4] = (i4+iC+i2)/ycmp;
        expAvgFS80YCMP3[5] = (i5+iD+i2)/ycmp;
        expAvgFS80YCMP3[6] = (i6+iE+i3)/ycmp;
        expAvgFS80YCMP3[7] = (i7+iF+i3)/ycmp;

        expAvgFS80YCMP3[8] = (i0+i8+i1)/ycmp;
        expAvgFS80YCMP3[9] = (i1+i9+i2)/ycmp;
        expAvgFS80YCMP3[10] = (i2+iA+i3)/ycmp;
        expAvgFS80YCMP3[11] = (i3+iB+i2)/ycmp;
        expAvgFS80YCMP3[12] = (i4+iC+i2)/ycmp;
        expAvgFS80YCMP3[13] = (i5+iD+i2)/ycmp;
        expAvgFS80YCMP3[14] = (i6+iE+i3)/ycmp;
        expAvgFS80YCMP3[15] = (i7+iF+i3)/ycmp;

        expAvgFS80YCMP3[16] = (i0+i8+i1)/ycmp;
        expAvgFS80YCMP3[17] = (i1+i9+i2)/ycmp;
        expAvgFS80YCMP3[18] = (i2+iA+i3)/ycmp;
        expAvgFS80YCMP3[19] = (i3+iB+i2)/ycmp;
        expAvgFS80YCMP3[20] = (i4+iC+i2)/ycmp;
        expAvgFS80YCMP3[21] = (i5+iD+i2)/ycmp;
        expAvgFS80YCMP3[22] = (i6+iE+i3)/ycmp;
        expAvgFS80YCMP3[23] = (i7+iF+i3)/ycmp;

        expAvgFS80YCMP3[24] = (i2+iD+i4)/ycmp;
        expAvgFS80YCMP3[25] = (i2+iE+i4)/ycmp;
        expAvgFS80YCMP3[26] = (iC+iF+i5)/ycmp;
        expAvgFS80YCMP3[27] = (iD+i0+i5)/ycmp;
        expAvgFS80YCMP3[28] = (iE+i1+i6)/ycmp;
        expAvgFS80YCMP3[29] = (iF+i2+i6)/ycmp;
        expAvgFS80YCMP3[30] = (i2+i3+i7)/ycmp;
        expAvgFS80YCMP3[31] = (i2+i4+i7)/ycmp;

        expAvgFS80YCMP3[32] = (i2+iD+i4)/ycmp;
        expAvgFS80YCMP3[33] = (i2+iE+i4)/ycmp;
        expAvgFS80YCMP3[34] = (iC+iF+i5)/ycmp;
        expAvgFS80YCMP3[35] = (iD+i0+i5)/ycmp;
        expAvgFS80YCMP3[36] = (iE+i1+i6)/ycmp;
        expAvgFS80YCMP3[37] = (iF+i2+i6)/ycmp;
        expAvgFS80YCMP3[38] = (i2+i3+i7)/ycmp;
        expAvgFS80YCMP3[39] = (i2+i4+i7)/ycmp;

        expAvgFS80YCMP3[40] = (i2+iD+i4)/ycmp;
        expAvgFS80YCMP3[41] = (i2+iE+i4)/ycmp;
        expAvgFS80YCMP3[42] = (iC+iF+i5)/ycmp;
        expAvgFS80YCMP3[43] = (iD+i0+i5)/ycmp;
        expAvgFS80YCMP3[44] = (iE+i1+i6)/ycmp;
        expAvgFS80YCMP3[45] = (iF+i2+i6)/ycmp;
        expAvgFS80YCMP3[46] = (i2+i3+i7)/ycmp;
        expAvgFS80YCMP3[47] = (i2+i4+i7)/ycmp;

        // Column 0: 300 / 3 * 3 = 300, plus iC = 800, gives 1100 / 4 = 275. In column 6 truncation
        // matters: 1400 / 3 * 3 = 1398, plus i7 = 100, gives 1498 / 4 = 374.
        expAvgFS80YCMP3[48] = ((i5+i6+i0)/ycmp*ycmp+iC)/(ycmp+1);
        expAvgFS80YCMP3[49] = ((i5+i7+i1)/ycmp*ycmp+iD)/(ycmp+1);
        expAvgFS80YCMP3[50] = ((i6+i8+i0)/ycmp*ycmp+iE)/(ycmp+1);
        expAvgFS80YCMP3[51] = ((i6+i9+i1)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[52] = ((i7+iA+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[53] = ((i7+iB+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[54] = ((i8+iC+i3)/ycmp*ycmp+i7)/(ycmp+1);
        expAvgFS80YCMP3[55] = ((i8+iD+i3)/ycmp*ycmp+i6)/(ycmp+1);

        expAvgFS80YCMP3[56] = ((i5+i6+i0)/ycmp*ycmp+iC)/(ycmp+1);
        expAvgFS80YCMP3[57] = ((i5+i7+i1)/ycmp*ycmp+iD)/(ycmp+1);
        expAvgFS80YCMP3[58] = ((i6+i8+i0)/ycmp*ycmp+iE)/(ycmp+1);
        expAvgFS80YCMP3[59] = ((i6+i9+i1)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[60] = ((i7+iA+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[61] = ((i7+iB+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[62] = ((i8+iC+i3)/ycmp*ycmp+i7)/(ycmp+1);
        expAvgFS80YCMP3[63] = ((i8+iD+i3)/ycmp*ycmp+i6)/(ycmp+1);

        expAvgFS80YCMP3[64] = ((i5+i6+i0)/ycmp*ycmp+iC)/(ycmp+1);
        expAvgFS80YCMP3[65] = ((i5+i7+i1)/ycmp*ycmp+iD)/(ycmp+1);
        expAvgFS80YCMP3[66] = ((i6+i8+i0)/ycmp*ycmp+iE)/(ycmp+1);
        expAvgFS80YCMP3[67] = ((i6+i9+i1)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[68] = ((i7+iA+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[69] = ((i7+iB+i2)/ycmp*ycmp+iF)/(ycmp+1);
        expAvgFS80YCMP3[70] = ((i8+iC+i3)/ycmp*ycmp+i7)/(ycmp+1);
        expAvgFS80YCMP3[71] = ((i8+iD+i3)/ycmp*ycmp+i6)/(ycmp+1);

        // The leftover line averages to its own samples, as with MAX and MIN.
        expAvgFS80YCMP3[72] = iC;
        expAvgFS80YCMP3[73] = iD;
        expAvgFS80YCMP3[74] = iE;
        expAvgFS80YCMP3[75] = iF;
        expAvgFS80YCMP3[76] = iF;
        expAvgFS80YCMP3[77] = iF;
        expAvgFS80YCMP3[78] = i7;
        expAvgFS80YCMP3[79] = i6;
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expAvgFS80YCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expAvgFS80YCMP3, bufv);

        cmpType = "MIN";
        int[] expMinFS80YCMP3 = new int[frame * lpi];
        expMinFS80YCMP3[0] = Math.min(Math.min(i0, i8), i1);
        expMinFS80YCMP3[1] = Math.min(Math.min(i1, i9), i2);
        expMinFS80YCMP3[2] = Math.min(Math.min(i2, iA), i3);
        expMinFS80YCMP3[3] = Math.min(Math.min(i3, iB), i2);
        expMinFS80YCMP3[4] = Math.min(Math.min(i4, iC), i2);
        expMinFS80YCMP3[5] = Math.min(Math.min(i5, iD), i2);
        expMinFS80YCMP3[6] = Math.min(Math.min(i6, iE), i3);
        expMinFS80YCMP3[7] = Math.min(Math.min(i7, iF), i3);

        expMinFS80YCMP3[8] = Math.min(Math.min(i0, i8), i1);
        expMinFS80YCMP3[9] = Math.min(Math.min(i1, i9), i2);
        expMinFS80YCMP3[10] = Math.min(Math.min(i2, iA), i3);
        expMinFS80YCMP3[11] = Math.min(Math.min(i3, iB), i2);
        expMinFS80YCMP3[12] = Math.min(Math.min(i4, iC), i2);
        expMinFS80YCMP3[13] = Math.min(Math.min(i5, iD), i2);
        expMinFS80YCMP3[14] = Math.min(Math.min(i6, iE), i3);
        expMinFS80YCMP3[15] = Math.min(Math.min(i7, iF), i3);

        expMinFS80YCMP3[16] = Math.min(Math.min(i0, i8), i1);
        expMinFS80YCMP3[17] = Math.min(Math.min(i1, i9), i2);
        expMinFS80YCMP3[18] = Math.min(Math.min(i2, iA), i3);
        expMinFS80YCMP3[19] = Math.min(Math.min(i3, iB), i2);
        expMinFS80YCMP3[20] = Math.min(Math.min(i4, iC), i2);
        expMinFS80YCMP3[21] = Math.min(Math.min(i5, iD), i2);
        expMinFS80YCMP3[22] = Math.min(Math.min(i6, iE), i3);
        expMinFS80YCMP3[23] = Math.min(Math.min(i7, iF), i3);

        expMinFS80YCMP3[24] = Math.min(Math.min(i2, iD), i4);
        expMinFS80YCMP3[25] = Math.min(Math.min(i2, iE), i4);
        expMinFS80YCMP3[26] = Math.min(Math.min(iC, iF), i5);
        expMinFS80YCMP3[27] = Math.min(Math.min(iD, i0), i5);
        expMinFS80YCMP3[28] = Math.min(Math.min(iE, i1), i6);
        expMinFS80YCMP3[29] = Math.min(Math.min(iF, i2), i6);
        expMinFS80YCMP3[30] = Math.min(Math.min(i2, i3), i7);
        expMinFS80YCMP3[31] = Math.min(Math.min(i2, i4), i7);

        expMinFS80YCMP3[32] = Math.min(Math.min(i2, iD), i4);
        expMinFS80YCMP3[33] = Math.min(Math.min(i2, iE), i4);
        expMinFS80YCMP3[34] = Math.min(Math.min(iC, iF), i5);
        expMinFS80YCMP3[35] = Math.min(Math.min(iD, i0), i5);
        expMinFS80YCMP3[36] = Math.min(Math.min(iE, i1), i6);
        expMinFS80YCMP3[37] = Math.min(Math.min(iF, i2), i6);
        expMinFS80YCMP3[38] = Math.min(Math.min(i2, i3), i7);
        expMinFS80YCMP3[39] = Math.min(Math.min(i2, i4), i7);

        expMinFS80YCMP3[40] = Math.min(Math.min(i2, iD), i4);
        expMinFS80YCMP3[41] = Math.min(Math.min(i2, iE), i4);
        expMinFS80YCMP3[42] = Math.min(Math.min(iC, iF), i5);
        expMinFS80YCMP3[43] = Math.min(Math.min(iD, i0), i5);
        expMinFS80YCMP3[44] = Math.min(Math.min(iE, i1), i6);
        expMinFS80YCMP3[45] = Math.min(Math.min(iF, i2), i6);
        expMinFS80YCMP3[46] = Math.min(Math.min(i2, i3), i7);
        expMinFS80YCMP3[47] = Math.min(Math.min(i2, i4), i7);

        expMinFS80YCMP3[48] = Math.min(Math.min(i5, i6), Math.min(i0, iC));
        expMinFS80YCMP3[49] = Math.min(Math.min(i5, i7), Math.min(i1, iD));
        expMinFS80YCMP3[50] = Math.min(Math.min(i6, i8), Math.min(i0, iE));
        expMinFS80YCMP3[51] = Math.min(Math.min(i6, i9), Math.min(i1, iF));
        expMinFS80YCMP3[52] = Math.min(Math.min(i7, iA), Math.min(i2, iF));
        expMinFS80YCMP3[53] = Math.min(Math.min(i7, iB), Math.min(i2, iF));
        expMinFS80YCMP3[54] = Math.min(Math.min(i8, iC), Math.min(i3, i7));
        expMinFS80YCMP3[55] = Math.min(Math.min(i8, iD), Math.min(i3, i6));

        expMinFS80YCMP3[56] = Math.min(Math.min(i5, i6), Math.min(i0, iC));
        expMinFS80YCMP3[57] = Math.min(Math.min(i5, i7), Math.min(i1, iD));
        expMinFS80YCMP3[58] = Math.min(Math.min(i6, i8), Math.min(i0, iE));
        expMinFS80YCMP3[59] = Math.min(Math.min(i6, i9), Math.min(i1, iF));
        expMinFS80YCMP3[60] = Math.min(Math.min(i7, iA), Math.min(i2, iF));
        expMinFS80YCMP3[61] = Math.min(Math.min(i7, iB), Math.min(i2, iF));
        expMinFS80YCMP3[62] = Math.min(Math.min(i8, iC), Math.min(i3, i7));
        expMinFS80YCMP3[63] = Math.min(Math.min(i8, iD), Math.min(i3, i6));

        expMinFS80YCMP3[64] = Math.min(Math.min(i5, i6), Math.min(i0, iC));
        expMinFS80YCMP3[65] = Math.min(Math.min(i5, i7), Math.min(i1, iD));
        expMinFS80YCMP3[66] = Math.min(Math.min(i6, i8), Math.min(i0, iE));
        expMinFS80YCMP3[67] = Math.min(Math.min(i6, i9), Math.min(i1, iF));
        expMinFS80YCMP3[68] = Math.min(Math.min(i7, iA), Math.min(i2, iF));
        expMinFS80YCMP3[69] = Math.min(Math.min(i7, iB), Math.min(i2, iF));
        expMinFS80YCMP3[70] = Math.min(Math.min(i8, iC), Math.min(i3, i7));
        expMinFS80YCMP3[71] = Math.min(Math.min(i8, iD), Math.min(i3, i6));

        // The leftover line is copied through unchanged for MIN as well.
        expMinFS80YCMP3[72] = iC;
        expMinFS80YCMP3[73] = iD;
        expMinFS80YCMP3[74] = iE;
        expMinFS80YCMP3[75] = iF;
        expMinFS80YCMP3[76] = iF;
        expMinFS80YCMP3[77] = iF;
        expMinFS80YCMP3[78] = i7;
        expMinFS80YCMP3[79] = i6;
        // The type is set last to MIN before the final compress call. The instance is dropped when
        // the method ends, so no state reaches the other test method.
        callSetCompression(l2d, cmpType);
        callCompressInt(l2d, buf, 0, bufv, 0, frame, lpi, xcmp, ycmp, transpose);
        debug("Direction:" + cmpDir + " type:" + cmpType, bufv, expMinFS80YCMP3, frame);
        assertArrayEquals("compressInt direction:" + cmpDir + " type:" + cmpType, expMinFS80YCMP3, bufv);
    }
}
