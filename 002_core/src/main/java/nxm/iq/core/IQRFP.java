package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
  * RFP Handling core IQRFP
  *
  * Classes that implement the demodulators
  * that find patterns in the symbol stream.
 **/
public class IQRFP extends CoreFactory {

/********************************************************************************
	Parameters that define RFP demodulation and FEC

	Decoded bits are shifted into output words and a sync word is searched for
	to find the word boundaries.

	FEC error counts are used to validate the lock.

	If no lock is found then different symbol phase rotations are tried
	(default step of 4).
*/

	public static final int FLOW	= 1;
	public static final int	BW		= 32;						// Block width
	public static final int OFEC = 9;
	public static final int COMMA=0x1CE1CEBB;	// Sync word searched for in the output
	public static final int MAXCS    = 12800;	// Check output offset Max

/********************************************************************************
	Java VM Engine - may be used directly

	@Class IQRFP$JVM
*********************************************************************************/
	public static class JVM extends CORE {
		public JVM() {
			setFlow(FLOW);
		}
	}
	
/********************************************************************************
	Native CPU Engine

	@Class IQRFP$CPU
*********************************************************************************/
	public static class CPU extends CoreNative {
		public native long alloc();
		public CPU() {
			setFlow(FLOW);
		}
	};

/********************************************************************************
	Native ICE RAM Engine

	@Class IQRFP$ICE
*********************************************************************************/
	public static class ICE extends CoreNative {
		public native long alloc();
		public ICE() {
			setFlow(FLOW);
		}
	};

/********************************************************************************
	Core Class

	@Class IQRFP$CORE
*********************************************************************************/
	public static class CORE extends Core implements Modefs {
		/*************************************************************************
			Variables
		*************************************************************************/
		public int rfp;
		public int mod;
		public int fec;
		public int upp;
		public int scr;
		public int fmt;
		public int bpd;
		public int out;
		int flgs;
		int bpw;
		int bpwi;
		int bpwo;
		int pr;
		int pradj;
		int irot;
		int qual;
		int flock;
		int lock;
		int ferrs;
		int fbits;
		Modems.IFEC ifec;
		int vflg;
		
		int obits;
		int obuf;
		int ooff;
		int qadjs;
		int cper;
		int ocnt;
/**
	getBER

	Return the current Bit-Error-Rate
*/
		public float getBER() {
			// A rate of 0.5, what random bits would give, is reported until any FEC bits have been
			// counted.
			if (fbits > 0)
				return ((float)ferrs / (float)fbits);
			return (0.5f);
		}
/**
	getIROT

	Return the current phase rotation
*/
		public int getIROT() {
			getVars("pr");
			return(pr);
		}
/*************************************************************************
	init

	Initialise default values
	
	@function int init(CORE)
	
*************************************************************************/
		public int init() {
			rfp		= 0;
			mod		= 7;
			fec		= 0;
			scr		= -1;
			bpw		= 1;
			fmt		= 2;
			return 0;
		}
/*************************************************************************
	set

	Interpret config values

	@function int set(CORE,String,Value)
	@param String name - Value name
	@param String value - Value/reference

*************************************************************************/
		@Override
		public int set(String name, CoreComponent.Value value) {
			if (isMatch(name, "L:DEBUG")) {
			}
			else if (isMatch(name, "S:RFP")) {
				rfp = value.toItem("NONE,ICE,ETH,DVBS,DVBX,GSM");
			}
			else if (isMatch(name, "S:MOD")) {
				mod = value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
			}
			else if (isMatch(name, "S:FEC")) {
				fec = value.toItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
			}
			else if (isMatch(name, "L:UPP")) {
				upp = value.toL();
			}
			else if (isMatch(name, "S:SCR")) {
				scr = value.toItem("NONE,LRS,V35,IES");
			}
			else if (isMatch(name, "S:FMT")) {
				fmt			= value.toItem(",RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3");	// names count from 1
			}
			else if (isMatch(name, "L:OUT")) {
				out			= value.toL();
			}
			else {
				return super.set(name, value);
			}
			return(0);
		}
/*************************************************************************
	get

	@function int get(CORE,String,Value)
	@param String name - Name / reference
	@param Value value - Returned value
*************************************************************************/
		@Override
		public int get(String name, CoreComponent.Value value) {
			if (isMatch(name, "L:IROT")) {
				value.fromL(getIROT());
			}
			else if (isMatch(name, "F:BER")) {
				value.fromF(getBER());
			}
			else {
				return super.get(name, value);
			}
			return(0);
		}
/*************************************************************************
	open

	Process configuration data

	@function int open(CORE)

*************************************************************************/
		public int open() {
			// A negative scr means unset (init stores -1); it then defaults to 1 without FEC and 0
			// with FEC.
			if (scr < 0)
				scr = (fec == 0) ? 1 : 0;
			// fmt 2 is resolved here to 3 when an RFP is selected, otherwise to 1, which turns on
			// raw pass-through via flag bit 0.
			if (fmt == 2)
				fmt = (rfp > 0) ? 3 : 1;
			flgs		= 0;
			flgs		= setBit(flgs, 0, (fmt == 1));
			flgs		= setBit(flgs, 5,		(fmt >= 7));
			flgs		= setBit(flgs, 6,		(fmt >= 5) && (fmt < 7));
			flgs		= setBit(flgs, 9,	(fec != 0));
			if (out == 1)
				flgs	= setBit(flgs, 0, true);
			if (out == 2)
				flgs	= setBit(flgs, 1, true);
			// bpd is the number of bits per decision: 3 for fmt 7 and above, 4 for fmt 5 or 6,
			// otherwise 1.
			bpd			= getBit(flgs, 5) ? 3 :
								  getBit(flgs, 6) ? 4 : 1;
			bpw			= Modems.getBitsPerSym(mod);	// New BPW from fully defined modem
			// Bits handed to the FEC per input word; for example bpw 2 with bpd 4 gives 8, while
			// raw format passes a full 32-bit word.
			bpwi		= (fmt == 1) ? BW : (bpw * bpd);
			bpwo		= (fmt == 1) ? BW : 1;
			if (getBit(flgs, 5))
				vflg |= 0x01;
			if (getBit(flgs, 6))
				vflg |= 0x02;
			if (fec >= 29)
				vflg |= 0x04;
			if (scr > 1)
			  vflg |= 0x08;
			if (getBit(flgs, 9))
				vflg |= 0x10;
			if (rfp > 0)
				vflg |= 0x20;
			if (fmt == 4)
				vflg |= 0x40;
			if (fmt == 6)
				vflg |= 0x40;
			if (fmt == 8)
				vflg |= 0x40;
			// 0x80 is set under the same condition as 0x10.
			if (getBit(flgs, 9))
				vflg |= 0x80;
			ifec			= new Modems.IFEC(OFEC);
			ifec.open(fec, upp, vflg);
			double fecovr = 	ifec.getRatio();
			d2i(bpw / fecovr + 0.9);
			// When bpwo is 32, bpw / bpwo truncates to 0, so the floor of 1 keeps cper positive.
			cper				= imax(1, (bpw / bpwo));	// Create steady output
			ocnt				= 0;
						
			// pradj is the rotation step per retry; pr wraps modulo 16, so a step of 8 tries 2
			// phases, 4 tries 4, 2 tries 8 and 1 tries all 16.
			pradj				=	(mod == 6) ? 8 :
										(mod == 12) ? 2 :
										(mod == 13) ? 1 : 4;
			if ((halo.vbpr&1) != 0)
				System.out.printf("IQRFP rfp=%d fec=%d scr=%d fmt=%d fecrate=%f cper=%d\n", rfp, fec, scr, fmt, fecovr, cper);
			halo.state	= 1;
			return(0);
		}
/*************************************************************************
	process

	Process stream

	@function int process(CORE,Stream si,Stream so)
	@param Stream si - Input stream
	@param Stream so - Output stream

*************************************************************************/
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			boolean	oraw			= getBit(flgs, 0);
			boolean	ogly			= getBit(flgs, 0);
			boolean	opac			= getBit(flgs, 1);
			boolean	iq				= getBit(flgs, 5);
			boolean	biqf			= getBit(flgs, 6);
			boolean	nrpp			= getBit(flgs, 7);
			boolean	nrpx			= getBit(flgs, 8);
			boolean	ufec			= getBit(flgs, 9) || getBit(vflg, 3);
			boolean	ufad			= getBit(vflg, 4);
			boolean	doadj			= false;
			int			lsym			= 0;
			int			riq				= 0;
			int			olen			= 0;
			/*******************************************************************************
				Input not fired and output not full
			*******************************************************************************/
			while (si.rok && so.wok && (!doadj)) {
				// Each input is a status word holding the rotation in bits 3..0 and the quality in
				// bits 19..16; unless raw, a symbol word follows it.
				riq				= si.rdL();
				irot			= getBits(riq, 3, 0);
				qual			= getBits(riq, 19, 16);
				if (oraw)
					so.wrL(riq);
				else
					lsym = si.rdL();
				/*****************************************************************************
					Check if symbol is plausible
				*****************************************************************************/
				if ((irot == pr) && (getBits(qual, 1, 0) == 3)) {
					/*****************************************************************************
						FEC block
					*****************************************************************************/
					if (ufec) {
						int ofec = ifec.process(lsym, bpwi);
						obits	= getBits(ofec, 9, 0);
						// With FEC, decoded bits are dropped until flock exceeds 1, but the bit and
						// error counts below still accumulate; a scrambler alone passes them on.
						olen	= (flock > 1 || !ufad) ? getBits(ofec, 19, 16) : 0;
						fbits	+= getBits(ofec, 19, 16);
						ferrs	+= getBits(ofec, 27, 24);
						// While unlocked, each window of at least 256 counted bits gives a
						// verdict: fewer than 3 errors raises flock, more than 10 lowers it, and 3
						// to 10 leaves it unchanged.
						if (ufad && (flock <= 1) && (fbits >= 0x100)) {
							if (ferrs < 3)
								flock++;
							else if (ferrs > 10)
								flock--;
							if ((halo.vbpr&1) != 0)
								System.out.printf("Um bits=%d errs=%d flock=%d pr=%d qadjs=%d qual=%d\n", fbits, ferrs, flock, pr, qadjs, qual);
							if (flock > 1)
								System.out.printf("FEC lock found at rot=%d after %d adjusts\n", pr, qadjs);
							// Once flock falls below -3, the loop stops and a new phase rotation
							// is tried.
							if (flock < -3) {
								flock	= 0;
								doadj	= true;	// Try the next phase rotation
							}
							// Both counters restart so that each verdict covers a fresh window.
							ferrs		= fbits = 0;
						}
					}
					/*****************************************************************************
						Just glue IQ pairs
					*****************************************************************************/
					else if (!oraw) {
						obits	= lsym;
						olen	= bpw;
					}
				}
				else
					olen			= 0;
				/*****************************************************************************
					Interleave raw IQ words into the output
				*****************************************************************************/
				if (opac && !getBit(ocnt, 0)) {
					// ocnt is also bumped by decoded-word writes, so a raw word is inserted only
					// while the running output count is even.
					so.wrL(riq);
					ocnt++;
				}
				/*****************************************************************************
					Shift decoded bits into the output word
				*****************************************************************************/
				for (; olen > 0; olen--) {
					// With ooff restarting at 1 after a sync, wrap is true at offsets 32, 64 and
					// so on, one per 32-bit word.
					boolean wrap = (getBits(ooff, 4, 0) == 0);
					boolean	comma	= (obuf == COMMA);
					boolean	early	= (ooff >= MAXCS);
					// Words are emitted only once lock exceeds 3, and the sync word itself is
					// never emitted.
					if (wrap && !comma && (lock > 3)) {
						so.wrL(obuf);
						ocnt++;
					}
					obuf	 		= getPBS(getPBS(0, obits, 0, 0), obuf, BW-1, 1);
					// obits advances by bpwo bits per output step.
					obits			= obits >> bpwo;
					// ooff realigns to 1 when the sync word appears while unlocked, or at a word
					// boundary that holds the sync word or lies past MAXCS.
					ooff			= ((comma && (lock <= 0)) || (wrap && (comma || early))) ? 1 : ooff + 1;
					// Going MAXCS bits, 400 words of 32, without a sync at a boundary costs one
					// lock level; without adaptive FEC, losing all lock forces a rotation.
					if (early && wrap) {
						if (lock > 0)
							lock--;
						if (!ufad && (lock == 0))
							doadj	= true;
					}
					else if (comma && wrap && (lock < 7)) {
						// A sync word on a boundary raises lock, capped at 7.
						lock++;
						System.out.printf("Comma Lock=%d off=%d qual=%d\n", lock, ooff, qual);
					}
					else if (comma && !wrap && (lock > 0)) {
						// A sync word seen off a boundary lowers lock.
						lock--;
						System.out.printf("Comma Lock=%d off=%d\n", lock, ooff);
					}
				}
			}
			/*****************************************************************************
				New phase selection
			*****************************************************************************/
			if (doadj) {
				// The mask keeps pr within 0..15; for example 12 + 4 wraps to 0.
				pr				= (pr + pradj) & 0xF;
				// processRepunc runs once per full cycle of rotations, when pr returns to 0.
				if (ufad && (pr == 0))
					ifec.processRepunc();
				qadjs++;
				System.out.printf("Try new phase rot=%d cur=%d\n", pr, irot);
			}
			return(0);
		}
/*************************************************************************
	close

	Tidy up on closure

	@function int close(CORE)

*************************************************************************/
		public int close() {
			if (fec != 0) {
				getVars("ferrs,fbits,qadjs,flock");
				System.out.printf("FEC alg=%d scr=%d adjs=%d errs=%d of bits=%d lock=%d\n", fec, scr, qadjs, ferrs, fbits, flock);
			}
			if (rfp != 0)
				System.out.printf("RFP alg=%d adjs=%d lock=%d\n", rfp, qadjs, lock);
			halo.state	= 0;
			return(0);
		}
	};
}
