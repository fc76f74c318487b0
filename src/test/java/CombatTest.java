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

    /** The money at the start, and the labels of every reward picked up since. */
    static int startMoney;
    /**
     * The tests play one game in order: each starts where the one before left the hero and the
     * zombies.
     */
    static WorldDriver.LabelWatch labels;

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        // c counts the sure (100 %) drops; the game misses them on a roll of 100 (see there).
        WorldDriver.keepRollsBelowHundred();
        WorldDriver.newGame();
        startMoney = SaveData.money;
        labels = new WorldDriver.LabelWatch();
    }

    static int distance(Bullet z) {
        return ArrayUtil.distance(z.x, z.y, WorldDriver.hero().x, WorldDriver.hero().y);
    }

    static Bullet nearest() {
        Bullet[] all = WorldDriver.enemies();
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
        // The 20 s limit is scaled by WAIT_FACTOR, like the other waits.
        long end = System.currentTimeMillis() + 20000L * Emulator.WAIT_FACTOR;
        while (WorldDriver.enemies().length > 0) {
            assertTrue("zombies still standing", System.currentTimeMillis() < end);
            final Bullet zombie = nearest();
            // Between 20 and 35 the zombie is just out of the knife's reach of 20, so the hero
            // steps toward it for at most 300 ms first.
            if (distance(zombie) < 35 && distance(zombie) > 20) {
                WorldDriver.holdFor(zombie.x > WorldDriver.hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
                    public Boolean call() {
                        return distance(zombie) <= 20;
                    }
                }, 300);
            }
            // Strikes for up to 500 ms or until the zombie dies (state 10); the loop then picks
            // the nearest one again.
            WorldDriver.holdFor(Emulator.FIRE, new Callable<Boolean>() {
                public Boolean call() {
                    return zombie.state4 == 10;
                }
            }, 500);
        }
    }

    @Test
    public void a_zombiesWalkTheirPathsToTheHeroAndHurtHim() throws Exception {
        // Event 10 (below the street) lets two zombies loose to the right of the hero.
        WorldDriver.walkTo(Emulator.RIGHT, 112);
        WorldDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length == 2;
            }
        }, "the zombies");
        final Bullet zombie = WorldDriver.enemies()[0];
        // Distance at release; the zombie must end up closer.
        int start = distance(zombie);
        final int hp = WorldDriver.hero().stats[1];
        Emulator.waitUntil("a zombie on its way along a path", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // path is private to Bullet and read by reflection; non-null means the zombie
                // follows a path.
                return MenuDriver.get(Bullet.class, zombie, "path") != null;
            }
        }, 5000);
        Emulator.waitUntil("a zombie's blow", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.hero().stats[1] < hp;
            }
        }, 10000);
        assertTrue(distance(zombie) < start);
    }

    @Test
    public void b_theKnifeHitsAtCloseRange() throws Exception {
        // The zombies that bit him stay at his side.
        Emulator.waitUntil("a zombie next to the hero", new Callable<Boolean>() {
            public Boolean call() {
                return distance(nearest()) < 35;
            }
        }, 5000);
        final Bullet zombie = nearest();
        // A step into the zombie brings it within the knife's reach.
        WorldDriver.hold(zombie.x > WorldDriver.hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return distance(zombie) <= 20;
            }
        }, 1000);
        final int hp = zombie.currentHp;
        WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return zombie.currentHp < hp;
            }
        }, 3000);
        // Type 1 is the knife, the weapon in hand at the start.
        assertEquals("the knife", 1, WorldDriver.hero().getActiveTarget().type);
        assertTrue(zombie.currentHp < hp);
    }

    @Test
    public void c_deadZombiesLeaveRewardsThatTheHeroPicksUp() throws Exception {
        killAll();
        WorldDriver.collectRewards();
        java.util.Vector floated = labels.finish();
        // Each zombie drops 10 money for sure; event 10 also laid 30 money on the ground. Nothing
        // else pays in this game before.
        assertEquals(startMoney + 2 * 10 + 30, SaveData.money);
        // The labels are the picked-up amounts as Shorts.
        assertTrue("labels " + floated, floated.contains(Short.valueOf((short) 10)) && floated.contains(Short.valueOf((short) 30)));
    }

    @Test
    public void d_thePistolShootsRunsDryAndReloads() throws Exception {
        // Event 18 sends two more zombies from the far left.
        WorldDriver.walkTo(Emulator.RIGHT, 204);
        WorldDriver.walk(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length == 2;
            }
        }, "the second zombies");
        final Bullet zombie = WorldDriver.enemies()[0];
        final int hp = zombie.currentHp;
        final int bag = ItemUsage.getItemCount(11);
        // seen[0] keeps the most shots in flight at once; seen[1] becomes 1 once the clip reaches
        // 0.
        final int[] seen = new int[2];
        WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                seen[0] = Math.max(seen[0], WorldDriver.shots());
                Weapon w = WorldDriver.hero().getActiveTarget();
                if (w instanceof Firearm && ((Firearm) w).getAmmo() == 0) {
                    seen[1] = 1;
                }
                // Fire is held until both zombies are dead and a reload has taken from the bag.
                return WorldDriver.enemies().length == 0 && ItemUsage.getItemCount(11) < bag;
            }
        }, 15000);
        Firearm pistol = (Firearm) WorldDriver.hero().getActiveTarget();
        assertEquals("手枪", pistol.name);
        assertTrue("shots in flight", seen[0] > 0);
        assertTrue(zombie.currentHp < hp);
        assertEquals("the clip ran dry", 1, seen[1]);
        // Exactly one reload of 12 is expected.
        assertEquals("a reload takes a clip from the bag", bag - 12, ItemUsage.getItemCount(11));
        assertTrue(pistol.getAmmo() > 0);
    }

    @Test
    public void e_theRightSoftKeySwitchesWeapons() throws Exception {
        // The right soft key swaps weapons; the knife is the next target once it takes effect.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the knife in hand", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.hero().getNextTarget().type == 1;
            }
        }, 3000);
        WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.hero().state4 == 4;
            }
        }, 2000);
        assertEquals("匕首", WorldDriver.hero().getActiveTarget().name);
        Emulator.waitUntil("the blow to end", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.hero().state4 != 4;
            }
        }, 3000);
        // A second press swaps back to the pistol.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the pistol back in hand", new Callable<Boolean>() {
            public Boolean call() {
                return "手枪".equals(WorldDriver.hero().getActiveTarget().name);
            }
        }, 3000);
    }
}
