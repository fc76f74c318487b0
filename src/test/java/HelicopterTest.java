/*
 * Plays the helicopter scene the way a player would, from a fresh story game. Each run walks up
 * into the event and waits for the scope to show. The first case steers the scope by holding one
 * arrow key at a time toward the centre of the helicopter's box, and fires whenever the scene
 * reports it is aimed. It then checks that the helicopter fell, that hp reached 0, and that the
 * popup and event end. The second case parks the scope at the right edge and fires five times,
 * then follows the failure menu back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The helicopter scene, opened by its script command in the street (event 21 of /bin/s1e.txt). */
public class HelicopterTest {

    /**
     * Boots once for the whole class and answers the sound prompt with FIRE, so every case starts
     * from the main menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    @Test
    public void aimingAndThreeHitsBringItDownAndTheScriptGoesOn() throws Exception {
        toTheScope();
        HelicopterScene scene = HelicopterScene.getInstance();
        boolean fired = false;
        boolean fell = false;
        int held = 0;
        // The deadline scales with WAIT_FACTOR. A factor of 2 gives 120000 ms before the loop
        // fails.
        long end = System.currentTimeMillis() + 60000L * Emulator.WAIT_FACTOR;
        while (HelicopterScene.isActive()) {
            assertTrue("the helicopter is still up", System.currentTimeMillis() < end);
            int state = MenuDriver.getInt(scene, "state");
            // State 3 means the missiles are gone, which can only happen here after misses, so the
            // case fails at once instead of waiting out the deadline.
            assertTrue("missiles ran out", state != 3);
            // This is latched with |= because the falling state may last only a few polls and has
            // passed before the scene stops being active.
            fell |= state == 2;
            int key = 0;
            // The held arrow is released before FIRE, so the shot is not pressed together with a
            // move. The continue skips the sleep, and the next pass reads the state the shot
            // produced.
            if (state == 0 && ((Boolean) MenuDriver.get(scene, "aimed")).booleanValue()) {
                release(held);
                held = 0;
                Emulator.press(Emulator.FIRE);
                fired = true;
                continue;
            }
            if (state == 0) {
                SpriteAnimation copter = (SpriteAnimation) MenuDriver.get(scene, "copter");
                SpriteAnimation mirror = (SpriteAnimation) MenuDriver.get(scene, "mirror");
                // The box is read as x, y, width and height. Its centre minus the scope's position
                // gives the offset. For example, x=100 and width=40 give a centre of 120; with
                // mirror.x=110, dx is 10 and RIGHT is chosen.
                short[] target = copter.getBoxesFor(copter.getFrame(), 0, 2);
                int dx = target[0] + target[2] / 2 - mirror.x;
                int dy = target[1] + target[3] / 2 - mirror.y;
                // A dead zone of 2 pixels on each side stops the scope from jittering. Horizontal
                // error is corrected before vertical.
                key = dx < -2 ? Emulator.LEFT : dx > 2 ? Emulator.RIGHT : dy < -2 ? Emulator.UP : dy > 2 ? Emulator.DOWN : 0;
            }
            // Keys change only when the wanted direction changes, so one key stays held across
            // polls and the scope keeps moving.
            if (key != held) {
                release(held);
                if (key != 0) {
                    MenuDriver.canvas.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(15);
        }
        // The loop can end while an arrow is still held, so it is released here to keep it from
        // leaking into later steps.
        release(held);
        assertTrue(fired);
        assertTrue("the helicopter fell", fell);
        assertEquals(0, MenuDriver.getInt(scene, "hp"));
        // World subState 0 means the script has left the helicopter event.
        assertEquals(0, MenuDriver.canvas.worldScreen.subState);
        MenuDriver.waitPopup();
        // The popup is read from the static field on PopupDialog, so the owner argument is null.
        Object popup = MenuDriver.get(PopupDialog.class, null, "current");
        assertNotNull(popup);
        Emulator.press(Emulator.FIRE);
        // FIRE closes the popup. The event is over once the map view stops being active.
        Emulator.waitUntil("the event to end", new Callable<Boolean>() {
            public Boolean call() {
                return !MenuDriver.canvas.worldScreen.mapView.active;
            }
        }, 5000);
        assertFalse(HelicopterScene.isActive());
    }

    /** With the scope off the helicopter, five misses: it flies off past the scope, then the failure menu leads away. */
    @Test
    public void runningOutOfMissilesEndsInTheFailureMenu() throws Exception {
        toTheScope();
        final HelicopterScene scene = HelicopterScene.getInstance();
        final SpriteAnimation mirror = (SpriteAnimation) MenuDriver.get(scene, "mirror");
        // RIGHT is held until the scope reaches screenWidth, which puts it away from the
        // helicopter so that every shot misses.
        MenuDriver.canvas.keyPressed(Emulator.RIGHT);
        Emulator.waitUntil("the scope at the right edge", new Callable<Boolean>() {
            public Boolean call() {
                return mirror.x == GameCanvas.instance.screenWidth;
            }
        }, 5000);
        MenuDriver.canvas.keyReleased(Emulator.RIGHT);
        for (int i = 0; i < 5; i++) {
            // Each shot waits for state 0, so FIRE lands only while the scope takes keys.
            Emulator.waitUntil("the scope", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return MenuDriver.getInt(scene, "state") == 0;
                }
            }, 5000);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitUntil("the failure menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.get(scene, "menu") != null;
            }
        }, 10000);
        // hp is still 3 because none of the five shots hit.
        assertEquals(3, MenuDriver.getInt(scene, "hp"));
        MenuDriver.closePopup();
        // DOWN moves to the second entry of the failure menu, the one that leads to the main menu.
        Emulator.press(Emulator.DOWN);
        assertEquals("回主菜单", ((Menu2) MenuDriver.get(scene, "menu")).getSelected());
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }

    /** A new story game; up from the start into the helicopter event (21), until the scope shows. */
    private static void toTheScope() throws Exception {
        WorldDriver.newGame();
        WorldDriver.walk(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() {
                // World subState 9 marks that the walk has triggered the helicopter event.
                return MenuDriver.canvas.worldScreen.subState == 9;
            }
        }, "the helicopter event");
        Emulator.waitUntil("the scope", new Callable<Boolean>() {
            public Boolean call() {
                return HelicopterScene.isActive();
            }
        }, 5000);
    }

    /**
     * Key 0 stands for no key held, so nothing is released for it.
     */
    private static void release(int key) {
        if (key != 0) {
            MenuDriver.canvas.keyReleased(key);
        }
    }
}
