package com.vodafone.v10.system.device;

/**
 * Stand-in for the handset's device control API, which no registry serves. It switches no
 * hardware: it keeps, and prints, which device is on (the game uses 4, the vibrator, and 5, the
 * backlight).
 */
public class DeviceControl {
    private static DeviceControl defaultDeviceControl = new DeviceControl();

    private boolean[] active = new boolean[8];

    public static DeviceControl getDefaultDeviceControl() {
        return defaultDeviceControl;
    }

    public void setDeviceActive(int device, boolean on) {
        this.active[device] = on;
        System.out.println("DeviceControl: device " + device + (on ? " on" : " off"));
    }
}
