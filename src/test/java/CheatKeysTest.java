/*
 * Presses each cheat key in a freshly started game and checks both the popup text it shows and its
 * effect on the hero, money and weapons. The tests run in name order and share one game. Test a
 * toggles undying across a trap, b compares walking steps under the speed keys, and c changes the
 * weapon in team slot 1. Test d moves the world to scene 2, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat keys of GameCanvas.keyPressed in the world, each doing what its message says. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatKeysTest {

    @BeforeClass
    public static void start() throws Exception {
        // The right soft key starts the game from the main menu, and newGame then places the hero
        // in scene 1, which d checks before switching scenes.
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        WorldDriver.newGame();
    }

    /** Presses the key and returns the message it shows; the popup is then closed. */
    static String cheat(int key) throws Exception {
        Emulator.press(key);
        // closePopup returns the first popup's text, and closePopups clears any further popup so
        // the next key press reaches the world.
        String text = MenuDriver.closePopup();
        MenuDriver.closePopups();
        return text;
    }

    /** The hero's step while he walks (state 1). */
    static int walkingStep() throws Exception {
        // Holding up until state 1 makes sure the step read below is the walking step.
        WorldDriver.hold(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.hero().state4 == 1;
            }
        }, 1000);
        return WorldDriver.hero().step;
    }

    @Test
    public void a_key0MakesTheHeroUndyingAndLocksMoneyAndLife() throws Exception {
        assertEquals("不死模式开启（关闭）了-gamefanBT", cheat('0'));
        assertTrue(CheatForm.kill);
        assertEquals(10000000, SaveData.money);
        assertEquals(10000, WorldDriver.hero().stats[1]);
        // The poison trap (event 16) takes all his life, but not while undying.
        WorldDriver.walkTo(Emulator.RIGHT, 76);
        WorldDriver.walkTo(Emulator.DOWN, 292);
        Emulator.waitUntil("the trap's blow", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return WorldDriver.hero().state4 == 5 || WorldDriver.hero().stats[1] < 10000
                        || (Boolean) MenuDriver.get(WorldDriver.hero(), "invincibleEffect");
            }
        }, 3000);
        // Life is read only after the trap's script has finished on the map view, so a blow
        // landing late cannot slip past the check.
        Emulator.waitUntil("the trap's script to end", new Callable<Boolean>() {
            public Boolean call() {
                return !WorldDriver.world().mapView.active;
            }
        }, 3000);
        assertEquals(10000, WorldDriver.hero().stats[1]);
        // Sub-state 0 shows the world is playing again and not in the death menu.
        assertEquals(0, WorldDriver.world().subState);
        WorldDriver.walkTo(Emulator.UP, 200);
        cheat('0');
        assertFalse(CheatForm.kill);
    }

    @Test
    public void b_keys1_7_9SpeedTheHeroUp2_5_10Times() throws Exception {
        int normal = walkingStep();
        // With a normal step of 4, keys 1, 7 and 9 must give 8, 20 and 40. Each key is pressed
        // again to toggle it off before the next one, so the speeds never stack.
        assertEquals(4, normal);
        assertEquals("2倍移动速度模式开启（关闭）了-gamefanBT", cheat('1'));
        assertEquals(2 * normal, walkingStep());
        cheat('1');
        assertEquals("5倍移动速度模式开启（关闭）了-gamefanBT", cheat('7'));
        assertEquals(5 * normal, walkingStep());
        cheat('7');
        assertEquals("10倍移动速度模式开启（关闭）了-gamefanBT", cheat('9'));
        assertEquals(10 * normal, walkingStep());
        cheat('9');
        // After the three toggle pairs the step is back to 4, which shows that each key switched
        // itself off.
        assertEquals(normal, walkingStep());
    }

    @Test
    public void c_starAndPoundRaiseAndLowerEveryWeapon() throws Exception {
        Weapon pistol = SaveData.teamEquips[1];
        int power = pistol.power;
        int range = pistol.defense;
        assertEquals("武器属性中的“威力、射程增加，同时改造星级锁定满级”了-gamefanBT", cheat('*'));
        // '*' adds 10 to power and range and locks the upgrade level at 3. '#' then takes off only
        // 5 of each and sets level 0, so a power of P goes to P + 10 and then to P + 5.
        assertEquals(power + 10, pistol.power);
        assertEquals(range + 10, pistol.defense);
        assertEquals(3, pistol.upgradeLevel);
        assertEquals("武器属性中的“威力、射程减少，同时改造星级降为0级”了-gamefanBT", cheat('#'));
        assertEquals(power + 5, pistol.power);
        assertEquals(range + 5, pistol.defense);
        assertEquals(0, pistol.upgradeLevel);
    }

    @Test
    public void d_key8ExplainsAndKey2GoesToTheNextScene() throws Exception {
        assertTrue(cheat('8').startsWith("反破解验证系统说明-在游戏中某一关过不去的ＢＵＧ，按数字2键，切换下一个游戏场景"));
        // The scene id is 1 before key 2 is pressed. The wait below needs both scene 2 and world
        // state 3, with up to 20 s allowed.
        assertEquals(1, WorldDriver.sceneId());
        Emulator.press('2');
        Emulator.waitUntil("the next scene", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.sceneId() == 2 && WorldDriver.world().state == 3;
            }
        }, 20000);
    }
}
