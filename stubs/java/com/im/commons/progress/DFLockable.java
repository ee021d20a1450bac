// Stand-in for the host's lock holder of a schema or result set; the in-memory data is never locked for good.
package com.im.commons.progress;

public interface DFLockable {

    boolean isLockedForever();
}
