package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Keyable;

/**
 * An ordered list of key/value pairs. Keys keep insertion order, values may be null, and values
 * are found by identity.
 */
public class KeyVector implements Keyable {

  private final List<String> keys = new ArrayList<>();
  private final List<Object> values = new ArrayList<>();

  public KeyVector() {
  }

  @Override
  public String[] getKeys() {
    return keys.toArray(new String[0]);
  }

  @Override
  public Object getKey(String key) {
    int i = keys.indexOf(key);
    return (i < 0) ? null : values.get(i);
  }

  /** Replaces the value of an existing key, else appends the pair; returns the old value or null. */
  @Override
  public Object setKey(String key, Object value) {
    int i = keys.indexOf(key);
    if (i >= 0) return values.set(i, value);
    keys.add(key);
    values.add(value);
    return null;
  }

  /** Removes a key and returns its value, or null when there was none. */
  public Object removeKey(String key) {
    int i = keys.indexOf(key);
    if (i < 0) return null;
    keys.remove(i);
    return values.remove(i);
  }

  /** Tells whether the key is present (its value may be null). */
  public boolean containsKey(String key) {
    return keys.contains(key);
  }

  /** Tells whether this very object is one of the values. */
  public boolean containsValue(Object value) {
    for (Object v : values) {
      if (v == value) return true;
    }
    return false;
  }

  public int size() {
    return keys.size();
  }

  public void clear() {
    keys.clear();
    values.clear();
  }

  /** Sets every entry of the source here, in the source's order. */
  public void merge(Keyable src) {
    for (String key : src.getKeys()) {
      setKey(key, src.getKey(key));
    }
  }
}
