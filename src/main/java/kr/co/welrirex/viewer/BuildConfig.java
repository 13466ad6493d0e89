package kr.co.welrirex.viewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
