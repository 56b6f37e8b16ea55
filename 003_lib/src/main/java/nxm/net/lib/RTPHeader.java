package nxm.net.lib;

/**
 * Arithmetic on 16-bit RTP sequence numbers, which wrap from 65535 to 0.
 */
public class RTPHeader {

	/** Number of distinct sequence numbers. */
	public static final int SEQ_MODULUS = 0x10000;

	private RTPHeader() {
	}

	/**
	 * Returns how many packets seq is after ref, across the wrap: positive when seq comes after ref,
	 * 0 when equal, negative when it comes before (-32768 to 32767).
	 * A negative ref means "not set yet" (no packet there); any seq then counts as the next one, so 1 is returned.
	 */
	public static int computeNumPktsAhead(int seq, int ref) {
		if (ref < 0) {
			return 1;
		}
		return (short) (seq - ref);
	}

	/** Returns the sequence number after seq; -1 (not set) gives 0. */
	public static int incrementAndWrapSeqNum(int seq) {
		return addToSeqNumberWithWrap(seq, 1);
	}

	/** Returns the sequence number before seq; 0 gives 65535. */
	public static int decrementAndWrapSeqNum(int seq) {
		return addToSeqNumberWithWrap(seq, -1);
	}

	/** Returns the sequence number n after seq. */
	public static int addToSeqNumberWithWrap(int seq, int n) {
		return (seq + n) & (SEQ_MODULUS - 1);
	}
}
