import java.util.Random;

public final class Util {
   private static final Random generator = new Random();

   /**
    * A value from 0 to n - 1.
    */
   public static int random(int n) {
      return (generator.nextInt() >>> 1) % n;
   }
}
