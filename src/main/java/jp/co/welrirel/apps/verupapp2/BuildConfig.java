package jp.co.welrirel.apps.verupapp2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
