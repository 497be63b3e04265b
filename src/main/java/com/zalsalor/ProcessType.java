package com.zalsalor;

public enum ProcessType {
    Unknown, Host, Guest
}
