package nxm.sys.inc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from names to values that keeps the order its entries were added in, as made from an
 * XML document: a value is a String, a MapKBT, or a {@code java.util.List} of them.
 */
public interface MapKBT extends Map<String, Object> {

  /** The plain insertion-ordered MapKBT. */
  class AbstractMapKBT extends LinkedHashMap<String, Object> implements MapKBT {

    private static final long serialVersionUID = 1L;
  }
}
