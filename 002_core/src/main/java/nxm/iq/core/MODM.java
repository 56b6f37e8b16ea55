/*
 * MODM chains ten sub-cores into one packet-mode pipeline. Its JVM, CPU and ICE variants each set
 * flow mode 1. CORE builds the sub-cores in init and routes keyed settings to them by prefix or
 * key name. open starts the sub-cores and the streams between stages, process moves data through
 * all stages in a fixed order, and poll watches ddc's CVarExpAvg to restart the ssr, mma and ddc
 * stages. init must run before set, get or open, since those calls dereference the sub-core
 * fields.
 */
package nxm.iq.core;

import nxm.ice.core.AWG;
import nxm.ice.core.LRS;
import nxm.ice.core.Modefs;
import nxm.ice.core.RFP;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MODM extends CoreFactory
{
    public static final int FLOW = 1; // packet mode
    public static final int SIBW = 32; // internal bit width input
    public static final int SOBW = 32; // internal bit width output
    /**
     * Combined input plus output width, 32 + 32 = 64, used for the four wide streams bufA to bufD.
     */
    public static final int BW = SIBW + SOBW;
    public static final int DW = 32; // internal data width
    public static final int MC = 1;
    /**
     * Capacity given to every intermediate stream created in open.
     */
    public static final int SSZ = 2048; // max packet size

    /**
     * Java variant that runs CORE with packet flow.
     */
    public static class JVM extends CORE {
        public JVM() {
            setFlow(FLOW);
        }
    }

    /**
     * Variant that declares a native alloc and sets the same packet flow as JVM.
     */
    public static class CPU extends CoreNative {
        public native long alloc();
        public CPU() {
            setFlow(FLOW);
        }
    }

    public static class ICE extends CoreNative {
        public native long alloc();
        public ICE() {
            setFlow(FLOW);
        }
    }

    public static class CORE extends Core implements Modefs {
        /**
         * Index into the S:MOD item list in set, e.g. NONE is 0, BPSK is 6 and OQPSK is 8.
         */
        public int modt;
        /**
         * Threshold that poll's CVarExpAvg must exceed before it resets the stages.
         */
        public float minCV;
        /**
         * Last CVarExpAvg above -60 seen by poll; it starts at 0 after init.
         */
        public float lastCV;

        RFP.CORE rff;
        AWG.CORE awg;
        LRS.CORE lrs;
        IQAGC.CORE agc;
        IQSSR.CORE ssr;
        IQMMA.CORE mma;
        IQKMM.CORE kmm;
        IQDDC.CORE ddc;
        IQSDF.CORE sdf;
        IQRFP.CORE rfp;

        /**
         * Streams between consecutive stages, used in process in the order 1, 2, 3, A, B, C, D, E,
         * F.
         */
        CoreComponent.Stream buf1,buf2,buf3;
        CoreComponent.Stream bufA,bufB,bufC,bufD;
        CoreComponent.Stream bufE,bufF;

        /**
         * Builds a lower-case table name, e.g. "QPSK" gives nxm.iq.tbl.dmcfg_qpsk.tbl, and hands
         * it to setKeyFile.
         */
        public void setModType(String mt){
            String fn = String.format("nxm.iq.tbl.dmcfg_%s.tbl", mt.toLowerCase());
            super.setKeyFile(fn, false);

        }
        public void setFECtype(int fec) {

        }

        /**
         * The first matching branch wins. Prefixed keys lose their prefix before reaching a
         * sub-core. stat stays 0 unless a branch returns a sub-core's or super's status.
         */
        public int set(String key, Value value) {
            int stat = 0;

            if (isSubMatch(key, "IQ")){
                key = subKey(key);
                if (isMatch(key, "S:MOD")) {
                    modt = value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
                    // With minCV at -10 for OQPSK, poll needs a higher CV average to trigger a
                    // reset than the -20 used for other types.
                    minCV = modt == 8 ? -10.0f : -20.0f;
                    // set the parameter state next
                    mma.set(key, value);
                    kmm.set(key, value);
                    ddc.set(key, value);
                    sdf.set(key, value);
                    rfp.set(key, value);
                } else {
                    // Recurses with the prefix stripped, so IQ.D:FS is handled exactly like D:FS,
                    // and a repeated IQ prefix is stripped again.
                    stat = set(key, value); // local config if any
                }
            } else if (isSubMatch(key, "AGC")) {
                stat = agc.set(subKey(key), value);
            } else if (isSubMatch(key, "SSR")) {
                stat = ssr.set(subKey(key), value);
            } else if (isSubMatch(key, "MMA")) {
                stat = mma.set(subKey(key), value);
            } else if (isSubMatch(key, "KMM")) {
                stat = kmm.set(subKey(key), value);
            } else if (isSubMatch(key, "DDC")) {
                stat = ddc.set(subKey(key), value);
            } else if (isSubMatch(key, "SDF")) {
                stat = sdf.set(subKey(key), value);
            } else if (isMatch(key, "S:RFP")){
                rff.set(key, value);
                rfp.set(key, value);
            } else if (isMatch(key, "S:FEC")){
                rff.set(key, value);
                rfp.set(key, value);
            } else if (isMatch(key, "S:MOD")) { // modulation may have changed
                setModType(value.toS()); //  set new table file
                awg.set(key, value);
            } else if (isMatch(key, "L:NTAP")) {
                awg.set(key, value);
            } else if (isMatch(key, "S:MAP")) {
                awg.set(key, value);
                sdf.set(key, value);
            } else if (isMatch(key, "D:GAIN")){
                awg.set(key, value);
            } else if (isMatch(key, "S:SCR")) { // pass thru scrambler state
                rff.set(key, value);
                rfp.set(key, value);
            } else if (isMatch(key, "D:FS")) {
                awg.set(key, value);
                ssr.set(key, value);
            } else if (isMatch(key, "D:INFS")) {
                // awg receives the input rate under the key D:FS, while ssr receives it as D:INFS.
                awg.set("D:FS", value);
                ssr.set(key, value);
            } else if (isMatch(key, "D:FSYM")) {
                awg.set(key, value);
                ssr.set(key, value);
                ddc.set(key, value);
            } else if (isMatch(key, "L:NOISE")) {
                // The noise level reaches lrs as its L:GAIN setting.
                lrs.set("L:GAIN", value);
            } else if (isMatch(key, "S:FMT")) {
                sdf.set(key, value);
                rfp.set(key, value);
            } else if (isMatch(key, "F:MINCV")) {
                // Stays in force until the next IQ.S:MOD or init recomputes minCV.
                minCV = value.toF();
            } else if (isMatch(key,"DEBUG")) {
                // ignored
            } else {
                // Keys no branch claims fall through to Core's own handling.
                stat = super.set(key, value);
            }

            return stat;
        }

        /**
         * Only prefixed keys reach sub-cores. Unprefixed keys such as D:FS are answered by super,
         * not read back from awg or ssr.
         */
        public int get(String key, Value value) {
            int stat = 0;

            if (isSubMatch(key, "IQ")) {
                stat = get(subKey(key), value);
            } else if (isSubMatch(key, "AGC")) {
                stat = agc.get(subKey(key), value);
            } else if (isSubMatch(key, "SSR")) {
                stat = ssr.get(subKey(key), value);
            } else if (isSubMatch(key, "MMA")) {
                stat = mma.get(subKey(key), value);
            } else if (isSubMatch(key, "KMM")) {
                stat = kmm.get(subKey(key), value);
            } else if (isSubMatch(key, "DDC")) {
                stat = ddc.get(subKey(key), value);
            } else if (isSubMatch(key, "SDF")) {
                stat = sdf.get(subKey(key), value);
            } else {
                stat = super.get(key, value);
            }

            return stat;
        }

        /**
         * Each sub-core gets a distinct index from 1 to 10 and shares this core's halo.
         */
        public int init() {
            rff = new RFP.CORE();   rff.initSub(1, halo);
            awg = new AWG.CORE();   awg.initSub(2, halo);
            lrs = new LRS.CORE();   lrs.initSub(3, halo);
            agc = new IQAGC.CORE(); agc.initSub(4, halo);
            ssr = new IQSSR.CORE(); ssr.initSub(5, halo);
            mma = new IQMMA.CORE(); mma.initSub(6, halo);
            kmm = new IQKMM.CORE(); kmm.initSub(7, halo);
            ddc = new IQDDC.CORE(); ddc.initSub(8, halo);
            sdf = new IQSDF.CORE(); sdf.initSub(9, halo);
            rfp = new IQRFP.CORE(); rfp.initSub(10, halo);

            // modt is the index into the S:MOD list in set, so 8 selects OQPSK. IQ.S:MOD derives
            // minCV again from the modt it sets; F:MINCV overrides it.
            minCV = modt == 8 ? -10.0f : -20.0f; // this is ugly but works
            lastCV = 0.0f;

            return 0;
        }

        /**
         * Sub-cores open in pipeline order before the nine streams are allocated. halo.state is
         * then set to 1.
         */
        public int open() {
            rff.open();
            awg.open();
            lrs.open();
            agc.open();
            ssr.open();
            mma.open();
            kmm.open();
            ddc.open();
            sdf.open();
            rfp.open();

            buf1 = new CoreComponent.Stream(SSZ, SIBW, SOBW);
            buf2 = new CoreComponent.Stream(SSZ, SIBW, SOBW);
            buf3 = new CoreComponent.Stream(SSZ, SIBW, SOBW);

            bufA = new CoreComponent.Stream(SSZ, BW, BW);
            bufB = new CoreComponent.Stream(SSZ, BW, BW);
            bufC = new CoreComponent.Stream(SSZ, BW, BW);
            bufD = new CoreComponent.Stream(SSZ, BW, BW);

            bufE = new CoreComponent.Stream(SSZ, SIBW, SOBW);
            bufF = new CoreComponent.Stream(SSZ, SIBW, SOBW);

            halo.state = 1;
            return 0;
        }

        /**
         * Each pass pushes data through all ten stages in sequence and repeats while i is readable
         * and o is writable.
         */
        public int process(CoreComponent.Stream i, CoreComponent.Stream o) {

            while (i.rok && o.wok) {
                rff.process(i, buf1);
                awg.process(buf1, buf2);
                lrs.process(buf2, buf3);
                agc.process(buf3, bufA);
                ssr.process(bufA, bufB);
                mma.process(bufB, bufC);
                kmm.process(bufC,bufD);
                ddc.process(bufD, bufE);
                sdf.process(bufE, bufF);
                rfp.process(bufF, o);
                // The phase from rfp is used by ddc on the next pass, so the feedback lags one
                // pass behind.
                ddc.irot = rfp.pr;     // Feed rfp phase back to ddc, as DMOD does
            }

            return 0;
        }

        public int close() {
            rff.close();
            awg.close();
            agc.close();
            lrs.close();
            ssr.close();
            mma.close();
            kmm.close();
            ddc.close();
            sdf.close();
            rfp.close();
            // Marks the core closed again after all sub-cores are closed.
            halo.state = 0;
            return 0;
        }

        /**
         * Returns the summed poll statuses of mma, kmm and ddc. Because lastCV updates after the
         * check, the first poll after init with minCV -20 and CV -18 does not reset, since -18 is
         * not above 0. It stores -18, and a following poll with CV -15 exceeds both -20 and -18
         * and resets.
         */
        public int poll() {

            int status = 0;

            status += mma.poll();
            status += kmm.poll();
            status += ddc.poll();

            if((ddc.CVarExpAvg > minCV) && (ddc.CVarExpAvg > lastCV)) {
                // Bit 0 of halo.vbpr enables the trace of the three values behind the reset.
                if ((halo.vbpr & 1) != 0)
                    System.out.printf("IQM reset cv=%f cvl=%f cvm=%f\n", ddc.CVarExpAvg, lastCV, minCV);
                ssr.resetPLL();
                mma.restartEq();
                ddc.setFreqOffset(0.0);
            }
            // Readings at or below -60 leave lastCV unchanged, so a very low value never lowers
            // the bar for the next reset.
            if (ddc.CVarExpAvg > -60) lastCV = ddc.CVarExpAvg;

            return status;
        }
    }



}
