package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * IQ DDC core allocator.
 */
public class IQDDC extends CoreFactory
{
	// some compile time constants
	public static final int FLOW = 1;
	public static final int BW   = 64;		// 64 bit processing
	public static final int SOBW = 32;		// 32 bit serial output
	public static final int MAXMAPO = 10;	// Maximum map order
	public static final int MAXSMO  = 8;	// Smoother order
	
	// JVM flow
	static public class JVM extends CORE
	{
		public JVM()
		{
		    super();
		    setFlow(FLOW);
		}
	}
	
	// CPU flow
	static public class CPU extends CoreNative
	{
	    public native long alloc();
	    
		public CPU()
		{
		    super();
		    setFlow(FLOW);
		}
	}

	// ICE flow
	static public class ICE extends CoreNative
	{
	    public native long alloc();
	    
		public ICE()
	    {
		    super();
		    setFlow(FLOW);
	    }
	}

	/**
	 * Write a delayed version of another stream.
	 * This is used to delay the samples so they line up with the smoothed phase estimate
	 * that was measured on them.
	 */
	static public class CxDelay extends CoreComponent
	{
		float[] ax;
		float[] ay;
		int lenm;
		int offi, offo;
		/**
		 * Both buffers hold 2^ORDER samples indexed through the mask lenm, so the delay given to
		 * setLength must stay below 2^ORDER.
		 */
		public CxDelay(int ORDER)
		{
			int LENGTH = 1 << ORDER;
			ax = new float[LENGTH];
			ay = new float[LENGTH];
			lenm = LENGTH-1;
		}
		public void setLength(int length)
		{
			// The write index starts length slots ahead of the read index, so output lags input by
			// exactly length calls. With length 0 each sample comes straight back out.
			offi = length;
			offo = 0;
		}
		public static final String handleAuto = "sets,process=iox1";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=1,%2=$fo";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo";
		public void process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo)
		{
			ax[offi] = fi.x;
			ay[offi] = fi.y;
			offi = (offi+1)&lenm;
			fo.x = ax[offo];
			fo.y = ay[offo];
			offo = (offo+1)&lenm;
		}
	}

	/**
	 * Moving average scalar smoother.<br>
	 * Add a new value and change the previous cumulative total by the amount of the difference between the 
	 * new value and the value leaving the window.<br>
	 * Note: process may not be called every clock which makes the indexing approach more difficult.
	 * So, use circular buffer with an offset and return a moving average.
	 */
	static public class Smoother extends CoreComponent
	{
		float[] ax;
		int mlen, mask;
		int offa, offb;
		float scale;
		double fx;
		boolean full;
		public Smoother(int ORDER)
		{
			mlen = 1 << ORDER;
			mask = mlen-1;
			ax = new float[mlen];
		}
		public void setLength(int length)
		{
		    int len = length;
			// At most 2^ORDER-1 values fit in the window, so longer requests are clipped to mask.
			if (len > mask)
			{
				System.out.printf("Smoother length reduced from desired len=%d to max len=%d\n",len,mask);
				len = mask;
			}
			scale = 1f/len;
			offa = 0;
			// offb trails offa by len slots. For example, ORDER 8 and len 3 give offb=253, which
			// wraps to 0 after three valid inputs, when ax[0] is the value leaving the window.
			offb = (offa-len)&mask;
			full = false;
			fx = 0;
		}
		public static final String handleAuto = "sets,process=iix3";
		public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
		public float process(float fin, boolean valid)
		{
			ax[offa] = fin;
			// Until offb has wrapped once, the leaving value counts as 0, so values left from
			// before setLength are ignored and the average ramps up from zero.
			float fb = full ? ax[offb] : 0;
			full = full || offb==mask;
			// An invalid sample is stored, but the indices do not advance. The next call
			// overwrites it, and the running total stays unchanged.
			if (valid)
			{
				offa = (offa+1) & mask;
				offb = (offb+1) & mask;
				// The running total is kept in double to limit drift from the repeated add and
				// subtract.
				fx  += f2d(fin-fb);
			}
			return d2f(fx * scale);
		}
	}

/** Create a LUT based interpretation of a distribution for later lookup
 * where:
 *      x&y are an amplitude bounded distribution
 *      OLUT is the power of 2 dimensional order of the LUT, 
 *      therefore the size of the LUT is 4^OLUT and should be an even power of 2.
*/
static public class CellCenter extends CoreComponent
{
	int OLUT, ILUT, NLUT;
	int NCELL;
	int nc;
	int olutm1, lutmsk, ilut;
	float[] xc,yc;
	float[] xlut,ylut;
	
	public CellCenter(int ORDER)
	{
		// ORDER 10 (MAXMAPO) gives a 32x32 grid: OLUT 5, ILUT 32, NLUT 1024.
		OLUT = ORDER/2;
		ILUT = 1<<OLUT;
		NLUT = 1<<ORDER;
		NCELL = 1024;
		olutm1 = OLUT-1;
		lutmsk = NLUT-1;
		xlut = new float[NLUT];
		ylut = new float[NLUT];
		ilut = 0;
	}

	/** return the closest cell to a specified point */
	 public int getClosest(float x, float y, CoreCommon.CxFloat c)
	 {
		float xd,yd,dist,idist;
		int icell = 0;
		// Only cells within distance 1 of the point are candidates. If none is that close, cell 0
		// is returned. On equal distance the later cell wins.
		idist = 1f;
		for (int i=0; i<nc; i++)
		{
			xd = (x-xc[i]);
			yd = (y-yc[i]);
			dist = sqrtf(xd*xd+yd*yd);
			if (dist>idist) continue;
			idist = dist;
			icell = i;
		}
		c.x = xc[icell];
		c.y = yc[icell];
		return icell;
	}
	
	public static final String handleAuto = "sets,processLUT=iiox3";
	public static final String handleMethod_processLUT = "$processLUT_ena=T,$x=%1,$y=%2,x=3,%3=$cout,%0=$processLUT_ret";
    public static final String handleArgs = "sets,i:processLUT_ena,i:fptx:x,i:fptx:y,o:CxFptx:cout,o:processLUT_ret";
	public void setType(int type, boolean byp)
	{
		int i = 0;
		int iy,ix,ilut=0;
		CoreCommon.CxFloat cf = new CoreCommon.CxFloat();
		// The grid covers [-1,1) on both axes and is sampled at cell centres. With ILUT 32 each
		// cell is 0.0625 wide, and ix=0 gives x=-0.96875.
		float dxy = 2f/ILUT;
		float x,y;
		cf.x = 1f;
		cf.y = 0f;
		xc = new float[NCELL];
		yc = new float[NCELL];
		// The return value is used as a power of two for the cell count, which must not exceed
		// NCELL (1024).
		nc = 1<<Modems.getSymbolMap(type,-1,1.,2.,16,xc,yc);
		for (iy=0; iy<ILUT; iy++)
		{
			y = -1f + (iy+0.5f)*dxy;
			for (ix=0; ix<ILUT; ix++)
			{
				x = -1f + (ix+0.5f)*dxy;
				// With byp set, every entry keeps the initial point (1,0).
				if (!byp) getClosest(x,y,cf);
				// Entries are stored row by row at iy*ILUT+ix, the y<<5|x layout that processLUT
				// reads.
				ilut = i++;
				xlut[ilut] = cf.x;
				ylut[ilut] = cf.y;
			}
		}
	}
	public int processLUT(float x, float y, CoreCommon.CxFloat cout)
	{
		// index by quantised y (upper 5 bits) and quantised x (lower 5 bits)
		ilut = clipl(f2i(mulfp2(y+1f,olutm1)),0,31)<<5 | clipl(f2i(mulfp2(x+1f,olutm1)),0,31);
        // The fixed shift of 5 and clip to 31 assume ILUT 32. Points outside the grid are clamped
        // to the edge cells.
        cout.y = ylut[ilut];
        cout.x = xlut[ilut];
		return 1;
	}
}

/**
Decision directed carrier phase and frequency tracking.<br>
Each derotated sample is projected onto the closest constellation point, looked up in a LUT.
The residual phase after this projection (the phase error) is smoothed and drives a second order
<i>Phase Locked Loop</i> whose gains are derived from the loop bandwidth PLLBn.
The variance of the samples around their constellation points is averaged and reported as CVAR.
The output samples are rotated by a smoothed, delayed phase correction and written as packed fixed point
values together with quality bits, or as magnitude and phase error for the amplitude/frequency modes.
*/
public static class CORE extends Core implements Modefs
{
    public int InType, InMaxXfer;
    public int ModT;
    public int NoSmoothErr, SmoothErrTaps;
    public int Variant;
    public float PLLBn;
    public int Debug;
    public int PCTaps, CVTaps;
    public float CVarThresh;
    public int DDMode, NSampsConv, NSampsConvCntr;
    public int EqOn, EqCheckCtr, EqCheck;
    public double PLLGi,PLLGp;
    public float CVarExpAvg;
    public float CVarAlpha;
	
    double pUfMax, pUf, pcy, pcor;
    double pllGi, pllGp;
    CellCenter ncc;
    float cvsf, gsfi;
    float cvavg, msqm;
    int gsf, irot;
    float prot;
    int kmmMOK;
    int flags;
    int qual;

    Filters.Smooth cvs, pes, oes;
    CxDelay dly;
	
    public void setFreqOffset(double frac)
    {
		// frac is the carrier offset as getCenter reports it, so the estimate takes its negation.
		// pUfMax is pushed as 0 around the pUf write and restored afterwards, so the local limit
		// is unchanged on return.
		double x = pUfMax;
		pUfMax = 0;
		putVars("pUfMax");
		pUf = -frac;
		putVars("pUf");
		pUfMax = x;
		putVars("pUfMax");
    }
	
    public float getCenter()
    {
    	// The reported centre is the negated frequency offset estimate, in cycles per sample.
    	return d2f(-pUf);
    }
    
    public void setRotation(int x)
    {
    	irot = x;
    	putVars("irot");
    }
    
    public int set(String name, CoreComponent.Value val)
    {
		if (isMatch(name,"L:DEBUG"))   Debug = val.toL();
		else if (isMatch(name,"S:MOD"))  ModT = val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
		else if (isMatch(name,"L:VARIANT")) Variant = val.toL();
		else if (isMatch(name,"L:SMOOTHERRTAPS")) SmoothErrTaps = val.toL();
		else if (isMatch(name,"L:PCTAPS"))  PCTaps = val.toL();
		else if (isMatch(name,"F:CVARTHRESH")) CVarThresh = val.toF();
		else if (isMatch(name,"F:CVARALPHA"))  CVarAlpha = val.toF();
		else if (isMatch(name,"F:CTPLLBW")) PLLBn = val.toF();
		else if (isMatch(name,"D:MAXOFF"))  pUfMax = val.toD();
		else if (isMatch(name,"L:KMOK"))    kmmMOK = val.toL();
		else if (isMatch(name,"L:IROT"))  setRotation(val.toL());
		else if (isMatch(name,"F:COFF"))  setFreqOffset(val.toD());
		else return super.set(name,val);
		return 0;
    }
	
    public int get(String name, CoreComponent.Value val)
    {
		if (isMatch(name,"L:DEBUG")) val.fromL(Debug);
		else if (isMatch(name,"F:CVAR")) val.fromF(CVarExpAvg);
		else if (isMatch(name,"F:COFF"))   val.fromF(getCenter());
		else return super.get(name,val);
		return 0;
    }
	
    public int init()
    {
		CVarAlpha   = 0.004f;
		CVarExpAvg  = 0f;
		// A negative pUfMax lets open pick a default limit by modulation.
		pUfMax      = -1.f;
		PCTaps      = 3;
                kmmMOK      = 1;
		flags      = 0;
		return 0;
    }
	
    public int open()
    {
		int mt = ModT;
		// Indices follow the S:MOD item list: 0-3 are NONE, CW, AM and FM. 9 and 10 are 1P4QPSK
		// and 3P4QPSK, and 11 is 1P4DQPSK.
		boolean amf = mt<=3;
		boolean alt = (mt==9 || mt==10);
		boolean rot = (mt==11);
		// Kp 1 for 8PSK and 16PSK doubles both loop gains.
		int Kp = (mt==12 || mt==13) ? 1 : 2;
		int Ko = 1;
			float pllzeta = 0.707f;
			// Second order loop with damping 0.707. For example, PLLBn 0.01 and Kp 2 give
			// theta≈0.00943, d≈1.0134, PLLGi≈1.75e-4 and PLLGp≈0.0132.
			float theta=PLLBn/(pllzeta + 0.25f/pllzeta);
			float d = 1.0f + 2 * pllzeta * theta + theta * theta;
			PLLGi = 4 * theta * theta / (d * Kp * Ko);
			PLLGp = 4 * pllzeta * theta / (d * Kp * Ko);
    	// CVarAlpha 0.004 gives a 250 tap variance average.
    	CVTaps   = (int)(1f/CVarAlpha);
		ncc = new CellCenter(MAXMAPO);
		ncc.setType(mt,amf);
		cvs  = new Filters.Smooth(MAXSMO);
		cvs.setLength(CVTaps);
		cvs.setInitial(1f);
		pes  = new Filters.Smooth(MAXSMO);
		pes.setLength(SmoothErrTaps);
		oes  = new Filters.Smooth(MAXSMO);
		oes.setLength(PCTaps);
		dly  = new CxDelay(MAXSMO);
		// Delaying by half the PCTaps window lines each sample up with the centre of the oes
		// average of its phase error. PCTaps 3 gives 1 sample.
		dly.setLength(PCTaps>>1);
		gsf = Modems.getGridSF(mt);
                cvsf = 0.250f*gsf;
                gsfi = 0.5f/gsf;
		pcor = pUf = 0.f;
		pcy = 0.;
                // Amplitude and frequency modes run open loop: with zero gains pcor stays at pUf.
                pllGp = (amf) ? 0 : PLLGp;
                pllGi = (amf) ? 0 : PLLGi;
		if (pUfMax<0)
		pUfMax = (mt>=7) ? .001 : .02;
		msqm = (mt<=13) ? 1.00f : (mt==15) ? .15f : (mt==16) ? .15f : .25f;
		// The starting extra rotation is in turns: 1/16 for 1P4QPSK and 3/16 for 3P4QPSK.
		prot = (mt==9) ? 0.0625f : (mt==10) ? 0.1875f : 0.0f;

		flags = setBit(flags,1,amf);
		flags = setBit(flags,2,alt);
		flags = setBit(flags,3,rot);

		halo.state = 1;
		return 0;
    }
	
    public int process(CoreComponent.Stream si, CoreComponent.Stream so)
    {
		CoreCommon.CxFloat fi  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat fod = CoreCommon.CxFloat.stk();
		float pEn;
		CoreCommon.CxFloat smp = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat sc  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat scc  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat cc  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat vc  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat vd  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat dp  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat dq  = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat fo  = CoreCommon.CxFloat.stk();
		float pc,perw,cv,perr;
		int foxy;
		float mag,msq;
		float frot,opEn;
		boolean kurok = kmmMOK>0;
		boolean amf = getBit(flags,1);
		boolean alt = getBit(flags,2);
		boolean rot = getBit(flags,3);
		int fox,foy;
		boolean cvaok,magok;
		while (si.rok && so.wok)
		{
			si.rdCF(fi);
			// "frequency error"
			pc = d2f(pcy) + prot;					// rotation angle for this sample
			// extra rotation: advance by 1/8 turn per sample (rot) or alternate its sign (alt)
			prot = (rot) ? fracf(prot+0.125f) : (alt) ? -prot : 0.f;
			// pc is read before this update, and pcor comes from the previous sample. A correction
			// therefore first reaches the rotation two samples after the error that produced it.
			pcy  = frac(pcy - pcor);				// new integrator + loop filter update
			// rotate by pc
			sincoscf(pc,sc);
			// fo is fi times the conjugate of sc, which rotates the sample back by pc.
			fo.x = fi.x*sc.x + fi.y*sc.y;
			fo.y = fi.y*sc.x - fi.x*sc.y;
			msq  = fo.x*fo.x +fo.y*fo.y;
			mag = sqrtf(msq);
			// map to nearest constellation point
			ncc.processLUT(fo.x, fo.y, cc);
			// measure variance relative to the constellation point
			vc.x = (fo.x - cc.x);
			vc.y = (fo.y - cc.y);
			// Errors are scaled by cvsf (0.25*gsf) before squaring, and poll divides by cvsf
			// squared to undo this.
			vd.x = cvsf*vc.x;
			vd.y = cvsf*vc.y;
			// measure mean squared error
			cv   = vd.x*vd.x + vd.y*vd.y;
			cvavg = cvs.process(cv,true);	// long average
			dp.x = cc.x*fo.x + cc.y*fo.y;
			// Both parts get the same divfp2 scaling, so the angle from atan2cf is unchanged.
			dq.x = divfp2(dp.x,1);
			dp.y = cc.y*fo.x - cc.x*fo.y;
			dq.y = divfp2(dp.y,1);
			perr = atan2cf(dq.y,dq.x);
			// In amplitude and frequency modes, magnitude and raw phase error are the output, and
			// no packed word is written.
			if (amf) so.wrCIxy(F2I(mag),F2I(perr));
			// pUf is the loop integrator estimate of the frequency offset
                        cvaok = (cvavg<0.01f);
                        // magok is passed as the valid argument of pes, so samples with msq at or
                        // above msqm are kept out of the phase error average.
                        magok = (msq<msqm);
			pEn = pes.process(perr,magok);
			qual = getPBBS( getPBBS( getPBBS( getPBBS(0,amf),kurok),cvaok),true);
			pUf += pllGi*pEn;						// update the frequency offset estimate
			// This is a proportional plus integral correction. In amf mode both terms are zero.
			pcor = pUf + pllGp*pEn;
			// Include rotation delay
			perw = perr * mag;
			opEn = oes.process(perw,true);
			frot = opEn + divfp2(i2f(irot),4);
			dly.process(fo,fod);
			sincoscf(frot,scc);
			fox   = F2I(fod.x*scc.x - fod.y*scc.y);
			foy   = F2I(fod.y*scc.x + fod.x*scc.y);
			// Packs foy, qual, fox and irot into one word, innermost call first.
			foxy = getPABS( getPBS( getPABS(getPBS(0,foy,15,4),qual,4),fox,15,4),irot,4);
			if (!amf) so.wrL(foxy);	// 32 bit output
		}
        // The limit is checked once per call, not per sample. An estimate beyond pUfMax is set
        // back to 0.
        if (fabs(pUf)>pUfMax) {
            System.out.printf("pUf=%f OoR=%f : Resetting.\n",pUf,pUfMax);
            pUf = 0.0;
        }
		return 0;
    }
	
    public int poll()
    {
		getVars("pUf,cvavg");
		// CVAR is in dB relative to constellation units, floored at -60. For example, cvsf 1 and
		// cvavg 1e-4 give -40.
		CVarExpAvg = fmaxf(-60f,10f*log10f(cvavg/((cvsf*cvsf))));
		return 2;
    }
	
    public int close()
    {
    	if ((halo.vbpr & 0x01)!=0)
    		System.out.printf("IQDDC CVAvg=%f\n",cvavg);
		halo.state = 0;
		return 0;
    }
}
}
