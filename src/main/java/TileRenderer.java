import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of the graphics sets: frame F of set S in variant V is the image named F in group V
// of the pack /gfxS.pak. Packs and frames are kept once loaded.
public final class TileRenderer {
    /**
     * Packs are keyed by set number, so each /gfxS.pak is read once. Nothing is ever removed from
     * either table.
     */
    private static final Hashtable packs = new Hashtable();
    private static final Hashtable frames = new Hashtable();

    private static Image getFrame(int set, int frame, int variant) {
        // Set 1, frame 2, variant 0 give the key "1/2/0".
        String key = new StringBuffer().append(set).append('/').append(frame).append('/').append(variant).toString();
        Image image = (Image) frames.get(key);
        if (image == null) {
            Integer setKey = new Integer(set);
            PakFile pack = (PakFile) packs.get(setKey);
            if (pack == null) {
                pack = new PakFile(Main.getResourceStream(new StringBuffer().append("/gfx").append(set).append(".pak").toString()));
                packs.put(setKey, pack);
            }
            // Frames are never mirrored here.
            image = pack.loadImage(String.valueOf(frame), String.valueOf(variant), false);
            frames.put(key, image);
        }
        return image;
    }

    public static int getTileSize(int set, int frame) {
        // The size is taken from variant 0's width alone.
        return getFrame(set, frame, 0).getWidth();
    }

    // { x offset, y offset, width, height } of a frame
    public static int[] getFrameInfo(int set, int frame) {
        Image image = getFrame(set, frame, 0);
        // Both offsets are always 0, since a frame is a whole image.
        return new int[] { 0, 0, image.getWidth(), image.getHeight() };
    }

    public static void drawFrame(Graphics g, int x, int y, int set, int frame, int variant) {
        // x and y are the frame's top left corner.
        g.drawImage(getFrame(set, frame, variant), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
