package unnamed;

import java.io.IOException;

/**
 * A remote device, known by its name and address.
 */
public final class Device {

    private final String name;
    private final String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public final String getName() {
        return name;
    }

    public final String getAddress() throws IOException {
        return address;
    }
}
