package com.selravik.ikeafamily;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
