/*
 * Three quality levels, declared from lowest to highest.
 */
package com.zalsalor;

public enum ScreenQualityLevel {
    Low, Medium, High
}
