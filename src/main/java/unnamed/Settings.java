package unnamed;

/**
 * Settings that all device controllers share through AppContext.holder().
 */
public final class Settings {
}
