/*
 * Base for tasks that keep their own byte pages and page cursor, run through execute and polled
 * through tick.
 */
package ai;

public abstract class ScheduledTask
{
    public short pageIndex;
    public byte[][] pageData;
    public ScheduledTask()
    {
        pageData = null;
    }

    public abstract void execute(SkirmishAI ai);

    public abstract boolean tick(long elapsedMillis);
}
