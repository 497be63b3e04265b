/*
 * Declares a single no-argument dispose method for implementers to provide.
 */
package com.zalsalor;

public interface Disposable {
    void dispose();
}
