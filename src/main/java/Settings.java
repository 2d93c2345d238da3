/**
 * Holds whether music plays; Game checks it before each start of track 0.
 */
public final class Settings {
    public static boolean soundOn = true;
}
