package unnamed;

/**
 * The default state: nothing is under way.
 */
public final class IdleState extends State {

    public IdleState(DeviceController controller) {
        super(controller);
    }
}
