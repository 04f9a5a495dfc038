/*
 * Checks DeviceController's per-screen instances, its device and readiness bookkeeping, and the
 * Dialog chains its factory methods build. Store stands in for caller-held storage, letting tests
 * inspect what the controller writes. Controllers are keyed by the DeviceAddress object, and each
 * test uses a fresh key object so its controller starts clean. walk drives a notice chain through
 * changeState the same way a user accepting each notice does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import org.junit.Test;

/**
 * One controller per screen, a screen's device, and the notices.
 */
public class DeviceControllerTest {

    // A store as a caller of getInstance hands in
    private static final class Store implements DeviceStore {
        boolean ready;
        final Hashtable devices = new Hashtable();
        final Vector records = new Vector();

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public Device getDevice(String key) {
            return (Device) devices.get(key);
        }

        public void putDevice(String key, Device device) {
            devices.put(key, device);
        }

        public Vector getRecords() {
            return records;
        }
    }

    /**
     * Message lookup, so expectations do not repeat the resource text.
     */
    private static String text(int id) {
        return Strings.instance().get(id);
    }

    @Test
    public void oneControllerPerScreenStartingIdle() {
        DeviceAddress screen = new DeviceAddress("a");
        Store first = new Store();
        DeviceController controller = DeviceController.getInstance(screen, first);
        // The same DeviceAddress object returns the first controller and ignores the second store;
        // a new object with the same key gets a separate controller.
        assertSame(controller, DeviceController.getInstance(screen, new Store()));
        assertNotSame(controller, DeviceController.getInstance(new DeviceAddress("a"), null));
        first.ready = true;
        // Readiness is read through the store the controller was created with.
        assertTrue(controller.isReady());
        assertTrue(controller.getCurrent() instanceof IdleState);
        assertSame(controller.getDefaultState(), controller.getCurrent());
        // Each state getter returns one cached object per controller.
        assertSame(controller.getPairingState(), controller.getPairingState());
        assertSame(controller.getScanState(), controller.getScanState());
        assertSame(controller.getConnectedState(), controller.getConnectedState());
        assertSame(controller.getErrorState(), controller.getErrorState());
        assertSame(controller.getListState(), controller.getListState());
        assertSame(controller.getSendState(), controller.getSendState());
        assertSame(controller.getSuccessState(), controller.getSuccessState());
        // Settings are shared by every controller, including one for a different screen.
        assertSame(controller.getSettings(), DeviceController.getInstance(new DeviceAddress("b"), null).getSettings());

        controller.changeState(controller.getCurrent(), controller.getScanState());
        assertSame(controller.getScanState(), controller.getCurrent());
        try {
            // changeState rejects a from-state that is not current and leaves the current state
            // untouched.
            controller.changeState(controller.getDefaultState(), controller.getPairingState());
            throw new AssertionError("a change from a state that is not current went through");
        } catch (IllegalStateException expected) {
            assertSame(controller.getScanState(), controller.getCurrent());
        }
    }

    @Test
    public void remembersAScreensDeviceWithAndWithoutAStore() {
        Store store = new Store();
        DeviceController stored = DeviceController.getInstance(new DeviceAddress("phone"), store);
        Device device = new Device("Phone", "00AA");
        assertFalse(stored.hasDevice());
        stored.setDevice(device);
        // With a store, the device is written under the DeviceAddress key.
        assertSame(device, store.devices.get("phone"));
        assertSame(device, stored.getStoredDevice());
        // The store was not ready and had no device: now it is ready
        assertTrue(store.ready);
        assertFalse(stored.hasRecords());
        store.records.addElement("record");
        assertSame(store.records, stored.getRecords());
        assertTrue(stored.hasRecords());

        DeviceController own = DeviceController.getInstance(new DeviceAddress("own"), null);
        // Without a store there is no record list at all, so records is null rather than empty.
        assertNull(own.getRecords());
        assertFalse(own.hasRecords());
        own.setDevice(device);
        assertTrue(own.hasDevice());
        assertTrue(own.isReady());
        own.setReady(false);
        // The same name with the address differing only in case leaves readiness false; a
        // different name and address sets it again.
        own.setDevice(new Device("Phone", "00aa"));
        assertFalse(own.isReady());
        own.setDevice(new Device("Other", "00BB"));
        assertTrue(own.isReady());
        assertEquals("Other", own.getStoredDevice().getName());

        own.setLastDevice(device);
        assertTrue(own.hasLastDevice());
        // Disabling clears the last device.
        own.setEnabled(false);
        assertFalse(own.isEnabled());
        assertFalse(own.hasLastDevice());
    }

    // Accepts each notice in turn and returns the state the chain ends in
    private static State walk(DeviceController controller, State state) {
        controller.changeState(controller.getCurrent(), state);
        while (state instanceof Dialog) {
            // changeState returns the state it switched to, which becomes the next link in the
            // chain.
            state = controller.changeState(state, ((Dialog) state).next);
        }
        return state;
    }

    @Test
    public void foundNoticeAddsTheChangedNoticeOnlyWhenTheDeviceChanged() {
        DeviceController controller = DeviceController.getInstance(new DeviceAddress("found"), null);
        controller.setDevice(new Device("Phone", "00AA"));
        Dialog found = (Dialog) controller.createDeviceFoundState();
        assertEquals("Found device Phone", found.message);
        // Without a device change, the found notice leads straight back to the default state.
        assertSame(controller.getDefaultState(), found.next);

        // Clearing readiness and then setting a different device marks a change, so message 31 is
        // added between the found notice and the default state.
        controller.setReady(false);
        controller.setDevice(new Device("Other", "00BB"));
        found = (Dialog) controller.createDeviceFoundState();
        assertEquals("Found device Other", found.message);
        assertEquals(text(31), ((Dialog) found.next).message);
        assertSame(controller.getDefaultState(), walk(controller, found));
    }

    @Test
    public void noticesCarryTheirMessageAndFollowUp() {
        DeviceController controller = DeviceController.getInstance(new DeviceAddress("notices"), null);
        Device device = new Device("Phone", "00AA");
        controller.setDevice(device);
        Dialog pair = (Dialog) controller.createPairPromptState();
        assertEquals("Pair with Phone?", pair.message);
        assertSame(controller.getPairingState(), walk(controller, pair));
        Dialog scan = (Dialog) controller.createScanPromptState();
        assertEquals(text(15), scan.message);
        assertSame(controller.getScanState(), walk(controller, scan));
        Dialog retry = (Dialog) controller.createRetryState();
        assertEquals(text(9), retry.message);
        assertSame(controller.getPairingState(), retry.next);

        State next = controller.getListState();
        assertEquals(text(27), ((Dialog) controller.createErrorState(new SecurityException(), next)).message);
        // BluetoothStateException is an IOException, yet it gets its own message here, separate
        // from the plain IOException case.
        assertEquals(text(29), ((Dialog) controller.createErrorState(new BluetoothStateException(), next)).message);
        assertEquals(text(12), ((Dialog) controller.createErrorState(new IOException(), next)).message);
        assertSame(next, walk(controller, controller.createErrorState(new IOException(), next)));
        Dialog failure = (Dialog) controller.createFailureState(new SecurityException());
        assertEquals(text(26), failure.message);
        // Failure notices always lead on to pairing, whatever the exception.
        assertSame(controller.getPairingState(), failure.next);
        assertEquals(text(28), ((Dialog) controller.createFailureState(new BluetoothStateException())).message);
        // Any other exception type gets message 25.
        assertEquals(text(25), ((Dialog) controller.createFailureState(new RuntimeException())).message);

        // true and false select messages 21 and 22; both lead on to the given state.
        assertEquals(text(21), ((Dialog) controller.createStatusState(true, next)).message);
        Dialog notConnected = (Dialog) controller.createStatusState(false, next);
        assertEquals(text(22), notConnected.message);
        assertSame(next, notConnected.next);

        EventState reconnect = (EventState) controller.createReconnectState();
        assertSame(device, reconnect.device);
        assertSame(controller.getPairingState(), reconnect.state);
        // The response state is one shared object; createResponseState hands it back with its next
        // state replaced.
        assertSame(reconnect, controller.createResponseState(null, next));
        assertSame(next, reconnect.state);
    }
}
