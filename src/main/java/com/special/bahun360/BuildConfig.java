package com.special.bahun360;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
