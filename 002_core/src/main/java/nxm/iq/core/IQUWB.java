/*
 * Implements a demodulator for inputs with fewer than two samples per symbol. CORE reads complex
 * samples two at a time, removes a carrier offset with a phase accumulator and scales the samples
 * with a stepped AGC. On each symbol-phase wrap it interpolates seven points with two polyphase
 * filters. Four of those points feed an eight-tap complex equalizer whose outputs are written out,
 * while the others drive timing, phase and cluster-variance estimates looked up in CellCenter
 * tables built from the modulation's constellation. init and set supply parameters, open sizes and
 * primes every buffer and table before process runs, and poll reads state back to report CVar,
 * lock and frequency correction.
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

public class IQUWB extends CoreFactory
{

	public static final int FLOW	= 1;	//Datapath Flow
	public static final int PIPE	= -1;	//Max Pipe Depth
	public static final int SPS	   = 2;	//Max Samps Per Sym ( up to 32)

	public static final int ONP	= 1;	//Min Datapath Width (max is getNP())

	public static final int NP	= 2;	//Datapath Width actual (getNP())


	public static final int NPM = ONP; 	//Math datapath (note no math units here, and input
											//expander is built into template math)

	public static final int BW	= 64;	//Base datpath width
	public static final int NPS	= 4;	//Oversampled Preamp Depth (input taps)
	public static final int NPMS = 2;	//Oversampled Ctrl/Eq Length in NPM Words

	public static final int NPS1 = NPS+1;

	public static final int NPX	= 7;		//Eq output words inc phase/amp errors

	public static final int OTAP	= 4;	//LUT order
	public static final int RTAP	= 16;	//Filter taps at out rate

	public static final int OFILT	= 5;	//RX filt rom order;
	public static final int FILT	= 32;	//RX filort Ntap at oversamp
	public static final int OATAP	= 3; 	//LUT Addr order
	/**
	 * NATAP taps fill the 1<<OATAP slots of the bftx, bfty, cftx and cfty arrays that open
	 * allocates.
	 */
	public static final int NATAP	= 8; 	//LUT Addr order per pf
	public static final int NATAPC	= NATAP/2;
	public static final int NATAPX	= 12; //Atap x constellation points
	public static final int MAXASMO		= 8;	//Max len AGC smoother
	public static final int MAXSMO			= 10;	//Max len Err smoother
	public static final int MAXMAPO			= 10;	//Max BPSKMAP len

	public static final int DGI 	= 20;	//DGMAX
	public static final int DGP 	= 9;	//DGMAXP
	public static final int DGB 	= 10;	//DGMAXB
	public static final int DGF 	= 16;	//DGMAXF
	public static final int MUSHF	= 8;	//Eq Mu scale 2^MUSHF = 256;

//One Processing core)
	public static class JVM extends CORE
	{
		public JVM()
		{
			setFlow(FLOW);
		}
	}

	/**
	 * CPU and ICE differ from JVM only in declaring a native alloc; all three set FLOW in their
	 * constructors.
	 */
	public static class CPU extends CoreNative
	{
		public native long alloc();

		public CPU()
		{
			setFlow(FLOW);
		}
	}

	public static class ICE extends CoreNative
	{
		public native long alloc();

		public ICE()
		{
			setFlow(FLOW);
		}
	}

//Look up a result associated with a specific lut address
	public static class LookupState extends CoreFactory.TypeDef
	{
		//Result, Quantization, distortion measure
			float	cv;
			float	cvm;
			float	cvp;

	}

//For a given modulation and lookup order, create lookup table of given constellation points
	public static class CellCenter extends CoreComponent implements Modefs
	{

		//Static parameters
			int		OLUT;	//LUT Order
			int		ILUT;
			int		NLUT;
			int		NCELL;
			/**
			 * Count of constellation points held in xc and yc; setType sets it to a power of two
			 * taken from the symbol map.
			 */
			int		nc;
			float[]	xc,yc;

		//Dynamic Parameters
		//Internal Registers/Variables
		int 	olutm1, lutmsk, ilutv, ilutu, ilutw, ilutp, ilutr, ilutf;

		//Memories
			float[]	xlut, ylut;		//X and y cordinates in -1,1 of border kern to point
			float[]	celut;			//Cvar lut X point
			float[]	pelut;			//Phase error lut from decision boundaries
			float[]	relut;			//Cvar distortion for r^2
			float[]	celut1;			//Cvar lut X point diff
			float[]	celut2;			//Cvar lut Y point diff
			float[]	felut;			//Cvar lut frequency error

		 /**
		  * With the ORDER of 10 that CORE passes, OLUT is 5, giving a 32 by 32 grid (ILUT) and
		  * 1024-entry tables (NLUT); the 5-bit index fields in the processLUT methods assume that
		  * size.
		  */
		 public CellCenter(int ORDER)
		 {
			OLUT	= ORDER/2;
			ILUT	= 1<<OLUT;
			NLUT	= 1<<ORDER;

			NCELL	= 1024;

			olutm1	= OLUT-1;
			lutmsk 	= NLUT-1;

			xlut	= new float[NLUT];
			ylut	= new float[NLUT];
			pelut	= new float[NLUT];
			celut	= new float[NLUT];
			relut	= new float[NLUT];		//r^2
			celut1	= new float[NLUT];
			celut2	= new float[NLUT];
			felut	= new float[NLUT];
		}

		//Return symbold index and x,y locations closest to given point
		public int getClosest(float x, float y, CxFloat c)
		{
			// The search starts at distance 1.0, so only points within 1.0 of (x, y) can win; if
			// none is that close, point 0 is returned. On equal distance the later point wins,
			// because only a strictly greater distance is skipped.
			int 	icell=0;
			float 	idist=1.0f;

			for(int i=0;i<nc;i++)
			{
				float	xd=	x-xc[i];
				float	yd=	y-yc[i];
				float	dist = sqrtf(xd*xd+yd*yd);
				if (dist>idist)
					continue;

				icell=i;
				idist=dist;
			}

			c.x	= xc[icell];
			c.y	= yc[icell];
			return(icell);
		}
		//Return radius closest to given point
		public float getClosestRing(float r)
		{
				// Starts from rdiff 2.0 and takes a ring only when it is strictly closer, so the
				// first of equally close rings is kept, and 0 is returned when no point radius
				// lies within 2.0 of r.
				float rcm=0;
				float rdiff=2.0f;
			for(int i=0;i<nc;i++)
			{
				float	xd=	xc[i];
				float	yd=	yc[i];
				float	rc	= sqrtf(xd*xd+yd*yd);
				if (!(fabsf(rc-r) < rdiff))
					continue;

				rcm	= rc;
				rdiff = fabsf(rc-r);
			}
			return(rcm);
		}
	//Demod specifies modulation to decode
		public void setType(int type)
		{
				int i=0, ilut=0;
				CxFloat cc = new CxFloat();
				CxFloat dp = new CxFloat();
				// Cell width across [-1,1]; for ILUT 32 it is 0.0625, so cell centers run from
				// -0.96875 to 0.96875.
				float dxy=  2.0f/ILUT;
				xc = new float[NCELL];
				yc = new float[NCELL];
				// The symbol map's return value is used as a base-2 exponent, so nc is a power of
				// two; xc and yc hold up to NCELL points.
				nc= 1<<Modems.getSymbolMap(type, 0,  1.0,  2.0, 16, xc,yc);


				// Cells are numbered row by row, y outer and x inner, so cell (ix, iy) lands at
				// iy*ILUT+ix. This matches the index the processLUT methods build, with x in bits
				// 4..0 and y in bits 9..5.
				for(int iy=0;iy<ILUT;iy++)
				{
					float y =-1.0f  + ((float)iy+0.5f)*dxy;
					for(int ix=0;ix<ILUT;ix++)
					{
						float 	x	=-1.0f  + ((float)ix+0.5f)*dxy;
								getClosest(x,y,cc);
								// For mode 8 the decision point keeps the cell's own x, so only y
								// is decided and the x part of the distance entries is zero.
								if (type== 8)
									cc.x = x;

						ilut		= i++;
						xlut[ilut]	= cc.x;
						ylut[ilut]	= cc.y;
						//atan2(pc)
						dp.x		= cc.x*x+cc.y*y;
						dp.y		= cc.y*x-cc.x*y;
						pelut[ilut]	= atan2cf(dp.y, dp.x);

						//Cvar
						dp.x		= x-cc.x;
						dp.y		= y-cc.y;
						// All four variance tables get the same squared distance to the decision
						// point; they differ only in which sample indexes them.
						float cvx	= dp.x*dp.x+dp.y*dp.y;
					celut[ilut]		= cvx;
					celut1[ilut]	= cvx;
					celut2[ilut]	= cvx;
					felut[ilut]		= cvx;
					}
				}
			for(i=0;i<NLUT;i++)
			{
				// Entry i stands for r^2 = i/512 when NLUT is 1024, covering 0 to just under 2.
				// For example, i = 512 is r = 1, and the entry is the nearest ring radius squared
				// minus r^2.
				float r2 = (float)i/(NLUT * 0.5f);
				float r = sqrtf(r2);
				float ccr = getClosestRing(r);
				relut[i] = ccr * ccr - r * r;
			}
		}


		public static final String handleAuto		= "sets,processLUTx=iiioox2,processLUTp=ix3,processLUTr=ix3,processLUTf=ix3";
		public static final String handleMethod_processLUTx	= "$processLUTx_ena=T,$cfv=%1,$cfu=%2,$cfw=%3,x=2,%4=$lv,%5=$ls";
		public static final String handleMethod_processLUTp	= "$processLUTp_ena=T,$cfp=%1,x=3,%0=$processLUTp_ret";
		public static final String handleMethod_processLUTr	= "$processLUTr_ena=T,$rsq=%1,x=3,%0=$processLUTr_ret";
		public static final String handleMethod_processLUTf	= "$processLUTf_ena=T,$cff=%1,x=3,%0=$processLUTf_ret";
		public static final String handleArgs		= "sets,i:processLUTx_ena,i:CxFptx:cfv,i:CxFptx:cfu,i:CxFptx:cfw,o:CxFptx:lv,o:CxFptx:ls,i:processLUTp_ena,i:CxFptx:cfp,o:fptx:processLUTp_ret,i:processLUTr_ena,i:fptx:rsq,o:fptx:processLUTr_ret,i:processLUTf_ena,i:CxFptx:cff,o:fptx:processLUTf_ret";

		/**
		 * Each input is quantized by (v+1)*2^olutm1 and clamped to 0..31 per axis; cfv = (0.5,
		 * -0.25) gives x 24 and y 12, so index 12*32+24 = 408. cfv reads celut into lv.x, cfu
		 * reads celut1 into ls.x and cfw reads celut2 into ls.y; lv.y is not written.
		 */
		public void processLUTx(CxFloat cfv, CxFloat cfu, CxFloat cfw, CxFloat lv, CxFloat ls)
		{
		    //LUT Interpolator
			ilutv 				= setBits(ilutv, 4,0, imax(0,imin(31, f2i(mulfp2(cfv.x+1,olutm1)))));
			ilutv 				= setBits(ilutv, 9,5, imax(0,imin(31, f2i(mulfp2(cfv.y+1,olutm1)))));
			ilutu 				= setBits(ilutu, 4,0, imax(0,imin(31, f2i(mulfp2(cfu.x+1,olutm1)))));
			ilutu 				= setBits(ilutu, 9,5, imax(0,imin(31, f2i(mulfp2(cfu.y+1,olutm1)))));
			ilutw 				= setBits(ilutw, 4,0, imax(0,imin(31, f2i(mulfp2(cfw.x+1,olutm1)))));
			ilutw 				= setBits(ilutw, 9,5, imax(0,imin(31, f2i(mulfp2(cfw.y+1,olutm1)))));

			lv.x				= celut [ilutv];
			ls.x				= celut1[ilutu];
			ls.y				= celut2[ilutw];
			return;
		}

		/**
		 * Uses the same cell quantization as processLUTx and returns the pelut phase for the cell
		 * containing cfp.
		 */
		public float processLUTp(CxFloat cfp)
		{
		    //LUT Interpolator
			ilutp 				= setBits(ilutp, 4,0, imax(0,imin(31, f2i(mulfp2(cfp.x+1,olutm1)))));
			ilutp 				= setBits(ilutp, 9,5, imax(0,imin(31, f2i(mulfp2(cfp.y+1,olutm1)))));
			return(pelut[ilutp]);
		}
		/**
		 * Multiplying rsq by 2^9 undoes the i/512 spacing of relut, so rsq 1.0 reads entry 512;
		 * values of 2.0 or more clamp to the last entry.
		 */
		public float processLUTr(float rsq)
		{
		    //LUT Interpolator
			ilutr 				= imin(1023, f2i(mulfp2(rsq,DGP)));

			return(relut[ilutr]);
		}

		/**
		 * Uses the same cell index as processLUTx, read from felut.
		 */
		public float processLUTf(CxFloat cff)
		{
		    //LUT Interpolator
			ilutf 				= setBits(ilutf, 4,0, imax(0,imin(31, f2i(mulfp2(cff.x+1,olutm1)))));
			ilutf 				= setBits(ilutf, 9,5, imax(0,imin(31, f2i(mulfp2(cff.y+1,olutm1)))));
			return(felut[ilutf]);
		}

	}


//Complex moving-average filter over a power-of-two window
	public static class CxCombFilter extends CoreComponent
	{
		/**
		 * off is the write slot, lenm1 is the last slot of the active window, fx and fy are the
		 * running sums, and full is set once the window has been filled.
		 */
		int 	off, lenm1;
		float	fx,	fy, scale;
		float[] ax,	ay;
		boolean full;

		/**
		 * Changes only the window bounds and scale, not the arrays, so length must not exceed the
		 * 1<<ORDER slots allocated.
		 */
		public void setLength(int length)
		{
			lenm1 = length-1;
			scale = 1f/length;
		}

		public CxCombFilter(int ORDER)
		{
			ax = new float[1<<ORDER];
			ay = new float[1<<ORDER];
			setLength(1<<ORDER);
	 		full = false;
			off	= 0;
		}

		public static final String handleAuto		= "sets,process=iox4";
		public static final String handleMethod_process	= "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
		public static final String handleArgs		= "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

		/**
		 * Keeps a running sum by adding the new sample and subtracting the one it overwrites, then
		 * scales by 1/length. Until full, the subtracted value is 0, so early outputs are partial
		 * sums over the full length: with length 4 and constant input 1 the outputs are 0.25, 0.5,
		 * 0.75, 1.0. Returns true from the length-th call on.
		 */
		public boolean process(CxFloat fi, CxFloat fo)
		{
			float 	axi	= !full ? 0 : ax[off];
			float 	ayi	= !full ? 0 : ay[off];
			float	bxi	= fi.x;
			float	byi	= fi.y;

			ax[off]		= fi.x;
			ay[off]		= fi.y;

			fx += bxi-axi;
			fy += byi-ayi;
			fo.x = fx*scale;
			fo.y = fy*scale;
			// full is set on the call that writes the last slot, before off wraps to 0.
			full = full || off == lenm1;
			off	= off < lenm1 ? off+1: 0;
			return(full);
		}
	}




//Step response of desired length. Assumes StepPer = 1
//eg valids=2,3,4 smoothed by 1,2,4 keeping level
	public static class Smoother extends CoreComponent
	{
		/**
		 * offa is the write slot, offb trails it by the window length, olen is log2 of that
		 * length, and fx is the running sum.
		 */
		int 	mlen, mask, offa, offb;
		int		olen;
		float	fx;
		float[] ax;
		boolean full;

		public Smoother(int ORDER)
		{
			mlen = 1<<ORDER;
			mask = mlen-1;
			ax = new float[mlen];
		}

		public void setLength(int length)
		{
			int len		= 1;
			// Rounds length up to a power of two: 5 gives len 8, olen 3, and the message.
			for(olen=0;len< length;len*=2, olen++) ;
			if (len	!= length)
				System.out.printf("Smoother length modified from desired len=%d to len=%d\n", length,len);
				offa		= 	0;
				// offb starts len slots behind offa; with mlen 8 and len 4 it is 4 and reaches
				// mask after three valid steps, so the fourth valid sample completes the window
				// and the fifth subtracts the first.
				offb		=	(offa-len) & mask;
				full		=false;
				fx			= 0;
		}
		public static final String handleAuto		= "sets,process=iix3";
		public static final String handleMethod_process	= "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
		public static final String handleArgs		= "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";

		public float process(float fin, boolean valid)
		{
			float 	fa	= fin;

			// The oldest sample is read first, as offb equals offa when the length is mlen.
			float 	fb	= full ? ax[offb] : 0;

					ax[offa]	= fin;
			// Invalid samples are written to the current slot, but the offsets do not advance, so
			// the next sample overwrites them and they never enter the sum.
			full = full || offb == mask;

			if (valid)
			{
					offa 		=	(offa+1)&mask;
					offb 		=	(offb+1)&mask;

					//Use stepped delta. Streaming input for valid cycles only.

					fx += fa-fb;
			}

			// Divides by 2^olen, so the output ramps up before the window fills; constant 1 with
			// len 4 gives 0.25, 0.5, 0.75, then 1.
			return(divfp2(fx,olen));
		}
	}


//One Processing core. NP floats samples, or complex pair samps. NCF = NP/2
public static class CORE extends Core implements Modefs
{
	public double inFs, fSym;
	public int mod, debug;

	public float PLLBn, PLLMaxOff;

	public float cvsf, fw;

	public int icntLast, icntWrap;
	public double fSymAct, fCor, fTolr, fLast, pLast, tLast;
	public int eqSet, eqLast;
	public float ptime, pw, AMDes, minCV, lastCV, CVarExpAvg;
	public int lockCount, gsf;

	//Local Variables
	double	p, dp, dpinc;
	int ntap, nrpt;
	float	lfp, dpi, fscl, sadj, amp2, mags;
	float cva, cvma, cvpa, pe;
	double	padj, pcor, pcora, fcora, pUf, pUfMax;
	int agcLen, cvsLen;
	int count, icnt, ocnt;
	float[] 		dpia, dpib;

	//Local Components
	CxTapBuf	vd, ve;
	RomF2Di 	rft, rfu;
	CellCenter	ncc;
	Filters.SmoothP2 	ims, pes, cvs, cvms, cvps;
	float[] 	bftx, bfty, cftx, cfty;	//equalizer taps
	CxFloat[]	cdt;
	float		pedge, eqMu, terr, cfact;
	int			eqMode;
	boolean 	ismhf, ismgt, iscva, oxy, doUp;
	Filters.SmoothP2 	cvfs;
	float 		cvfa;

	boolean endUpload;
	double poff, pcy;
    CxFloat[] vi, vc, vs, vo, vx;

	/**
	 * inFs, fSym, fw, agcLen and cvsLen are turned into working rates, filters and smoother sizes
	 * only in open, so changes to them through set take effect at the next open.
	 */
	public int init()
	{
		eqSet		= 0;
		dp			= 1.0;
		fw			= 1.0f;
		inFs		= 500000000;
		fSym			= 400000000;
		fTolr		= -1;
		ntap		= 16;
		nrpt		= 32;
		fscl		= 1.0f;
		agcLen		= 2048;
		cvsLen		= 32;
		cva			= 1.0f;
		padj		= 1.0e-5;
		sadj		= 0.01f;
		AMDes	= 0.6f;
		PLLBn		= 0.002f;
		PLLMaxOff	= 0.01f;
		pw			= 1.0f/16;
		pw		= 1.0f/4;
		cfact		=	0.1f;
		pedge		=	0.5f;
		minCV		= 0.0f;
		lastCV		= 0.0f;

		return(0);
	}

	/**
	 * Before open, only the requested value is kept. open applies it through resetEq once the tap
	 * and offset arrays exist.
	 */
	public void setEq(int deq)
	{
		if (bftx==null)
		{
			eqSet=deq;
			return;
		}
			// eqMode 0 is published first, so the arrays below are rewritten while it reads 0.
			eqMode 	= 0;
			putVars("eqMode");
			int i;
			for(i=0; i<8; i++)
				bftx[i]	= bfty[i] =0;

			// Offsets 0..3 are half-symbol steps, dpi*i/2; entries 4..6 are one symbol, and one
			// symbol plus and minus pw symbols. With dp 1.25 (dpi 1.24875) and pw 1/4 they are 0,
			// 0.624, 1.249, 1.873, then 1.249, 1.561, 0.937.
			for(i=0; i<4; i++)
				dpia[i] = dpib[i] = dpi *(i*0.5f);

			dpib[4]		= dpib[2];
			dpib[5]		= dpib[4] + dpi*pw;
			dpib[6]		= dpib[4] - dpi*pw;
			for(i=4; i<7; i++)
				dpia[i] = oxy ? dpib[i]+0.5f*dpi : dpib[i];
			// Level 0 loads a single unit tap at slot 0 with eqMode -2. Other levels scale eqMu by
			// deq and load a center tap at slot 4, split half and half over slots 3 and 4 when
			// oxy, with eqMode -1. A tap of 1.0 is stored as 2^MUSHF = 256, and 0.000172*256 gives
			// eqMu 0.044032 per level.
			if (deq==0)
			{
				eqMu 		= mulfp2(0.000172f,MUSHF);
				bftx[0]		= mulfp2(1.0f,MUSHF);
				for(i=0; i<4; i++)
					dpia[i] = oxy ? dpib[i]+0.5f*dpi : dpib[i];
				eqMode		= -2;
			}
			else
			{
				eqMu 		= mulfp2(deq*0.000172f,MUSHF);
				if (oxy)
				{
					bftx[3]		= mulfp2(0.5f,MUSHF);
					bftx[4]		= mulfp2(0.5f,MUSHF);
				}
				else
				{
					bftx[4]		= mulfp2(1.0f,MUSHF);
				}
				eqMode		= -1;
			}
			// While doUp is false the new values are computed, but nothing more is published, and
			// eqSet and eqLast keep their old levels.
			if (!doUp)
				return;

			// If the level was already positive and stays positive, eqMode goes straight to 1, so
			// the current taps keep adapting instead of being reloaded; otherwise the arrays are
			// published when the level changed.
			if (deq>0 && eqSet>0)
				eqMode = 1;
			else
			{
				if (eqSet != deq)
					putVars("dpia,dpib,bftx,bfty");
			}

			eqLast = deq;
			eqSet = deq;
			putVars("eqMu,eqMode,fscl");
			if ((halo.vbpr & 1) != 0)
				System.out.printf("SetEq eq=%d mode=%d\n",deq, eqMode);
	}
	public void resetEq()
	{
		// A non-positive eqSet forces the reload branch; being -3, it also differs from eqLast
		// unless that is -3, so the arrays are published.
		eqSet	= -3;
		setEq(eqLast);
		lockCount = 0;
	}
	public void setModType(String mt)
	{
		// For example, "QPSK" selects nxm.iq.tbl.dmcfg_qpsk.tbl.
		String fn = String.format("nxm.iq.tbl.dmcfg_%s.tbl",mt.toLowerCase());
		 super.setKeyFile(fn, false);
	}
	/**
	 * Unknown keys fall through and still return 0. DDC_CVARALPHA is an alpha turned into a
	 * smoother length, so 0.03125 gives 32. MOD loads a key table, while IQ_MOD maps a name from
	 * the list to mod.
	 */
	public int set(String key, Value value)
	{
		if		(isMatch(key,"L:DEBUG")) 			{debug=value.toL();}		//Sets debug
		else if	(isMatch(key,"S:MOD")) 				{setModType(value.toS());}		//Reset to modem default
	// Signal Chars
		else if	(isMatch(key,"D:FS"))  				{inFs=value.toD();}
		else if	(isMatch(key,"D:FSYM"))  			{fSym=value.toD();}
		else if	(isMatch(key,"F:FWF"))  	 		{fw=value.toF();}
		else if	(isMatch(key,"F:PW"))  	 			{pw=value.toF();}
		else if	(isMatch(key,"D:PADJ"))  	 		{padj=value.toD();}
		else if	(isMatch(key,"D:FTOLR"))  			{fTolr=value.toD();}
	//Runtime Mods
		else if	(isMatch(key,"L:EQ"))  	 			{setEq(value.toL());}
		else if	(isMatch(key,"L:RESYNC"))			{resetEq();}
		else if	(isMatch(key,"F:MINCV"))  	 		{minCV=value.toF();}

	//Modem Setup
		else if	(isMatch(key,"S:IQ_MOD"))			{mod =value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");} 	//DSP Mode
		else if	(isMatch(key,"D:IQ_INFS"))			{inFs=value.toD();}
		else if	(isMatch(key,"D:IQ_FSYM"))			{fSym=value.toD();}
		else if	(isMatch(key,"L:AGC_BAVGSZ")) 		{agcLen=value.toL();}
		else if	(isMatch(key,"F:MMA_AMDES")) 		{AMDes=value.toF();}
		else if	(isMatch(key,"F:MMA_CFACT")) 		{cfact=value.toF();}
		else if	(isMatch(key,"F:DDC_CVARALPHA")) 	{cvsLen=(int)(1.0/value.toF());}
		else if	(isMatch(key,"F:DDC_CTPLLBW")) 		{PLLBn=value.toF();}
		else if	(isMatch(key,"F:DDC_MAXOFF")) 		{PLLMaxOff=value.toF();}
		return(0);
	}
	/**
	 * Unknown keys go to super.get. COFF is -pUf*inFs, so pUf 1e-4 at 500 MHz reads -50000; TOFF
	 * counts two samples per icnt.
	 */
	public int get(String key, Value value)
	{
		if 		(isMatch(key, "L:DEBUG")){value.fromL(debug);}
		else if	(isMatch(key,"D:BOFF")) 		{value.fromD(fSymAct-fSym);}
		else if	(isMatch(key,"F:TIME")) 		{value.fromF(ptime);}

		else if	(isMatch(key,"D:FCOR")) 		{value.fromD(fCor-(fSymAct-fSym));}
		else if	(isMatch(key,"F:CVAR")) 		{value.fromF(CVarExpAvg);}			//Alias
		else if	(isMatch(key,"F:DDC_CVAR")) 	{value.fromF(CVarExpAvg);}
		else if	(isMatch(key,"F:COFF")) 		{value.fromF(d2f(-pUf*inFs));}			//Alias
		else if	(isMatch(key,"F:DDC_COFF")) 	{value.fromF(d2f(-pUf*inFs));}
		else if	(isMatch(key,"D:PCOR")) 		{value.fromD(2*pcora);}
		else if	(isMatch(key,"L:ICNT")) 		{value.fromL(icnt);}
		else if	(isMatch(key,"D:TOFF")) 		{value.fromD((((long)icntWrap<<32)+icnt)*2/inFs);}
		else 									return(super.get(key,value));		//Offload to super to get API stuff
		return(0);
	}
	/**
	 * Designs one FIR of nrpt*ntap taps and spreads it over nrpt phases: coefficient j*nrpt+k,
	 * read at every second ftap entry, goes to phase k of tap j, scaled by nrpt, at slot j+joff at
	 * the top of the RTAP slots. With dp 1.25, open cuts ntap to 16-2*3 = 10, so joff is 6 and nt
	 * is 320. Both ROMs get the same coefficients.
	 */
	public void genFilt()
	{
		int 	k;
		int nt	= nrpt*ntap;
		int 	joff= RTAP-ntap;
		float[] ftap	= new float[nt*2];
				Filters.genFirKais(1, fw/nrpt, 0,0.05/nrpt, 80, ftap,nt);
		for(int j=0,i=0; j< ntap;j++)
			for(k=0;k<nrpt;k++,i+=2)
				rft.set(k,j+joff,ftap[i]*nrpt);

		for(int j=0,i=0; j< ntap;j++)
			for(k=0;k<nrpt;k++,i+=2)
				rfu.set(k,j+joff,ftap[i]*nrpt);
	}
	public void setPLL()
	{
		int Kp = (mod== 12 || mod== 13)? 1 : 2;
		int Ko = 1;
		float pllzeta = 0.707f;
		float theta  = PLLBn/(pllzeta+0.25f/pllzeta);// Natural frequency
		float d = 1.0f + 2*pllzeta*theta + theta*theta;		// denominator
		double pllGi = 4.0f*theta*theta/(d*Kp*Ko);			// Integrator gain
		double pllGp = 4.0f*pllzeta*theta/(d*Kp*Ko);			// Phase gain
		// process clips pUf with this bound on each call; the default PLLMaxOff of 0.01 gives
		// 0.012.
		pUfMax = 1.2*PLLMaxOff;
	}

	public int open()
	{
		// With the defaults of 500e6 and 400e6, dp is 1.25 samples per symbol and dpinc is 0.8.
		dp			= inFs/fSym;	// samples/symbol
		dpinc		= fSym/inFs;	// symbols/sample
	    if (dp >= SPS)
    	{
   			System.out.printf("WARN: Sample Rate=%f out of range<2xBR for Baud Rate=%f using UWB demod NP=%d\n", inFs, fSym, NP);
		}
		// The round trip through d2dptx and dptx2d gives the increment the phase accumulator
		// actually uses, so fSymAct is the symbol rate really tracked, and BOFF reports its
		// difference from fSym.
		dpinc		= dptx2d(d2dptx(dpinc));
		fSymAct		= dpinc*inFs;
	    if (fTolr < 0.0)
    		fTolr		= 0.1;
		oxy			= mod==8;
		pedge		= (mod==14
				|| mod==15 || mod==16) ? 0.0f : 0.5f;
		// Capped at 128 whatever AGC_BAVGSZ sets.
		agcLen		= imin(128,agcLen);
		amp2		= AMDes * AMDes;
		gsf			= Modems.getGridSF(mod);
		// poll divides cvfa by the square of this before converting CVar to dB.
		cvsf		= .25f * gsf;
	    vd			= new CxTapBuf(OTAP, 2, RTAP, -1);
		rft			= new RomF2Di(OFILT, OTAP, RTAP);
		rfu			= new RomF2Di(OFILT, OTAP, RTAP);
		// Order 10 gives the 1024-entry tables indexed by 5+5 bit cell numbers and by
		// processLUTr's 1023 clamp.
		ncc			= new CellCenter(MAXMAPO);
		ncc.setType(mod);	//CV depends on mod
		ims 		= new Filters.SmoothP2(MAXASMO);
		ims.setLength(agcLen);

		pes 		= new Filters.SmoothP2(8);
		pes.setLength(4);

		cvs 		= new Filters.SmoothP2(DGB);
		cvs.setLength(cvsLen);

		cvms 		= new Filters.SmoothP2(DGB);
		cvms.setLength(cvsLen);

		cvps 		= new Filters.SmoothP2(DGB);
		cvps.setLength(cvsLen);

		cvfs 		= new Filters.SmoothP2(DGB);
		cvfs.setLength(cvsLen);

		vi 			= new CxFloat[2];
		for(int i=0;i<2;i++)
			vi[i]  = new CxFloat();

		vs 			= new CxFloat[SPS];
		for(int i=0;i<SPS;i++)
			vs[i]  = new  	CxFloat();

		vo 			= new CxFloat[OTAP];
		for(int i=0;i<OTAP;i++)
			vo[i]  = new  	CxFloat();

		vc 			= new CxFloat[SPS];
		for(int i=0;i<SPS;i++)
			vc[i] = new  	CxFloat();

		vx 			= new CxFloat[NPX];
		for(int i=0;i<NPX;i++)
			vx[i] = new  	CxFloat();

		bftx 		= new float[1<<OATAP];
		bfty 		= new float[1<<OATAP];
		cftx 		= new float[1<<OATAP];
		cfty 		= new float[1<<OATAP];

		// Holds the last three groups of four interpolated points, newest first, for the equalizer
		// windows.
		cdt  		= new CxFloat[OTAP*3];
		for(int i=0;i<OTAP*3;i++)
			cdt[i] 	= new CxFloat();

	//Equalizer definitions
		ve 			= new CxTapBuf(OATAP, 2*SPS, NATAP, SPS);

		//Make sure short cycle is covered by filter
		ntap		= imin(ntap,RTAP-2*d2i(ceil(2*dp)));	//Must fit filt
		// Seven offsets, one per interpolated point in vx.
		dpib		= new float[NPX];
		dpia		= new float[NPX];
		// Slightly under one symbol in samples; it sets every offset in dpia and dpib and the
		// interpolation phase pp.
		dpi			= d2f(dp*0.999);
		genFilt();
		setPLL();
		// setEq fills dpia and dpib from dpi, so it comes after them. Through resetEq it loads the
		// starting taps for the level set, also on a reopen, and keeps that level for later resets.
		doUp 		= true;
		eqLast		= eqSet;
		resetEq();
		p			= 0;
		lfp			= 0;
		pcy			= 0;
		poff		= 0;
		pcor		= 0;
		pcora		= 0;
		fcora		= 0;
		icnt		= 0;
		icntLast	= 0;
		icntWrap	= 0;
		terr		=0;
		lockCount	=0;

		System.out.printf(	"IQUWB NP=%d fSym=%f ntap=%d nrpt=%d spc=%d agclen=%d cvslen=%d oxy=%d ufMax=%f\n"
							, NP, fSymAct, ntap, nrpt, SPS, agcLen, cvsLen, oxy?1:0, pUfMax
							);
		halo.state	= 1;
		return(0);
	}

	/**
	 * Each loop pass consumes SPS samples; only passes where the symbol phase wraps write output,
	 * SPS complex values per symbol. The eqMode tests are taken once per call, so a mode set by
	 * setEq or at the end of this method acts from the next call.
	 */
	public int process(Stream si, Stream so)
	{
		CxFloat 	fi = CxFloat.stk();
		CxFloat  	fpx=CxFloat.stk(), fpi=CxFloat.stk(), foj=CxFloat.stk(), fok=CxFloat.stk();
		CxFloat  	fo=CxFloat.stk(), fx=CxFloat.stk(), aftp=CxFloat.stk(), bftp=CxFloat.stk(), aftx=CxFloat.stk();

		CxFloat 	scs=CxFloat.stk(), mu=CxFloat.stk();
		CxFloat		clv=CxFloat.stk(), cls=CxFloat.stk();
		CxFloat 	bsum, csum, tsum=CxFloat.stk();
		CxFloat		atap, bdat, bmx, bmy, cdat, cmx, cmy, aft, bft, fj, fk, pee=CxFloat.stk();
		boolean 	doeq=false, dideq=false;
		boolean 	doeqi=eqMode<0, doeqj=eqMode==-2, eqbyp=eqMode!=1, doxy = oxy && eqMode == 1;
		while(si.rok && so.wok)
		{
			icnt++;
	        si.rdCIFA(vi,SPS);

//			remove  carrier offset
			pol2recf(fscl, d2f(pcy), scs);
				// Both samples of a pass share one rotator; the phase then advances by twice poff,
				// one step per sample, and is wrapped to a fraction.
				pcy	= frac(pcy+mulp2(poff,1));
			mulccA(scs,vi,vs,SPS);

			vd.loadA(vs, SPS);

		if (ismhf)
		{
			// Only while the level is high: poff adds pe/2^9 to the integrator pUf, which gathers
			// pe/2^20.
			poff		= pUf + divp2(f2d(pe),DGP);
			pUf			+= divp2(f2d(pe),DGI);
		}

		//AGC update/clip (limits if scale increases)
			boolean doscl	= count == 0;
			// count runs from agcLen down to 0, so the scale is revisited every agcLen+1 passes.
			count			= count == 0 ? agcLen : count-1;

			if (doscl)
			{
				// ismhf, the level gate for carrier, timing and equalizer updates, changes only
				// here.
				ismhf		= mags > 0.25f;
				ismgt		= mags > amp2;

				// The scale steps by sadj: down toward 0.5 when the smoothed power exceeds AMDes^2
				// (0.36 by default), otherwise up toward 255.
				float fscl1  = fminf(fscl+	sadj, 255f);
				float fscl2	= fmaxf(fscl-	sadj, .5f);
						fscl = ismgt ? fscl2: fscl1;
			}
			mulfc(fscl, vi[0], fi);

				float msq = mag2f(fi);
					// Power of the first scaled sample, averaged over agcLen passes.
					mags	= ims.process(msq, true);

				float nfp  	= d2f(frac(p+pcor));
				// The wrapped phase dropping below its previous value marks a symbol boundary in
				// this pass; with dpinc 0.8 the phase runs 0, 0.8, 0.6, so the third pass outputs.
				boolean doout	= nfp < lfp;
					float  lfpx =	1-lfp;
					// Taken before lfp is updated; for example, lfp 0.8 and dpi 1.24875 give pp
					// 0.24975 samples.
					float   pp 	=	lfpx*dpi;

					lfp	= nfp;
							p   = frac(p+dpinc);

				boolean mltp= cvma < cvpa;
				boolean vltm = cva < cvma, vltp = cva < cvpa;
				// doadn is true whenever doaup is false, so every adjusting output moves pcor by
				// padj: up when cvma < cvpa or cva is not below cvma, otherwise down.
				boolean doaup = !vltm || mltp;
				boolean doadn = !vltp || !mltp;

				// Timing adjusts only on output passes at high level: always when eqMode is not 1,
				// otherwise only after an output whose error allowed a tap update.
				boolean doadj = ismhf && doout && (eqbyp || doeq);

		if (doadj)
		{
						if (doaup)
							pcor += padj;
						else if (doadn)
							pcor -= padj;
		}

				// pcora follows pcor with weight 1/1024 per pass, and fcora follows the adjustment
				// sign with weight 1/65536.
				pcora  = pcora - divp2(pcora,10) + divp2(pcor,10);

				double 	fadj = ! doadj ? 0 : doaup ? 1 : doadn ? -1 : 0;
				fcora	= fcora - divp2(fcora,DGF) + divp2(fadj,DGF);

//				On Interpolated Nyquist Boundary
//				Push out filtered samples at output rate NP/2
				if (doout)
				{
					// Interpolates seven points: x parts through rft at rpa and y parts through
					// rfu at rpb, over the RTAP samples in vd. vx[0..3] feed the equalizer, vx[4]
					// gives the phase and center variance, and vx[5] and vx[6] give the plus and
					// minus variances.
					for(int j=0;j < NPX; j++)
					{
						// The offset is twice pp plus this point's fixed offset.
						float	rpa = mulfp2(pp,1)+dpia[j];
						float	rpb = mulfp2(pp,1)+dpib[j];
						CxFloat 	fr	= CxFloat.stk();
								fr.x =0;
								fr.y =0;
						for(int i=0;i<RTAP;i++)
						{
							CxFloat 	fdi	= CxFloat.stk();
							float	fta	= rft.getrN(rpa,i);
							float	ftb	= rfu.getrN(rpb,i);
							float 	ftx = fta, fty=ftb;
										vd.get(i, fdi);
										fr.x += ftx*fdi.x;
										fr.y += fty*fdi.y;
						}
							dupcc(fr, vx[j]);
					}
					dupcc(vx[0], vo[0]);
					dupcc(vx[1], vo[1]);
					dupcc(vx[2], vo[2]);
					dupcc(vx[3], vo[3]);
					pee		= vx[4];

					// Phase errors count only from points with either component beyond pedge; a
					// pedge of 0 lets every nonzero point count.
					boolean dope	= fabs(pee.x) > pedge || fabs(pee.y) > pedge;
					float perr		= ncc.processLUTp(pee);
					pe				= pes.process(perr, dope);

					ncc.processLUTx(vx[4], vx[5], vx[6], clv, cls);

					// The averaged center, plus and minus variances decide the timing step at the
					// next output.
					cva			= cvs.process(clv.x, true);
					cvpa		= cvps.process(cls.x, true);
					cvma		= cvms.process(cls.y, true);
					iscva		= cva < .0625f;

			        // Descending order shifts cdt[0..7] into cdt[4..11] before cdt[0..3] are
			        // overwritten with vx[3], vx[2], vx[1], vx[0].
			        for(int m=3*OTAP-1; m>=0; m--)
			            dupcc(m < OTAP ? vx[OTAP-1-m] : cdt[m-OTAP], cdt[m]);

				        ve.loadA(vo, OTAP);
		//Lowpass equalize each interpolation point. NP/2 parallel truncated taps

			            for(int k=0; k<SPS; k++)
			            {
							bsum = CxFloat.stk();
							csum = CxFloat.stk();
							csum.x = 0;
							csum.y = 0;
							bsum.x = 0;
							bsum.y = 0;
							for(int l=0;l<NATAP;l++)
							{
				            	atap = CxFloat.stk();
				            	cdat = CxFloat.stk();
				            	cmx = CxFloat.stk();
				            	cmy = CxFloat.stk();
				            	bdat = CxFloat.stk();
				            	bmx = CxFloat.stk();
				            	bmy = CxFloat.stk();

				            	atap.x = cftx[l];
				            	atap.y = cfty[l];

		//q * m0
				            	cdat = cdt[(1-k)*2+l];
				            	// Output k = 0 reads cdt[2..9] and k = 1 reads cdt[0..7], with
				            	// bsum one entry later. Each product is tap times data in complex
				            	// form, divided by 2^8 to undo the 256 scale of a unit tap.
				            	cmx.x  = atap.x*cdat.x;
				            	cmx.y  = atap.y*cdat.y;
				            	cmy.x  = atap.x*cdat.y;
				            	cmy.y  = atap.y*cdat.x;
				            	csum.x +=  divfp2(cmx.x-cmx.y, NATAP);
				            	csum.y +=  divfp2(cmy.x+cmy.y, NATAP);

		//i * m1
	            				bdat	= cdt[(1-k)*2+l+1];
				            	bmx.x	= atap.x*bdat.x;
				            	bmx.y	= atap.y*bdat.y;
				            	bmy.x	= atap.x*bdat.y;
				            	bmy.y	= atap.y*bdat.x;
				            	bsum.x += divfp2(bmx.x-bmx.y, NATAP);
				            	bsum.y += divfp2(bmy.x+bmy.y,NATAP);
				            }
				            vc[k].x = bsum.x;
				            // In offset mode while adapting, y comes from csum, whose window is
				            // one entry earlier than bsum's.
				            vc[k].y = doxy ?  csum.y : bsum.y;
						}
					so.wrCFIA(vc, SPS);

					// foj refers to vc[1] itself, not a copy.
					foj			= vc[1];

					float cerr		= ncc.processLUTf(foj);
					cvfa			= cvfs.process(cerr, true);

					fok.x			= foj.x*foj.x;
					fok.y			= foj.y*foj.y;
					float fmsq		= fok.x + fok.y;
					// rerr is the nearest ring radius squared minus |foj|^2, so it is 0 on a ring;
					// terr from the previous output adds a gain correction.
					float rerr		= ncc.processLUTr(fmsq);
					float serr		= rerr + terr;
					// Taps update only at high level, when rerr is under 0.25 in size, and only
					// with eqMode 1.
					doeq			= ismhf && fabsf(rerr) < .25f;

					if (eqbyp)
						doeq 	=false;

		//note we add-back decision errors for eqcover
						float verr	= serr*eqMu;
					// mu is the error-scaled output. Each tap changes by mu times the conjugate of
					// its sample fj, with fk in place of fj in the terms using mu.y in offset
					// mode.
					mu.x		= 	verr * foj.x;
					mu.y		= 	verr * foj.y;
						tsum.x		= 0.0f;
			    	   	tsum.y		= 0.0f;

			            for(int n=0; n < NATAP; n++)
			            {
				            fj		= CxFloat.stk();
				            fk		= CxFloat.stk();
				            aft		= CxFloat.stk();
				            bft		= CxFloat.stk();
			        	   	ve.get2(n,fk, fj);

				            aft.x	= mulff(mu.x, fj.x);
				            aft.y	= mulff(mu.x,-fj.y);

				            bft.x	= mulff(mu.y, doxy ? fk.y: fj.y);
				            bft.y	= mulff(mu.y, doxy ? fk.x: fj.x);

						// tsum collects the taps as they were before this update.
						tsum.x 	+= cftx[n];
						tsum.y 	+= cfty[n];
		        	    // While eqMode is negative, every output reloads the starting taps instead
		        	    // of adapting.
		        	    cftx[n] =doeqi?bftx[n]: doeq ? cftx[n] + aft.x + bft.x : cftx[n];
		        	    cfty[n] =doeqi?bfty[n]: doeq ? cfty[n] + aft.y + bft.y : cfty[n];
			        }

	 				// Real taps summing to 256 give terr 0; a sum of 230.4 gives tdif 0.1 and,
	 				// with cfact 0.1, terr 0.01.
	 				float tdif = 1-divfp2(tsum.x,MUSHF);
				    	terr = cfact*tdif;
					dideq = true;
					ocnt++;
				}

	 		}

				// After the first output with a start load, the carrier state is cleared and
				// eqMode turns positive: -2 becomes 2, which never adapts, and -1 becomes 1.
				if (doeqi && dideq)
				{
					pUf=0;
					poff=0;
					pcy=0;
					pcor=0;
					eqMode = iabs(eqMode);
				}
			pUf		= sclip(pUf, pUfMax);
			return(0);
	}
	public int poll()
	{
		// doUp is published false around the getVars read and true again afterwards.
		doUp	= false;
	   putVars("doUp");
		getVars("cvfa,pUf,pcora,icnt");
	        ptime			= d2f(fmod(cpuTime(), 86400));
		doUp 		= true;
	   putVars("doUp");
		// CVar in dB relative to cvsf^2, floored at -60.
		CVarExpAvg		=	fmaxf(-60,10*log10f(cvfa/(cvsf*cvsf)));

		// icnt falling below its value at the previous poll is counted as one wrap.
		if (icnt < icntLast)
			icntWrap++;

		icntLast = icnt;
		double toff = (((long)icntWrap<<32)+icnt)*2/inFs;

		boolean hasLock	= CVarExpAvg < minCV;
		if (hasLock)
			lockCount++;
		else
			lockCount--;
			// lockCount stays within -4..8.
			lockCount	= imax(-4,imin(8,lockCount));

		// Reaching 4 on the way up reports lock and jumps to 8, so 5..7 occur only when falling
		// from 8; three misses from 8 reach 5, report the loss and drop to -4.
		if (lockCount == 4)
		{
			System.out.printf("Demod acquired lock at %s\n", cpuDate());
			lockCount = 8;
		}

		if (lockCount == 5)
		{
			System.out.printf("Demod lost lock at %s\n", cpuDate());
			lockCount = -4;
		}

		// At -4, resetEq reloads the equalizer and sets lockCount to 0, so without lock this
		// repeats every fourth poll.
		if (lockCount == -4)
			resetEq();

		if (CVarExpAvg > -60)
	         lastCV =  CVarExpAvg;


	    // The rate of pcora per second between polls, with dT at least 0.01; fCor takes it only
	    // under lock and when it differs from the last estimate by less than fTolr*dT.
	    double dT 		= fmax(.01, toff - tLast);
	    double fcorx 	= 2*(pcora - pLast)/dT;
	    if (hasLock && fabs(fcorx-fLast) < fTolr*dT)
	    	fCor = fcorx;

		pLast=pcora;
		tLast=toff;
		fLast=fcorx;

		return(6);
	}

	public int close()
	{
		halo.state	= 0;
		return(0);
	}



}	//CORE

}
