import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// GameCanvas
// Provides a Canvas-based (full-support) key handling
public final class GameCanvas extends FullCanvas implements Runnable {

    // Key input mask: 0x01=Up, 0x02=Down, 0x04=Left, 0x08=Right, 0x10=Fire
    public static int keyMask;

    // Game loop thread reference; null = stop
    private static volatile Thread gameThread;

    // Pause flag
    private static volatile boolean paused;

    // Start game loop
    public final synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Stop game loop
    public final synchronized void stop() {
        gameThread = null;
        notify();
    }

    // Pause the game and clear held keys
    public static synchronized void pause() {
        paused = true;
        GameUtils.onPause();
        // Clears held keys so none stay set after the pause, since no release may arrive while
        // hidden.
        keyMask = 0;
        GameUtils.afterPause();
    }

    // Resume game from pause
    public final synchronized void resume() {
        paused = false;
        notify();

        GameUtils.onResume();
    }

    // Canvas rendering (called by repaint())
    public final synchronized void paint(Graphics g) {
        // The clip is fixed at 176x208 whatever the canvas size.
        g.setClip(0, 0, 176, 208);
        GameUtils.render(g);
    }

    // Main game loop: ~83ms per frame
    public final void run() {
        Thread self = Thread.currentThread();
       // stop() sets gameThread to null, which ends this loop. Its notify() cuts any wait short.
       while(self == gameThread){

           while(paused && (self == gameThread)){

               try {
                    synchronized (this) {
                        // Checked again under the lock, so a resume just before is not missed
                        if (paused && self == gameThread) {
                            wait();
                        }
                    }
                }
                catch(Exception syE){ }
           }
           // Rechecks paused after waking, because a stop can end the wait while the game is still
           // paused.
           if( paused ){
              continue;
           }

            long mil = System.currentTimeMillis();
            // Update runs under the canvas lock, so synchronized keyPressed and paint never
            // interleave with it.
            synchronized(this){
                GameUtils.update();
            }
            if(self == gameThread){
                repaint();
                serviceRepaints();
                long delta = System.currentTimeMillis() - mil;
                // The frame budget is 83 ms (about 12 frames per second). wait() is used rather
                // than sleep so resume and stop can wake the loop early.
                if(delta < 83){
                    try{
                        synchronized (this){
                            wait(83 - delta);
                        }
                    }
                    catch(Exception sinE){ }
                }
                else{
                    Thread.yield();
                }
            }

       }


    }

    // Convert raw key code to a key bit via the canvas game actions
    public static final int mapKey(int keyCode) {
       // GameUtils.canvas must be set first.
       int act = GameUtils.canvas.getGameAction(keyCode);
        if(act == Canvas.UP){
          return 0x01;
        }
        if(act == Canvas.DOWN){
            return 0x02;
        }
        if(act == Canvas.RIGHT){
            return 0x08;
        }
        if(act == Canvas.LEFT){
            return 0x04;
        }
        if(act == Canvas.FIRE){
            return 0x10;
        }
        return 0x00;

    }

    // Identity: pass through key code as-is (native keyCode mode)
    private static final int identityKey(int keyCode) {
        return keyCode;
    }

    // Key press handler: accumulate bitmask + dispatch soft-key actions
    public final synchronized void keyPressed(int keyCode) {
       int key;
       // Soft keys -6 and -7 are handled before the mask, so they never set key bits.
       if((key = identityKey(keyCode)) == -6){
           GameUtils.softKey(0);
           return;
       }
        if(key == -7){
            GameUtils.softKey(1);
            return;
        }
        keyMask |= mapKey(key);
        GameUtils.keyDown(key);
    }

    public final void keyReleased(int keyCode) {
        keyMask &= ~mapKey(keyCode);
    }

    // Pauses when the canvas is not visible.
    public final void hideNotify() {
        pause();
    }

    // Resumes when the canvas becomes visible.
    public final void showNotify() {
        resume();
    }
}
