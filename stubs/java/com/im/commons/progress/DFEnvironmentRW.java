// Stand-in for the host's environment of a data operation that may write.
package com.im.commons.progress;

public interface DFEnvironmentRW extends DFEnvironmentRO {
}
