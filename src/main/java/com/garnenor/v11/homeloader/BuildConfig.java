package com.garnenor.v11.homeloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
