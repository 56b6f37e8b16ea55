/*
 * Exercises nxm.sys.lib.Table in every storage mode listed in MODES: lookup, typed getters,
 * insertion, removal, merging, iteration order, flag handling, and round trips through strings,
 * bytes, text files and Java serialization. Most tests loop over MODES, build a fresh table with
 * makeSampleTable or makeSimpleSampleTable, and compare its contents with the sample arrays.
 * makeSampleTable also fills the static size_sample_table and keys_for_sample_table, which later
 * assertions in the same test read, so those reads must come after the build. checkArrays compares
 * keys or values in order only for modes whose ordered field is INSERT or SORT, and as a set
 * otherwise. Table's default flags, default mode and the Midas io options are process-wide, so
 * tests that change them put them back, and saveDefaultTableflags, restoreDefaultTableflags and
 * tearDown restore them around each test.
 */
package nxm.sys.test.junit.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.Data;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.test.junit.NMTestCase;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * Tests nxm.sys.lib.Table only!
 */
public final class TableTest extends NMTestCase
{
  /**
   * Default flags captured before each test by saveDefaultTableflags and reinstated by
   * restoreDefaultTableflags, so a test that changes Table.setDefaultFlags cannot alter the tables
   * built by the next test.
   */
  private int origTableFlags;

  /**
   * Runs the named test without a Midas context; the two-argument constructor receives null.
   */
  public TableTest(String methodName)
  {
    this(methodName, null);
  }

  /**
   * Passes the test name and the optional Midas context on to NMTestCase.
   */
  public TableTest(String methodName, Midas context)
  {
    super(methodName, context);
  }

  /**
   * Runs before each test and pairs with restoreDefaultTableflags below.
   */
  @Before
  public void saveDefaultTableflags()
  {
    this.origTableFlags = Table.getDefaultFlagsInt();
  }

  /**
   * Runs after each test, even one that failed partway, and writes back the default flags saved by
   * saveDefaultTableflags.
   */
  @After
  public void restoreDefaultTableflags()
  {
    Table.setDefaultFlags(this.origTableFlags);
  }

  /**
   * A TableMode.ordered value. NONE means iteration order is unspecified, so checkArrays matches
   * entries as a set.
   */
  private static final int NONE   = 0;
  /**
   * INSERT means entries come back in the order they were put, which testIterator checks for mode
   * numbers 2, 5 and 6.
   */
  private static final int INSERT = 1;
  /**
   * SORT means keys come back in ascending string order, so tests sort their expected key arrays
   * before comparing.
   */
  private static final int SORT   = 2;

  /**
   * Each row gives the Table mode number, its long name and its abbreviation (isMode and setMode
   * accept both), a further mode number, a flag that makes testGetMode, testGetModeInt and
   * testGetModeName skip the row, and the iteration order the tests expect. Most tests iterate
   * over all eleven rows.
   */
  private static final TableMode[] MODES = new TableMode[]
  {
    new TableMode( 1  , "FromBytes"                   , "FB"  , 1  , false, NONE   ),
    new TableMode( 2  , "KeyVector"                   , "KV"  , 2  , false, INSERT ),
    new TableMode( 3  , "Hashtable"                   , "HT"  , 9  , false, NONE   ),
    new TableMode( 4  , "HashMap"                     , "HM"  , 9  , false, NONE   ),
    new TableMode( 5  , "LinkedHashMap"               , "LHM" , 9  , false, INSERT ),
    new TableMode( 6  , "SynchronizedLinkedHashMap"   , "SLHM", 9  , false, INSERT ),
    new TableMode( 7  , "TreeMap"                     , "TM"  , 9  , false, SORT   ),
    new TableMode( 8  , "SynchronizedTreeMap"         , "STM" , 9  , false, SORT   ),
    new TableMode( 9  , "Map"                         , "MAP" , 9  , true , NONE   ),
    new TableMode( 10 , "Keyable"                     , "KEY" , 10 , true , NONE   ),
    new TableMode( 11 , "ConcurrentHashMap"           , "CHM" , 11 , true , NONE   ),
  };

  /**
   * Mode numbers of the MODES rows whose ordered value is INSERT. testIterator checks key order
   * against keys_for_sample_table only for these modes.
   */
  private static final int[] MODES_KEEPING_INSERTION_ORDER = new int[]{ 2, 5, 6 };

  // The following elements must match the sample data below
  //   - Every Java Primitive Number Type and most popular boxed classes
  //   - Some objects that must have a toString method
  //
  private static final Integer ZERO  = 0;
  private static final Integer ONE   = 1;
  private static final Integer TWO   = 2;
  private static final Integer THREE = 3;
  private static final Integer FOUR  = 4;

  /**
   * By default, Integers above 127 box into distinct objects. testContainsValue therefore can
   * build values that are equal but not identical, such as a second 401, to tell identity matching
   * in KeyVector mode from equals matching in the other modes.
   */
  private static final Integer  FOUR_HUNDRED       = 400;
  private static final Integer  FOUR_HUNDRED_ONE   = 401;
  private static final Integer  FOUR_HUNDRED_TWO   = 402;
  private static final Integer  FOUR_HUNDRED_THREE = 403;
  private static final Integer  FOUR_HUNDRED_FOUR  = 404;

  /**
   * Limit values of each boxed number type. testToString checks that they print exactly, for
   * example BYTE as 127 and SHORT as -32768.
   */
  private static final Byte              BYTE         = Byte             .MAX_VALUE;
  private static final Short             SHORT        = Short            .MIN_VALUE;
  private static final Integer           INTEGER      = Integer          .MAX_VALUE;
  private static final Long              LONG         = Long             .MIN_VALUE;
  private static final Float             FLOAT        = Float            .MAX_VALUE;
  private static final Double            DOUBLE       = Double           .MIN_VALUE;
  /**
   * Larger than Long.MAX_VALUE, so with KeepJavaNumericType testToString expects it written with
   * the n: prefix rather than x:.
   */
  private static final BigInteger        BIGINTEGER   = new BigInteger   ("9223372036854775807999");
  /**
   * Holds more significant digits than a double can. With KeepJavaNumericType testToString expects
   * it written as d:10.123456789012346, while the default form keeps every digit.
   */
  private static final BigDecimal        BIGDECIMAL   = new BigDecimal   ("10.1234567890123456789");
  /**
   * Atomic holders are expected to serialize like their plain counterparts: l: for the
   * AtomicInteger and x: for the AtomicLong.
   */
  private static final AtomicInteger     ATOMICINTEGER = new AtomicInteger(Integer.MIN_VALUE);
  private static final AtomicLong        ATOMICLONG    = new AtomicLong(Long.MAX_VALUE);

  /**
   * One Data per Java primitive type, each holding 21. testToString expects them written as X:21,
   * L:21, I:21, B:21, D:21.0 and F:21.0, so the last letter of each name is the expected Data type
   * letter.
   */
  private static final Data DATA_X = new Data( 21L  );
  private static final Data DATA_L = new Data( 21   );
  private static final Data DATA_I = new Data( (short)21 );
  private static final Data DATA_B = new Data( (byte )21 );
  private static final Data DATA_D = new Data( 21D );
  private static final Data DATA_F = new Data( 21F );
  private static final Data DATA_S = new Data( "TableTest" );

  // common sample data for the Table unit tests (key, value pairs)
  //
  private static final Object[] data_for_sample_table =
    {
      "ZERO",    ZERO,
      "ONE",     ONE,
      "TWO",     TWO,
      "THREE",   THREE,
      "FOUR",    FOUR,
      "BYTE",    BYTE,
      "SHORT",   SHORT,
      "INTEGER", INTEGER,
      "LONG",    LONG,
      "FLOAT",   FLOAT,
      "DOUBLE",  DOUBLE,
      "BIGINTEGER", BIGINTEGER,
      "BIGDECIMAL", BIGDECIMAL,
      "ATOMICINTEGER", ATOMICINTEGER,
      "ATOMICLONG",    ATOMICLONG,
      "DATA_X", DATA_X,
      "DATA_L", DATA_L,
      "DATA_I", DATA_I,
      "DATA_B", DATA_B,
      "DATA_D", DATA_D,
      "DATA_F", DATA_F,
    };

  /**
   * Key/value pairs for makeJavaNumberTable. These are the first eleven pairs of
   * data_for_sample_table, without the big, atomic and Data values, so every value is a plain
   * boxed Java number.
   */
  private static final Object[] data_for_java_number_table =
    {
      "ZERO",    ZERO,
      "ONE",     ONE,
      "TWO",     TWO,
      "THREE",   THREE,
      "FOUR",    FOUR,
      "BYTE",    BYTE,
      "SHORT",   SHORT,
      "INTEGER", INTEGER,
      "LONG",    LONG,
      "FLOAT",   FLOAT,
      "DOUBLE",  DOUBLE,
    };


  /**
   * Number of entries in the table last built by makeSampleTable (21) or makeJavaNumberTable (11).
   * Both builders write it, so a test must read it right after the build it refers to.
   */
  private static int       size_sample_table;
  /**
   * Rebuilt by every makeSampleTable call. testGetKeys and testKeys sort it in place for SORT
   * modes, which is harmless because the next build replaces it.
   */
  private static String[] keys_for_sample_table;  // keys in insertion order
  /**
   * Filled by makeJavaNumberTable in the same way as keys_for_sample_table.
   */
  private static String[] keys_for_java_number_table;  // keys in insertion order


  /**
   * True only while the listener in testRemoveListener is attached. The listener asserts it is
   * true, so any callback after removeListener fails the test.
   */
  private boolean haveListener = false;
  /**
   * Midas io options as they were when this test object was created. tearDown restores them, which
   * also covers tests that return early or fail after changing
   * FavorJavaBehaviorOverTraditionalMidasBehavior.
   */
  private String currentOptions = getMidas().io.getOptions();

  /**
   * Builds the full sample table for a row's mode, with flags 0.
   */
  private Table makeSampleTable(TableMode tm)
  {
    return makeSampleTable( tm.modeNum, 0 );
  }


  /**
   * Puts each key/value pair of data_for_sample_table, in array order, into a new table of the
   * given mode and flags. It records the key order in keys_for_sample_table and the count in
   * size_sample_table. For example, 42 array elements give 21 entries, with
   * keys_for_sample_table[0] = "ZERO" and [20] = "DATA_F".
   */
  private Table makeSampleTable(int mode, int flags)
  {
    Table table = new Table(mode, flags);

    // The array alternates key and value, so an odd length would leave a key without a value.
    assert( (data_for_sample_table.length % 2) == 0 );

    String key;
    Object val;

    size_sample_table      = (data_for_sample_table.length / 2);
    keys_for_sample_table  = new String[size_sample_table];

    int ii, jj;
    // ii walks the array two slots at a time and jj counts pairs. Stopping before length-1 keeps
    // ii+1 inside the array.
    for ( ii = 0, jj = 0;
          ii < data_for_sample_table.length - 1;
          ii += 2, jj ++ )
      {
        key = (String)data_for_sample_table[ii];
        val = data_for_sample_table[ii+1];
        table.put( key, val );
        keys_for_sample_table[jj] = key;
      }

    return table;
  }

  /**
   * Builds the Java-number table for a row's mode, with flags 0.
   */
  private Table makeJavaNumberTable(TableMode tm)
  {
    return makeJavaNumberTable( tm.modeNum, 0 );
  }


  /**
   * Same as makeSampleTable but over data_for_java_number_table. It overwrites size_sample_table
   * with 11.
   */
  private Table makeJavaNumberTable(int mode, int flags)
  {
    Table table = new Table(mode, flags);
    // Set before any put, so the boxed numbers are stored as the given Java types rather than as
    // Data. testFromBytes compares this table after a round trip through bytes.
    table.setFlags("+KeepJavaNumericType");

    assert( (data_for_java_number_table.length % 2) == 0 );

    String key;
    Object val;

    size_sample_table      = (data_for_java_number_table.length / 2);
    keys_for_java_number_table  = new String[size_sample_table];

    int ii, jj;
    for ( ii = 0, jj = 0;
          ii < data_for_java_number_table.length - 1;
          ii += 2, jj ++ )
      {
        key = (String)data_for_java_number_table[ii];
        val = data_for_java_number_table[ii+1];
        table.put( key, val );
        keys_for_java_number_table[jj] = key;
      }

    return table;
  }


  // Make a Table with the read-only flag set
  private Table makeReadOnlyTable()
  {
    // Uses the default mode and flags.
    Table table = new Table();
    String key   = "TESTKEY";
    String value = "TESTVALUE";
    table.put( key, value );
    // Flag value 8 is set only after the put. testReadOnlyTable shows that once it is set, an
    // ordinary put, remove or clear leaves the table unchanged.
    table.setFlags( 8 );
    return table;
  }


  // tab has tables fill with sample data
  // ht  Has a hashtable fill with the same data
  private void insertSampleTestData( Table tab, Hashtable<String, Object> ht )
  {
    // Adds every sample pair to both tab and ht, plus FOUR_HUNDRED_FOUR=404. The result matches a
    // sample table with that one extra key, which testEquals and testHashCode rely on.
    String key;
    Object val;

    for ( int ii = 0; ii < data_for_sample_table.length - 1; ii += 2 )
      {
        key = (String)data_for_sample_table[ii];
        val = data_for_sample_table[ii+1];
        tab.put( key, val );
        ht .put( key, val );
      }

    // one more value inserted into the Table and Hashtable with each comparison test - some tests rely on this!
    key = "FOUR_HUNDRED_FOUR";
    // By default this boxing makes an Integer object distinct from the 404s that tests put
    // elsewhere, so comparisons that include it depend on equals rather than identity.
    val = 404;
    tab.put( key, val );
    ht .put( key, val );

  }

  // Simple version of Table to play with, in insertion order
  private Table makeSimpleSampleTable(TableMode tm, int flags)
  {
    // Five entries, ZERO to FOUR, put in that order into a table of the row's mode with the given
    // flags. This is small enough that testEntrySet, testRename and testValues can list the
    // expected keys and values by hand.
    Table table = new Table(tm.modeNum, flags);

    // Manually add - simple easy to verify version
    //
    String key;
    Object val;

    key = "ZERO";
    val = ZERO;
    table.put( key, val );

    key = "ONE";
    val = ONE;
    table.put( key, val );

    key = "TWO";
    val = TWO;
    table.put( key, val );

    key = "THREE";
    val = THREE;
    table.put( key, val );

    key = "FOUR";
    val = FOUR;
    table.put( key, val );

    return table;
  }

// ============================================================

  public void testAddIfNotPresent()
  {
    // For each mode, addIfNotPresent must return false and leave the value alone when the key
    // exists, and must return true and store the value when it does not.
    final String EXISTING_KEY   = "ZERO";
    final Object VAL_AT_EXISTING_KEY = ZERO;
    final String NONEXISTENT_KEY    = "TESTKEY_BUG_2518";
    final Object NEW_VALUE       = "the Value for BUG 2518";

    boolean result1, result2;
    Table   table;

    for (TableMode mode : MODES)
      {
        table = makeSampleTable(mode);

        // "ZERO" is already in the sample table, with value ZERO.
        result1  = table.addIfNotPresent( EXISTING_KEY, NEW_VALUE);
        assertFalse(mode + ": add to existing key/value result should be false", result1);

        assertEquals(mode + ": value at existing key should NOT have changed!", VAL_AT_EXISTING_KEY, table.getKey( EXISTING_KEY ));

        // This key is not in the sample table.
        result2  = table.addIfNotPresent( NONEXISTENT_KEY, NEW_VALUE);
        assertTrue(mode + ": add to non-existing key/value result", result2);
        assertEquals( mode + ": value at new key", NEW_VALUE, table.getKey( NONEXISTENT_KEY ) );
      }
  }

  public void testAddTable()
  {
    // addTable returns a new empty sub-table and stores it under the key. When the key already
    // exists, it returns the existing value and stores nothing.
    final String EXISTING_KEY   = "ZERO"  ;
    final Object VAL_AT_EXISTING_KEY = ZERO;

    for ( TableMode mode : MODES )
      {
        Table  table = makeSampleTable(mode);
        Object val   = table.addTable("MYTABLE");
        assertTrue( mode + ": return value of addTable is a Table", val instanceof Table );
        assertTrue( mode + ": getKey('MYTABLE') is a Table", table.getKey("MYTABLE") instanceof Table );
        assertEquals( mode + ": getKey('MYTABLE') has size 0", 0, ((Table)table.getKey("MYTABLE")).size() );

        // "ZERO" holds an Integer, not a Table, yet addTable hands back that Integer unchanged.
        Object valAtKey = table.addTable(EXISTING_KEY);
        assertEquals( mode +": addTable(existingKey) == existing value entry", VAL_AT_EXISTING_KEY, valAtKey );
        assertEquals( mode +": getKey(existingKey) has NOT changed after addTable(existingKey)", VAL_AT_EXISTING_KEY, table.getKey(EXISTING_KEY) );
      }
  }

  public void testAppend()
  {
    // append parses a table string and adds its entries, overwriting existing keys.
    int expSize;

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);

        // Three entries are appended but ONE already exists, so only A and B add to the size: 21 +
        // 2 = 23.
        expSize = table.getSize() + 2;
        // ONE is replaced by the string "one"; the other sample keys keep their values.
        table.append( "{A=\"A\",B=\"B\",ONE=\"one\"}" );
        assertEquals( "" + mode + ": Total entries", expSize, table.getSize() );

        assertEquals( "" + mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ) );
        assertEquals( "" + mode + ": getKey('ONE')"
                      , "one", table.getKey("ONE" ) );
        assertEquals( "" + mode + ": getKey('TWO')",   TWO,   table.getKey("TWO"  ) );
        assertEquals( "" + mode + ": getKey('THREE')", THREE, table.getKey("THREE") );
        assertEquals( "" + mode + ": getKey('FOUR')",  FOUR,  table.getKey("FOUR" ) );

        assertEquals( "" + mode + ": getKey('A')", "A", table.getKey("A") );
        assertEquals( "" + mode + ": getKey('B')", "B", table.getKey("B") );
      }
  }

  public void testClear()
  {
    // clear empties the table in every mode, as seen by both size and key list.
    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        table.clear();

        assertEquals( "" + mode + ": Table has size 0", 0, table.size() );
        assertEquals( "" + mode + ": Table has no keys", 0, table.getKeys().length );
      }
  }

  public void testContainsKey()
  {
    // containsKey accepts a StringBuffer or StringBuilder and matches it by its text. A dotted key
    // is followed into sub-tables.
    StringBuffer    one  = new StringBuffer ("ONE");
    StringBuilder   two  = new StringBuilder("TWO");
    StringBuilder   ten  = new StringBuilder("TEN");

    // This Table will be inserted into the test Table
    //
    Table subTableA = new Table( 3 );
    // Parsed into a mode 3 table. C holds a nested table, so A.C.D can be reached, but A.B.C
    // cannot because B holds the number 23.
    String sTabA = "{B=23,C={D=32,E=13}}";
    subTableA.fromBytes( sTabA.getBytes() );

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);

        assertTrue ( mode +": containsKey('ZERO')", table.containsKey("ZERO") );
        assertTrue ( mode +": containsKey('ONE')", table.containsKey("ONE") );
        assertTrue ( mode +": containsKey('TWO')", table.containsKey("TWO") );
        assertTrue ( mode +": containsKey('THREE')", table.containsKey("THREE") );
        assertTrue ( mode +": containsKey('FOUR')", table.containsKey("FOUR") );
        assertFalse( mode +": containsKey('FIVE')", table.containsKey("FIVE") );
        assertFalse( mode +": containsKey('SIX')", table.containsKey("SIX") );

        // These are not Strings, yet they are found because their text equals an existing key.
        assertTrue ( mode +": containsKey(one)", table.containsKey(one) );
        assertTrue ( mode +": containsKey(two)", table.containsKey(two) );
        assertFalse( mode +": containsKey('SIX')", table.containsKey(ten) );

        // Since the value is a sub-table, dotted keys reach into it
        //   A={B=23,C={D=32,E=13}}
        table.put( "A", subTableA);

        // A.B reaches B inside the sub-table stored at A.
        assertTrue ( mode +": containsKey(A)"    , table.containsKey("A")     );
        assertTrue ( mode +": containsKey(A.B)"  , table.containsKey("A.B")   );
        // B is a number, so there is nothing below it to reach.
        assertFalse( mode +": containsKey(A.B.C)", table.containsKey("A.B.C") );
        assertFalse( mode +": containsKey(A.B.getValue)", table.containsKey("A.B.getValue") );

        assertTrue ( mode +": containsKey(A.C)"  , table.containsKey("A.C") );
        assertTrue ( mode +": containsKey(A.C.D)", table.containsKey("A.C.D") );

        // getKey answers GETSIZE as a special key (see testGetKey), but containsKey does not
        // report it as contained.
        assertFalse( mode +": containsKey(A.C.GETSIZE)", table.containsKey("A.C.GETSIZE") );
      }

  }

  public void testContainsKeyx()
  {
    // Same data as testContainsKey, but containsKeyx looks only at the keys of the table itself.
    final Table subTableA = new Table( 3 );
    final String sTabA = "{B=23,C={D=32,E=13}}";

    subTableA.fromBytes( sTabA.getBytes() );


    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        assertTrue ( mode +": containsKeyx('ZERO')", table.containsKeyx("ZERO") );
        assertTrue ( mode +": containsKeyx('ONE')", table.containsKeyx("ONE") );
        assertTrue ( mode +": containsKeyx('TWO')", table.containsKeyx("TWO") );
        assertTrue ( mode +": containsKeyx('THREE')", table.containsKeyx("THREE") );
        assertTrue ( mode +": containsKeyx('FOUR')", table.containsKeyx("FOUR") );
        assertFalse( mode +": containsKeyx('FIVE')", table.containsKeyx("FIVE") );
        assertFalse( mode +": containsKeyx('SIX')", table.containsKeyx("SIX") );

        // containsKeyx() does not reach into sub-tables with dotted keys
        table.put( "A", subTableA);

        assertTrue ( mode +": containsKeyx(A)"    , table.containsKeyx("A")     );
        // The whole string "A.B" is treated as one key, and no such key exists at the top level.
        assertFalse( mode +": containsKeyx(A.B)"  , table.containsKeyx("A.B")   );
        assertFalse( mode +": containsKeyx(A.B.C)", table.containsKeyx("A.B.C") );
        assertFalse( mode +": containsKeyx(A.B.getValue)", table.containsKeyx("A.B.getValue") );

        assertFalse( mode +": containsKeyx(A.C)"  , table.containsKeyx("A.C") );
        assertFalse( mode +": containsKeyx(A.C.D)", table.containsKeyx("A.C.D") );

        assertFalse( mode +": containsKeyx(A.C.GETSIZE)", table.containsKeyx("A.C.GETSIZE") );
      }
  }

  public void testContainsValue()
  {
    // Checks containsValue in every mode, including how equal but distinct Integer objects are
    // matched.
    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        table.put( "FOUR_HUNDRED",       FOUR_HUNDRED       ); // 400 Integer
        table.put( "FOUR_HUNDRED_ONE",   FOUR_HUNDRED_ONE   ); // 401 Integer
        table.put( "FOUR_HUNDRED_TWO",   FOUR_HUNDRED_TWO   ); // 402 Integer
        table.put( "FOUR_HUNDRED_THREE", FOUR_HUNDRED_THREE ); // 403 Integer
        table.put( "FOUR_HUNDRED_FOUR",  FOUR_HUNDRED_FOUR  ); // 404 Integer

        // KeyVector mode matches values by identity
        boolean ident = table.isMode(2);

        // The very objects that were put are found in every mode.
        assertTrue(         ""   + mode + ": containsValue(FOUR_HUNDRED)", table.containsValue( FOUR_HUNDRED       ) );
        assertTrue(         ""   + mode + ": containsValue(FOUR_HUNDRED_ONE)", table.containsValue( FOUR_HUNDRED_ONE   ) );
        assertTrue(         ""   + mode + ": containsValue(FOUR_HUNDRED_TWO)", table.containsValue( FOUR_HUNDRED_TWO   ) );
        assertTrue(         ""   + mode + ": containsValue(FOUR_HUNDRED_THREE)", table.containsValue( FOUR_HUNDRED_THREE ) );
        assertTrue(         ""   + mode + ": containsValue(FOUR_HUNDRED_FOUR)", table.containsValue( FOUR_HUNDRED_FOUR  ) );

        // equal values held in different objects
        Integer fourZeroOne  = 401;
        // By default these boxings create new objects, so they equal the stored 401 and 402
        // without being the same objects.
        Integer fourZeroTwo  = 402;
        Integer fourZeroSix  = 406;
        // ident is true only in KeyVector mode, where just the identical object counts, so the
        // expected result there is false. In all other modes equals applies and the result is
        // true.
        assertEquals( "" + mode + ": containsValue(fourZeroOne)", !ident, table.containsValue( fourZeroOne ) );
        assertEquals( "" + mode + ": containsValue(fourZeroTwo)", !ident, table.containsValue( fourZeroTwo ) );
        assertFalse( "" + mode + ": containsValue(fourZeroSix)", table.containsValue( fourZeroSix ) );

        // Replaces the stored 401 and 402 objects with the new, equal ones.
        table.put( "FOUR_HUNDRED_ONE", fourZeroOne ); // 401 Integer
        table.put( "FOUR_HUNDRED_TWO", fourZeroTwo ); // 402 Integer
        table.put( "FOURZEROSIX", fourZeroSix);

        assertTrue(         ""       + mode     + ": containsValue(FOUR_HUNDRED)", table.containsValue( FOUR_HUNDRED       ) );
        // In KeyVector mode the original FOUR_HUNDRED_ONE object is no longer stored, so it is not
        // found. In the other modes the equal replacement matches.
        assertEquals(       ""       + mode     + ": containsValue(FOUR_HUNDRED_ONE)", !ident, table.containsValue( FOUR_HUNDRED_ONE   ) );
        assertEquals(       ""       + mode     + ": containsValue(FOUR_ZERO_TWO)", !ident, table.containsValue( FOUR_HUNDRED_TWO   ) );
        assertTrue( ""       + mode     + ": containsValue(FOUR_HUNDRED_TWO)"  ,table.containsValue( FOUR_HUNDRED_THREE ) );
        assertTrue(         ""       + mode     + ": containsValue(FOUR_HUNDRED_FOUR)"  ,table.containsValue( FOUR_HUNDRED_FOUR  ) );

        // The replacement objects themselves are found in every mode.
        assertTrue(         ""       + mode     + ": containsValue(fourZeroOne)"  ,table.containsValue( fourZeroOne ) );
        assertTrue(         ""       + mode     + ": containsValue(fourZeroTwo)"  ,table.containsValue( fourZeroTwo ) );
        assertTrue(         ""       + mode     + ": containsValue(fourZeroSix)"  ,table.containsValue( fourZeroSix ) );
      }
  }

  public void testCopy()
  {
    // copy returns a different Table object with equal contents.
    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        Table copy = table.copy();

        assertNotSame("copy() with " + mode + " (not same)", table, copy);
        assertEquals("copy() with " + mode + " (equals)", table, copy);
      }
  }

  public void testSetDefaultFlags()
  {
    // Sets each flag name alone as the only default flag, and getDefaultFlags must return it
    // wrapped in bars, for example "|Force|". A bare name therefore replaces all defaults rather
    // than adding to them.
    int prevflags = Table.getDefaultFlagsInt();

    String flist = "AutoReadPrev,AutoWritePrev,Add,ReadOnly,Force,AddRoot,CaseSensitive,ExceptionOnNull,DisableEscapeSequences,OnlyDotIntoSubTables,CheckMalformed,SerializeTimeAsTColon,IgnoreEmptyInserts,InlineTypeConversion,InlineResultsConversion,PermitNull,KeepJavaNumericType,SerializeWithOriginalFlags,DisableConsistentHandlingOfWhiteSpace,OnlyJavaNumericSerialization,QuotedKeysSerialization,AllowDotsInKeys";
    String[] tokens = flist.split(",");
    for ( String t : tokens )
       {
         Table.setDefaultFlags( t );
         assertEquals( "The default flag is set: ", "|" + t + "|", Table.getDefaultFlags() );
       }

    try
      {
        // Asking both to throw on null and to permit null is rejected with
        // IllegalArgumentException.
        Table.setDefaultFlags("ExceptionOnNull|PermitNull");
        fail("Table.setDefaultFlags should not allow contradictory null related flags");
      }
    catch (IllegalArgumentException e) { }

    // Restores the defaults even though restoreDefaultTableflags would also do so after the test.
    Table.setDefaultFlags(prevflags);
  }

  public void testSetDefaultMode()
  {
    // Makes each mode except FromBytes the default in turn and checks getDefaultModeInt. The
    // original default is put back at the end.
    String prevmode = Table.getDefaultMode();

    for ( TableMode mode : MODES )
      {
        // Both ints box to cached Integer objects, so assertNotSame fails only when the default
        // mode number is also 1. FromBytes is first in MODES, so this checks the starting default.
        if ( mode.modeNum == 1 )
          {
            // The default cannot be FB
            assertNotSame( "The Default String cannot be FB. ", mode.modeNum , Table.getDefaultModeInt() );
          }
        else
          {
            // Sets the default by the mode's long name.
            Table.setDefaultMode( mode.modeStr );
            assertEquals( "The Default String is set. ",  mode.modeNum , Table.getDefaultModeInt() );
          }
      }

    Table.setDefaultMode(prevmode);
  }

  /*-------------------------------------------------------- Test-Empty-Table --**/
  public void testEmptyTabl()
  {
    // A new table with no entries serializes as {}.
    Table tab = new Table();
    assertTrue("String Form of Empty Table" , tab.toString().equals("{}"));
  }

  public void testEntrySet()
  {
    // Checks entrySet order and contents for each mode. It then checks that removing an entry from
    // the set, and calling setValue on an entry, both change the table.
    String[] keys;
    Object[] values;

    for ( TableMode mode : MODES )
      {

        Table table = makeSimpleSampleTable(mode, 0); // just because we'll remove entries

        // Sorted modes return keys in string order (FOUR, ONE, THREE, TWO, ZERO), with the values
        // rearranged to match.
        if ( mode.ordered == SORT )
          {
            keys   = new String[]{ "FOUR" , "ONE", "THREE", "TWO", "ZERO"  };
            values = new Object[]{ FOUR , ONE, THREE, TWO, ZERO };
          }
        else
          {
            values = new Object[]{ ZERO, ONE, TWO, THREE, FOUR };
            keys   = new String[]{ "ZERO","ONE", "TWO", "THREE", "FOUR" };
          }

        // special handling for sorted modes
        if ( mode.ordered == SORT)
          Arrays.sort(keys);

        // Compares keys and values in order for INSERT and SORT modes, and as a set for NONE
        // modes.
        checkArrays(mode, true, keys, values, table.entrySet());

        // A second view is taken for the changes below, so the changes must pass through this view
        // to the table.
        Set<Map.Entry<String,Object>> set = table.entrySet();

        // find entries "ONE" and "TWO", then
        // <ul>
        // <li> remove entry "ONE"
        // <li> change value of "TWO" to "two"
        // </ul>
        Iterator<Map.Entry<String,Object>> iter = set.iterator();
        // Holds the entries found while walking the set. They are changed only after the walk
        // ends, so the iterator is not disturbed.
        Map.Entry<String,Object>         one = null, two = null;
        while ( iter.hasNext() )
          {
            Map.Entry<String,Object> entry = iter.next();
            Object key = entry.getKey();
            if ( key.equals("ONE") )
              one = entry;
            if ( key.equals("TWO") )
              two = entry;
          }

        assertNotNull("Found 'ONE'", one);
        assertNotNull("Found 'TWO'", two);
        // Removing the entry from the set must remove the key from the table.
        set.remove( one );
        assertFalse("'ONE' was removed from Table", table.containsKey("ONE"));
        // setValue on the entry must write through to the table.
        two.setValue("two");
        assertEquals("'TWO' was changed to 'two'", "two", table.get("TWO"));
      }
  }

  public void testEquals()
  {
    // Checks that equals is reflexive, symmetric and based on content: across tables built
    // separately, across modes, and against a Hashtable with the same entries.
    for ( TableMode mode : MODES )
      {
        Table t0 = makeSampleTable(mode);
        Table t1 = t0;
        Table t2 = makeSampleTable(mode);

        Table       t3 = makeSampleTable(mode);
        Table       t4 = new Table();
        Table       t5 = makeSampleTable(mode);
        Hashtable<String, Object> ht = new Hashtable<>();

        // t4 is a default-mode table filled by put, so comparing it with t3 checks equality across
        // storage modes.
        insertSampleTestData( t4, ht );

        Integer  fourZeroFour  = 404;
        // t3 and t5 get equal 404 values built in two different ways, so their equality rests on
        // equals of the values.
        t3.put ( "FOUR_HUNDRED_FOUR"  , fourZeroFour);
        t5.put ( "FOUR_HUNDRED_FOUR"  , Integer.valueOf(404));


        assertTrue(  "" + mode + ": t0.equals(t1)", t0.equals(t0)   );
        assertTrue(  "" + mode + ": t0.equals(t1)", t0.equals(t1)   );
        assertTrue(  "" + mode + ": t0.equals(t2)", t0.equals(t2)   );
        assertTrue(  "" + mode + ": t1.equals(t2)", t1.equals(t2)   );
        assertTrue(  "" + mode + ": t2.equals(t1)", t2.equals(t1)   );

        // t5 is the same as t3 but t4 is same contents but added manually using put()
        assertTrue(  "" + mode + ": t3.equals(t4)", t3.equals(t4)   );
        // Equality holds in both directions.
        assertTrue(  "" + mode + ": t4.equals(t3)", t4.equals(t3)   );

        assertTrue(  "" + mode + ": t3.equals(t5)", t3.equals(t5)   );
        assertTrue(  "" + mode + ": t5.equals(t3)", t5.equals(t3)   );

        // t3 has one more key, FOUR_HUNDRED_FOUR, than t2.
        assertFalse( "" + mode + ": t2.equals(t3)", t2.equals(t3)   );
        assertFalse( "" + mode + ": t2.equals(t4)", t2.equals(t4)   );

        // A Table equals a java.util Hashtable with the same entries, in both directions.
        assertTrue(  "" + mode + ": t4.equals(ht)", t4.equals(ht)   );
        assertTrue(  "" + mode + ": ht.equals(t4)", ht.equals(t4)   );

        // null and a String are never equal to a Table.
        assertFalse( "" + mode + ": t1.equals(null)", t1.equals(null)  );
        assertFalse( "" + mode + ": t1.equals(babh)", t1.equals("babh"));
        assertFalse( "" + mode + ": t1.equals(ONE)", t1.equals("ONE") );
      }
  }

  public void testFromBytes()
  {
    // Round-trips each mode's sample table through toBytes, the byte[] constructors and fromBytes.
    // It then checks parse errors, escape sequences, and white space around the table text.
    Table  tableFromBytes = new Table();
    Table  tableFromByteJavaNum = new Table();
    // Reused across all modes; each fromBytes call replaces its contents.
    tableFromByteJavaNum.setFlags("+KeepJavaNumericType");

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        Table tableJN = makeJavaNumberTable(mode);
        // Serialized form of the sample table. After a rebuild the byte arrays must match exactly,
        // not just the tables.
        byte[] tableAsBytes = table.toBytes();

        // create a second table with the contents of the byte array
        Table   tableConstructorFromBytes = new Table( tableAsBytes );
        // Rebuilding from the bytes and serializing again must give identical bytes.
        byte[]  tableAsBytes1             = tableConstructorFromBytes.toBytes();
        assertArrayEquals("toBytes(..) and Table(byte[]) byte[]"
                          , tableAsBytes   // expected
                          , tableAsBytes1  // actual
                          );

        byte[] tableJNAsBytes = tableJN.toBytes();
        // The Java-number table keeps its boxed types through toBytes and fromBytes when the
        // receiving table also has KeepJavaNumericType.
        tableFromByteJavaNum.fromBytes(tableJNAsBytes);
        assertEquals("fromBytes(..) and Table(byte[]) Table"
                     , tableJN
                     , tableFromByteJavaNum);

        // tableFromBytes was created in the default mode, so the sample data is reloaded into a
        // table whose mode may differ from the row under test.
        tableFromBytes.fromBytes( tableAsBytes );

        byte[] fromBytes  = tableFromBytes.toBytes();

        // create a second table with the contents of the byte array
        Table  tableConstructorFromBytes2 = new Table( fromBytes );
        byte[] tableAsBytes2              = tableConstructorFromBytes2.toBytes();
        assertEquals("fromBytes(..) and Table(byte[]) Table"
                     , tableFromBytes            // expected
                     , tableConstructorFromBytes2 // actual
                     );
        assertArrayEquals("toBytes(..) and fromBytes(byte[]) byte[]",
                          fromBytes,  // expected
                          tableAsBytes2    // actual
                          );

        // The three-argument constructor with start 0 and the full length must behave like the
        // one-argument form.
        Table  tableConstructorFromBytes3 = new Table( tableAsBytes2, 0, fromBytes.length );
        byte[] tableAsBytes3              = tableConstructorFromBytes3.toBytes();

        assertEquals("toBytes(..) and Table(byte[],start=0,len) Table"
                     , tableConstructorFromBytes2            // expected
                     , tableConstructorFromBytes3            // actual
                     );
        assertArrayEquals("toBytes(..) and Table(byte[],start=0,len) byte[]",
                          tableAsBytes2,  // expected
                          tableAsBytes3    // actual
                          );

        // here we shift the bytes over by 2 and add 3 extra 0 bytes at end
        int startpos = 2;
        // Copies the bytes to offset 2 of an array with 3 extra zero bytes at the end. For a
        // 100-byte serialization, the array holds 105 bytes and the table is read from positions 2
        // through 101.
        byte[] bytearray = new byte[tableAsBytes2.length + startpos + 3];
        System.arraycopy( tableAsBytes2, 0, bytearray, startpos, tableAsBytes2.length );

        // Only the given slice is parsed, so the padding before and after must be ignored.
        Table  tableConstructorFromBytes4 = new Table( bytearray, startpos, tableAsBytes2.length );
        byte[] tableAsBytes4              = tableConstructorFromBytes4.toBytes();
        assertEquals("toBytes(..) and Table(byte[],start=2,len) Table"
                     , tableConstructorFromBytes2            // expected
                     , tableConstructorFromBytes4            // actual
                     );
        assertArrayEquals("toBytes(..) and Table(byte[],start=2,len) byte[]",
                          tableAsBytes2,  // expected
                          tableAsBytes4    // actual
                          );
      }

    // test exception handling
    Table table = tableFromBytes;

    // With CheckMalformed set, parse errors are raised as MidasException, with messages that name
    // the problem.
    table.setFlags("+CheckMalformed");

    // Each call lists text that the exception message must contain.
    this.checkBadTable( table, "no_open_brace}", "Malformed Table", "missing open" );
    this.checkBadTable( table, "{no_close_brace", "Malformed Table", "missing close" );
    this.checkBadTable( table, "no_open_or_close_braces", "Malformed Table", "missing open", "missing close" );
    this.checkBadTable( table, "{A=\"missing_closing_quote}", "Malformed Table", "quote" );

    try
      {
         final String malformedTable = "XXX_{no_close_brace_YYY";
         final byte[] malformedBytes = malformedTable.getBytes();
         // Offset 4 and length 16 select exactly "{no_close_brace_", so the error must describe
         // only that slice.
         table.fromBytes( malformedBytes, 4, 16 );
         fail("{no_close_brace_ should cause Exception for Malformed table");
      }
    catch ( MidasException e )
      {
        String emsg = e.getMessage();
        assertTrue ( "Exception contains: Malformed Table ", emsg.contains("Malformed Table") );
        assertTrue ( "Exception contains: missing close ",   emsg.contains("missing close")   );
        // Text outside the slice must not appear in the message, showing the parser read only
        // within its bounds.
        assertFalse( "Exception should not contain XXX_: " + emsg, emsg.contains("XXX_") );
        assertFalse( "Exception should not contain _YYY: " + emsg, emsg.contains("_YYY") );
      }

    // TEST ESCAPE SEQUENCES
    String tblFlags = "-DisableEscapeSequences|+CheckMalformed";
    // The Java literal holds the table text {A="bsbs\\",KEY2=Val2}, so with escape sequences
    // enabled A parses as bsbs followed by one backslash.
    checkTableFromString( "1. backslash backslash esc-seq", "{A=\"bsbs\\\\\",KEY2=Val2}",   tblFlags, "A", "bsbs\\", "KEY2", "Val2" );
    checkTableFromString( "2. backslash quote esc-seq",     "{A=\"bsqu\\\"\",KEY2=\"Val2\"}", tblFlags, "A", "bsqu\"", "KEY2", "Val2");
    checkTableFromString( "3. eq backslash backslash esc-seq", "{A=\"eqbsbs=\\\\\",KEY2=Val2}",   tblFlags, "A", "eqbsbs=\\", "KEY2", "Val2" );
    checkTableFromString( "4. eq backslash quote esc-seq", "{A=\"eqbsqu=\\\"\",KEY2=\"Val2\"}",   tblFlags, "A", "eqbsqu=\"", "KEY2", "Val2" );
    // Four backslashes in the table text collapse to two in the value. Three backslashes and a
    // quote give one backslash and a quote.
    checkTableFromString( "5. 4 backslashes esc-seq", "{A=\"4bs\\\\\\\\\",KEY2=Val2}",   tblFlags, "A", "4bs\\\\", "KEY2", "Val2" );
    checkTableFromString( "6. 3 backslashes quote esc-seq", "{A=\"3bsqu\\\\\\\"\",KEY2=Val2}",   tblFlags, "A", "3bsqu\\\"", "KEY2", "Val2" );
    checkTableFromString( "7. backslash u HHHH esc-seq", "{A=\"bsuHHHH\\u007E\",KEY2=Val2}",   tblFlags, "A", "bsuHHHH~", "KEY2", "Val2" );
    checkTableFromString( "8. backslash x HH esc-seq", "{A=\"bsxHH\\x7E\",KEY2=Val2}",   tblFlags, "A", "bsxHH~", "KEY2", "Val2" );

    // test path-names: escaped backslashes inside a quoted string
    checkTableFromString( "9. Windows dir", "{A=\"c:\\\\DOS\\\\path\\\\\",KEY2=Val2}",   tblFlags, "A", "c:\\DOS\\path\\", "KEY2", "Val2" );

    // test escape sequence
    final String testEscape = "{A={B=\"Quotes\\\"__Tab\\t__Newline\\n__BSlash\\\\__UCode\\u0128__LBrace\t{RBrace}\"}}";
    // The escape flags change below, and origFlags is put back afterwards.
    int origFlags = tableFromBytes.getFlagsInt();
    tableFromBytes.setFlags("-DisableEscapeSequences");
    tableFromBytes.fromBytes( testEscape.getBytes() );
    String converted = tableFromBytes.toString();
    // These are positions in the toString output, which holds the characters already unescaped.
    // {A={B=" takes positions 0 to 6 and Quotes takes 7 to 12, so the quote from \" is at 13.
    // __Tab then takes 14 to 18, so the tab is at 19.
    boolean hasQuotes   = converted.charAt(13) == '\"';
    boolean hasTab      = converted.charAt(19) == '\t';
    boolean hasNewLine  = converted.charAt(29) == '\n';
    boolean hasBSlash   = converted.charAt(38) == '\\';
    boolean hasUCode    = converted.charAt(46) == '\u0128';
    assertEquals("Escaped quotes: ", hasQuotes,  true);
    assertEquals("Escaped Tab: ", hasTab,     true);
    assertEquals("Escaped NewLine: ", hasNewLine, true);
    assertEquals("Escaped BackSlash: ", hasBSlash,  true);
    assertEquals("Escaped UniCode: ", hasUCode,   true);

    byte[] bytes = tableFromBytes.toBytes();

    // toBytes() puts the backslashes back in
    char bs = '\\';
    // toBytes restores the escapes, so each escaped character gains a backslash. The first
    // backslash sits at 13, just before the quote, which pushes the backslash before t to 20.
    hasBSlash = bytes[13] == bs && bytes[20] == bs && bytes[31] == bs && bytes[41] == bs;
    assertEquals("BackSlashes put back in: ", hasBSlash, true);

    final String testNoEscapes = "{A=\"A simple tab \\t. \"}";
    // with escape sequences disabled the backslash and 't' stay as they are
    tableFromBytes.setFlags("+DisableEscapeSequences");
    // With DisableEscapeSequences set, the text \t stays as a backslash and a t.
    tableFromBytes.fromBytes(testNoEscapes.getBytes());
    String unconverted = tableFromBytes.toString();
    // In the output {A="A simple tab \t. "}, the backslash is at 17 and the t at 18.
    hasBSlash = unconverted.charAt(17) == '\\';
    boolean hasT = unconverted.charAt(18) == 't';
    assertEquals("Did not translate escape: ", hasBSlash && hasT, true);

    tableFromBytes.setFlags(origFlags);

    final String tblstr = "{A=1, B =  2  }";
    // Tabs and spaces before the opening brace and after the closing one must be ignored.
    final String spacesBeforeNAfter = "\t   " + tblstr  + " " ;
    Table expectedtbl = new Table(tblstr);
    tableFromBytes.fromBytes(spacesBeforeNAfter.getBytes());
    assertEquals("Table parsing - Spaces before/after {}", expectedtbl, tableFromBytes);

    // Checks white space inside the table text under both settings of
    // DisableConsistentHandlingOfWhiteSpace.
    _testTableSpaces();
  }

  public void testFromOpalFile()
  {
    // Reads test_table_opal.tbl from the urlSysTest location with fromOpalFile. It checks each
    // entry's Data type and value, the Time value, the sub-table SUB, and a string holding //.
    String filename = urlSysTest + "test_table_opal.tbl";
    Table testOpal = new Table();
    // fromOpalFile returns a new table, so the one created on the line above is replaced.
    testOpal = Table.fromOpalFile( null, filename, true );

    Data d314  = new Data( 3.14 );
    Data d420  = new Data( 42.0 );
    Data d123  = new Data( 1.23 );
    Data int1  = new Data( 1 );
    Data int2  = new Data( 2 );
    Data int3  = new Data( 3 );
    Data d10   = new Data( 1.0 );
    Data d20   = new Data( 2.0 );
    Data Tbyte  = new Data( (byte)100 );
    Data Tshort = new Data( (short)12 );
    Data Tfloat = new Data( 2.345f );
    Time Ttime  = new Time( "2015:01:23::22:57:35.956423789012" );

    // The file must yield exactly 14 top-level keys.
    assertEquals( "Table size is 14. ", 14, testOpal.getSize() );
    assertEquals( "testOpal.TYPE_B = 100 ", Tbyte, testOpal.getKey("TYPE_B") );
    assertEquals( "testOpal.TYPE_I = 12 ", Tshort, testOpal.getKey("TYPE_I") );
    assertEquals( "testOpal.TYPE_F = 2.345 ", Tfloat, testOpal.getKey("TYPE_F") );
    assertEquals( "testOpal.TVAL = 2015:01:23::22:57:35.956423789012 ", Ttime, testOpal.getKey("TVAL") );
    assertEquals( "testOpal.1234 = 3.14 ", d314, testOpal.getKey("1234") );
    assertEquals( "testOpal.ABCD = 42.0 ", d420, testOpal.getKey("ABCD") );
    assertEquals( "testOpal.321 = 1.23 ", d123, testOpal.getKey("321") );
    // The keys abcd and efgh must give the same Data value as ABCD.
    assertEquals( "testOpal.abcd = testOpal.ABCD = 42.0 ", d420, testOpal.getKey("abcd") );
    assertEquals( "testOpal.efgh = testOpal.ABCD = 42.0 ", d420, testOpal.getKey("efgh") );
    assertEquals( "testOpal.A = 1 ", int1, testOpal.getKey("A") );
    assertEquals( "testOpal.B = 2 ", int2, testOpal.getKey("B") );
    assertEquals( "testOpal.C = 3 ", int3, testOpal.getKey("C") );
    assertEquals( "testOpal.ZZZ = String with // in it, but not a comment ",
        "String with // in it, but not a comment", testOpal.getKey("ZZZ") );
    // getTable("SUB") must return the nested table read from the file.
    assertEquals( "testOpal.SUB.FOO = 1.0 ", d10, testOpal.getTable("SUB").getKey("FOO") );
    assertEquals( "testOpal.SUB.BAR = 2.0 ", d20, testOpal.getTable("SUB").getKey("BAR") );
  }

  /**
   * Parses badTableFromString into the given table. It must throw a MidasException whose message
   * contains every entry of errorContents; if nothing is thrown, fail ends the test.
   */
  private void checkBadTable( Table tableFromBytes, String badTableFromString, String... errorContents )
  {
    try
      {
        tableFromBytes.fromBytes( badTableFromString.getBytes() );
        fail( badTableFromString + " should cause Exception for Malformed table");
      }
    catch ( MidasException e )
      {
        String emsg = e.getMessage();
        // Every fragment must be present, so one case can require both "missing open" and "missing
        // close".
        for ( String errContent : errorContents )
          assertTrue ( "Exception contains: " + errContent, emsg.contains(errContent) );
      }
  }

  /**
   * Parses tableFromString into a new default table with tabFlags, then checks each key/value pair
   * of keyValPairs through getS.
   */
  private void checkTableFromString( String msg, String tableFromString
                                     , String tabFlags, String... keyValPairs
                                     )
  {
    final Table tableFromBytes = new Table();
    tableFromBytes.setFlags( tabFlags );
    tableFromBytes.fromBytes( tableFromString.getBytes() );

    // Stops before a trailing unpaired key, so the index i+1 never runs past the array.
    for ( int i = 0; (i+1) < keyValPairs.length; i += 2 )
      {
        String key    = keyValPairs[i];
        String expVal = keyValPairs[i+1];
        assertEquals( msg + " at key=" + key, expVal, tableFromBytes.getS(key) );
      }

    // An odd count is reported only after the pairs have been checked.
    if ( (keyValPairs.length % 2) != 0 )
      throw new MidasException("keyValPairs parameter not in pairs of twos");
  }

  /**
   * fromTable loads a Hashtable's entries, after which the table equals the Hashtable.
   */
  public void testFromTable()
  {
    Table t0 = new Table();

    Hashtable<String, Object> ht = new Hashtable<>();

    ht.put( "ZERO",  ZERO  );
    ht.put( "ONE",   ONE   );
    ht.put( "TWO",   TWO   );
    ht.put( "THREE", THREE );
    ht.put( "FOUR",  FOUR  );

    t0.fromTable(ht);

    assertTrue( "t0.equals(ht)", t0.equals(ht) );
  }

  public void testFromTextFile()
  {
    /* Nothing written for this one yet */
  }

  /**
   * get returns the very objects that were put, in every mode, and null for missing keys.
   */
  public void testGet()
  {
    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);

        // assertSame shows the value is stored and returned without conversion or copying.
        assertSame("" + mode + ": get('ZERO')",  ZERO, table.get("ZERO" ) );
        assertSame("" + mode + ": get('ONE')",   ONE, table.get("ONE"  ) );
        assertSame("" + mode + ": get('TWO')",   TWO, table.get("TWO"  ) );
        assertSame("" + mode + ": get('THREE')", THREE, table.get("THREE") );
        assertSame("" + mode + ": get('FOUR')",  FOUR, table.get("FOUR" ) );

        assertNull("" + mode + ": get('FIVE')", table.get("FIVE"));
        assertNull("" + mode + ": get('SIX')",  table.get("SIX"));
      }
    // Runs the AllowDotsInKeys checks, which do not depend on the mode.
    getKeysWithDots();
  }

  /**
   * Shows how get and getx read dotted keys when AllowDotsInKeys is set. get first follows the
   * dots through sub-tables and falls back to the full key, while getx always treats the whole
   * string as one key.
   */
  private void getKeysWithDots()
  {
    // Parsed from text, so FIRST.SECOND.NEXT.FOURTH exists as nested tables with HI! at the
    // bottom.
    Table dotKeys = new Table( "{FIRST={SECOND={NEXT={FOURTH=HI!}}}}" );
    dotKeys.setFlags( "+AllowDotsInKeys" );
    Table innerDot = new Table();
    innerDot.setFlags( "+AllowDotsInKeys" );
    // With putx, the whole string THIRD.FOURTH becomes one key of innerDot.
    innerDot.putx( "THIRD.FOURTH", "HELLO!" );
    // Stored as the single literal key FIRST.SECOND at the top level, beside the nested FIRST
    // table.
    dotKeys.putx( "FIRST.SECOND", innerDot );
    // FIRST's sub-table has no key NEXT, so only this literal key holds a value for FIRST.NEXT.
    dotKeys.putx( "FIRST.NEXT", "Greetings!" );

    Object getVal1 = dotKeys.get( "FIRST" );
    Object getxVal1 = dotKeys.getx( "FIRST" );
    // get follows FIRST and then SECOND into the parsed nesting, not into the literal key.
    Object getVal12 = dotKeys.get( "FIRST.SECOND" );
    // getx returns the table stored under the literal key FIRST.SECOND.
    Object getxVal12 = dotKeys.getx( "FIRST.SECOND" );
    // FIRST has no NEXT entry, so get falls back to the literal key and returns Greetings!.
    Object getVal12alt = dotKeys.get( "FIRST.NEXT" );
    Object getVal1234 = dotKeys.get( "FIRST.SECOND.NEXT.FOURTH" );
    // The nesting has no THIRD under SECOND, and no literal key has this whole name, so the result
    // is null.
    Object getInvalid = dotKeys.get( "FIRST.SECOND.THIRD.FOURTH" );
    // Reaching HELLO! takes a getx of the literal outer key, then a get on the inner table, where
    // THIRD.FOURTH is also a literal key.
    Object getxVal1234 = ( (Table) dotKeys.getx( "FIRST.SECOND" ) ).get( "THIRD.FOURTH" );

    assertEquals( "Table +AllowDotsInKeys get no dot", "{SECOND={NEXT={FOURTH=\"HI!\"}}}",
        getVal1.toString() );
    assertEquals( "Table +AllowDotsInKeys getx no dot", "{SECOND={NEXT={FOURTH=\"HI!\"}}}",
        getxVal1.toString() );
    assertEquals( "Table +AllowDotsInKeys get prefers dot mean nested", "{NEXT={FOURTH=\"HI!\"}}",
        getVal12.toString() );
    assertEquals( "Table +AllowDotsInKeys getx assumes dot part of name", "{THIRD.FOURTH=\"HELLO!\"}",
        getxVal12.toString() );
    assertEquals( "Table +AllowDotsInKeys get dot can drill down", "HI!", getVal1234 );
    assertEquals( "Table +AllowDotsInKeys dot in keys multiple getx to drill down", "HELLO!", getxVal1234 );
    assertEquals( "Table +AllowDotsInKeys dot in keys invalid to use get to drill down", null, getInvalid );
    assertEquals( "Table +AllowDotsInKeys get falls back to full key if drilling down fails", "Greetings!",
        getVal12alt );

    // remove deletes the literal keys and leaves the parsed nesting unchanged.
    dotKeys.remove( "FIRST.SECOND" );
    dotKeys.remove( "FIRST.NEXT" );
    assertEquals( "Table +AllowDotsInKeys remove prefers full key name",
        "{FIRST={SECOND={NEXT={FOURTH=\"HI!\"}}}}", dotKeys.toString() );
  }

  /**
   * getB returns the stored number as a byte, and 0 for a missing key. The two-argument form
   * returns the default only when the key is missing.
   */
  public void testGetB()
  {
    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);

        assertEquals("" + mode + ": getB('ZERO')", (byte)0, table.getB("ZERO" ) );
        assertEquals("" + mode + ": getB('ONE')", (byte)1, table.getB("ONE"  ) );
        assertEquals("" + mode + ": getB('TWO')", (byte)2, table.getB("TWO"  ) );
        assertEquals("" + mode + ": getB('THREE')", (byte)3, table.getB("THREE") );
        assertEquals("" + mode + ": getB('FOUR')", (byte)4, table.getB("FOUR" ) );
        assertEquals("" + mode + ": getB('FIVE')", (byte)0, table.getB("FIVE"));
        assertEquals("" + mode + ": getB('SIX')",  (byte)0, table.getB("SIX"));

        // The key exists, so the stored 3 is returned; the default happens to be the same.
        assertEquals("" + mode + ": getB('THREE', 3)", (byte)3, table.getB("THREE", (byte)3));
        assertEquals("" + mode + ": getB('FOUR',  4)", (byte)4, table.getB("FOUR",  (byte)4));
        // FIVE is missing, so the default 5 comes back.
        assertEquals("" + mode + ": getB('FIVE',  5)", (byte)5, table.getB("FIVE",  (byte)5));
        assertEquals("" + mode + ": getB('SIX',   6)", (byte)6, table.getB("SIX",   (byte)6));
      }
  }

  /**
   * Same pattern as testGetB, for getD, which returns a double.
   */
  public void testGetD()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertEquals("" + mode + ": getD('ZERO')", 0.0, table.getD("ZERO" ) );
      assertEquals("" + mode + ": getD('ONE')", 1.0, table.getD("ONE"  ) );
      assertEquals("" + mode + ": getD('TWO')", 2.0, table.getD("TWO"  ) );
      assertEquals("" + mode + ": getD('THREE')", 3.0, table.getD("THREE") );
      assertEquals("" + mode + ": getD('FOUR')", 4.0, table.getD("FOUR" ) );
      assertEquals("" + mode + ": getD('FIVE')", 0.0, table.getD("FIVE"));
      assertEquals("" + mode + ": getD('SIX')",  0.0, table.getD("SIX"));

      assertEquals("" + mode + ": getD('THREE', 3.0d)", 3.0, table.getD("THREE", 3.0));
      assertEquals("" + mode + ": getD('FOUR',  4.0d)", 4.0, table.getD("FOUR",  4.0));
      assertEquals("" + mode + ": getD('FIVE',  5.0d)", 5.0, table.getD("FIVE",  5.0));
      assertEquals("" + mode + ": getD('SIX',   6.0d)", 6.0, table.getD("SIX",   6.0));
    }
  }

  /**
   * A new table takes the current default flags and mode, checked in both int and String form and
   * by mode name.
   */
  public void testGetDefaultFlags()
  {
    Table tbl = new Table();
    assertEquals( "New table has default flags (int)", tbl.getFlagsInt(), Table.getDefaultFlagsInt() );
    assertEquals( "New table has default flags (String)", tbl.getFlags(), Table.getDefaultFlags() );
    assertEquals( "New table has default mode (int)", tbl.getModeInt(), Table.getDefaultModeInt() );
    assertEquals( "New table has default mode (String)", tbl.getMode(), Table.getDefaultMode() );
    assertEquals( "New table has default mode (name)", tbl.getModeName(), Table.getDefaultModeName() );
  }

  public void testGetDefaultFlagsInt()
  {
    /* Tested in testGetDefaultFlags() */
  }

  public void testGetDefaultMode()
  {
    /* Tested in testGetDefaultFlags() */
  }

  public void testGetDefaultModeInt()
  {
    /* Tested in testGetDefaultFlags() */
  }

  public void testGetDefaultModeName()
  {
    /* Tested in testGetDefaultFlags() */
  }

  /**
   * Same pattern as testGetB, for getF, which returns a float.
   */
  public void testGetF()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertEquals("" + mode + ": getF('ZERO')", 0.0f, table.getF("ZERO" ) );
      assertEquals("" + mode + ": getF('ONE')", 1.0f, table.getF("ONE"  ) );
      assertEquals("" + mode + ": getF('TWO')", 2.0f, table.getF("TWO"  ) );
      assertEquals("" + mode + ": getF('THREE')", 3.0f, table.getF("THREE") );
      assertEquals("" + mode + ": getF('FOUR')", 4.0f, table.getF("FOUR" ) );
      assertEquals("" + mode + ": getF('FIVE')", 0.0f, table.getF("FIVE"));
      assertEquals("" + mode + ": getF('SIX')",  0.0f, table.getF("SIX"));

      assertEquals("" + mode + ": getF('THREE', 3.0f)", 3.0f, table.getF("THREE", 3.0f));
      assertEquals("" + mode + ": getF('FOUR',  4.0f)", 4.0f, table.getF("FOUR",  4.0f));
      assertEquals("" + mode + ": getF('FIVE',  5.0f)", 5.0f, table.getF("FIVE",  5.0f));
      assertEquals("" + mode + ": getF('SIX',   6.0f)", 6.0f, table.getF("SIX",   6.0f));
    }
  }

  public void testGetFlags()
  {
    /* Tested in testGetDefaultFlags() */
  }

  public void testGetFlagsInt()
  {
    /* Tested in testGetDefaultFlags() */
  }

  /**
   * getHashtable on an empty table returns a Hashtable equal to it.
   */
  public void testGetHashtable()
  {
    Table t0 = new Table();

    Hashtable<String, Object> ht = t0.getHashtable();

    assertTrue( "t0.equals(ht)", t0.equals(ht) );
  }


  /**
   * Same pattern as testGetB, for getI, which returns a short.
   */
  public void testGetI()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertEquals("" + mode + ": getI('ZERO')", (short)0, table.getI("ZERO" ) );
      assertEquals("" + mode + ": getI('ONE')", (short)1, table.getI("ONE"  ) );
      assertEquals("" + mode + ": getI('TWO')", (short)2, table.getI("TWO"  ) );
      assertEquals("" + mode + ": getI('THREE')", (short)3, table.getI("THREE") );
      assertEquals("" + mode + ": getI('FOUR')", (short)4, table.getI("FOUR" ) );
      assertEquals("" + mode + ": getI('FIVE')", (short)0, table.getI("FIVE"));
      assertEquals("" + mode + ": getI('SIX')",  (short)0, table.getI("SIX"));

      assertEquals("" + mode + ": getI('THREE', 3)", (short)3, table.getI("THREE", (short)3));
      assertEquals("" + mode + ": getI('FOUR',  4)", (short)4, table.getI("FOUR",  (short)4));
      assertEquals("" + mode + ": getI('FIVE',  5)", (short)5, table.getI("FIVE",  (short)5));
      assertEquals("" + mode + ": getI('SIX',   6)", (short)6, table.getI("SIX",   (short)6));
    }
  }

  /**
   * getKey answers the special keys GETKEYS, GETPREV, GETSIZE and GETLIST as well as ordinary
   * keys, in each mode.
   */
  public void testGetKey()
  {
    int size;
    String keyList;
    String keysSize;
    String size2;

    String[] keys, passedKeys;

    for (TableMode mode : MODES)
    {
        Table table = makeSampleTable(mode);

        size = table.getSize();

        keyList = table.getKeyList();

        keys = table.getKeys();

        keysSize = Integer.toString(keys.length) ;

        // GETKEYS returns a String[] of the table's keys.
        passedKeys = (String[])table.getKey( "GETKEYS" );
        size2 = Integer.toString(passedKeys.length) ;

        // Sorted so that binarySearch can test membership; each entry of passedKeys is looked up
        // in it.
        Arrays.sort(keys);
        for (int ii = 0; ii < keys.length ; ii++)
          {
            if ( keys[ii] != null )
              {
                boolean found = Arrays.binarySearch(keys, passedKeys[ii]) >= 0;
                assertTrue( "getKey('GETKEYS') --> contains " + passedKeys[ii], found );
              }
          }
        assertEquals( "getKey('GETKEYS') count", keysSize, size2 );
        // No previous table was set, so GETPREV gives null.
        assertNull( "getKey('GETPREV')", table.getKey( "GETPREV") );
        // GETSIZE gives an object whose text equals the size, here "21".
        assertEquals( "getKey('GETSIZE')", Integer.toString(size), table.getKey( "GETSIZE").toString() );
        assertEquals( "getKey('GETLIST')", keyList, table.getKey( "GETLIST").toString() );

        assertSame("" + mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ) );
        assertSame("" + mode + ": getKey('ONE')"
                   , ONE, table.getKey("ONE" ) );

        assertSame("" + mode + ": getKey('TWO')",   TWO,   table.getKey("TWO"  ) );
        assertSame("" + mode + ": getKey('THREE')", THREE, table.getKey("THREE") );
        assertSame("" + mode + ": getKey('FOUR')",  FOUR,  table.getKey("FOUR" ) );
        assertNull("" + mode + ": getKey('FIVE')",  table.getKey("FIVE"));
        assertNull("" + mode + ": getKey('SIX')",   table.getKey("SIX"));
  }
  }

  /**
   * getKeyList returns the keys from getKeys, joined with commas in the same order.
   */
  public void testGetKeyList()
  {
    String expected;
    String actual;

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);

        expected = StringUtil.join(table.getKeys(), ",");
        actual = table.getKeyList();
        assertEquals("" + mode + ": Got correct key list", expected, actual);
      }
  }

  /**
   * getKeys must return the sample keys in insertion order for INSERT modes, sorted for SORT
   * modes, and in any order otherwise.
   */
  public void testGetKeys()
  {
    String[] keys;
    String[] actual;

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        // Points at the static array just filled by makeSampleTable. Sorting it changes only that
        // array, which the next build replaces.
        keys = keys_for_sample_table;

        actual = table.getKeys();

        // special handling for sorted modes
        if ( mode.ordered == SORT)
          Arrays.sort(keys);

        // Only keys are compared; both value arrays are null.
        checkArrays(mode, true, keys, actual, null, null);
      }
  }

  /**
   * Same pattern as testGetB, for getL, which returns an int.
   */
  public void testGetL()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertEquals("" + mode + ": getL('ZERO')", 0, table.getL("ZERO" ) );
      assertEquals("" + mode + ": getL('ONE')", 1, table.getL("ONE"  ) );
      assertEquals("" + mode + ": getL('TWO')", 2, table.getL("TWO"  ) );
      assertEquals("" + mode + ": getL('THREE')", 3, table.getL("THREE") );
      assertEquals("" + mode + ": getL('FOUR')", 4, table.getL("FOUR" ) );
      assertEquals("" + mode + ": getL('FIVE')", 0, table.getL("FIVE"));
      assertEquals("" + mode + ": getL('SIX')",  0, table.getL("SIX"));

      assertEquals("" + mode + ": getL('THREE', 3)", 3, table.getL("THREE", 3));
      assertEquals("" + mode + ": getL('FOUR',  4)", 4, table.getL("FOUR",  4));
      assertEquals("" + mode + ": getL('FIVE',  5)", 5, table.getL("FIVE",  5));
      assertEquals("" + mode + ": getL('SIX',   6)", 6, table.getL("SIX",   6));
    }
  }

  /**
   * Skips rows whose modeInt is true. For the rest, getMode returns the long name.
   */
  public void testGetMode()
  {
    for (TableMode mode : MODES)
      {
        if ( !mode.modeInt )
        {
          Table table = new Table(mode.modeNum);

          assertEquals("" + mode + ": getMode()", mode.modeStr, table.getMode());
        }
      }
  }

  /**
   * getModeInt returns the mode number the table was built with.
   */
  public void testGetModeInt()
  {
    for (TableMode mode : MODES)
      {
        if ( !mode.modeInt )
          {
            Table table = new Table(mode.modeNum);

            assertEquals("" + mode + ": getMode()", mode.modeNum, table.getModeInt());
          }
      }
  }

  /**
   * getModeName returns the abbreviation, such as HT for mode 3.
   */
  public void testGetModeName()
  {
    for (TableMode mode : MODES)
      {
        if ( !mode.modeInt )
          {
            Table table = new Table( mode.modeNum );
            assertEquals( "" + mode + ": getMode()", mode.modeAbr, table.getModeName());
          }
      }
  }

  /**
   * getNoState reads the same values as getState, with the result inverted for present keys. 0,
   * FALSE, NO and negative numbers give true; non-zero numbers, TRUE, YES and 100 give false.
   */
  public void testGetNoState()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      table.put("T",   "TRUE"  );
      table.put("F",   "FALSE" );
      table.put("Y",   "YES"   );
      table.put("N",   "NO"    );
      table.put("POS", "100"   );
      table.put("NEG", "-10"   );

      assertEquals("" + mode + ": getNoState('ZERO')", true,  table.getNoState("ZERO" ) );
      assertEquals("" + mode + ": getNoState('ONE')", false, table.getNoState("ONE"  ) );
      assertEquals("" + mode + ": getNoState('TWO')", false, table.getNoState("TWO"  ) );

      assertEquals("" + mode + ": getNoState('T')",   false, table.getNoState("T"  ) );
      assertEquals("" + mode + ": getNoState('F')",   true,  table.getNoState("F"  ) );
      assertEquals("" + mode + ": getNoState('Y')",   false, table.getNoState("Y"  ) );
      assertEquals("" + mode + ": getNoState('N')",   true,  table.getNoState("N"  ) );
      assertEquals("" + mode + ": getNoState('POS')", false, table.getNoState("POS") );
      assertEquals("" + mode + ": getNoState('NEG')", true,  table.getNoState("NEG") );
      // A missing key gives false.
      assertEquals("" + mode + ": getNoState('A')",   false, table.getNoState("A"  ) );

      // T is present, so its value decides and the default is ignored.
      assertEquals("" + mode + ": getNoState('T', true)",  false, table.getNoState("T", true ) );
      assertEquals("" + mode + ": getNoState('T', false)", false, table.getNoState("T", false) );
      // For a missing key the default is returned as given, not inverted: true gives true.
      assertEquals("" + mode + ": getNoState('A', true)",  true,  table.getNoState("A", true ) );
      assertEquals("" + mode + ": getNoState('A', false)", false, table.getNoState("A", false) );
    }
  }

  /**
   * getO returns the stored object or null. The two-argument form returns the default object only
   * when the key is missing.
   */
  public void testGetO()
  {
    Integer five = 5;
    Integer six  = 6;

    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertSame("" + mode + ": getO('ZERO')",  ZERO, table.getO("ZERO" ) );
      assertSame("" + mode + ": getO('ONE')"
                 , ONE, table.getO("ONE" ) );
      assertSame("" + mode + ": getO('TWO')",   TWO,   table.getO("TWO"  ) );
      assertSame("" + mode + ": getO('THREE')", THREE, table.getO("THREE") );
      assertSame("" + mode + ": getO('FOUR')",  FOUR,  table.getO("FOUR" ) );

      assertNull("" + mode + ": getO('FIVE')", table.getO("FIVE"));
      assertNull("" + mode + ": getO('SIX')",  table.getO("SIX"));

      // ONE exists, so the default five is ignored.
      assertSame("" + mode + ": getO('ONE',  five)", ONE, table.getO("ONE",      five));
      assertSame("" + mode + ": getO('TWO',  six)", TWO, table.getO("TWO",   six));
      assertSame("" + mode + ": getO('FIVE', five)",    five, table.getO("FIVE",   five));
      assertSame("" + mode + ": getO('SIX',  six)",     six,  table.getO("SIX",    six));
    }
  }

  public void testGetPrevious()
  {
  }

  public void testGetRoot()
  {
  }

  /**
   * getS returns the value's text form, such as "0" for ZERO, and null for a missing key. The
   * two-argument form returns the default only when the key is missing.
   */
  public void testGetS()
  {
    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);

        assertEquals("" + mode + ": getS('ZERO')", "0", table.getS("ZERO"));
        assertEquals("" + mode + ": getS('ONE')", "1", table.getS("ONE"));
        assertEquals("" + mode + ": getS('TWO')", "2", table.getS("TWO"));
        assertEquals("" + mode + ": getS('THREE')", "3", table.getS("THREE"));
        assertEquals("" + mode + ": getS('FOUR')", "4", table.getS("FOUR"));

        assertNull("" + mode + ": getS('FIVE')", table.getS("FIVE"));
        assertNull("" + mode + ": getS('SIX')",  table.getS("SIX"));

        // THREE exists, so "3" comes back, not the default "three".
        assertEquals("" + mode + ": getS('THREE', 'three')", "3", table.getS("THREE", "three"));
        assertEquals("" + mode + ": getS('FOUR',  'four' )", "4",     table.getS("FOUR",  "four" ));
        assertEquals("" + mode + ": getS('FIVE',  'five' )", "five",  table.getS("FIVE",  "five" ));
        assertEquals("" + mode + ": getS('SIX',   'six'  )", "six",   table.getS("SIX",   "six"  ));
      }
  }

  /**
   * size and getSize agree for the sample table (21 entries), for a cleared table and for a new
   * one.
   */
  public void testGetSize()
  {
    int expSize;

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);

        // Read right after makeSampleTable, so it holds 21.
        expSize = size_sample_table;
        assertEquals("" + mode + ": Table size()",    expSize, table.size()    );
        assertEquals("" + mode + ": Table getSize()", expSize, table.getSize() );
        table.clear();
        assertEquals("" + mode + ": Clear Table, size is 0", 0, table.size() );
        assertEquals("" + mode + ": Clear Table, size is 0", 0, table.getSize() );
        assertEquals("" + mode + ": New Table, size is 0", 0, new Table().size() );
        assertEquals("" + mode + ": New Table, size is 0", 0, new Table().getSize() );
      }
  }

  /**
   * getState reads true from non-zero numbers, TRUE, YES and 100, and false from 0, FALSE, NO and
   * -10. A missing key gives false, or the default when one is given.
   */
  public void testGetState()
  {
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      table.put("T",   "TRUE"  );
      table.put("F",   "FALSE" );
      table.put("Y",   "YES"   );
      table.put("N",   "NO"    );
      table.put("POS", "100"   );
      table.put("NEG", "-10"   );

      // 0 reads as false; 1 and 2 read as true.
      assertEquals("" + mode + ": getState('ZERO')", false, table.getState("ZERO" ) );
      assertEquals("" + mode + ": getState('ONE')", true,  table.getState("ONE"  ) );
      assertEquals("" + mode + ": getState('TWO')", true,  table.getState("TWO"  ) );

      assertEquals("" + mode + ": getState('T')",   true,  table.getState("T"  ) );
      assertEquals("" + mode + ": getState('F')",   false, table.getState("F"  ) );
      assertEquals("" + mode + ": getState('Y')",   true,  table.getState("Y"  ) );
      assertEquals("" + mode + ": getState('N')",   false, table.getState("N"  ) );
      assertEquals("" + mode + ": getState('POS')", true,  table.getState("POS") );
      assertEquals("" + mode + ": getState('NEG')", false, table.getState("NEG") );
      assertEquals("" + mode + ": getState('A')",   false, table.getState("A"  ) );

      assertEquals("" + mode + ": getState('T', true)",  true,  table.getState("T", true ) );
      // T is present, so its value wins over the default false.
      assertEquals("" + mode + ": getState('T', false)", true,  table.getState("T", false) );
      assertEquals("" + mode + ": getState('A', true)",  true,  table.getState("A", true ) );
      // A is missing, so the default is returned.
      assertEquals("" + mode + ": getState('A', false)", false, table.getState("A", false) );
    }
  }

  /**
   * getString returns the value only when it is a String, so Integer values such as ZERO give
   * null, unlike getS.
   */
  public void testGetString()
  {
    String one = "one";
    String two = "two";
    String six = "six";
    String ten = "ten";

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);

        table.put("ONE", one);
        table.put("TWO", two);
        table.put("SIX", six);
        table.put("TEN", ten);

        // ZERO is stored as an Integer, so getString gives null.
        assertEquals("" + mode + ": getString('ZERO')",  null, table.getString("ZERO" ));
        assertEquals("" + mode + ": getString('ONE')", one, table.getString("ONE"));
        assertEquals("" + mode + ": getString('TWO')",   two,  table.getString("TWO"  ));
        assertEquals("" + mode + ": getString('THREE')", null, table.getString("THREE"));
        assertEquals("" + mode + ": getString('FOUR')",  null, table.getString("FOUR" ));

        assertEquals("" + mode + ": getString('FIVE')", null, table.getString("FIVE"));
        assertEquals("" + mode + ": getString('SIX')", six, table.getString("SIX"));
        assertEquals("" + mode + ": getString('SEVEN')", null,  table.getString("SEVEN"));
        assertEquals("" + mode + ": getString('EIGHT')", null,  table.getString("EIGHT"));
        assertEquals("" + mode + ": getString('NINE')", null,  table.getString("NINE"));
        assertEquals("" + mode + ": getString('TEN')", ten, table.getString("TEN"));
      }
  }

  /**
   * getTable returns a stored Table. It returns null, or the default, for a missing key, for a
   * value that is not a table, and for a dotted path that leads to one.
   */
  public void testGetTable()
  {
    // The same three empty tables are put in every mode, and getTable must return each of them.
    Table t1 = new Table();
    Table t2 = new Table();
    Table t3 = new Table();

    Table table;

    for (TableMode mode : MODES)
    {
      table = makeSampleTable(mode);
      table.put("T1", t1);
      table.put("T2", t2);
      table.put("T3", t3);

      assertEquals( mode + ": getTable('ZERO')",  null, table.getTable("ZERO" ) );
      assertEquals( mode + ": getTable('ONE')", null, table.getTable("ONE"  ) );
      assertEquals( mode + ": getTable('TWO')",   null,   table.getTable("TWO" ) );
      assertEquals( mode + ": getTable('THREE')", null, table.getTable("THREE") );
      assertEquals( mode + ": getTable('FOUR')",  null,   table.getTable("FOUR" ) );
      assertEquals( mode + ": getTable('FIVE')", null, table.getTable("FIVE") );
      assertEquals( mode + ": getTable('SIX')", null, table.getTable("SIX") );
      assertEquals( mode + ": getTable('T1')", t1, table.getTable("T1"));
      assertEquals(mode + ": getTable('T2')", t2, table.getTable("T2"));
      assertEquals(mode + ": getTable('T3')", t3, table.getTable("T3"));
    }

    Table t = new Table();
    Table d = new Table();
    Table z = new Table();
    t.put("D", d);
    // D already holds a table, so the dotted key puts C=2 inside D. Likewise, D.Z below puts z
    // inside D.
    t.put("D.C", 2);
    t.put("D.Z", z);
    t.put("A", 1);
    t.put("E", "Hello");
    // Each check runs once with a null default and once with a new table as the default.
    Table defTables[] = new Table[]{ null, new Table() };
    for (Table defTab : defTables)
      {
        assertEquals( "getTable('B', defTab)==defTab", defTab, t.getTable("B", defTab));
        assertEquals( "getTable('B.C', defTab)==defTab", defTab, t.getTable("B.C", defTab));
        assertEquals( "getTable('B.D.D', defTab)==defTab", defTab, t.getTable("B.D.D", defTab));
        assertEquals( "getTable('D', defTab)== D", d, t.getTable("D", defTab));
        assertEquals( "getTable('D.Z', defTab)==Z", z, t.getTable("D.Z", defTab));
        // D.C holds the number 2, so the default comes back.
        assertEquals( "getTable('D.C', defTab)==defTab", defTab, t.getTable("D.C", defTab));
        assertEquals( "getTable('E', defTab)==defTab", defTab, t.getTable("E", defTab));
        assertEquals( "getTable('A', defTab)==defTab", defTab, t.getTable("A", defTab));
      }
  }

  /**
   * getTableOrNull follows the same rules as getTable with a null default: null for missing keys
   * and for values that are not tables, and the table otherwise.
   */
  public void testGetTableOrNull()
  {
    Table t = new Table();
    Table d = new Table();
    Table z = new Table();
    t.put("D", d);
    t.put("D.C", 2);
    t.put("D.Z", z);
    t.put("A", 1);
    t.put("E", "Hello");
    assertEquals( "getTableOrNull('B', null)", null, t.getTableOrNull("B"));
    assertEquals( "getTableOrNull('B.C', null)", null, t.getTableOrNull("B.C"));
    assertEquals( "getTableOrNull('B.D.D', null)", null, t.getTableOrNull("B.D.D"));
    assertEquals( "getTableOrNull('D', null)== D", d, t.getTableOrNull("D"));
    assertEquals( "getTableOrNull('D.Z', null)==Z", z, t.getTableOrNull("D.Z"));
    assertEquals( "getTableOrNull('D.C', null)", null, t.getTableOrNull("D.C"));
    assertEquals( "getTableOrNull('E', null)", null, t.getTableOrNull("E"));
    assertEquals( "getTableOrNull('A', null)", null, t.getTableOrNull("A"));
  }

  /**
   * getUniqueKey returns the key itself when it is unused. Otherwise it appends the lowest free
   * counter from 1 up, with optional text between the key and the counter.
   */
  public void testGetUniqueKey()
  {
    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        assertEquals("" + mode + ": getUniqueKey('AKEY') #0", "AKEY", table.getUniqueKey("AKEY"));
        table.put("AKEY", "VAL");
        // AKEY is now taken, so counting starts at 1, giving AKEY1.
        assertEquals("" + mode + ": getUniqueKey('AKEY') #1", "AKEY1", table.getUniqueKey("AKEY"));
        table.put("AKEY1", "VAL");
        assertEquals("" + mode + ": getUniqueKey('AKEY') #2", "AKEY2", table.getUniqueKey("AKEY"));
        table.put("AKEY2", "VAL");
        assertEquals("" + mode + ": getUniqueKey('AKEY') #3", "AKEY3", table.getUniqueKey("AKEY"));

        assertEquals("" + mode + ": getUniqueKey('MYKEY','_no') #0", "MYKEY", table.getUniqueKey("MYKEY", "_no"));
        table.put("MYKEY", "VAL");
        // With "_no" as the separator text, the first free form is MYKEY_no1; once that is stored,
        // the next is MYKEY_no2.
        assertEquals("" + mode + ": getUniqueKey('MYKEY','_no') #1", "MYKEY_no1", table.getUniqueKey("MYKEY", "_no"));
        table.put("MYKEY_no1", "VAL");
        assertEquals("" + mode + ": getUniqueKey('MYKEY','_no') #2", "MYKEY_no2", table.getUniqueKey("MYKEY", "_no"));
        table.put("MYKEY_no2", "VAL");
        assertEquals("" + mode + ": getUniqueKey('MYKEY','_no') #3", "MYKEY_no3", table.getUniqueKey("MYKEY", "_no"));
      }
  }

  public void testGetx()
  {
  }

  /**
   * Tests nxm.sys.lib.Table#getX(String)
   * and nxm.sys.lib.Table#getX(String,long)
   */
  public void testGetX()
  {
    // getX returns a long, and 0 or the default for missing keys. It must also keep long values
    // just beyond the int range.
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      assertEquals("" + mode + ": getX('ZERO')", 0L, table.getX("ZERO" ) );
      assertEquals("" + mode + ": getX('ONE')", 1L, table.getX("ONE"  ) );
      assertEquals("" + mode + ": getX('TWO')", 2L, table.getX("TWO"  ) );
      assertEquals("" + mode + ": getX('THREE')", 3L, table.getX("THREE") );
      assertEquals("" + mode + ": getX('FOUR')", 4L, table.getX("FOUR" ) );
      assertEquals("" + mode + ": getX('FIVE')", 0L, table.getX("FIVE"));
      assertEquals("" + mode + ": getX('SIX')",  0L, table.getX("SIX"));

      assertEquals("" + mode + ": getX('THREE', 3L)", 3L, table.getX("THREE", 3L));
      assertEquals("" + mode + ": getX('FOUR',  4L)", 4L, table.getX("FOUR",  4L));
      assertEquals("" + mode + ": getX('FIVE',  5L)", 5L, table.getX("FIVE",  5L));
      assertEquals("" + mode + ": getX('SIX',   6L)", 6L, table.getX("SIX",   6L));

      // values around the int limits
      for (long val = (long)Integer.MAX_VALUE - 8; val <= (long)Integer.MAX_VALUE + 8; val++)
      {
        // Stores and reads back 17 values, from Integer.MAX_VALUE - 8 to Integer.MAX_VALUE + 8, so
        // values both inside and just past the int range must come back unchanged.
        final String key = "POS" + val;

        table.put(key, val);
        assertEquals("" + mode + ": getX('" + key + "', " + val + ")", val, table.getX(key));
      }

      for (long val = (long)Integer.MIN_VALUE - 8; val <= (long)Integer.MIN_VALUE + 8; val++)
      {
        // The key uses the negated value, so -2147483656 is stored under NEG2147483656.
        final String key = "NEG" + (-val);

        table.put(key, val);
        assertEquals("" + mode + ": getX('" + key + "', " + val + ")", val, table.getX(key));
      }
    }
  }

  /**
   * hashCode must agree for equal tables, whatever mode they were built in, and with a Hashtable
   * holding the same entries.
   */
  public void testHashCode()
  {
    for ( TableMode mode : MODES )
    {
      Table t0 = makeSampleTable(mode);
      Table t1 = t0;
      Table t2 = makeSampleTable(mode);
      Table t3 = makeSampleTable(mode);
      Table t4 = new Table();
      Table t5 = makeSampleTable(mode);
      Hashtable<String, Object> ht = new Hashtable<>();

      Integer fourZeroFour = 404;
      t3.put ( "FOUR_HUNDRED_FOUR", fourZeroFour);
      t5.put ( "FOUR_HUNDRED_FOUR", Integer.valueOf(404));

      insertSampleTestData( t4, ht );

      assertEquals( "" + mode + ": t0.hashCode() == t1.hashCode()", t0.hashCode(), t1.hashCode() );
      assertEquals( "" + mode + ": t0.hashCode() == t2.hashCode()", t0.hashCode(), t2.hashCode() );

      // t5 is the same as t3 but t4 is same contents but added manually using put()
      assertEquals( "" + mode + ": t3.hashCode() == t5.hashCode()", t3.hashCode(), t5.hashCode() );
      // t4 was built in the default mode, so equal contents must give equal hash codes across
      // modes.
      assertEquals( "" + mode + ": t3.hashCode() == t4.hashCode()", t3.hashCode(), t4.hashCode() );

      // Must match Hashtable.hashCode, which the Map contract defines as the sum of the entries'
      // hash codes.
      assertEquals( "" + mode + ": t4.hashCode() == ht.hashCode()", t4.hashCode(), ht.hashCode() );
    }
  }

  /**
   * isEmpty is false for the sample table and true after clear and for a new table.
   */
  public void testIsEmpty()
  {
    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);

        assertFalse("" + mode + ": Table size is not empty", table.isEmpty());

        table.clear();
        assertTrue("" + mode + ": Clear Table, is empty", table.isEmpty());
        assertTrue("" + mode + ": New Table, is empty", new Table().isEmpty());

      }
  }

  /**
   * A table built with a mode number reports that mode by number, by long name and by
   * abbreviation.
   */
  public void testIsMode()
  {
    for (TableMode mode : MODES)
      {
        Table table = new Table( mode.modeNum );

        assertTrue("" + mode + ": isMode(" + mode.modeNum + ")", table.isMode(mode.modeNum));
        assertTrue("" + mode + ": isMode(" + mode.modeStr + ")", table.isMode(mode.modeStr));
        assertTrue("" + mode + ": isMode(" + mode.modeAbr + ")", table.isMode(mode.modeAbr));
      }
  }

  /**
   * Walks tables in the insertion-ordered modes in three ways: with Table.Iterator, as a plain
   * Iterator, and again after reset. It then removes every other key while iterating, in every
   * mode.
   */
  public void testIterator()
  {
    Table.Iterator iter;

    int    ii;
    Object val;

    // Only these modes guarantee the order that is compared against keys_for_sample_table.
    for (int mode : MODES_KEEPING_INSERTION_ORDER)
    {
      // Built from the plain mode number, so keys_for_sample_table is refreshed for this mode.
      Table table = makeSampleTable(mode, 0);

      // Table.iterator()
      //
      iter = table.iterator();
      // next returns the key, and getValue returns the value of that same entry.
      for (ii = 0; ii < size_sample_table && iter.hasNext(); ii++)
      {
        String key = iter.next();
        val = iter.getValue();
        assertEquals("" + mode + ": iterator() key    at " + ii, keys_for_sample_table[ii], key);
        assertEquals("" + mode + ": iterator() vallue at " + ii, table.get(key), val);
      }

      // Iterable
      //
      ii = 0;
      // A fresh iterator from the same table walks the same keys in the same order.
      Iterator iterator = table.iterator();
      while (iterator.hasNext())
      {
        String key = (String)iterator.next();
        val = table.get(key);
        assertEquals("" + mode + ": Iterable - key    at " + ii, keys_for_sample_table[ii], key);
        assertEquals("" + mode + ": Iterable - vallue at " + ii, table.get(key), val);

        ii++;
      }

      // reusing an iterator after reset()
      //
      iter.reset();
      // reset rewinds iter so it can be used again, here in its Iterable form in a for-each loop.
      ii = 0;
      for (String key : iter)
      {
        val = iter.getValue();
        assertEquals(mode + ": Table.iterator() key    at " + ii, keys_for_sample_table[ii], key);
        assertEquals(mode + ": Table.iterator() vallue at " + ii, table.get(key), val);
        ii++;
      }
    }

    // Iterator with remove operation
    //
    Table expResults = makeSampleTable(5, 0);

    // expResults, a mode 5 sample table, supplies the expected value for each key while the table
    // under test changes.
    for (TableMode mode : MODES)
    {
      Table table = makeSampleTable(mode);

      // step through all entries, and remove every other one
      String k;
      Object v;
      ii = 0;
      Iterator iterator = table.iterator();
      while (iterator.hasNext())
      {
        k = (String)iterator.next();
        v = table.get(k);

        assertEquals("" + mode + ": Iterable - value at key: " + k, expResults.get(k), v);

        // Removes the 1st, 3rd, 5th and later odd-numbered keys visited, through the table rather
        // than the iterator. The walk must still reach every remaining key without error.
        if ((ii++ % 2) == 0)
        {
          // The key must be gone right after its removal.
          table.remove(k);
          assertFalse("" + mode + ": Iterable - remove key: " + k, table.containsKey(k));
        }
      }
    }
  }

  /**
   * keys returns an Enumeration of the sample keys in the order the mode promises.
   */
  @SuppressWarnings("unchecked")
  public void testKeys()
  {
    String[] keys;

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        keys = keys_for_sample_table;

        Enumeration<String> enumKeys = table.keys();

        // sorted order, so sort our list
        if ( mode.ordered == SORT)
          Arrays.sort(keys);

        // The Enumeration is drained into an array with Collections.list before comparing.
        checkArrays(mode, true, keys, toArray(enumKeys), null, null);
      }
  }

  /**
   * keySet returns the sample keys in the order the mode promises.
   */
  @SuppressWarnings({"unchecked","rawtypes"})
  public void testKeySet()
  {
    String[] keys;

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        keys = keys_for_sample_table;

        // The set is read through its iterator and compared key by key.
        Set<String> col  = table.keySet();
        Iterator<String> iter = col.iterator();

        // special handling for sorted modes
        if ( mode.ordered == SORT)
          Arrays.sort(keys);
        checkArrays(mode, true, keys, toArray(iter), null, null);
      }
  }

  /**
   * Keys holding commas, parentheses, braces or equals signs must be parsed and written back so
   * that reparsing gives the same table.
   */
  public void testKeyWithSpecialCharacters()
  {
    String strTableWithTestKey = "{COLORMAP={_DEFAULT_=RED,TEST(X,LT,3)=YELLOW}}}";
    Table tableWithTestKey = new Table( strTableWithTestKey );

    // The commas inside TEST(X,LT,3) do not split the key, so COLORMAP has two keys.
    assertEquals( "Table with 'TEST(X,LT,3)' handles ','s properly", "_DEFAULT_,TEST(X,LT,3)", ((Table)tableWithTestKey.getKey("COLORMAP")).getKeyList() );

    // Flags 64 are passed to both the parse and the reparse of these keys with stray parentheses.
    Table parenKeysTbl = new Table("{he)(o=hello,1) keys={with ) or (=should,be=reserializable}}", 64 );
    String serializedTbl = parenKeysTbl.toString( );
    Table parenKeysTblCopy = new Table( serializedTbl, 64 );
    assertEquals( "Table with keys with '(' or ')' reserialize", parenKeysTbl,  parenKeysTblCopy );

    // A mode 3 table with flags 1048640, for keys that need quoting when written.
    Table curlyKeysTbl = new Table( 3, 1048640 );
    curlyKeysTbl.put( "my key with } {", "needs quoting" );
    Table innerCurlyKeysTbl = new Table( "{initial key=simple}", 1048640 );
    innerCurlyKeysTbl.put( "added key", curlyKeysTbl );
    String serializedTbl2 = innerCurlyKeysTbl.toString( );

    // The inner table whose key holds braces must come back under "added key", with its value
    // intact.
    Table innerCurlyKeysTblCpy = new Table( serializedTbl2, 1048640 );
    String curlyKeyValue = null;
    Object innerTable = innerCurlyKeysTblCpy.get( "added key" );
    if ( innerTable instanceof Table )
      {
      curlyKeyValue = String.valueOf( ((Table)innerTable).get("my key with } {") );
      }

    assertEquals( "Table with quoted keys with '{' or '}' reserializes", "needs quoting", curlyKeyValue );

    // The key holds equals signs and spaces. After reparsing, the assertion looks it up by the
    // text after the first colon.
    Table equalInKey = new Table( 3, 1048640 );
    Data vector = Data.fromString("(1,1,1)", 'D', null );
    equalInKey.put("D:1=0x1 = 1l", vector);
    String serializedEqualKey = equalInKey.toString();

    Table equalInKeyCpy = new Table( serializedEqualKey, 1048640 );
    Object cpyVector = equalInKeyCpy.get("1=0x1 = 1l");
    assertEquals( "Table with quoted keys with '=' reserializes", vector,cpyVector  );

    // This static setting changes how the same text is parsed, splitting it into different keys.
    Table.setDoNotAllowRandomParen( true );
    Table parenKeysTblReverted = new Table( serializedTbl, 64 );
    String revertedExpectedKeys = "he,(o=hello,1) keys";
    assertEquals( "Table with keys with '(' or ')' reserialize", revertedExpectedKeys,  parenKeysTblReverted.getKeyList() );
    // Must be reset here because the setting is global to Table and would otherwise change parsing
    // in later tests.
    Table.setDoNotAllowRandomParen( false );
  }

  /**
   * Copies an entry set into parallel key and value arrays in iteration order, then compares them
   * with the expected arrays.
   */
  private void checkArrays( TableMode tm
      , boolean ordered
      , Object[] eKeys, Object[] eVals
      , Set<Map.Entry<String,Object>> entrySet )
  {
    // Sized from the set; the loop calls next exactly that many times.
    final Object[] aKeys = new Object[entrySet.size()];
    final Object[] aVals = new Object[entrySet.size()];

    Map.Entry<String,Object> e;
    Iterator<Map.Entry<String,Object>> iter = entrySet.iterator();
    for ( int i = 0; i < aKeys.length; i ++ )
      {
        e = iter.next();
        aKeys[i] = e.getKey  ();
        aVals[i] = e.getValue();
      }

    checkArrays(tm, ordered, eKeys, aKeys, eVals, aVals);
  }

  /**
   * Asserts equal sizes, then compares in order when ordered is true and the mode's ordered value
   * is INSERT or SORT; otherwise it matches each actual element to an expected one. Either
   * expected array may be null, but not both. Keys drive the matching when present.
   */
  private void checkArrays( TableMode tm
                                 , boolean ordered
                                 , Object[] eKeys, Object[] aKeys
                                 , Object[] eVals, Object[] aVals )
  {
    // Takes the size from whichever expected array is present.
    final int eSize = eKeys != null ? eKeys.length : eVals.length;
    final int aSize = aKeys != null ? aKeys.length : aVals.length;

    assertEquals( "" + tm + ": actual size equals expected size", eSize, aSize );

    // For NONE modes, or when the caller passes ordered false, the set comparison below is used.
    if ( ordered && tm.ordered != NONE )
      {
        for ( int i = 0; i < eSize; i ++ )
          {
            if ( eKeys != null )
              assertEquals( "" + tm + ": found key " + aKeys[i] + " in correct order"  , eKeys[i], aKeys[i] );
            if ( eVals != null )
              assertEquals( "" + tm + ": found value " + aVals[i] + " in correct order", eVals[i], aVals[i] );
          }
      }
    else
      {
        // found marks expected slots already matched, so a duplicate in the actual data fails
        // instead of matching the same slot twice.
        boolean[] found  = new boolean[eSize];
        if ( eKeys != null )
          {
            for ( int i = 0; i < eSize; i ++ )
              {
                // Looks up the actual key among the expected keys; the actual value must then
                // equal the expected value at that same index.
                final int index = find( eKeys, aKeys[i] );
                assertTrue( "" + tm + ": found key " + aKeys[i], index >= 0 );
                assertTrue( "" + tm + ": unique entry for " + aKeys[i], !found[index] );
                found[index] = true;

                if ( eVals != null )
                  assertEquals( "" + tm + ": correct value for "  + aKeys[i], eVals[index], aVals[i] );
              }
          }
        else
          {
            // With no keys, values are matched as a set, as testValues requires.
            for ( int i = 0; i < eSize; i ++ )
              {
                final int index = find( eVals, aVals[i] );
                assertTrue( "" + tm + ": found value " + aVals[i], index >= 0 );
                assertTrue( "" + tm + ": unique entry for " + aVals[i], !found[index] );
                found[index] = true;
              }
          }
      }
  }

  /**
   * Linear search by equals that returns the first matching index, or -1. val must not be null.
   */
  private int find(Object[] array, Object val)
  {
    for (int i = 0; i < array.length; i++)
      if (val.equals(array[i]))
        return i;
    return -1;
  }

  /**
   * Drains an iterator into an array in iteration order.
   */
  private Object[] toArray(Iterator<?> iter)
  {
    ArrayList<Object> list = new ArrayList<>();
    while (iter.hasNext())
      list.add(iter.next());
    return list.toArray();
  }

  /**
   * Same for an Enumeration, using Collections.list.
   */
  private Object[] toArray(Enumeration<String> e)
  {
    return Collections.list(e).toArray();
  }

  public void testMatch()
  {
  }

  /**
   * Table.merge(t1, t2, false) replaces values key by key, including sub-tables; with true,
   * sub-tables are also merged key by key. The instance merge gives the same result as the flat
   * merge, whether the source is a Table, a KeyVector or a plain Keyable.
   */
  public void testMerge()
  {
    final String   A = "A", ABC = "ABC", B = "B", DEF = "DEF"
          , C = "C", GHI = "GHI";
    // Expected recursive result for the sub-table: A only in left, B and C overwritten by right's
    // TWO and THREE, and D only in right.
    final Table    leftSub  = new Table(), rightSub = new Table(), mergeSub = new Table();

    leftSub .put( "A", A );
    mergeSub.put( "A", A );

    leftSub .put( "B", B );
    rightSub.put( "B", TWO );
    mergeSub.put( "B", TWO );

    leftSub .put( "C", C );
    rightSub.put( "C", THREE );
    mergeSub.put( "C", THREE );

    rightSub.put( "D", FOUR );
    mergeSub.put( "D", FOUR );

    // left and right are the inputs; flat and merge are the expected flat and recursive results.
    // Right's values win, keys found on only one side are kept, and TABLE becomes rightSub or
    // mergeSub.
    final Table left, right, flat, merge;
    Table       t1, t2, f, m;

    left  = new Table();
    right = new Table();
    flat  = new Table();
    merge = new Table();

    left .put( "ZERO",  ZERO  );
    flat .put( "ZERO",  ZERO  );
    merge.put( "ZERO",  ZERO  );

    left .put( "ONE",   ONE   );
    right.put( "ONE",   ABC );
    flat .put( "ONE",   ABC );
    merge.put( "ONE",   ABC );

    left .put( "TWO",   TWO   );
    right.put( "TWO",   DEF );
    flat .put( "TWO",   DEF );
    merge.put( "TWO",   DEF );

    right.put( "THREE", GHI );
    flat .put( "THREE", GHI );
    merge.put( "THREE", GHI );

    left .put( "TABLE", leftSub  );
    right.put( "TABLE", rightSub );
    flat .put( "TABLE", rightSub );
    merge.put( "TABLE", mergeSub );

    // Holds right's entries so that merge can be tested with a KeyVector source.
    final KeyVector kv = new KeyVector();
    kv.merge( right );
    // Wraps the KeyVector in an anonymous Keyable, so merge sees only the three Keyable methods.
    final Keyable kb = new Keyable()
    {
      @Override
      public String[] getKeys()            { return kv.getKeys(); }
      @Override
      public Object   getKey(String key)   { return kv.getKey(key); }
      @Override
      public Object   setKey(String key, Object val) { return kv.setKey(key, val); }
    };

    // The tables here are copies of left and right, so the mode appears only in the messages.
    for (TableMode mode : MODES)
    {
      t1 = left.copy();
      t2 = right.copy();
      // The static merge returns a new table, and t1 and t2 must be left as they were.
      f = Table.merge(t1, t2, false);
      m = Table.merge(t1, t2, true);

      assertEquals("merge(Table,Table,boolean) t1 not changed (" + mode + ")", left, t1);
      assertEquals("merge(Table,Table,boolean) t2 not changed (" + mode + ")", right, t2);
      assertEquals("merge(Table,Table,boolean) flat merge (" + mode + ")", flat, f);
      assertEquals("merge(Table,Table,boolean) recursive merge (" + mode + ")", merge, m);

      // Each copy is merged in place from a different source type and must equal flat.
      Table tblTable = t1.copy();
      Table tblKeyVector = t1.copy();
      Table tblKeyable = t1.copy();

      tblTable.merge(t2);
      tblKeyVector.merge(kv);
      tblKeyable.merge(kb);

      assertEquals("merge(Keyable) with Table (" + mode + ")", flat, tblTable);
      assertEquals("merge(Keyable) with KeyVector (" + mode + ")", flat, tblKeyVector);
      assertEquals("merge(Keyable) with Keyable (" + mode + ")", flat, tblKeyable);
    }
  }

  public void testMore()
  {
  }

  public void testNext()
  {
  }

  /**
   * Checks put's return value and storage in every mode, null handling under different flags,
   * automatic creation of parent tables with AddRoot, and the Java class or Data type that numbers
   * are stored as under various flags.
   */
  public void testPut()
  {
    final String one = "one";
    final String two = "two";
    final String six = "six";
    final String ten = "ten";

    int expSize;
    Object prevOne, prevTwo, prevSix, prevTen;

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        // ONE and TWO already exist and only SIX and TEN are new, so the size grows by 2, to 23.
        expSize = table.getSize() + 2;

        // put returns the value it replaced, or null when the key was new.
        prevOne = table.put("ONE", "one");
        prevTwo = table.put("TWO", "two");
        prevSix = table.put("SIX", "six");
        prevTen = table.put("TEN", "ten");

        assertEquals( "Table size", expSize, table.size() );

        assertSame( mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ));
        assertSame( mode + ": getKey('ONE')", one, table.getKey("ONE"));
        assertSame( mode + ": getKey('TWO')",   two, table.getKey("TWO"  ));
        assertSame( mode + ": getKey('THREE')", THREE, table.getKey("THREE"));
        assertSame( mode + ": getKey('FOUR')",  FOUR, table.getKey("FOUR" ));

        assertSame( mode + ": getKey('SIX')", six, table.getKey("SIX"));
        assertSame( mode + ": getKey('TEN')", ten, table.getKey("TEN"));

        assertNull( mode + ": getKey('FIVE')", table.getKey("FIVE"));
        assertNull( mode + ": getKey('SEVEN')",   table.getKey("SEVEN" ));
        assertNull( mode + ": getKey('EIGHT')",   table.getKey("EIGHT" ));

        // The replaced values are the original ZERO-to-FOUR constants themselves.
        assertSame( mode + ": put('ONE') return previous value", ONE, prevOne );
        assertSame( mode + ": put('TWO') return previous value", TWO, prevTwo );
        assertNull( mode + ": put('SIX') return previous value", prevSix );
        assertNull( mode + ": put('TEN') return previous value", prevTen );

        // Two tables of the row's mode that differ only in flags, so any difference in null
        // handling comes from the flags.
        Table nullIsNULL  = new Table( mode.modeNum, 0      ); // null is stored as "NULL"
        Table nullIsError = new Table( mode.modeNum, 128 ); // throw exception if null value is put

        nullIsNULL .put( "ONE", ONE );
        nullIsError.put( "ONE", ONE );

        // normal values in Test
        nullIsNULL .put( "TWO",    TWO    );
        nullIsError.put( "TWO",    TWO    );

        // null is OK in default mode...
        nullIsNULL .put( "TEN",    null   );

        // Reaching the first assertTrue means no exception was thrown, and that assertion fails on
        // purpose.
        try
          {
            nullIsError.put( "TEN", null ); // Exception on flag behaviour, not mode behaviour
            assertTrue( mode + ": Insert of null with EXCEPTION_ON_NULL throws NullPointerException", false );
          }
        catch ( NullPointerException e )
          {
            assertTrue( mode + ": Insert of null with EXCEPTION_ON_NULL throws NullPointerException", true );
          }

        assertSame ( mode + ": getKey('ONE')", ONE, nullIsNULL.getKey("ONE"));
        assertSame ( mode + ": getKey('TWO')", TWO, nullIsNULL.getKey("TWO"));

        assertSame ( mode + ": getKey('ONE')", ONE, nullIsError.getKey("ONE"));
        assertSame ( mode + ": getKey('TWO')", TWO, nullIsError.getKey("TWO"));

        // The earlier null put is read back as the text "NULL" rather than null.
        assertEquals ( mode + ": getKey('TEN')", "NULL", nullIsNULL.getKey("TEN"));

        // Hashtable mode (3) and ConcurrentHashMap mode (11) are left out because those
        // collections reject null values.
        if ( mode.modeNum != 3 && mode.modeNum != 11 )
          {
            // With flags 32768, a null value is kept as a real null and its key is still listed.
            Table nullIsNull = new Table(mode.modeNum, 32768);
            nullIsNull.put("ONE", ONE);
            nullIsNull.put("TWO", TWO);
            String nullString = null;
            nullIsNull.put("NULLVALUE", nullString);
            assertTrue(mode + " entry with null value added", nullIsNull.keySet().contains("NULLVALUE"));
            assertEquals(mode + ": getKey('NULLVALUE')" + nullIsNull, nullString, nullIsNull.getKey("NULLVALUE"));

            // now test out the toTextFile() and fromTextFile() with nulls
            TextFile tf = new TextFile(getMidas(), "ram:table_with_null.tbl");
            // The null value is written to the text file named ram:table_with_null.tbl and read
            // back as the text "null" rather than as null.
            nullIsNull.toTextFile(tf);
            Table copyNull = new Table(mode.modeNum, 32768);
            copyNull.fromTextFile(tf);
            assertEquals(mode + ": getKey('NULLVALUE')" + copyNull, "null", copyNull.getKey("NULLVALUE"));
          } else {
              try
                {
                  Table nullNPE = new Table(mode.modeNum, 32768);
                  nullNPE.put("NULLVALUE", null);
                  fail("Inserting null value results in NPE with Table Mode " + mode);
                }
              catch (NullPointerException e)
                {
                  // expected
                }
          }
      }

    final String value  = "Hello World!";
    final String value2 = "Hi Earth";
    final Table tblNoAddRoot = new Table();
    final Table tblAddRoot   = new Table();
    // AddRoot sets bit 0x20 of the flags, as the next two assertions check.
    tblAddRoot.setFlags( "+AddRoot" );

    assertEquals( "tblNoAddRoot has AddRoot set", false, (tblNoAddRoot.getFlagsInt() & 0x20) != 0 );
    assertEquals( "tblAddRoot   has AddRoot set", true,  (tblAddRoot  .getFlagsInt() & 0x20) != 0 );

    // Without AddRoot, putting A.B.C when A does not exist throws a RuntimeException.
    try
      {
        tblNoAddRoot.put( "A.B.C", value );
        assertEquals( "tblNoAddRoot put of A.B.C fails", true, false );
      }
    catch ( RuntimeException e )
      {
        assertEquals( "tblNoAddRoot put of A.B.C fails", true, true );
      }

    try
      {
        tblNoAddRoot.put( "X.Y.Z", value2 );
        assertEquals( "tblNoAddRoot put of X.Y.Z fails", true, false );
      }
    catch ( RuntimeException e )
      {
        assertEquals( "tblNoAddRoot put of X.Y.Z fails", true, true );
      }

    // With AddRoot, A and A.B are created as needed, and no exception is expected.
    try
      {
        tblAddRoot.put( "A.B.C", value  );
        assertEquals( "tblAddRoot put of A.B.C fails", false, false );
      }
    catch ( RuntimeException e )
      {
        assertEquals( "tblAddRoot put of A.B.C fails", false, true );
      }

    try
      {
        tblAddRoot.put( "X.Y.Z", value2 );
        assertEquals( "tblAddRoot put of X.Y.Z fails", false, false );
      }
    catch ( RuntimeException e )
      {
        assertEquals( "tblAddRoot put of X.Y.Z fails", false, true );
      }

    // Get values of type Object for now to test if we've got Tables and properly handle '.'s too
    Object objA = tblAddRoot  .get( "A"     );
    // The created parents are Tables, and the leaf is the String that was put.
    assertEquals( "tblAddRoot get of A     is Table" , true, objA instanceof Table );

    Object objB = tblAddRoot  .get( "A.B"   );
    assertEquals( "tblAddRoot get of A.B   is Table" , true, objB instanceof Table );

    Object objC = tblAddRoot  .get( "A.B.C" );
    assertEquals( "tblAddRoot get of A.B.C is String", true, objC instanceof String );

    Object objX = tblAddRoot  .get( "X"     );
    assertEquals( "tblAddRoot get of X     is Table" , true, objX instanceof Table );

    Object objY = tblAddRoot  .get( "X.Y"   );
    assertEquals( "tblAddRoot get of X.Y   is Table" , true, objY instanceof Table );

    Object objZ = tblAddRoot  .get( "X.Y.Z" );
    assertEquals( "tblAddRoot get of X.Y.Z is String", true, objZ instanceof String );

    Object objTbl = tblAddRoot  ;
    assertEquals( "tblAddRoot get of A.B.C, X.Y.Z is Table", true, objTbl instanceof Table );

    // sub-tables created by AddRoot get the mode and flags of the root
    //
    Table tblA = (Table) objA;
    Table tblB = (Table) objB;

    // Each created parent takes the root's mode and flags.
    assertEquals( "tblAddRoot get of A     has proper type" , tblAddRoot .getMode(), tblA.getMode() );
    assertEquals( "tblAddRoot get of A     has proper flags", tblAddRoot .getFlags(), tblA.getFlags() );
    assertEquals( "tblAddRoot get of A.B   has proper type" , tblAddRoot .getMode(), tblB.getMode() );
    assertEquals( "tblAddRoot get of A.B   has proper flags", tblAddRoot .getFlags(), tblB.getFlags() );
    assertEquals( "tblAddRoot get of A.B.C has proper value", value, objC );

    Table tblX = (Table) objX;
    Table tblY = (Table) objY;

    assertEquals( "tblAddRoot get of X     has proper type" , tblAddRoot .getMode(), tblX.getMode() );
    assertEquals( "tblAddRoot get of X     has proper flags", tblAddRoot .getFlags(), tblX.getFlags() );
    assertEquals( "tblAddRoot get of X.Y   has proper type" , tblAddRoot .getMode(), tblY.getMode() );
    assertEquals( "tblAddRoot get of X.Y   has proper flags", tblAddRoot .getFlags(), tblY.getFlags() );

    assertEquals( "tblAddRoot get of X.Y.Z has proper value", value2, objZ );



    // Testing default flags with numeric types

    // Backup our original defaults and set the default flags to 0
    final int prevFlags = Table.getDefaultFlagsInt();
    // Default flags 0 make a new table convert every number it is given into Data. prevFlags is
    // restored at the end.
    Table.setDefaultFlags( 0 );

    Table defTable  = new Table();
    // with flags 0 numeric values are converted to Data; the last key letter is the expected Data type
    defTable.put( "DATA_D", 1D);
    defTable.put( "DATA_F", 2F);
    defTable.put( "DATA_X", 3L);
    defTable.put( "DATA_L", 4);
    defTable.put( "DATA_I", (short)5);
    defTable.put( "DATA_B",  (byte)6);
    // A Data value is stored as it is and keeps its type L.
    defTable.put( "DATA__L", new Data(7));

    // Checks each value's class and Data type against the last letter of its key.
    checkValuesAreExpectedClassAndType( defTable );

    // With KeepJavaNumericType numeric values stay Java numbers
    Table numTable  = new Table();
    // KeepJavaNumericType keeps boxed Java types. The lowercase last letter of each key names the
    // expected class, while NUM__L stays Data of type L.
    numTable.setFlags( "+KeepJavaNumericType|+CaseSensitive" );
    numTable.put( "NUM_d", 1D);
    numTable.put( "NUM_f", 2F);
    numTable.put( "NUM_x", 3L);
    numTable.put( "NUM_l", 4);
    numTable.put( "NUM_i", (short)5);
    numTable.put( "NUM_b", (byte)6);
    numTable.put( "NUM__L", new Data(7));

    checkValuesAreExpectedClassAndType( numTable );

    // With only CaseSensitive in the defaults, reparsing numTable's text must still give Java
    // classes. toString writes type prefixes such as d: and x:, and the parser reads them back.
    Table.setDefaultFlags( "+CaseSensitive" );
    Table DefaultCopy = new Table( numTable.toString() );
    checkValuesAreExpectedClassAndType( DefaultCopy );

    // The reparsed table must equal the original.
    assertEquals( "Table with Java Numbers can be check for equality with reserialized", numTable, DefaultCopy );

    // Repeats the check after adding KeepJavaNumericType to the defaults.
    Table.setDefaultFlags( "+KeepJavaNumericType" );
    Table copyNumTable = new Table( numTable.toString() );
    checkValuesAreExpectedClassAndType( copyNumTable );

    assertEquals( "Table with Java Numbers can be check for equality with reserialized", numTable, copyNumTable );

    // restore our original defaults
    Table.setDefaultFlags( prevFlags );
    // Checks how numbers are stored under the Midas option
    // FavorJavaBehaviorOverTraditionalMidasBehavior.
    putJavaObjectsTest();
  }

  /**
   * Check that Table.modifyKeys() replaces parts of the keys in nested tables
   */
  public void testModifyKeys()
  {

    // modifyKeys replaces text in every key of the table and of its nested tables. The first
    // argument is a pattern, as the escaped dot below shows.
    String expected;

    // Parsed from text, so numeric values such as 1.1 are stored as Data and print as D:1.1.
    Table underscoreTbl = new Table("{FIRST_SECOND={THIRD_FOURTH={ONE_ONE=1.1,GREETING=HELLO}},FIRST=1ST,SECOND=2ND,FIFTH=5TH,FIFTH_SIXTH={FIFTH_SIXTH={SIX_SIX=6.6,GREETING=HI}},RELEASE_SERIES={SERIES_NUMBER=4.0.1,TYPE=STABLE}}");
    // Turns each underscore into a dot, after which getx finds FIRST.SECOND as a single key.
    underscoreTbl.modifyKeys( "_", "." );
    expected = "{THIRD.FOURTH={ONE.ONE=D:1.1,GREETING=\"HELLO\"}}";
    assertEquals( "Table.restoreDotsInKeys FIRST.SECOND table from underscores", expected, underscoreTbl.getx( "FIRST.SECOND" ).toString() );
    expected = "5TH";
    assertEquals( "Table.restoreDotsInKeys FIFTH table from underscores", expected, underscoreTbl.getx( "FIFTH" ).toString() );
    expected = "{FIFTH.SIXTH={SIX.SIX=D:6.6,GREETING=\"HI\"}}";
    assertEquals( "Table.restoreDotsInKeys FIFTH.SIXTH table from underscores", expected, underscoreTbl.getx( "FIFTH.SIXTH" ).toString() );
    
    // Same data, with <DOT> in place of the underscores.
    Table dotBracketTbl = new Table("{FIRST<DOT>SECOND={THIRD<DOT>FOURTH={ONE<DOT>ONE=1.1,GREETING=HELLO}},FIRST=1ST,SECOND=2ND,FIFTH=5TH,FIFTH<DOT>SIXTH={FIFTH<DOT>SIXTH={SIX<DOT>SIX=6.6,GREETING=HI}},RELEASE<DOT>SERIES={SERIES<DOT>NUMBER=4.0.1,TYPE=STABLE}}");
    dotBracketTbl.modifyKeys( "<DOT>", "." );
    expected = "{THIRD.FOURTH={ONE.ONE=D:1.1,GREETING=\"HELLO\"}}";
    assertEquals( "Table.restoreDotsInKeys from <DOT>", expected, dotBracketTbl.getx( "FIRST.SECOND" ).toString() );
    expected = "5TH";
    assertEquals( "Table.restoreDotsInKeys FIFTH table from <DOT>", expected, dotBracketTbl.getx( "FIFTH" ).toString() );
    expected = "{FIFTH.SIXTH={SIX.SIX=D:6.6,GREETING=\"HI\"}}";
    assertEquals( "Table.restoreDotsInKeys FIFTH.SIXTH table from <DOT>", expected, dotBracketTbl.getx( "FIFTH.SIXTH" ).toString() );

    // replace dots in keys of tables that allow dots in keys
    Table dotKeyToUnderscoreTbl = makeDotKeyTable();
    // The pattern \. matches only a literal dot, whereas a bare dot would match every character.
    dotKeyToUnderscoreTbl.modifyKeys( "\\.", "_" );
    // Values put as Double by makeDotKeyTable print without a type prefix, unlike the parsed D:1.1
    // above.
    expected = "{THIRD_FOURTH={ONE_ONE=1.1,GREETING=\"HELLO\"}}";
    assertEquals( "Table.replaceDotsInKeys FIRST_SECOND table", expected, dotKeyToUnderscoreTbl.getx( "FIRST_SECOND" ).toString() );
    expected = "5TH";
    assertEquals( "Table.replaceDotsInKeys FIFTH table", expected, dotKeyToUnderscoreTbl.getx( "FIFTH" ).toString() );
    expected = "{FIFTH_SIXTH={SIX_SIX=6.6,GREETING=\"HI\"}}";
    assertEquals( "Table.replaceDotsInKeys FIFTH_SIXTH table", expected, dotKeyToUnderscoreTbl.getx( "FIFTH_SIXTH" ).toString() );

    // now from dots to dot brackets
    Table dotKeyToDotBracketTbl = makeDotKeyTable();
    // Dots are replaced by the text <DOT>.
    dotKeyToDotBracketTbl.modifyKeys( "\\.", "<DOT>" );
    expected = "{THIRD<DOT>FOURTH={ONE<DOT>ONE=1.1,GREETING=\"HELLO\"}}";
    assertEquals( "Table.replaceDotsInKeys FIRST<DOT>SECOND table", expected, dotKeyToDotBracketTbl.getx( "FIRST<DOT>SECOND" ).toString() );
    expected = "5TH";
    assertEquals( "Table.replaceDotsInKeys FIFTH table", expected, dotKeyToDotBracketTbl.getx( "FIFTH" ).toString() );
    expected = "{FIFTH<DOT>SIXTH={SIX<DOT>SIX=6.6,GREETING=\"HI\"}}";
    assertEquals( "Table.replaceDotsInKeys FIFTH<DOT>SIXTH table", expected, dotKeyToDotBracketTbl.getx( "FIFTH<DOT>SIXTH" ).toString() );

  }

  // Table with the AllowDotsInKeys flag (2097152) and dotted keys at several levels
  private Table makeDotKeyTable()
  {
    // Every table gets flag 2097152 before its putx calls, so each level keeps dotted keys
    // literal. Nested tables are built from the inside out before being put into their parents.
    Table dotKeyTbl = new Table();
    dotKeyTbl.setFlags(2097152);
    Table firstSecond = new Table();
    firstSecond.setFlags(2097152);
    Table thirdFourth = new Table();
    thirdFourth.setFlags(2097152);
    thirdFourth.putx("ONE.ONE", Double.valueOf(1.1));
    thirdFourth.putx("GREETING", "HELLO");
    firstSecond.putx("THIRD.FOURTH", thirdFourth);
    dotKeyTbl.putx("FIRST.SECOND", firstSecond);
    dotKeyTbl.putx("FIRST", "1ST");
    dotKeyTbl.putx("SECOND", "2ND");
    dotKeyTbl.putx("FIFTH", "5TH");
    Table fifthSixthOuter = new Table();
    fifthSixthOuter.setFlags(2097152);
    Table fifthSixthInner = new Table();
    fifthSixthInner.setFlags(2097152);
    fifthSixthInner.putx("SIX.SIX", Double.valueOf(6.6));
    fifthSixthInner.putx("GREETING", "HI");
    fifthSixthOuter.putx("FIFTH.SIXTH", fifthSixthInner);
    // A dotted key can also hold a table whose keys are dotted again, two levels down.
    dotKeyTbl.putx("FIFTH.SIXTH", fifthSixthOuter);
    Table releaseSeries = new Table();
    releaseSeries.setFlags(2097152);
    releaseSeries.putx("SERIES.NUMBER", "4.0.1");
    releaseSeries.putx("TYPE", "STABLE");
    dotKeyTbl.putx("RELEASE.SERIES", releaseSeries);
    return dotKeyTbl;
  }

  /**
   * With the Midas option FavorJavaBehaviorOverTraditionalMidasBehavior off, a default table
   * stores numbers of every primitive type as Data; with it on, it stores the boxed Java type. The
   * option is put back at the end.
   */
  private void putJavaObjectsTest()
  {

    // Local copy of the options, restored at the end of this method. It hides the field of the
    // same name.
    String currentOptions = getMidas().io.getOptions();
    // A leading minus turns the option off.
    getMidas().io.setOptions("-FavorJavaBehaviorOverTraditionalMidasBehavior");

    // Table all have traditional Midas behavior here
    Table tbl = new Table();

    final String temp = "Test";

    // some limit values, and some negative values as well
    double[] dbls = { 1.1d, 2.2d, 3.3d, 4.4d };
    float[]  floats = { 1.0001f, 2.0f, 3.000002f, 4.00001f };
    int[]    ints = { 10000, 200_000,  300_000, 400_000 };

    // Includes both long limits and values beyond the int range.
    long[]   longs = { Long.MAX_VALUE, Long.MIN_VALUE, 9_999_999_999_999_999l, -9_999_999_999_999_999l };

    short[]  shorts = { 1, 2, 3, 4 };

    // Each byte of "Test" is put under the one-character key made from it, so keys T, e, s and t
    // hold byte values.
    byte[] testStringAsBytes = temp.getBytes();

    for ( byte b : testStringAsBytes)
    {
      tbl.put( String.valueOf( (char) b), b);
    }

    // byte inserts are stored as Data
    for ( char letter : temp.toCharArray() )
    {
      assertEquals( "The object should be an instance of Data.class", Data.class, tbl.get( String.valueOf( letter ) ).getClass() );
    }

    for ( int i = 0; i <dbls.length; i++ )
    {
      tbl.put( "dbls" + i, dbls[i] );
      assertEquals( "The object should be an instance of Data.class", Data.class, tbl.get( "dbls" + i).getClass() );
      // Must equal a Data built from the same primitive value.
      assertEquals( "The data object should be equal", new Data( dbls[i] ), tbl.get( "dbls" + i ) );
    }

    for ( int i = 0; i < floats.length; i++ )
    {
      tbl.put( "floats" + i, floats[i] );
      assertEquals( "The object should be an instance of Data.class", Data.class, tbl.get( "floats" + i ).getClass() );
      assertEquals( "The data object should be equal", new Data( floats[i] ), tbl.get( "floats" + i ) );
    }

    for ( int i = 0; i < ints.length; i++ )
    {
      tbl.put( "ints" + i, ints[i] );
      assertEquals( "The object should be an instance of Data.class", Data.class, tbl.get( "ints" + i ).getClass() );
      assertEquals( "The data object should be equal", new Data( ints[i] ), tbl.get( "ints" + i ) );
    }

    for ( int i = 0; i < longs.length; i++ )
    {
      tbl.put( "longs" + i, longs[i] );
      assertEquals( "The object should be an instance of Data.class", Data.class, tbl.get( "longs" + i ).getClass() );
      assertEquals( "The data object should be equal", new Data( longs[i] ), tbl.get( "longs" + i ) );
    }

    for ( int i = 0; i < shorts.length; i++ )
    {
      tbl.put( "shorts" + i, shorts[i] );
      assertEquals( "The object shoujld be an instance of Data.class", Data.class, tbl.get( "shorts" + i ).getClass() );
      assertEquals( "The data object should be equal", new Data( shorts[i] ), tbl.get( "shorts" + i ) );
    }

    Midas M = Shell.getMidasContext();
    // Returns before the Java-behavior half when running under a Gradle build. The options are
    // then restored by tearDown rather than at the end of this method.
    if ( Shell.isGradleBuild() )
    {
      M.warning("nxm.sys.junit.lib.ArgsTest skipping testGetD() because fails in Gradle build");
      return;
    }
    // Now run tests again, but with Java Behaviour, storing as Java objects

    getMidas().io.setOptions("+FavorJavaBehaviorOverTraditionalMidasBehavior");
    // A new table, built after the option changed, so it uses the Java behavior.
    tbl = new Table();

    for ( byte b : testStringAsBytes)
    {
      tbl.put( String.valueOf( (char) b), b);
    }

    // byte inserts are stored as Byte
    for ( char letter : temp.toCharArray() )
    {
      // Bytes now stay Byte objects.
      assertEquals( "The class should an instance of Byte.class", Byte.class, tbl.get( String.valueOf( letter )).getClass() );
    }

    for ( int i = 0; i <dbls.length; i++ )
    {
      tbl.put( "dbl" + i, dbls[i] );
      assertEquals( "The object should be an instance of Double.class", Double.class, tbl.get( "dbl" + i ).getClass() );
      assertEquals( "The value should be equal to what was inserted", Double.valueOf(dbls[i]), tbl.get( "dbl" + i ) );
    }

    for ( int i = 0; i < floats.length; i++ )
    {
      tbl.put( "floats" + i, floats[i] );
      assertEquals( "The object should be an instance of Float.class", Float.class, tbl.get( "floats" + i ).getClass() );
      assertEquals( "The value should be equal to what was inserted", Float.valueOf( floats[i] ), tbl.get( "floats" + i ) );
    }

    for ( int i = 0; i < ints.length; i++ )
    {
      tbl.put( "ints" + i, ints[i] );
      assertEquals( "The object should be an instance of Integer.class", Integer.class, tbl.get( "ints" + i ).getClass() );
      assertEquals( "The value should be equal to what was inserted", Integer.valueOf(ints[i]), tbl.get( "ints" + i ) );
    }

    for ( int i = 0; i < longs.length; i++ )
    {
      tbl.put( "longs" + i, longs[i] );
      assertEquals( "The object should be an instance of Long.class", Long.class, tbl.get( "longs" + i ).getClass() );
      assertEquals( "The value should be equal to what was inserted", Long.valueOf(longs[i]), tbl.get( "longs" + i ) );
    }

    for ( int i = 0; i < shorts.length; i++ )
    {
      tbl.put( "shorts" + i, shorts[i] );
      assertEquals( "The object shoujld be an instance of Short.class", Short.class, tbl.get( "shorts" + i ).getClass() );
      assertEquals( "The value should be equal to what was inserted", Short.valueOf(shorts[i]), tbl.get( "shorts" + i ) );
    }

    // restore the original options
    getMidas().io.setOptions(currentOptions);
  }

  // the last letter of each key tells the expected class (lower case) or Data type (upper case)
  private static void checkValuesAreExpectedClassAndType( Table tbl )
  {
    // The last letter of each key gives the expected stored class. Lowercase l, i, b, f, d and x
    // give Integer, Short, Byte, Float, Double and Long. Any other letter means Data, whose format
    // type letter must equal that letter.
    Iterator iterator = tbl.iterator();
    while ( iterator.hasNext() )
      {
        String key = (String)iterator.next();
        // For DATA_D the letter is D, so the value must be Data of type D; for NUM_x it is x, so
        // the value must be a Long.
        char expType = key.charAt(key.length() - 1);

        // Data is the default for every letter the switch does not list.
        Class<?> expClass = Data.class;
        switch (expType)
          {
          case 'l': expClass = Integer.class; break;
          case 'i': expClass = Short  .class; break;
          case 'b': expClass = Byte   .class; break;
          case 'f': expClass = Float  .class; break;
          case 'd': expClass = Double .class; break;
          case 'x': expClass = Long  .class; break;
          default: break;
          }

        assertEquals( "Table value is of expected Class:" + key, expClass, tbl.get(key).getClass()  );

        if ( expClass.equals( Data.class ) )
          {
            // Make sure whatever Data we have in the values has the correct type...
            Data dataValue = (Data) tbl.get( key );
            assertEquals( "Data value in Table has expected type for key:" + key, expType, dataValue.getFormatTypeChar() );
          }
      }
  }

  /**
   * putAll from a Table or a Hashtable adds every entry, after which the target equals the source.
   */
  public void testPutAll()
  {
    for (TableMode mode : MODES)
      {
        Table       t0 = makeSampleTable(mode);
        Table       t1 = makeSampleTable(mode);
        Table       t4 = makeSampleTable(mode);
        Hashtable<String, Object> ht = new Hashtable<>();

        // t4 gets the sample pairs again plus FOUR_HUNDRED_FOUR, so t0 and t1 end up with that key
        // too.
        insertSampleTestData( t4, ht );

        t0.putAll(        t4 );
        t1.putAll(        ht );

        assertTrue( "" + mode + ": t0.equals(t4)", t0.equals(t4) );
        assertTrue( "" + mode + ": t1.equals(ht)", t1.equals(ht) );
      }
  }

  public void testPutx()
  {
    /* Not Implemented Yet (see nxm.sys.lib.Table#putx(String,Object)) */
  }

  public void testReadExternal()
  {
    /* Not Implemented Yet (see nxm.sys.lib.Table#readExternal(ObjectInput)) */
  }

  /**
   * On a read-only table, put, remove and clear change nothing, while the variants given flag 16
   * (Force) do make the change.
   */
  public void testReadOnlyTable()
  {
    Table readOnlyTable = makeReadOnlyTable();

    int size = readOnlyTable.size();

    // Precondition
    //
    assertTrue( "ReadOnly Table - precond: should contain KEY=TESTKEY", readOnlyTable.containsKey("TESTKEY") );
    assertFalse("ReadOnly Table - precond: should not contain KEY=NEWKEY", readOnlyTable.containsKey("NEWKEY") );

    info("!!!!! It is ok to see several warning below for Table read only unit tests... !!!!!");

    // Ignored, so the key must still be missing.
    readOnlyTable.put("NEWKEY", "NEWVALUE");
    assertFalse("ReadOnly Table - put('NEWKEY')", readOnlyTable.containsKey("NEWKEY") );

    // Ignored, so TESTKEY must remain.
    readOnlyTable.remove("TESTKEY");
    assertTrue( "ReadOnly Table - remove('TESTKEY')", readOnlyTable.containsKey("TESTKEY") );

    // Ignored, so the size is unchanged.
    readOnlyTable.clear();
    assertEquals("ReadOnly Table - clear()", size, readOnlyTable.size() );

    // 16 = Force flag
    readOnlyTable.putx("NEWKEY", "NEWVALUE", 16);
    // Force let putx store the key despite the read-only flag.
    assertTrue( "ReadOnly Table - put('NEWKEY',FORCE)", readOnlyTable.containsKey("NEWKEY") );
    readOnlyTable.remove("TESTKEY", 16);
    assertFalse("ReadOnly Table - remove('TESTKEY',FORCE)", readOnlyTable.containsKey("TESTKEY") );

    // clear with Force empties the table.
    readOnlyTable.clear(16);
    assertEquals("ReadOnly Table - clear(FORCE)", 0, readOnlyTable.size() );
  }

  /**
   * remove deletes present keys and returns the removed value, or null. In all modes but
   * KeyVector, it can also empty a table during an enumeration/more/next walk.
   */
  public void testRemove()
  {
    int expSize;

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);

        // ONE and TWO exist while SIX and TEN do not, so only two entries go.
        expSize = table.size() - 2;
        table.remove("ONE");
        table.remove("TWO");
        table.remove("SIX");
        table.remove("TEN");
        assertEquals( "Table size", expSize, table.size() );

        assertEquals( "" + mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ) );
        assertEquals( "" + mode + ": getKey('ONE')" ,   null, table.getKey("ONE"  ) );
        assertEquals( "" + mode + ": getKey('TWO')" ,   null,   table.getKey("TWO" ) );
        assertEquals( "" + mode + ": getKey('THREE')", THREE, table.getKey("THREE") );
        assertEquals( "" + mode + ": getKey('FOUR')",  FOUR,  table.getKey("FOUR" ) );

        assertEquals( "" + mode + ": getKey('SIX')",   null,  table.getKey("SIX") );
        assertEquals( "" + mode + ": getKey('TEN')",   null,  table.getKey("TEN") );
      }

    for (TableMode mode : MODES)
      {
        Table table = makeSampleTable(mode);
        expSize = table.size() - 2;

        Object oneVal = table.remove("ONE"); assertEquals("" + mode + ": remove('ONE')", ONE, oneVal);
        Object twoVal = table.remove("TWO"); assertEquals("" + mode + ": remove('TWO')", TWO, twoVal);
        // The cast to Object selects the remove(Object) form, which returns null for a missing
        // key.
        assertEquals("" + mode + ": remove('SIX')", null, table.remove((Object)"SIX"));
        assertEquals("" + mode + ": remove('TEN')", null, table.remove((Object)"TEN"));

        assertEquals("" + mode + ": Table size", expSize, table.size() );

        assertEquals("" + mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ) );
        assertEquals("" + mode + ": getKey('ONE')" ,   null, table.getKey("ONE"  ) );
        assertEquals("" + mode + ": getKey('TWO')" ,   null,   table.getKey("TWO" ) );
        assertEquals("" + mode + ": getKey('THREE')", THREE, table.getKey("THREE") );
        assertEquals("" + mode + ": getKey('FOUR')",  FOUR,  table.getKey("FOUR" ) );
        assertEquals("" + mode + ": getKey('SIX')",   null,  table.getKey("SIX") );
        assertEquals("" + mode + ": getKey('TEN')",   null,  table.getKey("TEN") );
      }

    for ( TableMode mode : MODES )
      {
        Table tbl = makeSampleTable(mode);
        // enumeration starts a walk; more reports whether another key remains, and next returns
        // it.
        tbl.enumeration();
        while ( tbl.more() )
          {
            String key = tbl.next();
            tbl.remove( key );
          }
        // In KeyVector mode the table is not expected to be empty afterwards, so only a warning is
        // issued.
        if ( tbl.getModeInt() == 2 )
          {
            // known issue for KeyVector mode
            warn("SKIPPING " + mode +  ": Table (enumeration->more->next->remove) KNOWN ISSUE: size=" + tbl.size() + " expect size=0");
          }
        else
          {
            assertEquals("" + mode +  ": Table (enumeration->more->next->remove) size", 0, tbl.size() );
          }
      }

  }

  /**
   * A Table.Listener added with addListener sees putx calls. Returning true from putAction keeps
   * the entry out of the table, and false lets it in. After removeListener, puts go straight to
   * the table.
   */
  public void testRemoveListener()
  {
    final Table tbl = new Table();

    // Both callbacks assert haveListener, so a callback made after removal would fail the test.
    Table.Listener listener = new Table.Listener()
    {
      private String testput = null;
      private String testget = null;

      @Override
      public boolean putAction(String key, Object value)
      {
        testput = "putAction() called on key=" + key + " value=" + value;
        assertTrue( "testRemoveListener: Table Listener expected. " + testput + " ", haveListener );
        // Only this key is swallowed by the listener.
        if ( key.equalsIgnoreCase("test_has_table_listener") )
        {
          return true; // don't add the key/value anywhere
        }
        return false; // add the key/value where it belongs...
      }

      @Override
      public boolean getAction(String key, Object value)
      {
        testget = "getAction() called on key= " + key + " value= " + value;
        assertTrue( "testRemoveListener: Table Listener expected. " + testput + " ", haveListener );
        // testget is never empty here, so getAction always returns true.
        return !testget.isEmpty();
      }
    };

    tbl.addListener(listener);

    // Set after addListener and before the first put, so the callbacks find it true.
    this.haveListener = true;

    final String key0 = "test_has_table_listener";
    final String val0 = "this_listener";
    tbl.putx(key0, val0);
    tbl.get(key0);

    // The listener returned true for this key, so nothing was stored.
    assertNull( "testRemoveListener: expected Table Listener to NOT add key/value pair. ", tbl.getKey(key0) );

    final String key1 = "test_false_return";
    final String val1 = "value_added";
    tbl.putx(key1, val1);

    // putAction returned false, so the entry was stored.
    assertNotNull( "testRemoveListener: expected Table Listener to add key/value pair. ", tbl.getKey(key1) );

    // haveListener is cleared right after removal, so any later callback would fail its assertion.
    tbl.removeListener(listener);
    this.haveListener = false;

    final String key2 = "test_no_table_listener";
    final String val2 = "no_listener";
    tbl.putx(key2, val2);

    assertNotNull( "testRemoveListener: expected Table Listener to add key/value pair. ", tbl.getKey(key2) );

    tbl.get( key2 );
  }

  /**
   * rename moves a value to a new key. Renaming a missing key changes nothing, and the size stays
   * at five.
   */
  public void testRename()
  {
    final String[] names = {"ZERO", "ONE", "TWO", "THREE", "FOUR"};
    final Object[] values = {ZERO, ONE, TWO, THREE, FOUR};
    final String[] keys = {"ZERO", "UNO", "TWO", "THREE", "IV"};
    for (TableMode mode : MODES)
      {
        final Table table = makeSimpleSampleTable(mode, 0);
        // Puts the same five pairs again over the ones already there, leaving five entries.
        for (int j = 0; j < names.length; j++)
          table.put(names[j], values[j]);
        table.rename("ONE", "UNO");     // old-key found, new-key not found
        table.rename("FOUR", "4");      // old-key found, new-key not found
        // Renames the key created by the previous call, so FOUR's value ends up under IV.
        table.rename("4", "IV");        // old-key from the previous rename
        // ERR does not exist, so no key OK is created.
        table.rename("ERR", "OK");      // old-key not found, new-key not found
        // Values are checked under their new names: UNO holds ONE and IV holds FOUR.
        assertEquals("" + mode + ": Table.rename: table size", names.length, table.size());
        for (int j = 0; j < keys.length; j++)
          assertEquals("" + mode + ": Table.rename: value of " + keys[j], values[j], table.getKey(keys[j]));
      }
  }

  /**
   * With ADD set, setKey on an existing key adds another entry instead of replacing it.
   */
  public void testSetFlags()
  {
    int  expSize;
    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        table.setFlags("+ADD");
        // Two setKey calls for ONE, which already exists, add two entries: 21 + 2 = 23.
        expSize  = table.size()+2;
        table.setKey( "ONE", "value1" );
        table.setKey( "ONE" , "value2" );

        assertEquals("Table size after adding duplicate keys ", expSize, table.size() );
      }

    // setFlags rejects contradictory null flags, just as setDefaultFlags does.
    try
      {
        final Table table = new Table();
        table.setFlags("ExceptionOnNull|PermitNull");
        fail("Table.setFlags should not allow contradictory null related flags");
      }
    catch (IllegalArgumentException e) { }
  }

  /**
   * setKey replaces existing values and adds new keys, as put does, so the size grows by 2 for SIX
   * and TEN.
   */
  public void testSetKey()
  {
    final String one = "one";
    final String two = "two";
    final String six = "six";
    final String ten = "ten";

    int expSize;

    for ( TableMode mode : MODES )
      {
        Table table = makeSampleTable(mode);
        expSize = table.size() + 2;

        table.setKey("ONE", one);
        table.setKey("TWO", two);
        table.setKey("SIX", six);
        table.setKey("TEN", ten);
        assertEquals("Table size", expSize, table.size() );
        assertSame( "" + mode + ": getKey('ZERO')",  ZERO, table.getKey("ZERO" ));
        assertSame( "" + mode + ": getKey('ONE')" ,  one,   table.getKey("ONE"  ));
        assertSame( "" + mode + ": getKey('TWO')" ,  two,   table.getKey("TWO"  ));
        assertSame( "" + mode + ": getKey('THREE')", THREE, table.getKey("THREE"));
        assertSame( "" + mode + ": getKey('FOUR')",  FOUR,  table.getKey("FOUR" ));
        assertSame( "" + mode + ": getKey('SIX')", six, table.getKey("SIX"));
        assertSame( "" + mode + ": getKey('TEN')", ten, table.getKey("TEN"));
        assertNull( "" + mode + ": getKey('FIVE')", table.getKey("FIVE"));
        assertNull( "" + mode + ": getKey('SEVEN')", table.getKey("SEVEN") );
        assertNull( "" + mode + ": getKey('EIGHT')", table.getKey("EIGHT") );
      }
  }

  /**
   * Converts a sample table from every mode to every mode, naming the target by number, long name
   * and abbreviation, and checks isMode in all three forms. DEFAULT and DEF are expected to select
   * mode 6.
   */
  public void testSetMode()
  {
    for (TableMode mode1: MODES)
      {
        for (TableMode mode2: MODES)
          {
            String str = "Changed from " + mode1 + " to " + mode2 + " setMode(" + mode2.modeNum + "),";

            Table table;
            // For FromBytes, the numbered conversion starts from a table parsed from text instead
            // of from a sample table.
            if ( mode1.modeNum == 1 )
              {
                table = new Table("{A=1,B=2,C=3}");
              }
            else
              {
                table = makeSampleTable(mode1);
              }
            table.setMode(mode2.modeNum);

            assertTrue(  str + " isMode(" + mode2.modeNum + ")", table.isMode(mode2.modeNum) );
            assertTrue(  str + " isMode(" + mode2.modeStr + ")", table.isMode(mode2.modeStr) );
            assertTrue(  str + " isMode(" + mode2.modeAbr + ")", table.isMode(mode2.modeAbr) );

            str = "Changed from " + mode1 + " to " + mode2 + " setMode(" + mode2.modeStr + "),";
            table = makeSampleTable(mode1);
            table.setMode(mode2.modeStr);
            assertTrue(  str + " isMode(" + mode2.modeNum + ")", table.isMode(mode2.modeNum) );
            assertTrue(  str + " isMode(" + mode2.modeStr + ")", table.isMode(mode2.modeStr) );
            assertTrue(  str + " isMode(" + mode2.modeAbr + ")", table.isMode(mode2.modeAbr) );

            str = "Changed from " + mode1 + " to " + mode2 + " setMode(" + mode2.modeAbr + "),";
            table = makeSampleTable(mode1);
            table.setMode(mode2.modeAbr);
            assertTrue(  str + " isMode(" + mode2.modeNum + ")", table.isMode(mode2.modeNum) );
            assertTrue(  str + " isMode(" + mode2.modeStr + ")", table.isMode(mode2.modeStr) );
            assertTrue(  str + " isMode(" + mode2.modeAbr + ")", table.isMode(mode2.modeAbr) );
          }
      }
      // A mode given as DEFAULT or DEF is expected to give mode number 6.
      Table defaultModeTbl = new Table("DEFAULT", null);
      assertEquals( "Table mode can be set to default using 'DEFAULT'", 6, defaultModeTbl.getModeInt() );
      Table defModeTbl = new Table("DEF", null);
      assertEquals( "Table mode can be set to default using 'DEF'", 6, defModeTbl.getModeInt() );
  }

  public void testSetPrevious()
  {
    /* Not implemented yet */
  }

  /**
   * Tests nxm.sys.lib.Table must be serializable.
   */
  public void testSerializable()
  {
    // A Table written and read with Java object serialization must keep its text form and its
    // flags.
    Table simple = new Table("{K1=D:1.23,K2=\"TWO\"}");
    testSerializeDeserialize( simple, "Table with String constructor" );

    // A second round trip, with CaseSensitive set, checks that flags are restored.
    simple.setFlags( "+CASESENSITIVE" );
    testSerializeDeserialize( simple, "Table with Flag set" );
  }

  /**
   * Writes the table to a temporary file with ObjectOutputStream, reads it back, and compares
   * toString and getFlags. Any exception fails the test, and the file is deleted in finally.
   */
  private void testSerializeDeserialize( Table table, String message )
  {
    File ramFile = null;
    try
    {
      ramFile = File.createTempFile("tableserializationtest", "temp");

      FileOutputStream fos = new FileOutputStream ( ramFile );
      ObjectOutputStream oos = new ObjectOutputStream( fos );
      // Flushed before closing so all serialized bytes reach the file before it is read.
      oos.writeObject( table );
      oos.flush();
      fos.close();

      FileInputStream  fis = new FileInputStream ( ramFile );
      ObjectInputStream  ois = new ObjectInputStream ( fis );
      Table sfTable = (Table) ois.readObject();
      fis.close();

      assertEquals( "table serialization restores basic table:", table.toString(), sfTable.toString() );
      assertEquals( "table serialization restores flags:", table.getFlags(), sfTable.getFlags() );
    }
    catch(Exception e)
    {
      fail("Unexpected Exception during serialization:" + e);
      return;
    }
    finally
    {
      ramFile.delete();
    }
  }

  /**
   * size counts the sample table (21), a new table (0), a sample table after setKey adds SIX and
   * TEN (23), and a cleared table (0).
   */
  public void testSize()
  {
    int expSize_t1;
    int expSize_t3;

    for ( TableMode mode : MODES )
      {
        Table t1 = makeSampleTable(mode);
        Table t2 = new Table(mode.modeNum);
        Table t3 = makeSampleTable(mode);
        Table t4 = makeSampleTable(mode);

        expSize_t1 = size_sample_table;
        expSize_t3 = size_sample_table + 2;

        t3.setKey("ONE", "one");
        t3.setKey("TWO", "two");
        t3.setKey("SIX", "six");
        t3.setKey("TEN", "ten");
        t4.clear();
        assertEquals("" + mode + ": Table 1 size", expSize_t1, t1.size() );
        assertEquals("" + mode + ": Table 2 size is 0", 0,     t2.size() );
        assertEquals("" + mode + ": Table 3 size", expSize_t3, t3.size() );
        assertEquals("" + mode + ": Table 4 size is 0", 0,     t4.size() );
      }
  }

  public void testToBytes()
  {
  }

  /**
   * Checks how toString writes Time values with and without SerializeTimeAsTColon, and how it
   * writes numbers of many Java types, both by default and with KeepJavaNumericType.
   */
  public void testToString()
  {

    { // Time serialization & de-serialization
      Table table = new Table();
      String expectedtc;
      String expected;

      // A Time built from date-and-time text.
      Time timeVal    = new Time("1950:01:01::12:30:33.456");

      table.put( "KEYTIME",    timeVal  );

      table.setFlags("+SerializeTimeAsTColon");
      String tabStringTColon  = table.toString();

      // With the flag set, the value is written with a T: prefix, the full date and 12 fraction
      // digits.
      expectedtc = "{KEYTIME=T:1950:01:01::12:30:33.456000000000}";

      assertEquals( "with SerializeTimeAsTColon true:"    , expectedtc, tabStringTColon  );

      // same table, different flags...
      table.setFlags( "-SerializeTimeAsTColon" );
      String tabString  = table.toString();
      // Without the flag, only the time of day is written, quoted, with the fraction as given.
      expected = "{KEYTIME=\"12:30:33.456\"}";
      assertEquals( "with SerializeTimeAsTColon true:"    , expected , tabString        );
    }

    // MODES[5] is mode 6, which keeps insertion order, so the expected strings below can list keys
    // in put order.
    Table sampleTable = makeSampleTable(MODES[5]); // SynchronizedLinkedHashMap
    // 100518E500 is 1.00518E+505, far past the range of a double.
    final BigDecimal  bd = new BigDecimal("100518E500");
    final BigInteger  bi = BigInteger.valueOf(100_518l);
    sampleTable.put("LARGE_BIGDECIMAL", bd);
    sampleTable.put("SMALL_BIGINTEGER", bi);
    // Accumulators and adders holding their type's maximum, expected to be written like the plain
    // double or long value.
    final DoubleAccumulator daccum = new DoubleAccumulator(Double::sum, Double.MAX_VALUE);
    sampleTable.put("DOUBLEACCUMULATOR", daccum);
    final DoubleAdder daddr = new DoubleAdder();
    daddr.add(Double.MAX_VALUE);
    sampleTable.put("DOUBLEADDER", daddr);
    final LongAccumulator laccum = new LongAccumulator(Long::sum, Long.MAX_VALUE);
    sampleTable.put("LONGACCUMULATOR", laccum);
    final LongAdder laddr = new LongAdder();
    laddr.add(Long.MAX_VALUE);
    sampleTable.put("LONGADDER", laddr);

    // Default form: plain numbers without prefixes, Data with its uppercase type letter, and every
    // digit of the big values.
    final String expectedDefault = "{ZERO=0,ONE=1,TWO=2,THREE=3,FOUR=4,BYTE=127,SHORT=-32768,INTEGER=2147483647,LONG=-9223372036854775808,FLOAT=3.4028235E38,DOUBLE=4.9E-324,BIGINTEGER=9223372036854775807999,BIGDECIMAL=10.1234567890123456789,ATOMICINTEGER=-2147483648,ATOMICLONG=9223372036854775807,DATA_X=X:21,DATA_L=L:21,DATA_I=I:21,DATA_B=B:21,DATA_D=D:21.0,DATA_F=F:21.0,LARGE_BIGDECIMAL=1.00518E+505,SMALL_BIGINTEGER=100518,DOUBLEACCUMULATOR=1.7976931348623157E308,DOUBLEADDER=1.7976931348623157E308,LONGACCUMULATOR=9223372036854775807,LONGADDER=9223372036854775807}";
    // KeepJavaNumericType form: lowercase prefixes l, b, i, x, f and d for the Java types, n for
    // values too large for long or double, and BIGDECIMAL reduced to double precision.
    final String expectedKeepNumeric = "{ZERO=l:0,ONE=l:1,TWO=l:2,THREE=l:3,FOUR=l:4,BYTE=b:127,SHORT=i:-32768,INTEGER=l:2147483647,LONG=x:-9223372036854775808,FLOAT=f:3.4028235E38,DOUBLE=d:4.9E-324,BIGINTEGER=n:9223372036854775807999,BIGDECIMAL=d:10.123456789012346,ATOMICINTEGER=l:-2147483648,ATOMICLONG=x:9223372036854775807,DATA_X=X:21,DATA_L=L:21,DATA_I=I:21,DATA_B=B:21,DATA_D=D:21.0,DATA_F=F:21.0,LARGE_BIGDECIMAL=n:1.00518E+505,SMALL_BIGINTEGER=x:100518,DOUBLEACCUMULATOR=d:1.7976931348623157E308,DOUBLEADDER=d:1.7976931348623157E308,LONGACCUMULATOR=x:9223372036854775807,LONGADDER=x:9223372036854775807}";
    String strSampleTable = sampleTable.toString();
    assertEquals("default handling BigDecimal & BigInteger:", expectedDefault, strSampleTable);
    sampleTable.setFlags("+KeepJavaNumericType");
    strSampleTable = sampleTable.toString();
    assertEquals("Java Numeric handling BigDecimal & BigInteger:", expectedKeepNumeric, strSampleTable);
    // Reparsed with flags 65536. Both n: values come back as BigDecimal, including the one that
    // was a BigInteger.
    Table newTable = new Table(strSampleTable, 65536);
    final Object largeBD = newTable.get("LARGE_BIGDECIMAL");
    final Object largeBI = newTable.get("BIGINTEGER");
    assertEquals("Java Numeric reserialized large BigDecimal class:", BigDecimal.class, largeBD.getClass() );
    assertEquals("Java Numeric reserialized large BigInteger class:", BigDecimal.class, largeBI.getClass() );

  }

  /**
   * toStringBuffer must handle a nested Hashtable with a non-String key, and File and Path values
   * written as text so that reparsing gives the same path. It also checks how a newline in a
   * String is written.
   */
  public void testToStringBuffer()
  {
    Time t = new Time("2015-09-30::10:20:30");
    Hashtable<Object, String> ht = new Hashtable<Object, String>();
    ht.put(t, "time object");
    ht.put("key2", "string key");
    Table tb = new Table();
    tb.put("ok", ht);
    // A Time key inside the Hashtable must not cause a ClassCastException.
    try {
            tb.toStringBuffer();
    } catch (ClassCastException e) {
            Assert.fail("Table.toStringBuffer error: " + e);
    }

    // Windows-style and Unix-style paths. The comparisons below turn backslashes into slashes, so
    // they hold on either operating system.
    final File windowsFile =  new File("C:\\Users\\nxm\\myFile.txt");
    final Path windowsPath =  Paths.get("C:\\Users\\nxm\\myPath.txt");
    final File linuxFile = new File("/home/nxm/myFile.txt");
    final Path linuxPath = Paths.get("/home/nxm/myFile.txt");
    final Table lxTable = new Table();
    final Table winTable = new Table();
    winTable.put("FILE", windowsFile);
    winTable.put("PATH", windowsPath);

    lxTable.put("FILE", linuxFile);
    lxTable.put("PATH", linuxPath);

    String tableStr = winTable.toStringBuffer().toString();
    final Table tableCopy = new Table(tableStr);

    Table linuxTableCopy = new Table( lxTable.toStringBuffer().toString());

    try
    {
      // The File comes back as its path text.
      final File fileCopy = new File((String) tableCopy.get("FILE"));
      assertEquals("Table.toStringBuffer Windows File serialization/deserialization",
          windowsFile.toString().replace('\\', '/'), fileCopy.toString().replace('\\', '/'));

      assertEquals("Table.toStringBuffer Windows File serialization/deserialization for Linux OS",
          linuxFile.toString(), linuxTableCopy.get("FILE").toString());
    } catch (MidasException me)
    {
      fail("Table.toStringBuffer Windows File serialization/deserialization:" + me.getMessage());
    }

    try
    {
      final Path pathCopy = Paths.get((String) tableCopy.get("PATH"));
      assertEquals("Table.toStringBuffer Windows Path serialization/deserialization",
          windowsPath.toString().replace('\\', '/'), pathCopy.toString().replace('\\', '/'));

      assertEquals("Table.toStringBuffer Windows Path serialization/deserialization",
          linuxPath.toString(), Paths.get((String)linuxTableCopy.get("PATH")).toString());
    } catch (MidasException me)
    {
      fail("Table.toStringBuffer Windows Path serialization/deserialization:" + me.getMessage());
    }

    Table orig = new Table();
    orig.setFlags("+KeepJavaNumericType");

    // Now test out the escape sequences for objects added to a Table Object
    long l = 12345678L;
    orig.put("JAVA_LONG", l);
    orig.put("JAVA_STRING", "line1\nline2");

    // By default, toString writes the newline as a real newline inside the quotes.
    String tableStringDisableEscape = "{JAVA_LONG=x:12345678,JAVA_STRING=\"line1\nline2\"}";

    assertEquals( "Table.toString() deafault adds disableEscapeSequences to uses original flags",
        tableStringDisableEscape, orig.toString() );

    // With SerializeWithOriginalFlags set, the newline is written as the escape \n.
    orig.setFlags("+SerializeWithOriginalFlags");

    String tableStringOrigFlags = "{JAVA_LONG=x:12345678,JAVA_STRING=\"line1\\nline2\"}";

    assertEquals( "Table.toString() +SerializeWithOriginalFlags uses original flags",
        tableStringOrigFlags, orig.toString() );
  }

  public void testToTextFile()
  {
    /* Not implemented yet  */
  }

  /**
   * values returns the five sample values, matched as a set because ordered is passed as false.
   */
  public void testValues()
  {
    final Object[] values = { ZERO, ONE, TWO, THREE, FOUR };

    for ( TableMode mode : MODES )
      {

        Table table = makeSimpleSampleTable(mode, 0);

        Collection<Object>  col  = table.values();
         Iterator<Object> iter = col.iterator();

        // Keys are null, so checkArrays matches by values.
        checkArrays(mode, false, null, null, values, toArray(iter));
      }
  }

  /**
   * With FavorJavaBehaviorOverTraditionalMidasBehavior on, Data values and plain Java numbers are
   * written the same way, and all come back as Java numbers after reparsing. The test is skipped
   * under a Gradle build.
   */
  public void testJeremyRMIFCase()
  {
    Midas M = Shell.getMidasContext();
    if ( Shell.isGradleBuild() )
    {
      M.warning("nxm.sys.junit.lib.ArgsTest skipping testGetD() because fails in Gradle build");
      return;
    }

    String currentOptions = getMidas().io.getOptions();
    // Sets the option by name. currentOptions restores it at the end, and tearDown does too if an
    // assertion fails first.
    getMidas().io.setOptions("FavorJavaBehaviorOverTraditionalMidasBehavior");

    Table table = new Table();

    // insert Data and plain Java numbers
    table.put("DI_ZERO", new Data(ZERO));
    table.put("NI_ONE", ONE);
    table.put("DD_TWO", new Data(2.0));
    table.put("ND_THREE", Double.valueOf(3.0));

    // Data(ZERO) and the Integer ONE both print as L:, and Data(2.0) and the Double 3.0 both print
    // as D:.
    String expectedSerialization = "{DI_ZERO=L:0,NI_ONE=L:1,DD_TWO=D:2.0,ND_THREE=D:3.0}";
    assertEquals("Table.toString() with FavorJavaBehaviorOverTraditionalMidasBehavior:"
            , expectedSerialization
            , table.toString() );

    // reserialize & check classes - everything should be a Java Number
    byte[] tableBytes = table.toBytes();
    // Reparsed into a new default table while the option is still on.
    final Table reserializedTable = new Table();
    reserializedTable.fromBytes( tableBytes );
    // All four values, whether Data or Java numbers before, are expected back as Integer or
    // Double.
    String[] expectedClasses = {Integer.class.toString(), Integer.class.toString(), Double.class.toString(), Double.class.toString()};
    String[] actualClasses = { reserializedTable.get("DI_ZERO").getClass().toString(), reserializedTable.get("NI_ONE").getClass().toString()
                                   , reserializedTable.get("DD_TWO").getClass().toString(), reserializedTable.get("ND_THREE").getClass().toString()
    };
    assertEquals("Table reserialization with FavorJavaBehaviorOverTraditionalMidasBehavior all Number classes",
                 Arrays.toString(expectedClasses), Arrays.toString(actualClasses));

    getMidas().io.setOptions(currentOptions);
  }

  /**
   * Test Table's handling of white space around keys and values,
   * with and without the DisableConsistentHandlingOfWhiteSpace flag.
   */
  private void _testTableSpaces()
  {
    // Parses the same table written with different spacing and tabs. With consistent white-space
    // handling, every version equals one expected table; with
    // DisableConsistentHandlingOfWhiteSpace they differ and keep the spaces. Default flags are
    // saved as text and restored at the end.
    final String origFlags = Table.getDefaultFlags();
    // Turns consistent handling on for the tables created next.
    Table.setDefaultFlags( "-DisableConsistentHandlingOfWhiteSpace" );

    // Spaces around keys, equals signs and values vary, and tbl3 uses tabs.
    final String tbl1Val = "{ KEY1= \"FIRST VALUE\", KEY2 =  \"SECOND\", KEY3 = THIRD, KEY4 = 4}";
    final String tbl2Val = "{ KEY1 =   \"FIRST VALUE\", KEY2 =    \"SECOND\", KEY3 = THIRD, KEY4 =   4}";
    final String tbl3Val = "{\tKEY1\t= \"FIRST VALUE\",\tKEY2 =\t\"SECOND\", KEY3\t= THIRD,\tKEY4\t= 4}";
    final String tbl4Val = "{ KEY1 = \"FIRST VALUE\" , KEY2 =  \"SECOND\", KEY3 = THIRD , KEY4 = 4}";

    String expTableVal = "{KEY1=\"FIRST VALUE\",KEY2=\"SECOND\",KEY3=THIRD,KEY4=4}";
    Table tbl1 = new Table(tbl1Val);
    Table tbl2 = new Table(tbl2Val);
    Table tbl3 = new Table(tbl3Val);
    Table tbl4 = new Table(tbl4Val);
    Table expTable = new Table(expTableVal);
    assertEquals("tbl1 spaces after equals are parsing correctly", expTable, tbl1);
    assertEquals("tbl2 new lines are parsing correctly", expTable, tbl2);
    assertEquals("tbl3 tabs are parsing correctly", expTable, tbl3);
    assertEquals("tbl4 space after value and before comma parsing correctly", expTable, tbl4);

    // The old handling keeps spaces around values as part of the value.
    Table.setDefaultFlags( "+DisableConsistentHandlingOfWhiteSpace" );

    expTableVal = "{KEY1=\"FIRST VALUE\",KEY2=\"SECOND\",KEY3=THIRD,KEY4=4}";
    tbl1 = new Table(tbl1Val);
    tbl2 = new Table(tbl2Val);
    tbl3 = new Table(tbl3Val);
    tbl4 = new Table(tbl4Val);
    Assert.assertNotEquals("tbl1 spaces after equals are parsing incorrectly", expTable, tbl1);
    Assert.assertNotEquals("tbl2 new lines are parsing incorrectly", expTable, tbl2);
    Assert.assertNotEquals("tbl3 tabs are parsing incorrectly", expTable, tbl3);
    Assert.assertNotEquals("tbl4 space after value and before comma parsing incorrectly", expTable, tbl4);
    // KEY1's value keeps the leading space and the quotes: " \"FIRST VALUE\"".
    assertEquals("tbl1 value is old and incorrect value", " \"FIRST VALUE\"", tbl1.get("KEY1"));
    assertEquals("tbl4 value is old and incorrect value", " \"FIRST VALUE\" ", tbl4.get("KEY1"));

    // A nested table still parses normally, and its value 2D is written quoted.
    String nestedTable = "{AUX=RAM,FG=PRM,LAYER={LT=2D},TAG=PENNY}";
    Table nestTab = new Table(nestedTable);
    System.out.println(nestTab.get( "LAYER" ));
    String expected = "{LT=\"2D\"}";
    assertEquals("get nested table", expected, ((Table)nestTab.get( "LAYER" )).toString());

    Table.setDefaultFlags( origFlags );
  }

  /**
   * Restores the Midas io options captured when this test object was created.
   */
  @After
  public void tearDown()
  {
    getMidas().io.setOptions(currentOptions);
  }

  /**
   * One row of MODES: how a Table mode is named, and which iteration order the tests expect from
   * it.
   */
  private static class TableMode
  {
    /**
     * Mode number passed to the Table constructor and to isMode.
     */
    final int     modeNum;
    final String  modeStr;
    final String  modeAbr;
    final int     modeGen;
    /**
     * When true, testGetMode, testGetModeInt and testGetModeName skip this row.
     */
    final boolean modeInt;

    /**
     * NONE, INSERT or SORT; checkArrays uses it to choose between ordered and set comparison.
     */
    final int ordered;

    public TableMode( int modeNum, String modeStr, String modeAbr
                      , int modeGen, boolean modeInt, int ordered )
    {
      this.modeNum  = modeNum;
      this.modeStr  = modeStr;
      this.modeAbr  = modeAbr;
      this.modeGen  = modeGen;
      this.modeInt  = modeInt;
      this.ordered  = ordered;
    }

    /**
     * Used in assertion messages, for example "mode=HT".
     */
    @Override
    public String toString()
    {
      return "mode=" + this.modeAbr;
    }
  }
}
