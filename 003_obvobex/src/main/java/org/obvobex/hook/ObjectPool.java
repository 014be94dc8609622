package org.obvobex.hook;

public final class ObjectPool {

    private final static int POOL_SIZE = 4096;

    private volatile CacheSlot cachedValue;

    protected ObjectPool() {}

    protected final CacheSlot release() {
        cachedValue = null;
        return null;
    }

    /**
     * Always fills all POOL_SIZE (4096) slots with new instances.
     */
    protected static ObjectPool[] createPool(int size) {
        ObjectPool poolSize[] = new ObjectPool[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            poolSize[i] = new ObjectPool();
        }
        return poolSize;
    }
}
