package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A predicate with the type of value it tests, used to filter data by field (for example
 * "POS.LON" mapped to a longitude range check).
 */
public class PredicateType {

  private final Predicate<Object> pred;
  private final Class<?> type;

  /** The description names the check for the caller; the predicate does not keep it. */
  @SuppressWarnings("unchecked")
  public <T> PredicateType(Predicate<T> pred, Class<T> type, String description) {
    this.pred = (Predicate<Object>) pred;
    this.type = type;
  }

  /** Returns a new, empty map of field paths to predicates, in insertion order. */
  public static Map<String, PredicateType> getNewPredicateTypeMap() {
    return new LinkedHashMap<>();
  }

  /** Tests a value; a value that is not of this predicate's type fails. */
  public boolean test(Object value) {
    return type.isInstance(value) && pred.test(value);
  }
}
