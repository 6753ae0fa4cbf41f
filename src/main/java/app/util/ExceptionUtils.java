/*
 * Calls Throwable.addSuppressed through reflection, using a Method looked up once in the nested
 * holder class, and supplies Kotlin's fallback Random. The holder's static block runs on first use
 * of addSuppressed, per the JVM's lazy class initialization. It scans Throwable's public methods
 * for addSuppressed(Throwable) and getSuppressed. A method that is not found stays null, and the
 * call is then skipped.
 */
package app.util;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ExceptionUtils {
   /**
    * Null arguments fail the Kotlin parameter checks; these and any reflection exception are
    * rethrown as caught, without wrapping, through sneakyThrow.
    */
   public void addSuppressed(Throwable cause, Throwable exception) {
      try {
         Intrinsics.checkNotNullParameter(cause, "cause");
         Intrinsics.checkNotNullParameter(exception, "exception");
         Method addSuppressedMethod = ExceptionUtils.SuppressedHolder.addSuppressedMethod;
         if (addSuppressedMethod != null) {
            addSuppressedMethod.invoke(cause, exception);
         }
      } catch (Throwable thrown) {
         // sneakyThrow never returns; the throw only tells the compiler this path ends.
         throw sneakyThrow(thrown);
      }

   }

   public Random newRandom() {
      return new FallbackThreadLocalRandom();
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable propagates without a
      // ClassCastException.
      throw (T) thrown;
   }

   private static final class SuppressedHolder {
      public static final ExceptionUtils.SuppressedHolder instance = new ExceptionUtils.SuppressedHolder();
      public static final Method addSuppressedMethod;
      public static final Method getSuppressedMethod;

      static {
         Method[] methods = Throwable.class.getMethods();
         Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
         int length = methods.length;
         int index = 0;
         Method found;

         Method candidate;
         while(true) {
            // found is reset here and reused below for the getSuppressed search.
            found = null;
            if (index >= length) {
               candidate = null;
               break;
            }

            candidate = methods[index];
            boolean matches;
            if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
               Class[] parameterTypes = candidate.getParameterTypes();
               Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
               // single requires exactly one parameter type and throws otherwise.
               if (Intrinsics.areEqual(ArraysKt.single(parameterTypes), Throwable.class)) {
                  matches = true;
               } else {
                  matches = false;
               }
            } else {
               matches = false;
            }

            if (matches) {
               break;
            }

            ++index;
         }

         addSuppressedMethod = candidate;

         for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
               found = method;
               break;
            }
         }

         getSuppressedMethod = found;
      }
   }
}
