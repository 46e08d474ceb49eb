/**
 * Integer arithmetic on 16.16 fixed-point values, where 65536 is 1.0; the static initializer
 * builds degree-to-radian factors from the fixed-point pi.
 */
final class FixedMath {
   public static final int DEGREE_TO_RADIAN;
   public static final int HALF_DEGREE_TO_RADIAN;

   public static final int toFixed(int value) {
      return value << 16;
   }

   public static final int multiply(int a, int b) {
      // The long product keeps all bits: 2.0 * 3.0 is 131072 * 196608 = 25769803776, shifted right
      // 16 to 393216 = 6.0.
      long product = (long)a * (long)b;
      return (int)(product >> 16);
   }

   public static final int divide(int a, int b) {
      long shifted = (long)a << 32;
      return (int)(shifted / (long)b >> 16);
   }

   public static final int sqrt(int value) {
      // Newton iteration starting from (value + 1.0) / 2, run a fixed eight times.
      int root = value + 65536 >> 1;

      for(int i = 0; i < 8; ++i) {
         root = root + divide(value, root) >> 1;
      }

      return root;
   }

   // 205887 is PI in 16.16 fixed point; the result uses the Taylor series x - x^3/6 + x^5/120
   public static final int sin(int angle) {
      if (angle != 0 && angle != 205887) {
         int sign = 1;
         // Folds an angle in 0..2π into 0..π/2 with a sign: 102943, 308830 and 411774 are π/2,
         // 3π/2 and 2π.
         if (angle > 102943 && angle <= 205887) {
            angle = 205887 - angle;
         } else if (angle > 205887 && angle <= 308830) {
            angle -= 205887;
            sign = -1;
         } else if (angle > 308830) {
            angle = 411774 - angle;
            sign = -1;
         }

         int square = multiply(angle, angle);
         int term = multiply(multiply(498, square) - 10882, square);
         return sign * multiply(term + 65536, angle);
      } else {
         return 0;
      }
   }

   static {
      DEGREE_TO_RADIAN = divide(205887, toFixed(180));
      HALF_DEGREE_TO_RADIAN = DEGREE_TO_RADIAN / 2;
   }
}
