/*
 * STAND-IN, not the real API: the phone's backlight control (Nokia UI API, com.nokia.mid.ui.DeviceControl),
 * which MicroEmulator lacks. It lights nothing; it keeps the level last set, as a backlight would show it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel = -1;

    /**
     * Only records the level for light 0; Nokia's sets the lights.
     */
    public static void setLights(int num, int level) {
        if (num == 0) lightLevel = level;
    }
}
