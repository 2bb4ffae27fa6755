// Stand-in for the platform's distributed lock: an in-JVM reentrant lock per key; close() releases what this handle still holds.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key, String description) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public boolean tryLock(long millis) {
        try {
            boolean locked = lock.tryLock(millis, TimeUnit.MILLISECONDS);
            if (locked) {
                holds++;
            }
            return locked;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }
}
