package nxm.net.test.junit.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.net.lib.DatagramData;
import nxm.net.lib.RTPICEPacketsCache;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Time;
import nxm.sys.test.junit.NMTestCase;

/** Streams of RTP datagrams with ICE headers fed to an RTPICEPacketsCache that writes a type 2000 SB file. */
public class RTPCacheStreamTest extends NMTestCase
{
	private static final int BYTES_PER_DATAGRAM = 4;
	private static final Time T0 = new Time("2026:01:01::00:00:00");

	private final List<byte[]> datagrams = new ArrayList<>();
	private int framesSent;
	private DataFile out;
	private DatagramData dgd;
	private RTPICEPacketsCache cache;

	public RTPCacheStreamTest(String name)
	{
		this(name, null);
	}

	public RTPCacheStreamTest(String name, Midas context)
	{
		super(name, context);
	}

	@Override
	protected void setUp()
	{
		out = new DataFile(getMidas(), "ram:" + getName() + ".tmp");
		out.setType(2000);
		out.setFormat("SB");
		out.setFrameSize(8);
		out.setYStart(T0.getSec());
		out.open(DataFile.OUTPUT);
		dgd = new DatagramData(false);
		cache = new RTPICEPacketsCache(dgd, out, 16);
	}

	/** Frame f holds bytes equal to f and goes out as datagrams of 4 bytes from sequence number 0, the first with its ICE header. */
	private void send(int frameSize)
	{
		int f = framesSent++;
		byte[] frame = new byte[frameSize];
		Arrays.fill(frame, (byte) f);
		ICEPacket ice = new ICEPacket("SB", frameSize, f);
		Time tc = T0.addSec(f);
		ice.setTC(0, 0, 0.0, tc.getWSec(), tc.getFSec());
		ice.setUserData(out.getXDelta(), 0);
		ice.setUserData(out.getXStart(), 1);
		for (int off = 0; off < frameSize; off += BYTES_PER_DATAGRAM)
		{
			datagrams.add(DatagramData.pack(datagrams.size(), off == 0 ? ice : null, frame, off, BYTES_PER_DATAGRAM));
		}
	}

	/** Feeds datagram i to the cache, returning whether it asks for a restart. */
	private boolean receive(int i)
	{
		byte[] dg = datagrams.get(i);
		assertTrue("RTP datagram read", dgd.read(dg, dg.length));
		return cache.addPacketAndOutputFullFrames(dgd.getData(), dgd.getLen());
	}

	/** Returns the frames written, as text. */
	private String framesWritten()
	{
		out.close();
		out.open(DataFile.INPUT);
		StringBuilder frames = new StringBuilder();
		byte[] frame = new byte[8];
		while (out.read(frame, 0, 8) == 8)
		{
			frames.append(Arrays.toString(frame));
		}
		out.close();
		return frames.toString();
	}

	public void testFrameSizeChangeAsksForRestart()
	{
		for (int f = 0; f < 3; f++)
		{
			send(8);
		}
		send(12);
		for (int i = 0; i < 6; i++)
		{
			assertFalse("no restart while the frame size holds, datagram " + i, receive(i));
		}
		assertTrue("restart when an ICE header gives 12 bytes per frame to an 8-byte pipe", receive(6));
		assertTrue("a stream change is a hard restart", cache.isHardRestart());
		assertEquals("frames before the change written", "[0, 0, 0, 0, 0, 0, 0, 0][1, 1, 1, 1, 1, 1, 1, 1]"
				+ "[2, 2, 2, 2, 2, 2, 2, 2]", framesWritten());
	}

	public void testMissingDatagramsFilled()
	{
		for (int f = 0; f < 10; f++)
		{
			send(8);
		}
		// lost: the second half of frame 1, then frames 3 to 5 whole; after this burst near sequence number 0
		// the cache finds no packet left to call its lowest
		for (int i = 0; i < datagrams.size(); i++)
		{
			if (i != 3 && (i < 6 || i > 11))
			{
				assertFalse("no restart, datagram " + i, receive(i));
			}
		}
		String fill = "[-127, -127, -127, -127, -127, -127, -127, -127]";
		assertEquals("frames in order, lost bytes filled", "[0, 0, 0, 0, 0, 0, 0, 0][1, 1, 1, 1, -127, -127, -127, -127]"
				+ "[2, 2, 2, 2, 2, 2, 2, 2]" + fill + fill + fill + "[6, 6, 6, 6, 6, 6, 6, 6][7, 7, 7, 7, 7, 7, 7, 7]"
				+ "[8, 8, 8, 8, 8, 8, 8, 8][9, 9, 9, 9, 9, 9, 9, 9]", framesWritten());
	}

	public void testJoinInMidFrame()
	{
		for (int f = 0; f < 9; f++)
		{
			send(8);
		}
		// the first datagram heard is the second half of frame 0, in the slot the second half of frame 8 takes
		for (int i = 1; i < datagrams.size(); i++)
		{
			assertFalse("no restart, datagram " + i, receive(i));
		}
		assertEquals("frames 1 to 8 written whole", "[1, 1, 1, 1, 1, 1, 1, 1][2, 2, 2, 2, 2, 2, 2, 2]"
				+ "[3, 3, 3, 3, 3, 3, 3, 3][4, 4, 4, 4, 4, 4, 4, 4][5, 5, 5, 5, 5, 5, 5, 5][6, 6, 6, 6, 6, 6, 6, 6]"
				+ "[7, 7, 7, 7, 7, 7, 7, 7][8, 8, 8, 8, 8, 8, 8, 8]", framesWritten());
	}

	public void testFrameWithoutICEHeaderWritten()
	{
		for (int f = 0; f < 3; f++)
		{
			send(8);
		}
		// frame 1 goes out with no ICE header on its first datagram
		byte[] frame1 = new byte[8];
		Arrays.fill(frame1, (byte) 1);
		datagrams.set(2, DatagramData.pack(2, null, frame1, 0, BYTES_PER_DATAGRAM));
		for (int i = 0; i < datagrams.size(); i++)
		{
			assertFalse("no restart, datagram " + i, receive(i));
		}
		assertEquals("frames in order", "[0, 0, 0, 0, 0, 0, 0, 0][1, 1, 1, 1, 1, 1, 1, 1][2, 2, 2, 2, 2, 2, 2, 2]",
				framesWritten());
	}

	public void testLookAheadWithinCache()
	{
		out.setFrameSize(16);
		out.open(DataFile.OUTPUT);
		cache = new RTPICEPacketsCache(dgd, out);
		for (int f = 0; f < 4; f++)
		{
			send(16);
		}
		// lost: the second datagram of frame 1; 3 frames of 4 datagrams are more than the 8 slots
		for (int i = 0; i < datagrams.size(); i++)
		{
			if (i != 5)
			{
				assertFalse("no restart, datagram " + i, receive(i));
			}
		}
		assertEquals("frames in order, lost bytes filled", "[0, 0, 0, 0, 0, 0, 0, 0][0, 0, 0, 0, 0, 0, 0, 0]"
				+ "[1, 1, 1, 1, -127, -127, -127, -127][1, 1, 1, 1, 1, 1, 1, 1][2, 2, 2, 2, 2, 2, 2, 2][2, 2, 2, 2, 2, 2, 2, 2]"
				+ "[3, 3, 3, 3, 3, 3, 3, 3][3, 3, 3, 3, 3, 3, 3, 3]", framesWritten());
	}
}
