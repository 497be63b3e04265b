package com.zalsalor;

/**
 * An enum whose wire value is its own int rather than its ordinal.
 */
public interface CustomIntValuedEnum {
    int getIntValue();
}
