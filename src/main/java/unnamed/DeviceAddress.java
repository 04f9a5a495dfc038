package unnamed;

/**
 * Identity of a screen. Each object gets its own DeviceController; key is what its device is
 * stored under.
 */
public final class DeviceAddress {

    public final String key;

    public DeviceAddress(String key) {
        this.key = key;
    }
}
