/*
 * Keeps a shared first-in, first-out queue of Buffer objects alongside five MessageDispatchThread
 * workers created with the pool. release() appends and acquire() removes the oldest entry, both
 * under one static lock; acquire returns null when the queue is empty. getInstance() returns null
 * until createInstance() has run.
 */
import java.util.Vector;

public final class ObjectPool {

    /**
     * Zero-length array used only as the monitor for the queue.
     */
    static private byte[] lock = new byte[0];

    static private ObjectPool instance;

    private MessageDispatchThread[] slots;

    private Vector entries;

    private ObjectPool() {
        this.entries = new Vector();
        this.slots = new MessageDispatchThread[5];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new MessageDispatchThread(this);
        }
    }

    public final void release(Buffer a) {
        synchronized (lock) {
            this.entries.addElement(a);
        }
    }

    private Buffer acquire() {
        Buffer a = null;
        synchronized (lock) {
            if (!this.entries.isEmpty()) {
                a = (Buffer) this.entries.elementAt(0);
                // Removing the element taken from index 0 keeps the queue first-in, first-out.
                this.entries.removeElement(a);
            }
        }
        return a;
    }

    public static void createInstance() {
        if (instance == null) {
            instance = new ObjectPool();
        }
    }

    public static ObjectPool getInstance() {
        return instance;
    }

    /**
     * Getter for {@link ObjectPool#entries} field.
     * 
     * @param p
     *            object pool
     * @return value of entries
     */
    static Vector getEntries(ObjectPool p) {
        return p.entries;
    }

    /**
     * Alias for {@link ObjectPool#acquire()} method.
     * 
     * @param p
     *            object pool
     * @return object acquired
     */
    static Buffer acquireFrom(ObjectPool p) {
        return p.acquire();
    }
}
