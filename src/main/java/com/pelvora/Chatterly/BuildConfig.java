package com.pelvora.Chatterly;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
