package ai;

/** Abstract base holding a last value, a count and a timestamp. */
public abstract class TimedBehavior {
   protected int lastValue = Integer.MIN_VALUE;
   protected int count = 0;
   protected long timestamp = 0L;

   public abstract int computeInterval();

   public abstract int computeRunLimit();

   public abstract void refresh();

   /** 
    * Returns value * 1000 / 500, computed with integer math.
    */
   public static int secondsToTicks(final int value) {
      // Multiplies before dividing, so 7 gives 14; magnitudes above 2147483 overflow the int
      // product.
      return value * 1000 / 500;
   }

   protected final long getTimestamp() {
      return this.timestamp;
   }
}
