package nxm.net.lib;

import java.util.Arrays;
import java.util.logging.Level;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.LogUtilities;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.TimeLine;
import nxm.sys.libm.Tolerance;

/**
 * As opposed to RTPPacketsCache, this subclass constantly monitors the performance and correctness
 * of the RTP data stream, detecting stream changes and excessive packet loss by evaluating 
 * incoming packets and sequence numbers in the RTP header as well as data from successive ICE packets.<p>
 * This class relies on data being packed in a relatively consistent order from frame to frame. 
 * Furthermore, the typical use case is where frame sizes (as indicated by BPE) do not change,
 * YDELTA (frame rate) does not change, and the data pipeline is set up to contain full y arrays of data, so each
 * frame starts with the slowest X changing.
 * <p>
 * In most cases, users only interact with this class by instantiating it, setting final parameters, and passing 
 * it to an {@link RTPPacketsCacheManager}.
 * @see RTPPacketsCacheManager
 * @see nxm.sys.lib.ICEPacket
 */
public class RTPICEPacketsCache extends RTPPacketsCache {

	/** Default byte value used to fill in missing data for dropped packets in frames. */
	@InternalUseOnly
	public static final byte FRAME_FILL_DEFAULT = -127;

	static final int NO_RESTART_NEEDED = 0;
	static final int RESTART_NEEDED_XSTART = 1;
	static final int RESTART_NEEDED_XDELTA = 2;
	static final int RESTART_NEEDED_YDELTA = 3;
	static final int RESTART_NEEDED_FRAMESIZE = 4;
	static final Class<?> THIS_CLASS = RTPICEPacketsCache.class;

	/** Default value indicating how many frames can have missing or dropped packets before the cache assumes
	 * that a frame is fully built and must be sent. For example, setting this to 3 means that
	 * if a new packet arrives at least 3 frames (as determined by the number of packets per frame)
	 * after the last packet to be output, the next frame is formed and sent regardless. 
	 */
	@InternalUseOnly
	public static final int DEFAULT_MAX_MISSING_FRAMES = 3;

	private ICEPacket associatedICEPackets[];
	private ICEPacket previousICEPacket = null;
	private double previousYDelta = -1;
	private double currentYDelta = -1;
	private double xStartToleranceRestart = Tolerance.getTolerance();
	private double xDeltaToleranceRestart = Tolerance.getTolerance();
	private double yDeltaToleranceRestart = 1e-1;

	private long packetsDroppedOrMissingForLogging = 0;
	private int logFactor = 50;

	private static final int MINIMUM_DROPPED_PACKETS_PER_FRAME_LOG = 10;

	// Used to store the packets assembled in order by frame
	private byte[] frameToWrite;

	private int packetsPerFrame = -1;

	private int bytesDataPerPacket[];
	private static int FRAME_START_BYTES_INDEX = 0;

	private boolean usePacketSizePattern = true;
	private boolean cacheFullyInitialized = false;
	private boolean firstRun = true;
	private boolean dataPerPacketsRecheck = false;
	private int maxMissingFrames = DEFAULT_MAX_MISSING_FRAMES;

	/** 
	 * Present when restarting due to changes in SIS structure relative to current writing to output pipe.  
	 * Will be used to reset cache and keep duplicate ICE Header information, so that last ICE header data
	 * can be used for internal signals going to starting sample indexes, etc. in the associated 
	 * {@link RTPTimeKeeper}  
	 */
	private ICEPacket icePacketRestart;
	/**
	 * If there is a restart, we need to know if it was a "hard" restart, something where the only place
	 * for a correct restart is back to when the original SEQ is. Without this, the only place to reset
	 * is based on ICE header packets.
	 */
	private boolean isHardRestart=false;

	/** A packet far ahead in sequence whose ICE count is lower than the previous one and at most this value
	 * is treated as the start of a subsequent recording and not as a late arrival for the current recording. 
	 */
	private static final int MAX_ICE_COUNT_RESTART = 10;

	private static long MAX_AHEAD_ICE_COUNT = Integer.MAX_VALUE;
	/** Maximum number of packets count difference between ICE Packets to calculate YDELTA. 
	 * This is used to protect against wrapping of ICE packet counts. 
	 */
	private static long MAX_ICE_COUNT_DIFF_CALC_YDELTA = 10;

	private static Level mainLogLevel = Level.FINER;
	private static Level detailLogLevel = Level.FINEST;

	// all log methods to be grouped together to limit performance effects of logging
	private LoggerUtilityMethods logMethods = new LoggerUtilityMethods();

	/** Convenience Constructor - number of internal cache storage buffers set to default (8). 
	 *  Frame fill value for missing/uninitialized values set to default ({@link #FRAME_FILL_DEFAULT}). 
	 * @see #RTPICEPacketsCache(DatagramData, int, DataFile)
	 */
	public RTPICEPacketsCache(DatagramData dgd, DataFile pipeOut) {
		this(dgd, pipeOut, 8);
	}

	/** Convenience Constructor - number of internal cache storage buffers set to default (8),
	 * with the frame size in bytes given up front.
	 * Frame fill value for missing/uninitialized values set to default ({@link #FRAME_FILL_DEFAULT}). 
	 * @see #RTPICEPacketsCache(DatagramData, DataFile, int, byte)
	 */
	public RTPICEPacketsCache(DatagramData dgd, int frameSize, DataFile pipeOut) {
		this(dgd, pipeOut, 8);
		this.frameToWrite = new byte[frameSize]; 
	}

	/**
	 * Convenience constructor - sets frame fill value for missing/uninitialized values to the default
	 * ({@link #FRAME_FILL_DEFAULT}).
	 * @see #RTPICEPacketsCache(DatagramData, DataFile, int, byte) 
	 */
	public RTPICEPacketsCache(DatagramData dgd, DataFile pipeOut, int cacheSize) {
		this(dgd, pipeOut, cacheSize, FRAME_FILL_DEFAULT);
	}

	/**
	 * Main Constructor 
	 * @param dgd the {@link DatagramData} object that is to provide the main packet data for caching
	 * @param pipeOut the {@link DataFile} into which complete assembled frames will be written 
	 * @param cacheSize the maximum number of received packets for which the cache will allocate storage. In most cases, 16 or fewer aught to be sufficient, 
	 * but larger values may be needed when data is projected to be lost in chunks due to congestion between the transmitting server
	 * and receiving client.
	 * When the active cache size has been exceeded, lowest sequence number packets will be dropped, which may result
	 * in the loss of partial frames and data corruption. 
	 * @param frameFillValue byte value used to fill in missing data for dropped packets in frames
	 */
	public RTPICEPacketsCache(DatagramData dgd, DataFile pipeOut, int cacheSize, byte frameFillValue) {
		super(dgd, pipeOut, cacheSize, frameFillValue);
		associatedICEPackets = new ICEPacket[cacheSize];
		bytesDataPerPacket = new int[cacheSize];
		Arrays.fill(bytesDataPerPacket, -1);
	}

	/**
	 * Normally expected to be triggered automatically and only internally.<p>
	 *  Adds the current packet to the cache and outputs, then clears from the cache, any frames that are complete.<p>
	 *  @return <code>boolean</code> indicating whether data restart needed based on corruption causing sample count errors
	 */
	@InternalUseOnly
	public boolean addPacketAndOutputFullFrames(byte[] buf, int len) {
		boolean restartNeeded = false;
		int seq = dgd.getSeq();
		int numPktsAheadOfLowest = RTPHeader.computeNumPktsAhead(seq, lowestValidPkt);
		int numPktsAheadOfLastOut = RTPHeader.computeNumPktsAhead(seq, lastPacketOutput);
		int numPktsAheadOfHighest = RTPHeader.computeNumPktsAhead(seq, highestPkt);

		LogUtilities.log(THIS_CLASS, detailLogLevel,
				"Number of Packet Ahead Calculations for pipe out = {0} sequence number = {1}\n" +
						"   lowest = {2}, ahead lowest = {3}, highest = {4}, ahead highest = {5}", 
						new Object[] {pipeOut.getName(), seq, lowestValidPkt, numPktsAheadOfLowest, highestPkt, numPktsAheadOfHighest,
								lastPacketOutput, numPktsAheadOfLastOut});

		if (smartCheckForStreamChange(numPktsAheadOfLastOut, numPktsAheadOfHighest)) {
			return true;
		}
		if (!cacheFullyInitialized) {
			initCacheBasedOnPkt(seq, len);
		}

		if (numPktsAheadOfLastOut <= 0) {
			logMethods.logDropped(); 
			return false;
		}

		boolean needFillOldFrames = numPktsAheadOfLastOut >= maxAheadBeforeAssumeSomeMissing;
		if (needFillOldFrames) {
			// need to clear more than buffer...
			int numPacketsNeedToClearOut = numPktsAheadOfLastOut - maxAheadBeforeAssumeSomeMissing + 1;

			LogUtilities.log(THIS_CLASS, detailLogLevel,
					"Need to fill out and send out old frames for pipe out = {0} sequence number = {1}\n" +
							"   numPktsAheadOfLastOut = {2}, maxAheadBeforeAssumeSomeMissing = {3}, packetsPerFrame = {4}, " +
							"numPacketsNeedToClearOut = {5}", 
							new Object[] {pipeOut.getName(), seq, numPktsAheadOfLastOut, maxAheadBeforeAssumeSomeMissing, 
									packetsPerFrame, numPacketsNeedToClearOut});

			if (packetsPerFrame != -1) {
				int numFramesToOutput = (int)Math.ceil(numPacketsNeedToClearOut / (double)packetsPerFrame);
				fillAndSendOutOldFrames(numFramesToOutput);
			} else {
				clearPackets(lowestValidPkt, numPacketsNeedToClearOut);
			}
		}
		boolean thisPacketHasICEHeader = addPacketToCache(buf, len);

		int seqOfICEFullFrame = -1;

		if (firstRun) {
			seqOfICEFullFrame = checkIfHaveFullFrame(true, RTPHeader.incrementAndWrapSeqNum(lastPacketOutput));
			firstRun = false;
		} else if (!cacheFullyInitialized) {
			if (thisPacketHasICEHeader && dgd.lastICE.getBytes() <= len) {
				// this packet has an ice header and enough data to fill a frame. SHORTCUT !
				packetsPerFrame = 1;
				if (usePacketSizePattern) {
					bytesDataPerPacket[FRAME_START_BYTES_INDEX] = dgd.lastICE.getBytes();
				}
				seqOfICEFullFrame = seq;
			}
			else if ((thisPacketHasICEHeader && numPktsAheadOfHighest < 0) || (!thisPacketHasICEHeader  && numPktsAheadOfLowest > 0)) {
				seqOfICEFullFrame = checkIfHaveFullFrame(thisPacketHasICEHeader, seq);
			}
			LogUtilities.log(THIS_CLASS, mainLogLevel, 
					"Cache was not fully initialized - pipe out = {0} Sequence Number = {1},\n thisPacketHasICEHeader = {2}, " +
							"seqOfICEFullFrame = {3},numPktsAheadOfHighest = {4}, numPktsAheadOfLowest = {5}", 
							new Object[] {pipeOut.getName(), seq, thisPacketHasICEHeader, seqOfICEFullFrame, 
									numPktsAheadOfHighest, numPktsAheadOfLowest});
		} else if (needFillOldFrames || RTPHeader.computeNumPktsAhead(seq, lastPacketOutput) <= packetsPerFrame) {

			// packet coming in is one needed to complete frame after last packet output
			int seqNumOfNextPkt = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
			if (dataPerPacketsRecheck) {
				seqOfICEFullFrame = checkIfHaveFullFrame(true, seqNumOfNextPkt);
			} else {
				if (thisPacketHasICEHeader) {
					updateYDelta(seq % cacheSize);
					restartNeeded = checkIfNeedsYDeltaRestart(seq % cacheSize);
				}
				if (restartNeeded) { // have restart condition based on YDELTA change
					return restartNeeded;
				}
				seqOfICEFullFrame = isNextFrameComplete() ? seqNumOfNextPkt : -1;
			}
		} 

		if (seqOfICEFullFrame == -1) {
			LogUtilities.log(THIS_CLASS, detailLogLevel, 
					"Just added packet to cache, but did not have full frame - sequence number = {0}", seq);
			return false;
		}
		restartNeeded = outputFullFrames(seqOfICEFullFrame, restartNeeded);

		return restartNeeded;
	}

	@InternalUseOnly
	public boolean addPacketToCache(byte[] buf, int len) {

		int seq = dgd.getSeq();
		if (lowestValidPkt == -1 || RTPHeader.computeNumPktsAhead(seq, lowestValidPkt) < 0) {
			lowestValidPkt = seq;
			LogUtilities.log(THIS_CLASS, detailLogLevel, 
					"for output pipe {0} adding packet {1} which is now the lowestValidPkt",
					new Object[] {pipeOut.getName(), seq});
		}

		if (RTPHeader.computeNumPktsAhead(seq, highestPkt) > 0) {
			highestPkt = seq;
			LogUtilities.log(THIS_CLASS, detailLogLevel, 
					"for output pipe {0} adding packet {1} which is now the highestPkt",
					new Object[] {pipeOut.getName(), seq});
		}

		// add the new data by creating a new buffer and storing in that buffer
		int indexForStore = seq % cacheSize;
		storeBuf[indexForStore] = new byte[dgd.getLen()];

		logMethods.logCacheAddInformation(seq);

		System.arraycopy (buf, 0, storeBuf[indexForStore], 0, dgd.getLen());
		viablePackets[indexForStore] = true;
		packetInStore[indexForStore] = seq;

		boolean thisPacketHasValidICEHeader = dgd.isValidIceHdrPacket(); 

		int currentFrameSize = frameToWrite == null ? -1 : frameToWrite.length;
		LogUtilities.log(THIS_CLASS, detailLogLevel, 
				"For output pipe {0} with frame size {1}, added packet with sequence number {2}",
				new Object[] {pipeOut.getName(), currentFrameSize, seq});

		if (thisPacketHasValidICEHeader) {
			LogUtilities.log(THIS_CLASS, detailLogLevel, " ICE Header associated with packet: \n {0}", dgd.lastICE);
		}

		if  (thisPacketHasValidICEHeader) {
			associatedICEPackets[indexForStore] = dgd.lastICE; 
		}

		return thisPacketHasValidICEHeader;
	}

	@InternalUseOnly
	public boolean addPacketToCacheAndDropOld(byte[] buf, int len) {
		int seq = dgd.getSeq();
		int numPktsAheadOfLowest = RTPHeader.computeNumPktsAhead(seq, lowestValidPkt);
		int numPktsAheadOfHighest = RTPHeader.computeNumPktsAhead(seq, highestPkt);

		LogUtilities.log(THIS_CLASS, detailLogLevel,
				"Number of Packet Ahead Calculations for pipe out = {0} sequence number = {1}\n" +
						"   lowest = {2}, ahead lowest = {3}, highest = {4}, ahead highest = {5}", 
						new Object[] {pipeOut.getName(), seq, lowestValidPkt, numPktsAheadOfLowest, highestPkt, numPktsAheadOfHighest});

		if (!cacheFullyInitialized) {
			initCacheBasedOnPkt(seq, len);
		}

		if (numPktsAheadOfHighest <= -cacheSize) {
			// buffer too small - dropping
			logMethods.logDropped(); // keep statistics on number of packets lost so far
			return false;
		}

		// if packet is not "ahead" of highestPkt but is ahead of lowest valid packet, what happens?
		//		the packet buffer contents remain as they are and wait for lastPacketOutput
		//		to advance? This could dog the actions of the  {@link RTPPacketsCacheManager}

		int numPacketsToClear = numPktsAheadOfLowest - cacheSize + 1;
		if (numPacketsToClear > 0) {
			int potentialLowest = clearPackets(lowestValidPkt, numPacketsToClear);
			int numOfPotentiallyValidPkts = RTPHeader.computeNumPktsAhead(highestPkt, potentialLowest) + 1;
			if (numOfPotentiallyValidPkts == 1) {
				// there is only one spot to set as the lowestValidPkt and it is not initialized...
				lowestValidPkt = highestPkt;
			} else if (numOfPotentiallyValidPkts >= 1) {
				for (int i = 0 ; i < numOfPotentiallyValidPkts; i++) {
					int indexToCheck = potentialLowest % cacheSize;
					if (viablePackets[indexToCheck]) {
						lowestValidPkt = potentialLowest;
						break;
					}
					potentialLowest = RTPHeader.incrementAndWrapSeqNum(potentialLowest);
				}
			} else {
				highestPkt = -1;
				lowestValidPkt = -1;
			}
		}

		boolean thisPacketHasICEHeader = addPacketToCache(buf, len);
		return thisPacketHasICEHeader;

	}

	@InternalUseOnly
	public void fillAndSendOutOldFrames(int numFramesToOutput) {
		for (int f = 0; f < numFramesToOutput; f++) {
			if (usePacketSizePattern && bytesDataPerPacket[FRAME_START_BYTES_INDEX] != -1) {
				createFilledFrameUsingPktSizePattern();
			} else {
				createFilledFrameUsingOnlyPktsPerFrame();
			}
			int iceHeaderIndex = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput) % cacheSize;
			LogUtilities.log(THIS_CLASS, mainLogLevel, "WRITING FRAME that starts with packet {0} to output pipe {1} ", 
					new Object[] {RTPHeader.incrementAndWrapSeqNum(lastPacketOutput), pipeOut.getName()});

			if (associatedICEPackets[iceHeaderIndex] != null) { 
				pipeOut.setTimeAt(associatedICEPackets[iceHeaderIndex].getTC(), TimeLine.NotifyInvalidEntry.WARNING);
				previousICEPacket = associatedICEPackets[iceHeaderIndex]; // keep previous packet
			}
			pipeOut.write(frameToWrite, 0, frameToWrite.length);
			clearFrameFromCache();
		}
	}

	@InternalUseOnly
	public boolean fillFullFrame(boolean checkForRestart) {
		int thisICESequenceNum = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);

		updateYDelta(thisICESequenceNum % cacheSize);
		boolean restartNeeded = checkForRestart && checkIfNeedsYDeltaRestart(thisICESequenceNum % cacheSize);
		if (!restartNeeded) {
			// start to fill...
			int fillLoc = 0;
			for (int posInFrame = 0; posInFrame < packetsPerFrame; posInFrame++) {
				int seqPkt = RTPHeader.addToSeqNumberWithWrap(thisICESequenceNum, posInFrame);
				int pktIdx = seqPkt % cacheSize;
				int bytesToWrite = fillLoc + storeBuf[pktIdx].length <= frameToWrite.length ? storeBuf[pktIdx].length :
					frameToWrite.length - fillLoc;
				System.arraycopy(storeBuf[pktIdx], 0, frameToWrite, fillLoc, bytesToWrite);
				fillLoc += bytesToWrite;
				if (!cacheFullyInitialized || dataPerPacketsRecheck) {
					updateDataPerPacket(posInFrame, storeBuf[pktIdx].length);
				}
			}
		}
		return restartNeeded;
	}

	@InternalUseOnly
	public void createFilledFrameUsingPktSizePattern() {
		int thisICESequenceNumber = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
		int fillLoc = 0;
		int currentCount = 0;
		for (int posInFrame = 0; posInFrame < packetsPerFrame; posInFrame++) {
			int packetIndex = RTPHeader.addToSeqNumberWithWrap(thisICESequenceNumber, posInFrame) % cacheSize;
			int bytesToWrite;
			if (viablePackets[packetIndex]) {
				bytesToWrite = fillLoc + storeBuf[packetIndex].length <= frameToWrite.length ? storeBuf[packetIndex].length :
					frameToWrite.length - fillLoc;
				System.arraycopy(storeBuf[packetIndex], 0, frameToWrite, fillLoc, bytesToWrite);
			} else {
				currentCount++;
				logMethods.logDropped();
				bytesToWrite = fillLoc + bytesDataPerPacket[posInFrame] <= frameToWrite.length ? bytesDataPerPacket[posInFrame]: 
					frameToWrite.length - fillLoc;
				Arrays.fill(frameToWrite, fillLoc, fillLoc+bytesToWrite, missingFillValue);
			}
			fillLoc += bytesToWrite;
		}
		logMethods.logDroppedInFrame(currentCount);
	}

	@InternalUseOnly
	public void createFilledFrameUsingOnlyPktsPerFrame() {
		int thisICESequenceNumber = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
		int lastSequenceNumberForFrame = RTPHeader.addToSeqNumberWithWrap(thisICESequenceNumber, 
				packetsPerFrame-1);
		int fillLoc = 0;

		int packetIndex = thisICESequenceNumber % cacheSize;
		int posInFrame = 0;
		while (viablePackets[packetIndex] && posInFrame < packetsPerFrame) {
			int bytesToWrite = fillLoc + storeBuf[packetIndex].length <= frameToWrite.length ? storeBuf[packetIndex].length :
				frameToWrite.length - fillLoc;
			System.arraycopy(storeBuf[packetIndex], 0, frameToWrite, fillLoc, bytesToWrite);
			fillLoc += bytesToWrite;
			packetIndex = (packetIndex + 1) % cacheSize; // just need to increment to next buffer
			posInFrame++;
		}

		posInFrame = packetsPerFrame-1;
		int endBeginFill = fillLoc-1;

		packetIndex = lastSequenceNumberForFrame % cacheSize;
		fillLoc = frameToWrite.length;
		while(viablePackets[packetIndex] && posInFrame >= 0) {
			int previousFillLoc = fillLoc;
			int expectedFillLoc = fillLoc - storeBuf[packetIndex].length;

			// protect against overwriting previously written data...
			fillLoc = expectedFillLoc > endBeginFill ? expectedFillLoc : endBeginFill+1;
			int bytesToWrite = previousFillLoc - fillLoc;

			System.arraycopy(storeBuf[packetIndex], 0, frameToWrite, fillLoc, bytesToWrite);

			posInFrame--;
			packetIndex = decrementAndWrapCacheSize(packetIndex);
		}

		int firstEndFill = fillLoc;
		int numRemainingToFill = firstEndFill - (endBeginFill+1);
		if (numRemainingToFill > 0) {
			Arrays.fill(frameToWrite, endBeginFill+1, endBeginFill+1 + numRemainingToFill, missingFillValue);
		}
	}

	/** Calculates YDELTA, accounting for counter wrapping
	 * 
	 * @param currentICEPacket
	 * @param previousICEPacket - can be null in which defaultYDelta is returned
	 * @param defaultYDelta value used if packet count difference is 0 (unrealistic) or greater than 
	 * {@link #MAX_ICE_COUNT_DIFF_CALC_YDELTA}
	 * @return calculated yDelta
	 */
	@InternalUseOnly
	public static double calcYDelta(ICEPacket currentICEPacket, ICEPacket previousICEPacket, double defaultYDelta) {

		if (currentICEPacket == null || previousICEPacket == null) {
			return defaultYDelta;
		}

		long countDiff = numIcePacketsAhead(currentICEPacket.getUnsignedCount(), previousICEPacket.getUnsignedCount()); 
		double newYDelta;
		if (Math.abs(countDiff) > MAX_ICE_COUNT_DIFF_CALC_YDELTA || countDiff == 0) {
			newYDelta = defaultYDelta; 
		} else if (countDiff > 0) {
			newYDelta = (currentICEPacket.getTC().diff(previousICEPacket.getTC()) / (countDiff)); 
		} else {
			newYDelta = (previousICEPacket.getTC().diff(currentICEPacket.getTC()) / (-countDiff)); 
		}

		return newYDelta;
	}

	@InternalUseOnly
	public static boolean isValidICEPacketPairForYDelta(ICEPacket currentICE, ICEPacket previousICE){
		long currentCount = currentICE.getUnsignedCount();
		long previousCount = previousICE.getUnsignedCount();
		long numAhead = numIcePacketsAhead(currentCount, previousCount);
		double timeDiffSeconds = currentICE.getTC().diff(previousICE.getTC());
		boolean valid = (numAhead != 0) && (Math.abs(numAhead) <= MAX_ICE_COUNT_DIFF_CALC_YDELTA) &&
				(timeDiffSeconds != 0d);
		return valid;
	}
	
	
	private static long numIcePacketsAhead(long currentCount, long previousCount)  {
		long pktsAhead;
		if (Math.abs(currentCount - previousCount) < RTPICEPacketsCache.MAX_AHEAD_ICE_COUNT) {
			pktsAhead = currentCount - previousCount;
		} else { 
			// wrapping has occurred
			if (currentCount < previousCount) {
				// current count has wrapped
				long adjustedCurrent = currentCount + 0xFFFFFFFFL + 1L;
				pktsAhead = adjustedCurrent - previousCount;
			} else {
				// previous count has wrapped
				long adjustedOld = previousCount + 0xFFFFFFFFL + 1L;
				pktsAhead = currentCount - adjustedOld;
			}
		}
		return pktsAhead;
	}

	private boolean smartCheckForStreamChange(int numPktsAheadOfLastOut, int numPktsAheadOfHighest) {
		boolean newStreamRestartNeeded = false;

		// SMART CHECK FOR ICE FRAME SIZE CHANGE - these are new stream restarts *UNLESS* current packet
		// has validICEHeaderAndCount and ICE counter is LOWER than previous one (past a reasonable threshold), 
		// which indicates late arrivals if they are close...
		boolean frameSizeChange = false;
		if (dgd.isValidIceHdrPacket() && this.previousICEPacket != null && cacheFullyInitialized && lastPacketOutput >= 0) {
			numPktsAheadOfHighest = highestPkt >= 0 ? numPktsAheadOfHighest :
				RTPHeader.computeNumPktsAhead(dgd.getSeq(), lastPacketOutput);

			long currentICECount = dgd.lastICE.getUnsignedCount();
			long previousIceCount = previousICEPacket.getUnsignedCount();
			// a count that restarted near zero, as opposed to a count that wrapped around
			boolean lowerICECount =  currentICECount < previousIceCount && currentICECount <= MAX_ICE_COUNT_RESTART &&
					(previousIceCount - currentICECount) < Integer.MAX_VALUE/2;

			if (numPktsAheadOfHighest > this.cacheSize && lowerICECount) {
				frameSizeChange = dgd.lastICE.getBytes() != this.pipeOut.getBPE();
				LogUtilities.log(THIS_CLASS, mainLogLevel,
						"Stream Change Restart based on larger sequence number with lower ICE count - Sequence Number = {0}", 
						dgd.getSeq());
				newStreamRestartNeeded = true;  
			} else {
				frameSizeChange = dgd.lastICE.getBytes() != this.pipeOut.getBPE();
				// more rigorous restart due to stream change based on SIS changes  
				double currentXStart = dgd.lastICE.getUserDataD(1);
				double currentXDelta = dgd.lastICE.getUserDataD(0);
				boolean xStartChange = !Tolerance.equalsWithAbsTol(currentXStart, this.pipeOut.getXStart(), 
						xStartToleranceRestart);
				boolean xDeltaChange = !Tolerance.equalsWithAbsTol(currentXDelta, this.pipeOut.getXDelta(),
						xDeltaToleranceRestart);

				double icePTime = dgd.lastICE.getTC().getSec();
				// SUPERSLOPPY IMPLEMENTATION
				boolean timestampOutOfRange = (numPktsAheadOfLastOut > 0 && icePTime < pipeOut.getYStart()) || 
						(numPktsAheadOfLastOut < 0 && icePTime > this.previousICEPacket.getTC().getSec());
				newStreamRestartNeeded =  frameSizeChange ||
						xStartChange || xDeltaChange || timestampOutOfRange;

				if (newStreamRestartNeeded) {
					logStreamChangeRestart(frameSizeChange, xStartChange, xDeltaChange, 
							timestampOutOfRange, dgd.getSeq()); 
				}
			}
			// VERY sloppy way to look at things...
			if(newStreamRestartNeeded) {
				isHardRestart = true;
			}
			return newStreamRestartNeeded;
		}
		return false;
	}

	private boolean outputFullFrames(int seqOfICEFullFrame, boolean restartNeeded) {
		while (!restartNeeded && seqOfICEFullFrame == RTPHeader.incrementAndWrapSeqNum(lastPacketOutput)) {
			// right now, no check for restart if fillFullFrame returns true, which means that but
			// this location could send out full (in case of restart, undesirable) or partial 
			// (frame partially complete, but complete until restart occurs) frame
			// STILL NEED MORE THOUGHT ABOUT THIS...
			// Just leaving as is, but passing back updated restart info
			restartNeeded = fillFullFrame(true);

			// NEED TO EVALUATE IF NEXT FRAME HAS SOME PACKETS AND DATA FROM PREVIOUS FRAME AND,
			// IF SO, IF THE CONTENT IS CORRECT... saving this for another iteration
			if (!restartNeeded) {
				// after "filling" frame, check if packet buffers have packet used for start of frame reflected in
				// ICE Header (this "count") to reset output time of pipe
				int indexOfIceHdrPacket = seqOfICEFullFrame % cacheSize;
				LogUtilities.log(THIS_CLASS, mainLogLevel, "WRITING FRAME that starts with packet {0} to output pipe {1} ", 
						new Object[] {seqOfICEFullFrame, pipeOut.getName()}); 
				if (associatedICEPackets[indexOfIceHdrPacket] != null) {
					pipeOut.setTimeAt(associatedICEPackets[indexOfIceHdrPacket].getTC(), TimeLine.NotifyInvalidEntry.WARNING);
					previousICEPacket = associatedICEPackets[indexOfIceHdrPacket]; // keep previous packet
				}
				pipeOut.write(frameToWrite, 0, frameToWrite.length);
				clearFrameFromCache();

				int nextPktToCheck = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
				if (dataPerPacketsRecheck) {
					seqOfICEFullFrame = checkIfHaveFullFrame(true, nextPktToCheck);
				} else {
					seqOfICEFullFrame = isNextFrameComplete() ? nextPktToCheck : -1;
				}
			}
		}
		return restartNeeded;
	}

	private void exceptionInvalidFrameSize(int seqNumOfIceHdrForThisFrame, int bytesOfDataFound) {
		String frameSizeMismatchWarn = "Packets related to ICE Header only had " +  bytesOfDataFound + " bytes of data,\n"+ 
				"which is not enough to match initial frame size * BPA of " + frameToWrite.length +
				"\n" + "Current ICE Header:\n" + associatedICEPackets[seqNumOfIceHdrForThisFrame % cacheSize];
		throw new MidasException(frameSizeMismatchWarn);
	}

	private void logStreamChangeRestart(boolean frameSizeChange, boolean xStartChange, boolean xDeltaChange,
			boolean timestampOutOfRange, int seq) {

		StringBuilder logStr = new StringBuilder(1024 * 32);
		logStr.append("Stream Change Detected based on: ");
		if (frameSizeChange) {
			logStr.append(" frame size change,");
		}
		if (xStartChange) {
			logStr.append(" XStart change,");
		}
		if (xDeltaChange) {
			logStr.append(" XDelta change,");
		}
		if (timestampOutOfRange) {
			logStr.append(" out of range timestamp,");
		}
		logStr.append(" based on packet with seq # " + seq);

		LogUtilities.log(THIS_CLASS, mainLogLevel, logStr.toString()); 
	}

	private void initCacheBasedOnPkt(int seqNum, int len) { 
		if (dgd.getFill() && bytesDataPerPacket[FRAME_START_BYTES_INDEX] == -1) {
			Arrays.fill(bytesDataPerPacket, dgd.getLen());
			usePacketSizePattern = true;
		}
		boolean isValidICEHeader = dgd.getLastValidIceHeader() == seqNum;
		if (isValidICEHeader) {
			if (frameToWrite == null) {
				frameToWrite = new byte[dgd.lastICE.getBytes()];
			}
			if (lastPacketOutput == -1 && lowestValidPkt != -1) {
				// datagrams heard before the first ICE header belong to no frame that is written
				lowestValidPkt = clearPackets(lowestValidPkt, RTPHeader.computeNumPktsAhead(seqNum, lowestValidPkt));
			}
			lastPacketOutput = lastPacketOutput == -1 ? RTPHeader.decrementAndWrapSeqNum(seqNum)
					: lastPacketOutput;

					if (dgd.getFill() && packetsPerFrame == -1) {
						setPacketsPerFrame(dgd.lastICE.getBytes() / len);
					}
		}
		LogUtilities.log(THIS_CLASS, detailLogLevel, 
				"Tried to initialize cache for pipe output = {0} using sequence number = {1},\n" +
						" with data length = {2}, isValidICEHeader = {3}, lastPacketOutput = {4}, packetsPerFrame = {5}",
						new Object[] {pipeOut.getName(), seqNum, len, isValidICEHeader, lastPacketOutput, packetsPerFrame});
		updateCacheFullyInitialized();
	}

	private void updateCacheFullyInitialized() {
		cacheFullyInitialized = (frameToWrite != null) && (lastPacketOutput != -1) && (packetsPerFrame != -1) 
				&& (!usePacketSizePattern || bytesDataPerPacket[FRAME_START_BYTES_INDEX] != -1);
	}

	private int checkIfHaveFullFrame(boolean thisPacketHasICEHeader, int seq) {

		LogUtilities.log(THIS_CLASS, detailLogLevel,
				"Checking if have full frame for pipe output = {0} and current sequence number = {1},\n" +
						" with data length = {2}, thisPacketHasICEHeader = {3}",
						new Object[] {pipeOut.getName(), seq, thisPacketHasICEHeader, lastPacketOutput, packetsPerFrame});

		if (packetsPerFrame == 1) { // shortcut
			return viablePackets[seq % cacheSize] ? seq : -1;
		}

		int seqNumOfIceHdrFullFrame = -1;
		int seqNumOfIceHdrForThisFrame = -1;

		// CHECK ON THAT THIS IS PERFORMING AS EXPECTED - all in all, it "looks" good, but IceHeader related packet
		// count is so high the seq nums appear to go around and around and around, and...
		// first, need to make sure this is correct - ICE counter is not every frame0 will assume for now it is!

		if (!thisPacketHasICEHeader) {
			for (int pktNum = RTPHeader.decrementAndWrapSeqNum(seq) ; RTPHeader.computeNumPktsAhead(pktNum, lowestValidPkt) >= 0; 
					pktNum = RTPHeader.decrementAndWrapSeqNum(pktNum)) {
				if (associatedICEPackets[pktNum % cacheSize] != null) {
					seqNumOfIceHdrForThisFrame = pktNum;
					LogUtilities.log(THIS_CLASS, detailLogLevel, 
							"Sequence number of ice header for output pipe {0} is {1}", 
							new Object[] {pipeOut.getName(), seqNumOfIceHdrForThisFrame});

					break;
				}
			}
		} else {
			seqNumOfIceHdrForThisFrame = seq;
		}
		// if seqNumOfIceHdrForThisFrame == -1 then do not have packet with ice hdr for this frame 
		if (seqNumOfIceHdrForThisFrame == -1) {
			return -1;
		}

		int packetsThisFrame = 1;
		// associatedICEPackets not iterable because arrays are circular - no for each
		int indexOfIceHdrPacket = seqNumOfIceHdrForThisFrame % cacheSize;
		if (associatedICEPackets[indexOfIceHdrPacket] == null) {
			return -1;
		}
		int dataNeededForFrame = associatedICEPackets[indexOfIceHdrPacket].getBytes(); 
		LogUtilities.log(THIS_CLASS, detailLogLevel, "ouput pipe {0} dataNeededForFrame is {1}", 
				new Object[] {pipeOut.getName(), dataNeededForFrame}); 
		dataNeededForFrame -= storeBuf[indexOfIceHdrPacket].length;

		// if good data count matches frame size, SHORTCUT !
		if (dataNeededForFrame == 0) {
			setPacketsPerFrame(packetsThisFrame);
			seqNumOfIceHdrFullFrame = seqNumOfIceHdrForThisFrame;
		}
		else { 
			LogUtilities.log(THIS_CLASS, detailLogLevel, "ouput pipe {0} dataNeededForFrame after subtracting header packet is {1}", 
					new Object[] {pipeOut.getName(), dataNeededForFrame});

			dataNeededForFrame = checkIfHaveAllData(dataNeededForFrame, packetsThisFrame, seqNumOfIceHdrForThisFrame);
			seqNumOfIceHdrFullFrame = dataNeededForFrame > 0 ? -1 : seqNumOfIceHdrForThisFrame;
		}

		return seqNumOfIceHdrFullFrame;
	}

	private boolean isNextFrameComplete() {
		for (int i = 1 ; i <= packetsPerFrame; i++) {
			if (!viablePackets[RTPHeader.addToSeqNumberWithWrap(lastPacketOutput,i) % cacheSize]) {
				return false;
			}
		}
		return true;
	}

	private int checkIfHaveAllData(int dataNeededForFrame, int packetsThisFrame, int seqNumOfIceHdrForThisFrame) {
		int seqNumOfNextPkt = RTPHeader.incrementAndWrapSeqNum(seqNumOfIceHdrForThisFrame);
		while (dataNeededForFrame > 0 && RTPHeader.computeNumPktsAhead(seqNumOfNextPkt, highestPkt) <= 0
				&& viablePackets[seqNumOfNextPkt % cacheSize]) {
			if(associatedICEPackets[seqNumOfNextPkt % cacheSize] != null) {
				exceptionInvalidFrameSize(seqNumOfIceHdrForThisFrame, 
						frameToWrite.length - dataNeededForFrame);
			}

			packetsThisFrame++;
			dataNeededForFrame -= storeBuf[seqNumOfNextPkt % cacheSize].length;
			LogUtilities.log(THIS_CLASS, detailLogLevel, "ouput pipe {0} dataNeededForFrame while in loop is {1}", 
					new Object[] {pipeOut.getName(), dataNeededForFrame});
			if (dataNeededForFrame <= 0) {
				setPacketsPerFrame(packetsThisFrame);

				// record the data size of each packet in the frame, walking back from the last one
				int packetToReference = seqNumOfNextPkt;
				for (int index = packetsPerFrame - 1; index >= FRAME_START_BYTES_INDEX ; --index) {
					bytesDataPerPacket[index] = storeBuf[packetToReference % cacheSize].length;
					packetToReference = RTPHeader.decrementAndWrapSeqNum(packetToReference);
				}

				if (!cacheFullyInitialized) {
					updateCacheFullyInitialized();
				}
			}
			seqNumOfNextPkt = RTPHeader.incrementAndWrapSeqNum(seqNumOfNextPkt);
		}
		return dataNeededForFrame;
	}

	private int clearPackets(int startingSeqNum, int numPacketsToClear) {
		LogUtilities.log(THIS_CLASS, detailLogLevel, "clearing {0} packets for output pipe {1} packets starting with sequence number {2}",
				new Object[] {numPacketsToClear, pipeOut.getName(), startingSeqNum});

		int seqForPktToClear = startingSeqNum;
		for (int clearCnt = 1; clearCnt <= numPacketsToClear; clearCnt++) {
			int index = seqForPktToClear % cacheSize;
			viablePackets[index] = false;
			associatedICEPackets[index] = null; // forcing memory to be freed
			logMethods.logDropped();
			seqForPktToClear = RTPHeader.incrementAndWrapSeqNum(seqForPktToClear);
		}
		return seqForPktToClear;
	}

	/**
	 * 
	 * @param packetsPerFrame changing a previously set value may cause data corruption, as cached frames are not verified 
	 * to ensure correctness. Therefore, a {@link Level#WARNING warning} will be logged.
	 * @return <code>true</code> if packetsPerFrame has changed, otherwise <code>false</code>
	 */
	boolean setPacketsPerFrame(int packetsPerFrame) {
		if (this.packetsPerFrame != -1 && (this.packetsPerFrame != packetsPerFrame)) {
			LogUtilities.log(THIS_CLASS, Level.WARNING, "Changing packets per frame after it has already been set.");
		}
		boolean changed = this.packetsPerFrame != -1 && (this.packetsPerFrame != packetsPerFrame);
		setMaxAheadBeforeAssumeSomeMissing(packetsPerFrame * maxMissingFrames);
		this.packetsPerFrame = packetsPerFrame;
		return changed;
	}

	private void clearFrameFromCache() {
		// NOTE - some specialized cases where packets at end of frame are lost, but
		// flagged long enough, will either misread or drop the last frame

		// associated ICE Packets to be set to null; and modulus used to determine position in arrays
		int seqOfICEForFrameJustWritten = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
		lastPacketOutput = RTPHeader.addToSeqNumberWithWrap(lastPacketOutput, this.packetsPerFrame);

		int seqForPkt = seqOfICEForFrameJustWritten;
		while (RTPHeader.computeNumPktsAhead(seqForPkt, lastPacketOutput) <= 0) {
			int index = seqForPkt % cacheSize;
			viablePackets[index] = false;
			associatedICEPackets[index] = null; // forcing memory to be freed
			seqForPkt = RTPHeader.incrementAndWrapSeqNum(seqForPkt);
		}

		if (lastPacketOutput != highestPkt) {
			// need to change lowestValidPkt so it is not an old sequence number, which could
			// produce problems with sequence number wrapping...
			int startSequence = RTPHeader.incrementAndWrapSeqNum(lastPacketOutput);
			int destinationSeq = RTPHeader.addToSeqNumberWithWrap(startSequence, this.cacheSize);
			while(startSequence != destinationSeq) {
				int index = startSequence % cacheSize;
				if (viablePackets[index]) {
					lowestValidPkt = startSequence;
					break;
				}
				startSequence = RTPHeader.incrementAndWrapSeqNum(startSequence);
			}
		} else {
			lowestValidPkt = -1;
			highestPkt = -1;
		}
	}

	private boolean updateDataPerPacket(int posInFrame, int dataSizeInBytes) {
		boolean updated = false;
		boolean wasUninitialized = bytesDataPerPacket[posInFrame] == -1;
		if (bytesDataPerPacket[posInFrame] != dataSizeInBytes) {
			if(!wasUninitialized) {
				LogUtilities.log(THIS_CLASS, Level.WARNING, "The pattern of how much data is in each packet within a " +
						"frame has changed. Packet in position {0} used to contain {1} bytes, and now contains {2} " +
						"bytes.", new Object[] {posInFrame, bytesDataPerPacket[posInFrame], dataSizeInBytes});
			}
			bytesDataPerPacket[posInFrame] = dataSizeInBytes;
			updated = true;
		}
		return updated;
	}

	private int decrementAndWrapCacheSize(int index) {
		if (index < 0) { // light check, not deep
			return index;
		} else if (index == 0) {
			return cacheSize - 1;
		}
		return index - 1;
	}

	protected boolean checkIfNeedsYDeltaRestart(int indexICEHeader) {
		ICEPacket thisICEPacket = associatedICEPackets[indexICEHeader];
		if (thisICEPacket == null) { // no ICE packet header - sloppy implementation, but can modify later...
			return false;
		}
		if (previousYDelta > -1 && !Tolerance.equalsWithAbsTol(currentYDelta, previousYDelta, yDeltaToleranceRestart)) {
			LogUtilities.log(THIS_CLASS, mainLogLevel, "output pipe {0} RESTARTING due to YDelta change on ICE with count {1} - "
					+ "current YDelta = {2}, previous YDelta = {3}", new Object[] {pipeOut.getName(), thisICEPacket.getUnsignedCount(), 
							currentYDelta, previousYDelta});
			icePacketRestart = thisICEPacket;
			resetFrameInformation(false);
			return true;
		}
		return false;
	}

	private void resetFrameInformation(boolean frameSizeChange) {
		Arrays.fill(bytesDataPerPacket, -1);
		if (frameSizeChange) { 
			frameToWrite = null;
		}
		cacheFullyInitialized = false;
		packetsPerFrame = -1;
		firstRun = true;
	}

	private boolean updateYDelta(int indexICEHeader) {
		ICEPacket thisICEPacket = associatedICEPackets[indexICEHeader];
		if (thisICEPacket == null || previousICEPacket == null) {
			return false;
		}
		// get count diff is used to handle overflow of unsigned int range allotted to packet count
		long countDiff = numIcePacketsAhead(thisICEPacket.getUnsignedCount(), previousICEPacket.getUnsignedCount());
		// packets that are not ahead of the previous one leave YDelta unchanged
		if (countDiff <= 0) {
			return false;
		}
		previousYDelta = currentYDelta;
		if (countDiff > 1) {
			currentYDelta = (thisICEPacket.getTC().diff(previousICEPacket.getTC()) / (countDiff)); 
			} else if (countDiff == 1) {
				currentYDelta = (thisICEPacket.getTC().diff(previousICEPacket.getTC())); 
			}
		return true;
	}

	/**
	 * Used for unusual situations when it is required that the cache have start YDelta value upon creation.
	 * Returns <code>true</code> if can be utilized (ie prev and current are both == -1, else <code>false</code>
	 * @param yDelta - y delta to be used as intial value
	 * @return <code>boolean</code> - <code>true</code> if YDelta can be set, otherwise <code>false</code>
	 */
	@InternalUseOnly
	public boolean setInitialYDelta(double yDelta) {
		if (previousYDelta == -1  && currentYDelta == -1) {
			previousYDelta = yDelta;
			currentYDelta = yDelta;
			return true;
		}
		return false;
	}

	@InternalUseOnly
	public boolean isUsePacketSizePattern() {
		return usePacketSizePattern;
	}

	@InternalUseOnly
	public void setUsePacketSizePattern(boolean usePacketSizePattern) {
		this.usePacketSizePattern = usePacketSizePattern;
	}

	@InternalUseOnly
	public double getYDeltaToleranceRestart() {
		return yDeltaToleranceRestart;
	}

	@InternalUseOnly
	public void setYDeltaToleranceRestart(double yDeltaToleranceRestart) {
		this.yDeltaToleranceRestart = yDeltaToleranceRestart;
	}

	@InternalUseOnly
	public double getXDeltaToleranceRestart() {
		return xDeltaToleranceRestart;
	}

	@InternalUseOnly
	public void setXDeltaToleranceRestart(double xDeltaToleranceRestart) {
		this.xDeltaToleranceRestart = xDeltaToleranceRestart;
	} 

	@InternalUseOnly
	public double getXStartToleranceRestart() {
		return xStartToleranceRestart;
	}

	@InternalUseOnly
	public void setStartToleranceRestart(double xStartToleranceRestart) {
		this.xStartToleranceRestart = xStartToleranceRestart;
	}

	@InternalUseOnly
	public boolean isDataPerPacketsRecheck() {
		return dataPerPacketsRecheck;
	}

	@InternalUseOnly
	public void setDataPerPacketsRecheck(boolean dataPerPacketsRecheck) {
		this.dataPerPacketsRecheck = dataPerPacketsRecheck;
	}

	@InternalUseOnly
	public static void setDebugLevel(Level newLevel) {
		mainLogLevel = newLevel;
	}

	@InternalUseOnly
	public static void setDetailLogLevel(Level newLevel) {
		detailLogLevel = newLevel;
	}

	@InternalUseOnly
	public void setMaxMissingFrames(int maxMissingFrames) {
		this.maxMissingFrames = maxMissingFrames;
	}

	/** Missing packets are logged at {@link Level#WARNING WARNING} level; increasing this value reduces how often.
	 * Default value is 50 - the cache will log an update every time the number of missing packets is an even multiple of the specified logFactor.
	 */
	@InternalUseOnly
	public void setLogFactor(int logFactor) {
		this.logFactor = logFactor;
	}


	/**
	 * The packet where the restart condition is found and the 
	 * <code>icePacketRestart</code> may not be the first ICE packet associated with the stream change.
	 * @return <code>ICEPacket</code> associated with calculation or detection of a
	 * {@link #checkIfNeedsYDeltaRestart(int) restart}.
	 */
	@InternalUseOnly
	public ICEPacket getIcePacketRestart() {
		return icePacketRestart;
	}

	/**
	 * Normally this does not need to be accessed by developers, as it can cause 
	 * inconsistent behavior if used improperly.
	 * @param icePacketRestart
	 */
	public void setIcePacketRestart(ICEPacket icePacketRestart) {
		this.icePacketRestart = icePacketRestart;
	}


	/**
	 * Indicates whether a stream change was detected that requires a restart of the whole structure.
	 */
	public boolean isHardRestart() {
		return isHardRestart;
	}

	// all logging code is kept here

	private class LoggerUtilityMethods {

		private void logCacheAddInformation(int seq) {
			LogUtilities.log(THIS_CLASS, detailLogLevel, () -> logCacheHelper(seq));
		}
		private String logCacheHelper(int seq) {
			StringBuilder debugStr = new StringBuilder(1024 * 32);
			int indexForStore = seq % cacheSize;
			// code leaving in place, but it should be turned off for long data streams...
			debugStr.append("RTPICEPacketsCache adding packet: " + '\n');
			debugStr.append("  Sequence          = " + seq + '\n');
			debugStr.append("  cacheSize         = " + cacheSize+ '\n');
			debugStr.append("  indexForStore     = " + indexForStore+ '\n');
			debugStr.append("  length of buffers = " + dgd.getLen() + '\n');

			return debugStr.toString();
		}

		private void logDropped() {
			packetsDroppedOrMissingForLogging++;
			if (packetsDroppedOrMissingForLogging % logFactor == 0) {
				LogUtilities.log(THIS_CLASS, Level.WARNING, "Currently dropped or missing {0} packets overall on output pipe {1}",
						new Object[] {packetsDroppedOrMissingForLogging, pipeOut.getName()});
			}
		}

		private void logDroppedInFrame(int currentCount) {

			if (currentCount <= 0) {
				return;
			}
			if (currentCount >= MINIMUM_DROPPED_PACKETS_PER_FRAME_LOG) {
				LogUtilities.log(THIS_CLASS, Level.WARNING, "Currently dropped {0} packets in a frame on output pipe {1}",
						new Object[] {currentCount, pipeOut.getName()});
			}
		}

	}
}
