/*
 * Stores shorts in a fixed circular buffer of 2048 slots. offer writes at tail and poll reads at
 * head, each index wrapping by masking with capacity - 1, while size counts stored values and
 * guards both ends.
 */
package actor;

public final class ShortQueue
{
    private short buffer[];
    private int capacity;
    private int head;
    private int tail;
    private int size;

    public ShortQueue(int requestedCapacity)
    {
        head = 0;
        tail = 0;
        size = 0;
        int setBits = 0;
        for(int k = 0; k < 32; k++)
            if((2048 & 1 << k) == 1 << k)
                setBits++;

        if(setBits > 1)
        {
			core.TextRenderer.log("queue size is not a power of 2. Creation of circular queue failed");
            return;
        } else
        {
            capacity = 2048;
            buffer = new short[2048];
            return;
        }
    }

    public final short poll()
    {
        // An empty queue logs and returns -1, so callers that may store -1 should test isEmpty
        // first.
        if(size == 0)
        {
			core.TextRenderer.log("Circular queue is empty");
            return -1;
        } else
        {
            short result = buffer[head];
            // The mask works because 2048 is a power of two: head 2047 gives 2048 & 2047, which is
            // 0.
            head = head + 1 & capacity - 1;
            size--;
            return result;
        }
    }

    public final void offer(short value)
    {
        // When full, the value is logged and dropped; nothing is overwritten.
        if(size < capacity)
        {
            buffer[tail] = value;
            tail = tail + 1 & capacity - 1;
            size++;
        } else
        {
            core.TextRenderer.log("Circular queue is full");
        }
    }

    public final boolean isEmpty()
    {
        if(size == 0)
            return true;
        else
            return false;
    }
}
