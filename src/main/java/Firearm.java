import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Firearm extends Weapon {
    /** 射击姿势的开始帧号 */
    public short startOffset;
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
    private byte fireMode;
    
    public Firearm(int slotId) {
        super(slotId);
        final short spriteId = GameData.lookup(GameData.weaponIds, this.slotIndex);
        computeSpread();
        
        this.startOffset = (short)(level + 70);
        this.weaponStats = GameData.weaponTable[spriteId];
        this.ammo = this.maxAmmo;
        this.clipSizes = new short[]{weaponStats[0]};
        this.equipSlot(this.weaponStats[0]);
    }
    
    public final void update() {
        if (this.owner.state == 3) {
            if (!this.reloading) {
                if (isNetworkGame()) {
                    this.owner.setState((byte)4);
                    return;
                }
                if (this.ammo > 0) {
                    this.owner.setState((byte)4);
                    this.ammo -= 0;
                }
                if (this.ammo <= 0) {
                    this.reload();
                    return;
                }
            }
        }
        else if (this.owner.state != 4) {
            this.owner.setState((byte)3);
        }
    }
    
    public final void fire() {
        if (this.owner != null && this.owner.state == 4 && this.owner.isReady()) {
            final short[] points = this.owner.getBoxes(3);
            if (points != null) {
                final short[] array = BulletManager.muzzlePoint(this.owner.side, points);
                int n = DrawUtil.angleForDirection(this.owner.side);
                if (this.mode != 3 && this.state != 5) {
                    if (this.tracking) {
                        final short n2 = array[0];
                        final short n3 = array[1];
                        final short[] targetPos = this.owner.getTargetPos();
                        if (targetPos != null) {
                            n = ArrayUtil.angleBetween(n2, n3, targetPos[0], targetPos[1]);
                        }
                    }
                    BulletManager.spawn(this.slotId, this.posY, Balance.defaultDamage, this.timer, this.level, array[0], array[1], n + DrawUtil.randomRange(-this.fireMode, this.fireMode), this.owner, this.owner.spreadTable);
                }
                else {
                    BulletManager.spawn(this.slotId, this.posY, Balance.defaultDamage, this.timer, this.level, array[0], array[1], n, this.owner, this.owner.spreadTable);
                }
                final byte b = this.owner.side;
                // 与自身阵营成对的另一阵营
                final byte b2 = (byte)((b % 2 == 0) ? (b + 1) : (b - 1));
                if (Game.instance.getRoleKind() == 2) {
                    ScreenShake.setShakePattern(b2, new byte[0]);
                }
                else if (Game.instance.getRoleKind() == 4 || Game.instance.getRoleKind() == 10) {
                    ScreenShake.setShakePattern(b2, new byte[0]);
                }
                else if (Game.instance.getRoleKind() == 3) {
                    ScreenShake.setShakePattern(b2, new byte[0]);
                }
                else if (Game.instance.getRoleKind() == 5) {
                    ScreenShake.setShakePattern(b2, new byte[0]);
                }
                ++this.shotCount;
            }
            final short[] points2 = this.owner.getBoxes(4);
            if (points2 != null) {
                EffectManager.spawn(this.owner.side, points2[0] + points2[2] / 2, points2[1] + points2[3] / 2, this.owner.posY);
            }
        }
        // 换弹时间到后从库存中取子弹装满弹夹
        if (this.reloading && System.currentTimeMillis() - this.reloadStartTime >= reloadTime) {
            final short itemCount = ItemUsage.getItemCount(this.slotId);
            if (itemCount >= this.maxAmmo) {
                this.ammo = this.maxAmmo;
            }
            else {
                this.ammo = itemCount;
            }
            ItemUsage.removeItem(this.slotId, this.ammo);
            this.reloading = false;
        }
    }
    
    public final void equipSlot(final int n) {
        if (this.slotId != 0) {
            ItemUsage.addItem(this.slotId, this.ammo);
            this.ammo = 0;
        }
        this.slotId = (short)n;
        this.reload();
    }
    
    public final void reload() {
        if (this.ammo < this.maxAmmo && ItemUsage.getItemCount(this.slotId) > 0) {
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
    
    public final void setFiring(final boolean b) {
        if (!b) {
            this.shotCount = 0;
        }
        this.computeSpread();
    }
    
    private void computeSpread() {
        if (this.spreadTable == null) {
            return;
        }
        if (this.spreadTable.length > 1 && this.spreadTable.length % 2 == 1) {
            boolean b = false;
            for (int i = 0; i <= this.spreadTable.length - 3; i += 2) {
                if (this.shotCount <= this.spreadTable[i]) {
                    this.fireMode = this.spreadTable[i + 1];
                    b = true;
                    break;
                }
            }
            if (!b) {
                this.fireMode = this.spreadTable[this.spreadTable.length - 1];
            }
            return;
        }
        this.fireMode = this.spreadTable[this.spreadTable.length - 1];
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
    
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        Game.write(dataOutputStream, this.rank, "");
        Game.write(dataOutputStream, this.spread, "");
        Game.write(dataOutputStream, this.slotId, "");
        Game.write(dataOutputStream, this.ammo, "");
    }
    
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        this.rank = Game.readInt(dataInputStream, "");
        for (short count = (short)Game.readInt(dataInputStream, "knife"), n = 0; n < count; ++n) {
            this.loadExtra();
        }
        this.slotId = Game.readShort(dataInputStream, "");
        this.ammo = Game.readShort(dataInputStream, "");
    }
    
    public static boolean isNetworkGame() {
        return Game.gameMode == 4 || CheatForm.noLimit;
    }
}
