package unnamed;

/**
 * A state that runs for a while: kind 0 scan, 1 pairing, 2 send, 3 connected.
 */
public final class TimedState extends State {

    final int kind;

    public TimedState(DeviceController controller, int kind) {
        super(controller);
        this.kind = kind;
    }
}
