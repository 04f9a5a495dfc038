/*
 * Drives a device-connection flow as a state machine, with one controller per DeviceAddress kept
 * in a static table. Long-lived states come from getters that build them once and reuse them,
 * while message dialogs are built fresh on each call and chained through their next field. Every
 * transition goes through changeState, which requires the caller to name the current state. The
 * chosen device and the ready flag live in the DeviceStore when one was given, and in this
 * object's own fields otherwise.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

public final class DeviceController {
    private DeviceAddress    screen;
    private DeviceStore      store;
    private Settings         settings;
    private State            current;
    
    private IdleState defaultState;
    private TimedState pairingState;
    private TimedState scanState;
    private TimedState connectedState;
    
    private EventState errorState;
    private EventState listState;
    private TimedState    sendState;
    private EventState successState;
    private EventState pendingState;

    /**
     * Maps each DeviceAddress to its controller, so lookups depend on the key's equals and
     * hashCode.
     */
    private static Hashtable instances = new Hashtable(1);

    private boolean enabled = true;
    private Device lastDevice = null;
    private boolean ready = true;
    
    /**
     * Holds the device only when there is no store; getStoredDevice and setDevice fall back to it.
     */
    private Device pendingDevice = null;    
    /**
     * Set by setDevice when a controller that is not ready receives a new address;
     * createDeviceFoundState reads it to add a second notice.
     */
    private boolean deviceChanged = false;

    
    final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Changing the flag in either direction forgets lastDevice.
     */
    final void setEnabled(boolean value) {
        enabled = value;
        lastDevice = null;
    }
    
    final boolean hasLastDevice() {
        if (lastDevice != null)
            return true;
        return false;
    }
    
    final void setLastDevice(Device device) {
        lastDevice = device;
    }
    
    final Device getLastDevice() {
        return lastDevice;
    }
    
    public static DeviceController getInstance(DeviceAddress screen, 
              DeviceStore store) {
        // Return existing, or create new, controller
        DeviceController controller =
            (DeviceController)instances.get(screen);
        if (controller == null) {
            controller = new DeviceController(screen, store);
            instances.put(screen, controller);
        }
        
        return controller;
    }

    private DeviceController(DeviceAddress screen, DeviceStore store) {
        this.screen = screen;
        this.store = store;
        
        // current is still null here, so passing null as last passes changeState's check and the
        // idle state is entered at creation.
        changeState(null, getDefaultState());
    }
    
    final DeviceAddress getScreen() {
        return this.screen;
    }
    
    final Settings getSettings() {
        // Shares one Settings through the AppContext holder, creating it there if absent, then
        // caches the reference here.
        if (settings == null) {
            SettingsHolder holder = AppContext.holder();
            if (holder.settings == null) {
                holder.settings = new Settings();
            }
            settings = holder.settings;
        }
        return settings;
    }

    public final State getCurrent() {
        return current;
    }
    
    public final boolean isReady() {
        // The store owns the flag when present; the local field is used only without one, and
        // setReady follows the same split.
        if (store == null)
            return ready;
        return store.isReady();
    }
    
    public final void setReady(boolean ready) {
        if (store == null)
            this.ready = ready;
        else
            store.setReady(ready);
    }
    
    final Device getStoredDevice() {
        if (store != null)
            return store.getDevice(screen.key);
        return pendingDevice;
    }
    
    /**
     * Saves the new device first, then, only while not ready, compares addresses ignoring case: no
     * previous device or a different address sets ready and marks deviceChanged. deviceChanged is
     * cleared on every call, and if getAddress throws IOException it stays false and ready is left
     * as it was.
     */
    final void setDevice(Device device) {
        Device prevDevice;
        if (store != null) {
            prevDevice = store.getDevice(screen.key);
            store.putDevice(screen.key, device);
        } else {
            prevDevice = pendingDevice;
            pendingDevice = device;
        }
        deviceChanged = false;
        if (!isReady()) {
            try {
                if (prevDevice == null || 
                    !prevDevice.getAddress().equalsIgnoreCase(device.getAddress()))
                {
                    setReady(true);
                    deviceChanged = true;
                }
            } catch (IOException ex) {
            }
        }
    }
    
    final boolean hasDevice() {
        if (getStoredDevice() != null)
            return true;
        return false;
    }
    
    final Vector getRecords() {
        if (store != null)
            return store.getRecords();
        return null;
    }

    final boolean hasRecords() {
        // False without a store, because getRecords then returns null, and for an empty list.
        final Vector records = getRecords();
        if (records == null || records.size() <= 0)
            return false;
        return true;
    }

    final State getDefaultState() {
        // Each state getter builds its state on first use and returns the same instance
        // afterwards, so states keep their fields across transitions.
        if (defaultState == null) {
            defaultState = new IdleState(this);
        }
        return defaultState;
    }

    final State getPairingState() {
        if (pairingState == null) {
            pairingState = new TimedState(this, 1);
        }
        return pairingState;
    }

    final State getScanState() {
        if (scanState == null) {
            scanState = new TimedState(this, 0);
        }
        return scanState;
    }

    final State getConnectedState() {
        if (connectedState == null) {
            connectedState = new TimedState(this, 3);
        }
        return connectedState;
    }
    
    final State getErrorState() {
        if (errorState == null) {
            errorState = new EventState(this, 3);
        }
        return errorState;
    }

    final State getListState() {
        if (listState == null) {
            listState = new EventState(this, 0);
        }
        return listState;
    }
    
    final State getSendState() {
        if (sendState == null) {
            sendState = new TimedState(this, 2);
        }
        return sendState;
    }

    final State getSuccessState() {
        if (successState == null) {
            successState = new EventState(this, 2);
        }
        return successState;
    }    
    
    final State changeState(State last, State next) {
        // Unless last is the current state the transition is rejected, which stops a stale state
        // from moving the machine. next.enter runs before current is updated, so during enter
        // getCurrent still returns the old state.
        if (last != current)
            throw new IllegalStateException();
        next.enter();
        current = next;
        return current;
    }
    
    // Reuses one shared state, pointed at the given device and follow-up state
    final State createResponseState(Device device, State retry) {
        // Only one pending state exists, so each call retargets it and any earlier reference from
        // here now sees the new device and follow-up state.
        if (pendingState == null)
            pendingState = new EventState(this, 1);
        pendingState.state = retry;
        pendingState.device = device;
        return pendingState;
    }
    
    final State createReconnectState() {
        // Pairs the stored device with the pairing state as the follow-up.
        return createResponseState(getStoredDevice(), getPairingState());
    }
    
    final State createDeviceFoundState() {
        // If the device has changed, a second notice follows the first
        
        Dialog found = new Dialog(this);
        // Needs a stored device, since its name fills the first message; both chains end in the
        // default state.
        found.message = 
           Strings.instance().format(11, 
              new String[] { getStoredDevice().getName() });
        
        if (deviceChanged) {
            Dialog changed = new Dialog(this);
            changed.message = 
               Strings.instance().get(31);
            
            // State that follows once "Device changed" is accepted
            changed.next = getDefaultState();
            
            // State that follows once "Found" is accepted
            found.next = changed;
        } else {
            found.next = getDefaultState();
        }
        
        return found;
    }
    
    final State createPairPromptState() {
        Dialog prompt = new Dialog(this);
        // Needs a stored device for the name; accepting the prompt leads to pairing.
        prompt.message = 
           Strings.instance().format(14, 
              new String[] { getStoredDevice().getName() });
        prompt.next = getPairingState();
        return prompt;
    }
    
    final State createScanPromptState() {
        Dialog prompt = new Dialog(this);
        prompt.message = 
            Strings.instance().get(15);
        // Accepting the prompt leads to scanning.
        prompt.next = getScanState();
        return prompt;
    }
    
    final State createRetryState() {
        Dialog retry = new Dialog(this);
        retry.message =
            Strings.instance().get(9);
        retry.next = getPairingState();
        return retry;
    }
   
    final State createErrorState(final Throwable t, State next) {
        Dialog error = new Dialog(this);
        String message;
        // Message chosen by exception type: SecurityException first, then BluetoothStateException,
        // and any other Throwable, null included since instanceof is then false, gets the generic
        // text; the caller picks the next state.
        if (t instanceof SecurityException) {
            message =
              Strings.instance().get(27);
        } else if (t instanceof BluetoothStateException) {
            message =
              Strings.instance().get(29);
        } else {
            message =
                Strings.instance().get(12);
        }
    
        error.message = message;
        error.next = next;
        return error;        
    }
    
    final State createFailureState(final Throwable t) {
        Dialog failure = new Dialog(this);
        // Same type test as createErrorState with its own set of messages, but the next state is
        // always pairing.
        failure.next = getPairingState();
        String message;
        if (t instanceof SecurityException) {
            message =
              Strings.instance().get(26);
        } else if (t instanceof BluetoothStateException) {
            message =
              Strings.instance().get(28);
        } else {
            message =
                Strings.instance().get(25);
        }
    
        failure.message = message;
        return failure;
    }
    
    private State createMessageState(final String message, State next) {
        Dialog dialog = new Dialog(this);
        dialog.message = message;
        dialog.next = next;
        return dialog;
    }    
    
    final State createStatusState(final boolean connected, State next) {
        // One of two message texts depending on connected; next is passed through unchanged.
        if (connected)
            return
               createMessageState(
                  Strings.instance().get(21), next);
        else
            return
               createMessageState(
                  Strings.instance().get(22), next);
    }            
}
