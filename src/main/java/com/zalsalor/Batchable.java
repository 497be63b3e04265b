package com.zalsalor;

/**
 * A target whose changes can be gathered and shown together.
 */
public interface Batchable {
    boolean isUpdateInProgress();

    void beginUpdate();

    void endUpdate();
}
