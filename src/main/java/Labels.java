import javax.microedition.lcdui.Image;

/**
 * Wraps one decoded picture.
 */
public class Labels {
    public Image image;

    /** Decodes resource key with the platform decoder (PNG); image stays null when it fails. */
    public Labels(int key) {
        byte[] data = Device.readBytes(key);
        if (data != null) {
            try {
                // Any decoding error is swallowed and image stays null, so callers must check it.
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
        }
    }

    public Labels(Image image) {
        this.image = image;
    }

    /** A mutable (opaque) surface; w and h must be above 0. */
    public Labels(int w, int h) {
        // A new mutable image starts all white.
        image = Image.createImage(w, h);
    }
}
