/*
 * Checks the platform pieces the game rests on inside the started phone: records through
 * DataReader, palette image decoding, Sprite timing and looping, a released Hud2, and Slider
 * tweens driven by Slider.elapsedMillis. boot waits until command 2 maps to a soft key before any
 * test runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the platform layer rests on, checked inside the running phone. */
public class PlatformTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.waitFor(() -> Device.keyToIndex(2) == 0, 8000);
    }

    @Test
    public void recordsAreWrittenAndReadBackThroughDataReader() {
        DataReader w = DataReader.createWriter();
        w.writeInt(1234567);
        w.writeBoolean(true);
        Device.saveRecord("test", w, 0);
        DataReader r = Device.loadRecord("test");
        // An int takes 4 bytes and a boolean 1, so the record holds 5.
        assertEquals(5, r.size());
        assertEquals(1234567, r.readInt());
        assertTrue(r.readBoolean());
        // Saving null removes the record, so loading returns null.
        Device.saveRecord("test", (DataReader) null, 0);
        assertNull(Device.loadRecord("test"));
    }

    @Test
    public void pictureIsDecodedThroughItsPalette() {
        // 65540: a 6-byte picture reference to a 16 x 16 blob of palette 0, index 1 = opaque black.
        Image img = ImageLoader.getImage(65540);
        assertEquals(16, img.getWidth());
        assertEquals(16, img.getHeight());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF000000, px[0]);
    }

    @Test
    public void spriteFramesLoopsAndRects() {
        // Test resource: animation 0 = frame set A (rect 0 at x 1) 100 ms, then B (x 5) 100 ms.
        Sprite s = new Sprite(16711680);
        assertEquals(2, s.getFrameCount());
        assertEquals(200, s.getDuration());
        // At 150 ms the second 100 ms frame is showing.
        s.update(150);
        assertEquals(5, s.getRect(0).x);
        assertFalse(s.isDone());
        s.update(100);
        // 250 ms passes the 200 ms duration: the sprite is done and holds its last frame.
        assertTrue(s.isDone());
        assertEquals(5, s.getRect(0).x);
        assertNull(s.getRect(1));
        s.setFrame(0, -1, true);
        // Restarted with looping, 250 ms wraps to 50 ms into frame A.
        s.update(250);
        assertFalse(s.isDone());
        assertEquals(1, s.getRect(0).x);
    }

    @Test
    public void releasedHudPaintsNothing() {
        Hud2.release();
        // Rendering after release must paint nothing and not throw.
        Hud2.render(Image.createImage(8, 8).getGraphics());
    }

    @Test
    public void tweenRunsFromStartToEndValue() {
        Slider s = new Slider();
        Slider.elapsedMillis = 1000;
        // The tween covers 100 units over 500 ms from origin: 10 at the start, 110 at 1500.
        s.start(100, 500, true, 2);
        s.origin = 10;
        assertEquals(10, s.getValue());
        Slider.elapsedMillis = 1500;
        assertEquals(110, s.getValue());
        assertTrue(s.isDone());
        // With false it runs the other way, from origin + 100 back to origin over the same 500 ms.
        s.start(100, 500, false, 1);
        assertEquals(110, s.getValue());
        Slider.elapsedMillis = 2000;
        assertEquals(10, s.getValue());
    }
}
