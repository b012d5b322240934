/*
 * Runs a timed splash sequence on a full-screen canvas. A background thread polls the clock every
 * 15 ms and advances a stage counter, paint draws that stage's images, and keyPressed records the
 * answer to the sound prompt. Stages 0, 2 and 3 end on timeouts, and stage 1 waits for an answer,
 * starting a MIDI player if sound was accepted. At stage 4 the midlet is notified, images and
 * player are released and the loop stops. Stage, timing and flags are static, so they carry across
 * instances.
 */
package unnamed;

import com.ea.game.CMCCMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Splash sequence stages:
 * 0 - game logo, 1 - sound prompt, 2 and 3 - splash images, 4 - hand over to the midlet.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    /**
     * Indices follow imageNames and the stages that draw them; index 1 stays null if sound is
     * unsupported.
     */
    private Image[] images = new Image[4];
    private static final String[] imageNames = { "gameLogo",
                                                 "soundAsk",
                                                 "xjoys",
                                                 "sp"};
    private int width;
    private int height;
    private CMCCMidlet midlet;
    public static boolean soundEnabled = false;
    private static int stage = 0;
    private int yesKey, noKey;
    private volatile Thread thread;
    private static boolean soundSupported = true;
    private static boolean answered;
    /**
     * Zero means the sequence has not started; run sets it on its first pass so the first stage is
     * timed from the thread's start.
     */
    private static long stageStartTime;
    private static boolean running = true;
    private static Player midiPlayer;
    
    /**
     * Images are loaded before the canvas is shown and the thread started, so the first paint
     * already has them.
     */
    public SplashCanvas(CMCCMidlet midlet, int yesKey, int noKey, int width, int height) {
        super();
        setFullScreenMode(true);
        this.midlet = midlet;
        this.yesKey = yesKey;
        this.noKey = noKey;
        this.width = width;
        this.height = height;
        
        // Since this is reset to true, the sound prompt stage is always shown and its image
        // loaded.
        soundSupported = true;
                
        loadImages();
        Display.getDisplay(this.midlet).setCurrent(this);
        
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Keys count only during stage 1, and keys other than the two given are ignored; run reads the
     * answer on its next pass.
     */
    public final void keyPressed(int keyCode) {
        if (soundSupported && stage == 1) {
            if (keyCode == yesKey) {
                soundEnabled = true;
                answered = true;
            }
            else if (soundSupported && keyCode == noKey) {
                soundEnabled = false;
                answered = true;
            }
        }
    }
    
    /**
     * The timer is reset here so the next stage's duration is measured from this moment.
     */
    private static void advanceStage() {
        stageStartTime = System.currentTimeMillis();
        stage++;
    }
    
    public final void paint(Graphics g) {
        // Stages 3 and later draw on white, earlier stages on black.
        g.setColor((stage >= 3) ? 0xFFFFFF : 0x00);
        g.fillRect(0, 0, width, height);
        switch (stage) {
            case 0:
                g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                if (soundSupported) 
                {        
                    g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Anchored bottom-left, the prompt's bottom edge meets the screen bottom, over
                    // the logo.
                    g.drawImage(images[1], 0, height, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 2:
                // On a 240x320 screen this centres the image at (120, 160).
                g.drawImage(images[2], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 3:
                g.drawImage(images[3], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            default:
        }
    
    }

    public final void run() {
        try {
            while(running) {
                if(stageStartTime == 0) 
                    stageStartTime = System.currentTimeMillis();
                // For example, stage 0 advances on the first pass after more than 2000 ms have
                // passed, later timed stages after 1500 ms.
                int duration = 1500;
                if(stage == 0) 
                    duration = 2000;
                
                switch(stage) {
                    case 4:
                        midlet.onSplashFinished();

                        for(int i = 0; i < 4; i++)
                            images[i] = null;
                        images = null;
                        // The player is only created when sound was enabled and the player could
                        // be made, so it is only closed in that case.
                        if (midiPlayer != null) {
                            midiPlayer.close();
                            midiPlayer = null;
                        }
                        // The hand-over is done once, and the splash thread then ends.
                        running = false;
                        break;
                    case 1:
                        if(!soundSupported)
                            advanceStage();
                        else {
                            if (answered) {
                                if (soundEnabled) {
                                    try {
                                        
                                    // Any failure while creating or starting the player is
                                    // swallowed, so the sequence still advances without sound.
                                    midiPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                                    midiPlayer.realize();
                                    VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(60);
                                    }
                                    midiPlayer.start();
                                    } catch (Exception e) {}
                                }
                                advanceStage();
                            }
                        }
                        break;
                    case 0:
                    case 2:
                    case 3:
                        if(System.currentTimeMillis() - stageStartTime > duration) {
                            advanceStage();
                        }
                        break;
                    default:
                        break;
                }
                repaint();
                // Waiting for the paint here means each pass shows the stage it just set before
                // sleeping.
                serviceRepaints();
                Thread.sleep(15L);
            }
        }
        catch(Exception e) {
            // An exception leaves the loop, so the stage moves once more and the thread ends.
            advanceStage();
        }
    }

    private void loadImages() {
        try {
            for (int i = 0; i < 4; i++) {
                // The prompt image is skipped when sound is unsupported.
                if (soundSupported || i != 1) {
                    images[i] = loadImage("/" + imageNames[i] + ".png");
                }
            }
        }
        catch (Exception e) {
            // A failure here stops the loop, leaving later images unloaded.
            System.out.println("there is a error when init");
        } 
    }
    
    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadImage(String imageName) {
        try {
            return Image.createImage(imageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
