package unnamed;

/**
 * A state that waits for an event: kind 0 list, 1 response, 2 success, 3 error. The response
 * state carries the device it answers and the state to go to next.
 */
public final class EventState extends State {

    final int kind;
    State state;
    Device device;

    public EventState(DeviceController controller, int kind) {
        super(controller);
        this.kind = kind;
    }
}
