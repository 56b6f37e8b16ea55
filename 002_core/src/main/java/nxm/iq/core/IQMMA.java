/*
 * An adaptive complex FIR equalizer that pulls each output sample's magnitude toward the nearest
 * ring radius of the chosen constellation. CORE takes its settings through init() and set(),
 * builds the ring table, tap buffers and starting weights in open(), and then in process() filters
 * input, writes one output for every sps inputs and computes a weight correction from that
 * output's ring error. Ringer turns the ring radii into a table of squared-radius differences that
 * process looks up by output magnitude. Each correction is stored in va and only added into the
 * weights vt at the next output, and setEq can stop adaptation or re-seed the weights between
 * process calls. JVM, CPU and ICE each set the same flow value, with CPU and ICE declaring a
 * native alloc.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Holds the sizes shared by the equalizer variants and the Ringer, and the three variants that set
 * the flow value.
 */
public class IQMMA extends CoreFactory {

    public static final int FLOW = 1;
    public static final int	OTAP = 5;
    public static final int	OTAQ = 6;
    /**
     * MTAP caps sps*eqTaps in open; PTAP is both the eqTaps threshold for ovc and a size argument
     * to all four tap buffers.
     */
    public static final int	MTAP = 30;
    public static final int	BW = 64;
    public static final int	SPS = 1<<1;
    public static final int	PTAP = 8;
    /**
     * ORINGLUT of 12 gives the Ringer 1<<12 = 4096 table entries; MUSHF of 9 puts weight unity at
     * 1<<9 = 512 in initWeights.
     */
    public static final int	ORINGLUT = 12;
    public static final int	MUSHF = 9;

    /**
     * Runs the CORE equalizer in Java with the shared flow value.
     */
    static public class JVM extends CORE {
        public JVM() {
            setFlow(FLOW);
        }
    }

    /**
     * Same flow value as JVM, with allocation left to the native alloc.
     */
    static public class CPU extends CoreNative {
        public native long alloc();
        public CPU() {
            setFlow(FLOW);
        }
    }

    static public class ICE extends CoreNative {
        public native long alloc();
        public ICE() {
            setFlow(FLOW);
        }
    }

    /**
     * Precomputes, for radii from 0 up to just under 2, the squared-radius error against the
     * nearest ring, so process gets it with one table read per output.
     */
    static public class Ringer extends CoreComponent {
        int nr;
        float rb[];
        int nlut, olutm1, lutmsk;
        float rdif[];

        /**
         * With OLUT 12: nlut 4096, olutm1 11, lutmsk 4095, and rdif holds 4096 entries.
         */
        public Ringer(int OLUT) {
            nlut = (1<<OLUT);
            olutm1 = OLUT-1;
            lutmsk = nlut-1;
            rdif = new float [nlut];
        }

        /**
         * Linear search over the nr scaled rings; a strict < keeps the earlier ring on ties, and
         * rb[0] is read first, so at least one ring is needed. Returns rmin² − radius²: rings
         * {0.5,1} and radius 0.8 give distances 0.3 and 0.2, rmin 1, result 1 − 0.64 = 0.36; the
         * sign is positive inside the nearest ring and negative outside it.
         */
        public float findClosest(float radius) {
            float rmin = rb[0];
            float dmin = fabsf(radius-rmin);
            for (int ir = 1; ir < nr; ir++) {
                float diff = fabsf(radius - rb[ir]);
                if (diff < dmin) {
                    dmin = diff;
                    rmin = rb[ir];
                }
            }
            float dif = (rmin * rmin) - (radius * radius);
            return dif;
        }

        /**
         * Only the first length entries of rad are copied, each times scale, then the whole table
         * is rebuilt, so this must run before processLUT is used.
         */
        public void setRings(int length, float[] rad, float scale) {
            nr = length;
            rb = new float[nr];
            for (int ir = 0; ir < nr; ir++) {
                rb[ir] = scale * rad[ir];
            }
            for (int i = 0; i < nlut; i++) {
                // Entry i stands for radius 2*i/nlut; with nlut 4096, entry 2048 is radius 1.0 and
                // the last entry is 4095/2048 ≈ 1.9995.
                rdif[i] = findClosest(2.f * i / nlut);
            }
        }

        /**
         * The index comes from the radius through mulfp2 with olutm1 and f2i, and imin clamps it
         * to lutmsk, so any radius past the end of the table reads the last entry.
         */
        public float processLUT(float plut) {
            int ilut = imin(lutmsk,f2i(mulfp2(plut,olutm1)));
            return rdif[ilut];
        }
        public final static String handleAuto = "sets,processLUT=ix3";
        public final static String handleMethod_processLUT = "$processLUT_ena=T,$plut=%1,x=3,%0=$processLUT_ret";
        public final static String handleArgs = "sets,i:processLUT_ena,i:fptx:plut,o:fptx:processLUT_ret";
    }

    /**
     * The equalizer itself; settings arrive through set before open, and the buffers it builds in
     * open are the state that process, setEq and initWeights share.
     */
    static public class CORE extends Core implements Modefs {

        /**
         * Item positions match EQ_OFF..EQ_DUMP, so toItem on this list yields those values in set.
         */
        public final static String eqModeList = "Off,On,Reset,Restart,Dump";

        public final static int	EQ_OFF=0;
        public final static int	EQ_ON=1;
        public final static int	EQ_RESET=2;
        public final static int	EQ_RESTART=3;
        public final static int	EQ_DUMP=4;

        /**
         * One-ring tables for constant-envelope and PSK types; in open the ring count nr decides
         * how many entries of a table are used.
         */
        public final static float RINGS_AMF[] = {1.414F};  
        public final static float RINGS_BP[] = {1.414F};
        public final static float RINGS_QP[] = {1.414F};
        public final static float RINGS_8P[] = {1.414F};
        public final static float RINGS_16P[] = {1.414F};

        /**
         * 16APSK and 32APSK tables are chosen in open by eqQPVariant, with the _91 tables taken
         * for any variant not matched there, including the default 0.
         */
        public final static float RINGS_16A_23[] = {1/3.15f,1};
        public final static float RINGS_16A_34[] = {1/2.85f,1};
        public final static float RINGS_16A_45[] = {1/2.75f,1};
        public final static float RINGS_16A_56[] = {1/2.70f,1};
        public final static float RINGS_16A_89[] = {1/2.60f,1};
        public final static float RINGS_16A_91[] = {1/2.57f,1};

        public final static float RINGS_32A_34[] = {0.18975332F,0.5388994F,1};
        public final static float RINGS_32A_45[] = {0.20533882F,0.55852157F,1};
        public final static float RINGS_32A_56[] = {0.21551725F,0.56896555F,1};
        public final static float RINGS_32A_89[] = {0.23094688F,0.5866051F,1};
        public final static float RINGS_32A_91[] = {0.23255813F,0.58837205F,1};

        public final static float RINGS_64A_91[] = {0.18867923F,0.47735846F,0.75471693F,1};

        /**
         * QAM tables, one radius per distinct ring; open passes the matching ring count.
         */
        public final static float RINGS_8Q[] = {0.587725F,1.414214F};
        public final static float RINGS_16Q[] = {0.4714046F,1.054093F,1.414214F};
        public final static float RINGS_32Q[] = {0.2828427F,0.632455F,0.848528F,1.019804F,1.16619F};
        public final static float RINGS_64Q[] = {0.2020305F,0.451754F,0.6060916F,0.7284313F,0.8329931F,1.010153F,1.087968F,1.228904F,1.414214F};
        public final static float RINGS_128Q[] = {0.1285649F,0.2874798F,0.3856946F,0.4635473F,0.5300866F,0.6428244F,0.692343F,0.7820296F,0.8232169F,0.8624393F,0.8999541F,0.9359664F,1.004124F,1.036523F,1.098459F,1.18531F};
        public final static float RINGS_256Q[] = {0.0942809F,0.2108185F,0.2828427F,0.3399346F,0.3887301F,0.4714045F,0.5077182F,0.5734884F,0.6036924F,0.6324555F,0.6599663F,0.6863753F,0.7363574F,0.760117F,0.8055364F,0.8485281F,0.869227F,0.8894443F,0.9285592F,0.9475114F,0.9843215F,1.0022198F,1.0198039F,1.03709F,1.0540925F,1.1035297F,1.1352924F,1.1661904F,1.2256517F,1.2400717F,1.3232956F,1.4142135F}; 
        public final static float RINGS_512Q[] = {0.0614875F,0.1374903F,0.1844625F,0.2216965F,0.2535196F,0.3074377F,0.3311205F,0.3740141F,0.3937123F,0.4124709F,0.4304128F,0.447636F,0.4802331F,0.4957284F,0.5253498F,0.5533879F,0.5668871F,0.5800723F,0.605582F,0.6179421F,0.6419488F,0.6536215F,0.6650894F,0.676363F,0.6874516F,0.7196932F,0.7404081F,0.7505511F,0.7605589F,0.7704367F,0.7993381F,0.8087424F,0.8272303F,0.836321F,0.8542123F,0.8630187F,0.8803677F,0.9140781F,0.9223132F,0.9304754F,0.9385667F,0.9545434F,0.9624323F,0.9857203F,0.9933617F,1.0009447F,1.0084708F,1.0233567F,1.030719F,1.0452883F,1.0524973F,1.0738338F,1.1084825F,1.1220424F,1.1486821F,1.1938722F};
        public final static float RINGS_1024Q[] = {0.0456197F,0.102009F,0.1368594F,0.1644845F,0.1880952F,0.228099F,0.2456701F,0.2774944F,0.2921092F,0.3060269F,0.3193385F,0.3321171F,0.356302F,0.3677985F,0.3897757F,0.4105781F,0.4205937F,0.4303762F,0.4493028F,0.4584732F,0.4762846F,0.484945F,0.4934535F,0.5018177F,0.5100448F,0.5339659F,0.549335F,0.5568605F,0.5642856F,0.5716144F,0.5930573F,0.6000347F,0.6137515F,0.6204963F,0.6337704F,0.6403043F,0.653176F,0.678187F,0.6842968F,0.6903527F,0.6963559F,0.7082096F,0.7140627F,0.7313409F,0.7370103F,0.7426364F,0.7482203F,0.7592646F,0.7647271F,0.7755365F,0.7808851F,0.7967154F,0.8070965F,0.8122373F,0.8224225F,0.8324831F,0.8374681F,0.852248F,0.8571181F,0.866776F,0.8715649F,0.8763276F,0.8810645F,0.8857762F,0.8997629F,0.9089679F,0.9135357F,0.9180806F,0.9226032F,0.9360399F,0.9404761F,0.9492864F,0.9580157F,0.9623505F,0.966666F,0.9752398F,0.9794984F,0.9963513F,1.00052F,1.004672F,1.012924F,1.025177F,1.029229F,1.041291F,1.049255F,1.053215F,1.061089F,1.065005F,1.08437F,1.095825F,1.103396F,1.110915F,1.118383F,1.140495F,1.144139F,1.155001F,1.172881F,1.186992F,1.193984F,1.207848F,1.231734F,1.235109F,1.245178F,1.278169F,1.284665F,1.322974F,1.326116F,1.369354F,1.414214F};

        public int eqInSps;
        public float eqMu;
        public int eqTaps;
        public float eqResetWeights;
        public int eqDebug;
        public int eqMode;
        public float eqCMAR2;
        public int eqQPType;
        public int eqQPVariant;
        /**
         * ring is rebuilt in each open from eqQPType and eqQPVariant.
         */
        Ringer ring;
        /**
         * nft is the total tap count sps*eqTaps; nsp counts inputs since the last output.
         */
        int nft, nsp;
        float mu, eqCost;
        boolean adapt;
        float cfact;
        int sps, ovc;
        float FICLP;
        /**
         * vt holds the weights and va the correction from the last output, added into vt at the
         * next one; vd feeds the filter sum and ve the correction.
         */
        CxRamBuf vt, va;
        CxTapBuf vd, ve;
        float cvfact, amdes;
        public int eqWType;

        /**
         * Both starting shapes put a real sum of one (512) on the taps around nft/2, so tdif in
         * process starts at 0: type 1 uses 256,256 at off and off+1, any other type 128,256,128 at
         * off−1..off+1. The highest tap written is off+1, so nft must be at least 3 to keep it
         * inside the buffer length.
         */
        public void initWeights(int type) {
            int nfth = nft/2;
            int off = nfth;
            // The pending correction va is cleared too, so none left from before a reset or
            // restart is added into the fresh weights.
            for (int i = 0; i < nft; i++) {
                vt.setxy(i, 0, 0);
                va.setxy(i, 0, 0);
            }
            float one = (float)(1<<MUSHF);
            // process may leave vt's read-only setting at 3 when not adapting, so it is put back
            // to 0, the value used while adapting, before the new taps are written.
            vt.setRdOnly(0);
            if (type == 1) {
                vt.setxy(off+0, one / 2, 0);
                vt.setxy(off+1, one / 2, 0);
            } else {
                vt.setxy(off-1, one / 4, 0);
                vt.setxy(off+0, one / 2, 0);
                vt.setxy(off+1, one / 4, 0);
            }
            if ((halo.vbpr & 1) != 0) {
                System.out.printf("Init MMA weights, taps=%d\n", nfth);
            }
        }

        /**
         * Clears both delay lines so no samples from earlier input enter the first outputs after
         * open.
         */
        public void initData() {
            int i;
            for (i = 0; i < nft; i++) {
                vd.setxy(i, 0, 0);
            }
            for (i = 0; i < nft; i++) {
                ve.setxy(i, 0, 0);
            }
        }

        /**
         * Zero or negative counts are ignored and the previous eqTaps kept.
         */
        public void setEqTaps(int taps) {
            if (taps > 0) {
                eqTaps = taps;
            }
        }

        /**
         * Dump only prints vt and va and leaves eqMode unchanged. Reset and Restart stop
         * adaptation, re-seed the weights and flip eqWType between 0 and 1, so the next reset uses
         * the other starting shape; Restart then continues as On, while Reset stays set with adapt
         * false. Reset, Restart and Dump use the buffers made in open, and every mode ends by
         * pushing adapt.
         */
        private void setEq(int mode) {
            if (mode == EQ_DUMP) {
                vt.print();
                va.print();
                return;
            }
            if ((mode == EQ_RESET) || (mode == EQ_RESTART)) {
                if ((halo.vbpr & 1) != 0) {
                    System.out.printf("Set MMA eq, eq=%d mode=%d\n", eqMode, mode);
                }
                adapt = false;
                putVars("adapt");
                initWeights(eqWType);
                eqWType = 1 - eqWType;
                putVars("va");
                putVars("vt");
                mode = (mode == EQ_RESTART) ? EQ_ON : mode;
            }
            eqMode = mode;
            adapt = (eqMode == EQ_ON);
            putVars("adapt");
        }

        public void restartEq() {
            setEq(EQ_RESTART);
        }

        public int getEq() {
            return eqMode;
        }

        /**
         * Defaults start in On mode with QPSK; eqTaps, eqMu and eqInSps stay 0 until set, and an
         * sps of 0 means process never produces output.
         */
        public int init() {
            eqResetWeights = 2.f;
            eqCMAR2 = 1.f;
            eqMode = EQ_ON;
            eqQPType = 7;	// QPSK
            eqQPVariant = 0;
            eqWType = 0;
            cfact = 0.f;
            amdes = 1.f;	    // Default to unity 
            FICLP = 1.9f;
            return 0;
        }

        @Override
        public int set(String key, Value value) {
            if (isMatch(key, "L:DEBUG")) {
                eqDebug =  value.toL();
            } else if (isMatch(key, "S:MOD")) {
                // The item index is the eqQPType that open maps to ring tables: 7 is QPSK, 12 is
                // 8PSK, 14–16 the APSK types and 17–24 the QAM sizes.
                eqQPType = value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            } else if (isMatch(key, "S:VARIANT")) {
                eqQPVariant = value.toL();
            } else if (isMatch(key, "F:MU")) {
                eqMu = value.toF();
            } else if (isMatch(key, "F:CFACT")) {
                cfact = value.toF();
            } else if (isMatch(key, "F:CVFACT")) {
                cvfact = value.toF();
            } else if (isMatch(key, "F:AMDES")) {
                // The value is divided by 0.707, so AMDES 0.707 gives amdes 1.0, the same as the
                // init default.
                amdes = value.toF() / 0.707f;
            } else if (isMatch(key, "L:SPS")) {
                eqInSps = value.toL();
            } else if (isMatch(key, "L:TAPS")) {
                setEqTaps(value.toL());
			  } else if (isMatch(key,"S:EQ"))  {
				  setEq(value.toItem(eqModeList));
            } else if (isMatch(key, "L:EQWTYPE")) {
                eqWType = value.toL();
            } else if (isMatch(key, "F:RESETWEIGHTS")) {
                eqResetWeights = value.toF();
            } else if (isMatch(key, "L:DISABLEDDCARTRIG")) {
                // accepted but ignored
            } else {
                // Keys not handled here go to the parent and its result is returned.
                return super.set(key, value);
            }
            return 0;
        }

        @Override
        public int get(String key, Value value) {
            if (isMatch(key, "L:DEBUG")) {
                value.fromL(eqDebug);
            } else if (isMatch(key, "F:COST")) {
                // process stores tdif in eqCost, so COST reports the drift of the real weight sum
                // from unity, not the ring cost.
                value.fromF(eqCost);
            } else {
                return super.get(key, value);
            }
            return 0;
        }

        /**
         * Order matters: ring table first, then the sps and tap limits, then buffers sized to nft,
         * and only then data, weights and mode, because initWeights and setEq index the buffers
         * made here.
         */
        public int open() {
            int nr = 0;
            int qpt = eqQPType;
            float rb[] = null;
            int variant = eqQPVariant;
            float rs = 1;
            // 1P4QPSK, 3P4QPSK and 1P4DQPSK use the 8PSK ring
            if ((qpt == 9) || (qpt == 10) || (qpt == 11)) {
                qpt = 12;
            }
            if ((qpt == 0) || (qpt == 1)) {
                nr = 1;
                rb = RINGS_AMF;
            }
            if (qpt == 2) {
                nr = 1;
                rb = RINGS_AMF;
            }
            if (qpt == 3) {
                nr = 1;
                rb = RINGS_AMF;
            }
            if (qpt == 4) {
                nr = 1;
                rb = RINGS_AMF;
            }
            if (qpt == 5) {
                nr = 1;
                rb = RINGS_AMF;
            }
            if (qpt == 6) {
                nr = 1;
                rb = RINGS_BP;
            }
            if (qpt == 7) {
                nr = 1;
                rb = RINGS_QP;
            }
            if (qpt == 8) {
                nr = 1;
                rb = RINGS_QP;
            }
            if (qpt == 12) {
                nr = 1;
                rb = RINGS_8P;
            }
            if (qpt == 13) {
                nr = 1;
                rb = RINGS_16P;
            }
            if (qpt == 14) {
                nr = 2;
                // variant 2 selects RINGS_16A_23, 3 selects _34, 4 _45, 5 _56, 8 _89; any other
                // value selects _91.
                rb = (variant == 2) ? RINGS_16A_23 : (variant == 3) ? RINGS_16A_34 : (variant == 4) ? RINGS_16A_45 : (variant == 5) ? RINGS_16A_56 : (variant == 8) ? RINGS_16A_89 : RINGS_16A_91;
            }
            if (qpt == 15) {
                nr = 3;
                rb = (variant == 3) ? RINGS_32A_34 : (variant == 4) ? RINGS_32A_45 : (variant == 5) ? RINGS_32A_56 : (variant == 8) ? RINGS_32A_89 : RINGS_32A_91;
            }
            if (qpt == 16) {
                nr = 4;
                rb = RINGS_64A_91;
            }
            if (qpt == 17) {
                nr = 2;
                rb = RINGS_8Q;
            }
            if (qpt == 18) {
                nr = 3;
                rb = RINGS_16Q;
            }
            if (qpt == 19) {
                nr = 5;
                rb = RINGS_32Q;
            }
            if (qpt == 20) {
                nr = 9;
                rb = RINGS_64Q;
            }
            if (qpt == 21) {
                nr = 16;
                rb = RINGS_128Q;
            }
            if (qpt == 22) {
                nr = 32;
                rb = RINGS_256Q;
            }
            if (qpt == 23) {
                nr = 56;
                rb = RINGS_512Q;
            }
            if (qpt == 24) {
                nr = 109;
                rb = RINGS_1024Q;
            }
            float gsf = Modems.getGridSF(qpt);
            // Shrinks every ring by 0.5 grid units; a grid scale of 2 would give (2−0.5)/2 = 0.75.
            float scale = (gsf - 0.5f) / gsf;
            ring = new Ringer(ORINGLUT);
            ring.setRings(nr, rb, rs*scale);
            sps = eqInSps;
            // Inputs per output are capped at 2, then taps are cut so sps*eqTaps stays within
            // MTAP: sps 2 with 20 taps gives eqTaps 15 and nft 30.
            if (sps > 2) {
                System.out.printf("MMA eqSps=%d limited to sps=%d\n",eqInSps,2);
                sps = 2;
            }
            if ((eqTaps * sps) > MTAP) {
                eqTaps = MTAP / sps;
                System.out.printf("MMA Eq Taps limited to %d\n",eqTaps);
            }
            mu = mulfp2(eqMu,MUSHF);
            nft = sps * eqTaps;
            nsp = 0;
            // ovc is 2 when eqTaps exceeds PTAP (8), otherwise 1.
            ovc = (eqTaps > PTAP) ? 2 : 1;
            if ((halo.vbpr & 1) != 0) {
                System.out.printf("MMA OVC=%d Sps=%d nft=%d\n", ovc, sps, nft);
            }

            vd = new CxTapBuf(OTAP, 1, PTAP, 1);
            vd.setLength(nft);
            ve = new CxTapBuf(OTAQ, 1, PTAP, 1);
            ve.setLength(nft);
            vt = new CxRamBuf(OTAP, PTAP, PTAP);
            vt.setLength(nft);
            va = new CxRamBuf(OTAP, PTAP, PTAP);
            va.setLength(nft);

            initData();
            initWeights(eqWType);
            setEq(eqMode);
            halo.state = 1;
            return 0;
        }

        /**
         * Each input is scaled by amdes and pushed into both delay lines; every sps-th input
         * yields one output. Weights used are vt plus the last correction va, so each update
         * reaches the filter one output late. The tap loop sums the complex products and the real
         * weights; the output's radius gives the ring error fdif, and tdif*cfact adds a pull of
         * the real weight sum toward unity.
         */
        public int process(Stream si, Stream so) {
            CoreCommon.CxFloat fi = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fj = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fo = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fod = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fmo = CoreCommon.CxFloat.stk();
            float tcost;
            float tdif = 0;

            // vt's read-only setting follows adapt at every call, so a mode change made by setEq
            // between calls takes effect at the next call.
            vt.setRdOnly(adapt ? 0 : 3);
            va.setRdOnly(0);
            while ((si.rok) && (so.wok)) {
                si.rdCF(fi);

                fj.x = amdes * fi.x;
                fj.y = amdes * fi.y;

                vd.load(fj);
                ve.load(fj);

                // nsp cycles 1..sps: with sps 2 it runs 1,2,1,2 and outputs on every second input;
                // with sps 1 it stays 1 and outputs on every input.
                nsp = (nsp < sps) ? nsp + 1 : 1;
                if (nsp == sps) {
                    fo.x = 0;
                    fo.y = 0;
                    float tsum = 0;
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
                        // The summed weight is written back, so va's correction is applied once;
                        // va is overwritten after this output.
                        vt.set(ia, ft);
                        vd.get(ia, fd);
                        tsum += ft.x;
                        fc.x = ((ft.x * fd.x) - (ft.y * fd.y));
                        fc.y = ((ft.x * fd.y) + (ft.y * fd.x));
                        fo.x += divfp2(fc.x,MUSHF);
                        fo.y += divfp2(fc.y,MUSHF);
                    }

                    fod = fo;
                    so.wrCF(fod);

                    float fmsq = (fod.x * fod.x) + (fod.y * fod.y);
                    float frad = sqrtf(fmsq);
                    float fdif = ring.processLUT(frad);
                    // With the initial weights tsum is 512, divfp2 with MUSHF matches the 1<<MUSHF
                    // unity, and tdif is 0.
                    tdif = 1 - divfp2(tsum,MUSHF);
                    tcost = fdif + (tdif * cfact);
                    float mucme = mu * tcost;
                    fmo.x = (mucme * fod.x);
                    fmo.y = (mucme * fod.y);

                    for (int ib = 0; ib < nft; ib++) {
                        CoreCommon.CxFloat fdu = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat fau = CoreCommon.CxFloat.stk();
                        ve.get(ib, fdu);
                        // fau = fmo × conj(fdu): the correction for each tap is the cost-weighted
                        // output times the conjugate of that tap's input.
                        fau.x = (fmo.x * fdu.x) + (fmo.y * fdu.y);
                        fau.y = (fmo.y * fdu.x) - (fmo.x * fdu.y);
                        va.set(ib, fau);
                    }
                }
            }
            // Keeps only the last tdif; a call that produces no output leaves 0 here.
            eqCost = tdif;

            return 0;
        }

        /**
         * Fetches eqCost by name each poll so get("F:COST") sees the value process stored.
         */
        public int poll() {
            getVars("eqCost");
            return 1;
        }

        public int close() {
            halo.state = 0;
            return 0;
        }
    }
}
