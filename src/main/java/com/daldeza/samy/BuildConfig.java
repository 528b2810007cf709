package com.daldeza.samy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
