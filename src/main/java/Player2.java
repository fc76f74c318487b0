/*
 * Creates and runs the hero the player controls in battle. The constructor reads the role and
 * equipment sections of /data/team.txt, fills stats and registers the equipped and bagged weapons.
 * Each frame, updateState ticks the weapons and timers and checks whether a scripted fight has
 * ended, and paint draws the lock-on arrow, the reload animation and the effect overlay. The key
 * handlers turn presses into state codes through setState, which sets the step size and uses
 * setAnimFrame to pick the animation clip. Damage, healing and save/load all share the stats array
 * and nextTarget, and init must run first because it creates the hero and the static animations.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//主角类
public final class Player2 extends Actor {
// 瞄准动作编号
private static final byte[] aimActs = new byte[]{7, 9, 11, 13, 15, 17, 19, 21, 23, 25};
// 开火动作编号
private static final byte[] fireActs = new byte[]{8, 10, 12, 14, 16, 18, 20, 22, 24, 26};

/**
 * Layout: index 0 is maximum hit points, 1 is current hit points, 2 is maximum stamina and 3 is
 * current stamina.
 */
public int[] stats;
/**
 * The weapon in hand; setActiveTarget points its property back at this hero and detaches the
 * previous weapon.
 */
private Weapon activeTarget;    // 主要武器
private Weapon nextTarget;        // 次要武器
/**
 * Cached on first use as the first type 1 entry in SaveData.teamEquips, and cleared only by
 * clearTargets.
 */
private Knife autoTarget;    // 自动攻击的武器
byte speed;    // 速度
/**
 * Unlimited-stamina timer, checked in updateState; startInvincibleTimer casts seconds to a byte.
 */
private byte invincibleSeconds;
private long invincibleStart;
private boolean invincible;
private byte pendingState;
private long lastActionTime;
private boolean pendingReset;

// 无敌状态
private int effectDuration;
/**
 * Start time and length in milliseconds of the effect that makes onHit ignore damage.
 */
private long effectStart;
private boolean invincibleEffect;

/**
 * Zero means no regeneration interval is running yet.
 */
private long regenStart;

/**
 * Zero or less means no shortcut item is chosen, and updateState then picks one.
 */
private int shortcutItemNum;
public boolean loaded;

    private static SpriteAnimation indicatorAnim;    // 箭头动画
    private static SpriteAnimation loadBulletAnim;
    /**
     * Loaded only by startEffect for durations of 10000 ms or more, and cleared when the effect
     * ends.
     */
    private SpriteAnimation effectAnim;
/**
 * Time and direction of the previous direction press, used to detect a double tap.
 */
private long lastKeyTime;
private int lastDirection;
/**
 * True only during the dash check in onDirectionPressed; checkHit reads it to deflect bullets.
 */
private boolean moving;

private static SpriteAnimation proButtonAnim;

/**
 * Finds the role's index in BattleScene.roleIds from its 编号 field; that index also selects the
 * animation file in roleTitles.
 */
public Player2(int x, int y, int shirt) {
String fileContent = ArrayUtil.readText("/data/team.txt");
String entryData = ArrayUtil.extractSection(fileContent, "role:", "roleEnd");
short index = GameData.indexOfShort(BattleScene.roleIds, ArrayUtil.parseShortField(entryData, "编号"));
timer = BattleScene.roleIds[index];
speed = ArrayUtil.getByte(entryData, "速度");
step = speed;
stats = new int[4];
stats[0] = ArrayUtil.getInt(entryData, "血量");
stats[1] = stats[0];
// Maximum stamina is fixed at 100 for every role, while hit points come from the role's 血量 field.
stats[2] = 100;
stats[3] = stats[2];
// Overwrites whatever money SaveData already held.
SaveData.money = ArrayUtil.getInt(entryData, "金钱");  // 初始金钱
SpriteAnimation roleAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/role/" + BattleScene.roleTitles[index], 1, true);
load(Actor.PLAYER_SIDE, roleAnim, speed, 0, 0, 0, 0);
// Runs after load so the animation exists before setState is called at the end of loadEquipment.
loadEquipment(fileContent);
}

// 加载装备信息
private void loadEquipment(String content) {
String equipSection = ArrayUtil.extractSection(content, "curEquip:", "end");
short[] equipedWeapon = ArrayUtil.getShortArray(equipSection, "武器");    // 解析装备
// Each equipped weapon has its own uid and replaces nextTarget, so the last one listed is the
// current weapon.
for (int i = 0; equipedWeapon != null && i < equipedWeapon.length; i++) {
Weapon equip = Weapon.create(equipedWeapon[i]);    // 创建武器
Weapon.addToInventory(equip);
equip.state = (byte) 2;
setNextTarget(equip);
}
// Each row lists weapon codes; every code becomes one inventory weapon.
short[][] bagEquip = ArrayUtil.splitRows(content, "bagEquip:", "end", "=");    // 解析背包信息
for (int i = 0; i < bagEquip.length; i++) {
for (int k = 0; bagEquip[i] != null && k < bagEquip[i].length; k++) {
int typeIndex = GameData.indexOfShort(GameData.weaponIds, bagEquip[i][k]);
// Type 1 marks a melee weapon and gets a Knife; every other type gets a Firearm.
byte type = GameData.cutsceneData[typeIndex];    // 武器类型
if (type == 1) {
Weapon.addToInventory(new Knife(bagEquip[i][k]));
} else {
Weapon.addToInventory(new Firearm(bagEquip[i][k]));
}
}
}
SaveData.teamItems = ArrayUtil.extractItemTable(content, "bagItem:", "end", "=");  // 背包中道具信息
// State 0 does not read activeTarget, so it is safe to call here while no weapon is in hand.
setState((byte) 0);
}

public final void paint(Graphics g) {
    draw(g);
// The target's direction field works as a kind tag: 1 is a bullet actor, 12 a treasure box and 13
// a machine.
if (target != null) {    // 目标锁定
// Stays 0 for any other kind of target.
short y = 0;
if (target.direction == 1) {    // 目标为子弹
Bullet b = (Bullet) target;
// Integer thirds: with maxHp 90, hp 29 shows frame 2, hp 59 shows frame 1 and hp 60 shows frame 0.
if (b.currentHp < b.maxHp / 3) {    // 血量低于1/3
indicatorAnim.setFrame(2);
} else if (b.currentHp < b.maxHp * 2 / 3) {    // 血量1/3~2/3
indicatorAnim.setFrame(1);
} else {    // 血量不低于2/3
indicatorAnim.setFrame(0);
}
y = b.getFootY();
} else if (target.direction == 12) {    // 宝箱
y = ((TreasureBox) target).getDrawY();
} else if (target.direction == 13) {    // 机关
Machine m = (Machine) target;
if (m.hp < m.maxHp / 3) {    // 血量低于1/3
indicatorAnim.setFrame(2);
} else if (m.hp < m.maxHp * 2 / 3) {    // 血量1/3~2/3
indicatorAnim.setFrame(1);
} else {    // 血量不低于2/3
indicatorAnim.setFrame(0);
}
short[] extent = m.animation.getBoundsAt(0, 0);
// Offsets from the machine's y by element 1 of frame 0's bounds, minus 5.
y = (short) (m.y + extent[1] - 5);
}
indicatorAnim.setPosition(target.x, y);
indicatorAnim.paint(g);
// Advancing only on even frames plays the arrow at half speed.
if (GameCanvas.instance.frameCounter % 2 == 0) {
indicatorAnim.advance(true);
}
}
// Every weapon type other than 1 is cast to Firearm here.
if (activeTarget != null && activeTarget.type != 1 && ((Firearm) activeTarget).isReloading()) {    // 换弹动画
    loadBulletAnim.setPosition(x, getFootY());
    loadBulletAnim.paint(g);
if (GameCanvas.instance.frameCounter % 2 == 0) {
        loadBulletAnim.advance(true);
}
}
if (Config.debug) {    // 血量调试
g.setColor(16777215);
// 33 combines the MIDP anchors HCENTER and BOTTOM, so the text is centred above the foot point.
g.drawString("血量：" + stats[1], x, getFootY(), 33);
}
if (invincibleEffect) {    // 无敌状态下绘制效果
if (effectAnim != null) {
effectAnim.paintAt(g, x, y);
effectAnim.advance(true);
}
}
}

public final void updateState() {
// Battle.updateAll runs first, then the weapons, then the actor update, then the timers below.
Battle.updateAll();
if (activeTarget != null) {
activeTarget.updateAttack();
// The spare weapon is also ticked while another weapon is in hand, but never twice when both are
// the same weapon.
if (nextTarget != null && activeTarget.uid != nextTarget.uid) {
nextTarget.updateAttack();
}
}
update();
if (invincibleEffect && System.currentTimeMillis() - effectStart >= effectDuration) {    // 无敌状态结束
invincibleEffect = false;
effectDuration = 0;
effectStart =  0L;
effectAnim = null;
}
updateLockTarget();
// The first frame below maximum only records the time, and one point is added once 100 ms have
// passed; the start time is then reset, so each point waits for a fresh start.
if (stats[3] < stats[2]) {
if (regenStart == 0L) {
regenStart = System.currentTimeMillis();
} else if (System.currentTimeMillis() - regenStart >= 100L) {
stats[3]++;
regenStart =  0L;
}
}
// A dead hero (state 10) never ends a scripted fight.
if (GameController.inFight && state4 != 10) {
// 剧本战斗结束
boolean s1 = GameController.battleType == 1 && !StatusBar.isRunning() && !Bullet.hasActiveEnemies();
        // In battle type 2 the scripted fight ends once battleTarget's hit points, as a percentage,
        // fall to endHpPercent or below.
        boolean s2 = GameController.battleType == 2 && GameController.battleTarget.currentHp * 100 / GameController.battleTarget.maxHp <= GameController.endHpPercent;
// Whichever end condition applies, it also waits until no enemy shots remain, then clears the
// fight flags, idles the hero and moves the map script on.
if ((s1 || s2) && !Battle.hasEnemyShots()) {
    GameController.resetFlags();
setState((byte) 0);
GameCanvas.instance.worldScreen.mapView.advanceStep(0);
System.out.println("脚本战斗结束！");
}

}
// For example, 30 seconds expires after 30000 ms.
if (invincible && System.currentTimeMillis() - invincibleStart >= invincibleSeconds * 1000) {    // 无限体力消去
invincible = false;
invincibleStart =  0L;
invincibleSeconds = 0;
}
// Picks the first team item whose loot type is 1 and whose attackTable entry starts with 1 or 2.
if (SaveData.openShortCutUI && (shortcutItemNum <= 0 || ItemUsage.getItemCount(shortcutItemNum) == 0)) {    // 开启武器快捷键
for (int i = 0; SaveData.teamItems != null && i < SaveData.teamItems.length; i++) {
int weaponId = GameData.indexOfShort(GameData.rewardIds, SaveData.teamItems[i][0]);
byte type = GameData.lootData[weaponId];    // 武器类型
if (type == 1 && (GameData.attackTable[weaponId][0] == 1 || GameData.attackTable[weaponId][0] == 2)) {
shortcutItemNum = SaveData.teamItems[i][0];
break;
}
}
}
// At or below a quarter of maximum HP, for example 50 of 200, the screen flashes on every fourth
// frame.
if (stats[1] <= stats[0] / 4 && GameCanvas.instance.frameCounter % 4 == 0) {
GameCanvas.instance.worldScreen.actionMenu.flashScreen(10223616);
}
}

//方向键处理
public final void onDirectionPressed(int direction) {
if (canAct()) {
long now = System.currentTimeMillis();
// A second press of the same direction within 399 ms counts as a double tap and tries a dash of
// one step; any other press only sets walk state 1.
if (lastKeyTime > 0L && now - lastKeyTime < 399L && direction == lastDirection) {
int dx = 0;
int dy = 0;
// Direction 2 moves x negative, 5 moves x positive, 1 moves y negative and 6 moves y positive; any
// other direction tests the current position.
if (lastDirection == 2) {
dx = -step;
dy = 0;
} else if (lastDirection == 5) {
dx = step;
dy = 0;
} else if (lastDirection == 1) {
dx = 0;
dy = -step;
} else if (lastDirection == 6) {
dx = 0;
dy = step;
}
moving = true;
// A dash needs at least 30 stamina and no collision of box set 1 at the shifted position.
if (stats[3] >= 30 && !collidesAt(this, getBoxes(1), dx, dy)) {
setState((byte) 2);
if (invincible) {
System.out.println("无限体力中。。。");
} else {
stats[3] -= 0;
}
}
moving = false;
} else {
setState((byte) 1);
}
lastKeyTime = now;
lastDirection = direction;
}
}

//动作键处理：开火、转向、推拉
public final void handleActionKey() {
if (canAct()) {
    int direction = -1;
// Held keys 2, 5, 1 and 6 map to facing codes 2, 3, 1 and 0; key 8 is fire.
if (GameCanvas.isKeyHeld(2)) {
        direction = 2;
} else if (GameCanvas.isKeyHeld(5)) {
        direction = 3;
} else if (GameCanvas.isKeyHeld(1)) {
        direction = 1;
} else if (GameCanvas.isKeyHeld(6)) {
        direction = 0;
} else if (GameCanvas.isKeyHeld(8)) {
if (autoTarget == null) {
							for (int i = 0; SaveData.teamEquips != null && i < SaveData.teamEquips.length; i++) {
if (SaveData.teamEquips[i].type == 1) {
autoTarget = (Knife) SaveData.teamEquips[i];
break;
}
}
}
if (autoTarget != null) {
boolean meleeRequired = false;
// A melee weapon is used when a living, active, visible enemy or a world weapon with flag 3
// showing frame 0 is closer than 35.
for (int j = 0; j < Bullet.enemies.size(); j++) {
Bullet bb = (Bullet) Bullet.enemies.elementAt(j);
if (bb.active && bb.state4 != 10 && bb.visible && ArrayUtil.distance(bb.x, bb.y, x, y) < 35) {
meleeRequired = true;
break;
}
}
if (!meleeRequired) {
for (int k = 0; GameController.weapons != null && k < GameController.weapons.length; k++) {
if (ArrayUtil.contains(GameController.weapons[k].flags, 3) && GameController.weapons[k].animation.getFrame() == 0
&& ArrayUtil.distance(GameController.weapons[k].x, GameController.weapons[k].y, x, y) < 35) {
meleeRequired = true;
break;
}
}
}
if (meleeRequired) {
setActiveTarget(autoTarget);
} else {
setActiveTarget(nextTarget);
}
} else if (nextTarget != null) {
setActiveTarget(nextTarget);
} else if (activeTarget != null) {
activeTarget = null;
}
if (activeTarget != null) {
updateLockTarget();
boolean isFired = false;
// A type 5 firearm whose battle slot has flag 1 set keeps its current facing instead of turning.
if (activeTarget.type == 5 && Battle.hasFlag(((Firearm) activeTarget).getSlotId(), (byte) 1)) {
isFired = true;
}
if (!isFired) {
// Faces the locked target when there is one, otherwise keeps the current direction.
byte d = this.state;
if (target != null) {
int ag = getTargetAngle();
d = DrawUtil.directionFromAngle(ag);
}
setAction(d);
}
// Runs on every frame the fire key is held; the weapon is switched off again once the key is
// released.
activeTarget.setActive(true);
activeTarget.beginSlash();
}
} else if (state4 == 1) {
setState((byte) 0);
}
// tryMoveCursor returning true means the move is refused. Pulling (9) is chosen when the pressed
// direction equals battleSide, and pushing (7) otherwise.
if (TreasureBox.isHoldingBox()) {
if (direction >= 0 && ArrayUtil.contains(TreasureBox.battleAllowedDirs, direction)) {
if (direction == TreasureBox.battleSide) {
if (!TreasureBox.tryMoveCursor((byte) direction, GameController.weapons[TreasureBox.activeIndex], this)) {
setPendingAction((byte) 9);
queueAction((byte) direction);
TreasureBox.moveBattleCursor((byte) direction);
} else {
System.out.println("不满足拉动条件，方向 ： " + direction);
}
} else if (!TreasureBox.tryMoveCursor((byte) direction, this, GameController.weapons[TreasureBox.activeIndex])) {
TreasureBox.moveBattleCursor((byte) direction);
setPendingAction((byte) 7);
queueAction((byte) direction);
} else {
System.out.println("不满足推动条件，方向 ： " + direction);
}
} else if (state4 == 9) {
setState((byte) 8);
} else if (state4 == 7) {
setState((byte) 6);
}
} else if (direction >= 0) {
queueAction((byte)direction);
}
} else if (state4 == 2) {
setPendingAction((byte) 2);
queueAction((byte) direction);
}
if (!GameCanvas.isKeyHeld(8)) {
if (activeTarget != null) {
activeTarget.setActive(false);
}
}
}

/**
 * Null is ignored. Switching weapons drops the lock target and puts the hero in aim state 3.
 */
public final void setActiveTarget(Weapon target) {
// Weapons are told apart by their uid, so choosing the current weapon again does nothing.
if (target != null && (activeTarget == null || target.uid != activeTarget.uid)) {
this.target = null;
if (activeTarget != null) {
activeTarget.property = null;
}
activeTarget = target;
setState((byte) 3);
activeTarget.property = this;
}
}

public final void setNextTarget(Weapon target) {
if (target != null && (nextTarget == null || target.uid != nextTarget.uid)) {
nextTarget = target;
}
}

// 清除次要武器
public final void clearNextTarget() {
if (nextTarget != null) {
nextTarget =  null;
setState((byte) 0);
}
}

public final void reloadNextTarget() {
// Melee weapons have nothing to reload.
if (nextTarget != null && nextTarget.type != 1) {
((Firearm) nextTarget).reload();
}
}

public final Weapon getNextTarget() {
return nextTarget;
}

public final Weapon getActiveTarget() {
return activeTarget;
}

public final byte getActiveType() {
byte r = -1;
if (activeTarget != null) {
r = activeTarget.type;
}
return r;
}

/**
 * Also drops the shared team equipment list.
 */
public final void clearTargets() {
SaveData.teamEquips =  null;
activeTarget =  null;
nextTarget =  null;
autoTarget =  null;
}

/**
 * Indexes 0 to 6 have four clips each, one per facing; index 7 and up have eight clips each,
 * starting at clip 28.
 */
private void setAnimFrame(int index) {
if (animation != null) {
int g;
if (index <= 6) {
if (state > 3) {
state -= 4;
}
// For example, index 2 with facing 1 gives clip 9.
g = (index << 2) + state;
} else {
// For example, index 9 with facing 5 gives 28 + 16 + 5 = 49.
g = 28 + ((index - 7 << 3) + state);
}
// An empty eight-direction clip falls back to the four-direction one by subtracting 4 from both
// the facing and the clip.
if (animation.getLengthOf(g) <= 0) {
state -= 4;
g -= 4;
}
// The clip restarts only when it changes, so repeated calls do not reset the animation.
if (animation.getFrame() != g) {
animation.setFrame(g);
animation.setStep(0);
}
}
}

/**
 * Four near-identical branches differ only in the running step for state 1 (10x, 5x, 2x or 1x
 * speed); a change made to any other state has to be repeated in all four.
 */
public final void setState(byte state) {
// Ten-times mode is checked first, then five-times and then double speed; only walking (state 1)
// differs between them.
if (GameCanvas.tenTimesSpeedMode) {
// Once hit points reach zero, only the death state 10 is accepted.
if (stats[1] <= 0  && state != 10) {
return;
}
state4 = state;
if (state4 == 0) {
step = speed;
setAnimFrame(0);
} else if (state4 == 1) {
// step is a byte, so speed*10 wraps around if speed is above 12.
step = (byte) (speed * 10);
setAnimFrame(1);
} else if (state4 == 2) {
// Dashing uses 1.5 times speed with integer division, so speed 5 gives 7.
step = (byte) (speed * 3 / 2);
setAnimFrame(2);
} else if (state4 == 3) {
setAnimFrame(activeTarget.category);
} else if (state4 == 4) {
GameCanvas.playSoundEffect(activeTarget.skillName);
setAnimFrame(activeTarget.category + 1);
} else if (state4 == 5) {
setAnimFrame(3);
} else if (state4 == 7 || state4 == 6) {
step = TreasureBox.moveStep;
setAnimFrame(4);
} else if (state4 == 9 || state4 == 8) {
step = TreasureBox.moveStep;
setAnimFrame(5);
} else if (state4 == 10) {
setAnimFrame(6);
} else if (state4 == 12) {
animation.setFrame(power);
animation.setStep(0);
}
setMode(state4);
return;
}
if (GameCanvas.fiveTimesSpeedMode) {
if (stats[1] <= 0  && state != 10) {
return;
}
state4 = state;
if (state4 == 0) {
step = speed;
setAnimFrame(0);
} else if (state4 == 1) {
step = (byte) (speed * 5);
setAnimFrame(1);
} else if (state4 == 2) {
step = (byte) (speed * 3 / 2);
setAnimFrame(2);
} else if (state4 == 3) {
setAnimFrame(activeTarget.category);
} else if (state4 == 4) {
GameCanvas.playSoundEffect(activeTarget.skillName);
setAnimFrame(activeTarget.category + 1);
} else if (state4 == 5) {
setAnimFrame(3);
} else if (state4 == 7 || state4 == 6) {
step = TreasureBox.moveStep;
setAnimFrame(4);
} else if (state4 == 9 || state4 == 8) {
step = TreasureBox.moveStep;
setAnimFrame(5);
} else if (state4 == 10) {
setAnimFrame(6);
} else if (state4 == 12) {
animation.setFrame(power);
animation.setStep(0);
}
setMode(state4);
return;
}
if (GameCanvas.doubleSpeedMode) {
if (stats[1] <= 0  && state != 10) {
return;
}
state4 = state;
if (state4 == 0) {
step = speed;
setAnimFrame(0);
} else if (state4 == 1) {
step = (byte) (speed * 2);
setAnimFrame(1);
} else if (state4 == 2) {
step = (byte) (speed * 3 / 2);
setAnimFrame(2);
} else if (state4 == 3) {
setAnimFrame(activeTarget.category);
} else if (state4 == 4) {
GameCanvas.playSoundEffect(activeTarget.skillName);
setAnimFrame(activeTarget.category + 1);
} else if (state4 == 5) {
setAnimFrame(3);
} else if (state4 == 7 || state4 == 6) {
step = TreasureBox.moveStep;
setAnimFrame(4);
} else if (state4 == 9 || state4 == 8) {
step = TreasureBox.moveStep;
setAnimFrame(5);
} else if (state4 == 10) {
setAnimFrame(6);
} else if (state4 == 12) {
animation.setFrame(power);
animation.setStep(0);
}
setMode(state4);
return;
}
// State codes: 0 idle, 1 walk, 2 dash, 3 aim, 4 fire, 5 hit, 6 to 9 box push and pull, 10 death,
// 12 raw frame.
if (stats[1] <= 0  && state != 10) {
return;
}
state4 = state;
if (state4 == 0) {
step = speed;
setAnimFrame(0);
} else if (state4 == 1) {
step = speed;
setAnimFrame(1);
} else if (state4 == 2) {
step = (byte) (speed * 3 / 2);
setAnimFrame(2);
} else if (state4 == 3) {
setAnimFrame(activeTarget.category);
} else if (state4 == 4) {
GameCanvas.playSoundEffect(activeTarget.skillName);
setAnimFrame(activeTarget.category + 1);
} else if (state4 == 5) {
setAnimFrame(3);
} else if (state4 == 7 || state4 == 6) {
step = TreasureBox.moveStep;
setAnimFrame(4);
} else if (state4 == 9 || state4 == 8) {
step = TreasureBox.moveStep;
setAnimFrame(5);
} else if (state4 == 10) {
setAnimFrame(6);
} else if (state4 == 12) {
animation.setFrame(power);
animation.setStep(0);
}
setMode(state4);
}

/**
 * Converts an animation act id into a state code, using the same clip layout as setAnimFrame.
 */
public final byte getFrameOf(int actId) {
// For example, act 36 gives (36 - 28) / 8 + 7 = 8, a fire code.
int code = actId / 4 <= 7 ? actId / 4 : (actId - 28) / 8 + 7;
byte result = (byte) code;
if (result == 1) {
result = 1;
} else if (result == 2) {
result = 2;
} else if (result == 0) {
result = 0;
} else if (result == 3) {
result = 5;
} else if (result == 4) {
result = 7;
} else if (result == 5) {
result = 9;
} else if (result == 6) {
result = 10;
} else if (ArrayUtil.contains(aimActs, result) || ArrayUtil.contains(fireActs, result)) {    // 开枪
byte w = result;
Weapon target =  null;
for (int j = 0; SaveData.teamEquips != null && j < SaveData.teamEquips.length; j++) {
if (SaveData.teamEquips[j].category == w || SaveData.teamEquips[j].category + 1 == w) {
target = SaveData.teamEquips[j];
break;
}
}
if (target == null) {
System.out.println("getWeaponByAct 背包中未找到需要的武器");
System.out.println("根据动作ID获取状态：操作失败，指定类型的枪械未找到。错误码：" + w);
// With no matching weapon, the hero falls back to idle.
return 0;
} else {
setActiveTarget(target);
if (ArrayUtil.contains(aimActs, result)) {
return 3;
}
return 4;
}
} else {
// Any code not recognised is played as a raw animation frame through state 12, which uses the
// frame kept in power.
power = (short) actId;
return 12;
}
return result;
}

public final byte getActionOf(int act) {
int d = state;
byte s = getFrameOf(act);
if (s != 12) {
// Direction is recovered with the same layout as getFrameOf: four directions per group for the
// first 24 acts, eight per group afterwards.
if (act / 4 <= 5) {
d = act % 4;
} else {
// For example, act 30 gives (30 - 20) % 8 = 2.
d = (act - 20) % 8;
}
}
return (byte) d;
}

//更新锁定目标
private void updateLockTarget() {
    // Melee weapons (type 1) never lock on. A firearm keeps its target while that target stays
    // targetable and within lockRange; otherwise it picks the nearest candidate in range.
    if (activeTarget == null || activeTarget.type == 1) {
return;
}
if (GameController.world != null) {
// The lock is searched for only while aiming; while firing, the current target is kept unchanged.
if (state4 == 3 || state4 == 4) {
if (state4 == 3) {
if (target != null) {
int dis = ArrayUtil.distance(x, y, target.x, target.y);
if (!isTargetable(target) || dis >= ((Firearm) activeTarget).lockRange) {
target = null;
} else {
return;
}
}
if (target == null) {
// Scans every world object and keeps the nearest targetable one inside the weapon's lockRange.
int minDis = 0;
int drawId = -1;
Sprite[] oCollection = GameController.world.objects;
for (int i = 0; oCollection != null && i < oCollection.length; i++) {
if (isTargetable(oCollection[i])) {
int t = ArrayUtil.distance(x, y, oCollection[i].x, oCollection[i].y);
if (t < ((Firearm) activeTarget).lockRange) {
if (minDis == 0 || t < minDis) {
minDis = t;
drawId = i;
}
}
}
}
if (drawId >= 0) {
target = oCollection[drawId];
}
}
}
} else if (target != null) {
target = null;
}
}
}

// 敌人是否可锁定
private static boolean isTargetable(Sprite obj) {
boolean r = false;
if (obj != null) {
if (obj.direction == 1) {
if (obj.visible) {
Actor b = (Actor) obj;
if (b.side == Actor.ENEMY_SIDE && b.active && b.state4 != 10 && b.getBoxes(2) != null) {
r = true;
}
}
} else if (obj.direction == 12) {
TreasureBox t = (TreasureBox) obj;
if ((ArrayUtil.contains(t.flags, 2) || ArrayUtil.contains(t.flags, 3)) && t.isInState((byte) 0)) {
r = true;
}
} else if (obj.direction == 13) {
Machine m = (Machine) obj;
if (m.getState() != 2) {
r = true;
}
}
}
return r;
}

public final void onHit(int power, int fromX, int fromY, int knockback, int effectId, short[] bounds) {
// Hits are ignored in hit state 5, while the effect timer runs, and when power is zero or less.
if (state4 != 5) {
if (!invincibleEffect && power > 0) {
GameCanvas.instance.worldScreen.actionMenu.flashScreen(10223616);
int p = power;
if (p <= 0) {
p = 1;
} else if (p > stats[1]) {
// Damage is capped at the current hit points: with 20 hp and power 50, p is 20 and hp drops to 0.
p = stats[1];
}
if (CheatForm.kill) {
p = 0;
}
stats[1] -= p;
// In game mode 2 the record counts only the hit points actually lost.
if (SaveData.isGameMode(2)) {
PlayRecord.curHp = stats[1];
PlayRecord.damageHp += p;
}
if (CheatForm.god && stats[1] <= 0) {
stats[1] = stats[0];
}
int angle = getBackAngle(fromX, fromY);
// The angle is taken before the death check, so it is ready for both the knockback and the hit
// effect.
if (stats[1] <= 0  && state4 != 10) {
target =  null;
setState((byte) 10);
BattleScene.openDeathMenu();
} else {
// A hero who survives is stunned, knocked back and protected from damage for 500 ms.
stopEffect();
setState((byte) 5);
pushByAngle(knockback, angle);
startEffect(500);
BattleScene.startBloodEffects();
}
// The hit effect plays whether or not the hero died.
playEffect(effectId, angle, bounds);
}
}
}

// 主角角色无敌
public final void startEffect(int duration) {
// Shorter effects, such as the 500 ms after a hit, run without the overlay animation.
if (duration >= 10000) {
effectAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/invincible.av", -1, false);
System.out.println("加载无敌动画");
}
effectDuration = duration;
effectStart = System.currentTimeMillis();
invincibleEffect = true;
}

public final void resetTiming() {
pendingReset = false;
pendingState = 0;
lastActionTime =  0L;
}

public final void setShortcutItemNum(int num) {
shortcutItemNum = num;
}

public final int getShortcutItemNum() {
return shortcutItemNum;
}

// 设定无限体力计时器
public final void startInvincibleTimer(int seconds) {
invincible = true;
invincibleSeconds = (byte) seconds;
invincibleStart = System.currentTimeMillis();
}

// 是否处于无限体力
public final boolean isInvincible() {
return invincible;
}

public final void reset() {
// Sets state4 directly instead of calling setState, so the step and mode are left unchanged.
restoreStats();
state4 = 0;
setAnimFrame(0);
}

public final void restoreStats() {
stats[1] = stats[0];
stats[3] = stats[2];
}

// 解毒: the hero keeps no poison state, so curing changes nothing.
public final void cure() {
}

// 判断子弹的优先级，-1忽略子弹，0进行碰撞，1打反子弹
public final int checkHit(Sprite obj, short[] moveRects) {
int r = 0;
// Returns -1 when a kind-22 bullet overlaps moveRects (ignore it), 1 while dashing or moving
// (deflect), and 0 otherwise (collide).
if (obj.direction == 1 && ((Actor) obj).side == Actor.ENEMY_SIDE) {
Actor b = (Actor) obj;
if (((Bullet) b).enemyId == 22) {
if (DrawUtil.intersects(moveRects, b.getBoxes(1))) {
r = -1;
}
} else if (state4 == 2 || moving) {
r = 1;
}
}
return r;
}

public final boolean canAttack() {
return true;
}

public final boolean canBeBlocked() {
return true;
}

public final void heal(int volume) {
// In game mode 2 only the hit points actually restored are recorded: at 80 of 100, healing 30
// records 30 - 10 = 20.
if (SaveData.isGameMode(2)) {
PlayRecord.recoverHp += volume;
if (stats[1] + volume > stats[0]) {
PlayRecord.recoverHp -= stats[1] + volume - stats[0];
}
}
stats[1] += volume;
if (stats[1] > stats[0]) {
stats[1] = stats[0];
}
}

/**
 * Capped at maximum stamina, with no lower bound.
 */
public final void addStamina(int volume) {
stats[3] += volume;
if (stats[3] > stats[2]) {
stats[3] = stats[2];
}
}

//绘制交互提示
public static void drawIndicator(Graphics g, int cx, int cy) {
// Drawn only while the map view is inactive and either a type 1 event has triggered or the item
// panel is open.
if (!GameCanvas.instance.worldScreen.mapView.active) {
                boolean flag = false;
                		ScriptRunner evt4Script = GameCanvas.instance.worldScreen.mapView;
                		if (evt4Script.hasTriggered && evt4Script.triggeredEvent.type == 1) {
                			flag = true;
                		}
flag = flag || ItemPanel.isOpen();
if (flag) {
// Shifts the origin by minus cx and minus cy so the button is drawn at the hero's world position,
// then restores it.
g.translate(-cx, -cy);
                proButtonAnim.setPosition(SaveData.hero.x, SaveData.hero.getFootY());
                proButtonAnim.paint(g);
if (GameCanvas.instance.frameCounter % 3 == 0) {
                    proButtonAnim.advance(true);
}
g.translate(cx, cy);
}
}
}

//保存玩家数据
public static void save(DataOutputStream dos) throws IOException {
// Write order: x, y, facing, the four stats, the spare weapon code, that weapon's data when the
// code is above 0, then the shortcut item; load reads in the same order.
Player2 hero = SaveData.hero;
SaveData.writeShortField(dos, hero.x, "xPosition");
SaveData.writeShortField(dos, hero.y, "yPosition");
SaveData.writeByteField(dos, hero.state, "currentDirect");
for (int i = 0; i < hero.stats.length; i++) {
SaveData.writeIntField(dos, hero.stats[i], "data");
}
short weaponType = hero.nextTarget != null ? hero.nextTarget.code : (short) 0;
SaveData.writeShortField(dos, weaponType, "curEquip");
if (weaponType > 0) {
hero.nextTarget.save(dos);
}
SaveData.writeIntField(dos, hero.shortcutItemNum, "shortcutItemNum");
}

//读取主角数据
public static void load(DataInputStream dis) throws IOException {
Player2 hero = SaveData.hero;
short xPosition = SaveData.readShortField(dis, "xPosition");
short yPosition = SaveData.readShortField(dis, "yPosition");
byte currentDirect = SaveData.readByteField(dis, "currentDirect");
SaveData.hero.setPosition(xPosition, yPosition);
// The facing is applied before stats is replaced below.
SaveData.hero.setAction(currentDirect);
hero.loaded = true;
hero.stats = new int[4];
for (int i = 0; i < hero.stats.length; i++) {
hero.stats[i] = SaveData.readIntField(dis, "data");
}
short typeId = dis.readShort();
if (typeId > 0) {
Weapon weapon = Weapon.create(typeId);
weapon.load(dis);
hero.setNextTarget(weapon);
}
// Clearing first makes setActiveTarget always accept the restored weapon and enter aim state 3.
hero.activeTarget = null;
hero.setActiveTarget(hero.nextTarget);
hero.shortcutItemNum = SaveData.readIntField(dis, "shortcutItemNum");
}

/**
 * Slot type n from 1 to 10 maps to aim act 5 + 2n, for example 4 to 13; any other type gives 0.
 */
public static byte actCodeFor(byte slotType) {
    int index = 0;
if (slotType == 1) {
        index = 7;
	} else if (slotType == 2) {
        index = 9;
	} else if (slotType == 3) {
        index = 11;
	} else if (slotType == 10) {
        index = 25;
	} else if (slotType == 5) {
        index = 15;
	} else if (slotType == 4) {
        index = 13;
	} else if (slotType == 6) {
        index = 17;
	} else if (slotType == 7) {
        index = 19;
	} else if (slotType == 8) {
        index = 21;
	} else if (slotType == 9) {
        index = 23;
	}
return (byte) index;
}

public static void init() {
// The hero is created before the static animations are loaded, and paint and drawIndicator need
// both.
SaveData.hero = new Player2(0, 0, 0);
indicatorAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/indicator.av", 1, true);
proButtonAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/pro_button_3.av", 1, true);
loadBulletAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/loadbul.av", 1, true);
}
}
