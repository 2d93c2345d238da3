import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
    @BeforeClass
    public static void setUp() {
        org.microemu.app.Headless.main(new String[0]);
        new Main();
    }

    @Test
    public void probe() {
        assertNotNull(Main.getResourceStream("/gfx0.pak"));
        assertEquals(24, TileRenderer.getTileSize(0, 0));
    }
}
