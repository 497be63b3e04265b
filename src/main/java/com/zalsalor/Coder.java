package com.zalsalor;

public interface Coder {
    enum ProcessResult {
        ;

        public int getIntegerValueForProcessResult() {
            throw new UnsupportedOperationException("comes with issue 5");
        }
    }
}
