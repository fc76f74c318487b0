import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The street fight, played by keys: zombies come for the hero, the knife and the pistol kill
 * them, their rewards are picked up, the pistol runs dry and reloads, and the weapons switch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    @BeforeClass
    public static void start() throws Exception {
        CombatDriver.newStoryGame();
    }

    static int distance(Bullet z) {
        return ArrayUtil.distance(z.x, z.y, CombatDriver.hero().x, CombatDriver.hero().y);
    }

    static Bullet nearest() {
        Bullet[] all = CombatDriver.enemies();
        Bullet best = null;
        for (int i = 0; i < all.length; i++) {
            if (best == null || distance(all[i]) < distance(best)) {
                best = all[i];
            }
        }
        return best;
    }

    /** Fights until no zombie is left, stepping up to one that stands just beyond the knife. */
    static void killAll() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (CombatDriver.enemies().length > 0) {
            assertTrue("zombies still standing", System.currentTimeMillis() < end);
            final Bullet zombie = nearest();
            if (distance(zombie) < 35 && distance(zombie) > 20) {
                CombatDriver.hold(zombie.x > CombatDriver.hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
                    public Boolean call() {
                        return distance(zombie) <= 20;
                    }
                }, 300);
            }
            CombatDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
                public Boolean call() {
                    return zombie.state4 == 10;
                }
            }, 500);
        }
    }

    @Test
    public void a_zombiesWalkTheirPathsToTheHeroAndHurtHim() throws Exception {
        // Event 10 (below the street) lets two zombies loose to the right of the hero.
        CombatDriver.walkTo(Emulator.RIGHT, 112);
        CombatDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return CombatDriver.enemies().length == 2;
            }
        }, "the zombies");
        final Bullet zombie = CombatDriver.enemies()[0];
        int start = distance(zombie);
        final int hp = CombatDriver.hero().stats[1];
        CombatDriver.waitUntil("a zombie on its way along a path", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.get(Bullet.class, zombie, "path") != null;
            }
        }, 5000);
        CombatDriver.waitUntil("a zombie's blow", new Callable<Boolean>() {
            public Boolean call() {
                return CombatDriver.hero().stats[1] < hp;
            }
        }, 10000);
        assertTrue(distance(zombie) < start);
    }

    @Test
    public void b_theKnifeHitsAtCloseRange() throws Exception {
        final Bullet zombie = nearest();
        assertTrue("a zombie next to the hero", distance(zombie) < 35);
        // A step into the zombie brings it within the knife's reach.
        CombatDriver.hold(zombie.x > CombatDriver.hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return distance(zombie) <= 20;
            }
        }, 1000);
        final int hp = zombie.currentHp;
        CombatDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return zombie.currentHp < hp;
            }
        }, 3000);
        assertEquals("the knife", 1, CombatDriver.hero().getActiveTarget().type);
        assertTrue(zombie.currentHp < hp);
    }

    @Test
    public void c_deadZombiesLeaveRewardsThatTheHeroPicksUp() throws Exception {
        int money = SaveData.money;
        CombatDriver.LabelWatch labels = new CombatDriver.LabelWatch();
        killAll();
        Thread.sleep(300);
        CombatDriver.collectRewards();
        java.util.Vector floated = labels.finish();
        // Each zombie drops 10 money for sure; event 10 also laid 30 money on the ground.
        assertEquals(money + 2 * 10 + 30, SaveData.money);
        assertTrue("labels " + floated, floated.contains(Short.valueOf((short) 10)) && floated.contains(Short.valueOf((short) 30)));
    }

    @Test
    public void d_thePistolShootsRunsDryAndReloads() throws Exception {
        // Event 18 sends two more zombies from the far left.
        CombatDriver.walkTo(Emulator.RIGHT, 204);
        CombatDriver.walk(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() {
                return CombatDriver.enemies().length == 2;
            }
        }, "the second zombies");
        final Bullet zombie = CombatDriver.enemies()[0];
        final int hp = zombie.currentHp;
        final int bag = CombatDriver.bagCount(11);
        final int[] seen = new int[2];
        CombatDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                seen[0] = Math.max(seen[0], CombatDriver.shots());
                Weapon w = CombatDriver.hero().getActiveTarget();
                if (w instanceof Firearm && ((Firearm) w).getAmmo() == 0) {
                    seen[1] = 1;
                }
                return CombatDriver.enemies().length == 0 && CombatDriver.bagCount(11) < bag;
            }
        }, 15000);
        Firearm pistol = (Firearm) CombatDriver.hero().getActiveTarget();
        assertEquals("手枪", pistol.name);
        assertTrue("shots in flight", seen[0] > 0);
        assertTrue(zombie.currentHp < hp);
        assertEquals("the clip ran dry", 1, seen[1]);
        assertEquals("a reload takes a clip from the bag", bag - 12, CombatDriver.bagCount(11));
        assertTrue(pistol.getAmmo() > 0);
    }

    @Test
    public void e_theRightSoftKeySwitchesWeapons() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        CombatDriver.waitUntil("the knife in hand", new Callable<Boolean>() {
            public Boolean call() {
                return CombatDriver.hero().getNextTarget().type == 1;
            }
        }, 3000);
        CombatDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return CombatDriver.hero().state4 == 4;
            }
        }, 2000);
        assertEquals("匕首", CombatDriver.hero().getActiveTarget().name);
        Thread.sleep(300);
        Emulator.press(Emulator.SOFT_RIGHT);
        CombatDriver.waitUntil("the pistol back in hand", new Callable<Boolean>() {
            public Boolean call() {
                return "手枪".equals(CombatDriver.hero().getActiveTarget().name);
            }
        }, 3000);
    }
}
