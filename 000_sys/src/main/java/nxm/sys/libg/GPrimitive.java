package nxm.sys.libg;

import java.awt.Container;
import java.lang.reflect.Field;

import nxm.sys.lib.MidasException;

/**
 * A graphics primitive: one that draws in a window, held in its public field {@code MW}.
 * The helpers read that field by reflection, so they work on any object that has it.
 */
public interface GPrimitive {

  /** Tells whether the object is a graphics primitive. */
  static boolean isInstance(Object obj) {
    return obj instanceof GPrimitive;
  }

  /** Returns the window held in the primitive's {@code MW} field. */
  static MWindow getMWindowViaReflection(Object prim) {
    return (MWindow) getField(prim, "MW");
  }

  /** Returns the container of the primitive's window, or null when it has no window. */
  static Container getGraphicsContainerViaReflection(Object prim) {
    MWindow mw = getMWindowViaReflection(prim);
    return (mw == null) ? null : (Container) getField(mw, "panel");
  }

  private static Object getField(Object obj, String name) {
    try {
      Field f = obj.getClass().getField(name);
      return f.get(obj);
    } catch (ReflectiveOperationException e) {
      throw new MidasException("No public field " + name + " in " + obj.getClass().getName(), e);
    }
  }
}
