package util;

import java.lang.reflect.Field;

public class ReflectUtil {
  /** Sets a static field, final ones too; a failure is logged, not thrown. */
  public static void setStaticField(String className, String fieldName, Object value) {
    try {
      Field field = Class.forName(className).getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(null, value);
    } catch (Exception e) {
      Logger.warn(String.format("set %s.%s failed: %s", className, fieldName, e));
    }
  }
}
