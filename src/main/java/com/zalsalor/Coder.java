package com.zalsalor;

public interface Coder {
    /** A coder call's result, with the integer code that coder calls return. */
    enum ProcessResult {
        OK(0),
        STREAM_END(1);

        private final int value;

        ProcessResult(int value) {
            this.value = value;
        }

        public int getIntegerValueForProcessResult() {
            return value;
        }
    }
}
