// Stand-in for the platform's ThreadPools: makes named fixed-size pools.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }
}
