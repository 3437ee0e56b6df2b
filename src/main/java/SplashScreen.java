import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Canvas-based splash screen shown at startup
public class SplashScreen extends Canvas implements Runnable {

    Display display;
    int resumeCount = 0;
    String[] urlCache = new String[10];
    int urlIndex = 0;
    GameUtils game = null;
    int frameTicks = 0;
    Image logoImage;
    int retryCount = 0;
    String status = null;
    String statusText = null;
    // Server URLs
    String localServerUrl = "http://10.0.0.172:80/";
    String primaryServerUrl = "http://218.200.244.92:80/";
    String loadedUrl = null;
    String wapProxy = "wap.monternet.com:80";
    String proxyAddress = "218.200.244.92:80";
    String altWapProxy = "wap.provider.example:80";
    // State
    String rcodeKey = "rcode";
    String lastResponse = null;
    boolean loading = false;
    String errorText = null;
    String resultText = null;

    // Initialization
    public SplashScreen() {
    }

    // Draws the logo centred on a white background
    public void paint(Graphics g) {
        // The logo is loaded once and kept. If loading fails, logoImage stays null and the load is
        // retried on each paint.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/tempLogo.png");
            } catch (Exception e) {
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Animation loop (runs as Thread)
    // ~2000ms timed transition into the game
    public void run() {
        try {
            do {
                frameTicks++;
                repaint();
                // frameTicks is raised before this test, so the game starts on the 34th pass,
                // after 33 sleeps of 60 ms (about 1980 ms). Any exception, including an interrupt,
                // ends the loop without entering the game.
                if (frameTicks > 33) // ~2000ms (33 * 60ms)
                {
                    finishSplash();
                    return;
                }
                Thread.sleep(60L);
            } while (true);
        } catch (Exception _ex) {
        }
    }

    // Launch splash screen: show canvas, start animation thread
    public boolean start() {
        try {
            // Full screen mode
            setFullScreenMode(true);
            setupDisplay();
            // Activate this screen
            display.setCurrent(this);
            // Start animation thread
            Thread t = new Thread(this);
            t.start();
        } catch (Exception _ex) {
        }
        // This always returns false, whether or not the splash started.
        return false;
    }

    // Enters the game on every call after the first
    public void onShow() {
        if (resumeCount != 0) {
            enterGame();
        }
        resumeCount++;
    }

    // Delegates to the game
    public void enterGame() {
        game.enterGame();
    }

    // Get the current Display instance
    public void setupDisplay() {
        // game must be set through setGame and be a MIDlet before start runs. Otherwise the
        // exception is swallowed in start and the splash never appears.
        initDisplay((MIDlet) game);
    }

    // Obtain Display from MIDlet
    public void initDisplay(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    // Leave the splash and enter the game
    public void finishSplash() {
        // This runs on the animation thread, not the UI thread.
        game.initGame();
        game.enterGame();
    }

    // Set parent game reference
    public void setGame(GameUtils g) {
        game = g;
    }
}
