/*
 * Keeps one shared backlight controller. The first getInstance call looks up DeviceControl by
 * name, and setLevel reaches the lights only when that lookup succeeded.
 */
import com.nokia.mid.ui.DeviceControl;

// The backlight, on phones with the Nokia UI API.
public class TLightController {
    private static TLightController instance;
    private boolean supported;

    public static final TLightController getInstance() {
        if (instance == null) {
            instance = new TLightController();
            try {
                // A missing class throws here, which leaves supported false.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                instance.supported = true;
            } catch (Throwable e) {
            }
        }
        return instance;
    }

    public final boolean isSupported() {
        return supported;
    }

    // level: 0 to 100 percent
    public final void setLevel(int level) {
        if (supported) DeviceControl.setLights(0, level);
    }
}
