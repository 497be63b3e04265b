/*
 * The two kinds of file batch: a transfer or a drag.
 */
package com.zalsalor;

public enum FileAction {
    TRANSFER, DRAG
}
