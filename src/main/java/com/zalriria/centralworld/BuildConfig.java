package com.zalriria.centralworld;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
