package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

//SSR receiver core: nonlinear op, pre-detection IIR and comb filtering, phase PLL and resampler.

public class IQSSR extends CoreFactory {
	public static final int FLOW=1;
	public static final int BW=64;
	public static final int ORFILT=7;
	public static final int ORTAP=4;
	public static final int RTAP=11;

	//Pole/zero tables and gains for the 3rd and 5th order pre-detection IIR filters.
	public static final float iir3poles[] = { 0.98405F, .02678F, 0.98405F, -.02678F, 0.96907F } ;
	public static final float iir3zeros[] = { -1, 0, -1, 0, -1 } ;
	public static final float iir3gain=3.7568e-6F;
	public static final float iir5poles[] = { 0.98436F, .02299F, 0.98436F, -.02299F, .99431F, 0.03465F, .99431F, -0.03465F, 0.97911F } ;
	public static final float iir5zeros[] = { 0.99376F, .11152F, .99376F, -.11152F, .99745F, 0.07133F, .99745F, -0.07133F, -1.0F } ;
	public static final float iir5gain=1.5673e-4F;

	public static class CORE extends Core {	
		//Key variables
		public double inFs; //input sample rate, key input
		public double symRate; //symbol rate, key input

		//SSR-specific inputs...
		public int outSps; //Output samples per symbol
		public int debug; //Debugging flags, returned
		public int srlNonlinOp; //non-Linear op type
		public int srlIIRFilt; //pre-detection IIR filter. 1=3rd order 2=5th order
		public int pllTaps; //number of PLL taps, -1 default
		public double fbwf; //bandwidth fraction of bandwidth/symRate

		//Phase Conroller inputs.
		public float pllK;
		public float pllBW;
		public float pllZeta;
		
		//Private...
		int op;
		int sps;
		double p;
		double dp;
		Filters.CxComb cf1,cf2;
		Filters.CxPhasePLL cpf;
		Filters.CxIIR iir;
		CxResFilter res;
		CoreCommon.CxFloat fl;
		boolean usamp;
			
		public void resetPLL() {
			putVars("iir,cpf");
		}
		
		@Override
		public int set(String key, CoreComponent.Value value) {
			// Values set here take effect at the next open(), which copies them into the working
			// fields and builds the filters. D:INFS and D:FS both set the input rate. DECRATE and
			// the RESAMP keys are accepted and ignored, so they do not reach super.set.
			if (isMatch(key,"L:DEBUG")) {
				debug=value.toL();
			} else if (isMatch(key,"L:SPS")) {
				outSps=value.toL();
			} else if (isMatch(key,"D:FSYM")) {
				symRate=value.toD();
			} else if (isMatch(key,"L:NONLINOP")) {
				srlNonlinOp=value.toL();
			} else if (isMatch(key,"L:IIRFILT")) {
				srlIIRFilt=value.toL();
			} else if (isMatch(key,"D:INFS")) {
				inFs=value.toD();
			} else if (isMatch(key,"D:FS")) {
				inFs=value.toD();
			} else if (isMatch(key,"D:FBWF")) {
				fbwf=value.toD();
			} else if (isMatch(key,"L:PLLTAPS")) {
				pllTaps=value.toL();
			} else if (isMatch(key,"F:PLLK")) {
				pllK=value.toF();
			} else if (isMatch(key,"F:PLLBW")) {
				pllBW=value.toF();
			} else if (isMatch(key,"F:PLLZETA")) {
				pllZeta=value.toF();
			} else if (isMatch(key,"F:RESET")) {
				resetPLL();
			} else if (isMatch(key,"L:DECRATE")) {
				//continue...
			} else if (isMatch(key,"L:RESAMP_TAPS")) {
				//continue...
			} else if (isMatch(key,"L:RESAMP_FILT")) {
				//continue...
			} else
				return super.set(key, value);
			return 0;
		}
		
		@Override
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key,"L:DEBUG")) {
				value.fromL(debug);
				return 0;
			} else
				return super.get(key, value);
		}
		
		public int init() {
			pllTaps=-1;
			srlIIRFilt=1;
			outSps=2;
			srlNonlinOp=3;
			pllBW=200;
			inFs=10e6;
			symRate=4e6;
			fbwf=1.0;
			return 0;
		}
			
		public int open() {
			double oscPhaseD = symRate/inFs;
			iir = new Filters.CxIIR(5,4);
			if (srlIIRFilt==1) {
				iir.open(3, iir3gain, iir3poles, iir3zeros);
			} else if (srlIIRFilt==2) {
				iir.open(5, iir5gain, iir5poles, iir5zeros);
			}
			cf1 = new Filters.CxComb(2);
			cf2 = new Filters.CxComb(2);
			//Open PLL excess phase controller.	
			cpf = new Filters.CxPhasePLL();
			cpf.setup(pllK,pllBW,pllZeta,inFs);
			res=new CxResFilter(ORFILT,ORTAP,RTAP);
			// The resampler ratio is output samples per input sample, so the defaults give
			// 0.4*2=0.8.
			res.open(oscPhaseD*outSps, fbwf);
			//Previous input sample for the delayed nonlinear op
			fl=new CoreCommon.CxFloat();
			sps=outSps;
			op=srlNonlinOp;
			dp=oscPhaseD;
			p=0;
			// Above half a cycle per sample, the nonlinear op uses the current sample rather than
			// the delayed one.
			usamp = dp>0.5;
			halo.state = 1;
			return 0;
		}
		
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			CoreCommon.CxFloat fk = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fj = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fi = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fn = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fr = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fs = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat ft = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat fo = CoreCommon.CxFloat.stk();
			boolean inok=false;
			boolean op2=op==2;
			boolean ndly=op<3||usamp;
			// Ops above 5 feed the resampler the nonlinear product instead of the raw input, and
			// they leave the PLL correction out of the phase.
			boolean amf=op>5;
			// Taps and phases are written only after the previous processRdy() found room in both
			// queues. On the first pass inok is false, so the loop drains an output and checks for
			// space before feeding anything.
			while (si.rok && so.wok) {
				if (inok) {
					si.rdCF(fi);
					if (!amf) res.processTap(fi);
					// With op below 3, or when upsampling, fj is the conjugate of the current
					// sample, giving |fi|^2 with a zero imaginary part. Otherwise it is the
					// conjugate of the previous sample, a delay-and-multiply product.
					fj.x=op2? fi.x : ndly? fi.x : fl.x;
					fj.y=op2? -fi.y : ndly? -fi.y : -fl.y;
					fk.x=fi.x*fj.x-fi.y*fj.y;
					fk.y=fi.y*fj.x+fi.x*fj.y;
					if (amf) res.processTap(fk);
					// The previous sample must be saved only after fj has read it, or the delayed
					// product collapses to |fi|^2.
					fl.x=fi.x;
					fl.y=fi.y;
					// The phase for this sample is taken before p advances, and p stays in [0,1).
					// Example: 4e6 symbols over 10e6 samples gives dp=0.4.
					float fp=d2f(p);
					p=frac(p+dp);
					float cp=coscf(fp);
					float sp=sincf(fp);
					//Pre detection filter
					fn.x=fk.x*cp+fk.y*sp;
					fn.y=fk.y*cp-fk.x*sp;
					iir.process(fn, fr);
					//Comb filters
					cf1.process(fr, fs);
					cf2.process(fs, ft);
					float ap=cpf.process(ft);
					float rp=amf? fp : fp+ap;
					// Converts symbol phase to output-sample phase. With sps=2, one symbol spans
					// two output samples.
					float rps=rp*sps;
					res.processPhase(rps);
				}
				boolean rstat=res.process(fo);
				if (rstat) {
					so.wrCF(fo);
				}
				inok=res.processRdy();
			}
			return 0;
		}
		
		public int close() {
			halo.state = 0;
			return 0;
		}		
	};
	
	public static class JVM extends CORE {
		public JVM() {
			setFlow(FLOW);
		}
	};
	
	public static class CPU extends CoreNative {
		public native long alloc(); 
		
		public CPU() {
			setFlow(FLOW);
		}
	};	
	
	public static class ICE extends CoreNative {
		public native long alloc(); 
		
		public ICE() {
			setFlow(FLOW);
		}
	};
	
	//Stage handles a first-order complex IIR section with one pole and one zero.
	public static class CxIIRStageO1 extends CoreComponent {
		float b0,b1,b2;
		float a1,a2;
		//Auto Handle M-mode/native-mode
		public void open(int order, float gfact, float p1, float z1, float p2, float z2) {
			int ord=order;
			b0=gfact;
			b1=-ord*z1;
			b2=-ord*z2;
			a1=-ord*p1;
			a2=-ord*p2;
		}
		public static final String handleAuto = "sets,process=iOiiiix2";
		/**
		 * The names and %n positions in these strings follow the process() parameter order, so
		 * changing the signature means updating them.
		 */
		public static final String handleMethod_process = 
			//The below is a portable call that maps to the above assuming we line up getXXX return values with the parms as above.
			"$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,x=2,%2==$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,o:process";
		//FIXME need to do array stuff this works for simple types
		public int process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo, float axM, float ayM, float naxM, float nayM) {
			// Feedback is the delayed output times (a1 + j a2). The feed-forward part adds the
			// delayed input times (b1 + j b2) to fi, and b0 scales that whole sum.
			float tax=naxM*a1-nayM*a2;
			float tay=nayM*a1+naxM*a2;
			float tbx=axM*b1 - ayM*b2 + fi.x;
			float tby=ayM*b1 + axM*b2 + fi.y;
			fo.x = tbx*b0 - tax;
			fo.y = tby*b0 - tay;
			return(1);
		} 
	};
	
	public static class CxPhasePLL extends CoreComponent {
			
			int BNSHF = 20;
			
			float B0, B1;
			float adl;		    /* previous phase error */
			double nco, uF;
				
			public void setup(double K,double bw,double Zeta,double Fs) {
				double wn = bw*Math.PI/Zeta;
			    double Tau1   = K/(wn*wn);                /* TF zero time constant */
			    double Tau2   = 2.0*Zeta/wn;              /* intgrator time constant */
			    
			    // Both coefficients are scaled by BNSHF here, and process scales uF back by the
			    // same BNSHF, so the two uses must change together. nco is not reset here.
			    B0 = mulfp2((float)((1.0 / (2.0 * Tau1 * Fs*Fs)) * (1.0 + 1.0 / tan(1.0 / (2.0 * Tau2 * Fs)))),BNSHF);
			    B1 = mulfp2((float)((1.0 / (2.0 * Tau1 * Fs*Fs)) * (1.0 - 1.0 / tan(1.0 / (2.0 * Tau2 * Fs)))),BNSHF);

				adl = 0.0f;			    /* previous phase error */
				uF = 0.0;
			}
			
			public static final String handleAuto = "sets,process=ix4";
			public static final String handleMethod_process = 
				//The below is a portable call that maps to the above assuming we line up getXXX return values with the parms as above.
				"$process_ena=T,$fi=%1,x=4,%0=$process";
			public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:fptx:process";	
			public float process(CoreCommon.CxFloat fi) {
				float ap=atan2cf(fi.y,fi.x);
				float ad=wrapf(ap-d2f(nco));
				// nco advances with the integrator value from the previous sample, before uF is
				// updated, which gives one sample of loop delay.
				nco=frac(nco+divp2(uF, BNSHF));
				uF=uF+f2d(B0*ad+B1*adl);
				adl = ad;		    /* previous phase error */
				return d2f(nco);
			}
	}

	//Unlike the LIO phase driver, this resampling unit is a complete stand-alone
	//producer and consumer engine as required by SSR.
	public static class CxResFilter extends CoreComponent {
		int TLEN,FLEN,QDEP;
		int ntap,ntaph;
		int mfilt,nfilt;
		
		float pcyc, ppc, hppcp2, invppc;
		float rfilt, dfilt;
		RomF2Di filter;
		CxTapBuf dtb;
		TapBuf pcb;
		Queue qq,qp,qd;
		int updn;
		int ocnt;
		public static final String handleAuto = "sets,processRdy=x0,processTap=ix0,processPhase=ix0,process=ox9";
		public static final String handleMethod_processRdy = "$processRdy_ena=T,x=0,%0=$processRdy_ret";
		public static final String handleMethod_processTap = "$processTap_ena=T,$fd=%1,x=0";
		public static final String handleMethod_processPhase = "$processPhase_ena=T,$phase=%1,x=0";
		public static final String handleMethod_process = "$process_ena=T,x=9,%1=$fo,%0=$process_ret";
		public static final String handleArgs = "sets,i:processRdy_ena,o:processRdy_ret,i:processTap_ena,i:CxFptx:fd,i:processPhase_ena,i:fptx:phase,i:process_ena,o:CxFptx:fo,o:process_ret";
		
		public CxResFilter(int OFILT,int OTAP,int MTAP) {
			TLEN=MTAP; //length is number of taps per filter
			FLEN=1<<OFILT; //number of filters does not change
	        //QDEP should be set to (samples per phase input) + 1
			QDEP=64;
			//pcb=new TapBuf(int ORDER, int NROW, int LENGTH, int FPD)
			pcb=new TapBuf(OTAP, 1, 1, -1);
			dtb=new CxTapBuf(OTAP, 1, TLEN, -1);
			//RomF2Di ORDER2 is 2D int matrix [ORDER^2][LENGTH]
			filter=new RomF2Di(OFILT,OTAP,TLEN);
			//Queue(int DEPTH, int LLEN, int INTW, int FPD)
			qd=new Queue(QDEP,64, 40,4);
			qp=new Queue(QDEP,32, 20,4);
			qq=new Queue(QDEP, 2, 20,4);
		}
			
		/** Builds the polyphase filter bank and sets up the phase controls. */
		public void open(double dp, double bwf) {
			ntap=TLEN;
			ntaph=ntap/2;
			nfilt=FLEN;
			mfilt=nfilt-1;
			int len=ntap*nfilt+1;
			//genWindowFilter(int length, int complex, int half, double bw, double cfreq, double irfact)
			float[] filt = Filters.genWindowFilter(len, 1, 1, bwf/(2*nfilt),-1, 1.0);
			int i=0;
			// Coefficient j*nfilt+k goes to filter k, tap j, which splits one long prototype into
			// nfilt phases. The last of the len coefficients is not used. Multiplying by nfilt
			// restores each phase's gain. With 128 filters of 11 taps, len is 1409.
			for (int j=0;j<ntap;j++) {
				for (int k=0;k<nfilt;k++) {
					filter.set(k,j,filt[i++]*nfilt);
				}	
			}
			//phase control stuff
			ppc=(float)dp;
			updn=ppc>=1.0F? 1 : 0; //select decrement/incrament
			invppc=1.0F/ppc;
			hppcp2=ppc/2.0F+2.0F; //half+2: select 1/2 of a sample early
			pcb.setLength(ntap);
			dtb.setLength(ntap);
			//LIO specific stuff
			dfilt=invppc; //LIO counts filter step size as 1 so we scale dfilt
			pcyc=0;
		}
			
		/** Indicates that the queues can accept another tap and phase input.
		 * @return */
		public boolean processRdy() {
			boolean wokp = qp.wok();
			boolean wokd = qd.wok();
			return wokp&&wokd;
		}

	    /** Inputs are done in segmented-mode.
		 * @param fd */
		public void processTap(CoreCommon.CxFloat fd) {
			qd.wrCF(fd);
		}

	    /** Inputs are done in segmented-mode.
	     * @param phase */
		public void processPhase(float phase) {
			float pcycl=pcyc;
			pcyc = fracf(phase+hppcp2);  // Keep count accumulation
			// With ppc below 1, updn is 0, so an output is due only when pcyc wraps. With ppc at
			// or above 1, every input gives one output and a wrap gives two.
			int cnt = updn + (pcyc<pcycl?1:0);
			// Example: ppc=0.8 gives invppc=1.25, so pcyc=0.4 maps to filter position 0.5. Values
			// of pcyc past 0.8 go negative and are clipped to 0.
			float pc = 1 - invppc*pcyc;
			float pcc = clipf(pc,0.0F,0.995F); //trim to size
			qp.wrF(pcc);
			qq.wrB(cnt);
		}
			
		/** process() handles the one clock jam without buffering.
		 * @return true if an output sample was produced. */
		public boolean process(CoreCommon.CxFloat fo) {
			CoreCommon.CxFloat cfd=CoreCommon.CxFloat.stk();
			boolean inok = qp.rok();
			boolean doit;
			// Each phase entry pops one tap and one count, so qd, qp and qq must each be written
			// once per input sample or they fall out of step. A count of 0 still loads the tap but
			// yields no output, and a count of 2 yields two outputs.
			if (inok && ocnt==0) {
				float ifilt = qp.rdF();
				int pcnt=qq.rdB();
				doit=pcnt>0;
				boolean dual=pcnt>1;
				// For a count-2 entry rfilt starts one dfilt below ifilt. The repeat output then
				// steps by dfilt, reads no queue, and lands back on ifilt.
				rfilt=ifilt-(dual?dfilt:0); //check if its a repeat
				ocnt=pcnt>0?pcnt-1:0; //output count tracker; fliter n gets n+1 outputs...
				qd.rdCF(cfd);
				dtb.load(cfd);
			} else if (ocnt>0) { 
				//in this case filter offset same as last cycle. Generate second output.
				rfilt=rfilt+dfilt;
				doit=true;
				ocnt=0;
			} else {
				doit=false;
			}
			if (doit) {
				fo.x=0.0F;
				fo.y=0.0F;
				for (int i=0;i<ntap;i++) {
					CoreCommon.CxFloat fdi=CoreCommon.CxFloat.stk();
					float ft=filter.getrN(rfilt, i);
					dtb.get(i, fdi);
					fo.x+=ft*fdi.x;
					fo.y+=ft*fdi.y;
				}
			}
			return doit;
		}
	};

	//Complex second-order IIR stage.
	public static class CxIIRStageO2 extends CoreComponent {
		float b0,b1,b2;
		float a1,a2;
		//Auto Handle M-mode/native-mode
		public void open(int order, float gfact, float p1, float z1, float p2, float z2) {
			int ord=order;
			b0=gfact;
			b1=-ord*z1;
			// b2 and a2 are squared magnitudes, so with order 2 a conjugate pair forms one section
			// with coefficients -2Re and |z|^2.
			b2=z1*z1+z2*z2;
			a1=-ord*p1;
			a2=p1*p1+p2*p2;
		}
		public static final String handleAuto = "sets,process=iOiiiiiiiix3";
		public static final String handleMethod_process = 
			//The below is a portable call that maps to the above assuming we line up getXXX return values with the parms as above.
			"$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,$ax2M=%7,$ay2M=%8,$nax2M=%9,$nay2M=%10,x=3,%2==$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,i:fptx:ax2M,i:fptx:ay2M,i:fptx:nax2M,i:fptx:nay2M,o:process";
		//FIXME need to do array stuff this works for simple types
		public int process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo, float axM, float ayM, float naxM, float nayM,
				float ax2M, float ay2M, float nax2M, float nay2M) {
			float tax=naxM*a1+nax2M*a2;
			float tay=nayM*a1+nay2M*a2;
			float tbx=axM*b1+ax2M*b2+fi.x;
			float tby=ayM*b1+ay2M*b2+fi.y;
			fo.x = tbx*b0-tax;
			fo.y = tby*b0-tay;
			return(1);
		} 
	};
		
	public static class CxIIRFilter extends CoreComponent {
		int ORD;
		int STR;
		int LEN;
		int LENM1;
		CxIIRStageO1 s1,s2,s3;
		CxIIRStageO2 d1,d2;	// the second-order sections of order 5
		boolean pairs;
		CoreCommon.CxFloat c1,c2;
		int iN;
		int iM;
		int i2M;
		float ax1[];
		float ax2[];
		float ax3[];
		float ax4[];
		float ay1[];
		float ay2[];
		float ay3[];
		float ay4[];
				
		public CxIIRFilter(int ORDER, int STRIDE) {
			ORD=ORDER;
			STR=STRIDE;
			LEN=STR*2+1;
			LENM1=LEN-1;
			s1=new CxIIRStageO1();
			s2=new CxIIRStageO1();
			s3=new CxIIRStageO1();
			d1=new CxIIRStageO2();
			d2=new CxIIRStageO2();
			c1=new CoreCommon.CxFloat();
			c2=new CoreCommon.CxFloat();
			ax1=new float[LEN];
			ay1=new float[LEN];
			ax2=new float[LEN];
			ay2=new float[LEN];
			ax3=new float[LEN];
			ay3=new float[LEN];
			ax4=new float[LEN];
			ay4=new float[LEN];
		}

		public void open(int order, float gain, float poles[], float zeros[]) {
			int stages=3;
			// Example for the 3rd order table: 3.7568e-6*8 is about 3.005e-5, whose cube root is
			// about 0.0311 per stage.
			float gfact=powf(gain*8,1.0F/stages); //spread the gain evenly across the stages
			// Order 3 uses three first-order complex sections. Order 5 uses two second-order
			// sections built from the conjugate pairs (-2Re and |z|^2 on two delay taps) plus one
			// first-order real section. Other orders print a message and leave the stages unset.
			pairs=order==5;
			if (order==3) {
				s3.open(1,gfact,poles[4],zeros[4],0,0);			
				s2.open(1,gfact,poles[2],zeros[2],poles[3],zeros[3]);
				s1.open(1,gfact,poles[0],zeros[0],poles[1],zeros[1]);
			} else if (order==5) {
				s3.open(1,gfact,poles[8],zeros[8],0,0);			
				d2.open(2,gfact,poles[4],zeros[4],poles[5],zeros[5]);
				d1.open(2,gfact,poles[0],zeros[0],poles[1],zeros[1]);
			} else {
				System.out.printf("Unsupported IIR filter order=%d\n",order);
			}
			iN=0;
			// iM trails iN by STR entries, so index iM holds the value written STR calls ago, and
			// i2M the one written 2*STR calls ago. With STRIDE 4, LEN is 9, iM starts at 5 and i2M
			// at 1. The arrays start at zero, so the first STR outputs see zero history.
			iM=LEN-STR;
			i2M=LEN-2*STR;
		}

		//Auto Handle M-mode/native-mode
		public static final String handleAuto = "sets,process=iox10";
		public static final String handleMethod_process = 
			//The below is a portable call that maps to the above assuming we line up getXXX return values with the parms as above.
			"$process_ena=T,$ci=%1,x=10,%2=$co,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:ci,o:CxFptx:co,o:process";	
		public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co) {
			ax1[iN]=ci.x;
			ay1[iN]=ci.y;
			if (pairs)
				d1.process(ci, c1, ax1[iM], ay1[iM], ax2[iM], ay2[iM], ax1[i2M], ay1[i2M], ax2[i2M], ay2[i2M]);
			else
				s1.process(ci, c1, ax1[iM], ay1[iM], ax2[iM], ay2[iM]);
			ax2[iN]=c1.x;
			ay2[iN]=c1.y;
			if (pairs)
				d2.process(c1, c2, ax2[iM], ay2[iM], ax3[iM], ay3[iM], ax2[i2M], ay2[i2M], ax3[i2M], ay3[i2M]);
			else
				s2.process(c1, c2, ax2[iM], ay2[iM], ax3[iM], ay3[iM]);
			ax3[iN]=c2.x;
			ay3[iN]=c2.y;
			s3.process(c2, co, ax3[iM], ay3[iM], ax4[iM], ay4[iM]);
			ax4[iN]=co.x;
			ay4[iN]=co.y;
			iN=iN==LENM1?0:iN+1;
			iM=iM==LENM1?0:iM+1;
			i2M=i2M==LENM1?0:i2M+1;
			return 1;
		}
	};
		
	//Moving-sum comb filter, averaging over the last 2^ORDER samples.
	public static class CxCombFilter extends CoreComponent {
		int off;
		int lenm1;
		float fx,fy,scale;
		float ax[];
		float ay[];
		boolean full;
		
		//Auto Handle M-mode/native-mode
		public static final String handleAuto = "sets,process=iox4";
		public static final String handleMethod_process = 
			//The below is a portable call that maps to the above assuming we line up getXXX return values with the parms as above.
			"$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";	

		/**
		 * length must not exceed 2^ORDER, since off indexes the arrays up to lenm1.
		 */
		public void setLength(int length) {
			lenm1=length-1;
			scale=1.0F/(float)length;	
		}
		
		public CxCombFilter(int ORDER) {
			ax=new float[1<<ORDER];
			ay=new float[1<<ORDER];
			setLength(1<<ORDER);
			full=false;
			off=0;
		}

		public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) {
			//test if the queue is empty (full==false), if so put zeros in axi and ayi.
			float axi = !full? 0.0F : ax[off];
			float ayi = !full? 0.0F : ay[off];
			float bxi = fi.x;
			float byi = fi.y;
			ax[off]=fi.x;
			ay[off]=fi.y;
			fx=fx+bxi-axi;
			fy=fy+byi-ayi;
			fo.x=fx*scale;
			fo.y=fy*scale;
			full = full || off==lenm1;
			off = off<lenm1 ? off+1 : 0;
			return full;
		}
	}
}
