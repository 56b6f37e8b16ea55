package nxm.net.lib.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.net.lib.DatagramData;
import nxm.net.lib.RTPICEPacketsCache;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/**
 * Example: the part a cache manager plays for an {@link RTPICEPacketsCache}. Six frames of 8 bytes go out as RTP
 * datagrams of 4 data bytes each, the first datagram of each frame carrying the frame's ICE header, with sequence
 * numbers that wrap past 65535. They arrive out of order and one is lost. The cache writes the frames in order to
 * a data file, the lost bytes filled with {@link RTPICEPacketsCache#FRAME_FILL_DEFAULT}; the program prints what
 * reached the file.
 * <p>
 * Run from the project root after the build:
 * <code>java -cp 000_sys/target/classes:003_lib/target/classes nxm.net.lib.examples.RTPCacheExample</code>
 */
public class RTPCacheExample {

	public static void main(String[] args) {
		int frameSize = 8;
		int bytesPerDatagram = 4;
		int firstSeq = 65530;
		Time t0 = new Time("2026:01:01::12:00:00");

		DataFile out = new DataFile(Shell.getMidasContext(), "ram:rtp_example.tmp");
		out.setType(2000);
		out.setFormat("SB");
		out.setFrameSize(frameSize);
		out.setYStart(t0.getSec());
		out.setYDelta(0.5);
		out.open(DataFile.OUTPUT);

		// the sender: frame f holds the bytes 10f .. 10f+7 and is stamped t0 + f/2 seconds
		List<byte[]> datagrams = new ArrayList<>();
		for (int f = 0; f < 6; f++) {
			byte[] frame = new byte[frameSize];
			for (int i = 0; i < frameSize; i++) {
				frame[i] = (byte) (10 * f + i);
			}
			ICEPacket ice = new ICEPacket("SB", frameSize, f);
			Time tc = t0.addSec(0.5 * f);
			ice.setTC(0, 0, 0.0, tc.getWSec(), tc.getFSec());
			ice.setUserData(out.getXDelta(), 0);
			ice.setUserData(out.getXStart(), 1);
			for (int off = 0; off < frameSize; off += bytesPerDatagram) {
				int seq = (firstSeq + datagrams.size()) & 0xFFFF;
				datagrams.add(DatagramData.pack(seq, off == 0 ? ice : null, frame, off, bytesPerDatagram));
			}
		}

		// the network: datagrams arrive in this order, and the sixth one sent is lost
		int[] arrivals = { 0, 3, 2, 1, 6, 4, 9, 8, 7, 10, 11 };

		// the receiver
		DatagramData dgd = new DatagramData(false);
		RTPICEPacketsCache cache = new RTPICEPacketsCache(dgd, out, 16);
		for (int i : arrivals) {
			byte[] datagram = datagrams.get(i);
			dgd.read(datagram, datagram.length);
			System.out.println("received seq " + dgd.getSeq() + (dgd.isValidIceHdrPacket()
					? " with ICE header, count " + dgd.lastICE.getUnsignedCount() : ""));
			if (cache.addPacketAndOutputFullFrames(dgd.getData(), dgd.getLen())) {
				System.out.println("the stream changed: restart needed");
				break;
			}
		}
		out.close();

		out.open(DataFile.INPUT);
		byte[] frame = new byte[out.getBPE()];
		for (int f = 0; out.read(frame, 0, frame.length) == frame.length; f++) {
			System.out.println("frame " + f + " at " + out.getTimeAt(f, null) + ": " + Arrays.toString(frame));
		}
		out.close();
	}
}
