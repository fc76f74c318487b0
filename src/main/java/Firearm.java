/*
 * Models a firearm whose clip (ammo, capped by hitRate) is filled from an inventory stock that
 * ItemUsage keeps per slotId. beginSlash moves the owner from state 3 to firing state 4 and spends
 * a round, and it starts a timed reload when the clip runs out. Each updateAttack call spawns a
 * projectile while the owner is in state 4 on its turn, and it finishes a pending reload once
 * weight milliseconds have passed. Spread is looked up in the durability table by shotCount, and
 * save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Firearm extends Weapon {
    /** Distance within which a target is locked on */
    public short lockRange;
    /** 武器属性表，0 号为弹药槽位 */
    public short[] weaponStats;
    private short slotId;
    private short[] clipSizes;
    /** 当前弹夹内剩余的子弹量 */
    private short ammo;
    /** 换弹开始时的时刻 */
    private long reloadStartTime;
    /** 正在换弹 */
    private boolean reloading;
    /** 当前射击循环中已发射的子弹数 */
    private short shotCount;
    /** 根据已发射子弹数从弹道偏移表中取出的弹道偏移值 */
    private byte spread;
    
    public Firearm(int code) {
        super(code);
        // The position of this weapon's code in weaponIds selects its row of weaponTable.
        final short spriteId = GameData.indexOfShort(GameData.weaponIds, this.code);
        // This runs before weaponStats is set, with shotCount still 0, so the first entry of the
        // durability table decides the initial spread.
        computeSpread();
        
        // For example, defense 30 gives a lockRange of 100.
        this.lockRange = (short)(defense + 70);
        this.weaponStats = GameData.weaponTable[spriteId];
        // hitRate is the clip capacity, so a new weapon starts with a full clip. The reload inside
        // equipSlot then sees a full clip and does nothing, and because slotId is still 0 it
        // returns no rounds to stock.
        this.ammo = this.hitRate;
        this.clipSizes = new short[]{weaponStats[0]};
        this.equipSlot(this.weaponStats[0]);
    }
    
    public final void beginSlash() {
        if (this.property.state4 == 3) {
            if (!this.reloading) {
                // In network or noLimit mode the weapon fires without spending ammo or reloading.
                if (isNetworkGame()) {
                    this.property.setState((byte)4);
                    return;
                }
                if (this.ammo > 0) {
                    this.property.setState((byte)4);
                    this.ammo -= 1;
                }
                // Spending the last round leaves ammo at 0, so the reload starts in the same call.
                // If the clip was already empty, no shot is fired and a reload is tried instead.
                if (this.ammo <= 0) {
                    this.reload();
                    return;
                }
            }
        }
        else if (this.property.state4 != 4) {
            this.property.setState((byte)3);
        }
    }
    
    public final void updateAttack() {
        if (this.property != null && this.property.state4 == 4 && this.property.isMyTurn()) {
            final short[] points = this.property.getBoxes(3);
            if (points != null) {
                final short[] array = Battle.getAnchorPoint(this.property.state, points);
                int n = DrawUtil.angleForDirection(this.property.state);
                // Random spread and aiming at the target apply only when type is not 3 and state
                // is not 5.
                if (this.type != 3 && this.state != 5) {
                    if (this.special) {
                        final short[] targetPos = this.property.getTargetCenter();
                        if (targetPos != null) {
                            n = ArrayUtil.angleBetween(array[0], array[1], targetPos[0], targetPos[1]);
                        }
                    }
                    // The fired angle is shifted by a random amount between -spread and spread.
                    // With spread 4 and facing angle n, the result falls between n-4 and n+4.
                    Battle.spawn(this.slotId, this.power, Actor.PLAYER_SIDE, this.grade, this.defense, array[0], array[1], n + DrawUtil.randomRange(-this.spread, this.spread), this.property, this.property.target);
                }
                else {
                    Battle.spawn(this.slotId, this.power, Actor.PLAYER_SIDE, this.grade, this.defense, array[0], array[1], n, this.property, this.property.target);
                }
                final byte b = this.property.state;
                // the direction opposite the owner's facing
                final byte b2 = (byte)((b % 2 == 0) ? (b + 1) : (b - 1));
                // Every branch passes the same opposite direction and an empty pattern, so types
                // 2, 3, 4, 5 and 10 shake the scene and other types do not.
                if (this.type == 2) {
                    BattleScene.setShakePattern(b2, new byte[0]);
                }
                else if (this.type == 4 || this.type == 10) {
                    BattleScene.setShakePattern(b2, new byte[0]);
                }
                else if (this.type == 3) {
                    BattleScene.setShakePattern(b2, new byte[0]);
                }
                else if (this.type == 5) {
                    BattleScene.setShakePattern(b2, new byte[0]);
                }
                // shotCount counts spawned projectiles. Spread is recomputed from it only in
                // setActive, not here.
                ++this.shotCount;
            }
            final short[] points2 = this.property.getBoxes(4);
            if (points2 != null) {
                Particle.spawn(this.property.state, points2[0] + points2[2] / 2, points2[1] + points2[3] / 2, this.property.y);
            }
        }
        // 换弹时间到后从库存中取子弹装满弹夹
        if (this.reloading && System.currentTimeMillis() - this.reloadStartTime >= this.weight) {
            final short itemCount = ItemUsage.getItemCount(this.slotId);
            // With hitRate 30 and 12 rounds in stock, the clip gets 12 and the stock drops to 0.
            if (itemCount >= this.hitRate) {
                this.ammo = this.hitRate;
            }
            else {
                this.ammo = itemCount;
            }
            ItemUsage.removeItem(this.slotId, this.ammo);
            this.reloading = false;
        }
    }
    
    /**
     * The remaining clip goes back to the old slot's stock before the switch, and a slotId of 0
     * means no slot. reload then draws from the new slot.
     */
    public final void equipSlot(final int n) {
        if (this.slotId != 0) {
            ItemUsage.addItem(this.slotId, this.ammo);
            this.ammo = 0;
        }
        this.slotId = (short)n;
        this.reload();
    }
    
    public final void reload() {
        // The clip is returned to stock first, so the refill draws on the combined stock. For
        // example, 5 in the clip and 20 in stock gives 25 in stock, and after the delay the clip
        // gets min(25, hitRate).
        if (this.ammo < this.hitRate && ItemUsage.getItemCount(this.slotId) > 0) {
            ItemUsage.addItem(this.slotId, this.ammo);
            this.ammo = 0;
            if (ItemUsage.getItemCount(this.slotId) > 0) {
                this.reloading = true;
                this.reloadStartTime = System.currentTimeMillis();
                return;
            }
            System.out.println("没有这把枪的子弹可用！");
        }
    }
    
    public final void setActive(final boolean b) {
        if (!b) {
            // Deactivating resets the shot count, so the spread falls back to the table's first
            // tier.
            this.shotCount = 0;
        }
        this.computeSpread();
    }
    
    /**
     * An odd-length durability table holds threshold/value pairs followed by a default value. With
     * {5,2,10,4,8}, shotCount 3 gives spread 2, 7 gives 4, and 12 gives 8. Tables of even length
     * or length 1 use only the last element.
     */
    private void computeSpread() {
        if (this.durability == null) {
            return;
        }
        if (this.durability.length > 1 && this.durability.length % 2 == 1) {
            boolean b = false;
            for (int i = 0; i <= this.durability.length - 3; i += 2) {
                if (this.shotCount <= this.durability[i]) {
                    this.spread = this.durability[i + 1];
                    b = true;
                    break;
                }
            }
            if (!b) {
                this.spread = this.durability[this.durability.length - 1];
            }
            return;
        }
        this.spread = this.durability[this.durability.length - 1];
    }
    
    public final short getAmmo() {
        return this.ammo;
    }
    
    public final short getSlotId() {
        return this.slotId;
    }
    
    public final boolean isReloading() {
        return this.reloading;
    }
    
    public final short[] getClipSizes() {
        return this.clipSizes;
    }
    
    public final void setClipSizes(final short[] clipSizes) {
        this.clipSizes = clipSizes;
    }
    
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        // load reads these four fields in this same order.
        SaveData.writeByteField(dataOutputStream, this.state, "");
        SaveData.writeByteField(dataOutputStream, this.upgradeLevel, "");
        SaveData.writeShortField(dataOutputStream, this.slotId, "");
        SaveData.writeShortField(dataOutputStream, this.ammo, "");
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.state = SaveData.readByteField(dataInputStream, "");
        // The upgrade level is rebuilt by calling upgrade that many times, so it adds to whatever
        // level the object already has.
        for (short count = SaveData.readByteField(dataInputStream, "knife"), n = 0; n < count; ++n) {
            this.upgrade();
        }
        this.slotId = SaveData.readShortField(dataInputStream, "");
        this.ammo = SaveData.readShortField(dataInputStream, "");
    }
    
    public static boolean isNetworkGame() {
        // Game mode 4 or the noLimit flag counts as network play.
        return SaveData.isGameMode(4) || CheatForm.noLimit;
    }
}
