/*
 * Runs the scrolling driving minigame: a car steers across a vertically scrolling tile map,
 * collides with map obstacles and spawned enemies, collects rewards and drives toward a finish
 * distance while a HUD shows health and progress. The static start(...) stores the requested map,
 * vehicle and tutorial ids, creates the single instance and starts a LoadProgress thread. The
 * instance start() parses /data/drive.txt into static parallel tables and builds the map, car and
 * HUD, reporting progress through mapLoader. Each frame, the static updateAndRender and handleKey
 * dispatch on the state byte, and unloadAssets clears the instance and the static tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene passes itself to HomeScreen.setCallback and PurchaseScreen.init, and reset() handles
 * the return from either screen.
 */
public final class DriveScene implements GameView, Resettable {
    /**
     * Phase byte that updateAndRender switches on: 0 loading, 1 transition, 2 driving, 3 finish
     * run-out, 4 wreck animation, 5 death menu, 6 purchase page, 7 waiting to resume after
     * revival, 8 home screen.
     */
    private byte state;
    private int finishDistance;
    /**
     * Grows by speed on each scroll step while no script runs. Outside game mode 1, drawMap ends
     * the run by switching to state 3 once distance reaches finishDistance; in mode 1 the value is
     * only displayed.
     */
    private int distance;
    /**
     * Fourth column of the chosen drive row, handed to the world's action menu by exitDrive when
     * the drive ends.
     */
    private short[] collisionBounds;
    /**
     * spawnSpriteIds lists the sprite ids that this map spawns, and the spawn arrays below are
     * indexed by the same slot.
     */
    private byte[] spawnSpriteIds;
    private short[] coinValues;
    private short[] rewardValues;
    /**
     * Per slot, spawnIntervals holds the sprite's interval and spawnCounters a counter that grows
     * by speed each driving frame; when the counter reaches the interval, the slot rolls its spawn
     * chance and the counter is re-randomised.
     */
    private short[] spawnIntervals;
    private short[] spawnCounters;
    /**
     * Health out of 100, which sets the HP bar width and the smoke level.
     */
    private byte health;
    /**
     * Coins picked up in this run. They are also added to SaveData.money as they arrive, so
     * undoCoin can take exactly this amount back.
     */
    private short runCoins;
    /**
     * mapOffset centres a map narrower or shorter than the screen, mapScroll is the view origin
     * inside the map, and viewWidth/viewHeight are the visible part.
     */
    private TileMap2 map;
    private short mapWidth;
    private short mapHeight;
    private short mapOffsetX;
    private short mapOffsetY;
    private short mapScrollX;
    private short mapScrollY;
    private short viewWidth;
    private short viewHeight;
    /**
     * Horizontal shift added to the view and to every car and enemy draw. Steering subtracts the
     * car's own movement from it, so the car's drawn x stays put while the road slides under it,
     * until the clamp in updateCarDM stops the slide.
     */
    private short xOffsetDeviation;
    private SpriteAnimation carTexture;
    private Enemy[] enemyVehicles;
    private Image backgroundTexture;
    private SpriteAnimation spriteAnimation;
    private SpriteAnimation smokeEffect;
    private SpriteAnimation diedSprite;
    private SpriteAnimation invincibleEffect;
    private Image menuTexture;
    private Image hpBarBackground;
    private Image hpBarForeground;
    private Image heightBarBackground;
    private Image heightBarForeground;
    private Image heightIndicator;
    private Image starImage;
    private Image skillIcon;
    /**
     * SkidMark trail pieces that drift down the screen; leftStar and rightStar are the newest
     * piece of each trail, passed to the next piece so that it chains to it.
     */
    private Vector effectSprites = new Vector();
    private SkidMark leftStar;
    private SkidMark rightStar;
    private Menu2 uiMenu;
    private ScreenTransition transition;
    private PurchaseScreen exchangePage;
    private HomeScreen homepage;
    /**
     * Current pixels per frame. cruiseSpeed and minSpeed come from the vehicle table, and
     * turnSpeed is derived in start().
     */
    private byte speed;
    private byte cruiseSpeed;
    private byte minSpeed;
    private byte turnSpeed;
    /**
     * State to resume when the purchase page closes through reset().
     */
    private byte returnState;
    /**
     * Invincibility window, timed in wall-clock milliseconds and checked at the top of each
     * driving frame.
     */
    private boolean isImmortal;
    private long immortalStartTime;
    /**
     * After a hit the car is pushed 2 px down, and knockbackFrames counts the frames until
     * updatePlayerEnemyData moves it back up.
     */
    private boolean knockedBack;
    private byte knockbackFrames;
    /**
     * Shake playback: sinTable points at sinData while a shake runs, sinIndex is the next pair,
     * and sinOffsetX/Y is the canvas shift in use.
     */
    private byte sinIndex;
    private byte[][] sinTable;
    private byte sinOffsetX;
    private byte sinOffsetY;
    /**
     * Set by a hit that slows the car. The next state-2 frame then only redraws, which freezes
     * motion for one frame.
     */
    private boolean hitThisFrame;
    private boolean highSpeed;
    /**
     * Sideways pixels per frame for each of the 15 car animation steps, from -4 through 0 at step
     * 7 to +4. Holding a direction walks the step outward one per frame, so the drift builds up
     * gradually.
     */
    private final byte[] whistleSpeeds = {-4, -3, -3, -3, -2, -2, -1, 0, 1, 2, 2, 3, 3, 3, 4};
    /**
     * Shake offsets as x,y pairs that shrink and flip sign. drawMap holds each pair for three
     * frames.
     */
    private final byte[][] sinData = {
        {6, -20}, {-3, 16}, {2, -10}, {-1, 7}, {0, -4}, {0, 2}, {0, -1}, {0, 1}
    };
    private int pauseTimer;
    private int fadeTimer;
    /**
     * HUD layout, computed in start() from the HP bar, menu and distance bar image sizes.
     */
    private int hpBarBgX;
    private int hpBarBgY;
    private int heightBarBgX;
    private int heightBarTopY;
    private int heightBarBottomY;
    private int heightBarFgY;
    private int heightBarHeight;
    private int heightBarWidth;
    private int heightIndicatorWidth;
    private int heightIndicatorX;
    /**
     * Parallel arrays for the reward popups: the icon, the amount shown and the frames elapsed.
     */
    private SpriteAnimation[] rewardIcons;
    private short[] rewardAmounts;
    private byte[] rewardTimers;
    /**
     * Loading progress holder. It runs the loader thread and is painted while the state is 0.
     */
    private LoadProgress mapLoader;
    private static DriveScene instance;
    /**
     * Tables parsed from /data/drive.txt by start(), with one parallel array per column of the
     * drive, vehicle and sprite sections, indexed by row. unloadAssets clears them all.
     */
    private static byte[] mapIds;
    private static String[] mapNames;
    private static int[] finishDistances;
    private static short[][] collisionBoundsConfig;
    private static byte[][] spawnConfig;
    private static short[][] coinConfig;
    private static short[][] rewardConfig;
    private static byte[] musicIds;
    private static byte[] vehicleIdList;
    private static String[] vehicleNameList;
    private static byte[] vehicleSpeeds;
    private static byte[] vehicleMinSpeeds;
    private static byte[] spriteIds;
    private static byte[] spriteExtraMagic;
    private static String[] spriteNames;
    private static short[] spriteIntervals;
    private static byte[] spriteChances;
    private static boolean[] spriteFlags;
    private static byte[] spriteValues;
    private static short[][][] spriteParts;
    private static byte[] spriteSizes;
    private static byte[] spriteOffsets;
    /**
     * Hold ids that are matched against mapIds and vehicleIdList, not row positions.
     */
    private static int mapIndex;
    private static int vehicleIndex;
    /**
     * Id of the teach event started during loading; a value of 0 or less starts no tutorial.
     */
    private static int tutorialIndex;

    private DriveScene() {
    }

    // Starts the screen shake sequence.
    private void startShake() {
        // Calling this while a shake is running rewinds it to the first and largest pair.
        sinTable = sinData;
        sinIndex = 0;
    }

    private void updateMap() {
        // Target speed depends on steering. Driving straight (frame 0) uses cruiseSpeed and
        // turning uses turnSpeed. The high-speed toggle doubles the target, so a cruise of 6 becomes 12.
        byte targetSpeed = carTexture.getFrame() == 0 ? cruiseSpeed : turnSpeed;
        if (highSpeed) {
            targetSpeed <<= 1;
        }
        // Speed climbs by only one every fourth frame but drops to the target at once. At cruise 6
        // a car at speed 2 needs 16 frames to reach 6, while losing high speed cuts it from 12 to
        // 6 in one frame.
        if (speed < targetSpeed) {
            if (GameCanvas.instance.frameCounter % 4 == 0) {
                speed++;
            }
        } else if (speed > targetSpeed) {
            speed = targetSpeed;
        }
        // The view moves up the map as speed grows.
        mapScrollY -= speed;
        // While a script is running, the road scrolls but no distance or score is counted.
        if (!GameCanvas.instance.worldScreen.mapView.active) {
            distance += speed;
            if (SaveData.isGameMode(1)) {
                PlayRecord.addSpeedScore(highSpeed, speed);
            }
        }
        // Wraps by half the map height. With mapHeight 800, a scroll of -3 becomes 397.
        if (mapScrollY < 0) {
            mapScrollY += mapHeight / 2;
        }
        // The view x subtracts xOffsetDeviation, so the road slides opposite to the car's
        // steering.
        map.setView(mapScrollX - xOffsetDeviation, mapScrollY, viewWidth, viewHeight);
    }

    private void updateCarDM() {
        // During a script the car can't steer or scrape.
        if (GameCanvas.instance.worldScreen.mapView.active) {
            return;
        }
        short oldX = carTexture.x;
        // Read before the step changes, so this frame's move uses the previous step's drift.
        byte whistleSpeed = whistleSpeeds[carTexture.getStep()];
        // Key 2 steers toward negative x and key 5 toward positive x. A move is made only when the
        // current drift already points that way, so reversing first walks the step back through
        // the centre without moving.
        if (GameCanvas.isKeyHeld(2)) {
            carTexture.setFrame(2);
            carTexture.setStep(carTexture.getStep() - 1);
            if (whistleSpeed < 0) {
                moveActor(whistleSpeed, 0);
            }
        } else if (GameCanvas.isKeyHeld(5)) {
            carTexture.setFrame(1);
            carTexture.setStep(carTexture.getStep() + 1);
            if (whistleSpeed > 0) {
                moveActor(whistleSpeed, 0);
            }
        } else if (carTexture.getFrame() != 0) {
            if (carTexture.getStep() < moveCarDst()) {
                carTexture.setFrame(1);
                carTexture.setStep(carTexture.getStep() + 1);
                moveActor(whistleSpeed, 0);
            } else if (carTexture.getStep() > moveCarDst()) {
                carTexture.setFrame(2);
                carTexture.setStep(carTexture.getStep() - 1);
                moveActor(whistleSpeed, 0);
            } else {
                carTexture.setFrame(0);
            }
        }
        // Scraping an obstacle while steering costs health and slows the car.
        if (carTexture.getStep() != moveCarDst() && DrawUtil.intersects(getYType(), getYType(2))) {
            // Only every other frame costs health, so a 10-frame scrape costs 5 health, while
            // speed drops each frame down to minSpeed.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                addHealth(-1);
            }
            speed = (byte) Math.max(minSpeed, speed - 1);
        }
        // Uses the real distance moved, which moveShortened may have cut short.
        xOffsetDeviation -= carTexture.x - oldX;
        // Keeps the view x (mapScrollX - xOffsetDeviation) inside the map. With mapWidth 256 and a
        // 176 px screen, start() sets mapScrollX to 40 and viewWidth to 176, so the deviation
        // stays in -40..40 and the view x in 0..80; past that the car moves on screen.
        if (xOffsetDeviation < -mapScrollX) {
            xOffsetDeviation = (short) (-mapScrollX);
        } else if (xOffsetDeviation > mapWidth - (mapScrollX + viewWidth)) {
            xOffsetDeviation =
                (short) (mapWidth - (mapScrollX + viewWidth));
        }
    }

    /**
     * Centre step of the car animation, meaning straight ahead. With 15 steps this is 7, matching
     * the zero entry of whistleSpeeds.
     */
    private int moveCarDst() {
        return carTexture.getFrameLength() / 2;
    }

    /**
     * Places a sprite-table enemy, looked up by its id, at the car's x. The existing enemies are
     * sorted with ArrayUtil.sort by key 0 before the new one is appended at the end.
     */
    public final void addEnemy(int enemyKey) {
        short enemyValue = GameData.indexOfByte(spriteIds, enemyKey);
        Enemy enemy = new Enemy(this, enemyValue);
        Enemy.getSprite(enemy).setPosition(carTexture.x, Enemy.getSprite(enemy).y);
        enemyVehicles = (Enemy[]) ArrayUtil.sort(enemyVehicles, 0);
        enemyVehicles = appendEnemy(enemyVehicles, enemy);
    }

    /**
     * Takes back the coins added to the saved money during this run.
     */
    public final void undoCoin() {
        SaveData.money -= runCoins;
        runCoins = 0;
    }

    private void updatePlayerEnemyData() {
        if (knockedBack) {
            // The counter rises one per frame from 0 to 4, so the car moves back up 2 px on the
            // fifth frame after the push.
            if (knockbackFrames >= 4) {
                moveActor(0, -2);
                knockbackFrames = 0;
                knockedBack = false;
            } else {
                knockbackFrames++;
            }
        }
        int enemyId = 0;
        // The index advances only when no enemy is removed, because removeEnemy shifts the next
        // enemy into the current slot.
        while (enemyVehicles != null && enemyId < enemyVehicles.length) {
            Enemy enemy = enemyVehicles[enemyId];
            // Enemies scroll down with the road at the car's speed.
            moveSprite(Enemy.getSprite(enemy), 0, speed);
            // Enemies in state 1 also drift 1 px every fourth frame, in a direction chosen by
            // their frame: 0 down, 1 up, 2 left, 3 right.
            if (GameCanvas.instance.frameCounter % 4 == 0 && Enemy.getState(enemy) == 1) {
                if (Enemy.getSprite(enemy).getFrame() == 0) {
                    moveSprite(Enemy.getSprite(enemy), 0, 1);
                } else if (Enemy.getSprite(enemy).getFrame() == 1) {
                    moveSprite(Enemy.getSprite(enemy), 0, -1);
                } else if (Enemy.getSprite(enemy).getFrame() == 2) {
                    moveSprite(Enemy.getSprite(enemy), -1, 0);
                } else if (Enemy.getSprite(enemy).getFrame() == 3) {
                    moveSprite(Enemy.getSprite(enemy), 1, 0);
                }
            }
            // Computed before the hit check, so an enemy hit on the frame it passes the screen
            // bottom still pays out before removal.
            boolean isOverScreen = Enemy.getSprite(enemy).y + Enemy.getSprite(enemy).getFrameBounds()[1] > GameCanvas.instance.screenHeight;
            if (Enemy.isHit(enemy)) {
                short[] carHitBounds = getYType(1);
                SpriteAnimation enemySprite = Enemy.getSprite(enemy);
                short[] enemyHitBounds = null;
                if (enemySprite != null) {
                    enemyHitBounds = enemySprite.getBoxesFor(enemySprite.getFrame(), 0, 1);
                }
                // Compares car box kind 1 with the enemy's boxes for its current frame.
                if (DrawUtil.intersects(carHitBounds, enemyHitBounds)) {
                    // The hit switches the enemy to a reaction frame, and clearing the hit flag
                    // makes the rewards below pay only once.
                    if (Enemy.getState(enemy) == 1) {
                        Enemy.getSprite(enemy).setFrame(4);
                        Enemy.getSprite(enemy).setStep(0);
                    } else if (Enemy.getState(enemy) == 2) {
                        Enemy.getSprite(enemy).setFrame(1);
                        Enemy.getSprite(enemy).setStep(0);
                    } else if (Enemy.getState(enemy) == 3) {
                        Enemy.getSprite(enemy).setFrame(1);
                        Enemy.getSprite(enemy).setStep(0);
                    }
                    Enemy.setHit(enemy, false);
                    // Each reward row is type, amount and an optional icon id. Type 1 heals, type
                    // 2 adds coins to both the run and the saved money, and type 3 adds to the
                    // zombie score.
                    for (int rewardIndex = 0; Enemy.getRewards(enemy) != null && rewardIndex < Enemy.getRewards(enemy).length; rewardIndex++) {
                        if (Enemy.getRewards(enemy)[rewardIndex][0] == 1) {
                            addHealth(Enemy.getRewards(enemy)[rewardIndex][1]);
                        } else if (Enemy.getRewards(enemy)[rewardIndex][0] == 2) {
                            runCoins += Enemy.getRewards(enemy)[rewardIndex][1];
                            SaveData.money += Enemy.getRewards(enemy)[rewardIndex][1];
                        } else if (Enemy.getRewards(enemy)[rewardIndex][0] == 3) {
                            PlayRecord.addZombieScore(Enemy.getRewards(enemy)[rewardIndex][1]);
                        }
                        // A third entry queues a popup that uses the achievement icon named by
                        // that id.
                        if (Enemy.getRewards(enemy)[rewardIndex].length >= 3) {
                            short iconId = Enemy.getRewards(enemy)[rewardIndex][2];
                            short amount = Enemy.getRewards(enemy)[rewardIndex][1];
                            SpriteAnimation rewardIcon = DrawUtil.loadAnimationIfMissing(null, "/icon/" + GameData.achievementNames[GameData.indexOfByte(GameData.achievementData, iconId)], 1, false);
                            rewardIcon.setFrame(0);
                            rewardIcon.setStep(0);
                            rewardIcons = DrawUtil.appendAnimation(rewardIcons, rewardIcon);
                            rewardAmounts = ArrayUtil.append(rewardAmounts, amount);
                            rewardTimers = ArrayUtil.append(rewardTimers, 0);
                        }
                    }
                    // Only enemies in states 1 and 3 block the car: the enemy's damage is taken
                    // off the speed, floored at minSpeed, and the car is knocked back. A second
                    // hit during knockback restarts the count without pushing again.
                    if (Enemy.getState(enemy) == 1 || Enemy.getState(enemy) == 3) {
                        speed = (byte) Math.max(minSpeed,
                                                speed - Enemy.getDamage(enemy));
                        if (!knockedBack) {
                            moveActor(0, 2);
                            knockedBack = true;
                        } else {
                            knockbackFrames = 0;
                        }
                        hitThisFrame = true;
                    }
                    if (Enemy.shakesOnHit(enemy)) {
                        startShake();
                    }
                }
            }
            if (isOverScreen) {
                enemyVehicles = removeEnemy(enemyVehicles, enemyId);
                continue;
            }
            enemyId++;
        }
    }

    /**
     * Health is kept in 1..100 units: a gain of 30 at 90 gives 100, and health that reaches 0
     * refills to 100, so the drive is never lost.
     */
    private void addHealth(int amount) {
        if (health + amount > 100 || health + amount <= 0) {
            health = 100;
        } else {
            health += amount;
        }
    }

    private void drawMap(Graphics canvas) {
        // A shake pair advances every third frame, so the 8 pairs in sinData last 24 frames, and
        // the table is released on the frame after the last one.
        if (sinTable != null && GameCanvas.instance.frameCounter % 3 == 0) {
            if (sinIndex <= sinTable.length - 1) {
                sinOffsetX = sinTable[sinIndex][0];
                sinOffsetY = sinTable[sinIndex][1];
                sinIndex++;
            } else {
                sinOffsetX = 0;
                sinOffsetY = 0;
                sinIndex = 0;
                sinTable = null;
            }
        }
        // The shake offset applies to everything up to the translate back near the HUD, so the HUD
        // itself never shakes.
        canvas.translate(sinOffsetX, sinOffsetY);
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        canvas.translate(mapOffsetX, mapOffsetY);
        map.drawBack(canvas, 0, 0);
        canvas.translate(-mapOffsetX, -mapOffsetY);
        canvas.translate(xOffsetDeviation, 0);
        // Enemies are drawn in three layers chosen by their position value: 1–10 under the skid
        // marks, 11–20 under the car and 21–30 over it. The map front layer covers all of them.
        drawGameObjects(canvas, 1, 10);
        int markIndex = 0;
        // Skid marks are advanced first, and those past the screen bottom are removed without
        // advancing the index.
        while (markIndex < effectSprites.size()) {
            SkidMark effect = (SkidMark) effectSprites.elementAt(markIndex);
            effect.advance();
            if (SkidMark.getPosY(effect) >= GameCanvas.instance.screenHeight) {
                effectSprites.removeElement(effect);
                continue;
            }
            markIndex++;
        }
        for (int effectIndex = 0; effectIndex < effectSprites.size(); effectIndex++) {
            SkidMark skidMark = (SkidMark) effectSprites.elementAt(effectIndex);
            skidMark.paint(canvas);
        }
        // While the car is turning, new skid pieces start at the centres of car boxes 3 and 4. If
        // a box is missing, that trail is broken so that the next piece starts fresh.
        if (carTexture.getFrame() != 0) {
            short[] leftStarPos = getYType(3);
            short[] rightStarPos = getYType(4);
            if (leftStarPos != null) {
                leftStar =
                    new SkidMark(this, leftStar, leftStarPos[0] + leftStarPos[2] / 2, leftStarPos[1] + leftStarPos[3] / 2);
                effectSprites.addElement(leftStar);
            } else {
                leftStar = null;
            }
            if (rightStarPos != null) {
                rightStar =
                    new SkidMark(this, rightStar, rightStarPos[0] + rightStarPos[2] / 2, rightStarPos[1] + rightStarPos[3] / 2);
                effectSprites.addElement(rightStar);
            } else {
                rightStar = null;
            }
        } else {
            leftStar = null;
            rightStar = null;
        }
        drawGameObjects(canvas, 11, 20);
        drawCarAndEffects(canvas);
        drawGameObjects(canvas, 21, 30);
        canvas.translate(-xOffsetDeviation, 0);
        canvas.translate(mapOffsetX, mapOffsetY);
        map.drawFront(canvas, 0, 0);
        canvas.translate(-mapOffsetX, -mapOffsetY);
        // The backgroundTexture is drawn at the left edge and again at the right edge.
        if (Config.alphaFill && backgroundTexture != null) {
            canvas.drawImage(backgroundTexture, 0, 0, 20);
            DrawUtil.drawImageRegion(canvas, backgroundTexture, 2,
                                     GameCanvas.instance.screenWidth, 0, 24);
        }
        // Debug overlay: the map boxes are drawn in map coordinates by undoing the scroll, and the
        // sprite boxes are drawn in the shifted frame.
        if (Config.debug) {
            canvas.translate(xOffsetDeviation, 0);
            canvas.translate(mapOffsetX, mapOffsetY);
            canvas.translate(-mapScrollX, -mapScrollY);
            map.drawDebug(canvas);
            canvas.translate(mapScrollX, mapScrollY);
            canvas.translate(-mapOffsetX, -mapOffsetY);
            carTexture.drawDebug(canvas);
            for (int i = 0; enemyVehicles != null && i < enemyVehicles.length; i++) {
                Enemy.getSprite(enemyVehicles[i]).drawDebug(canvas);
            }
            canvas.translate(-xOffsetDeviation, 0);
        }
        canvas.translate(-sinOffsetX, -sinOffsetY);
        // Distance is capped at finishDistance when the run ends.
        if (!SaveData.isGameMode(1) && distance >= finishDistance) {
            distance = finishDistance;
            state = 3;
        }
        canvas.drawImage(hpBarBackground, 0, 0, 20);
        // The health bar is clipped to health percent of its width. A 60 px bar at health 50
        // shows 30 px.
        DrawUtil.pushClip(canvas, hpBarBgX, hpBarBgY,
                          hpBarForeground.getWidth() * health / 100, hpBarForeground.getHeight());
        canvas.drawImage(hpBarForeground, hpBarBgX, hpBarBgY, 20);
        DrawUtil.popClip(canvas);
        UiPanel.drawAlignedImages(canvas, health, 100, hpBarBgX + 2, hpBarBgY + 2, 36);
        if (!SaveData.isGameMode(1)) {
            // Fill height is proportional to the progress. With a 100 px bar, distance 300 and
            // finish 1200, 25 px are filled and the indicator sits 75 px below the bar top.
            int heightBarShowHeight = heightBarHeight * distance / finishDistance;
            int heightIndicatorY = heightBarFgY + heightBarHeight - heightBarShowHeight;
            canvas.drawImage(heightBarBackground, heightBarBgX, heightBarTopY, 20);
            canvas.drawImage(heightBarForeground, heightBarBgX, heightBarBottomY,
                             36);
            canvas.setColor(4997682);
            canvas.fillRect(heightBarBgX, heightBarFgY, heightBarWidth, heightBarHeight);
            canvas.setColor(16774611);
            canvas.fillRect(heightBarBgX, heightBarFgY, heightBarWidth - 1, heightBarHeight);
            canvas.setColor(1117709);
            canvas.fillRect(heightBarBgX, heightBarFgY, 1, heightBarHeight);
            canvas.setColor(4079425);
            canvas.fillRect(heightIndicatorX, heightBarFgY, heightIndicatorWidth, heightBarHeight);
            canvas.setColor(689887);
            canvas.fillRect(heightIndicatorX, heightIndicatorY, heightIndicatorWidth,
                            heightBarShowHeight);
            canvas.drawImage(heightIndicator, heightBarBgX + heightBarWidth / 2,
                             heightIndicatorY, 3);
        }
        if (SaveData.isGameMode(1)) {
            canvas.setColor(16777215);
            // Mode 1 shows distance divided by 15 as metres, plus the score, right-aligned at the
            // top.
            canvas.drawString("已行驶" + distance / 15 + "米", GameCanvas.instance.screenWidth - 2, 2, 24);
            canvas.drawString("积分：" + PlayRecord.getScore(), GameCanvas.instance.screenWidth - 2, 2 + ArrayUtil.fontHeight, 24);
        } else {
            // Otherwise the coin icon and runCoins are placed four times whiteDigitSpacing in from
            // the right edge.
            canvas.drawImage(starImage, GameCanvas.instance.screenWidth -
                             (DrawUtil.whiteDigitSpacing << 2) - 6, 4, 24);
            DrawUtil.drawNumberLeft(canvas, (byte) 1, runCoins, GameCanvas.instance.screenWidth -
                                    (DrawUtil.whiteDigitSpacing << 2) - 3, 10, 20);
        }
        canvas.drawImage(menuTexture, 0, GameCanvas.instance.screenHeight, 36);
        // The right soft-key icon is a two-frame strip, and the high-speed state picks which half is
        // shown.
        ArrayUtil.drawImageFrame(canvas, skillIcon, skillIcon.getWidth() / 2,
                                 skillIcon.getHeight(), highSpeed ? 0 : 1,
                                 GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight - 2, 40);
    }

    private void drawCarAndEffects(Graphics canvas) {
        carTexture.paint(canvas);
        // Attack boxes come flattened as x,y,w,h groups. The spark is drawn at the right edge of
        // the first group that touches an obstacle, once per frame.
        short[] carAmmoRect = getYType(2);
        for (int e = 0; carAmmoRect != null && e < carAmmoRect.length - 3; ) {
            short[] carAmmoAttackRect = {
                carAmmoRect[e], carAmmoRect[e + 1], carAmmoRect[e + 2], carAmmoRect[e + 3]
            };
            if (DrawUtil.intersects(getYType(), carAmmoAttackRect)) {
                spriteAnimation.paintAt(canvas, carAmmoAttackRect[0] + carAmmoAttackRect[2], carAmmoAttackRect[1]);
                spriteAnimation.advance(true);
                break;
            }
            e += 4;
        }
        short[] smokeRect;
        // Smoke shows below 66 health and uses its heavier frame 1 below 33. It is anchored at the
        // far corner of box 5 and animates every other frame.
        if (health < 66 && health > 0 && (smokeRect = getYType(5)) != null) {
            if (health < 33) {
                smokeEffect.setFrame(1);
            } else {
                smokeEffect.setFrame(0);
            }
            smokeEffect.setPosition(smokeRect[0] + smokeRect[2], smokeRect[1] + smokeRect[3]);
            smokeEffect.paint(canvas);
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                smokeEffect.advance(true);
            }
        }
        // Drawn only while invincibility lasts; the state-2 timeout nulls the effect when it ends.
        if (isImmortal) {
            invincibleEffect.paintAt(canvas, carTexture.x, carTexture.y + carTexture.getFrameBounds()[3] / 4);
            invincibleEffect.advance(true);
        }
        // Reward popups rise above the car and are dropped after 20 frames.
        for (int r = 0; rewardIcons != null && r < rewardIcons.length; ) {
            // Each popup rises 1 px per frame from the car's y, with the amount text centred on
            // the car and the icon beside it. Removal leaves r unchanged because the arrays
            // shrink.
            if (rewardTimers[r] <= 20) {
                short iconSize = rewardIcons[r].getBounds()[2];
                String rewardText = " +" + rewardAmounts[r];
                short textX = (short) (carTexture.x - ArrayUtil.font.stringWidth(rewardText) / 2);
                short textY = (short) (carTexture.y - rewardTimers[r]);
                rewardTimers[r]++;
                canvas.setColor(16777215);
                canvas.drawString(rewardText, textX + iconSize / 2, textY - iconSize / 2 - (ArrayUtil.fontHeight - iconSize) / 2, 20);
                rewardIcons[r].setPosition(textX, textY);
                rewardIcons[r].paint(canvas);
                rewardIcons[r].advance(true);
                r++;
            } else {
                rewardIcons = DrawUtil.removeAnimationAt(rewardIcons, r);
                rewardAmounts = ArrayUtil.removeAt(rewardAmounts, r);
                rewardTimers = ArrayUtil.removeAt(rewardTimers, r);
            }
        }
    }

    /**
     * Draws and animates enemies whose position value lies in minBottom..maxTop. Passing the hit
     * flag to advance lets hit enemies animate differently.
     */
    private void drawGameObjects(Graphics canvas, int minBottom, int maxTop) {
        for (int m = 0; enemyVehicles != null && m < enemyVehicles.length; m++) {
            Enemy enemy = enemyVehicles[m];
            if (Enemy.getPosition(enemy) >= minBottom && Enemy.getPosition(enemy) <= maxTop) {
                Enemy.getSprite(enemy).paint(canvas);
                Enemy.getSprite(enemy).advance(Enemy.isHit(enemy));
            }
        }
    }

    public final void reset() {
        // From the purchase page, the scene returns to returnState; from the home screen it always
        // returns to driving.
        if (state == 6) {
            exchangePage = null;
            state = returnState;
        } else if (state == 8) {
            homepage = null;
            state = 2;
        }
    }

    /**
     * Car boxes of one kind: 1 body collision, 2 scrape and spark points, 3 and 4 skid mark
     * sources, 5 smoke anchor. Returns null before the car exists.
     */
    private short[] getYType(int attack) {
        short[] boxes = null;
        if (carTexture != null) {
            boxes = carTexture.getBoxes(attack);
        }
        return boxes;
    }

    // Moves the car; when the move would hit an obstacle, the step is shortened until it fits.
    private void moveActor(int addx, int addy) {
        short[] carSpecialRect = getYType(1);
        if (collides(carSpecialRect, addx, addy)) {
            moveShortened(carSpecialRect, addx, addy, carTexture);
        } else {
            moveSprite(carTexture, addx, addy);
        }
    }

    /**
     * Tries shorter and shorter steps, from the full length down to one pixel, and takes the first
     * that clears every obstacle. A zero step isn't tried, so a fully blocked move leaves the
     * sprite in place. Callers here move along one axis at a time, so only one of the two loops
     * acts.
     */
    private void moveShortened(short[] carSpecialRect, int addx, int addy, SpriteAnimation sprite) {
        if (addy < 0) {
            for (int y = 0; y > addy; y--) {
                if (!collides(carSpecialRect, addx, addy - y)) {
                    moveSprite(sprite, addx, addy - y);
                    break;
                }
            }
        } else if (addy > 0) {
            for (int y = 0; y < addy; y++) {
                if (!collides(carSpecialRect, addx, addy - y)) {
                    moveSprite(sprite, addx, addy - y);
                    break;
                }
            }
        }
        if (addx < 0) {
            for (int x = 0; x > addx; x--) {
                if (!collides(carSpecialRect, addx - x, addy)) {
                    moveSprite(sprite, addx - x, addy);
                    return;
                }
            }
        } else if (addx > 0) {
            for (int x = 0; x < addx; x++) {
                if (!collides(carSpecialRect, addx - x, addy)) {
                    moveSprite(sprite, addx - x, addy);
                    return;
                }
            }
        }
    }

    /**
     * Actor.buildMoveRects produces the car box moved by the step, which is then tested against
     * every obstacle box.
     */
    private boolean collides(short[] carSpecialRect, int addx, int addy) {
        boolean hit = false;
        short[] rect = Actor.buildMoveRects(carSpecialRect, addx, addy);
        if (DrawUtil.intersects(getYType(), rect)) {
            hit = true;
        }
        return hit;
    }

    // Obstacle boxes of the map, converted to screen coordinates.
    private short[] getYType() {
        // The map's kind-1 boxes are rewritten in place into screen space: x through toScreenX and
        // y by removing the scroll and adding the map offset.
        short[] rects = map.getRects(1);
        for (int i = 0; rects != null && i < rects.length - 3; i += 4) {
            rects[i] = (short) toScreenX(rects[i]);
            rects[i + 1] = (short) (rects[i + 1] - mapScrollY +
                                    mapOffsetY);
        }
        return rects;
    }

    private static void moveSprite(SpriteAnimation sprite, int addx, int addy) {
        sprite.x += addx;
        sprite.y += addy;
    }

    /**
     * Map x to screen x without xOffsetDeviation, which drawMap applies as a canvas translation
     * instead.
     */
    private int toScreenX(int value) {
        return value - mapScrollX + mapOffsetX;
    }

    public final void start() {
        // Progress is reported in steps of 20, 40, 60, 80, 95 and 100 for the loader display.
        mapLoader.setTarget(20);
        GameCanvas.instance.worldScreen.actionMenu.tileMap = null;
        BattleScene.resetScene();
        mapLoader.setTarget(40);
        String content = ArrayUtil.readText("/data/drive.txt");
        // All three sections are tab-separated tables in one resource. Drive rows hold id, map
        // name, finish distance, collision bounds, spawn ids, coin values, reward values and music
        // id; vehicle rows hold id, name, speed and minimum speed.
        String[][] driveRecords = ArrayUtil.parseTable(content, "drive:", "driveEnd", null, "\t");
        String[][] vehicleRecords = ArrayUtil.parseTable(content, "vehicle:", "vehicleEnd", null, "\t");
        String[][] spawnerRecords = ArrayUtil.parseTable(content, "sprite:", "spriteEnd", null, "\t");
        for (int i = 0; driveRecords != null && i < driveRecords.length; i++) {
            mapIds = ArrayUtil.append(mapIds, ArrayUtil.parseByte(driveRecords[i][0]));
            mapNames = ArrayUtil.append(mapNames, driveRecords[i][1]);
            finishDistances = ArrayUtil.append(finishDistances, ArrayUtil.parseInt(driveRecords[i][2]));
            collisionBoundsConfig = ArrayUtil.append(collisionBoundsConfig, ArrayUtil.splitShorts(driveRecords[i][3], ","));
            spawnConfig = ArrayUtil.append(spawnConfig, ArrayUtil.splitBytes(driveRecords[i][4], ","));
            coinConfig = ArrayUtil.append(coinConfig, ArrayUtil.splitShorts(driveRecords[i][5], ","));
            rewardConfig = ArrayUtil.append(rewardConfig, ArrayUtil.splitShorts(driveRecords[i][6], ","));
            musicIds = ArrayUtil.append(musicIds, ArrayUtil.parseInt(driveRecords[i][7]));
        }
        for (int n = 0; vehicleRecords != null && n < vehicleRecords.length; n++) {
            vehicleIdList = ArrayUtil.append(vehicleIdList, ArrayUtil.parseInt(vehicleRecords[n][0]));
            vehicleNameList = ArrayUtil.append(vehicleNameList, vehicleRecords[n][1]);
            vehicleSpeeds = ArrayUtil.append(vehicleSpeeds, ArrayUtil.parseInt(vehicleRecords[n][2]));
            vehicleMinSpeeds = ArrayUtil.append(vehicleMinSpeeds, ArrayUtil.parseInt(vehicleRecords[n][3]));
        }
        // Sprite rows hold id, group-spawn flag, name, interval, chance in percent, a flag, a
        // value, parts, size and offset. A parts column of "0" leaves that entry null; otherwise
        // it is split into rows on "|" and columns on ",".
        spriteParts = new short[spawnerRecords.length][][];
        for (int i = 0; spawnerRecords != null && i < spawnerRecords.length; i++) {
            spriteIds = ArrayUtil.append(spriteIds, ArrayUtil.parseInt(spawnerRecords[i][0]));
            spriteExtraMagic = ArrayUtil.append(spriteExtraMagic, ArrayUtil.parseInt(spawnerRecords[i][1]));
            spriteNames = ArrayUtil.append(spriteNames, spawnerRecords[i][2]);
            spriteIntervals = ArrayUtil.append(spriteIntervals, ArrayUtil.parseInt(spawnerRecords[i][3]));
            spriteChances = ArrayUtil.append(spriteChances, ArrayUtil.parseInt(spawnerRecords[i][4]));
            spriteFlags = ArrayUtil.append(spriteFlags, ArrayUtil.parseBoolean(spawnerRecords[i][5]));
            spriteValues = ArrayUtil.append(spriteValues, ArrayUtil.parseInt(spawnerRecords[i][6]));
            if (spawnerRecords[i][7] != null && !spawnerRecords[i][7].equals("0")) {
                spriteParts[i] = ArrayUtil.parseShortTable(spawnerRecords[i][7], "|", ",");
            }
            spriteSizes = ArrayUtil.append(spriteSizes, ArrayUtil.parseInt(spawnerRecords[i][8]));
            spriteOffsets = ArrayUtil.append(spriteOffsets, ArrayUtil.parseInt(spawnerRecords[i][9]));
        }
        // Only a tutorial replaces the world's ScriptRunner. The teach section's events are
        // loaded, and every event whose id matches tutorialIndex is started.
        if (tutorialIndex > 0) {
            String scriptData = ArrayUtil.extractSection(content, "teach:", "teachEnd");
            GameCanvas.instance.worldScreen.mapView = new ScriptRunner();
            GameCanvas.instance.worldScreen.mapView.loadEvents(scriptData);
            for (int k = 0; k < GameCanvas.instance.worldScreen.mapView.events.length; k++) {
                if (GameCanvas.instance.worldScreen.mapView.events[k].id
                    == tutorialIndex) {
                    GameCanvas.instance.worldScreen.mapView.startEvent(GameCanvas.instance.worldScreen.mapView.events[k]);
                }
            }
        }
        mapLoader.setTarget(60);
        // Both lookups match stored ids; a negative result means the map or the vehicle was not
        // found, which takes the else branch.
        short mapIndex0 = GameData.indexOfByte(mapIds, mapIndex);
        short vehicleIndex0 = GameData.indexOfByte(vehicleIdList, vehicleIndex);
        if (mapIndex0 >= 0 && vehicleIndex0 >= 0) {
            instance.finishDistance = finishDistances[mapIndex0];
            instance.collisionBounds = collisionBoundsConfig[mapIndex0];
            instance.spawnSpriteIds = spawnConfig[mapIndex0];
            instance.coinValues = coinConfig[mapIndex0];
            instance.rewardValues = rewardConfig[mapIndex0];
            instance.spawnIntervals = new short[instance.spawnSpriteIds.length];
            instance.spawnCounters = new short[instance.spawnSpriteIds.length];
            for (int m = 0; m < instance.spawnIntervals.length; m++) {
                short spriteIndex = GameData.indexOfByte(spriteIds, instance.spawnSpriteIds[m]);
                if (spriteIndex >= 0) {
                    instance.spawnIntervals[m] = spriteIntervals[spriteIndex];
                    // Counters start at a random tenth of the interval on either side of zero, so
                    // slots don't all fire together. With interval 200 the start is in -20..20,
                    // and the first roll comes after roughly 180 to 220 pixels of travel.
                    instance.spawnCounters[m] = (short) (DrawUtil.randomRange(-spriteIntervals[spriteIndex], spriteIntervals[spriteIndex]) / 10);
                }
            }
            instance.cruiseSpeed = vehicleSpeeds[vehicleIndex0];
            instance.minSpeed = vehicleMinSpeeds[vehicleIndex0];
            // Turning speed comes from cruiseSpeed through DrawUtil.computeAngleBounds with 60 and
            // FixedMath.toInt, and is never below minSpeed.
            instance.turnSpeed = (byte) Math.max(FixedMath.toInt(
                                                     DrawUtil.computeAngleBounds(60, instance.cruiseSpeed)[1]),
                                                 instance.minSpeed);
            instance.health = 100;
            instance.mapLoader.setTarget(80);
            instance.map = new TileMap2();
            instance.map.load("/map/" + mapNames[mapIndex0]);
            instance.map.loadTiles("pics", 5);
            instance.mapWidth = instance.map.getWidth();
            instance.mapHeight = instance.map.getHeight();
            // A map smaller than the screen is centred by the offset; a larger one is scrolled to
            // its horizontal middle and its bottom. A 256 px map on a 176 px screen gets offset 0,
            // scroll 40 and view 176; a 160 px map gets offset 8, scroll 0 and view 160.
            instance.mapOffsetX = (short) Math.max((GameCanvas.instance.screenWidth - instance.mapWidth) /
                                                   2, 0);
            instance.mapOffsetY = (short) Math.max((GameCanvas.instance.screenHeight - instance.mapHeight) /
                                                   2, 0);
            instance.mapScrollX = (short) Math.max((instance.mapWidth - GameCanvas.instance.screenWidth) /
                                                   2, 0);
            instance.mapScrollY = (short) Math.max(instance.mapHeight - GameCanvas.instance.screenHeight,
                                                   0);
            instance.viewWidth = (short) Math.min(GameCanvas.instance.screenWidth, instance.mapWidth);
            instance.viewHeight = (short) Math.min(GameCanvas.instance.screenHeight,
                                                   instance.mapHeight);
            instance.map.setView(instance.mapScrollX, instance.mapScrollY, instance.viewWidth, instance.viewHeight);
            instance.carTexture = DrawUtil.loadAnimationIfMissing(null,
                                                                  "/drive/" + vehicleNameList[vehicleIndex0], 5, true);
            // The car starts horizontally centred, raised from the bottom by its fourth
            // frame-bound value, and on the centre step so it drives straight.
            instance.carTexture.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - instance.carTexture.getFrameBounds()[3]);
            instance.carTexture.setFrame(0);
            instance.carTexture.setStep(instance.moveCarDst());
            instance.backgroundTexture = DrawUtil.loadImageIfMissing(null,
                                                                     "/sys/ui_map_blackhorn.png", 5, false);
            instance.spriteAnimation = DrawUtil.loadAnimationIfMissing(null,
                                                                       "/drive/dr_spark.av", 5, false);
            instance.smokeEffect = DrawUtil.loadAnimationIfMissing(null,
                                                                   "/drive/dr_smoke.av", 5, false);
            instance.menuTexture = DrawUtil.loadImageIfMissing(null,
                                                               "/sys/ui_menuicon.png", 1, true);
            instance.hpBarBackground = DrawUtil.loadImageIfMissing(null,
                                                                   "/sys/dr_hpbgbar.png", 5, false);
            instance.hpBarForeground = DrawUtil.loadImageIfMissing(null,
                                                                   "/sys/ui_barhp.png", 1, false);
            instance.heightBarBackground = DrawUtil.loadImageIfMissing(null,
                                                                       "/sys/dr_dis_top.png", 5, false);
            instance.heightBarForeground = DrawUtil.loadImageIfMissing(null,
                                                                       "/sys/dr_dis_bottom.png", 5, false);
            instance.heightIndicator = DrawUtil.loadImageIfMissing(null,
                                                                   "/sys/dr_dis_pos.png", 5, false);
            instance.starImage = DrawUtil.loadImageIfMissing(instance.starImage,
                                                             "/sys/ui_money.png", 5, true);
            instance.skillIcon = DrawUtil.loadImageIfMissing(null,
                                                             "/sys/dr_shift.png", 5, false);
            instance.pauseTimer = 0;
            instance.fadeTimer = 0;
            instance.hpBarBgX = 30;
            instance.hpBarBgY = 9;
            instance.heightBarBgX = 3;
            // The distance bar sits under the HP bar and ends at three fifths of the height above
            // the menu strip; its fill area is what lies between the top and bottom caps.
            instance.heightBarTopY = 0 + instance.hpBarBackground.getHeight() + 5;
            instance.heightBarBottomY = (GameCanvas.instance.screenHeight -
                                         instance.menuTexture.getHeight() - 5) * 3 / 5;
            instance.heightBarFgY = instance.heightBarTopY + instance.heightBarBackground.getHeight();
            instance.heightBarHeight = instance.heightBarBottomY - instance.heightBarForeground.getHeight() - instance.heightBarFgY;
            instance.heightBarWidth = instance.heightBarForeground.getWidth();
            instance.heightIndicatorWidth = 3;
            instance.heightIndicatorX = instance.heightBarBgX + instance.heightBarWidth / 2 -
                                        instance.heightIndicatorWidth / 2;
            instance.mapLoader.setTarget(95);
            // A music id of 0 means no track, and otherwise the id is mapped to a file through
            // GameData.
            if (musicIds[mapIndex0] != 0) {
                short musicIndex = GameData.indexOfByte(GameData.musicIds, musicIds[mapIndex0]);
                GameCanvas.playMusic(GameData.musicFiles[musicIndex]);
            }
            if (SaveData.isGameMode(1)) {
                PlayRecord.start();
            }
        } else {
            // On a bad map or vehicle id the drive is left at once and everything is released; the
            // message logs both requested ids.
            exitDrive();
            unloadAssets();
            System.out.println("驾驶模式编号不存在或座驾不存在，错误码：" +
                               mapIndex +
                               " " +
                               vehicleIndex);
        }
        mapLoader.setTarget(100);
    }

    public final void stop() {
        // Switches to state 1, which keeps scrolling the map under this closing transition and
        // starts driving once it finishes. The stored ids are reset here.
        transition = new ScreenTransition();
        transition.close();
        state = 1;
        mapLoader = null;
        mapIndex = 0;
        vehicleIndex = 0;
    }

    /**
     * Drawing goes through the static updateAndRender; this GameView hook draws nothing.
     */
    public final void paint(Graphics canvas) {
    }

    private static Enemy[] appendEnemy(Enemy[] enemies, Enemy element) {
        if (enemies == null) {
            enemies = new Enemy[1];
            enemies[0] = element;
        } else {
            Enemy[] newArray = new Enemy[enemies.length + 1];
            System.arraycopy(enemies, 0, newArray, 0, enemies.length);
            newArray[newArray.length - 1] = element;
            enemies = newArray;
        }
        return enemies;
    }

    /**
     * Shifts the later elements left in the given array, then copies all but the last into a
     * shorter one. Removing the only element returns null, so callers test for null before
     * looping.
     */
    private static Enemy[] removeEnemy(Enemy[] enemies, int target) {
        if (enemies == null || enemies.length == 1) {
            return null;
        }
        for (int i = target; i < enemies.length - 1; i++) {
            enemies[i] = enemies[i + 1];
        }
        Enemy[] newArray = new Enemy[enemies.length - 1];
        System.arraycopy(enemies, 0, newArray, 0, enemies.length - 1);
        enemies = newArray;
        return enemies;
    }

    public static DriveScene getInstance() {
        return instance;
    }

    /**
     * Sets the static ids before the loader thread starts, since start() reads them. The world
     * screen's subState 8 routes frames to this scene.
     */
    public static void start(int selectedIndex, int vehicleIndex, int teachIndex) {
        DriveScene.mapIndex = selectedIndex;
        DriveScene.vehicleIndex = vehicleIndex;
        DriveScene.tutorialIndex = teachIndex;
        instance = new DriveScene();
        instance.mapLoader = new LoadProgress(instance, (byte) 1);
        instance.mapLoader.startThread();
        instance.state = 0;
        GameCanvas.instance.worldScreen.subState = 8;
    }

    /**
     * Hands the map's collision bounds to the action menu and returns the world screen to subState
     * 0.
     */
    private static void exitDrive() {
        GameCanvas.instance.worldScreen.actionMenu.changeScene(instance.collisionBounds);
        GameCanvas.instance.worldScreen.subState = 0;
    }

    public static void unloadAssets() {
        instance = null;
        mapIds = null;
        mapNames = null;
        finishDistances = null;
        collisionBoundsConfig = null;
        spawnConfig = null;
        coinConfig = null;
        rewardConfig = null;
        musicIds = null;
        vehicleIdList = null;
        vehicleNameList = null;
        vehicleSpeeds = null;
        vehicleMinSpeeds = null;
        spriteIds = null;
        spriteExtraMagic = null;
        spriteNames = null;
        spriteIntervals = null;
        spriteChances = null;
        spriteFlags = null;
        spriteValues = null;
        spriteParts = null;
        spriteSizes = null;
        spriteOffsets = null;
        // Releases ImageLoader group 5, the number that most of the loads in start() pass.
        ImageLoader.release((byte) 5);
    }

    public static void updateAndRender(Graphics canvas) {
        if (instance == null) {
            return;
        }
        DriveScene scene = instance;
        if (scene.state == 0) {
            // While loading, only the progress display is drawn.
            scene.mapLoader.paint(canvas);
            return;
        }
        if (scene.state == 1) {
            scene.updateMap();
            scene.drawMap(canvas);
            scene.transition.draw(canvas);
            if (scene.transition.isFinished()) {
                scene.state = 2;
            }
        } else if (scene.state == 2) {
            // A hit frame only redraws; the script still advances below.
            if (scene.hitThisFrame) {
                scene.drawMap(canvas);
                scene.hitThisFrame = false;
            } else {
                // Invincibility ends 10 seconds of wall-clock time after revival, and its effect
                // is dropped with it.
                if (scene.isImmortal && System.currentTimeMillis() -
                    scene.immortalStartTime >= 10000L) {
                    scene.isImmortal = false;
                    scene.immortalStartTime = 0L;
                    scene.invincibleEffect = null;
                }
                // Order matters: steering moves the car and xOffsetDeviation before updateMap sets
                // the view from them, and spawning happens before enemies move and collide.
                scene.updateCarDM();
                scene.updateMap();
                for (int i = 0; i < scene.spawnSpriteIds.length; i++) {
                    short enemyIndex = GameData.indexOfByte(spriteIds, scene.spawnSpriteIds[i]);
                    if (enemyIndex >= 0) {
                        // When the counter is full, the chance is rolled as a percentage, and the
                        // counter is reset whether or not anything spawned.
                        if (scene.spawnCounters[i] >= scene.spawnIntervals[i]) {
                            if (DrawUtil.randomRange(0, 100) <
                                spriteChances[enemyIndex]) {
                                Enemy enemy = new Enemy(scene, enemyIndex);
                                scene.enemyVehicles = appendEnemy(scene.enemyVehicles, enemy);
                                // Occasionally spawns a small group around the first one.
                                if (spriteExtraMagic[enemyIndex] == 1) {
                                    // A 20% chance adds 3 to 5 more enemies, each offset 3 to 5 px
                                    // in a random direction on each axis from the first.
                                    if (DrawUtil.randomRange(0, 100) < 20) {
                                        int spawnCount = DrawUtil.randomRange(3, 5);
                                        for (int c = 0; c < spawnCount; c++) {
                                            Enemy enemy2 = new Enemy(scene, enemyIndex);
                                            Enemy.getSprite(enemy2).x = (short) (Enemy.getSprite(enemy).x + (DrawUtil.randomRange(0, 1) ==
                                                                                                             1 ? DrawUtil.randomRange(-5, -3) : DrawUtil.randomRange(3, 5)));
                                            Enemy.getSprite(enemy2).y = (short) (Enemy.getSprite(enemy).y +
                                                                                 (DrawUtil.randomRange(0, 1) == 1 ? DrawUtil.randomRange(-5, -3) : DrawUtil.randomRange(3, 5)));
                                            scene.enemyVehicles = appendEnemy(scene.enemyVehicles,
                                                                              enemy2);
                                        }
                                    }
                                }
                                scene.enemyVehicles = (Enemy[]) ArrayUtil.sort(scene.enemyVehicles,
                                                                               0);
                            }
                            scene.spawnCounters[i] = (short) (DrawUtil.randomRange(-spriteIntervals[enemyIndex],
                                                                                   spriteIntervals[enemyIndex]) / 10);
                        } else if (!GameCanvas.instance.worldScreen.mapView.active) {
                            scene.spawnCounters[i] += scene.speed;
                        }
                    }
                }
                scene.updatePlayerEnemyData();
                scene.drawMap(canvas);
            }
            GameCanvas.instance.worldScreen.mapView.advanceScript();
        } else if (scene.state == 7) {
            scene.drawMap(canvas);
            if (!PopupDialog.isShowing()) {
                scene.isImmortal = true;
                scene.immortalStartTime =
                    System.currentTimeMillis();
                scene.state = 2;
            }
        } else if (scene.state == 3) {
            // After the finish nothing new spawns, but the scene keeps running until every enemy
            // has scrolled off. The car then drives straight up at its speed until it is above the
            // screen, and the drive exits.
            if (scene.enemyVehicles != null) {
                scene.updateMap();
                scene.updateCarDM();
                scene.updatePlayerEnemyData();
            } else {
                if (scene.carTexture.y > -scene.carTexture.getFrameBounds()[3]) {
                    scene.carTexture.setFrame(0);
                    scene.carTexture.setStep(scene.moveCarDst());
                    scene.moveActor(0, -scene.speed);
                } else {
                    exitDrive();
                    unloadAssets();
                }
            }
            scene.drawMap(canvas);
        } else if (scene.state == 4) {
            scene.drawMap(canvas);
            // Frame 3 plays once to its last step and then switches to frame 4, which loops. When
            // frame 4 shows and no shake is running, the death sprite is placed and the death menu
            // state begins.
            if (scene.carTexture.getFrame() == 3) {
                if (scene.carTexture.getStep() >=
                    scene.carTexture.getFrameLength() - 1) {
                    scene.carTexture.setFrame(4);
                    scene.carTexture.setStep(0);
                }
                scene.carTexture.advance(false);
            } else if (scene.carTexture.getFrame() == 4) {
                scene.carTexture.advance(true);
            }
            if (scene.sinTable == null && scene.carTexture.getFrame() == 4) {
                scene.diedSprite = DrawUtil.loadAnimationIfMissing(scene.diedSprite, "/battle/died.av", -1, true);
                scene.diedSprite.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 3);
                scene.state = 5;
            }
        } else if (scene.state == 5) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            scene.drawCarAndEffects(canvas);
            scene.carTexture.advance(true);
            scene.diedSprite.paint(canvas);
            // The death sprite plays once, and the menu appears only after its last step.
            if (scene.diedSprite.getStep() < scene.diedSprite.getFrameLength() -
                1) {
                scene.diedSprite.advance(false);
            } else {
                scene.uiMenu.paint(canvas);
            }
        } else if (scene.state == 6) {
            scene.exchangePage.paintContent(canvas);
        } else if (scene.state == 8) {
            scene.homepage.paintContent(canvas);
        }
    }

    public static void handleKey(int keyID) {
        if (instance == null) {
            return;
        }
        DriveScene scene = instance;
        // Keys are ignored while a script runs.
        if (!GameCanvas.instance.worldScreen.mapView.active) {
            if (scene.state == 2) {
                if (keyID == KeyMap.softLeftCode) {
                    scene.homepage = new HomeScreen();
                    scene.homepage.setCallback(scene);
                    scene.state = 8;
                } else if (keyID == KeyMap.softRightCode) {
                    // High speed doubles the target speed in updateMap and switches the soft-key
                    // icon frame.
                    scene.highSpeed = !scene.highSpeed;
                }
            } else if (scene.state == 5) {
                // Confirm keys act on the menu entry label: revive in place, load save, back to
                // main menu, or upload score after a confirmation dialog.
                if (keyID == KeyMap.softLeftCode || keyID == 8 ||
                    keyID == 51) {
                    if (scene.uiMenu.getSelected().equals("原地复活")) {
                        scene.exchangePage = new PurchaseScreen(PurchaseScreen.TYPE_SHOP);
                        scene.exchangePage.init(scene);
                        // returnState is 5 at this point, so closing the page without restart()
                        // brings the death menu back.
                        scene.returnState = scene.state;
                        scene.state = 6;
                        return;
                    }
                    if (scene.uiMenu.getSelected().equals("读取存档")) {
                        GameCanvas.instance.worldScreen.pushScreen(new SaveLoadMenu((byte) 1));
                        return;
                    }
                    if (scene.uiMenu.getSelected().equals("回主菜单")) {
                        GameCanvas.instance.showMainMenu();
                        return;
                    }
                    if (scene.uiMenu.getSelected().equals("上传积分")) {
                        PopupDialog.showConfirm("上传积分成功将结束当前挑战，确定上传吗？", (byte) 5);
                        return;
                    }
                } else if (keyID == 1 || keyID == 6) {
                    scene.uiMenu.navigate(keyID, false);
                }
            } else if (scene.state == 6) {
                scene.exchangePage.handleKey(keyID);
            } else if (scene.state == 8) {
                scene.homepage.handleKey(keyID);
            }
        }
    }

    public static boolean isActive() {
        if (instance != null) {
            return true;
        }
        return false;
    }

    /**
     * Revival setup. returnState is set to 7, so when the purchase page closes, reset() returns
     * to state 7. Once the popup is gone, that state grants 10 seconds of invincibility.
     */
    public static void restart() {
        DriveScene scene = instance;
        scene.health = 100;
        scene.carTexture.setFrame(0);
        scene.carTexture.setStep(scene.moveCarDst());
        // Drawn over the car by drawCarAndEffects while isImmortal is true.
        scene.invincibleEffect = DrawUtil.loadAnimationIfMissing(null,
            "/battle/invincible.av", -1, false);
        scene.returnState = 7;
        scene.uiMenu = null;
        scene.diedSprite = null;
    }

    /**
     * Package accessors for the parsed sprite tables and per-scene values; the static tables
     * return null after unloadAssets.
     */
    static String[] getSpriteNames() {
        return spriteNames;
    }

    static boolean[] getSpriteFlags() {
        return spriteFlags;
    }

    static short[] getCoinValues(DriveScene scene) {
        return scene.coinValues;
    }

    static int toScreenXOf(DriveScene scene, int x) {
        return scene.toScreenX(x);
    }

    static short[] getRewardValues(DriveScene scene) {
        return scene.rewardValues;
    }

    /**
     * Returns the group-spawn column, where a value of 1 lets updateAndRender add a cluster of
     * extra enemies.
     */
    static byte[] getSpriteSpawns() {
        return spriteExtraMagic;
    }

    static byte[] getSpriteValues() {
        return spriteValues;
    }

    static short[][][] getSpriteParts() {
        return spriteParts;
    }

    static byte[] getSpriteSizes() {
        return spriteSizes;
    }

    static byte[] getSpriteOffsets() {
        return spriteOffsets;
    }

    /**
     * Current scroll speed in pixels per frame.
     */
    static byte getSpeed(DriveScene scene) {
        return scene.speed;
    }
}
