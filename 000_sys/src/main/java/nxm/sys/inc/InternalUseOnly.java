package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that is public for the library's own use; applications should not rely on it.
 */
@Documented
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface InternalUseOnly {
}
