package com.quatedor.weatherforecats;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
