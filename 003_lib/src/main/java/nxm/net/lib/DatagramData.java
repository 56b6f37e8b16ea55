package nxm.net.lib;

import nxm.sys.lib.ICEPacket;

/**
 * One received RTP datagram (RFC 3550), read by {@link #read(byte[], int)}: the 12-byte fixed header and
 * any CSRC list, then, when the header's extension bit is set, a header extension that carries an
 * {@link ICEPacket} (profile {@link #ICE_PROFILE}, {@link ICEPacket#BYTES} bytes), then the data.
 * The data is kept from index 0 of {@link #getData()} for {@link #getLen()} bytes.
 */
public class DatagramData {

	/** RTP header extension profile that marks an ICE header. */
	public static final int ICE_PROFILE = 0x4943;
	private static final int RTP_FIXED_BYTES = 12;

	/** The ICE header of the last datagram that had one; each read header is a new object. */
	public ICEPacket lastICE;

	private final boolean fill;
	private byte[] data = new byte[0];
	private int len;
	private int seq = -1;
	private boolean validIceHdr;
	private int lastValidIceHeader = -1;

	/**
	 * @param fill <code>true</code> when every datagram of the stream carries the same number of data bytes
	 */
	public DatagramData(boolean fill) {
		this.fill = fill;
	}

	/**
	 * Reads a datagram.
	 * @return <code>false</code> (and nothing changed) when it is not a whole RTP version 2 datagram
	 */
	public boolean read(byte[] buf, int length) {
		if (length < RTP_FIXED_BYTES || (buf[0] & 0xC0) != 0x80) {
			return false;
		}
		int pos = RTP_FIXED_BYTES + 4 * (buf[0] & 0x0F);
		int end = length - ((buf[0] & 0x20) != 0 ? buf[length - 1] & 0xFF : 0);
		boolean ice = false;
		if ((buf[0] & 0x10) != 0) {
			if (pos + 4 > end) {
				return false;
			}
			int profile = readU16(buf, pos);
			int extBytes = 4 * readU16(buf, pos + 2);
			pos += 4;
			ice = profile == ICE_PROFILE && extBytes == ICEPacket.BYTES && pos + extBytes <= end;
			if (ice) {
				lastICE = new ICEPacket(buf, pos);
			}
			pos += extBytes;
		}
		if (pos > end) {
			return false;
		}
		seq = readU16(buf, 2);
		validIceHdr = ice;
		if (ice) {
			lastValidIceHeader = seq;
		}
		len = end - pos;
		if (data.length < len) {
			data = new byte[len];
		}
		System.arraycopy(buf, pos, data, 0, len);
		return true;
	}

	/**
	 * Builds an RTP datagram with sequence number seq, an ICE header extension when ice is not null, and the
	 * data bytes buf[off .. off+len).
	 */
	public static byte[] pack(int seq, ICEPacket ice, byte[] buf, int off, int len) {
		int pos = RTP_FIXED_BYTES + (ice == null ? 0 : 4 + ICEPacket.BYTES);
		byte[] dg = new byte[pos + len];
		dg[0] = (byte) (ice == null ? 0x80 : 0x90);
		dg[1] = 96; // dynamic payload type
		dg[2] = (byte) (seq >> 8);
		dg[3] = (byte) seq;
		if (ice != null) {
			dg[12] = (byte) (ICE_PROFILE >> 8);
			dg[13] = (byte) ICE_PROFILE;
			dg[15] = (byte) (ICEPacket.BYTES / 4);
			ice.pack(dg, 16);
		}
		System.arraycopy(buf, off, dg, pos, len);
		return dg;
	}

	private static int readU16(byte[] buf, int pos) {
		return ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
	}

	/** Returns the sequence number of the datagram read last. */
	public int getSeq() {
		return seq;
	}

	/** Returns the number of data bytes of the datagram read last. */
	public int getLen() {
		return len;
	}

	/** Returns the buffer that holds the data of the datagram read last, from index 0. */
	public byte[] getData() {
		return data;
	}

	/** Tells whether the datagram read last carried a valid ICE header, now in {@link #lastICE}. */
	public boolean isValidIceHdrPacket() {
		return validIceHdr;
	}

	/** Returns the sequence number of the last datagram that carried a valid ICE header, or -1. */
	public int getLastValidIceHeader() {
		return lastValidIceHeader;
	}

	/** Tells whether every datagram of the stream carries the same number of data bytes. */
	public boolean getFill() {
		return fill;
	}
}
