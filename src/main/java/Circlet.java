/*
 * Loads an image, or draws a text message into one, and animates it as if it were wrapped around a
 * turning cylinder. init reads the applet parameters and precomputes one cylinder-projection value
 * per output column. start launches run on its own thread. run waits for the image to load, copies
 * its pixels with initPixels, then calls step with a growing offset. step fills targetPix, whose
 * MemoryImageSource image paint draws. In pause mode, mouseEnter and mouseExit start and stop the
 * loop through wait and notify on the applet. The static monitor makes init and initPixels of
 * different instances on the page run one at a time.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class Circlet extends Applet implements Runnable {
    Image sourceImage, targetImage;
    int sourcePix[], targetPix[];
    Dimension sourceSize, targetSize;
    Thread thread;
    String message;
    MediaTracker md;

    int speed = 1, cnt;
    double trans[];
    int margin;

    Color color = Color.orange;
    Color bgColor = Color.black;
    int type; // 0: keep the brighter of front and back, otherwise the darker
    int merge = 50; // weight of the back side against bgColor, 0..100
    int spaces = 1;

    URL url;
    String target;
    String status;
    boolean pause = true, pauseMode = false; // stop & go mode

    AppletContext context;

    static Object monitor = new Object();

    public void init() {
	synchronized (monitor) {
	    System.out.println(this);

	    String p;
	    // A message parameter found further down replaces this image as sourceImage, but the
	    // tracker still makes run wait for this image.
	    if (null != (p = getParameter("image"))) {
		sourceImage = getImage(getDocumentBase(), p);
		md = new MediaTracker(this);
		md.addImage(sourceImage, 0);
		message = "Loading image...";
	    }

	    if (null != (p = getParameter("speed"))) {
		speed = Integer.parseInt(p);
	    }

	    if (null != (p = getParameter("color"))) {
		color = new Color(Integer.parseInt(p, 16));
	    }

	    if (null != (p = getParameter("bgColor"))) {
		bgColor = new Color(Integer.parseInt(p, 16));
	    }

	    if (null != (p = getParameter("spaces"))) {
		spaces = Integer.parseInt(p);
	    }

	    int hours = new Date().getHours();

	    // An hour-specific message such as message@14, with the hour from getHours (0..23), takes
	    // priority over the plain message parameter.
	    if (null == (p = getParameter("message@" + hours))) {
		p = getParameter("message");
	    }
	    if (p != null) {
		sourceImage = getStringImage(p, getFont(getParameter("font"), "TimesRoman", Font.BOLD, 16));
	    }

	    if (null != (p = getParameter("type"))) {
		type = Integer.parseInt(p);
	    }

	    if (null != (p = getParameter("merge"))) {
		merge = Integer.parseInt(p);
		if (merge < 0) merge = 0;
		if (merge > 100) merge = 100;
	    }

	    if (null != (p = getParameter("status"))) status = p;

	    if (null != (p = getParameter("url"))) {
		// The value is tried as an absolute URL first, then resolved against the document base, so
		// a relative path such as page.html also works.
		try {
		    url = new URL(p);
		} catch (MalformedURLException e) {
		    try {
			url = new URL(getDocumentBase(), p);
		    } catch (MalformedURLException e2) {
			e2.printStackTrace();
		    }
		}
		context = getAppletContext();

		// Without an explicit status text, hovering shows the link address.
		if (status == null && url != null) {
		    status = url.toString();
		}
	    }

	    if (null != (p = getParameter("target"))) {
		target = p;
	    }

	    if (null != (p = getParameter("pause"))) {
		pauseMode = Integer.parseInt(p) == 1;
	    }

	    targetSize = size();

	    // Horizontal projection of a cylinder: column -> fraction of half a turn
	    trans = new double[targetSize.width];
	    // trans runs from 0 at the left edge towards 1 at the right. With width 100: i=0 gives
	    // acos(1)/π=0, i=50 gives acos(0)/π=0.5, i=99 gives about 0.94. Values change fastest near
	    // the edges and slowest in the middle, so source columns look squeezed at the sides like
	    // the curve of a cylinder.
	    for (int i = 0; i < targetSize.width; i++) {
		trans[i] = Math.acos(1 - 2.0 * i / targetSize.width) / Math.PI;
	    }
	}
    }

    /**
     * params has the form name|style|size, for example "Courier|bi|24", which gives bold italic
     * size 24. Missing tokens keep the defaults passed in, and an unknown style token means PLAIN.
     * The cap of 100 applies only when params is given.
     */
    Font getFont(String params, String name, int style, int size) {
	if (params != null) {
	    StringTokenizer st = new StringTokenizer(params, "|");
	    if (st.hasMoreTokens()) name = st.nextToken();
	    if (st.hasMoreTokens()) {
		String s = st.nextToken().toLowerCase();
		if (s.equals("b")) style = Font.BOLD;
		else if (s.equals("i")) style = Font.ITALIC;
		else if (s.equals("bi") || s.equals("ib")) style = Font.BOLD | Font.ITALIC;
		else style = Font.PLAIN;
	    }
	    if (st.hasMoreTokens()) {
		size = Integer.parseInt(st.nextToken());
	    }
	    if (size > 100) size = 100;
	}
	return new Font(name, style, size);
    }

    Image getStringImage(String s, Font font) {
        FontMetrics fontMetrics = getFontMetrics(font);
        // The text width is padded by spaces blanks so the message has a gap before it repeats
        // around the cylinder.
        int w = fontMetrics.stringWidth(s) + fontMetrics.stringWidth(" ") * spaces + margin;
        int h = fontMetrics.getAscent() + fontMetrics.getDescent() + margin;

	Image image = createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(color);
        // The baseline sits descent plus half the margin above the bottom, so descenders stay
        // inside the image.
        g.drawString(s, 0, h - fontMetrics.getDescent() - margin / 2);

	return image;
    }

    public void start() {
        if (thread == null) {
	    thread = new Thread(this);
	    thread.start();
	}
    }

    public void stop() {
	// The thread is cleared so that a later start creates a new one.
	if (thread != null) {
	    thread.stop();
	    thread = null;
        }
    }

    void initPixels() {
	synchronized (monitor) {
	    sourcePix = new int[sourceSize.width * sourceSize.height];
	    targetPix = new int[targetSize.width * targetSize.height];

	    // Copies the loaded image into sourcePix row by row (scan width sourceSize.width), which
	    // is the layout step indexes into.
	    PixelGrabber pg = new PixelGrabber(sourceImage, 0, 0, sourceSize.width, sourceSize.height, sourcePix, 0, sourceSize.width);
	    try {
	        pg.grabPixels();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    // targetImage reads its pixels from targetPix, so step only has to rewrite the array and
	    // flush.
	    targetImage = createImage(new MemoryImageSource(targetSize.width, targetSize.height, targetPix, 0, targetSize.width));
	}
    }

    public void paint(Graphics g) {
	// While message is set (during loading or after a load error), it is shown instead of the
	// animation.
	if (message != null) {
	    g.setColor(Color.black);
	    g.fillRect(0, 0, size().width, size().height);
	    g.setColor(Color.cyan);
	    g.drawString(message, 10, 20);
	} else if (targetImage != null) {
	    synchronized (targetImage) {
		g.drawImage(targetImage, 0, 0, null);
	    }
	}
    }

    /**
     * Calling paint directly skips the default clearing of the background before each frame.
     */
    public void update(Graphics g) {
	paint(g);
    }

    // Wraps the source around a cylinder: front side blended with the mirrored back side
    synchronized void step(int offset) {
	int sw = sourceSize.width;
	int sh = sourceSize.height;
	int tw = targetSize.width;
	int th = targetSize.height;

	int bgr = bgColor.getRed();
	int bgg = bgColor.getGreen();
	int bgb = bgColor.getBlue();

	for (int y = 0; y < th; y++) {
	    // Maps the output row onto a source row. Multiplying before dividing keeps precision: with
	    // th=100, sh=50 and y=30, this gives source row 15.
	    int base = y * sh / th * sw;

	    for (int x = 0; x < tw; x++) {
		int xi1, xi2;
		// Front and back columns move in opposite directions from offset. With sw=200, offset=10
		// and trans=0.5, xi1=(10+100*0.5)%200=60 and xi2=(200+10-50)%200=160. Java's % keeps the
		// sign, so a negative speed needs the corrections below.
		xi1 = (int)(       offset + sw / 2 * trans[x]      ) % sw;
		xi2 = (int)(sw + offset - sw / 2 * trans[x]) % sw;
		if (xi1 < 0) xi1 += sw;
		if (xi2 < 0) xi2 += sw;

		int p1 = sourcePix[xi1 + base];
		int p2 = sourcePix[xi2 + base];
	
		int r1 = (p1 & 0xff0000) >> 16;
		int g1 = (p1 & 0x00ff00) >>  8;
		int b1 = p1 & 0x0000ff;

		int r2 = (p2 & 0xff0000) >> 16;
		int g2 = (p2 & 0x00ff00) >>  8;
		int b2 = p2 & 0x0000ff;
		// The back side is faded towards bgColor by merge percent. With merge=50, bg red 0 and
		// r2=200, r3=100.
		int r3 = ((100 - merge) * bgr + merge * r2) / 100;
		int g3 = ((100 - merge) * bgg + merge * g2) / 100;
		int b3 = ((100 - merge) * bgb + merge * b2) / 100;

		if (type == 0) {
		    targetPix[x + y * tw] = 0xff000000 + (Math.max(r1, r3) << 16) + (Math.max(g1, g3) << 8) + Math.max(b1, b3);
		} else {
		    targetPix[x + y * tw] = 0xff000000 + (Math.min(r1, r3) << 16) + (Math.min(g1, g3) << 8) + Math.min(b1, b3);
		}
	    }
	}

	// Flushing drops the image's cached data so the next draw re-reads targetPix.
	targetImage.flush();
	repaint();
    }

    Frame getFrame() {
	Component c = this;
	// Walks up the container chain. It ends when the parent is null, because null is not an
	// instance of Component.
	while (true) {
	    c = c.getParent();
	    if (c instanceof Frame) return (Frame) c;
	    if (!(c instanceof Component)) break;
	}
	return null;
    }

    public boolean mouseUp(Event evt, int x, int y) {
	if (url != null) {
	    if (target == null) {
		context.showDocument(url);
	    } else {
		context.showDocument(url, target);
	    }
	}
	return true;
    }

    public boolean mouseExit(Event evt, int x, int y) {
	if (pauseMode) pause = true;

	if (url != null) {
	    getFrame().setCursor(Frame.DEFAULT_CURSOR);
	}

	if (status != null) {
	    showStatus("");
	}

	return true;
    }

    public synchronized boolean mouseEnter(Event evt, int x, int y) {
	// Wakes run when it is waiting in pause mode. This method and run's wait both lock the applet.
	if (pauseMode) {pause = false; notify();}

	if (url != null) {
	    getFrame().setCursor(Frame.HAND_CURSOR);
	}

	if (status != null) {
	    showStatus(status);
	}

	return true;
    }

    public void run() {
	if (md != null) {
	    while (true) {
		if (md.isErrorAny()) {
		    message = "Error: status = " + md.statusID(0, false);
		    repaint();
		    return;
		}

		// Passing true also starts loading of any image not yet being loaded. Polling repeats
		// every 100 ms.
		if (md.checkAll(true)) {
		    message = null;
		    break;
		}

		try {
		    Thread.sleep(100);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    } // end while
	}

	sourceSize = new Dimension(sourceImage.getWidth(null), sourceImage.getHeight(null));
	initPixels();

	while (true) {
	    // Because pause starts true, in pause mode one frame is drawn and then the loop waits
	    // until the mouse enters.
	    step(cnt);

	    if (pauseMode) {
		synchronized (this) {
		    if (pause) {
			try {
			    wait();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
		    } 
		}
	    }

	    try {
		Thread.sleep(20);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    // cnt is the rotation offset in source pixels, and step reduces it modulo the source
	    // width.
	    cnt += speed;
	}
    }

    public String toString() {
	return "Circlet ver.1.0 (C)Taro Sample, 1999";
    }
}
