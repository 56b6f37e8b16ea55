package nxm.iq.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Stream data agc
public class IQAGC extends CoreFactory {
       
	// Specification
	public static final int FLOW = 1;    // Flow: 0:NC 1:C->C 2:C->NC 3:NC->NC 
	public static final int PIPE = -1;   // Operator pipelining
	public static final int SIBW = 32;   // Stream input bitwidth
	public static final int BW   = 64;   // Integer bitwidth
	
	// Java VM-Calc Core
	public static class JVM extends CORE {    
		public JVM() { 
			setFlow(FLOW); 
		} 
	}
	
	// Native CPU-Calc Core
	public static class CPU extends CoreNative {   
		public native long alloc();  
		public CPU() { 
			setFlow(FLOW); 
		} 
	}
	
	// ICE-Calc Core
	public static class ICE extends CoreNative {   
		public native long alloc();  
		public ICE() { 
			setFlow(FLOW); 
		} 
	}
	
	// Core Engine
	public static class CORE extends Core {		
		// Operation variables
		public float Alpha;          // Low Pass Filter Time Constant
		public float OutlFact;       // Outlier Clamp Factor
		public float OutlMFact;      // (unsupported)
		public float MaxFactor;      // Max allowed adaptation exponential
		public float MinFactor;      // Min allowed adapbtion exponential
		public int   BAvgSz;         // Block averaging size
		public int   BAvgSS;         // (unsupported)
		public int   Debug;          // Debug level
		// Operation constants
		public static final float RANGES[]  = {0.5f, 0.9f, 0.99f, 1.01f, 1.1f, 2.0f, 5.0f};
		public static final float ADJUSTS[] = {1.99f,1.11f, 1.001f,1.0f,  .999f,.9f,  .5f};		
		// VarDec (Declarations)
		float AMDes;      // Desired average magnitude
		int blkAvgSz;
		float blkSum;
		float factor;     // Adaptation (live) 
		float maxfact;    // Adaptation ceiling, lowered by throttle()
		float facAdj;     // Branch wrk var
		int   count;
		int   p2div;
		boolean cntovr;
		boolean blkOk;
		boolean finit;
		float franges[];
		float fadjusts[];

		// Initial setup
		public int init() {
			Alpha      = 1e-4f;
			OutlFact   = 2.5f;
			OutlMFact  = 1.2f;		
			BAvgSz     = -1;
			BAvgSS     = -1;
			AMDes      = 0.707f;
			MaxFactor  =  64.0f;
			MinFactor  =   0.5f;
			finit      = false;
			return 0;		
		}
		
		// Throttle exponential rate
		public void throttle(int onoff) {
			// Throttling lowers the gain ceiling to MinFactor; maxfact is used only as the upper
			// clamp on factor in process().
			maxfact = onoff > 0 ? MinFactor : MaxFactor; 
			putVars("maxfact"); // Copy to native mode
		}
		
		// Set operation
		public int set(String key, CoreComponent.Value value) {
			if( isMatch(key, "L:DEBUG") ) {
				Debug = value.toL();
			} else if( isMatch(key, "F:ALPHA") ) {
				Alpha = value.toF();
			} else if( isMatch(key, "F:AMDES") ) {
				AMDes = value.toF();
			} else if( isMatch(key, "F:OUTLFACT") ) {
				OutlFact = value.toF();
			} else if( isMatch(key, "F:OUTLMFACT") ) {
				OutlMFact = value.toF();
			} else if( isMatch(key, "F:MAXFACTOR") ) {
				MaxFactor = value.toF();
			} else if( isMatch(key, "F:MINFACTOR") ) {
				MinFactor = value.toF();
			} else if( isMatch(key, "L:BAVGSZ") ) {
				BAvgSz = value.toL();
			} else if( isMatch(key, "L:BAVGSS") ) {
				BAvgSS = value.toL();
			} else if( isMatch(key, "L:FASTINIT") ) {
				finit = value.toL() > 0;
			}	else {
				return super.set(key, value);
			}		
			return 0;
		}

		// Get operation
		public int get(String key, CoreComponent.Value value) {
			if( isMatch(key, "L:DEBUG") ) {
				value.fromL(Debug);
			} else if( isMatch(key, "F:ALPHA") ) {
				value.fromF(Alpha);
			} else if( isMatch(key, "F:AMDES") ) {
				value.fromF(AMDes);
			} else if( isMatch(key, "F:OUTLFACT") ) {
				value.fromF(OutlFact);
			} else if( isMatch(key, "F:OUTLMFACT") ) {
				value.fromF(OutlMFact);
			} else if( isMatch(key, "L:BAVGSZ") ) {
				value.fromL(BAvgSz);
			} else if( isMatch(key, "L:BAVGSS") ) {
				value.fromL(BAvgSS);
			} else {
				return super.get(key, value);
			}		
			return 0;
		}

		// Open: size the averaging block and set adaptation ranges
		public int open() {
			// Block length defaults to 1/Alpha samples (1e-4 gives 10000), and a positive BAvgSz
			// overrides it. p2div and blkAvgSz both come from this length, and process() divides
			// the block sum by p2div.
			blkAvgSz = d2i(1.0f / Alpha);
			if (BAvgSz > 0) {
				blkAvgSz = BAvgSz;
			}
			p2div = pow2ge(blkAvgSz);
			blkAvgSz = power2ge(blkAvgSz);
			blkOk = false;
			cntovr = false;
			count = 0;
			blkSum = 0;
			factor = 1.0f;
			maxfact = MaxFactor;
			facAdj = 1.0f;
			// Ranges for 1st order adaptation
			franges  = new float[7]; 
			fadjusts = new float[7]; 
			for (int i = 0; i < 7; i++) {
				// Band edges scale with AMDes; at 0.707 they are about 0.354, 0.636, 0.700, 0.714,
				// 0.778, 1.414 and 3.535.
				franges[i]  = RANGES[i] * AMDes;
				fadjusts[i] = ADJUSTS[i];
			}
			halo.state = 1;
			return 0;
		}
		
		// Non-linear adaptive gain
		public int
		process(CoreComponent.Stream si, CoreComponent.Stream so) {
			CoreCommon.CxFloat fi = CoreCommon.CxFloat.stk();	// Complex Float In
			CoreCommon.CxFloat fo = CoreCommon.CxFloat.stk();	// Complex Float Out
			CoreCommon.CxFloat fb = CoreCommon.CxFloat.stk();	// Complex Float
			CoreCommon.CxFloat fc = CoreCommon.CxFloat.stk();	// Complex Float
			float ftmp1, ftmp2;
			// A block filled in the previous call is evaluated before any new samples, so a new
			// gain applies from this call on.
			if (cntovr) {
				// Compute adaptation
				int ii0 = 0;
				float blkAvg = divfp2(blkSum, p2div);
				float blkAvgInv = invf(blkAvg);
				// Scanning down leaves the lowest band whose edge exceeds blkAvg. Example:
				// blkAvg=0.5 with AMDes=0.707 gives ii0=1 and facAdj=1.11. At or above every edge,
				// facAdj keeps its last value and ii0 stays 0.
				for (int ii = 6; ii >= 0; ii--) {
					if (blkAvg < franges[ii]) {
						facAdj = fadjusts[ii];
						ii0 = ii;
					}
				}
				// Output opens only when a block lands in band 3 (0.99 to 1.01 of AMDes), then
				// stays open while blocks stay in bands 1 to 5; fast init opens it at once.
				blkOk = finit ? true :
				    blkOk ? (ii0 >= 1 && ii0 <= 5) :
				    (ii0 == 3);
				ftmp1 = blkAvgInv * AMDes;
				ftmp2 = factor * facAdj;
				// Fast init sets factor straight to AMDes/blkAvg for one block; later blocks scale
				// factor by facAdj, capped at maxfact.
				factor = finit ? ftmp1 :
				    ftmp2 > maxfact ? maxfact : ftmp2;
				cntovr = false;
				count = 0;
				blkSum = 0;
				finit = false;
			}
			// At most one block per call, since the loop stops when count reaches blkAvgSz.
			while (si.rok && so.wok && !cntovr) {
				count = count + 1;
				cntovr = count >= blkAvgSz;
				// Pull si and push so 
				si.rdCIF(fi);
				fo.x = factor * fi.x;
				fo.y = factor * fi.y;
				// Clipping at 1.5 bounds both the output and the magnitude added to blkSum.
				fb.x = sclipf(fo.x, 1.5f);
				fb.y = sclipf(fo.y, 1.5f);
				fc.x = fb.x * fb.x;
				fc.y = fb.y * fb.y;
				float msq = fc.x + fc.y;
				float mag = sqrtf(msq);
				blkSum += mag;
				// Samples are read and measured even while output is closed, so input drains and
				// that data is dropped.
				if (blkOk) {
					so.wrCF(fb);
				}
			}
			return 0;
		}
		
		// Close up shop
		public int close() {		
			halo.state = 0;
			return 0;
		}
		
	}  // Class CORE
	
}
