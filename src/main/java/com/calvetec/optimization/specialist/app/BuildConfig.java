package com.calvetec.optimization.specialist.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
