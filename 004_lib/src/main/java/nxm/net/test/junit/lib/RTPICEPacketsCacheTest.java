/*
 * Exercises RTPICEPacketsCache under NMTestCase. Two private static helpers are reached by
 * reflection, and the public calcYDelta is called directly. Packets come from formICEPacket using
 * a temporary data file. Each packet takes the file's time at a sample offset and a chosen count.
 * Packets are then changed between assertions, so later checks inherit earlier setCount and setTC
 * changes.
 */
package nxm.net.test.junit.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nxm.net.lib.RTPICEPacketsCache;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Time;
import nxm.sys.test.junit.NMTestCase;

public class RTPICEPacketsCacheTest extends NMTestCase
{
	public RTPICEPacketsCacheTest(String name)
	{
		// Delegates with a null Midas context.
		this(name, null);
	}

	public RTPICEPacketsCacheTest(String name, Midas context)
	{
		super(name, context);
	}

	public void testNumIcePacketsAhead()
	{
		try
		{
			// private static helper, reached through reflection
			Method method = RTPICEPacketsCache.class.getDeclaredMethod("numIcePacketsAhead", long.class, long.class);
			method.setAccessible(true);

			// The expected values equal current minus previous: -2 - 5 = -7, 8 - (-8) = 16, 20 -
			// 21 = -1. Method.invoke unboxes the int arguments and widens them to long, and it
			// ignores the receiver because the method is static.
			assertEquals("RTPICEPacketsCache.numIcePacketsAhead current:0xFFFFFFFE previous:5", -7,
					(long) (Long) method.invoke(RTPICEPacketsCache.class, -2, 5));
			assertEquals("RTPICEPacketsCache.numIcePacketsAhead current:8 previous:0xFFFFFFF8", 16,
					(long) (Long) method.invoke(RTPICEPacketsCache.class, 8, -8));
			assertEquals("RTPICEPacketsCache.numIcePacketsAhead current:20 previous:21", -1,
					(long) (Long) method.invoke(RTPICEPacketsCache.class, 20, 21));
		}
		catch (NoSuchMethodException| SecurityException| InvocationTargetException| IllegalAccessException e)
		{
			throw new RuntimeException("RTPICEPacketsCacheTest numIcePacketsAhead failed", e);
		}
	}

	public void testCalcYDelta()
	{
		DataFile df = new DataFile(getMidasContext(), "nxm.sys.test.test_outoforder.tmp");
		// The counts are -2 and 10, with times at offsets 10 and 12. The test expects calcYDelta
		// to return the -123.0 fallback it was given.
		ICEPacket packetA = formICEPacket(10, -2, df);
		ICEPacket packetB = formICEPacket(12, 10, df);
		assertEquals("RTPICEPacketsCache.calcYDelta current:0xFFFFFFFE previous:10", -123.0, RTPICEPacketsCache.calcYDelta(packetA, packetB, -123.0));
		
		// Equal counts are also expected to yield the fallback.
		packetA.setCount(4);
		packetB.setCount(4);
		assertEquals("RTPICEPacketsCache.calcYDelta current:4 previous:4", -123.0, RTPICEPacketsCache.calcYDelta(packetA, packetB, -123.0));
	}

	public void testIsValidICEPacketPairForYDelta()
	{
		try
		{
			DataFile df = new DataFile(getMidasContext(), "nxm.sys.test.test_outoforder.tmp");
			ICEPacket packetA = formICEPacket(10, -2, df);
			ICEPacket packetB = formICEPacket(12, 2, df);
			
			Method method = RTPICEPacketsCache.class.getDeclaredMethod("isValidICEPacketPairForYDelta", ICEPacket.class, ICEPacket.class);
			method.setAccessible(true);

			// Counts -2 and 2 with times from offsets 10 and 12 are expected to form a valid pair.
			assertTrue("RTPICEPacketsCache.isValidICEPacketPairForYDelta current:0xFFFFFFFE previous:2", (Boolean) method.invoke(RTPICEPacketsCache.class, packetA, packetB));
			
			Time curTime = Time.currentTime();
			// Both packets get the same current time. The times stay equal for every later check
			// in this method, so each following false result is observed with matching timestamps.
			packetA.setTC(0, 0, 0.0, curTime.getWSec(), curTime.getFSec());
			packetB.setTC(0, 0, 0.0, curTime.getWSec(), curTime.getFSec());
			assertFalse("RTPICEPacketsCache.isValidICEPacketPairForYDelta where ICE Packets have same Timestamp value", (Boolean) method.invoke(RTPICEPacketsCache.class, packetA, packetB));
			
			packetA.setCount(8);
			// 4294967288 is 2^32 - 8, the unsigned 32-bit form of -8.
			packetB.setCount(4294967288L);
			assertFalse("RTPICEPacketsCache.isValidICEPacketPairForYDelta current:8 previous:0xFFFFFFF8", (Boolean) method.invoke(RTPICEPacketsCache.class, packetA, packetB));
			
			packetA.setCount(10);
			packetB.setCount(10);
			assertFalse("RTPICEPacketsCache.isValidICEPacketPairForYDelta current:10 previous:10", (Boolean) method.invoke(RTPICEPacketsCache.class, packetA, packetB));
		}
		catch (NoSuchMethodException| SecurityException| InvocationTargetException| IllegalAccessException e)
		{
			throw new RuntimeException("RTPICEPacketsCacheTest numIcePacketsAhead failed", e);
		}
	}

	private ICEPacket formICEPacket(int numPointsOffset, long count, DataFile dataFile)
	{
		// Stamps the packet with the data file's time at the given sample offset.
		Time t0 = dataFile.getTimeAt(numPointsOffset, new Time());

		ICEPacket packet = new ICEPacket(dataFile.getFormat(), dataFile.getFrameSize(), 0);
		packet.setTC(0, 0, 0.0, t0.getWSec(), t0.getFSec());
		packet.setBPA(dataFile.getBPA());

		packet.setFormat(dataFile.getFormat());
		// User data slot 0 carries the file's XDelta and slot 1 its XStart.
		packet.setUserData(dataFile.getXDelta(), 0);
		packet.setUserData(dataFile.getXStart(), 1);
		packet.setCount(count);
		return packet;
	}
}
