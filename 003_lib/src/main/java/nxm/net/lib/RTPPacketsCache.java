package nxm.net.lib;

import java.util.Arrays;

import nxm.sys.lib.DataFile;

/**
 * Reorders the packets of an RTP stream by sequence number before their data goes to an output pipe.
 * The packet with sequence number seq is kept in slot <code>seq % cacheSize</code> until it is written;
 * the cache size should divide 65536 so that slots stay consecutive across the sequence number wrap.
 * <p>
 * This plain cache writes each packet's data as soon as every packet before it has been written or given up
 * on: a packet {@link #setMaxAheadBeforeAssumeSomeMissing(int) far enough} after the last packet written makes
 * the cache give up on the missing packets before it. {@link RTPICEPacketsCache} assembles whole frames instead.
 */
public class RTPPacketsCache {

	/** Source of the current datagram's sequence number, data length and ICE header. */
	protected final DatagramData dgd;
	/** Where the data goes. */
	protected final DataFile pipeOut;
	/** Number of slots. */
	protected final int cacheSize;
	/** Data of the packet in each slot. */
	protected final byte[][] storeBuf;
	/** Whether each slot holds a packet not written yet. */
	protected final boolean[] viablePackets;
	/** Sequence number of the packet in each slot. */
	protected final int[] packetInStore;
	/** Byte written in place of the data of missing packets. */
	protected final byte missingFillValue;
	/** Lowest sequence number in the cache, -1 when it is empty. */
	protected int lowestValidPkt = -1;
	/** Highest sequence number in the cache, -1 when it is empty. */
	protected int highestPkt = -1;
	/** Sequence number of the last packet written or given up on, -1 before any. */
	protected int lastPacketOutput = -1;
	/** How far after the last packet written a new packet may be before the missing packets before it are given up on. */
	protected int maxAheadBeforeAssumeSomeMissing;

	/**
	 * @param dgd the datagram reader whose current datagram each add method takes
	 * @param pipeOut where the data goes
	 * @param cacheSize number of packets the cache can hold; also the initial
	 * {@link #setMaxAheadBeforeAssumeSomeMissing(int) maximum distance ahead}
	 * @param frameFillValue byte written in place of the data of missing packets
	 */
	public RTPPacketsCache(DatagramData dgd, DataFile pipeOut, int cacheSize, byte frameFillValue) {
		this.dgd = dgd;
		this.pipeOut = pipeOut;
		this.cacheSize = cacheSize;
		this.missingFillValue = frameFillValue;
		storeBuf = new byte[cacheSize][];
		viablePackets = new boolean[cacheSize];
		packetInStore = new int[cacheSize];
		maxAheadBeforeAssumeSomeMissing = cacheSize;
	}

	/** Sets how far after the last packet written a new packet may be before the missing packets before it are given up on. */
	public void setMaxAheadBeforeAssumeSomeMissing(int maxAhead) {
		maxAheadBeforeAssumeSomeMissing = maxAhead;
	}

	/**
	 * Stores the current datagram's data, buf[0 .. len), in its slot.
	 * @return whether the datagram carried a valid ICE header
	 */
	public boolean addPacketToCache(byte[] buf, int len) {
		int seq = dgd.getSeq();
		if (lowestValidPkt == -1 || RTPHeader.computeNumPktsAhead(seq, lowestValidPkt) < 0) {
			lowestValidPkt = seq;
		}
		if (RTPHeader.computeNumPktsAhead(seq, highestPkt) > 0) {
			highestPkt = seq;
		}
		int index = seq % cacheSize;
		storeBuf[index] = Arrays.copyOf(buf, len);
		viablePackets[index] = true;
		packetInStore[index] = seq;
		return dgd.isValidIceHdrPacket();
	}

	/**
	 * Stores the current datagram's data as {@link #addPacketToCache(byte[], int)} does, first dropping the packets
	 * cacheSize or more before it. A packet cacheSize or more before the highest one is dropped instead. Writes nothing.
	 * @return whether the datagram was stored and carried a valid ICE header
	 */
	public boolean addPacketToCacheAndDropOld(byte[] buf, int len) {
		int seq = dgd.getSeq();
		if (RTPHeader.computeNumPktsAhead(seq, highestPkt) <= -cacheSize) {
			return false;
		}
		while (lowestValidPkt != -1 && RTPHeader.computeNumPktsAhead(seq, lowestValidPkt) >= cacheSize) {
			dropLowest();
		}
		return addPacketToCache(buf, len);
	}

	/**
	 * Stores the current datagram's data and writes, in sequence order, the data of each packet that has no missing
	 * packet before it. The missing packets maxAhead or more before the current one are given up on: each is written
	 * as len fill bytes. A packet at or before the last one written is dropped.
	 * @return <code>false</code>: the plain cache never asks for a restart
	 */
	public boolean addPacketAndOutputFullFrames(byte[] buf, int len) {
		int seq = dgd.getSeq();
		if (lastPacketOutput == -1) {
			lastPacketOutput = RTPHeader.decrementAndWrapSeqNum(seq);
		}
		if (RTPHeader.computeNumPktsAhead(seq, lastPacketOutput) <= 0) {
			return false;
		}
		writePackets(seq, len); // frees the slots of packets too far behind this one
		addPacketToCache(buf, len);
		writePackets(seq, len);
		return false;
	}

	private void writePackets(int seq, int len) {
		while (true) {
			int next = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
			if (next == lowestValidPkt) {
				byte[] data = storeBuf[next % cacheSize];
				pipeOut.write(data, 0, data.length);
				dropLowest();
			} else if (RTPHeader.computeNumPktsAhead(seq, next) >= maxAheadBeforeAssumeSomeMissing) {
				byte[] fill = new byte[len];
				Arrays.fill(fill, missingFillValue);
				pipeOut.write(fill, 0, len);
			} else {
				return;
			}
			lastPacketOutput = next;
		}
	}

	/** Drops the lowest packet; the next packet held becomes the lowest. */
	private void dropLowest() {
		viablePackets[lowestValidPkt % cacheSize] = false;
		if (lowestValidPkt == highestPkt) {
			lowestValidPkt = -1;
			highestPkt = -1;
			return;
		}
		do {
			lowestValidPkt = RTPHeader.incrementAndWrapSeqNum(lowestValidPkt);
		} while (!viablePackets[lowestValidPkt % cacheSize]);
	}
}
