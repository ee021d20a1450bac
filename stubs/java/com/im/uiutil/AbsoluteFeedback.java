// Stand-in for the host's progress callback of the reactant iterators.
package com.im.uiutil;

public interface AbsoluteFeedback {

    void increase(int operatorIdx);
}
