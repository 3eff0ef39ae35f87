/*
 * Process-wide static state shared between screens: the root activity, the loaded settings, the
 * mouse and motion mode flags, the connection start time and a server compatibility string.
 */
package com.briletro.mobilePS3;

import com.briletro.mobilePS3.core.AppSettings;

public final class App {
    public static MainActivity actRoot;
    public static volatile AppSettings settings;
    public static volatile boolean mouseEmulation;
    public static volatile boolean motionMode;
    public static volatile boolean motionOn;
    public static volatile long connectionTime;
    public static final String SERVER_COMPAT_VERSION="1.1.0.0";
}
