// Stand-in for the host's read-only environment of a data operation: gives its feedback.
package com.im.commons.progress;

public interface DFEnvironmentRO {

    DFEnvironmentRO DEV_NULL = new DFEnvironmentRW() {
        private final DFFeedback feedback = new DFFeedback();

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    };

    DFFeedback getFeedback();
}
