/*
 * Plays battle hit animations centred on a target rectangle, using two static lists. spawn first
 * applies the battle's effect to its targets, then adds a new effect to the active list.
 * paintActive draws and advances each active effect; when the main sprite reaches its last step,
 * the effect leaves the list, and looping effects move to the fading list with a timestamp.
 * paintFading keeps drawing each fading effect's shadow sprite for 2000 ms and then drops it.
 * clearActive and clearFading replace the lists with empty ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleEffect {
    private short x;
    private short y;
    private boolean looping;
    private boolean finished;
    private boolean expired;
    private long startMillis;
    private SpriteAnimation sprite;
    private SpriteAnimation shadowSprite;

    private static Vector activeEffects = new Vector();
    private static Vector fadingEffects = new Vector();

    private BattleEffect(String frameName, short[] rect, boolean looping) {
        this.looping = looping;
        // The position is the centre of rect {x, y, w, h}: for example, {10, 20, 40, 30} gives x =
        // 30 and y = 35.
        this.x = (short)(rect[0] + rect[2] / 2);
        this.y = (short)(rect[1] + rect[3] / 2);
        this.sprite = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, new StringBuffer().append("/battle/").append(frameName).toString(), 1, true);
        this.sprite.setPosition(this.x, this.y);
        if (looping) {
            // Looping effects load a second copy of the same animation, fixed at frame 1. This
            // copy is what keeps cycling, both here and in paintFading after the main sprite has
            // ended.
            this.shadowSprite = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, new StringBuffer().append("/battle/").append(frameName).toString(), 1, true);
            this.shadowSprite.setFrame(1);
            this.shadowSprite.setPosition(this.x, this.y);
        }
    }

    public static void paintActive(Graphics g, int offsetX, int offsetY) {
        // Effects use world coordinates, so the graphics origin is shifted by the view offset here
        // and restored at the end.
        g.translate(-offsetX, -offsetY);
        for (int i = 0; i < activeEffects.size(); i++) {
            BattleEffect eff = (BattleEffect)activeEffects.elementAt(i);
            BattleEffect current = eff;
            if (eff.sprite != null) {
                if (current.looping) {
                    current.shadowSprite.paint(g);
                    current.shadowSprite.advance(true);
                }
                current.sprite.paint(g);
                // The last step is painted but not advanced past. For example, with a frame length
                // of 6, the effect is marked finished once step 5 has been drawn.
                if (current.sprite.getStep() >= current.sprite.getFrameLength() - 1) {
                    current.finished = true;
                } else {
                    current.sprite.advance(false);
                }
            }
            if (eff.finished) {
                BattleEffect done = eff;
                if (eff.looping) {
                    fadingEffects.addElement(done);
                    done.startMillis = System.currentTimeMillis();
                }
                activeEffects.removeElement(done);
                // Removing an element shifts the later elements down by one, so stepping i back
                // keeps the next effect from being skipped.
                i--;
            }
        }
        g.translate(offsetX, offsetY);
    }

    public static void paintFading(Graphics g, int offsetX, int offsetY) {
        g.translate(-offsetX, -offsetY);
        for (int i = 0; i < fadingEffects.size(); i++) {
            BattleEffect eff = (BattleEffect)fadingEffects.elementAt(i);
            BattleEffect cur = eff;
            // Only looping effects are ever added to this list, so shadowSprite is set for each
            // one.
            eff.shadowSprite.paint(g);
            cur.shadowSprite.advance(true);
            // The 2000 ms are counted from the moment paintActive moved the effect into this list.
            if (System.currentTimeMillis() - cur.startMillis >= 2000L) {
                cur.expired = true;
            }
            if (eff.expired) {
                fadingEffects.removeElement(eff);
                i--;
            }
        }
        g.translate(offsetX, offsetY);
    }

    public static void spawn(Battle battleCtx, short[] rect, boolean looping) {
        // The splash is applied before hitAnimName is read.
        battleCtx.applyToTargets();
        activeEffects.addElement(new BattleEffect(battleCtx.hitAnimName, rect, looping));
    }

    public static void clearActive() {
        activeEffects = new Vector();
    }

    public static void clearFading() {
        fadingEffects = new Vector();
    }
}
