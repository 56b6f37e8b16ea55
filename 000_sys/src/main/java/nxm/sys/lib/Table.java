package nxm.sys.lib;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.inc.Keyable;

/**
 * A table of named values, written and read as text such as {@code {A=1,B="two",C={D=D:4.0}}}.
 * Keys are upper-cased unless the table is CaseSensitive; a dotted key such as {@code A.B}
 * reaches into the sub-table A. The values are kept in one of eleven backing maps (the mode),
 * and a set of flags tunes how values are stored, read and written.
 */
public class Table implements Map<String, Object>, Keyable, Iterable<String>, Externalizable {

  private static final long serialVersionUID = 1L;

  /**
   * The flag names; flag i has the value {@code 1 << i}. The flags without a constant below are
   * accepted by name but change nothing in this class.
   */
  private static final String[] FLAG_NAMES = { "AutoReadPrev", "AutoWritePrev", "Add", "ReadOnly",
      "Force", "AddRoot", "CaseSensitive", "ExceptionOnNull", "DisableEscapeSequences",
      "OnlyDotIntoSubTables", "CheckMalformed", "SerializeTimeAsTColon", "IgnoreEmptyInserts",
      "InlineTypeConversion", "InlineResultsConversion", "PermitNull", "KeepJavaNumericType",
      "SerializeWithOriginalFlags", "DisableConsistentHandlingOfWhiteSpace",
      "OnlyJavaNumericSerialization", "QuotedKeysSerialization", "AllowDotsInKeys" };

  /** setKey on a present key adds an entry under a new unique key. */
  private static final int ADD = 1 << 2;
  /** Stores, removals and clears are ignored with a warning. */
  private static final int READONLY = 1 << 3;
  /** Passed to putx, remove and clear: acts even on a read-only table. */
  private static final int FORCE = 1 << 4;
  /** A dotted put creates the missing sub-tables. */
  private static final int ADDROOT = 1 << 5;
  /** Keys keep their case. */
  private static final int CASESENSITIVE = 1 << 6;
  /** Storing null throws NullPointerException. */
  private static final int EXCEPTIONONNULL = 1 << 7;
  /** Quoted strings are read and written without backslash escapes. */
  private static final int DISABLEESCAPESEQUENCES = 1 << 8;
  /** Badly formed table text throws MidasException. */
  private static final int CHECKMALFORMED = 1 << 10;
  /** Times are written as {@code T:yyyy:mm:dd::hh:mm:ss.ffffffffffff}. */
  private static final int SERIALIZETIMEASTCOLON = 1 << 11;
  /** Null is stored as null (else as the string "NULL"). */
  private static final int PERMITNULL = 1 << 15;
  /** Numbers put as primitives stay Java numbers, written with lower-case type prefixes. */
  private static final int KEEPJAVANUMERICTYPE = 1 << 16;
  /** toString writes with the table's own flags rather than without escapes. */
  private static final int SERIALIZEWITHORIGINALFLAGS = 1 << 17;
  /** Values keep the white space around them; only keys are trimmed. */
  private static final int DISABLECONSISTENTHANDLINGOFWHITESPACE = 1 << 18;
  /** Keys are written in quotes. */
  private static final int QUOTEDKEYSSERIALIZATION = 1 << 20;
  /** put and setKey take a dotted key as one key. */
  private static final int ALLOWDOTSINKEYS = 1 << 21;

  /** Mode names by number (1 to 11) and their abbreviations. */
  private static final String[] MODE_NAMES = { null, "FromBytes", "KeyVector", "Hashtable",
      "HashMap", "LinkedHashMap", "SynchronizedLinkedHashMap", "TreeMap", "SynchronizedTreeMap",
      "Map", "Keyable", "ConcurrentHashMap" };
  private static final String[] MODE_ABBRS = { null, "FB", "KV", "HT", "HM", "LHM", "SLHM", "TM",
      "STM", "MAP", "KEY", "CHM" };

  /** The Midas I/O option under which numbers are kept and read as Java numbers. */
  private static final String FAVOR_JAVA = "FavorJavaBehaviorOverTraditionalMidasBehavior";

  private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
  private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  private static final Pattern TYPED = Pattern.compile("([bilxfdnABILXFDT]):(.+)", Pattern.DOTALL);

  private static volatile int defaultMode = 6;
  private static volatile int defaultFlags = 0;
  private static volatile boolean doNotAllowRandomParen = false;

  private int mode;
  private int flags;
  private Map<String, Object> map;
  private transient List<Listener> listeners;
  private transient String[] walk;
  private transient int walkPos;

  /** Told of each put and get; see {@link #addListener}. */
  public interface Listener {

    /** Called before a value is stored; returning true keeps it from being stored. */
    boolean putAction(String key, Object value);

    /** Called after a value is read. */
    boolean getAction(String key, Object value);
  }

  /** An empty table in the default mode with the default flags. */
  public Table() {
    this(defaultMode, defaultFlags);
  }

  public Table(int mode) {
    this(mode, defaultFlags);
  }

  public Table(int mode, int flags) {
    checkFlags(flags);
    this.mode = mode;
    this.flags = flags;
    this.map = newStore(mode);
  }

  /** Reads table text, in the default mode with the default flags. */
  public Table(String text) {
    this(text, defaultFlags);
  }

  /** Reads table text with the given flags. */
  public Table(String text, int flags) {
    this(defaultMode, flags);
    parseInto(text);
  }

  /**
   * An empty table in the named mode.
   *
   * @param modeName a mode's name or abbreviation, or DEFAULT (DEF)
   * @param flags the flags as {@link #setFlags(String)} takes them, or null for the defaults
   */
  public Table(String modeName, String flags) {
    this(modeNumber(modeName), flags == null ? defaultFlags : parseFlags(flags, defaultFlags));
  }

  /** Reads the table text in the bytes, keeping its order (mode FromBytes). */
  public Table(byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /** Reads the table text in {@code length} bytes from {@code start} (mode FromBytes). */
  public Table(byte[] bytes, int start, int length) {
    this(1, defaultFlags);
    fromBytes(bytes, start, length);
  }

  /** Returns the backing map of a mode; Map and Keyable use a HashMap. */
  private static Map<String, Object> newStore(int mode) {
    switch (mode) {
      case 1: case 5: return new LinkedHashMap<>();
      case 2: return new KeyVectorMap();
      case 3: return new Hashtable<>();
      case 4: case 9: case 10: return new HashMap<>();
      case 6: return Collections.synchronizedMap(new LinkedHashMap<>());
      case 7: return new TreeMap<>();
      case 8: return Collections.synchronizedSortedMap(new TreeMap<>());
      case 11: return new ConcurrentHashMap<>();
      default: throw new IllegalArgumentException("Unknown Table mode " + mode);
    }
  }

  // ------------------------------------------------------------------------- flags and modes

  private static void checkFlags(int f) {
    if ((f & EXCEPTIONONNULL) != 0 && (f & PERMITNULL) != 0) {
      throw new IllegalArgumentException("Table flags ExceptionOnNull and PermitNull contradict");
    }
  }

  /**
   * Applies a flag list such as {@code "+A|-B"} or {@code "|A|B|"} to the current flags. Names
   * match in any case. When every name has a + or - prefix, each adds or removes its flag;
   * otherwise the list replaces the flags.
   */
  private static int parseFlags(String list, int current) {
    int add = 0;
    int drop = 0;
    boolean replace = true;
    boolean prefixed = true;
    for (String t : list.split("[|,]")) {
      t = t.trim();
      if (t.isEmpty()) continue;
      replace = false;
      char c = t.charAt(0);
      if (c == '+' || c == '-') t = t.substring(1).trim();
      else prefixed = false;
      int bit = -1;
      for (int i = 0; i < FLAG_NAMES.length; i++) {
        if (FLAG_NAMES[i].equalsIgnoreCase(t)) bit = 1 << i;
      }
      if (bit < 0) throw new IllegalArgumentException("Unknown Table flag " + t);
      if (c == '-') drop |= bit;
      else add |= bit;
    }
    int f = ((replace || !prefixed) ? 0 : current) | add;
    f &= ~drop;
    checkFlags(f);
    return f;
  }

  private static String formatFlags(int f) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < FLAG_NAMES.length; i++) {
      if ((f & (1 << i)) != 0) sb.append('|').append(FLAG_NAMES[i]);
    }
    return (sb.length() == 0) ? "" : sb.append('|').toString();
  }

  /** Changes the flags by a list such as {@code "+KeepJavaNumericType|-CaseSensitive"}. */
  public void setFlags(String list) {
    flags = parseFlags(list, flags);
  }

  public void setFlags(int flags) {
    checkFlags(flags);
    this.flags = flags;
  }

  public int getFlagsInt() {
    return flags;
  }

  /** Returns the flags as {@code |Name|Name|}, or "" for none. */
  public String getFlags() {
    return formatFlags(flags);
  }

  public static int getDefaultFlagsInt() {
    return defaultFlags;
  }

  public static String getDefaultFlags() {
    return formatFlags(defaultFlags);
  }

  /** Sets the flags that new tables start with. */
  public static void setDefaultFlags(int flags) {
    checkFlags(flags);
    defaultFlags = flags;
  }

  /** Changes the flags that new tables start with, as {@link #setFlags(String)} does. */
  public static void setDefaultFlags(String list) {
    defaultFlags = parseFlags(list, defaultFlags);
  }

  private static int modeNumber(String name) {
    if ("DEFAULT".equalsIgnoreCase(name) || "DEF".equalsIgnoreCase(name)) return defaultMode;
    for (int i = 1; i < MODE_NAMES.length; i++) {
      if (MODE_NAMES[i].equalsIgnoreCase(name) || MODE_ABBRS[i].equalsIgnoreCase(name)) return i;
    }
    throw new IllegalArgumentException("Unknown Table mode " + name);
  }

  /** Returns the mode's full name, such as SynchronizedLinkedHashMap. */
  public String getMode() {
    return MODE_NAMES[mode];
  }

  /** Returns the mode's abbreviation, such as SLHM. */
  public String getModeName() {
    return MODE_ABBRS[mode];
  }

  public int getModeInt() {
    return mode;
  }

  public boolean isMode(int mode) {
    return this.mode == mode;
  }

  /** Tells whether the table is in the mode of this name or abbreviation. */
  public boolean isMode(String name) {
    return MODE_NAMES[mode].equalsIgnoreCase(name) || MODE_ABBRS[mode].equalsIgnoreCase(name);
  }

  /** Moves the entries into the backing map of another mode. */
  public void setMode(int mode) {
    Map<String, Object> store = newStore(mode);
    for (Entry<String, Object> e : entries()) {
      store.put(e.getKey(), e.getValue());
    }
    this.map = store;
    this.mode = mode;
  }

  /** Moves the entries into the backing map of the mode of this name or abbreviation. */
  public void setMode(String name) {
    setMode(modeNumber(name));
  }

  public static String getDefaultMode() {
    return MODE_NAMES[defaultMode];
  }

  public static int getDefaultModeInt() {
    return defaultMode;
  }

  public static String getDefaultModeName() {
    return MODE_ABBRS[defaultMode];
  }

  /** Sets the mode of new tables by name or abbreviation. */
  public static void setDefaultMode(String name) {
    defaultMode = modeNumber(name);
  }

  /**
   * When true, a ')' outside a parenthesis group ends a key in table text; when false (the
   * default) it is part of the key.
   */
  public static void setDoNotAllowRandomParen(boolean strict) {
    doNotAllowRandomParen = strict;
  }

  // ------------------------------------------------------------------------- keys

  private String norm(String key) {
    return ((flags & CASESENSITIVE) != 0) ? key : key.toUpperCase();
  }

  /**
   * Returns the table that holds the last part of a dotted key, following the sub-tables of the
   * other parts, or null where the path breaks. With create, missing sub-tables are added in the
   * mode and with the flags of this table.
   */
  private Table holder(String[] parts, boolean create) {
    Table t = this;
    for (int i = 0; i < parts.length - 1; i++) {
      String k = t.norm(parts[i]);
      Object v = t.map.get(k);
      if (!(v instanceof Table)) {
        if (!create || t.map.containsKey(k)) return null;
        v = new Table(mode, flags);
        t.map.put(k, v);
      }
      t = (Table) v;
    }
    return t;
  }

  private Object lookup(String key) {
    if (key.indexOf('.') >= 0) {
      String[] parts = key.split("\\.", -1);
      Table t = holder(parts, false);
      String last = (t == null) ? null : t.norm(parts[parts.length - 1]);
      if (t != null && t.map.containsKey(last)) return t.map.get(last);
    }
    return map.get(norm(key));
  }

  /** Returns the value of a key; a dotted key is first followed through the sub-tables. */
  @Override
  public Object get(Object key) {
    if (!(key instanceof CharSequence)) return null;
    String k = key.toString();
    Object v = lookup(k);
    if (listeners != null) {
      for (Listener l : listeners) l.getAction(k, v);
    }
    return v;
  }

  /** Returns the value of the key taken as it is, dots included. */
  public Object getx(String key) {
    return map.get(norm(key));
  }

  /**
   * Returns the value of a key, as {@link #get}; the names GETKEYS (the keys), GETSIZE (the
   * size) and GETLIST (the key list) give facts about the table unless they are keys.
   */
  @Override
  public Object getKey(String key) {
    if (!containsKeyx(key)) {
      switch (key.toUpperCase()) {
        case "GETKEYS": return getKeys();
        case "GETSIZE": return size();
        case "GETLIST": return getKeyList();
        default: break;
      }
    }
    return get(key);
  }

  /** Tells whether the key is present, following a dotted key through the sub-tables first. */
  @Override
  public boolean containsKey(Object key) {
    if (!(key instanceof CharSequence)) return false;
    String k = key.toString();
    if (k.indexOf('.') >= 0) {
      String[] parts = k.split("\\.", -1);
      Table t = holder(parts, false);
      if (t != null && t.map.containsKey(t.norm(parts[parts.length - 1]))) return true;
    }
    return map.containsKey(norm(k));
  }

  /** Tells whether the key, taken as it is, is present. */
  public boolean containsKeyx(String key) {
    return map.containsKey(norm(key));
  }

  /** Returns the key if it is free, else the first free one of key1, key2 and so on. */
  public String getUniqueKey(String key) {
    return getUniqueKey(key, "");
  }

  /** Returns the key if it is free, else the first free one of key+suffix+1, +2 and so on. */
  public String getUniqueKey(String key, String suffix) {
    if (!containsKeyx(key)) return key;
    for (int i = 1;; i++) {
      String k = key + suffix + i;
      if (!containsKeyx(k)) return k;
    }
  }

  // ------------------------------------------------------------------------- storing

  private boolean readOnly(int force) {
    if ((flags & READONLY) == 0 || (force & FORCE) != 0) return false;
    Shell.warning("Table is read-only: change ignored");
    return true;
  }

  private static boolean favorJava() {
    return Shell.getMidasContext().io.getOption(FAVOR_JAVA);
  }

  private boolean javaNumbers() {
    return (flags & KEEPJAVANUMERICTYPE) != 0 || favorJava();
  }

  private Object store(String key, Object value, int force, boolean dots) {
    if (readOnly(force)) return null;
    if (value == null) {
      if ((flags & EXCEPTIONONNULL) != 0) throw new NullPointerException("Null value for " + key);
      if ((flags & PERMITNULL) == 0) value = "NULL";
    }
    if (listeners != null) {
      for (Listener l : listeners) {
        if (l.putAction(key, value)) return null;
      }
    }
    Table t = this;
    String k = key;
    if (dots && key.indexOf('.') >= 0) {
      String[] parts = key.split("\\.", -1);
      t = holder(parts, (flags & ADDROOT) != 0);
      if (t == null) throw new MidasException("No sub-table to put " + key + " into");
      k = parts[parts.length - 1];
    }
    return t.map.put(t.norm(k), value);
  }

  /**
   * Stores the value as it is and returns the one it replaced. A dotted key goes into the
   * sub-tables (created with AddRoot) unless AllowDotsInKeys is set. Null is stored as "NULL",
   * as null with PermitNull, or throws NullPointerException with ExceptionOnNull.
   */
  @Override
  public Object put(String key, Object value) {
    return store(key, value, 0, (flags & ALLOWDOTSINKEYS) == 0);
  }

  /** Stores a Data of type B, or a Byte with KeepJavaNumericType or the Java-behaviour option. */
  public Object put(String key, byte v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores a Data of type I, or a Short (see {@link #put(String, byte)}). */
  public Object put(String key, short v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores a Data of type L, or an Integer (see {@link #put(String, byte)}). */
  public Object put(String key, int v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores a Data of type X, or a Long (see {@link #put(String, byte)}). */
  public Object put(String key, long v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores a Data of type F, or a Float (see {@link #put(String, byte)}). */
  public Object put(String key, float v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores a Data of type D, or a Double (see {@link #put(String, byte)}). */
  public Object put(String key, double v) {
    return put(key, javaNumbers() ? (Object) v : new Data(v));
  }

  /** Stores the value under the key taken as it is, dots included. */
  public Object putx(String key, Object value) {
    return store(key, value, 0, false);
  }

  /** As {@link #putx(String, Object)}; with the Force flag (16) it stores even in a read-only table. */
  public Object putx(String key, Object value, int force) {
    return store(key, value, force, false);
  }

  /** As put; with the Add flag a present key gets its value stored under a new unique key. */
  @Override
  public Object setKey(String key, Object value) {
    if ((flags & ADD) != 0 && containsKeyx(key)) key = getUniqueKey(key);
    return put(key, value);
  }

  /** Stores the value if the key is missing; tells whether it did. */
  public boolean addIfNotPresent(String key, Object value) {
    if (containsKey(key)) return false;
    put(key, value);
    return true;
  }

  /** Returns the value of the key, first storing a new empty table there if it is missing. */
  public Object addTable(String key) {
    if (containsKey(key)) return get(key);
    Table t = new Table(mode, flags);
    put(key, t);
    return t;
  }

  /** Stores each entry of the map under its key taken as it is. */
  @Override
  public void putAll(Map<? extends String, ? extends Object> m) {
    for (Entry<? extends String, ? extends Object> e : m.entrySet()) {
      putx(e.getKey(), e.getValue());
    }
  }

  /** Replaces the entries by those of the map. */
  public void fromTable(Map<String, ? extends Object> m) {
    clear();
    putAll(m);
  }

  /** Reads table text and stores its entries, replacing present keys. */
  public void append(String text) {
    Table t = new Table(mode, flags);
    t.parseInto(text);
    putAll(t);
  }

  @Override
  public Object remove(Object key) {
    return (key instanceof CharSequence) ? remove(key.toString(), 0) : null;
  }

  /** Removes a key, taken as it is if present, else followed through the sub-tables. */
  public Object remove(String key) {
    return remove(key, 0);
  }

  /** As {@link #remove(String)}; with the Force flag (16) it removes even from a read-only table. */
  public Object remove(String key, int force) {
    if (readOnly(force)) return null;
    String k = norm(key);
    if (map.containsKey(k)) return map.remove(k);
    if (key.indexOf('.') >= 0) {
      String[] parts = key.split("\\.", -1);
      Table t = holder(parts, false);
      if (t != null) return t.map.remove(t.norm(parts[parts.length - 1]));
    }
    return null;
  }

  @Override
  public void clear() {
    clear(0);
  }

  /** Removes every entry; with the Force flag (16) even from a read-only table. */
  public void clear(int force) {
    if (!readOnly(force)) map.clear();
  }

  /** Moves the value of oldKey to newKey; does nothing when oldKey is missing. */
  public void rename(String oldKey, String newKey) {
    if (containsKeyx(oldKey) && !readOnly(0)) putx(newKey, map.remove(norm(oldKey)));
  }

  /**
   * Replaces each match of the regular expression in every key, in this table and all its
   * sub-tables, keeping the order of the entries.
   */
  public void modifyKeys(String regex, String replacement) {
    List<Entry<String, Object>> list = entries();
    map.clear();
    for (Entry<String, Object> e : list) {
      if (e.getValue() instanceof Table) ((Table) e.getValue()).modifyKeys(regex, replacement);
      map.put(e.getKey().replaceAll(regex, replacement), e.getValue());
    }
  }

  /** Registers a listener of puts and gets. */
  public void addListener(Listener listener) {
    if (listeners == null) listeners = new CopyOnWriteArrayList<>();
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    if (listeners != null) {
      listeners.remove(listener);
      if (listeners.isEmpty()) listeners = null;
    }
  }

  // ------------------------------------------------------------------------- reading values

  public Object getO(String key) {
    return get(key);
  }

  /** Returns the value, or def when there is none. */
  public Object getO(String key, Object def) {
    Object v = get(key);
    return (v == null) ? def : v;
  }

  public String getS(String key) {
    return getS(key, null);
  }

  /** Returns the value's string form, or def when there is none. */
  public String getS(String key, String def) {
    Object v = get(key);
    return (v == null) ? def : String.valueOf(v);
  }

  /** Returns the value if it is a String, else null. */
  public String getString(String key) {
    Object v = get(key);
    return (v instanceof String) ? (String) v : null;
  }

  /** Returns a Number, Data or numeric String value as a Number, else null. */
  private static Number number(Object v) {
    try {
      if (v instanceof Number) return (Number) v;
      if (v instanceof Data) return ((Data) v).toNumber();
      if (v instanceof String) return new BigDecimal(((String) v).trim());
    } catch (RuntimeException e) {
      // not a number: no value
    }
    return null;
  }

  public byte getB(String key) {
    return getB(key, (byte) 0);
  }

  /** Returns the value as a byte, or def when it is missing or not a number. */
  public byte getB(String key, byte def) {
    Number n = number(get(key));
    return (n == null) ? def : n.byteValue();
  }

  public short getI(String key) {
    return getI(key, (short) 0);
  }

  /** Returns the value as a short, or def when it is missing or not a number. */
  public short getI(String key, short def) {
    Number n = number(get(key));
    return (n == null) ? def : n.shortValue();
  }

  public int getL(String key) {
    return getL(key, 0);
  }

  /** Returns the value as an int, or def when it is missing or not a number. */
  public int getL(String key, int def) {
    Number n = number(get(key));
    return (n == null) ? def : n.intValue();
  }

  public long getX(String key) {
    return getX(key, 0L);
  }

  /** Returns the value as a long, or def when it is missing or not a number. */
  public long getX(String key, long def) {
    Number n = number(get(key));
    return (n == null) ? def : n.longValue();
  }

  public float getF(String key) {
    return getF(key, 0f);
  }

  /** Returns the value as a float, or def when it is missing or not a number. */
  public float getF(String key, float def) {
    Number n = number(get(key));
    return (n == null) ? def : n.floatValue();
  }

  public double getD(String key) {
    return getD(key, 0.0);
  }

  /** Returns the value as a double, or def when it is missing or not a number. */
  public double getD(String key, double def) {
    Number n = number(get(key));
    return (n == null) ? def : n.doubleValue();
  }

  /** True for a number above 0, TRUE or YES; false for a number up to 0, FALSE or NO; else null. */
  private static Boolean state(Object v) {
    if (v instanceof Boolean) return (Boolean) v;
    if (v instanceof String) {
      String s = ((String) v).trim();
      if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("YES")) return true;
      if (s.equalsIgnoreCase("FALSE") || s.equalsIgnoreCase("NO")) return false;
    }
    Number n = number(v);
    return (n == null) ? null : n.doubleValue() > 0;
  }

  public boolean getState(String key) {
    return getState(key, false);
  }

  /** Returns the value as a state (a number above 0, TRUE or YES is true), or def when it is none. */
  public boolean getState(String key, boolean def) {
    Boolean s = state(get(key));
    return (s == null) ? def : s;
  }

  public boolean getNoState(String key) {
    return getNoState(key, false);
  }

  /** Returns the opposite of the value's state, or def when it is none. */
  public boolean getNoState(String key, boolean def) {
    Boolean s = state(get(key));
    return (s == null) ? def : !s;
  }

  public Table getTable(String key) {
    return getTable(key, null);
  }

  /** Returns the value if it is a Table, else def. */
  public Table getTable(String key, Table def) {
    Object v = get(key);
    return (v instanceof Table) ? (Table) v : def;
  }

  public Table getTableOrNull(String key) {
    return getTable(key, null);
  }

  /** Returns the keys in the table's order. */
  @Override
  public String[] getKeys() {
    return map.keySet().toArray(new String[0]);
  }

  /** Returns the keys joined with commas. */
  public String getKeyList() {
    return StringUtil.join(getKeys(), ",");
  }

  public int getSize() {
    return size();
  }

  /** Returns a Hashtable of the entries whose value is not null. */
  public Hashtable<String, Object> getHashtable() {
    Hashtable<String, Object> h = new Hashtable<>();
    for (Entry<String, Object> e : entries()) {
      if (e.getValue() != null) h.put(e.getKey(), e.getValue());
    }
    return h;
  }

  // ------------------------------------------------------------------------- Map views

  /** A snapshot of the entries, in the table's order. */
  private List<Entry<String, Object>> entries() {
    List<Entry<String, Object>> list = new ArrayList<>();
    for (Entry<String, Object> e : new ArrayList<>(map.entrySet())) {
      list.add(new AbstractMap.SimpleImmutableEntry<>(e));
    }
    return list;
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  /** Tells whether a value equals this one (in mode KeyVector: is this very object). */
  @Override
  public boolean containsValue(Object value) {
    return map.containsValue(value);
  }

  @Override
  public Set<String> keySet() {
    return map.keySet();
  }

  @Override
  public Collection<Object> values() {
    return map.values();
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    return map.entrySet();
  }

  /** Returns an iterator over a snapshot of the keys, so the table may change meanwhile. */
  @Override
  public Iterator iterator() {
    return new Iterator();
  }

  /** Returns the keys in the table's order. */
  public Enumeration<String> keys() {
    return Collections.enumeration(Arrays.asList(getKeys()));
  }

  /** Starts a walk over a snapshot of the keys, stepped by {@link #more()} and {@link #next()}. */
  public Enumeration<String> enumeration() {
    walk = getKeys();
    walkPos = 0;
    return Collections.enumeration(Arrays.asList(walk));
  }

  /** Tells whether the walk started by {@link #enumeration()} has keys left. */
  public boolean more() {
    return walk != null && walkPos < walk.length;
  }

  /** Returns the next key of the walk started by {@link #enumeration()}. */
  public String next() {
    if (!more()) throw new NoSuchElementException();
    return walk[walkPos++];
  }

  /** Equal to any Map with the same keys and values. */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof Map) || ((Map<?, ?>) o).size() != size()) return false;
    Map<?, ?> m = (o instanceof Table) ? ((Table) o).map : (Map<?, ?>) o;
    for (Entry<String, Object> e : entries()) {
      Object v = e.getValue();
      Object w = m.get(e.getKey());
      if ((v == null) ? (w != null || !m.containsKey(e.getKey())) : !v.equals(w)) return false;
    }
    return true;
  }

  /** The Map hash: the sum of key hash XOR value hash over the entries. */
  @Override
  public int hashCode() {
    int h = 0;
    for (Entry<String, Object> e : entries()) {
      h += e.hashCode();
    }
    return h;
  }

  /** Returns a copy; sub-tables are copied too, other values shared. */
  public Table copy() {
    Table t = new Table(mode, flags);
    for (Entry<String, Object> e : entries()) {
      Object v = e.getValue();
      t.map.put(e.getKey(), (v instanceof Table) ? ((Table) v).copy() : v);
    }
    return t;
  }

  /**
   * Returns a new table with the entries of a, then those of b over them. With recursive, where
   * both hold a table under one key, the two are merged likewise. Neither input changes.
   */
  public static Table merge(Table a, Table b, boolean recursive) {
    Table t = a.copy();
    for (Entry<String, Object> e : b.entries()) {
      Object mine = t.map.get(e.getKey());
      Object v = e.getValue();
      if (recursive && mine instanceof Table && v instanceof Table) v = merge((Table) mine, (Table) v, true);
      t.map.put(e.getKey(), v);
    }
    return t;
  }

  /** Stores every entry of the source here, replacing present keys. */
  public void merge(Keyable src) {
    for (String key : src.getKeys()) {
      putx(key, src.getKey(key));
    }
  }

  /** Walks a snapshot of the keys; also its own Iterable, so it can be reused after reset. */
  public class Iterator implements java.util.Iterator<String>, Iterable<String> {

    private final String[] keys = getKeys();
    private int next;
    private String key;

    @Override
    public boolean hasNext() {
      return next < keys.length;
    }

    @Override
    public String next() {
      if (!hasNext()) throw new NoSuchElementException();
      return key = keys[next++];
    }

    /** Returns the value of the key that next() returned last. */
    public Object getValue() {
      return (key == null) ? null : getx(key);
    }

    /** Starts the walk over. */
    public void reset() {
      next = 0;
      key = null;
    }

    @Override
    public Iterator iterator() {
      return this;
    }
  }

  /** The backing map of mode KeyVector: a KeyVector, so values are found by identity. */
  private static final class KeyVectorMap extends AbstractMap<String, Object> {

    private final KeyVector kv = new KeyVector();

    @Override
    public int size() {
      return kv.size();
    }

    @Override
    public boolean containsKey(Object key) {
      return (key instanceof String) && kv.containsKey((String) key);
    }

    @Override
    public boolean containsValue(Object value) {
      return kv.containsValue(value);
    }

    @Override
    public Object get(Object key) {
      return (key instanceof String) ? kv.getKey((String) key) : null;
    }

    @Override
    public Object put(String key, Object value) {
      return kv.setKey(key, value);
    }

    @Override
    public Object remove(Object key) {
      return (key instanceof String) ? kv.removeKey((String) key) : null;
    }

    @Override
    public void clear() {
      kv.clear();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
      return new AbstractSet<Entry<String, Object>>() {
        @Override
        public int size() {
          return kv.size();
        }

        @Override
        public java.util.Iterator<Entry<String, Object>> iterator() {
          final String[] keys = kv.getKeys();
          return new java.util.Iterator<Entry<String, Object>>() {
            private int next;

            @Override
            public boolean hasNext() {
              return next < keys.length;
            }

            @Override
            public Entry<String, Object> next() {
              if (!hasNext()) throw new NoSuchElementException();
              final String k = keys[next++];
              return new SimpleEntry<String, Object>(k, kv.getKey(k)) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object setValue(Object value) {
                  kv.setKey(k, value);
                  return super.setValue(value);
                }
              };
            }

            @Override
            public void remove() {
              kv.removeKey(keys[next - 1]);
            }
          };
        }
      };
    }
  }

  // ------------------------------------------------------------------------- reading text

  /** Replaces the entries by those of the table text in the bytes. */
  public void fromBytes(byte[] bytes) {
    fromBytes(bytes, 0, bytes.length);
  }

  /**
   * Replaces the entries by those of the table text in {@code length} bytes from {@code start}
   * (UTF-8), read with this table's flags.
   *
   * @throws MidasException for badly formed text, with CheckMalformed
   */
  public void fromBytes(byte[] bytes, int start, int length) {
    Table t = new Table(mode, flags);
    t.parseInto(new String(bytes, start, length, StandardCharsets.UTF_8));
    map.clear();
    map.putAll(t.map);
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
  }

  /** Returns the index of the quote that closes the one at i, or -1. */
  private static int endQuote(String s, int i, int end, boolean escapes) {
    for (int j = i + 1; j < end; j++) {
      char c = s.charAt(j);
      if (c == '\\' && escapes) j++;
      else if (c == '"') return j;
    }
    return -1;
  }

  private void parseInto(String text) {
    int b = 0;
    int e = text.length();
    while (b < e && isSpace(text.charAt(b))) b++;
    while (e > b && isSpace(text.charAt(e - 1))) e--;
    if ((flags & CHECKMALFORMED) != 0) checkMalformed(text, b, e);
    Parser p = new Parser(text, b, e);
    if (b < e && text.charAt(b) == '{') p.pos++;
    p.entries(this);
  }

  /** Throws for text that is not one brace-enclosed table with closed quotes; never quotes it. */
  private void checkMalformed(String s, int b, int e) {
    boolean open = b < e && s.charAt(b) == '{';
    boolean close = e > b && s.charAt(e - 1) == '}';
    if (!open || !close) {
      throw new MidasException("Malformed Table: " + (open ? "" : "missing open brace")
          + (open || close ? "" : ", ") + (close ? "" : "missing close brace"));
    }
    int depth = 0;
    for (int i = b; i < e; i++) {
      char c = s.charAt(i);
      if (c == '"') {
        i = endQuote(s, i, e, (flags & DISABLEESCAPESEQUENCES) == 0);
        if (i < 0) throw new MidasException("Malformed Table: missing closing quote");
      } else if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0 && i != e - 1) {
        throw new MidasException("Malformed Table: text after the close brace");
      }
    }
    if (depth != 0) throw new MidasException("Malformed Table: missing close brace");
  }

  /**
   * Reads the entries of table text. Entries split at ',' and key from value at '=', outside
   * quotes, sub-tables and parenthesis groups; a '(' with a matching ')' before the next quote or
   * brace opens a group.
   */
  private static final class Parser {

    private final String s;
    private final int end;
    private int pos;

    Parser(String s, int pos, int end) {
      this.s = s;
      this.pos = pos;
      this.end = end;
    }

    private void skipSpace() {
      while (pos < end && isSpace(s.charAt(pos))) pos++;
    }

    /** Returns the index of the ')' that closes the group opened at i, or -1. */
    private int groupEnd(int i) {
      int depth = 0;
      for (int j = i; j < end; j++) {
        char c = s.charAt(j);
        if (c == '"' || c == '{' || c == '}') return -1;
        if (c == '(') depth++;
        else if (c == ')' && --depth == 0) return j;
      }
      return -1;
    }

    /** Reads entries into t up to and including the '}' that ends them, or to the end. */
    void entries(Table t) {
      while (true) {
        skipSpace();
        if (pos >= end) return;
        char c = s.charAt(pos);
        if (c == '}') {
          pos++;
          return;
        }
        if (c == ',') {
          pos++;
          continue;
        }
        String key = key();
        Object value = "";
        if (pos < end && s.charAt(pos) == '=') {
          pos++;
          value = value(t);
        }
        if (key.length() > 2 && key.charAt(1) == ':' && "BILXFD".indexOf(key.charAt(0)) >= 0) {
          key = key.substring(2);
        }
        t.map.put(t.norm(key), value);
      }
    }

    private String key() {
      if (s.charAt(pos) == '"') {
        int q = s.indexOf('"', pos + 1);
        if (q < 0 || q >= end) q = end;
        String k = s.substring(pos + 1, q);
        pos = Math.min(q + 1, end);
        skipSpace();
        return k;
      }
      int start = pos;
      while (pos < end) {
        char c = s.charAt(pos);
        if (c == '=' || c == ',' || c == '}') break;
        int g = (c == '(') ? groupEnd(pos) : -1;
        if (g > 0) {
          pos = g + 1;
          continue;
        }
        if (c == ')' && doNotAllowRandomParen) {
          pos++;
          return s.substring(start, pos - 1).trim();
        }
        pos++;
      }
      return s.substring(start, pos).trim();
    }

    private Object value(Table t) {
      boolean trim = (t.flags & DISABLECONSISTENTHANDLINGOFWHITESPACE) == 0;
      boolean escapes = (t.flags & DISABLEESCAPESEQUENCES) == 0;
      if (trim) skipSpace();
      if (pos < end && s.charAt(pos) == '{') {
        Table sub = new Table(t.mode, t.flags);
        pos++;
        entries(sub);
        skipToSeparator();
        return sub;
      }
      boolean a = s.startsWith("A:\"", pos);
      if (a) pos += 2;
      if (pos < end && s.charAt(pos) == '"') {
        String str = quoted(escapes);
        skipToSeparator();
        return a ? new Data(str) : str;
      }
      int start = pos;
      while (pos < end) {
        char c = s.charAt(pos);
        if (c == ',' || c == '}') break;
        int g = (c == '(') ? groupEnd(pos) : (c == '"') ? endQuote(s, pos, end, escapes) : -1;
        pos = (g > 0) ? g + 1 : pos + 1;
      }
      String raw = s.substring(start, pos);
      return typed(trim ? raw.trim() : raw);
    }

    private void skipToSeparator() {
      while (pos < end && s.charAt(pos) != ',' && s.charAt(pos) != '}') pos++;
    }

    /** Reads a quoted string from the quote at pos, decoding escapes if asked. */
    private String quoted(boolean escapes) {
      StringBuilder sb = new StringBuilder();
      pos++;
      while (pos < end) {
        char c = s.charAt(pos++);
        if (c == '"') break;
        if (c != '\\' || !escapes || pos >= end) {
          sb.append(c);
          continue;
        }
        char n = s.charAt(pos++);
        int digits = (n == 'u') ? 4 : (n == 'x') ? 2 : 0;
        if (digits > 0 && pos + digits <= end && s.substring(pos, pos + digits).matches("[0-9a-fA-F]+")) {
          sb.append((char) Integer.parseInt(s.substring(pos, pos + digits), 16));
          pos += digits;
        } else if (n == 't') {
          sb.append('\t');
        } else if (n == 'n') {
          sb.append('\n');
        } else if (n == 'r') {
          sb.append('\r');
        } else if (n == '\\' || n == '"') {
          sb.append(n);
        } else {
          sb.append('\\').append(n);
        }
      }
      return sb.toString();
    }
  }

  /**
   * Turns unquoted value text into a value: {@code l: i: b: x: f: d: n:} give Integer, Short,
   * Byte, Long, Float, Double and BigDecimal; {@code B: I: L: X: F: D: A:} a Data of that type
   * (a Java number under the Java-behaviour option); {@code T:} a Time; a plain number a Data
   * (L, X or D). Anything else stays text.
   */
  private static Object typed(String v) {
    try {
      Matcher m = TYPED.matcher(v);
      if (m.matches()) {
        String body = m.group(2);
        char type = m.group(1).charAt(0);
        switch (type) {
          case 'l': return Integer.valueOf(body);
          case 'i': return Short.valueOf(body);
          case 'b': return Byte.valueOf(body);
          case 'x': return Long.valueOf(body);
          case 'f': return Float.valueOf(body);
          case 'd': return Double.valueOf(body);
          case 'n': return new BigDecimal(body);
          case 'T': return new Time(body);
          default: return data(body, type);
        }
      }
      if (INTEGER.matcher(v).matches() && new BigInteger(v).bitLength() < 64) {
        long x = Long.parseLong(v);
        return data(v, (x == (int) x) ? 'L' : 'X');
      }
      if (DECIMAL.matcher(v).matches()) return data(v, 'D');
    } catch (RuntimeException e) {
      // not a value of that type: keep the text
    }
    return v;
  }

  private static Object data(String text, char type) {
    Data d = Data.fromString(text, type, null);
    boolean scalar = !text.trim().startsWith("(") && type != 'A';
    return (scalar && favorJava()) ? d.toNumber() : d;
  }

  // ------------------------------------------------------------------------- writing text

  /**
   * Returns the table text. It is written without escapes in quoted strings (DisableEscapeSequences
   * added) unless SerializeWithOriginalFlags is set; Java numbers are written bare unless
   * KeepJavaNumericType (lower-case type prefix) or the Java-behaviour option (Data letter).
   */
  @Override
  public String toString() {
    return write(new StringBuilder(), (flags & SERIALIZEWITHORIGINALFLAGS) == 0, false).toString();
  }

  /** Returns the table text, written with the table's own flags. */
  public StringBuffer toStringBuffer() {
    return new StringBuffer(write(new StringBuilder(), false, false));
  }

  /**
   * Returns the table text as UTF-8 bytes, written with the table's own flags; every Java number
   * and Time carries its type prefix, so the bytes read back into the same types.
   */
  public byte[] toBytes() {
    return write(new StringBuilder(), false, true).toString().getBytes(StandardCharsets.UTF_8);
  }

  private StringBuilder write(StringBuilder sb, boolean raw, boolean typed) {
    return writeMap(sb, entries(), flags | (raw ? DISABLEESCAPESEQUENCES : 0), raw, typed);
  }

  private static StringBuilder writeMap(StringBuilder sb, Collection<? extends Entry<?, ?>> entries,
      int f, boolean raw, boolean typed) {
    sb.append('{');
    String sep = "";
    for (Entry<?, ?> e : entries) {
      sb.append(sep);
      sep = ",";
      writeEntry(sb, String.valueOf(e.getKey()), e.getValue(), f, raw, typed);
    }
    return sb.append('}');
  }

  private static void writeEntry(StringBuilder sb, String key, Object v, int f, boolean raw, boolean typed) {
    if ((f & QUOTEDKEYSSERIALIZATION) != 0) sb.append('"').append(key).append('"');
    else sb.append(key);
    sb.append('=');
    if (v instanceof Table) {
      ((Table) v).write(sb, raw, typed);
    } else if (v instanceof Map) {
      writeMap(sb, new ArrayList<>(((Map<?, ?>) v).entrySet()), f, raw, typed);
    } else if (v == null) {
      sb.append("null");
    } else if (v instanceof Data && ((Data) v).getFormatTypeChar() == 'A') {
      quote(sb.append("A:"), v.toString(), (f & DISABLEESCAPESEQUENCES) == 0);
    } else if (v instanceof Data) {
      sb.append(((Data) v).getFormatTypeChar()).append(':').append(v);
    } else if (v instanceof Number) {
      writeNumber(sb, (Number) v, favorJava() ? 'U' : (typed || (f & KEEPJAVANUMERICTYPE) != 0) ? 'l' : ' ');
    } else if (v instanceof Time && (typed || (f & SERIALIZETIMEASTCOLON) != 0)) {
      sb.append("T:").append(((Time) v).toStringTColon());
    } else {
      quote(sb, String.valueOf(v), (f & DISABLEESCAPESEQUENCES) == 0);
    }
  }

  /**
   * Writes a Java number: bare for style ' ', with a lower-case type prefix for 'l', with the
   * upper-case Data letter for 'U'. Numbers too large for a long or a double take {@code n:}.
   */
  private static void writeNumber(StringBuilder sb, Number n, char style) {
    if (style == ' ') {
      sb.append(n);
      return;
    }
    char c = 'd';
    if (n instanceof Integer || n instanceof AtomicInteger) c = 'l';
    else if (n instanceof Short) c = 'i';
    else if (n instanceof Byte) c = 'b';
    else if (n instanceof Long || n instanceof AtomicLong || n instanceof LongAdder
        || n instanceof LongAccumulator) c = 'x';
    else if (n instanceof Float) c = 'f';
    else if (n instanceof BigInteger) c = (((BigInteger) n).bitLength() < 64) ? 'x' : 'n';
    else if (n instanceof BigDecimal) c = bigDecimalType((BigDecimal) n);
    String text;
    switch (c) {
      case 'x': text = Long.toString(n.longValue()); break;
      case 'f': text = Float.toString(n.floatValue()); break;
      case 'd': text = Double.toString(n.doubleValue()); break;
      case 'n': text = n.toString(); break;
      default: text = Integer.toString(n.intValue()); break;
    }
    if (style == 'U' && c != 'n') c = Character.toUpperCase(c);
    sb.append(c).append(':').append(text);
  }

  private static char bigDecimalType(BigDecimal d) {
    if (d.signum() == 0 || d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0) {
      try {
        d.longValueExact();
        return 'x';
      } catch (ArithmeticException e) {
        return 'n';
      }
    }
    return Double.isFinite(d.doubleValue()) ? 'd' : 'n';
  }

  /** Writes a quoted string; with escapes, backslash, quote and control or non-ASCII chars escaped. */
  private static void quote(StringBuilder sb, String s, boolean escapes) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!escapes) sb.append(c);
      else if (c == '\\' || c == '"') sb.append('\\').append(c);
      else if (c == '\t') sb.append("\\t");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04X", (int) c));
      else sb.append(c);
    }
    sb.append('"');
  }

  // ------------------------------------------------------------------------- files

  /** Writes the table to a text file, one {@code KEY=VALUE} a line, in the form toBytes uses. */
  public void toTextFile(TextFile tf) {
    tf.open(TextFile.OUTPUT);
    for (Entry<String, Object> e : entries()) {
      StringBuilder sb = new StringBuilder();
      writeEntry(sb, e.getKey(), e.getValue(), flags, false, true);
      tf.writeln(sb.toString());
    }
    tf.close();
  }

  /**
   * Replaces the entries by those of a text file of {@code KEY=VALUE} lines, where a value may
   * be a sub-table over several lines and {@code //} outside quotes starts a comment.
   */
  public void fromTextFile(TextFile tf) {
    tf.open();
    try {
      fromText(tf.readAll());
    } finally {
      tf.close();
    }
  }

  /** Replaces the entries by those of the text of a table file (see {@link #fromTextFile}). */
  public void fromText(String text) {
    StringBuilder sb = new StringBuilder("{");
    boolean escapes = (flags & DISABLEESCAPESEQUENCES) == 0;
    for (String line : text.split("\r?\n")) {
      int cut = line.length();
      for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        if (c == '"') {
          int q = endQuote(line, i, line.length(), escapes);
          i = (q < 0) ? line.length() : q;
        } else if (c == '/' && line.startsWith("//", i)) {
          cut = i;
          break;
        }
      }
      sb.append(line, 0, cut).append(',');
    }
    Table t = new Table(mode, flags);
    t.parseInto(sb.append('}').toString());
    map.clear();
    map.putAll(t.map);
  }

  /**
   * Reads a table file (see {@link #fromTextFile}).
   *
   * @param ctx the Midas context, or null for the current one
   * @param fileName the file's path, or a {@code ram:} name
   * @param keepCase whether keys keep their case (the table is CaseSensitive)
   */
  public static Table fromOpalFile(Midas ctx, String fileName, boolean keepCase) {
    Table t = new Table(defaultMode, defaultFlags | (keepCase ? CASESENSITIVE : 0));
    t.fromTextFile(new TextFile(ctx != null ? ctx : Shell.getMidasContext(), fileName));
    return t;
  }

  /** Writes the mode, the flags and the table text (toBytes). */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    byte[] bytes = toBytes();
    out.writeInt(mode);
    out.writeInt(flags);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    mode = in.readInt();
    flags = in.readInt();
    map = newStore(mode);
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    fromBytes(bytes);
  }
}
