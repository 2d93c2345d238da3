import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A pack of PNG images: a short count, then for each image its name and its group (UTF),
// the length of its PNG data (int) and that data.
public final class PakFile {
    private final Hashtable images = new Hashtable();

    public PakFile(InputStream input) {
        try {
            DataInputStream data = new DataInputStream(input);
            // The count is a signed short, so a value above 32767 reads as negative and loads no
            // image.
            int count = data.readShort();
            for (int i = 0; i < count; i++) {
                // The key "name/group" must match the one loadImage builds.
                String key = new StringBuffer().append(data.readUTF()).append('/').append(data.readUTF()).toString();
                byte[] png = new byte[data.readInt()];
                data.readFully(png);
                images.put(key, png);
            }
            data.close();
        } catch (IOException ex) {
            // On a read error, the images read before it stay and the rest are absent.
            ex.printStackTrace();
        }
    }

    public final Image loadImage(String name, String group, boolean mirrored) {
        byte[] png = (byte[]) images.get(new StringBuffer().append(name).append('/').append(group).toString());
        // An unknown name or group gives a null png here, and png.length throws
        // NullPointerException.
        Image image = Image.createImage(png, 0, png.length);
        if (mirrored) image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
        return image;
    }
}
