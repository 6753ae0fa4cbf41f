/*
 * Computes the last value a progression reaches going from start toward end by step; for example,
 * start 0, end 10, step 3 gives 10 − (1 − 0) = 9.
 */
package app.util;

public abstract class IntProgressionKt {
   public static final int lastProgressionValue(int start, int end, int step) {
      if (step > 0) {
         if (start < end) {
            end -= modularDifference(end, start, step);
         }
      } else {
         if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
         }

         if (start > end) {
            end += modularDifference(start, end, -step);
         }
      }

      return end;
   }

   private static final int modularDifference(int first, int second, int modulus) {
      return modulo(modulo(first, modulus) - modulo(second, modulus), modulus);
   }

   /**
    * Java's % keeps the dividend's sign, so −7 % 3 is −1, corrected here to 2.
    */
   private static final int modulo(int value, int modulus) {
      int remainder = value % modulus;
      if (remainder < 0) {
         remainder += modulus;
      }

      return remainder;
   }
}
