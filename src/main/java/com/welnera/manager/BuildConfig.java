package com.welnera.manager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
