package com.zalsalor;

public enum SessionType {
    Support, Meeting, Access
}
