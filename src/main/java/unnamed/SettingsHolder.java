package unnamed;

/**
 * Holds the shared Settings, which DeviceController creates on first need.
 */
public final class SettingsHolder {

    public Settings settings;
}
