/*
 * Builds test fixtures on disk and finds Swing components in open windows. image writes a
 * single-colour PNG, wav writes a stereo WAV that holds one constant sample value per channel, and
 * scene wraps an image file and a duration as a Scene. find walks the component tree of each
 * visible window depth first, and await calls it on the event thread until a match appears or the
 * timeout runs out.
 */
package solvetro;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

/**
 * Test helpers: pictures and WAV files written to disk, and lookups of components in the open
 * windows.
 */
public class TestMedia {

    /**
     * The whole image is filled with one colour and always written as PNG, whatever extension the
     * name has; a width or height of zero makes BufferedImage throw.
     */
    public static File image(File dir, String name, Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File f = new File(dir, name);
        ImageIO.write(image, "png", f);
        return f;
    }

    /** A 16-bit stereo 44.1 kHz WAV whose left samples are all left and right ones all right. */
    public static File wav(File dir, String name, double seconds, short left, short right) throws IOException {
        // The fractional frame is dropped, so 10 seconds gives 441000 frames and 1764000 bytes,
        // because each frame holds two channels of two bytes.
        int frames = (int) (seconds * 44100);
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < data.length; i += 4) {
            // Each sample is written low byte first, so 3000 (0x0BB8) becomes B8 then 0B; this
            // order must match the little-endian format below.
            data[i] = (byte) left;
            data[i + 1] = (byte) (left >> 8);
            data[i + 2] = (byte) right;
            data[i + 3] = (byte) (right >> 8);
        }
        // Signed and little-endian, which matches the byte layout of the loop above.
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        File f = new File(dir, name);
        // The frame count gives AudioSystem the stream length, so the WAV header is written with
        // the correct size.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    public static Scene scene(File image, double time) {
        Scene s = new Scene();
        // The name is only the file's last path element, while the image path is kept exactly as
        // the File holds it.
        s.base_Name = image.getName();
        s.base_ImageFile = image.getPath();
        s.base_Time = time;
        return s;
    }

    /** The first component of the type in a visible window, or null. */
    public static <T extends Component> T find(Class<T> type) {
        // Hidden or disposed windows still in the list are skipped, so a closed dialog is not
        // matched.
        for (Window w : Window.getWindows()) {
            if (w.isVisible()) {
                T found = find(w, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The container itself is tested before its children, so a match at the top wins over any
     * match inside it; children are searched in their own order.
     */
    public static <T extends Component> T find(Container c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (Component child : c.getComponents()) {
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to the timeout for a visible component of the type. */
    public static <T extends Component> T await(Class<T> type, long millis) throws Exception {
        // The deadline is fixed once, so time spent inside invokeAndWait also counts against the
        // timeout.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object[] found = new Object[1];
            // The tree is read on the event thread because Swing components are not thread-safe;
            // the one-element array carries the result out, since a lambda cannot assign to a
            // local variable.
            SwingUtilities.invokeAndWait(() -> found[0] = find(type));
            if (found[0] != null) {
                return type.cast(found[0]);
            }
            Thread.sleep(50);
        }
        // An AssertionError makes JUnit report a timeout as a test failure rather than as an
        // error.
        throw new AssertionError("no " + type.getSimpleName() + " appeared");
    }
}
