package com.pelriren.pop.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
