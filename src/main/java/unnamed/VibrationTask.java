/*
 * Turns device 4 on for durationMs when settings[2] is set, then turns it off; the off call runs
 * whatever the setting.
 */
package unnamed;

import com.vodafone.v10.system.device.DeviceControl;

public class VibrationTask implements Runnable {
    public int durationMs;

    public VibrationTask(Townsmen parent, int durationMs) {
        this.durationMs = durationMs;
    }

    public void run() {
        if (Townsmen.settings[2])
            DeviceControl.getDefaultDeviceControl().setDeviceActive(4, true);
        try {
            Thread.sleep(this.durationMs);
        } catch (Exception e) {
        }
        DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
    }
}
