package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
  * Symbol De-mapper
  *
  * Converts IQ samples into hard or soft symbol bits
 **/
public class IQSDF extends CoreFactory {

/********************************************************************************
	Parameters that define the symbol de-mapper
*/
	public static final int FLOW	= 1;
	public static final int	BW		= 32;				// Default width
	public static final int	OLUT	= 5;				// 32x32 LUT
	/**
	 * ILUT is 32 cells per axis and NLUT is 1024 entries.
	 */
	public static final int	ILUT	= (1<<OLUT);
	public static final int	NLUT	= ILUT * ILUT;
	public static final int	MAXSYM= 1024;		// Max constellation points

/********************************************************************************
	Java VM Engine - may be used directly
*/
	public static class JVM extends CORE {
		public JVM() {
			setFlow(FLOW);
		}
	};
	
/********************************************************************************
	Native CPU Engine
*/
	public static class CPU extends CoreNative {
		public native long alloc();
		public CPU() {
			setFlow(FLOW);
		}
	};

/********************************************************************************
	Native ICE RAM Engine
*/
	public static class ICE extends CoreNative {
		public native long alloc();
		public ICE() {
			setFlow(FLOW);
		}
	};

/********************************************************************************
	Core
*/
	public static class CORE extends Core implements Modefs {
		/*************************************************************************
			Variables
		*************************************************************************/
		public int mod;
		public int fmt;
		public int map;
		public int nper;
		public int bpw;
		public double midx;
		private int nc;
		private float cx[];
		private float cy[];
		int lut[];
		int flgs;
		int cper;
		int foxy;
		boolean phiq;
/**
	Return the distance between given point and given symbol co-ordinate
*/
		public float getDist(float x, float y, int ic) {
			float dx = x - cx[ic];
			float dy = y - cy[ic];
			return (sqrtf(dx * dx + dy * dy));
		}
/**
	SLOW Mapper returning the nearest symbol, or 3 or 4 bit soft decisions per bit
*/
		public int logcalc(float x, float y) {
			int sym	= 0;
			int sds	= 0;
			// If no constellation point lies nearer than 2.0, the symbol stays 0.
			float dmin= 2.0f;
			boolean	s3	= getBit(flgs, 5);
			boolean	s4	= getBit(flgs, 6);
			for (int i = 0; i < nc; i++) {
				float d	= getDist(x, y, i);
				if (d < dmin) {
					sym	= i;
					dmin	= d;
				}
			}
			if (s3 || s4) {
				float d = getDist(x, y, sym);
				for (int i = 0; i < bpw; i++) {
					int		bit		= (sym >> i) & 0x01;
					// This is the symbol index with bit i flipped. It stays within cx and cy only
					// because nc is 1 << bpw.
					int 	symfb	= sym ^ (1 << i);
					float dfb	= getDist(x, y, symfb);
					// conf is 0 at the chosen point and 0.5 when both points are equidistant; for
					// example d 0.1 and dfb 0.3 give 0.25, so sd is 4, or 11 when the bit is 1.
					float conf	= d / (d + dfb);
					int		sd		= imin(15, f2i(conf * 16.0f));
					sd	= (bit == 1) ? 15-sd : sd;
					if (s4) {
						sds |= (sd << (i * 4));
					}
					if (s3) {
						// The 3-bit form drops the lowest bit of the 4-bit decision and packs 3
						// bits per symbol bit.
						sd>>= 1;
						sds |= (sd << (i * 3));
					}
				}
				return(sds);
			}
			return(sym);
		}
/**
	Make LUT
*/
		public void makeLUT() {
			int ilut = 0;
			float dxy= 2.0f / (float)ILUT;
			for (int iy = 0; iy < ILUT; iy++) {
				// Cell centres run from -0.96875 to 0.96875 in steps of 0.0625, and entries are
				// stored row-major as iy * 32 + ix.
				float y = -1.0f + ((float)iy + 0.5f) * dxy;
				for (int ix = 0; ix < ILUT; ix++) {
					float x = -1.0f + ((float)ix + 0.5f) * dxy;
					lut[ilut++] = logcalc(x, y);
				}
			}
		}
/*************************************************************************
	init

	Initialise default values
	
	@function int init(CORE)
	
*************************************************************************/
		public int init() {
			mod		= 0;
			midx	= 1.0;
			map		= 2;
			nper	= 2;
			bpw		= BW;
			fmt		= 1;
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
			if (isMatch(name, "L:DEBUG") || isMatch(name, "L:EXTRAGRID")) {
			}
			else if (isMatch(name, "S:MOD")) {
				mod = value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
			}
			else if (isMatch(name, "S:MAP")) {
				map = value.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
			}
			else if (isMatch(name, "S:FMT")) {
				fmt = value.toItem(",RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3");	// names count from 1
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
			if (isMatch(name, "L:DEBUG")) {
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
			// The LUT is rebuilt on every open from the current mod, map and fmt.
			lut			= new	int[NLUT];
			cx			= new	float[MAXSYM];
			cy			= new	float[MAXSYM];
			// nc = 1 << bpw must not exceed MAXSYM, the length of cx and cy.
			bpw			= Modems.getSymbolMap(mod, map, 1.0, midx, nper, cx, cy);
			nc			= 1 << bpw;
			if (fmt == 2)
				fmt = 3;
			flgs		= 0;
			flgs		= setBit(flgs, 0,(fmt == 1));
			flgs		= setBit(flgs, 1,(mod <= 3));
			flgs		= setBit(flgs, 2,(mod == 3));
			flgs		= setBit(flgs, 4,	 (mod == 8));
			flgs		= setBit(flgs, 5,		(fmt >= 7));
			flgs		= setBit(flgs, 6,		(fmt >= 5) && (fmt < 7));
			// cper is 1 for raw flow and 2 otherwise, matching the two words written per sample in
			// the LUT path.
			cper		= getBit(flgs, 0) ? 1 : 2;
			makeLUT();
			if ((halo.vbpr&1) != 0)
				System.out.printf("IQSDF mod=%d map=%d fmt=%d\n", mod, map, fmt);			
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
			CoreCommon.CxShort	fi			= CoreCommon.CxShort.stk();
			boolean		raw					= getBit(flgs, 0)  ||
																getBit(flgs, 1);
			boolean		pkiq				= getBit(flgs, 1);
			boolean		swap				= getBit(flgs, 2);
			boolean		biqf				= getBit(flgs, 4);
			boolean		s3					= getBit(flgs, 5);
			boolean		s4					= getBit(flgs, 6);
			int				fx				= 0;
			int				fy				= 0;
			/*******************************************************************************
				Input not fired and output not full
			*******************************************************************************/
			while (si.rok && so.wok) {
				si.rdCI(fi);
				fx						= fi.x;
				fy						= fi.y;
				// Without pkiq each word packs y and x at 16 bits each; with pkiq one component is
				// added per sample onto the previous foxy, with swap choosing y over x.
				foxy					= !pkiq ? getPABS (getPABS(0, fy, 16), fx, 16) :
																	 swap ? getPBS(getPABS(0, fy, 16),foxy, BW-1, 16) : 
																					getPBS(getPABS(0, fx, 16),foxy, BW-1, 16);
				/*****************************************************************************
					IQ flow - just glue pairs
				*****************************************************************************/
				if (raw) {
					// In packed mode phiq alternates, so only every second sample writes a
					// completed word.
					if (!pkiq || phiq)
						so.wrL(foxy);
					phiq	= !phiq;
				}
				/*****************************************************************************
					Use LUT to symbolize
				*****************************************************************************/
				else {
					// Bits 15..11 of y and x give the 5-bit row and column; for example x = y = 0
					// gives index 0x210, which is row 16 and column 16, centred at (0.03125,
					// 0.03125).
					int ilut			= getPBS(getPBS(0, fy, 15, 11),fx, 15, 11) ^ 0x210;	// Offset signed indices into the LUT range
					int lsym			= lut[ilut];
					so.wrL(foxy);
					// Each sample in the LUT path yields two words: the packed IQ, then the
					// decision.
					so.wrL(lsym);
				}
			}
			return(0);
		}
/*************************************************************************
	close

	Tidy up on closure

	@function int close(CORE)

*************************************************************************/
		public int close() {
			halo.state	= 0;
			return(0);
		}
	};
}
