package ai;

import java.util.Vector;

/**
 * Fires each TimedBehavior while its count is below computeRunLimit. It fires on the first chance,
 * and again once computeInterval ticks have passed.
 */
public final class TickScheduler {
  private Vector entries;
  private int tickCount = 0;
  public long lastTimeMillis;

  public TickScheduler(Vector entries) {
    this.entries = entries;

    for (int ix = 0; ix < entries.size(); ++ix) {
      TimedBehavior ent = (TimedBehavior) entries.elementAt(ix);
      ent.elapsedMillis = 0L;
    }

  }

  public final void tick() {
    long now = System.currentTimeMillis();
    long delta = now - lastTimeMillis;
    lastTimeMillis = now;
    ++tickCount;

    for (int ix = 0; ix < entries.size(); ++ix) {
      TimedBehavior ent = (TimedBehavior) entries.elementAt(ix);
      ent.elapsedMillis += delta;

      if (0 < tickCount) {
        if (ent.count < ent.computeRunLimit()) {
          boolean isTriggered = false;
          if (ent.count == 0) {
            isTriggered = true;
          }

          // A behavior that fired at tick 5 with computeInterval 3 fires again at tick 8.
          if ((tickCount - ent.lastRunTick) >= ent.computeInterval()) {
            isTriggered = true;
          }

          if (isTriggered) {
            ent.refresh();
            ++ent.count;
            ent.lastRunTick = tickCount;
            // Firing resets the accumulated time.
            ent.elapsedMillis = 0L;
          }
        }
      }
    }
  }

  public final int getTickCount() {
    return tickCount;
  }
}
