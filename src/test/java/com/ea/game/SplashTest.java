/*
 * Plays the splash through MicroEmulator's headless phone and checks it only as the phone would
 * show it: by key presses, by pixels of frames painted into an offscreen image, and by reflective
 * reads of the splash's fields. Each test calls start first, which records the display, the splash
 * class and the canvas that the pixel, waitForFrame and field helpers then use. The waits poll
 * every 10 ms for up to 20 seconds, so a frame that never comes fails with an AssertionError
 * instead of hanging.
 */
package com.ea.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator's headless phone, as the phone starts it, and plays the
 * splash through its keys and painted frames. Each start loads the MIDlet's classes anew.
 */
public class SplashTest {
    /**
     * Key codes as the emulator's display takes them; YES and NO match the soft keys CMCCMidlet
     * passes to the splash.
     */
    private static final int YES = -6, NO = -7, FIRE = -5;
    /**
     * RGB colours without alpha, compared with painted pixels after pixel masks the alpha byte
     * off.
     */
    private static final int LOGO = 0x2040C0, PROMPT = 0x20B020, XJOYS = 0xD02020, SP = 0xE09000;
    private static final int BLACK = 0x000000, WHITE = 0xFFFFFF;

    private DisplayAccess display;
    /**
     * Taken from the live canvas, since each start loads the MIDlet's classes anew and only this
     * copy holds the splash's statics.
     */
    private Class<?> splash;
    private Object canvas;

    @Test
    public void startShowsTheLogoThenWaitsAtThePromptIgnoringOtherKeys() throws Exception {
        start();
        assertTrue(display.isFullScreenMode());
        // Before any key, the bottom-centre pixel still shows the logo; the first YES only brings
        // up the prompt in the bottom row.
        assertEquals(LOGO, pixel(88, 219));
        display.keyPressed(YES);
        waitForFrame(LOGO, PROMPT, LOGO);
        // Keys other than the two answers must neither answer the prompt nor set the sound flag,
        // which the static read below checks after a second.
        display.keyPressed(FIRE);
        display.keyPressed(Canvas.KEY_NUM5);
        Thread.sleep(1000);
        assertEquals(PROMPT, pixel(88, 219));
        assertEquals(false, splash.getField("soundEnabled").getBoolean(null));
    }

    @Test
    public void yesKeyStartsTheMusicThenShowsTheSplashImagesAndHandsOverSoundOn() throws Exception {
        answerThePrompt(YES);
        Player player = (Player) field("midiPlayer").get(null);
        assertEquals(Player.STARTED, player.getState());
        // Read through the splash class, whose loader holds the MIDlet's files; a positive tick
        // length shows the resource holds a sequence.
        assertTrue(MidiSystem.getSequence(splash.getResourceAsStream("/sound1.mid"))
                   .getTickLength() > 0);
        waitForFrame(WHITE, WHITE, SP);
        assertHandOver("Sound: on");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void noKeyLeavesSoundOffAndHandsOver() throws Exception {
        answerThePrompt(NO);
        assertNull(field("midiPlayer").get(null));
        assertHandOver("Sound: off");
    }

    private void start() throws Exception {
        // Remembering the previous bridge entry lets the loop skip one left from an earlier test's
        // start until the new suite replaces it.
        MIDletAccess before = MIDletBridge.getMIDletAccess();
        Headless.main(new String[] {"--classpath", new File("target/classes").toURI().toString(),
                                    "com.ea.game.CMCCMidlet"});
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;
             Thread.sleep(10)) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            display = access == null ? null : access.getDisplayAccess();
            Object current = display == null ? null : display.getCurrent();
            // Matched by name, since that class comes from the MIDlet's own loader.
            if (access != before && current != null
                    && current.getClass().getName().equals("unnamed.SplashCanvas")) {
                splash = current.getClass();
                canvas = current;
                return;
            }
        }
        throw new AssertionError("the splash did not come up");
    }

    /** Starts the splash, answers its prompt with the key and waits for the first image. */
    private void answerThePrompt(int key) throws Exception {
        start();
        waitForFrame(LOGO, PROMPT, LOGO);
        display.keyPressed(key);
        waitForFrame(BLACK, BLACK, XJOYS);
    }

    private void assertHandOver(String sound) throws Exception {
        // The splash hands over once; its thread then ends at the hand-over stage.
        Thread thread = (Thread) field("thread").get(canvas);
        thread.join(20000);
        assertEquals(false, thread.isAlive());
        // stage is static, so it is read with a null receiver.
        assertEquals(4, field("stage").getInt(null));
        Form game = (Form) display.getCurrent();
        assertEquals(1, game.size());
        assertEquals(sound, ((StringItem) game.get(0)).getText());
    }

    /** Waits for a painted frame with these colours at the top left, bottom and centre. */
    private void waitForFrame(int topLeft, int bottom, int centre) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;
             Thread.sleep(10)) {
            // (88, 110) is the centre of the 176x220 screen.
            if (pixel(0, 0) == topLeft && pixel(88, 219) == bottom && pixel(88, 110) == centre) {
                return;
            }
        }
        throw new AssertionError("no frame showed " + Integer.toHexString(centre));
    }

    private int pixel(int x, int y) {
        // Paints the current screen into a fresh screen-sized image and reads one pixel; the mask
        // drops alpha so the result compares with the colour constants.
        Image frame = Image.createImage(176, 220);
        display.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private Field field(String name) throws Exception {
        Field field = splash.getDeclaredField(name);
        // Lets the test read private fields of the splash.
        field.setAccessible(true);
        return field;
    }
}
