/*
 * Tests Circlet by writing a small HTML page with an applet tag and param tags to a temporary
 * folder, then letting AppletViewer parse it, build the applet and show it in a window. Each test
 * calls init itself, then either runs the animation thread briefly through start and stop or
 * drives single frames with step and inspects targetPix. Every viewer opened is kept so that close
 * can stop its applet and dispose its frame after each test. Mouse events go straight to the
 * applet, and printed output is captured from System.out.
 */
import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Circlet in the host stand-in (stubs/AppletViewer.java) on pages written to a temporary folder. */
public class CircletTest {
    /**
     * Both carry an opaque alpha byte, the form in which the tests compare targetPix entries.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards; pages and
     * half.png share its root, so relative names such as half.png and next.html resolve against
     * it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * viewer always points at the most recent page, which linkAndStatus reads for the status line
     * and cursor.
     */
    final List<AppletViewer> viewers = new ArrayList<>();
    AppletViewer viewer;

    /** Opens a 100x20 Circlet with the given param names and values, shown but not yet initialised. */
    Circlet open(String... params) throws Exception {
        // params must come in name, value pairs, since an odd count reads past the end;
        // AppletViewer lowercases names, so bgColor matches whatever case Circlet asks for.
        StringBuilder html = new StringBuilder("<applet code=Circlet.class width=100 height=20>\n");
        for (int i = 0; i < params.length; i += 2) {
            html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        File page = dir.newFile();
        Files.writeString(page.toPath(), html + "</applet>");
        // Registered before returning, so close disposes the window even if a later assertion
        // fails.
        viewers.add(viewer = new AppletViewer(page.toURI().toURL()));
        return (Circlet) viewer.applet;
    }

    /** Writes half.png beside the pages: 40x10, red on its left half and blue on its right. */
    void picture() throws Exception {
        // The split at column 20 is what the step(0) and step(20) expectations in
        // pictureTurnsOnTheCylinder rely on.
        BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) image.setRGB(x, y, x < 20 ? RED : BLUE);
        }
        ImageIO.write(image, "png", new File(dir.getRoot(), "half.png"));
    }

    /** Runs the animation thread until it has drawn a frame, then stops it, so that step can be called alone. */
    static void animate(Circlet c) throws Exception {
        c.start();
        waitFor(() -> c.cnt > 0);
        // stop clears c.thread, as startAndStop asserts, so the reference is taken first; joining
        // means no background frame changes targetPix while the test calls step.
        Thread thread = c.thread;
        c.stop();
        thread.join(2000);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about five seconds, then asserts once more so a
        // timeout fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void mouse(Circlet c, int id) {
        // Point (5, 5) lies inside the 100x20 applet; dispatchEvent delivers on the calling
        // thread, so effects are visible right after the call.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes println output into bytes at once; the finally restores the real stream
        // even if the action throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString().trim();
    }

    @After
    public void close() {
        // stop runs before dispose; dispose never fires windowClosing, whose handler would call
        // System.exit and end the test run.
        for (AppletViewer v : viewers) {
            v.applet.stop();
            v.frame.dispose();
        }
    }

    @Test
    public void textMessageTurnsOnTheCylinder() throws Exception {
        Circlet c = open("message", "Hi", "font", "Serif|b|24", "color", "ff8000", "bgColor", "200000", "spaces", "3");
        c.init();
        animate(c);
        FontMetrics metrics = c.getFontMetrics(new Font("Serif", Font.BOLD, 24));
        // Traced: the width of "Hi" in bold 24-point Serif plus three space widths, from spaces=3.
        assertEquals(metrics.stringWidth("Hi") + 3 * metrics.stringWidth(" "), c.sourceSize.width);
        c.step(0);
        // Cloned because the next step may write into the same array, which would make the
        // comparison always equal.
        int[] first = c.targetPix.clone();
        // 0xffff8000 is the color param ff8000 made opaque, and 0xff200000 is bgColor, so both
        // text and background must appear.
        assertTrue(IntStream.of(first).anyMatch(p -> p == 0xffff8000));
        assertTrue(IntStream.of(first).anyMatch(p -> p == 0xff200000));
        c.step(9);
        assertFalse(Arrays.equals(first, c.targetPix));
    }

    @Test
    public void fontRules() {
        Circlet c = new Circlet();
        // Style letters combine in any case or order; an unknown letter leaves PLAIN; a size of
        // 250 in the string is capped at 100, yet a default size of 250 passes through when the
        // spec is null.
        assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 30), c.getFont("Serif|IB|30", "TimesRoman", Font.BOLD, 16));
        assertEquals(Font.PLAIN, c.getFont("Serif|x", "TimesRoman", Font.BOLD, 16).getStyle());
        assertEquals(100, c.getFont("Serif|b|250", "TimesRoman", Font.BOLD, 16).getSize());
        assertEquals(250, c.getFont(null, "TimesRoman", Font.BOLD, 250).getSize());
    }

    @Test
    public void messageForTheCurrentHourWins() throws Exception {
        int hour = new Date().getHours();
        Circlet now = open("message", "a", "message@" + hour, "a longer message");
        // (hour + 1) % 24 wraps 23 to 0, so only now gets the tagged longer message and a wider
        // source image.
        Circlet other = open("message", "a", "message@" + (hour + 1) % 24, "a longer message");
        now.init();
        other.init();
        assertTrue(now.sourceImage.getWidth(null) > other.sourceImage.getWidth(null));
    }

    @Test
    public void pictureTurnsOnTheCylinder() throws Exception {
        picture();
        Circlet c = open("image", "half.png");
        c.init();
        assertEquals("Loading image...", c.message);
        animate(c);
        assertNull(c.message);
        c.step(0);
        assertEquals(RED, c.targetPix[0]);
        c.step(20);
        assertEquals(BLUE, c.targetPix[0]);

        Circlet missing = open("image", "missing.png");
        missing.init();
        missing.start();
        // The thread is expected to end by itself when the image is missing, leaving an error
        // message and no targetPix.
        missing.thread.join(5000);
        assertTrue(missing.message, missing.message.startsWith("Error: status = "));
        assertNull(missing.targetPix);
    }

    /** The pixel at the centre of the top row: the front shows red there, the back blue. */
    int centre(String... params) throws Exception {
        Circlet c = open(params);
        c.init();
        animate(c);
        c.step(0);
        return c.targetPix[50];
    }

    @Test
    public void renderingOptions() throws Exception {
        picture();
        // Each expected pixel fixes one combination of merge, type and bgColor at the centre of
        // the top row.
        assertEquals(0xffff00ff, centre("image", "half.png", "merge", "150"));
        assertEquals(0xff000000, centre("image", "half.png", "merge", "150", "type", "1"));
        assertEquals(0xffff2020, centre("image", "half.png", "merge", "-50", "bgColor", "202020"));
        assertEquals(0xffff108f, centre("image", "half.png", "bgColor", "202020"));

        // A negative speed turns the other way, past a whole turn without an index out of range.
        Circlet c = open("image", "half.png", "speed", "-7");
        c.init();
        c.start();
        waitFor(() -> c.cnt < -100);
        assertTrue(c.thread.isAlive());
    }

    @Test
    public void linkAndStatus() throws Exception {
        Circlet c = open("url", "https://example.org/x", "target", "_top", "status", "Go there");
        c.init();
        // With a target param, the two-argument showDocument prints the target after the URL.
        assertEquals("showDocument https://example.org/x _top", printed(() -> mouse(c, MouseEvent.MOUSE_RELEASED)));
        mouse(c, MouseEvent.MOUSE_ENTERED);
        assertEquals("Go there", viewer.statusLine.getText());
        assertEquals(Frame.HAND_CURSOR, viewer.frame.getCursorType());
        mouse(c, MouseEvent.MOUSE_EXITED);
        assertEquals("", viewer.statusLine.getText());
        assertEquals(Frame.DEFAULT_CURSOR, viewer.frame.getCursorType());

        Circlet relative = open("url", "next.html");
        relative.init();
        // The relative url resolves beside the page; without a target only the URL is printed, and
        // it also becomes the status text.
        String next = new File(dir.getRoot(), "next.html").toURI().toURL().toString();
        assertEquals("showDocument " + next, printed(() -> mouse(relative, MouseEvent.MOUSE_RELEASED)));
        mouse(relative, MouseEvent.MOUSE_ENTERED);
        assertEquals(next, viewer.statusLine.getText());

        // A URL with a scheme Java doesn't know gives no link, and init still runs to its end.
        Circlet unknown = open("url", "javascript:history.back()");
        unknown.init();
        assertNull(unknown.url);
        // trans is checked because the test expects it to be set after the link is handled.
        assertNotNull(unknown.trans);
    }

    @Test
    public void pauseModeTurnsOnlyUnderTheMouse() throws Exception {
        Circlet c = open("message", "Hi", "pause", "1");
        c.init();
        c.start();
        waitFor(() -> c.targetImage != null);
        Thread.sleep(200);
        // Waiting for targetImage and then 200 ms gives the thread time to turn; a count of 0
        // shows it waits for the mouse.
        assertEquals(0, c.cnt);
        mouse(c, MouseEvent.MOUSE_ENTERED);
        waitFor(() -> c.cnt > 3);
        mouse(c, MouseEvent.MOUSE_EXITED);
        // The pause lets a frame already under way finish before the count is sampled.
        Thread.sleep(100);
        int stopped = c.cnt;
        Thread.sleep(200);
        assertEquals(stopped, c.cnt);
    }

    @Test
    public void startAndStop() throws Exception {
        Circlet c = open("message", "Hi");
        // init prints exactly one version line.
        assertEquals("Circlet ver.1.0 (C)Taro Sample, 1999", printed(c::init));
        c.start();
        Thread thread = c.thread;
        assertTrue(thread.isAlive());
        c.stop();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(c.thread);
    }
}
