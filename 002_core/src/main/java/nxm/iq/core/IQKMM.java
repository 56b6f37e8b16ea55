package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * IQKMM core allocator.
 */
public class IQKMM extends CoreFactory
{
	/**
	 * JVM flow.
	 */
	static public class JVM extends CORE
	{
		public JVM()
		{
		    super();
		    setFlow(CORE.FLOW);
		}
	}
	
	/**
	 * CPU flow.
	 */
	static public class CPU extends CoreNative
	{
	    public native long alloc();
	    
		public CPU()
		{
		    super();
		    setFlow(CORE.FLOW);
		}
	}

	/**
	 * ICE flow.
	 */
	static public class ICE extends CoreNative
	{
	    public native long alloc();
	    
		public ICE()
	    {
		    super();
		    setFlow(CORE.FLOW);
	    }
	}

	/**
	 * The Kurtosis Matched Magnitude core.<br>
	 *
	 * <p>
	 * Accumulates the second and fourth moments of the input magnitude over blocks of BlockSz samples.
	 * From these moments, the expected kurtosis and symbol energy of the selected modulation,
	 * a gain factor (Mfact) is estimated that scales the complex output samples.
	 * </p>
	 */
	static public class CORE extends Core implements Modefs
	{
		public int     ModT;                    // set
		public int     Ignore;                  // set only
		public int     BlockSz, NBlocks;        // set only
		public int     Variant;                 // constellation variant
		public int     Debug;                   // set
		
		public static final int FLOW = 1;
		
		public static final int AUTOLOCAL = 1;
		
		public static final int BW = 64;
		
		float Mfact;
		float kmE2,kmE4;
		private float Ke,Kn,Es;			// kurtosis and symbol energy
		private float invBs,scl2,scl4;	// block parameters
		float sume2,sume4;				// internal accumulators
		int count, blkSz;
		boolean cntovr;
		/**
		 * The model is E2=S+N and E4=Ke*S^2+4*S*N+Kn*N^2 for signal power S and noise power N.
		 * DofX is the discriminant of the quadratic in S, and S is its root. With Kn=2 the linear
		 * term vanishes.
		 */
		public float getMFact()
		{
			// Es of 0 or 1 means no gain estimate, and Mfact is returned unchanged.
			if (Es==0f || Es==1f) return Mfact;
			// kmE2 and kmE4 are block sums, and invBs turns them into means.
			float E2 = kmE2*invBs*scl2;	// scaled to expected variance
			float E4 = kmE4*invBs*scl4;	// scaled to expected variance
			float DofX = E2*E2*(16f-4f*Ke*Kn)+4f*E4*(Ke+Kn-4f);
			// A negative discriminant from noisy moments is floored at 0 so sqrtf stays real.
			if (DofX<0f) DofX = 0f;
			float S = -1f*sqrtf(DofX)/(2f*(Ke+Kn-4f));
			float N = E2-S;
			// Without a positive split the SNR is taken as 25 dB. For example, noiseless 16QAM
			// with E2=1.111 and E4=1.630 gives S≈1.111, N≈0 and so 25 dB.
			float savg = ((N>0f)&&(S>0f)) ? 10f*log10f(S/N) : 25f;	// clip savg
			float mfact = powf(10f,savg/10f);
			// powf underflows to 0 for very negative savg, and the floor keeps 1/mfact finite.
			if (mfact==0.) mfact = 1e-5f;		// clip mfact
			// Total power over expected Es, less the noise share. For example, E2 1.2 with Es
			// 1.111111 at 25 dB gives dfact≈1.077 and Mfact≈0.964. Outside (0.6,1.2) the previous
			// Mfact is kept.
			float dfact = E2/Es - 1f/mfact;
            if (dfact>0.6f && dfact<1.2f) {       // limit guesses of useful inverse Es
            	dfact = sqrtf(dfact);
            	Mfact = 1f/dfact;
            }
            return Mfact;
		}
		
		public int set(String name,CoreComponent.Value val)
		{
			if (isMatch(name,"L:DEBUG"))   Debug = val.toL();
			else if (isMatch(name,"S:MOD"))  ModT = val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
			else if (isMatch(name,"L:VARIANT")) Variant = val.toL();
			else if (isMatch(name,"L:KMBS"))    BlockSz = val.toL();
			else if (isMatch(name,"L:KMNB"))    NBlocks = val.toL();
			else if (isMatch(name,"L:KMIGNORE"))Ignore = val.toL();		
			else return super.set(name,val);
			return 0;
		}
	
		public int get(String name,CoreComponent.Value val)
		{
			if (isMatch(name,"L:DEBUG"))    val.fromL(Debug);
			else if (isMatch(name,"F:MFACT")) val.fromF(getMFact());
			else return super.get(name,val);
			return 0;
		}
	
		public int open()
		{
			int mt = ModT;
			int var = Variant;
			if (mt==9 || mt==10)	mt = 12;		// 1P4QPSK and 3P4QPSK use the 8PSK statistics
			Ke = 0f;
			// Kn 2 is the fourth-moment ratio of complex Gaussian noise.
			Kn = 2f;
			Es = 0f;	// Es of 0 (or 1) keeps Mfact fixed
			if (mt==  6 && var==0) { Ke =  1.f;Es = 1.000000f; }	// BPSK
			if (mt==  7 && var==0) { Ke =  1.f;Es = 1.000000f; }	// QPSK
			if (mt==  8 && var==0) { Ke =  1.f;Es = 1.000000f; }	// OQPSK
			if (mt== 12 && var==0) { Ke =  1.f;Es = 1.000000f; }	// 8PSK
			if (mt== 13 && var==0) { Ke =  1.f;Es = 1.000000f; }	// 16PSK
			if (mt== 14 && var==0) { Ke =  1.f;Es = 1.000000f; }	// 16APSK
			if (mt== 15 && var==0) { Ke =  1.f;Es = 1.000000f; }	// 32APSK
			if (mt== 16 && var==0) { Ke =  1.f;Es = 1.000000f; }	// 64APSK
			if (mt== 18 && var==0) { Ke = 1.320000f;Es = 1.111111f; }	// 16QAM
			if (mt== 19 && var==0) { Ke = 1.310000f;Es = 0.800000f; }	// 32QAM
			if (mt== 20 && var==0) { Ke = 1.380952f;Es = 0.857142f; }	// 64QAM
			if (mt== 21 && var==1) { Ke = 1.339847f;Es = 0.697721f; }	// 128QAM
			if (mt== 21 && var==0) { Ke = 1.342653f;Es = 0.677685f; }	// 128QAM
			if (mt== 22 && var==1) { Ke = 1.398857f;Es = 0.770735f; }	// 256QAM
			if (mt== 22 && var==0) { Ke = 1.395294f;Es = 0.755555f; }	// 256QAM
			// The second assignment leaves Es at 1, so Mfact stays fixed for 512QAM and 1024QAM.
			if (mt== 23 && var==0) { Ke = 1.342653f;Es = 0.755555f; Es = 1.f; }	// 512QAM
			if (mt== 24 && var==0) { Ke = 1.398826f;Es = 0.709677f; Es = 1.f; }	// 1024QAM
			Mfact = 1f;
			sume2 = 0f;
			sume4 = 0f;
			count = 0;
			cntovr = false;
			blkSz = BlockSz;
			invBs = 1f/blkSz;
			float gsf = Modems.getGridSF(mt);
			// The moments are rescaled by scl^2 and scl^4. For example, gsf 4 gives scl≈1.143 and
			// scl2≈1.306.
			float scl = gsf/(gsf-0.5f);
			scl2 = scl*scl;
			scl4 = scl2*scl2;

			halo.state = 1;
			return 0;
		}

		public int process(CoreComponent.Stream si, CoreComponent.Stream so)
		{
			CoreCommon.CxFloat fi  = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fo  = CoreCommon.CxFloat.stk();
			float mag2,mag4;
			// The gain is read once, so a whole call uses one Mfact even if poll changes it.
			float mfact = Mfact;
	
		    // latch the sums of the last complete block
			if (cntovr)
			{
				// The latch runs at the start of the next call, so kmE2 and kmE4 always hold a
				// whole block.
				kmE2  = sume2;
				kmE4  = sume4;
				count = 0;
				cntovr= false;
				sume2 = 0f;
				sume4 = 0f;
			}
			// Stopping at the block boundary keeps each block to exactly blkSz samples, though a
			// block may span several calls.
			while (si.rok && so.wok && !cntovr)
			{
				count++;
				cntovr = (count>=blkSz);
				si.rdCF(fi);
				mag2 = fi.x*fi.x +fi.y*fi.y;
				mag4 = mag2*mag2;
				sume2+=mag2;		// second moment sum
				sume4+=mag4;		// fourth moment sum
				fo.x = fi.x*mfact;
				fo.y = fi.y*mfact;
				so.wrCF(fo);
			}
			return 0;
		}
	
		public int poll()
		{
			getVars("kmE2,kmE4");		// moment sums
	    	getMFact();
			if ((halo.vbpr & 0x01)!=0)
	    		System.out.printf("KMM blkSz=%d E2=%f E4=%f mF=%f\n",blkSz,kmE2,kmE4,Mfact);
			// The new Mfact is pushed to the running flow, which uses it from its next process
			// call.
			putVars("Mfact");
			return 2;
		}
	
		public int close()
		{
			halo.state = 0;
			return 0;
		}
	}
}
