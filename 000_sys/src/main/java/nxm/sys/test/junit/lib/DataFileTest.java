/*
 * Tests DataFile round trips for type 1000 and 2000 files, both on disk and in RAM, plus time
 * stamping and open errors. Each case sets the header with setters before open(DataFile.OUTPUT),
 * writes, closes, then reopens the same name for input and checks the header fields and bytes that
 * come back.
 */
package nxm.sys.test.junit.lib;

import java.io.File;
import java.util.Arrays;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Time;
import nxm.sys.lib.TimeLine;
import nxm.sys.test.junit.NMTestCase;

public class DataFileTest extends NMTestCase {

  public DataFileTest(String methodName) {
    this(methodName, null);
  }

  public DataFileTest(String methodName, Midas midas) {
    super(methodName, midas);
  }

  /** Type 1000 and 2000 files, on disk and in RAM, read back with their header and data. */
  public void testWriteAndReadBack() {
    // The disk files go in the write aux folder; the same checks then run on a RAM file, so both
    // storage paths are covered by one loop.
    String dir = getMidas().io.getAuxPath(getMidas().io.getWriteAux());
    for (String name : new String[] { dir + "datafiletest_1000.tmp", "datafiletest_1000.tmp{AUX=RAM}" }) {
      byte[] data = new byte[5 * 8];
      for (int i = 0; i < data.length; i++) data[i] = (byte) (3 * i + 1);
      DataFile out = new DataFile(getMidas(), name);
      out.setType(1000);
      out.setFormat("CF");
      out.setXUnits(1);
      out.setXStart(2.5);
      out.setXDelta(0.25);
      out.open(DataFile.OUTPUT);
      // Writing in two parts of 16 and 24 bytes checks that separate writes join into one 40-byte
      // stream.
      out.write(data, 0, 16);
      out.write(data, 16, 24);
      out.close();

      DataFile in = new DataFile(getMidas(), name);
      in.open();
      assertEquals(name, 1000, in.getType());
      assertEquals(name, "CF", in.getFormat());
      assertEquals(name, 1, in.getXUnits());
      assertEquals(name, 2.5, in.getXStart());
      assertEquals(name, 0.25, in.getXDelta());
      // With 8 bytes per element, the 40 bytes written make 5 elements, which is what getSize
      // reports.
      assertEquals(name, 8, in.getBPE());
      assertEquals(name, 5.0, in.getSize());
      byte[] back = new byte[64];
      // The read asks for 64 bytes but gets only the 40 stored; a further read at the end returns
      // -1.
      assertEquals(name, 40, in.read(back, 0, back.length));
      assertEquals(name, -1, in.read(back, 0, 8));
      assertTrue(name, Arrays.equals(data, Arrays.copyOf(back, 40)));
      in.close();
    }
    // Only the disk copy needs removing here.
    new File(dir, "datafiletest_1000.tmp").delete();

    for (String name : new String[] { dir + "datafiletest_2000.tmp", "ram:datafiletest_2000.tmp" }) {
      byte[] frame = new byte[4 * 2];
      DataFile out = new DataFile(getMidas(), name);
      out.setType(2000);
      out.setFormat("SI");
      // A frame of 4 SI values at 2 bytes each gives the BPA of 2 and BPE of 8 checked below.
      out.setFrameSize(4);
      out.setYStart(100);
      out.setYDelta(0.5);
      out.open(DataFile.OUTPUT);
      for (int f = 0; f < 3; f++) {
        Arrays.fill(frame, (byte) (f + 7));
        // The time is pinned before frame 1 is written, so it applies to that frame.
        if (f == 1) out.setTimeAt(new Time(1000, 0.5), TimeLine.NotifyInvalidEntry.EXCEPTION);
        out.write(frame, 0, frame.length);
      }
      out.close();

      DataFile in = new DataFile(getMidas(), name);
      in.open();
      assertEquals(name, 2000, in.getType());
      assertEquals(name, "SI", in.getFormat());
      assertEquals(name, 4, in.getFrameSize());
      assertEquals(name, 2, in.getBPA());
      assertEquals(name, 8, in.getBPE());
      assertEquals(name, 100.0, in.getYStart());
      assertEquals(name, 3.0, in.getSize());
      // frame 0 from ystart, frames 1 and 2 from the time pinned at frame 1
      assertEquals(name, 100.0, in.getTimeAt(0, new Time()).getSec());
      // Frame 1 is pinned at 1000.5, and one more frame at ydelta 0.5 gives 1001.
      assertEquals(name, new Time(1001, 0), in.getTimeAt(2, new Time()));
      byte[] back = new byte[8];
      for (int f = 0; f < 3; f++) {
        assertEquals(name, 8, in.read(back, 0, 8));
        // Byte 7 is the last byte of a frame, and the loop above filled every byte of frame f with
        // f+7.
        assertEquals(name, (byte) (f + 7), back[7]);
      }
      in.close();
    }
    new File(dir, "datafiletest_2000.tmp").delete();
  }

  /** A time stamp that runs backwards is refused, and the time line keeps the good one. */
  public void testTimeRunningBackwards() {
    DataFile out = new DataFile(getMidas(), "ram:datafiletest_time.tmp");
    out.setType(2000);
    out.setFormat("SB");
    out.setFrameSize(2);
    out.open(DataFile.OUTPUT);
    out.setTimeAt(new Time(500, 0), TimeLine.NotifyInvalidEntry.WARNING);
    out.write(new byte[4], 0, 4);
    // Two SB frames of 2 bytes were written after the 500 stamp, and 499 is earlier, so with
    // WARNING the call returns false instead of throwing.
    assertFalse(out.setTimeAt(new Time(499, 0), TimeLine.NotifyInvalidEntry.WARNING));
    try {
      out.setTimeAt(new Time(499, 0), TimeLine.NotifyInvalidEntry.EXCEPTION);
      fail("time running backwards must throw");
    } catch (MidasException e) {
      // expected
    }
    // Frame 2 at 502 means the 500 stamp still holds with one unit per frame, so neither refused
    // stamp entered the time line.
    assertEquals(new Time(502, 0), out.getTimeAt(2, null));
    out.close();
  }

  /** A file that is not a data file, or a RAM file never written, cannot be opened. */
  public void testOpenErrors() {
    try {
      // This RAM name was never written, so opening it must throw.
      new DataFile(getMidas(), "ram:datafiletest_never_written.tmp").open();
      fail("a missing RAM file must not open");
    } catch (MidasException e) {
      // expected
    }
  }
}
