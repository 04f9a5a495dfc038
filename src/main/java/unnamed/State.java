package unnamed;

/**
 * A state of a DeviceController. changeState calls enter() before the state becomes current.
 */
public abstract class State {

    protected final DeviceController controller;

    protected State(DeviceController controller) {
        this.controller = controller;
    }

    void enter() {
    }
}
