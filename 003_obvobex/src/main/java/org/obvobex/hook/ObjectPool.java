/*
 * Holds one volatile Task slot, which release empties while returning null; createPool returns an
 * array of POOL_SIZE (4096) fresh instances, each with an empty slot.
 */
package org.obvobex.hook;

import app.workpool.Task;

public final class ObjectPool {

    private final static int POOL_SIZE = 4096;

    private volatile Task cachedValue;

    protected ObjectPool() {}

    protected final Task release() {
        cachedValue = null;
        return null;
    }

    protected static ObjectPool[] createPool(int size) {
        ObjectPool poolSize[] = new ObjectPool[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            poolSize[i] = new ObjectPool();
        }
        return poolSize;
    }
}
