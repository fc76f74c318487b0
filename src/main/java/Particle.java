/*
 * Runs short-lived spark particles kept in one static Vector. spawn builds a particle from
 * per-kind tables in GameData, converted to FixedMath fixed-point values. drawAll both draws each
 * particle as two short colored strokes and moves it, so particles only advance while drawAll runs
 * with visible true. Each particle flies under gravity until it reaches its floor line, jumps once
 * by a random offset, then is removed about two seconds later. clear discards all of them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Particle
{
    private long posX;
    private long posY;
    private long velX;
    private long velY;
    private long gravity;
    /**
     * This is the fixed-point floor: flight stops once posY reaches or passes this value.
     */
    private long limitY;
    private byte kind;
    /**
     * Stays true until the single random jump after landing has been applied.
     */
    private boolean shaking;
    /**
     * Holds the landing time from currentTimeMillis, which starts the two-second wait before
     * expiry.
     */
    private long settleTime;
    private boolean expired;
    private static Vector particles = new Vector();

    private Particle(byte kind, int x, int y, int baseY)
    {
        posX = FixedMath.toFixed(x);
        posY = FixedMath.toFixed(y);
        this.kind = kind;
        // Finds this kind's row in the parallel GameData tables. Velocity and gravity are each
        // stored as a numerator and denominator pair; for example, 3 over 2 gives 1.5 units per
        // frame.
        short index = GameData.indexOfByte(GameData.scratchA, kind);
        velX = FixedMath.divide(FixedMath.toFixed(GameData.scratchB[index]), FixedMath.toFixed(GameData.scratchC[index]));
        velY = FixedMath.divide(FixedMath.toFixed(GameData.scratchD[index]), FixedMath.toFixed(GameData.scratchE[index]));
        gravity = FixedMath.divide(FixedMath.toFixed(GameData.scratchF[index]), FixedMath.toFixed(GameData.scratchG[index]));
        // The floor is measured from baseY, not from the spawn y.
        limitY = FixedMath.toFixed(baseY + GameData.scratchH[index]);
        shaking = true;
    }

    public static void drawAll(Graphics graphics, int offsetX, int offsetY, boolean visible)
    {
        if (visible && particles.size() > 0)
        {
            // Shifts drawing by the camera offset so particles are drawn at world positions. The
            // opposite translate at the end restores the original origin.
            graphics.translate(-offsetX, -offsetY);
            int i = 0;
            while (i < particles.size())
            {
                Particle particle = (Particle)particles.elementAt(i);
                int sx = FixedMath.toInt(particle.posX);
                int sy = FixedMath.toInt(particle.posY);
                // Kinds 0 to 7 select stroke shapes in pairs: vertical, horizontal, and two
                // diagonals. Any other kind is still moved and expired but is never drawn.
                if (particle.kind == 0 || particle.kind == 1)
                {
                    graphics.setColor(16564232);
                    graphics.drawLine(sx, sy - 1, sx, sy + 1);
                    graphics.setColor(16608537);
                    graphics.drawLine(sx + 1, sy - 1, sx + 1, sy + 1);
                }
                else if (particle.kind == 2 || particle.kind == 3)
                {
                    graphics.setColor(16564232);
                    graphics.drawLine(sx - 1, sy, sx + 1, sy);
                    graphics.setColor(16608537);
                    graphics.drawLine(sx - 1, sy + 1, sx + 1, sy + 1);
                }
                else if (particle.kind == 6 || particle.kind == 7)
                {
                    graphics.setColor(16564232);
                    graphics.drawLine(sx - 1, sy - 1, sx + 1, sy + 1);
                    graphics.setColor(16608537);
                    graphics.drawLine(sx - 1, sy, sx + 1, sy + 2);
                }
                else if (particle.kind == 4 || particle.kind == 5)
                {
                    graphics.setColor(16564232);
                    graphics.drawLine(sx - 1, sy + 1, sx + 1, sy - 1);
                    graphics.setColor(16608537);
                    graphics.drawLine(sx - 1, sy + 2, sx + 1, sy);
                }
                // For example, velY of -2 with gravity 0.5 gives steps of -2, -1.5, -1 and so on,
                // so the particle rises and then falls until it reaches limitY.
                if (particle.posY < particle.limitY)
                {
                    particle.posX += particle.velX;
                    particle.posY += particle.velY;
                    particle.velY += particle.gravity;
                }
                else if (particle.shaking)
                {
                    // Each axis moves by DrawUtil.randomRange(-5, 5) whole pixels, and this
                    // happens only once.
                    particle.posX += FixedMath.toFixed(DrawUtil.randomRange(-5, 5));
                    particle.posY += FixedMath.toFixed(DrawUtil.randomRange(-5, 5));
                    particle.settleTime = System.currentTimeMillis();
                    particle.shaking = false;
                }
                else if (System.currentTimeMillis() - particle.settleTime >= 2000L)
                {
                    particle.expired = true;
                }
                // After a removal, i is not advanced, because the next particle shifts into slot
                // i.
                if (particle.expired)
                {
                    particles.removeElement(particle);
                }
                else
                {
                    i++;
                }
            }
            graphics.translate(offsetX, offsetY);
        }
    }

    public static void spawn(byte kind, int x, int y, int baseY)
    {
        particles.addElement(new Particle(kind, x, y, baseY));
    }

    public static void clear()
    {
        // Replaces the Vector instead of emptying it.
        particles = new Vector();
    }
}
