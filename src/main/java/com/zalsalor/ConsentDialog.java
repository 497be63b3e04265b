/*
 * Lets code holding a consent dialog close it through dismiss.
 */
package com.zalsalor;

public interface ConsentDialog {
    void dismiss();
}
