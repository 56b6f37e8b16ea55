package nxm.iq.demo;

import java.util.Arrays;
import java.util.Random;

import nxm.ice.core.AWG;
import nxm.ice.core.LRS;
import nxm.ice.core.RFP;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.DMOD;
import nxm.iq.core.MODM;

/**
 * Sends random data words through MODM.JVM (framer and FEC, modulator, noise, demodulator,
 * deframer and FEC decoder), then through RFP.CORE, AWG and LRS into DMOD.JVM, and prints the
 * words sent and received and the bit errors of each.
 *
 * <p>Arguments are KEY=VALUE: MOD (QPSK), FS (10e6), FSYM (2.5e6), FEC (V27), NOISE (0, rms
 * counts of int16 samples), MAP (BRGCIB; the TCM codes need LINEAR) and NW (8000 words).</p>
 */
public class ModemLoop {

	/** Sets keys on core c from name, value pairs. */
	static void set(Core c, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			Value v = new Value();
			v.fromS(kv[i + 1]);
			c.set(kv[i], v);
		}
	}

	/** Passes words through core c (opened) and returns what comes out. */
	static int[] pass(Core c, int[] in) {
		Stream si = new Stream(1024, 32, 32), so = new Stream(1024, 32, 32);
		int[] out = new int[4 * in.length + 1024];
		int k = 0, n = 0;
		while (k < in.length || si.rok) {
			while (k < in.length && si.wok) si.wrL(in[k++]);
			c.process(si, so);
			while (so.rok) {
				if (n == out.length) out = Arrays.copyOf(out, 2 * n);
				out[n++] = so.rdL();
			}
		}
		c.close();
		return Arrays.copyOf(out, n);
	}

	/**
	 * Bit errors of the received words, each counted against the sent word it lines up with (32
	 * past the sent ones), printing the first lines of them; -1 if no received word is a sent one.
	 * The first received word found among the sent ones sets the alignment, and a later one found
	 * elsewhere among them moves it, past a slipped or inserted word.
	 */
	public static int bitErrors(int[] sent, int[] got, int lines) {
		int at = 0, err = 0, s = -1;
		for (int first = 0; first < got.length && s < 0; first++)
			if ((s = find(sent, got[first])) >= 0) at = s - first;
		if (s < 0) return -1;
		for (int j = 0; j < got.length; j++) {
			int k = at + j;
			if ((k < 0 || k >= sent.length || sent[k] != got[j]) && (s = find(sent, got[j])) >= 0) at = (k = s) - j;
			int e = (k >= 0 && k < sent.length) ? Integer.bitCount(sent[k] ^ got[j]) : 32;
			if (j < lines)
				System.out.printf("  sent[%d] %08x  received[%d] %08x%n", k, sent[k], j, got[j]);
			err += e;
		}
		return err;
	}

	/** Index of word w in sent, or -1. */
	static int find(int[] sent, int w) {
		for (int s = 0; s < sent.length; s++)
			if (sent[s] == w) return s;
		return -1;
	}

	/** Prints the first received words beside the sent ones they line up with, and the bit errors. */
	static void report(String what, int[] sent, int[] got) {
		System.out.printf("%s: %d words sent, %d received%n", what, sent.length, got.length);
		int err = bitErrors(sent, got, 8);
		if (err < 0)
			System.out.println("  no received word matches a sent one");
		else
			System.out.printf("  bit errors: %d of %d bits%n", err, 32 * got.length);
	}

	public static void main(String[] args) {
		String mod = "QPSK", fs = "10e6", fsym = "2.5e6", fec = "V27", noise = "0", map = "BRGCIB";
		int nw = 8000;
		for (String a : args) {
			String k = a.substring(0, Math.max(0, a.indexOf('='))).toUpperCase(), v = a.substring(a.indexOf('=') + 1);
			if (k.equals("MOD")) mod = v;
			else if (k.equals("FS")) fs = v;
			else if (k.equals("FSYM")) fsym = v;
			else if (k.equals("FEC")) fec = v;
			else if (k.equals("NOISE")) noise = v;
			else if (k.equals("MAP")) map = v;
			else if (k.equals("NW")) nw = Integer.parseInt(v);
			else throw new IllegalArgumentException("Not KEY=VALUE with a known key: " + a);
		}
		int[] data = new int[nw];
		Random rnd = new Random(1);
		for (int i = 0; i < nw; i++) data[i] = rnd.nextInt();

		MODM.JVM m = new MODM.JVM();
		// FMT Hard: symbol decisions into the deframer.
		set(m, "S:MOD", mod, "D:FS", fs, "D:FSYM", fsym, "S:MAP", map, "S:RFP", "ICE", "S:FEC", fec, "S:FMT", "Hard",
				"L:NOISE", noise);
		m.open();
		report("MODM", data, pass(m, data));

		Core.Halo halo = new Core.Halo();
		RFP.CORE rfp = new RFP.CORE();
		rfp.initSub(1, halo);
		set(rfp, "S:RFP", "ICE", "S:FEC", fec);
		rfp.open();
		AWG.CORE awg = new AWG.CORE();
		awg.initSub(2, halo);
		set(awg, "S:MOD", mod, "D:FS", fs, "D:FSYM", fsym, "S:MAP", map);
		awg.open();
		LRS.CORE lrs = new LRS.CORE();
		lrs.initSub(3, halo);
		set(lrs, "L:GAIN", noise);
		lrs.open();
		DMOD.JVM dm = new DMOD.JVM();
		set(dm, "MOD", mod, "FS", fs, "FSYM", fsym, "MAP", map, "RFP", "ICE", "FEC", fec, "FMT", "Hard");
		dm.open();
		report("DMOD", data, pass(dm, pass(lrs, pass(awg, pass(rfp, data)))));
	}
}
