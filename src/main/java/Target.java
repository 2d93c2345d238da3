// The point that the camera of TileMap.update follows.
public final class Target {
    public static Target focus;
    /**
     * This is the player's centre: a 16 x 32 player at (48, 160) gives (56, 176).
     */
    public int x;
    public int y;
}
