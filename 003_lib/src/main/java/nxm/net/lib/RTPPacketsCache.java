package nxm.net.lib;

import nxm.sys.lib.DataFile;

/**
 * The state of a cache that reorders the packets of an RTP stream by sequence number before their data goes
 * to an output pipe: the packet with sequence number seq is kept in slot <code>seq % cacheSize</code> until it
 * is written; the cache size should divide 65536 so that slots stay consecutive across the sequence number
 * wrap. {@link RTPICEPacketsCache} adds the packets and writes them out as whole frames.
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

	/**
	 * Sets how far after the last packet written a new packet may be before the missing packets before it are given up on;
	 * at most the cache size, so that no new packet takes the slot of one not written yet.
	 */
	public void setMaxAheadBeforeAssumeSomeMissing(int maxAhead) {
		maxAheadBeforeAssumeSomeMissing = Math.min(maxAhead, cacheSize);
	}
}
