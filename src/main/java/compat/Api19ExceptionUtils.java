/*
 * Adds one exception to another as suppressed. It uses Throwable.addSuppressed when the runtime
 * reports Android API level 19 or higher, or no usable level at all, and the parent ExceptionUtils
 * fallback otherwise. The level is read by reflection once, in a static initializer.
 */
package compat;

import kotlin.jvm.internal.Intrinsics;
import java.lang.reflect.Field;
import app.util.ExceptionUtils;

public class Api19ExceptionUtils extends ExceptionUtils {
  @Override
  public void addSuppressed(
      Throwable cause,
      Throwable exception
  ) {
    // Both arguments are checked for null first, and Kotlin's Intrinsics throws for a null one.
    Intrinsics.checkNotNullParameter(cause, "cause");
    Intrinsics.checkNotNullParameter(exception, "exception");

    if (isAtLeastApi(19)) {
      cause.addSuppressed(exception);
    } else {
      super.addSuppressed(cause, exception);
    }
  }

  // An unknown SDK level counts as new enough
  private final boolean isAtLeastApi(final int api) {
    final Integer sdk = SdkVersion.sdkInt;
    return sdk == null || sdk >= api;
  }

  private static final class SdkVersion {
    public static final SdkVersion INSTANCE = new SdkVersion();

    public static final Integer sdkInt;

    static {
      Integer value = null;
      try {
        // The class is looked up by name, so this still loads where android.os.Build is absent.
        // Any failure leaves the value null.
        Class<?> clazz = Class.forName("android.os.Build$VERSION");
        Field field = clazz.getField("SDK_INT");
        Object fieldValue = field.get(null);
        if (fieldValue instanceof Integer) value = (Integer) fieldValue;
      } catch (Throwable t) {
        value = null;
      }

      // Zero or negative values count as unknown, so a reported 0 becomes null and isAtLeastApi
      // then returns true.
      sdkInt = (value != null && value > 0) ? value : null;
    }
  }
}
