/*
 * Provides a modem core that equalises complex samples with the Multi-Modulus Algorithm and tries
 * modulations from the automt list. JVM runs CORE in Java, while CPU and ICE declare a native
 * alloc instead. Keys arrive through set; open then builds the ring tables with setModVar and
 * setRings, creates the tap buffers and starts the equalizer and PLL. process makes one output per
 * sps samples, scores each symbol against its nearest ring, removes the carrier phase, calibrates
 * and tracks its spin, and computes a weight addition that the next symbol applies. Every recycle
 * samples, process calls checkUp, which shares count, checkCount and the carrier state pcy, pcor
 * and pUf with it, judges the current candidate and loads the next one until okout is set.
 */
package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// IQMMAX modem core implementing the Multi-Modulus Algorithm (MMA)
// blind equalizer with automatic modulation selection and carrier
// phase calibration/tracking.

public class IQMMAX extends CoreFactory {
    public static final int FLOW = 1; // processing flow setting
    public static final int BW = 64;
    public static final int SPS = 2;
    public static final int ORNG = 7;
    public static final int OLUT = 11;
    public static final int OTAP = 5;
    public static final int OTAQ = 6;
    public static final int MTAP = 30; // max taps for MMA filter
    public static final int PTAP = 8;
    public static final int OCRS = 10; // output smoothed cost register shift
    public static final int ODRS = 12; // output smoothed disp register shift
    public static final int OSRS = 10; // output smoothed spin register shift
    public static final int OVRS = 8;  // output smoothed cvar register shift
    public static final int MAXSMO = 6;
    /**
     * This is also the fixed-point shift for the taps: initWeights uses 512, which is 1<<9, as the
     * unit weight, and process scales filter sums and tsum back down by this shift.
     */
    public static final int MUSHF = 9; // mu shift

    /**
     * Pure Java flavour that runs CORE directly with the shared flow setting.
     */
    public static class JVM extends CORE {
        public JVM() {
            setFlow(FLOW);
        }
    }

    /**
     * Flavour whose core comes from the native alloc rather than from CORE.
     */
    public static class CPU extends CoreNative {
        public CPU() {
            setFlow(FLOW);
        }

        @Override
        public native long alloc();
    }

    /**
     * Second native flavour, set up the same way as CPU.
     */
    public static class ICE extends CoreNative {
        public ICE() {
            setFlow(FLOW);
        }

        @Override
        public native long alloc();
    }

    /**
     * Holds all equalizer, ring, search and carrier state; the methods below read and write these
     * fields directly.
     */
    public static class CORE extends Core implements Modefs {
        /**
         * The list order matches the EQ_ constants, so the index that toItem returns for the S:EQ
         * key is the mode number.
         */
        public static final String eqModeList = "Off,On,Reset,Restart,Dump";
        public static final int EQ_OFF = 0, EQ_ON = 1, EQ_RESET = 2, EQ_RESTART = 3, EQ_DUMP = 4;

        // modulation search order for automatic selection, 0 terminates
        public static final int[] automt = {
                7,  // QPSK
                12, // 8PSK
                13, // 16PSK
                14, // 16APSK
                18, // 16QAM
                15, // 32APSK
                19, // 32QAM
                16, // 64APSK
                20, // 64QAM
                21, // 128QAM
                22, // 256QAM
                0,
        };

        /**
         * Each NRINGS row gives the ring count first, then the point count of each ring from the
         * inside out; for example NRINGS_16A has 2 rings of 4 and 12 points. setRings reads
         * nrb[1..nr] and adds them into ncp.
         */
        public static final int[] NRINGS_BP = {1, 2};
        public static final int[] NRINGS_QP = {1, 4};
        public static final int[] NRINGS_8P = {1, 8};
        public static final int[] NRINGS_16P = {1, 16};
        public static final int[] NRINGS_16A = {2, 4, 12};
        public static final int[] NRINGS_32A = {3, 4, 12, 16};
        public static final int[] NRINGS_64A = {4, 4, 12, 20, 28};
        public static final int[] NRINGS_8Q = {2, 4, 4};
        public static final int[] NRINGS_16Q = {3, 4, 8, 4};
        public static final int[] NRINGS_32Q = {5, 4, 8, 4, 8, 8};
        public static final int[] NRINGS_64Q = {9, 4, 8, 4, 8, 8, 12, 8, 8, 4};
        public static final int[] NRINGS_128Q = {16, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 8};
        public static final int[] NRINGS_256Q = {32, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4};
        public static final int[] NRINGS_512Q = {56, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4};
        public static final int[] NRINGS_1024Q = {109, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8};

        /**
         * RINGS rows hold unscaled radii in ascending order, one per ring, so each row needs at
         * least nrb[0] entries; setModVar scales them through setRings.
         */
        public static final float[] RINGS_BP = {1.414f};
        public static final float[] RINGS_QP = {1.414f};
        public static final float[] RINGS_8P = {1.414f};
        public static final float[] RINGS_16P = {1.414f};
        /**
         * The suffix of each APSK row is chosen by the variant number in setModVar.
         */
        public static final float[] RINGS_16A_23 = {0.3174603f, 1.0f};
        public static final float[] RINGS_16A_34 = {0.3508772f, 1.0f};
        public static final float[] RINGS_16A_45 = {0.36363637f, 1.0f};
        public static final float[] RINGS_16A_56 = {0.37037036f, 1.0f};
        public static final float[] RINGS_16A_89 = {0.3846154f, 1.0f};
        public static final float[] RINGS_16A_91 = {0.38910508f, 1.0f};
        public static final float[] RINGS_32A_34 = {0.18975332f, 0.5388994f, 1.0f};
        public static final float[] RINGS_32A_45 = {0.20533882f, 0.55852157f, 1.0f};
        public static final float[] RINGS_32A_56 = {0.21551725f, 0.56896555f, 1.0f};
        public static final float[] RINGS_32A_89 = {0.23094688f, 0.5866051f, 1.0f};
        public static final float[] RINGS_32A_91 = {0.23255813f, 0.58837205f, 1.0f};
        public static final float[] RINGS_64A_91 = {0.18867923f, 0.47735846f, 0.75471693f, 1.0f};
        public static final float[] RINGS_8Q = {0.587725f, 1.414214f};
        public static final float[] RINGS_16Q = {0.4714046f, 1.054093f, 1.414214f};
        public static final float[] RINGS_32Q = {0.2828427f, 0.632455f, 0.848528f, 1.019804f, 1.16619f};
        public static final float[] RINGS_64Q = {0.2020305f, 0.451754f, 0.6060916f, 0.7284313f, 0.8329931f, 1.010153f, 1.087968f, 1.228904f, 1.414214f};
        public static final float[] RINGS_128Q = {0.1285649f, 0.2874798f, 0.3856946f, 0.4635473f, 0.5300866f, 0.6428244f, 0.692343f, 0.7820296f, 0.8232169f, 0.8624393f, 0.8999541f, 0.9359664f, 1.004124f, 1.036523f, 1.098459f, 1.18531f};
        public static final float[] RINGS_256Q = {0.0942809f, 0.2108185f, 0.2828427f, 0.3399346f, 0.3887301f, 0.4714045f, 0.5077182f, 0.5734884f, 0.6036924f, 0.6324555f, 0.6599663f, 0.6863753f, 0.7363574f, 0.760117f, 0.8055364f, 0.8485281f, 0.869227f, 0.8894443f, 0.9285592f, 0.9475114f, 0.9843215f, 1.0022198f, 1.0198039f, 1.03709f, 1.0540925f, 1.1035297f, 1.1352924f, 1.1661904f, 1.2256517f, 1.2400717f, 1.3232956f, 1.4142135f};
        public static final float[] RINGS_512Q = {0.0614875f, 0.1374903f, 0.1844625f, 0.2216965f, 0.2535196f, 0.3074377f, 0.3311205f, 0.3740141f, 0.3937123f, 0.4124709f, 0.4304128f, 0.447636f, 0.4802331f, 0.4957284f, 0.5253498f, 0.5533879f, 0.5668871f, 0.5800723f, 0.605582f, 0.6179421f, 0.6419488f, 0.6536215f, 0.6650894f, 0.676363f, 0.6874516f, 0.7196932f, 0.7404081f, 0.7505511f, 0.7605589f, 0.7704367f, 0.7993381f, 0.8087424f, 0.8272303f, 0.836321f, 0.8542123f, 0.8630187f, 0.8803677f, 0.9140781f, 0.9223132f, 0.9304754f, 0.9385667f, 0.9545434f, 0.9624323f, 0.9857203f, 0.9933617f, 1.0009447f, 1.0084708f, 1.0233567f, 1.030719f, 1.0452883f, 1.0524973f, 1.0738338f, 1.1084825f, 1.1220424f, 1.1486821f, 1.1938722f};
        public static final float[] RINGS_1024Q = {0.0456197f, 0.102009f, 0.1368594f, 0.1644845f, 0.1880952f, 0.228099f, 0.2456701f, 0.2774944f, 0.2921092f, 0.3060269f, 0.3193385f, 0.3321171f, 0.356302f, 0.3677985f, 0.3897757f, 0.4105781f, 0.4205937f, 0.4303762f, 0.4493028f, 0.4584732f, 0.4762846f, 0.484945f, 0.4934535f, 0.5018177f, 0.5100448f, 0.5339659f, 0.549335f, 0.5568605f, 0.5642856f, 0.5716144f, 0.5930573f, 0.6000347f, 0.6137515f, 0.6204963f, 0.6337704f, 0.6403043f, 0.653176f, 0.678187f, 0.6842968f, 0.6903527f, 0.6963559f, 0.7082096f, 0.7140627f, 0.7313409f, 0.7370103f, 0.7426364f, 0.7482203f, 0.7592646f, 0.7647271f, 0.7755365f, 0.7808851f, 0.7967154f, 0.8070965f, 0.8122373f, 0.8224225f, 0.8324831f, 0.8374681f, 0.852248f, 0.8571181f, 0.866776f, 0.8715649f, 0.8763276f, 0.8810645f, 0.8857762f, 0.8997629f, 0.9089679f, 0.9135357f, 0.9180806f, 0.9226032f, 0.9360399f, 0.9404761f, 0.9492864f, 0.9580157f, 0.9623505f, 0.966666f, 0.9752398f, 0.9794984f, 0.9963513f, 1.00052f, 1.004672f, 1.012924f, 1.025177f, 1.029229f, 1.041291f, 1.049255f, 1.053215f, 1.061089f, 1.065005f, 1.08437f, 1.095825f, 1.103396f, 1.110915f, 1.118383f, 1.140495f, 1.144139f, 1.155001f, 1.172881f, 1.186992f, 1.193984f, 1.207848f, 1.231734f, 1.235109f, 1.245178f, 1.278169f, 1.284665f, 1.322974f, 1.326116f, 1.369354f, 1.414214f};

        ////////////////////////////////////////////////////////////

        int nft, nsp;
        float mu; // step size for MMA adapt
        /**
         * Adaptation mask sent out by putVars: 0 freezes the weights, and EQ_ON gives 1 or 3
         * depending on the innermost ring's point count; process passes its complement to
         * vt.setRdOnly.
         */
        int adapt;
        boolean despin;
        /**
         * Weight of the gain error tdif in the cost; the default of 0 leaves only the ring error
         * to drive adaptation.
         */
        float cfact;
        int sps;      // samples/symbol used by the equalizer
        int ovc;      // calculated over sampling multiplier (1 or 2)
        CoreComponent.CxRamBuf vt;  // weight taps
        CoreComponent.CxRamBuf va;  // adaptation add taps
        CoreComponent.CxTapBuf vd;  // data input taps
        CoreComponent.CxTapBuf ve;  // data taps for the weight update
        float amscl;  // variable scaling per mod format

        public int nr;  // ringCount
        public float[] rbs; // rings scaled, in ascending order
        public int ncp; // total ring constellation points
        /**
         * Capacity of rbs, rsqs and rbal, so nr may not exceed 128.
         */
        int nrng;
        /**
         * Number of magnitude-squared bins in rrng; each bin is 2/nlut wide, so mag² from 0 up to
         * 2 is covered.
         */
        int nlut;
        /**
         * Shift that turns mag² into a bin index, giving 1<<10 bins per unit of mag², which
         * matches nlut of 2048 over 0..2.
         */
        int olutm1;
        /**
         * Largest bin index, used to clamp mag² at or above 2.
         */
        int lutmsk;
        int[] rrng; // data power to ring index LUT
        float[] rsqs; // squared ring radii
        float[] rbal; // ring balance, normalized by point counts
        float crep; // cost report float
        Filters.SmoothP2X crs;
        float drep; // dist report float
        Filters.SmoothP2 drs;
        /**
         * Index of the ring whose phase steps feed calibration: 0 except for APSK, where it is the
         * outermost ring.
         */
        int pcrn;
        /**
         * Point count of ring pcrn; it sets the phase folding in calibration and the width of
         * fphawin.
         */
        int pcnp;
        /**
         * Points on the innermost ring; 2 or fewer selects adapt mask 1 instead of 3.
         */
        int r0np;
        float r0x; // slice amp of ring0 (constant modulus)
        float r0xi;
        int count; // recycle countdown
        /**
         * Input samples per checkUp block; when recyc is set it is also the multiplier for the
         * extra phase step.
         */
        int recycle;
        boolean okout; // okay to output signal (modulation chosen)
        float srep; // spin (bias) output register
        Filters.SmoothP2X srs;
        float vrep; // constellation variance report
        Filters.SmoothP2X vrs;
        /**
         * Position in automt of the candidate currently under test.
         */
        public int ami;
        /**
         * Best modulation found so far, numbered like the S:MOD list.
         */
        public int mtBest;
        public float mtBestCost;
        public float mtBestDist;
        public float mtBestSpin;
        public float mtBestCVar;
        /**
         * cLast and vLast are the levels whose double checkUp treats as divergence; setModVar sets
         * them to 10 and 1.
         */
        public float cLast, dLast, vLast;
        public double pUfOff; // carrier spin offset
        int checkCount; // checkup counter
        /**
         * Set by the L:RECYCLE key; it makes checkUp advance pcy by one block's worth of pUf.
         */
        boolean recyc;
        boolean oneRing;
        boolean highQAM;

        /**
         * pcy is the carrier phase accumulator, kept fractional by frac; pcor is the step added to
         * it each symbol; pUf is the frequency estimate that calibration sets and the PLL
         * integrates; pUfMax bounds how far pUf may move from pUfOff.
         */
        double pcy, pcor, pUf, pUfMax;
        double pllGp, pllGi;
        /**
         * Compared with Modems.getMinSNR in checkUp to end the search before modulations that need
         * more.
         */
        float snr;
        float cvavg;
        /**
         * Half-width of the phase window around the reference point; tracking only accepts symbols
         * inside it.
         */
        float fphawin;

        // public variables
        public float eqMu; // MMA mu value
        public int eqInSps;  // incoming samples/symbol
        public int eqTaps;  // taps per samples/symbol to use in adaptive equalizer
        public float eqResetWeights;
        public int eqDebug;
        public int eqMode;
        public float eqCMAR2; // R2 target for MMA
        public int eqModType;
        public int eqModVariant;
        public int eqWType;
        public float amdes;
        public float PLLBn;

        /**
         * Resets the equalizer to a near pass-through: all nft weights are zero except a centred
         * group whose real parts add up to one unit of 512. Type 1 splits it over taps nft/2 and
         * nft/2+1 at 256 each. Any other type uses 128, 256, 128 starting at nft/2-1, so nft/2
         * must be at least 1. Imaginary parts start at zero.
         */
        public void initWeights(int type) {
            int nfth = nft / 2;
            // The weights are centred on tap nft/2. off+1 must stay below nft.
            int off = nfth;
            for (int i = 0; i < nft; i++) vt.setxy(i, 0.0f, 0.0f);
            // 512 equals 1<<MUSHF, so the new weights give tsum 512 and tdif 0 in process.
            float one = 512;
            if (type == 1) {
                vt.setxy(off + 0, (one / 2.0f), 0.0f);
                vt.setxy(off + 1, (one / 2.0f), 0.0f);
            } else {
                vt.setxy(off - 1, (one / 4.0f), 0.0f);
                vt.setxy(off + 0, (one / 2.0f), 0.0f);
                vt.setxy(off + 1, (one / 4.0f), 0.0f);
            }
            if ((halo.vbpr & 1) != 0)
                System.out.printf("Init MMA weights, taps=%d\n", nfth);
        }

        /**
         * Clears both data tap lines and the pending weight additions; otherwise the next symbol
         * in process would add a stale va to vt.
         */
        public void initData() {
            for (int i = 0; i < nft; i++) {
                vd.setxy(i, 0.0f, 0.0f);
                ve.setxy(i, 0.0f, 0.0f);
                va.setxy(i, 0.0f, 0.0f);
            }
        }

        /**
         * Applies an equalizer mode. EQ_DUMP only prints the weight and addition buffers and
         * leaves eqMode as it was. EQ_RESET and EQ_RESTART stop adaptation, reinitialise the
         * weights and data and push va and vt; a nonzero toggle flips eqWType after the reset, so
         * the next restart uses the other weight shape. EQ_RESTART then continues as EQ_ON.
         */
        private void setEq(int mode, int toggle) {
            if ((halo.vbpr & 1) != 0)
                System.out.printf("SetEq MMA mode=%d type=%d\n", mode, eqWType);
            if (mode == EQ_DUMP) {
                vt.print();
                va.print();
                return;
            }
            if (mode == EQ_RESET || mode == EQ_RESTART) {
                // Adaptation is turned off and published before the buffers are rewritten, so no
                // update is applied while they are being reset.
                adapt = 0;
                putVars("adapt");
                initWeights(eqWType);
                initData();
                if (toggle != 0) eqWType = 1 - eqWType;
                putVars("va");
                putVars("vt");
                if (mode == EQ_RESTART) mode = EQ_ON;
            }
            eqMode = mode;
            // Mask 1 when the inner ring has at most two points, as in BPSK, and 3 otherwise;
            // EQ_OFF and EQ_RESET leave adaptation at 0.
            adapt = (eqMode == EQ_ON) ? ((r0np <= 2) ? 1<<0 : 3<<0)  : 0;
            putVars("adapt");
        }

        /**
         * Uses toggle 1, so successive calls alternate between the two initial weight shapes.
         */
        public void restartEq() {
            setEq(EQ_RESTART, 1);
        }

        public int getEq() {
            return eqMode;
        }

        /**
         * These getters return the smoothed values last written by process; poll refreshes crep,
         * drep and srep through getVars.
         */
        public float getSpin() {
            return srep;
        }

        public float getDisp() {
            return drep;
        }

        public float getCost() {
            return crep;
        }

        public float getCVar() {
            return vrep;
        }

        /**
         * Names mtBest from the same list as the S:MOD key; the positions match the mt numbers in
         * setModVar, so 7 is QPSK and 6 is BPSK.
         */
        public String getMod() {
            return getListItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM",
                    mtBest, -2);
        }

        ///////////////////////////////////////////////////////////////////////////

        // Sets up the scaled ring radii, the magnitude-squared to ring index LUT
        // and the per ring balance weights for the current modulation.
        public void setRings(int mt, int[] nrb, float[] rb, float scale) {
            // The ring count is nrb[0]. Radii and the arrays rbs, rsqs and rbal use ring indices
            // 0..nr-1, while each ring's point count sits one place higher in nrb.
            nr = nrb[0];
            int ir;
            for (ir = 0; ir < nr; ir++) {
                rbs[ir] = scale * rb[ir];
                rsqs[ir] = rbs[ir] * rbs[ir];
            }
            // The innermost radius is the reference amplitude for the variance measure in process;
            // r0xi turns that division into a multiply.
            r0x = rbs[0];
            r0xi = 1.0f / r0x;

            // map each magnitude-squared bin to the nearest ring
            ir = 0;
            // Bin i covers mag² from 2i/nlut to 2(i+1)/nlut, and its centre radius is compared
            // with the current ring and the next one. For rings of 0.4714 and 1.054 the switch
            // happens where the radius passes their midpoint 0.763, which is mag² 0.582, so from
            // bin 596 on.
            for (int i = 0; i < nlut; i++) {
                float radius = sqrtf((2 * i + 1.0f) / nlut);
                float diff = fabsf(radius - rbs[ir]);
                // ir moves up at most one ring per bin and never goes back, which relies on the
                // radius growing with i and on rbs being ascending.
                if (ir + 1 < nr) // check if higher r is closer..
                    if (fabsf(radius - rbs[ir + 1]) < diff)
                        ir++;
                rrng[i] = ir;
            }

            // With one ring, rbal stays 0 and process uses the quadrant bit instead, so the method
            // stops here.
            rbal[0] = 0.0f;
            ncp = nrb[1]; // points on the first ring

            oneRing = (nr == 1);
            if (oneRing) return;

            // start counting the points
            int ncp2 = 0, ncp1 = 0;
            // ncp becomes the total point count, for example 16 for 16APSK.
            for (ir = 2; ir <= nr; ir++)
                ncp = ncp + nrb[ir];

            // split the rings into two groups of positive and negative balance
            for (ir = 1; ir <= nr; ir++) {
                // Small constellations alternate the sign ring by ring: 16APSK puts ring 1 (4
                // points) in the positive group and ring 2 (12 points) in the negative one.
                if (ncp < 64) {
                    if (ir % 2 == 1) {
                        ncp1 += nrb[ir];
                        rbal[ir - 1] = 1.0f;
                    } else {
                        ncp2 += nrb[ir];
                        rbal[ir - 1] = -1.0f;
                    }
                } else {
                    // Large constellations fill the positive group from the inside until it passes
                    // half the points, and the last ring always goes negative, so ncp2 is never 0.
                    // For 64QAM, rings 1 to 6 give ncp1 = 44 and rings 7 to 9 give ncp2 = 20.
                    if (ncp1 <= ncp / 2 && ir != nr) {
                        ncp1 += nrb[ir];
                        rbal[ir - 1] = 1.0f;
                    } else {
                        ncp2 += nrb[ir];
                        rbal[ir - 1] = -1.0f;
                    }
                }
            }
            // With f1 = ncp/ncp1 and f2 = -ncp/ncp2, the mean over all points is zero, so drep
            // tends to 0 when symbols land on the rings in proportion to their points. For 64QAM
            // f1 is about 1.45 and f2 is -3.2; for 16APSK they are 4 and -1.33.
            float f0 = i2f(ncp), f1 = f0 / ncp1, f2 = -f0 / ncp2;
            for (ir = 0; ir < nr; ir++)
                rbal[ir] = (rbal[ir] > 0.0f) ? f1 : f2;
        }

        /**
         * Picks the ring tables, input gain and calibration ring for modulation mt and variant
         * var, then rebuilds the ring data through setRings. mt must be one of the types handled
         * below, with 9 and 10 mapped to 8PSK; otherwise nrb stays null. A negative mt starts at
         * the first automatic candidate.
         */
        public void setModVar(int mt, int var) {
            cLast = 10.0f;
            dLast = 10.0f;
            vLast = 1.0f;
            if (mt < 0) mt = automt[0];

            if (mt == 9 || mt == 10) mt = 12; // 1P4QPSK and 3P4QPSK use the 8PSK rings

            int[] nrb = null;
            float[] rb = null;
            float amd = 0.66f;

            pcrn = 0;
            if (mt == 6) { // BPSK
                nrb = NRINGS_BP;
                rb = RINGS_BP;
                amd = 0.63f;
            }
            if (mt == 7) { // QPSK
                nrb = NRINGS_QP;
                rb = RINGS_QP;
                amd = 0.66f;
            }
            if (mt == 8) { // OQPSK
                nrb = NRINGS_QP;
                rb = RINGS_QP;
                amd = 0.66f;
            }
            if (mt == 12) { // 8PSK
                nrb = NRINGS_8P;
                rb = RINGS_8P;
                amd = 0.67f;
            }
            if (mt == 13) { // 16PSK
                nrb = NRINGS_16P;
                rb = RINGS_16P;
                amd = 0.67f;
            }

            // variants
            if (mt == 14) { // 16APSK
                nrb = NRINGS_16A;
                // Variants 2, 3, 4, 5 and 8 pick the _23, _34, _45, _56 and _89 radii; any other
                // value, including the 0 that checkUp passes, falls through to _91.
                rb = (var == 2) ? RINGS_16A_23 :
                        (var == 3) ? RINGS_16A_34 :
                                (var == 4) ? RINGS_16A_45 :
                                        (var == 5) ? RINGS_16A_56 :
                                                (var == 8) ? RINGS_16A_89 :
                                                        RINGS_16A_91;
                amd = 0.60f;
                pcrn = 1;
            }
            if (mt == 15) { // 32APSK
                nrb = NRINGS_32A;
                // Same scheme as 16APSK, but without a variant 2; every unmatched value falls
                // through to _91.
                rb = (var == 3) ? RINGS_32A_34 :
                        (var == 4) ? RINGS_32A_45 :
                                (var == 5) ? RINGS_32A_56 :
                                        (var == 8) ? RINGS_32A_89 :
                                                RINGS_32A_91;
                amd = 0.590f;
                pcrn = 2;
            }
            if (mt == 16) { // 64APSK
                nrb = NRINGS_64A;
                rb = RINGS_64A_91;
                amd = 0.640f;
                pcrn = 3;
            }

            if (mt == 17) { // 8QAM
                nrb = NRINGS_8Q;
                rb = RINGS_8Q;
                amd = 0.73f;
            }
            if (mt == 18) { // 16QAM
                nrb = NRINGS_16Q;
                rb = RINGS_16Q;
                amd = 0.70f;
            }
            if (mt == 19) { // 32QAM
                nrb = NRINGS_32Q;
                rb = RINGS_32Q;
                amd = 0.65f;
            }
            if (mt == 20) { // 64QAM
                nrb = NRINGS_64Q;
                rb = RINGS_64Q;
                amd = 0.70f;
            }
            if (mt == 21) { // 128QAM
                nrb = NRINGS_128Q;
                rb = RINGS_128Q;
                amd = 0.66f;
            }
            if (mt == 22) { // 256QAM
                nrb = NRINGS_256Q;
                rb = RINGS_256Q;
                amd = 0.72f;
            }
            if (mt == 23) { // 512QAM
                nrb = NRINGS_512Q;
                rb = RINGS_512Q;
                amd = 0.70f;
            }
            if (mt == 24) { // 1024QAM
                nrb = NRINGS_1024Q;
                rb = RINGS_1024Q;
                amd = 0.740f;
            }

            // Point counts sit at ring index plus one: r0np drives setEq's adapt mask, and pcnp
            // drives the calibration folding in process.
            r0np = nrb[1];
            pcnp = nrb[pcrn + 1];

            float gsf = Modems.getGridSF(mt);
            // Radii are shrunk by (gsf - 0.5)/gsf; a grid factor of 4, for example, gives 0.875.
            float scale = (gsf - 0.5f) / gsf;
            // Rings with more points get a narrower window: QPSK 0.15, 8PSK 0.075, the 12-point
            // outer ring of 16APSK 0.05, while BPSK is capped at 0.2.
            fphawin = fminf(0.2f, 0.6f / pcnp);
            // Input gain per format; for QPSK it is 0.66/0.707, about 0.934.
            amscl = amd / 0.707f;
            highQAM = (mt >= 20); // 64QAM and up
            // How far pUf may drift from pUfOff before checkUp snaps it back.
            pUfMax = (highQAM) ? 0.0001 : 0.08;
            setRings(mt, nrb, rb, scale);
        }

        /**
         * Runs once per block of recycle input samples, called from process, and always returns 0.
         * It keeps the carrier state bounded. While no modulation is fixed, it also scores the
         * current automt candidate once enough blocks have passed, keeps it if it beats the best
         * so far, and loads the next candidate.
         */
        public int checkUp() {
            int mt = mtBest;
            boolean cdone;
            boolean xdone;

            // Adds the phase that pUf builds up over recycle/sps symbols, one block's worth.
            if (recyc)
                pcy = frac(pcy + (pUf * recycle / sps));
            if (fabs(pUf - pUfOff) > pUfMax)
                pUf = pUfOff;
            // checkCount counts blocks since the last candidate switch and stops at 128; process
            // uses it to run calibration at 5 to 11 and tracking from 12 on.
            if (checkCount < 128) checkCount++;
            // Once a modulation is fixed or chosen, only the carrier work above is done.
            if (okout) return 0;

            // After 16 blocks a candidate ends early if its cost or variance is above twice the
            // baseline, which with setModVar's values means above 20 or 2. Otherwise xdone ends it
            // after 32 blocks, or after 64 for 64QAM and up.
            cdone = (checkCount > 16) && (crep > cLast * 2.0f);
            boolean vdone = (checkCount > 16) && (vrep > vLast * 2.0f);
            xdone = checkCount > ((highQAM) ? 64 : 32);
            mt = automt[ami];
            if (xdone || cdone || vdone) {
                // A value that diverged is capped at its baseline before scoring.
                if (cdone) crep = cLast;
                if (vdone) vrep = vLast;
                float cfact = 1.1f;
                float dfact = 0.15f;
                float vfact = 0.45f;
                // The first candidate is always taken. Later ones must have cost below 1.1 times
                // the best, |drep| below 0.15, and cvar below 0.45 times the best; cvar only with
                // despin, as only tracking measures it (it stays 0 without).
                if (ami == 0 ||
                        (((crep < mtBestCost * cfact &&
                                fabs(drep) < dfact) &&
                                (!despin || vrep < mtBestCVar * vfact))))
                {
                    // A strong balance bias under the QPSK candidate is recorded as BPSK (6).
                    if (mt == 7 && fabs(drep) > 0.75) // QPSK looks like BPSK
                        mt = 6;
                    mtBest = mt;
                    mtBestCost = crep;
                    mtBestDist = drep;
                    mtBestSpin = srep;
                    mtBestCVar = vrep;
                }
                // ami advances whether or not the candidate was kept. The terminating 0, or an SNR
                // below the next type's minimum, ends the search with mtBest, so ami never reads
                // past the 0.
                ami++;
                mt = automt[ami];
                checkCount = 0;
                // The carrier restarts from the configured offset with zero phase for the new
                // candidate.
                pcor = pUf = pUfOff;
                pcy = 0.0;
                if (mt == 0 || snr < Modems.getMinSNR(mt)) {
                    mt = mtBest;
                    okout = true;
                }
                // Loads the rings for the next candidate with variant 0 and restarts the equalizer
                // without flipping the weight shape; the smoothers are reset so the next score
                // starts fresh.
                setModVar(mt, 0);
                setEq(EQ_RESTART, 0);
                crs.reset();
                drs.reset();
                srs.reset();
                vrs.reset();
            }
            return 0;
        }

        // PLL loop gains from the loop bandwidth PLLBn and damping factor
        public void setPLL(int mt) {
            // open passes eqModType here, so with the default of -1, Kp is 2.
            int Kp = (mt == 12 || mt == 13) ? 1 : 2; // 8PSK and 16PSK use 1
            int Ko = 1;
            float pllzeta = 0.707f;
            // Worked example with PLLBn 0.02 and zeta 0.707: theta = 0.02/1.0607 ≈ 0.01886 and d ≈
            // 1.0270, so with Kp 2, Gi ≈ 0.000692 and Gp ≈ 0.0260.
            float theta = PLLBn / (pllzeta + 0.25f / pllzeta);
            float d = 1.0f + 2 * pllzeta * theta + theta * theta; // denominator
            pllGi = (4.0f * theta * theta) / (d * Kp * Ko);
            pllGp = (4.0f * pllzeta * theta) / (d * Kp * Ko);
        }

        /**
         * Defaults before any set call: equalizer on, automatic modulation (-1), weight shape 1,
         * no despin or recycling, blocks of 4096 samples, PLL bandwidth 0.02 and SNR 35.
         */
        @Override
        public int init() {
            eqResetWeights = 2.0f;
            eqCMAR2 = 1.0f;
            eqMode = EQ_ON;
            eqModType = -1;
            eqModVariant = 0;
            eqWType = 1;
            cfact = 0.0f; // weight of the tap sum term in the cost
            amdes = 1.0f;
            despin = false;
            recyc = false;
            recycle = 4096;
            PLLBn = 0.020f;
            pUfMax = 0.080;
            snr = 35.0f;
            return 0;
        }

        /**
         * Maps keys onto fields. Only S:EQ acts at once, through setEq. Most values are read in
         * open, while despin, snr, pUfOff and recycle are read again during processing. L:RECYCLE
         * also turns on recyc. Unknown keys go to the parent.
         */
        @Override
        public int set(String key, CoreComponent.Value value) {
            if (isMatch(key, "L:DEBUG")) eqDebug = value.toL();
            else if (isMatch(key, "S:MOD")) eqModType = value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            else if (isMatch(key, "L:VARIANT")) eqModVariant = value.toL();
            else if (isMatch(key, "F:MU")) eqMu = value.toF();
            else if (isMatch(key, "F:CFACT")) cfact = value.toF();
            else if (isMatch(key, "F:AMDES")) amdes = value.toF();
            else if (isMatch(key, "L:SPS")) eqInSps = value.toL();
            else if (isMatch(key, "L:TAPS")) eqTaps = value.toL();
            else if (isMatch(key, "S:EQ")) setEq(value.toItem(eqModeList), 0);
            else if (isMatch(key, "L:EQWTYPE")) eqWType = value.toL();
            else if (isMatch(key, "D:SPIN")) pUfOff = value.toD();
            else if (isMatch(key, "L:DESPIN")) despin = value.toL() != 0;
            else if (isMatch(key, "L:RECYCLE")) {recycle= value.toL(); recyc=true; }
            else if (isMatch(key, "F:SNR")) snr = value.toF();
            else if (isMatch(key, "F:CTPLLBW")) PLLBn = value.toF();
            else if (isMatch(key, "F:RESETWEIGHTS")) eqResetWeights = value.toF();
            else if (isMatch(key, "L:DISABLEDDCARTRIG")) {
                // accepted and ignored
            }
            else return super.set(key, value);
            return 0;
        }

        /**
         * Reports the debug level and the smoothed cost, balance and spin; other keys go to the
         * parent.
         */
        @Override
        public int get(String key, CoreComponent.Value value) {
            if (isMatch(key, "L:DEBUG")) value.fromL(eqDebug);
            else if (isMatch(key, "F:COST")) value.fromF(crep);
            else if (isMatch(key, "F:DISP")) value.fromF(drep);
            else if (isMatch(key, "F:SPIN")) value.fromF(getSpin());
            else return super.get(key, value);
            return 0;
        }

        /**
         * Sizes the tables, builds the ring data for the configured modulation, limits sps and
         * taps, creates the buffers, and then initialises data, weights, mode and PLL in that
         * order. setEq needs r0np from setModVar, and the buffers must exist for a reset.
         */
        @Override
        public int open() {
            nrng = 128;
            nlut = 2048;
            olutm1 = 10;
            lutmsk = nlut - 1;
            rbs = new float[nrng];
            rsqs = new float[nrng];
            rbal = new float[nrng];
            rrng = new int[nlut]; // 2048 ring index LUT

            setModVar(eqModType, eqModVariant); // setup LUTs

            // A fixed modulation (S:MOD above 0) skips the automatic search and produces output at
            // once.
            okout = (eqModType > 0);
            crs = new Filters.SmoothP2X(OCRS);
            drs = new Filters.SmoothP2(ODRS);
            srs = new Filters.SmoothP2X(OSRS);
            vrs = new Filters.SmoothP2X(OVRS);

            sps = eqInSps;
            // sps above 2 is clamped to 2.
            if (sps > 2) {
                sps = 2;
                System.out.printf("MMA eqSps=%d limited to sps=%d\n", eqInSps, sps);
            }
            // Keeps nft within MTAP: with sps 2, eqTaps of 20 becomes 15, giving nft 30.
            if (eqTaps * sps > MTAP) {
                eqTaps = (MTAP / sps);
                System.out.printf("MMA Eq Taps limited to %d\n", eqTaps);
            }
            mu = mulfp2(eqMu, MUSHF);
            nft = sps * eqTaps;
            nsp = 0;
            ovc = (eqTaps > 8) ? 2 : 1; // over sample count when taps > 8
            if ((halo.vbpr & 1) != 0)
                System.out.printf("IQMMAx ovc=%d Sps=%d nft=%d despin=%d\n", ovc, sps, nft, despin ? 1 : 0);
            // Both tap lines receive every input sample: vd feeds the filter and ve feeds the
            // weight update.
            vd = new CoreComponent.CxTapBuf(5, 2, 8, -1);
            vd.setLength(nft);
            ve = new CoreComponent.CxTapBuf(6, 2, 8, -1);
            ve.setLength(nft);
            // vt holds the weights; va holds the additions computed at one symbol and applied at
            // the next.
            vt = new CoreComponent.CxRamBuf(5, 8, 8);
            vt.setLength(nft);
            va = new CoreComponent.CxRamBuf(5, 8, 8);
            va.setLength(nft);
            initData();
            initWeights(eqWType);
            setEq(eqMode, 0);
            setPLL(eqModType);
            // Both the carrier frequency and the per-symbol step start at the configured spin
            // offset.
            pcor = pUf = pUfOff;
            halo.state = 1;
            return 0;
        }

        /**
         * Reads complex samples until the input runs dry, the output fills or the block count
         * reaches zero, and yields one equalised symbol per sps samples.
         */
        @Override
        public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
            final CoreCommon.CxFloat fi = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat fj = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat fo = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fod = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat fods = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat fodq = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat sc = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat fmo = CoreCommon.CxFloat.stk();
            final CoreCommon.CxFloat cvd = CoreCommon.CxFloat.stk();

            // count is left at 0 when a block ends, so the next call scores that block in checkUp
            // before reading more.
            if (count <= 0) { checkUp(); count = recycle; }
            // Each candidate goes through calibration at checkCount 5 to 11 (skipped for 64QAM and
            // up) and tracking from 12 on; both need despin.
            boolean pCalib = (despin && checkCount > 4 && checkCount < 12 && !highQAM);
            boolean pTrack = (despin && checkCount >= 12);
            // fphal holds the phase of the last symbol on ring pcrn, or 0 if the previous symbol
            // was elsewhere; it restarts at 0 on every call.
            float fphal = 0;
            float tsum = 0;

            vt.setRdOnly(~adapt);
            va.setRdOnly(0);
            while (si.rok && so.wok && count > 0) {
                count--;
                si.rdCF(fi);
                fj.x = amscl * fi.x; // scale per modulation
                fj.y = amscl * fi.y;
                vd.load(fj);
                ve.load(fj);
                // nsp cycles from 1 to sps, so the filter and the update run once per symbol, on
                // its last sample.
                nsp = (nsp < sps) ? nsp + 1 : 1;
                if (nsp == sps) {
                    fo.x = 0;
                    fo.y = 0;
                    tsum = 0;
                    // Each weight first takes in the addition va computed at the previous symbol
                    // and then multiplies its data tap; tsum collects the real parts for the gain
                    // term.
                    for (int ia = 0; ia < nft; ia++) {
                        CoreCommon.CxFloat fs = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat ft = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat fd = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat fa = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat fc = CoreCommon.CxFloat.stk();
                        vt.get(ia, fs);
                        va.get(ia, fa);
                        ft.x = fs.x + fa.x;
                        ft.y = fs.y + fa.y;
                        vt.set(ia, ft);
                        vd.get(ia, fd);
                        tsum += ft.x;
                        fc.x = ft.x * fd.x - ft.y * fd.y;
                        fc.y = ft.x * fd.y + ft.y * fd.x;
                        // Products are in units of 512 per unit weight, so they are scaled back
                        // down by MUSHF.
                        fo.x = fo.x + divfp2(fc.x, MUSHF);
                        fo.y = fo.y + divfp2(fc.y, MUSHF);
                    }
                    // fod is fo, the symbol before carrier removal; the ring lookup uses its
                    // magnitude and the weight update uses the symbol itself.
                    fod = fo;
                    // This symbol's phase is read before pcy advances by pcor.
                    float pc = d2f(pcy);
                    pcy = frac(pcy + pcor);
                    sincoscf(pc, sc);
                    mulccj(fod, sc, fods); // remove the carrier phase
                    // While tracking, quad from qwrap2z and the qrotcc rotation bring the symbol
                    // into one quadrant before its phase is measured; otherwise quad is 0.
                    int quad = (pTrack) ? qwrap2z(fods) : 0;
                    qrotcc(fods, quad, fodq);
                    float fpha = atan2cf(fodq.y, fodq.x);
                    boolean inPhase = fabsf(fpha) < fphawin;
                    // The output is the carrier-corrected symbol without the quadrant rotation,
                    // sent only once okout is set.
                    if (okout) so.wrCF(fods);
                    float fmsq = fod.x * fod.x + fod.y * fod.y;
                    // mag² becomes a bin index clamped at lutmsk, so values of 2 or more use the
                    // last bin; mag² 0.5 gives bin 512.
                    int ilut = imin(lutmsk, f2i(mulfp2(fmsq, olutm1)));
                    int irng = rrng[ilut];
                    // MMA error: the nearest ring's squared radius minus mag², positive when the
                    // symbol lies inside that ring.
                    float fdif = (rsqs[irng] - fmsq);
                    // tdif is how far the weights' real sum falls short of one unit; with cfact 0
                    // it adds nothing to the cost.
                    float tdif = 1.0f - divfp2(tsum, MUSHF);
                    float cost = fdif + tdif * cfact; // adjust for AGC
                    crep = crs.process(fabsf(cost), true);
                    float fbal;
                    // A single ring has no inner and outer groups, so bit 0 of quad sets the
                    // balance sign.
                    if (oneRing) fbal = (getBit(quad, 0)) ? -1 : 1;
                    else fbal = rbal[irng];
                    drep = drs.process(fbal, true);

                    // carrier phase calibrate and track section
                    if (pCalib && irng == pcrn && fphal != 0.0f) {
                        float spin = divfi(wrapf(mulfi( (fpha - fphal), pcnp)), pcnp);
                        pUf = srs.process(spin, true);
                        srep = d2f(pUf);
                        // pcor of 0 stops pcy from advancing while the spin is measured.
                        pcor = 0;
                    }
                    // Only consecutive pcrn-ring symbols form a pair, so any other symbol clears
                    // fphal.
                    fphal = (irng == pcrn) ? fpha : 0;
                    // Tracking uses only innermost-ring symbols inside the phase window: pUf
                    // integrates the phase error with Gi, and pcor adds the proportional term with
                    // Gp to form the next symbol's phase step.
                    if (pTrack && irng == 0 && inPhase) {
                        pUf += pllGi * fpha;
                        pcor = pUf + pllGp * fpha;
                        srep = d2f(pUf);
                        cvd.x = fodq.x - r0x; // offset from the ring 0 point
                        cvd.y = fodq.y;
                        float cv = cvd.x * cvd.x + cvd.y * cvd.y; // determine mag2 of const variance
                        float cvs = cv * r0xi; // normalized by the ring 0 radius
                        vrep = vrs.process(cvs, true);
                    }

                    // weight update from the cost and the data taps
                    float mucme = cost * mu;
                    fmo.x = mucme * fod.x;
                    fmo.y = mucme * fod.y;
                    for (int ib = 0; ib < nft; ib++) {
                        CoreCommon.CxFloat fdu = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat fau = CoreCommon.CxFloat.stk();
                        ve.get(ib, fdu);
                        // These are the real and imaginary parts of fmo times conj(fdu).
                        fau.x = fmo.x * fdu.x + fmo.y * fdu.y;
                        fau.y = fmo.y * fdu.x - fmo.x * fdu.y;
                        va.set(ib, fau);
                    }
                }
            }
            return 0;
        }

        /**
         * Refreshes crep, drep and srep through getVars and returns 3.
         */
        @Override
        public int poll() {
            getVars("crep,drep,srep");
            return 3;
        }

        /**
         * Prints the final reports and clears the halo.state that open set to 1.
         */
        @Override
        public int close() {
            System.out.printf("MMAX Done cost=%f dist=%f spin=%f:%f cvar=%f\n", crep, drep, srep, pUfOff, vrep);
            halo.state = 0;
            return 0;
        }
    }
}
