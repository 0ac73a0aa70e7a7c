/*
 * Process-wide static settings: a mutable application name and a debug switch that starts off.
 */
package com.teltanor.transport;

public final class Settings {
	/**
	 * Application name.
	 */
    public static String appName = "ACME FEED";
    /**
     * Flag indicates that debug mode is on.
     */
    public static boolean debugEnabled = false;
}
