package ai;

/** Abstract base holding the tick of its last run, a run count and the time elapsed since that run. */
public abstract class TimedBehavior {
   protected int lastRunTick = Integer.MIN_VALUE;
   protected int count = 0;
   protected long elapsedMillis = 0L;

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

   protected final long getElapsedMillis() {
      return this.elapsedMillis;
   }
}
