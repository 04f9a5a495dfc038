package unnamed;

/**
 * A notice shown to the user; once it is accepted the controller goes on to next.
 */
public final class Dialog extends State {

    String message;
    State next;

    public Dialog(DeviceController controller) {
        super(controller);
    }
}
