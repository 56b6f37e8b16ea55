package nxm.sys.inc;

/**
 * An object whose values are reached by key.
 */
public interface Keyable {

  /** Returns every key, in the object's order. */
  String[] getKeys();

  /** Returns the value of a key, or null when there is none. */
  Object getKey(String key);

  /** Sets the value of a key and returns the one it had, or null. */
  Object setKey(String key, Object value);
}
