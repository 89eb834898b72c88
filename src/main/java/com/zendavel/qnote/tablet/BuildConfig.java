package com.zendavel.qnote.tablet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
