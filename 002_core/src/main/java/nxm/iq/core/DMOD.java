package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Demodulator chain
public class DMOD extends CoreFactory {
	
	// Specification
	public static final int FLOW = 1;    // Flow: 0:NC 1:C->C 2:C->NC 3:NC->NC
	public static final int SIBW = 32;   // Stream input bitwidth
	public static final int SOBW = 32;   // Stream output bitwidth
	public static final int BW   = 64;   // Integer bitwidth
	public static final int DW   = 32;   // Float real-imag bitwidth (32 || 64)
	public static final int MC   = 1;    // Multi-Core level
	public static final int IKR  = 8;    // Inner kernel calc rate, samples per clock
	public static final int SSZ  = 256;  // Stream buffer size, total complex samples
	public static final double FCLK = 160e6;  // Nominal clock in Hertz
	public static final int PTAP = 8;    // Putative TAPS. Set this so expected operating point < FCLK
      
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
	public static class CORE extends Core implements Modefs {		
		public float minCV;
		public float lastCV;
		public double fS;     // Input signal rate
		public double fSym;   // Output symbol rate
		// Sub-modules
		IQAGC.CORE agc;
		IQSSR.CORE ssr;
		IQMMA.CORE mma;
		IQKMM.CORE kmm;
		IQDDC.CORE ddc;
		IQSDF.CORE sdf;
		IQRFP.CORE rfp;		
		// Internal streams
		CoreComponent.Stream sa, sb, sc, sd, se, sf;
		
		public void setModType(String mt) { 
			String fn = String.format("nxm.iq.tbl.dmcfg_%s.tbl", mt.toLowerCase());    
			super.setKeyFile(fn, false); 
		}
		
		public void checkRates() {
			// Total equalizer taps across the input samples per symbol. Example: eqTaps=16 and
			// eqInSps=2 give 32 taps and npass=4; at symRate=80e6 nper=2, so the taps are cut to
			// 2*8/2=8.
			int ntaps = mma.eqTaps * mma.eqInSps;
			int npass = (ntaps + PTAP - 1) / PTAP;  // How many pass clocks to align 1 symbol?
			int nper  = d2i(FCLK / ssr.symRate);    // How many clocks per symbol at nominal case?
			if( (halo.vbpr & 1) != 0 ) System.out.printf("Fsym=%f sps=%d taps=%d npass=%d nper=%d\n", 
					ssr.symRate, mma.eqInSps, mma.eqTaps, npass, nper);
			if( (npass & 1) != 0 ) npass++;    // Round up so npass is always even
			// This steps down by one only once, whatever the remainder.
			if( (nper % mma.eqInSps) != 0 ) { nper--;  }  // Step down when not a multiple of inSps
			if( npass > nper && ssr.symRate <= FCLK ) {  // Skip if rate > Clk
				ntaps = nper * PTAP / mma.eqInSps;       // Calculate what TAPS this would allow
				// ntaps is 0 when nper*PTAP is below eqInSps; it then falls back to PTAP taps and
				// warns that the rate cannot be met.
				if( ntaps == 0 ) {
					ntaps = PTAP;
					System.out.printf("Warn: Not enough clocks at FCLK=%f to run realtime at FSYM=%f\n", FCLK, ssr.symRate);   
				}
				System.out.printf("Taps limitied to eqTaps=%d at Fsym=%f sps=%d\n", ntaps, 
						ssr.symRate, mma.eqInSps);
				// Only this path changes the tap count; when the taps fit, mma keeps its
				// configured eqTaps.
				mma.setEqTaps(ntaps);				
			}
		}

		/**
		 * fSym is 0 until FSYM is set, so this returns 0 until then.
		 */
		public float getCenter() {
			return d2f(ddc.getCenter() * fSym);
		}
		
		// Set operation
		public int set(String key, CoreComponent.Value value) {
			int stat = 0;
			// With the IQ prefix, MOD goes to five sub-modules (not agc or ssr) and loads no key
			// file; any other key is dispatched again with the prefix stripped.
			if( isSubMatch(key, "IQ") ) {   // Global IQ value
				key = subKey(key);
				if( isMatch(key, "MOD") ) {
					mma.set(key, value);
					kmm.set(key, value);
					ddc.set(key, value);
					sdf.set(key, value);
					rfp.set(key, value);
				} else {
					stat = set(key, value);
				}
			} else if( isSubMatch(key, "AGC") ) {
				stat = agc.set( subKey(key), value);
			} else if( isSubMatch(key, "SSR") ) {
				stat = ssr.set( subKey(key), value);
			} else if( isSubMatch(key, "MMA") ) {
				stat = mma.set( subKey(key), value);
			} else if( isSubMatch(key, "KMM") ) {
				stat = kmm.set( subKey(key), value);
			} else if( isSubMatch(key, "DDC") ) {
				stat = ddc.set( subKey(key), value);
			} else if( isSubMatch(key, "SDF") ) {
				stat = sdf.set( subKey(key), value);
			} else if( isSubMatch(key, "RFP") ) {
				stat = rfp.set( subKey(key), value);
			} else if( isMatch(key, "MOD") ) {
				// A bare MOD loads a table named from the lowercased type, e.g. "QPSK" gives
				// nxm.iq.tbl.dmcfg_qpsk.tbl.
				setModType(value.toS());
			} else if( isMatch(key, "MAP") ) {
				// Bare keys forwarded to one sub-module drop its status, so these branches return
				// 0.
				sdf.set(key, value);
			} else if( isMatch(key, "FEC") ) {
				rfp.set(key, value);
			} else if( isMatch(key, "UPP") ) {
				rfp.set(key, value);
			} else if( isMatch(key, "RFP") ) {
				rfp.set(key, value);
			} else if( isMatch(key, "SCR") ) {
				rfp.set(key, value);
			} else if( isMatch(key, "INFS") ) {
				// INFS and FS are aliases that set the same rate.
				ssr.set(key, value); fS = value.toD();     // Input signal rate
			} else if( isMatch(key, "FS") ) {
				ssr.set(key, value); fS = value.toD();     // Input signal rate
			} else if( isMatch(key, "FSYM") ) {
				ssr.set(key, value); fSym = value.toD();   // Output symbol rate
			} else if( isMatch(key, "FMT") ) {
				sdf.set(key, value); rfp.set(key, value);
			} else if( isMatch(key, "MINCV") ) {
				minCV = value.toF();
			} else if( isMatch(key, "COFF") ) {
				ddc.setFreqOffset(value.toD()/fSym);  // In Hz, as get reports it
			} else if( isMatch(key, "TAPS") ) {
				// A tap count set here can still be lowered by checkRates when open runs.
				mma.setEqTaps(value.toL());
			} else if( isMatch(key, "DEBUG") ) {
				// Accepted and ignored
			} else {
				stat = super.set(key, value);
			}
			return stat;
		}
		
		// Get operation
		public int get(String key, CoreComponent.Value value) {
			int stat = 0;
			// Bare status keys are tested before the prefixed forms, and each goes to the one
			// sub-module that owns it.
			if( isMatch(key, "CVAR") ) {
				stat = ddc.get(key, value);
			} else if( isMatch(key, "COST") ) {
				stat = mma.get(key, value);
			} else if( isMatch(key, "DISP") ) {
				stat = mma.get(key, value);
			} else if( isMatch(key, "SPIN") ) {
				stat = mma.get(key, value);
			} else if( isMatch(key, "COFF") ) {
				value.fromF( getCenter() );  // Gets ddc freq offset scaled by symbol rate
			} else if( isMatch(key, "MFACT") ) {
				stat = kmm.get(key, value);
			} else if( isSubMatch(key, "IQ") ) {
				stat = get( subKey(key), value);
			} else if( isSubMatch(key, "AGC") ) {
				stat = agc.get( subKey(key), value);
			} else if( isSubMatch(key, "SSR") ) {
				stat = ssr.get( subKey(key), value);
			} else if( isSubMatch(key, "MMA") ) {
				stat = mma.get( subKey(key), value);
			} else if( isSubMatch(key, "KMM") ) {
				stat = kmm.get( subKey(key), value);
			} else if( isSubMatch(key, "DDC") ) {
				stat = ddc.get( subKey(key), value);
			} else if( isSubMatch(key, "SDF") ) {
				stat = sdf.get( subKey(key), value);
			} else if( isSubMatch(key, "RFP") ) {
				stat = rfp.get( subKey(key), value);
			} else {
				stat = super.get(key, value);
			}
			return stat;
		}
				
		// Instantiate sub-modules (sub-module ids 1..7)
		public int init() {
			agc = new IQAGC.CORE(); agc.initSub( 1, halo);
			ssr = new IQSSR.CORE(); ssr.initSub( 2, halo);
			mma = new IQMMA.CORE(); mma.initSub( 3, halo);
			kmm = new IQKMM.CORE(); kmm.initSub( 4, halo);
			ddc = new IQDDC.CORE(); ddc.initSub( 5, halo);
			sdf = new IQSDF.CORE(); sdf.initSub( 6, halo);
			rfp = new IQRFP.CORE(); rfp.initSub( 7, halo);
			minCV = -20; lastCV = 0;
			return 0;
		}
		
		// Open sub-modules
		public int open() {
			// checkRates runs before mma.open so any tap limit it sets is in place when mma opens.
			checkRates();
			agc.open();
			ssr.open();
			mma.open();
			kmm.open();
			ddc.open();			
			sdf.open();
			rfp.open();
			// Allocate internal streams at BW
			sa = new CoreComponent.Stream(SSZ, BW, BW);
			sb = new CoreComponent.Stream(SSZ, BW, BW);
			sc = new CoreComponent.Stream(SSZ, BW, BW);
			sd = new CoreComponent.Stream(SSZ, BW, BW);
			// Allocate final streams at SIBW/SOBW
			se = new CoreComponent.Stream(SSZ, SIBW, SOBW);
			sf = new CoreComponent.Stream(SSZ, SIBW, SOBW);
			halo.state = 1;
			return 0;
		}
		
		// Demodulation FLOW
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			// Each pass runs every stage once, in chain order, while si has data and so has room.
			while( si.rok && so.wok ) {
				// Sub-module connections
				agc.process(si, sa);   // Prefilter AGC
				ssr.process(sa, sb);   // Symbol Sync Rcvr (Timing Recovery PLL + Interpolator)
				mma.process(sb, sc);   // Multi-Modulus Adaptive Equalizer
				kmm.process(sc, sd);   // Kernal Modulus Maximizer (FreqEst + Caryer Recovery)
				ddc.process(sd, se);   // Down-convertor (Coarse Frequency Offset Correction)
				sdf.process(se, sf);   // Symbol De-Framer
				rfp.process(sf, so);
				// The phase reaches ddc on the next pass, so this feedback lags by one pass.
				ddc.irot = rfp.pr;     // Feed rfp phase back to ddc
			}
			return 0;
		}
		
		// Close sub-modules
		public int close() {
			agc.close();
			ssr.close();
			mma.close();
			kmm.close();
			ddc.close();		
			sdf.close();
			rfp.close();
			halo.state = 0;
			return 0;
		}
		
		// Poll sub-modules and restart tracking when decision variance worsens
		public int poll() {
			int status = 0;
			// Sub-module poll statuses are summed into one result.
			status += mma.poll();
			status += kmm.poll();
			status += ddc.poll();
			// Restart only when the variance is above minCV (-20 by default), worse than the last
			// kept reading, and the equalizer is active.
			if( ddc.CVarExpAvg > minCV && ddc.CVarExpAvg > lastCV && mma.getEq() > 0 ) {
				if( (halo.vbpr & 1) != 0 ) System.out.printf("Reset SSR/MMA/DDC modules CV=%f lCV=%f\n", ddc.CVarExpAvg, lastCV);
				// Throttle AGC while SSR/MMA/DDC restart
				agc.throttle(1);
				ssr.resetPLL();
				mma.restartEq();
				ddc.setFreqOffset(0);
				agc.throttle(0);
			}
			// Readings at or below -60 do not replace lastCV, so the reset test compares against
			// the last reading above that floor.
			if( ddc.CVarExpAvg > -60 ) lastCV = ddc.CVarExpAvg;
			return status;
		} 
		
	}  // Class CORE

}
