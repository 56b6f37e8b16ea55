package nxm.ice.lib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * A processing core. The caller's sequence is: construct (the JVM variant's constructor calls
 * setFlow, which runs init once), set keys, open, process streams, poll, get status, close.
 *
 * <p>Keys have the form {@code [T:]NAME}, where the optional type tag T (L int, F float,
 * D double, S string) plays no part in matching. Names compare exactly, ignoring case. A key
 * {@code SUB.NAME} or {@code SUB_NAME} addresses the sub-core SUB (see isSubMatch/subKey).</p>
 */
public abstract class Core extends CoreComponent {

	/** State shared by a core and its sub-cores. */
	public static class Halo {
		/** 0 closed, 1 open. */
		public int state;
		/** Verbose print flags; bit 0 enables the diagnostic lines. */
		public int vbpr;
	}

	public Halo halo = new Halo();
	private boolean flowSet;

	/** Runs init() on the first call; the flow type plays no part in the JVM variant. */
	public void setFlow(int flow) {
		if (!flowSet) {
			flowSet = true;
			init();
		}
	}

	/** Makes this core a sub-core of the core owning halo (sharing it) and runs init(). */
	public void initSub(int id, Halo h) {
		halo = h;
		init();
	}

	/** Sets the defaults. */
	public int init() { return 0; }

	/** Sets a key; returns 0 if handled, -1 for a key this core does not know. */
	public int set(String key, Value value) { return -1; }

	/** Gets a status key; returns 0 if handled, -1 for a key this core does not know. */
	public int get(String key, Value value) { return -1; }

	public abstract int open();
	public abstract int process(Stream si, Stream so);
	public int poll() { return 0; }
	public abstract int close();

	private static int tagLen(String key) {
		return (key.length() >= 2 && key.charAt(1) == ':' && Character.isLetter(key.charAt(0))) ? 2 : 0;
	}

	/** True when key names name; type tags on either are ignored. */
	public boolean isMatch(String key, String name) {
		return key.substring(tagLen(key)).equalsIgnoreCase(name.substring(tagLen(name)));
	}

	/** True when key is {@code [T:]SUB.REST} or {@code [T:]SUB_REST} with a non-empty REST. */
	public boolean isSubMatch(String key, String sub) {
		int t = tagLen(key), n = sub.length();
		if (key.length() <= t + n + 1 || !key.regionMatches(true, t, sub, 0, n)) return false;
		char c = key.charAt(t + n);
		return c == '.' || c == '_';
	}

	/** Removes the first {@code SUB.} or {@code SUB_} segment, keeping any type tag. */
	public String subKey(String key) {
		int t = tagLen(key);
		int i = t;
		while (i < key.length() && key.charAt(i) != '.' && key.charAt(i) != '_') i++;
		if (i >= key.length()) return key;
		return key.substring(0, t) + key.substring(i + 1);
	}

	/**
	 * Loads the key table name, a dotted class-path resource ending in ".tbl" (e.g.
	 * nxm.iq.tbl.dmcfg_qpsk.tbl holds nxm/iq/tbl/dmcfg_qpsk.tbl), and applies every entry in
	 * order through set(). The table is {@code KEY=VALUE} lines as Table.fromText reads them.
	 * A missing table throws when mustExist is set and is warned about otherwise; a key that
	 * set() refuses is warned about.
	 */
	public void setKeyFile(String name, boolean mustExist) {
		String path = name.endsWith(".tbl") ? name.substring(0, name.length() - 4).replace('.', '/') + ".tbl" : name;
		String text;
		try (InputStream in = Core.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				if (mustExist) throw new MidasException("No key table " + name);
				Shell.warning("No key table " + name);
				return;
			}
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MidasException("Cannot read key table " + name, e);
		}
		Table t = new Table();
		t.fromText(text);
		for (Map.Entry<String, Object> e : t.entrySet()) {
			Value v = new Value();
			v.fromS(String.valueOf(e.getValue()));
			if (set(e.getKey(), v) != 0) Shell.warning("Key " + e.getKey() + " of " + name + " not taken");
		}
	}

	/** Copies the named fields to native state; the JVM variant's fields are its state. */
	public void putVars(String names) { }

	/** Copies the named fields from native state; the JVM variant's fields are its state. */
	public void getVars(String names) { }
}
