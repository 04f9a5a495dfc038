package unnamed;

/**
 * What the whole application shares.
 */
public final class AppContext {

    private static final SettingsHolder HOLDER = new SettingsHolder();

    public static SettingsHolder holder() {
        return HOLDER;
    }
}
