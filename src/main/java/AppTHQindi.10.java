import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements PlayerListener, Runnable {

    public static int frameRate = 60;
    public static byte[] dataBytes;
    public static int dataValue;
    public static AppTHQindi instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int gameState;
    public static final boolean[] keyStates;
    public static final int screenWidth;
    public static final int screenHeight;
    public static int frameCounter;
    public static final int slotCount;
    public static int[] posX;
    public static int[] posY;
    public static int[] speedX;
    public static int[] colorsD;
    public static int[] colors2;
    public static byte[] bytesA;
    public static byte[] bytesB;
    public static boolean paused;
    public int currentLevel;
    public boolean flipB;
    public boolean soundEnabled;
    public int scrollX;
    public int scrollY;
    public int[] keyBuffer = new int[16];
    public int keyCount;
    public int lastKey;
    public int keyTimer;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public boolean facingRight;
    public byte previousMode;
    public byte mode;
    public int psx;
    public int psy;
    public int animFrame2;
    public static boolean exitOpen;
    public static int targetIndex;
    public static int targetX;
    public static int targetY;
    public static int cooldown;
    public static int targetAngle;
    public static boolean attacking;
    public static boolean busy;
    public static int[][] cosTable2D;
    public static int[][] ropeYTable2D;
    public static int[] partyIds;
    public static int[] partyLevels;
    public int gameState2;
    public int elapsedTime;

    /**
     * Draws the player together with its rope and current animation.
     *
     * @param g active Graphics context.
     */

    public final void paintScene(Graphics g) {
        // World coordinates are scaled to screen pixels by 16 / 49152.
        int pcx = psx * 16 / 49152;
        int pcy = psy * 16 / 49152;
        pcy -= 2;

        if (targetIndex != -1) {
            int px = targetX * 16 / 49152;
            int py = targetY * 16 / 49152;

            int tx = posX[targetIndex] * 16 / 49152;
            int ty = posY[targetIndex] * 16 / 49152;

            int dx = px - tx;
            int dy = py - ty;
            // Squared pixel distance from the target anchor to the entity. The root loop below
            // starts its bit at 2^28, which covers w up to about 2^30.
            int w = (dx * dx + dy * dy);

            // Integer square root of w.
            int h = 0;
            int r = 0x10000000;
            while (r != 0) {
                int i = h + r;
                h >>= 1;
                if (i <= w) {
                    w -= i;
                    h += r;
                }
                r >>= 2;
            }

            // A quarter of the distance, bounded by 8 and 16: 40 px gives 10, so the scale passed
            // below is (10 << 8) / 7 = 365.
            h >>= 2;
            h = clampTo(h, 8, 16);

            // While cooldown runs, the rope is animated with progress 1024 - cooldown. Otherwise a
            // two-tone straight line is drawn, with the light line one pixel left of the dark one.
            if (cooldown > 0) {
                drawRope(px, py, instance.facingRight, 1024 - cooldown, targetAngle, (h << 8) / 7);
            } else {
                g.setColor(0x95632C);
                g.drawLine(px - 1, py, tx, ty);
                g.setColor(0x4B3312);
                g.drawLine(px, py, tx, ty);
            }
        }

        if (attacking) {
            // The swing starts 3000 + 32·cooldown world units ahead in the facing direction
            // (cooldown 10 gives 3320, about 1 px) and 25000 units above the feet (8 px).
            int bx = psx + (3000 + (cooldown << 5)) * (facingRight ? 1 : -1);
            bx = bx * 16 / 49152;
            int by = (psy - 25000) * 16 / 49152;
            drawRope(bx, by, instance.facingRight, cooldown, 0, 475);
        }

        switch (mode) {
            case 0:
                drawAnimatedSprite(g, 12, pcx, pcy, 0, 1, facingRight, animFrame2, true, 4);
                break;
            case 1:
                drawAnimatedSprite(g, 12, pcx, pcy, 2, 12, facingRight, animFrame2, true, 1);
                break;
            case 2:
                pcy -= 7;
                drawAnimatedSprite(g, 12, pcx, pcy, 26, 1, facingRight, animFrame2, false, 1);
                break;
            case 4:
                drawAnimatedSprite(g, 12, pcx, pcy, 44, 5, facingRight, animFrame2, false, 2);
                break;
            case 5:
                drawAnimatedSprite(g, 12, pcx, pcy, 28, 3, facingRight, animFrame2, false, 2);
                break;
            case 6:

                // Each paint under these conditions raises the start tick by 2. That lowers t in
                // drawAnimatedSprite, so this animation does not advance with frameCounter.
                if (!busy) {
                    if (gameState2 == 1) {
                        if (!isPlaying()) {
                            animFrame2 += 2;
                        }
                    }

                }
                drawAnimatedSprite(g, 12, pcx, pcy, 34, 4, facingRight, animFrame2, true, 4);
                break;
            case 9:
                drawAnimatedSprite(g, 12, pcx, pcy, 42, 1, facingRight, animFrame2, false, 1);
                break;
        }

    }

    /**
     * Advances and draws a sprite animation.
     *
     * @param g           Graphics context.
     * @param spriteIndex internal sprite animation index.
     * @param x           destination X.
     * @param y           destination Y.
     * @param base        first animation frame.
     * @param count       frame count.
     * @param flipX       whether sprite is flipped.
     * @param speed       tick the animation started at.
     * @param forceZero   whether the animation loops forever.
     * @param delay       ticks per frame step.
     * @return true when a non-looping animation reached its end.
     */

    public static final boolean drawAnimatedSprite(Graphics g, int spriteIndex, int x, int y, int base, int count, boolean flipX, int speed, boolean forceZero, int delay) {
        // t counts ticks since the start tick. Looping: base 2, count 12, delay 1, t 30 gives
        // frame 2 + 6 = 8. Non-looping clamps to base + count - 1 and reports finished. A negative
        // t gives a frame below base, and only values below zero are raised to 0.
        boolean finished = false;
        int t = frameCounter - speed;
        int frame;
        if (forceZero) {
            frame = base + ((t / delay) % count);
        } else {
            int f = t / delay;
            if (f > count - 1) {
                f = count - 1;
                finished = true;
            }
            frame = base + f;
        }
        // Frames for flipX false are the block count frames after base: base 28 with count 3 uses
        // 28..30 or 31..33.
        if (!flipX) {
            frame += count;
        }

        if (frame < 0) {
            frame = 0;
        }

        drawSpriteOffset(g, spriteIndex, x, y, frame);
        return finished;
    }

    /**
     * Draws an animated rope made from interpolated line segments.
     *
     * @param startX source X.
     * @param startY source Y.
     * @param flip   whether to mirror the rope direction.
     * @param length animation progress (0..1023) that selects the rope shape.
     * @param angle  rotation angle; 0 disables the rotation.
     * @param dist   scale of the rope shape.
     */

    public static final void drawRope(int startX, int startY, boolean flip, int length, int angle, int dist) {
        Graphics g = graphics;

        // Progress is held to 0..1023, so p = 6·bz >> 10 is a shape row 0..5 (512 gives 3). Both
        // tables need 6 rows of 4 entries.
        int bz = length;
        bz = clampTo(bz, 0, 1023);
        boolean b = true;
        // Only an angle of exactly 0 skips rotation, tested before the flip offset, so a flipped
        // rope with angle 0 is not rotated either.
        if (angle == 0) {
            b = false;
        }

        int a = flip ? (angle + 256) : angle;
        int p = (6 * bz) >> 10;

        int we = flip ? -1 : 1;
        // Rope points are kept in 12-bit fixed point. partyIds and partyLevels are scratch space
        // for the 5 control points and need at least 5 entries.
        int x = startX << 12;
        int y = startY << 12;

        partyIds[0] = x;
        partyLevels[0] = y;
        for (int i = 0; i < 4; i++) {
            int ix = startX;
            int iy = startY;

            ix -= (((cosTable2D[p][i] * dist) >> 8) * we) / 5;
            ix <<= 12;

            iy += (((ropeYTable2D[p][i] * dist) >> 8) >> 3);
            iy <<= 12;

            if (b) {
                int cos = sineLookup(a + 128) >> 4;
                int sin = sineLookup(a) >> 4;
                // Rotation is about the start point: shift to it, rotate, shift back. Products are
                // taken in long because a 12-bit coordinate times the factor can exceed int.
                ix -= x;
                iy -= y;

                int rx = (int) ((((long) (ix)) * cos) >> 12)
                        - (int) ((((long) (iy)) * sin) >> 12);
                int ry = (int) ((((long) (iy)) * cos) >> 12)
                        + (int) ((((long) (ix)) * sin) >> 12);

                rx += x;
                ry += y;
                ix = rx;
                iy = ry;
            }

            partyIds[i + 1] = ix;
            partyLevels[i + 1] = iy;

        }

        for (int i = 0; i < 4; i++) {
            // t steps 1365, 2730, 4095: three sub-steps per segment, ending next to the following
            // control point. Indices are held to 0..4, so the end points repeat at both ends.
            int t = (4096 / 3);
            int p0 = clampTo(i - 1, 0, 4);
            int p1 = clampTo(i, 0, 4);
            int p2 = clampTo(i + 1, 0, 4);
            int p3 = clampTo(i + 2, 0, 4);

            int prevX = partyIds[i], prevY = partyLevels[i];

            for (int j = 0; j < 3; j++) {

                int posX1 = interpolateCubic(partyIds[p0], partyIds[p1], partyIds[p2], partyIds[p3], t);
                int posY1 = interpolateCubic(partyLevels[p0], partyLevels[p1], partyLevels[p2], partyLevels[p3], t);
                // Shadow offset: i 0 and 1 give 4096 (1 px), i 2 gives 2730, i 3 gives 2048. The
                // dark line is drawn first, the light line over it. Adding 2048 before >> 12
                // rounds to the nearest pixel.
                int add = (4096 / (i + 1)) << 1;
                if (add > 4096) {
                    add = 4096;
                }

                g.setColor(0x4B3312);
                g.drawLine((prevX + 2048) >> 12, (prevY + add + 2048) >> 12, (posX1 + 2048) >> 12, (posY1 + add + 2048) >> 12);
                g.setColor(0x95632C);
                g.drawLine((prevX + 2048) >> 12, (prevY + 2048) >> 12, (posX1 + 2048) >> 12, (posY1 + 2048) >> 12);

                prevX = posX1;
                prevY = posY1;
                t += (4096 / 3);
            }
        }
    }

    /**
     * Interpolates a cubic segment in fixed-point.
     *
     * @param p0 first control point.
     * @param p1 second control point.
     * @param p2 third control point.
     * @param p3 fourth control point.
     * @param t  fixed-point interpolation factor.
     * @return interpolated coordinate.
     */

    public static final int interpolateCubic(int p0, int p1, int p2, int p3, int t) {
        // t is 12-bit fixed point with 4096 as one. At t = 0 the result is p1; at t = 4096 the
        // terms sum to p2, so segments join at the control points.
        int t2 = (int) (((long) t * t) >> 12);
        int a = p3 - p2 - p0 + p1;
        int b = p2 - p0;

        return (int) (((long) (int) (((long) a * t) >> 12) * t2) >> 12)
                + (int) (((long) (p0 - p1 - a) * t2) >> 12)
                + (int) (((long) b * t) >> 12) + p1;

    }

    /**
     * Draws spark particles for an effect slot.
     *
     * @param i active animation slot.
     */

    public static final void drawSparks(int i) {
        Graphics g = graphics;
        int count = bytesB[i];
        int ox = posX[i];
        int oy = posY[i];
        int ow = speedX[i];
        // colorsD is both the start time and the random seed. Re-seeding every frame repeats the
        // same per-particle values, so particles keep their paths. Each particle must draw the
        // same number of randoms in the same order, or they jump between frames.
        setSeed(colorsD[i]);

        // Progress 0..1023 over the effect's life: start 100, now 150, delay 200 gives 50·1024/200
        // = 256. A delay of 0 throws on the division. Past 1023 the slot is freed by setting
        // bytesA to -1, and type 8 also clears attacking.
        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }

        int baseColor = 0x9E8B70;
        ox = posX[i];
        oy = posY[i];

        int cosow = (sineLookup(ow) >> 4);
        ow += 128;
        int sinow = (sineLookup(ow) >> 4);

        for (int j = 0; j < count; j++) {

            int spread = 10000 + nextRandom(15000);
            int duration = 512 + nextRandom(512);
            int px, py;

            px = ((spread * cosow) >> 10);
            px = (px * lifeFactor) >> 10;

            py = ((spread * sinow) >> 10);
            py = (py * lifeFactor) >> 10;

            // The offset is perpendicular to the travel vector and scaled by turb/1024, so the
            // jitter reaches up to the full travel distance to either side.
            int turb = -1024 + nextRandom(1024 * 2);
            int pxoffset = (-(py) >> 10);
            pxoffset *= turb;

            int pyoffset = ((px) >> 10);
            pyoffset *= turb;

            px = ox + px + pxoffset;
            py = oy + py + pyoffset;


            // Each particle lives only for its own duration of 512..1023. Size rises then falls:
            // 20 × flash peaks at 9, and flash 1000 gives 19 - 19 = 0.
            if (lifeFactor < duration) {
                int flashait = ((lifeFactor << 10) / duration);
                if (flashait < 1024) {
                    int c = baseColor;
                    int s = 20;
                    s = (s * flashait) >> 10;
                    if (s > 9) {
                        s = 19 - s;
                    }
                    setColorAndDiamond(g, px * 16 / 49152, py * 16 / 49152, s >> 1, c);
                }
            }
        }

    }

    /**
     * Draws gray debris particles that fall under gravity.
     *
     * @param i active animation slot.
     */

    public static final void drawDebris(int i) {
        Graphics g = graphics;
        int count = bytesB[i];
        int ox = posX[i];
        int oy = posY[i];
        int ow = speedX[i];
        g.setColor(0x333333);
        setSeed(colorsD[i]);

        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }
        ox = posX[i];
        oy = posY[i];

        int cosow = (sineLookup(ow) >> 4);
        ow += 128;
        int sinow = (sineLookup(ow) >> 4);

        for (int j = 0; j < count; j++) {

            int spread = 20000 + nextRandom(35000);
            int duration = 512 + nextRandom(512);

            int px, py;

            px = ((spread * cosow) >> 10);
            px = (px * lifeFactor) >> 10;

            py = ((spread * sinow) >> 10);
            py = (py * lifeFactor) >> 10;

            int turb = -512 + nextRandom(1024);
            int pxoffset = (-(py) >> 10);
            pxoffset *= turb;

            int pyoffset = ((px) >> 10);
            pyoffset *= turb;

            px = ox + px + pxoffset;
            // Quadratic fall: at progress 512 it adds 1500² >> 6 = 35156 units (11 px), at 1023
            // about 45 px.
            py = oy + py + pyoffset + (((3000 * lifeFactor) >> 10) * ((3000 * lifeFactor) >> 10) >> 6);

            if (lifeFactor < duration) {
                int flashait = ((lifeFactor << 10) / duration);
                if (flashait < 1024) {
                    int s = 3;
                    // Size shrinks from 3 to 0 with the particle's progress; one is added when
                    // drawing, so the dot never vanishes.
                    s = (s * (1024 - flashait)) >> 10;
                    fillCenteredSquare(g, px * 16 / 49152 - (s >> 1), py * 16 / 49152 - (s >> 1), s + 1);
                }
            }

        }

    }

    /**
     * Draws smoke particles around an animation origin.
     *
     * @param i active animation slot.
     */

    public static final void drawSmoke(int i) {
        Graphics g = graphics;
        int count = bytesB[i];
        int ox = posX[i];
        int oy = posY[i];
        setSeed(colorsD[i]);

        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }
        int dLifeFactor = (1024 - lifeFactor);

        ox = posX[i];
        oy = posY[i];
        ox = ox * 16 / 49152;
        oy = oy * 16 / 49152;

        for (int j = 0; j < count; j++) {

            // Random angle 0..511 and radius 30..59 per particle, scaled outward by progress.
            int ow = nextRandom(256 << 1);
            int rad = 30 + nextRandom(30);

            int px, py;

            px = (sineLookup(ow) >> 5) * rad;
            px = px * 16 / 49152;
            px = (px * lifeFactor) >> 10;

            py = (sineLookup((ow + 128)) >> 5) * rad;
            py = py * 16 / 49152;
            py = (py * lifeFactor) >> 10;

            px = ox + px;
            py = oy + py;

            int c = colors2[i];
            // Each particle gets a fixed random blend toward white. It stays stable across frames
            // because of the re-seed.
            int brightness = nextRandom(255);
            g.setColor(blendColor(c, 16777215, brightness));

            int s = 3;
            s = (s * dLifeFactor) >> 10;

            fillCenteredSquare(g, px, py, s + 1);
        }

    }

    /**
     * Draws drifting dust particles.
     *
     * @param i active animation slot.
     */

    public static final void drawDust(int i) {
        Graphics g = graphics;
        int count = bytesB[i];
        int ox = posX[i];
        int oy = posY[i];
        setSeed(colorsD[i]);

        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }
        int dLifeFactor = (1024 - lifeFactor);

        ox = posX[i];
        oy = posY[i];
        ox = ox * 16 / 49152;
        oy = oy * 16 / 49152;

        for (int j = 0; j < count; j++) {

            int ow = nextRandom(256 << 1);
            int rad = 10000 + nextRandom(40000);

            int px, py;

            px = -15000 + nextRandom(30000);
            px = px * 16 / 49152;
            // The sway phase advances 16 per frame. The mask keeps the lookup index in 0..511.
            px += (sineLookup((ow + (frameCounter << 4)) & ((256 << 1) - 1)) * 16 / 49152) >> 3;

            // Dust sinks up to 112 px over its life, starting 3..16 px below the origin.
            py = (113 * lifeFactor) >> 10;
            py += rad * 16 / 49152;

            px = ox + px;
            py = oy + py;

            int s = 2 + nextRandom(2);
            s = (s * dLifeFactor) >> 10;

            int c = 0x2E7D2A;
            int brightness = nextRandom(255);
            g.setColor(blendColor(c, 0x344317, brightness));

            fillSquareDot(g, px - (s >> 1), py - (s >> 1), s + 1);
        }

    }

    /**
     * Draws falling confetti particles, in red tones when flipB is set.
     *
     * @param i active animation slot.
     */

    public static final void drawGlitter(int i) {
        Graphics g = graphics;

        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }
        int count = bytesB[i];
        int ox = posX[i];
        int oy = posY[i];
        ox = ox * 16 / 49152;
        oy = oy * 16 / 49152;
        oy -= 4;
        setSeed(colorsD[i]);
        int dLifeFactor = (1024 - lifeFactor);
        if (lifeFactor < 1024) {
            int from = instance.flipB ? 0xE60000 : 0x808F98;
            int to = instance.flipB ? 0xC84646 : 0x525F66;
            g.setColor(blendColor(from, to, dLifeFactor >> 2));

            for (int j = 0; j < count; j++) {

                int ow = 128 + nextRandom(256);
                int rad = 40 + nextRandom(40);
                int px, py;

                px = (sineLookup(ow) >> 4) * rad * 16 / 49152 * lifeFactor >> 10;

                // Vertical spread is three times the horizontal one, plus a fall of lf²·12 >> 16:
                // 48 px at progress 512.
                py = ((sineLookup(ow + 128) >> 4) * rad * 3 * 16 / 49152 * lifeFactor >> 10)
                        + (lifeFactor * lifeFactor * 12 >> 16);

                px = ox + px;
                py = oy + py;

                // Size (32..95)·12 >> 8 gives 1..4 px, then shrinks with remaining life.
                int s = (32 + nextRandom(64));
                s = (s * 12) >> 8;
                s = (s * dLifeFactor) >> 10;
                g.fillRect(px, py, s + 1, s + 1);

            }

        }


    }

    /**
     * Draws an expanding explosion made of glow, specks, smoke and sparks.
     *
     * @param i active animation slot.
     */

    public static final void drawExplosion(int i) {

        Graphics g = graphics;

        // A music state of 0 falls back to the instance's elapsed time as the clock.
        int elapsed = getMusicState();
        if (elapsed == 0) {
            elapsed = instance.elapsedTime;
        }
        int lifeFactor = ((elapsed - colorsD[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }
        int ox = posX[i];
        int oy = posY[i];
        ox = ox * 16 / 49152;
        oy = oy * 16 / 49152;
        oy -= 4;
        setSeed(colorsD[i]);
        {
            // The glow runs six times faster and is gone once progress reaches 171. The yellow
            // square shrinks from 24 while the white one grows toward 12.
            int outerGlowFactor = 6 * lifeFactor;
            outerGlowFactor = clampTo(outerGlowFactor, 0, 1024);
            if (outerGlowFactor < 1024) {
                outerGlowFactor = (1024 - outerGlowFactor);
                g.setColor(0xFFDE00);
                int s = 24;
                s = (s * outerGlowFactor) >> 10;
                drawThickLine(g, ox - (s), oy - (s), s << 1, s << 1);
                g.setColor(0xFFFFFF);
                s = 12;
                s = (s * (1024 - outerGlowFactor)) >> 10;
                drawThickLine(g, ox - (s), oy - (s), s << 1, s << 1);
            }
        }

        {
            // white specks

            int count = 4;
            // Each part re-seeds, so every part starts from the same random sequence.
            setSeed(colorsD[i]);
            // Specks run at triple speed and end at progress 342; smoke runs at double speed and
            // ends at 512.
            int lifeFactor2 = clampTo(lifeFactor * 3, 0, 1024);
            int lifeFactor2j = 1024 - lifeFactor2;
            if (lifeFactor2 < 1024) {
                for (int j = 0; j < count; j++) {

                    int ow = nextRandom(256 << 1);
                    int rad = 20 + nextRandom(20);

                    int px, py;

                    px = (sineLookup(ow) >> 4) * rad;
                    px = px * 16 / 49152;
                    px = px * lifeFactor2;
                    px = px >> 10;

                    py = (sineLookup((ow + 128)) >> 4) * rad;
                    py = py * 16 / 49152;
                    py = py * lifeFactor2;
                    py = (py >> 10);

                    px = ox + px;
                    py = oy + py;


                    int c = 0xFFFFFF;
                    int s = 4;
                    s = (s * lifeFactor2j) >> 10;
                    setColorAndDiamond(g, px, py, s, c);
                }
            }
        }

        {
            // smoke

            setSeed(colorsD[i]);
            int lifeFactor2 = clampTo(lifeFactor * 2, 0, 1024);
            int lifeFactor2j = 1024 - lifeFactor2;
            if (lifeFactor2 < 1024) {
                int count = 6;

                int c = 0x838F6B;
                c = blendColor(c, 0, ((lifeFactor2j) >> 2));
                g.setColor(c);
                for (int j = 0; j < count; j++) {

                    int ow = 128 + nextRandom(256);
                    int rad = 40 + nextRandom(40);

                    int px, py;

                    px = (sineLookup(ow) >> 4) * rad * 16 / 49152 * lifeFactor2 >> 10;

                    py = ((sineLookup(ow + 128) >> 4) * rad * 3 * 16 / 49152 * lifeFactor2 >> 10)
                            + (lifeFactor2 * lifeFactor2 * 12 >> 16);

                    px = ox + px;
                    py = oy + py;

                    int s = ((32 + nextRandom(30)) * 12) >> 8;
                    s = (s * (lifeFactor2j)) >> 10;

                    g.fillRect(px, py, s + 1, s + 1);
                }

            }
        }

        {
            // explosion sparks

            setSeed(colorsD[i]);
            lifeFactor = clampTo(lifeFactor, 0, 1024);

            int px, py, sx, sy, s;
            sx = posX[i];
            sy = posY[i];
            // The angle is fixed at 256, so all sparks leave in one shared direction and spread
            // only by length and perpendicular jitter.
            int ow = 256;
            int cosow = (sineLookup(ow) >> 4);
            ow += 128;
            int sinow = (sineLookup(ow) >> 4);

            for (int j = 0; j < 5; j++) {

                int spread = 30000 + nextRandom(35000);
                int duration = 512 + nextRandom(512);
                px = ((spread * cosow) >> 10);
                px = (px * lifeFactor) >> 10;
                py = ((spread * sinow) >> 10);
                py = (py * lifeFactor) >> 10;

                int turb = -512 + nextRandom(1024);
                int pxoffset = (-(py) >> 10);
                pxoffset *= turb;

                int pyoffset = ((px) >> 10);
                pyoffset *= turb;

                px = sx + px + pxoffset;
                py = sy + py + pyoffset;

                int brightness = nextRandom(64) + 64;
                int c = blendColor(0x9E8B70, 0, brightness);
                if (lifeFactor < duration) {
                    int flashait = ((lifeFactor << 10) / duration);

                    if (flashait < 1024) {
                        s = 36;
                        s = (s * flashait) >> 10;
                        // Triangle size as in drawSparks, peaking at 17 and halved when drawn.
                        if (s > 17) {
                            s = 35 - s;
                        }
                        setColorAndDiamond(g, px * 16 / 49152, py * 16 / 49152, s >> 1, c);
                    }

                }
            }
        }

    }

    /**
     * Fills a square centered on the supplied coordinate.
     *
     * @param g graphics context.
     * @param x center x.
     * @param y center y.
     * @param s square size.
     */

    public static final void fillCenteredSquare(Graphics g, int x, int y, int s) {
        g.fillRect(x - (s >> 1), y - (s >> 1), s, s);
    }

    /**
     * Fills a square-dot particle centered on x/y.
     *
     * @param g graphics context.
     * @param x center x.
     * @param y center y.
     * @param s square size.
     */

    public static final void fillSquareDot(Graphics g, int x, int y, int s) {
        g.fillRect(x - (s >> 1), y - (s >> 1), s, s);
    }

    /**
     * Sets a color and draws a diamond particle.
     *
     * @param g     graphics context.
     * @param x     center x.
     * @param y     center y.
     * @param diamR diamond radius/size.
     * @param color RGB color.
     */

    public static final void setColorAndDiamond(Graphics g, int x, int y, int diamR, int color) {
        g.setColor(color);
        drawDiamond(g, x, y, diamR);
    }

    /**
     * Draws a target marker: a thick line, a spinning star and an outline.
     *
     * @param i active animation slot.
     */

    public static final void drawTarget(int i) {
        Graphics g = graphics;
        // The marker box is 5/3 of the sprite size in pixels. For this type speedX and colorsD
        // hold the far end of the line.
        int w = getSpriteWidth(i);
        w = w * 16 / 49152;
        w = ((w * 5) / 3);

        int h = getSpriteHeight(i);
        h = h * 16 / 49152;
        h = ((h * 5) / 3);

        int x = (posX[i]);
        x = x * 16 / 49152;

        int y = (posY[i]);
        y = y * 16 / 49152;

        g.setColor(0x525F66);
        drawLineWidth(g, x, y, speedX[i] * 16 / 49152,
                colorsD[i] * 16 / 49152, 2);

        int ow = (sineLookup(frameCounter * 10) >> 10);
        g.setColor(0x161C1F);
        // Six lines 42 angle units apart; the start angle swings with frameCounter.
        for (int j = 0; j < 6; j++) {
            int px = sineLookup(ow) * 11;
            px >>= 16;

            int py = sineLookup(ow + 128) * 11;
            py >>= 16;
            g.drawLine(x - px, y - py, x + px, y + py);

            ow += 42;
        }

        g.setColor(0x161C1F);
        drawThickLine(g, x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Draws a thick line by repeating it across the minor axis.
     *
     * @param g  graphics context.
     * @param x0 start x.
     * @param y0 start y.
     * @param x1 end x.
     * @param y1 end y.
     * @param w  thickness/number of offsets to draw.
     */

    public static final void drawLineWidth(Graphics g, int x0, int y0, int x1, int y1, int w) {
        int dx = x1 - x0;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = y0 - y1;
        if (dy < 0) {
            dy = -dy;
        }
        int xinc, yinc;
        // Mostly horizontal lines are repeated in y, others in x. w 2 draws at offsets 0 and +1
        // after shifting back by w >> 1; w ≤ 0 draws nothing.
        if (dx > dy) {
            xinc = 0;
            yinc = 1;
            y0 -= w >> 1;
            y1 -= w >> 1;
        } else {
            x0 -= w >> 1;
            x1 -= w >> 1;
            xinc = 1;
            yinc = 0;
        }
        for (int i = 1; i < w + 1; i++) {
            g.drawLine(x0 + i * xinc, y0 + i * yinc, x1 + i * xinc, y1 + i * yinc);
        }
    }

    /**
     * Draws a filled diamond/cross-like particle using rectangles.
     *
     * @param g    graphics context.
     * @param x    center x.
     * @param y    center y.
     * @param diam diamond radius/size.
     */

    public static final void drawDiamond(Graphics g, int x, int y, int diam) {
        int rp = 180;
        // rp is diam·180/256: diam 10 gives rp 7, a 14×20 centre bar with 3×14 side bars. Sizes
        // 1..5 draw one diam×diam square from x - diam, y - diam; 0 or less draws nothing.
        rp = (diam * rp) >> 8;
        if (diam > 5) {

            g.fillRect(x - rp, y - diam, rp << 1, diam << 1);
            g.fillRect(x - diam, y - rp, diam - rp, rp << 1);
            g.fillRect(x + rp, y - rp, diam - rp, rp << 1);
            return;
        }

        if (diam > 0) {
            g.fillRect(x - diam, y - diam, diam, diam);
        }
    }

    /**
     * Draws sprite 18 at an entity position.
     *
     * @param i active animation slot.
     */

    public static final void drawIcon2(int i) {
        drawSprite(graphics, 18, posX[i] * 16 / 49152, posY[i] * 16 / 49152);
    }

    /**
     * Draws the status icon of an entity, frame chosen by its slot byte.
     *
     * @param i active animation slot.
     */

    public static final void drawStatusIcon(int i) {
        int frame = 1;

        if (bytesB[i] == 0) {
            frame = 0;
        }

        drawSpriteOffset(graphics, 20, posX[i] * 16 / 49152, posY[i] * 16 / 49152, frame);
    }

    /**
     * Draws a short-lived small particle speck.
     *
     * @param i active animation slot.
     */

    public static final void drawSpeck(int i) {
        Graphics g = graphics;
        setSeed(colorsD[i]);

        int lifeFactor = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);
        if (lifeFactor > 1023) {
            if (bytesA[i] == 8) {
                attacking = false;
            }
            bytesA[i] = (byte) (-1);
            return;
        }

        int side = 1;
        int rsign = -1;

        int px = posX[i] * 16 / 49152;
        int py = posY[i] * 16 / 49152;

        // Fixed per effect by the seed, so a speck keeps its side. It travels 16 px outward over
        // its life, 8 px from the centre, 1 px above to 6 px below.
        if (nextRandom(2) == 0) {
            side = -side;
            rsign = -rsign;
        }

        px += ((rsign * 16 * lifeFactor) >> 10);
        py += (nextRandom(8)) - 1;

        px += 8 * side;

        g.setColor(0);
        g.fillRect(px - 1, py, 1, 1);
        // The middle pixel moves up one pixel every other 3-frame span.
        g.fillRect(px, py - ((((frameCounter / 3) & 1) == 0 ? 1 : 0)), 1, 1);
        g.fillRect(px + 1, py, 1, 1);

    }

    /**
     * Updates a visual effect lifetime and removes it when complete.
     *
     * @param i active animation slot.
     */

    public static final void updateLifetime(int i) {

        // Only checks expiry and frees the slot; nothing is drawn.
        setSeed(colorsD[i]);
        int lifeFactor1 = ((getMusicState() - colorsD[i]) << 10) / getSpriteDelay(i);

        if (lifeFactor1 > 1023) {

            if (bytesA[i] == 8) {
                attacking = false;
            }

            bytesA[i] = (byte) (-1);
            return;
        }
    }

    /**
     * Draws the logo sprite and, while paused, the transition overlay.
     */

    public static final void drawMenuLogo() {
        graphics.translate(0, 0);
        // Frame 0 only when not paused and exitOpen is set.
        drawSpriteOffset(graphics, 19, 7, 18, (!paused && exitOpen) ? 0 : 1);
        graphics.translate(0, 0);
        if (paused) {
            drawTransition();
        }
    }
}
