package unnamed;

import java.util.Vector;

/**
 * Where a controller keeps readiness and each screen's device. The caller of
 * DeviceController.getInstance hands one in, or null to keep them in the controller.
 */
public interface DeviceStore {

    boolean isReady();

    void setReady(boolean ready);

    Device getDevice(String key);

    void putDevice(String key, Device device);

    Vector getRecords();
}
