package nxm.sys.lib;

import java.util.EnumSet;

/**
 * A set of options taken from one enum. A mask made by {@link #constant} cannot be changed;
 * {@link #copy()} gives a changeable one.
 */
public class MaskValue<E extends Enum<E>> {

  private final EnumSet<E> set;
  private final boolean constant;

  private MaskValue(EnumSet<E> set, boolean constant) {
    this.set = set;
    this.constant = constant;
  }

  /** Returns a mask that cannot be changed, holding the given options. */
  @SafeVarargs
  public static <E extends Enum<E>> MaskValue<E> constant(Class<E> type, E... values) {
    EnumSet<E> s = EnumSet.noneOf(type);
    for (E e : values) s.add(e);
    return new MaskValue<>(s, true);
  }

  /** Returns a changeable mask holding the same options. */
  public MaskValue<E> copy() {
    return new MaskValue<>(EnumSet.copyOf(set), false);
  }

  /**
   * Adds an option.
   *
   * @throws UnsupportedOperationException on a constant mask
   */
  public void set(E value) {
    if (constant) throw new UnsupportedOperationException("A constant MaskValue cannot change");
    set.add(value);
  }

  /** Tells whether an option is in the mask. */
  public boolean isSet(E value) {
    return set.contains(value);
  }
}
