/*
 * Runs one pool of ambient particles as rows of nine ints, spawned by initParticles, moved and
 * recycled by updateParticles and drawn by drawParticles. Each row holds a variant in column 0 and
 * then the columns named by the index fields, so all three methods share the same column numbers.
 * A particle that leaves view is marked inactive and respawned at an edge on the next update. One
 * static image serves every particle; it is loaded on first draw from the kind of the first active
 * particle and dropped again by initParticles.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Renderer;
import unnamed.ImageLoader;
import unnamed.Rng;

/**
 * Ambient particles drawn over a scene. Settings.level / 100 picks the effect: 4 gives
 * drifting clouds, 5 water drops, 6 rising balls, and 1, 2, 3, 7 or 9 falling leaves. Any other
 * value leaves particles null, and then every method does nothing.
 */
public final class LeafEffect {

    /**
     * One row per particle, null when the level has no effect; initParticles keeps an existing
     * pool rather than building a new one.
     */
    public int[][]   particles = null;

    /**
     * Static, so it is shared by all instances; one image is enough because each level case
     * assigns a single kind.
     */
    private static Image effectImage = null;
    private int spawnTimer  = 0;
    /**
     * These fields hold column numbers into a particle row, not values: after the variant in
     * column 0 come x, y, x step, y step, the active flag, kind, frame index and frame timer.
     */
    private int posX        = 1;
    private int posY        = 2;
    private int velX        = 3;
    private int velY        = 4;
    private int active      = 5;
    private int kind        = 6;
    private int frameIndex  = 7;
    private int frameTimer  = 8;

    /**
     * Five 19x13 leaf frames side by side, each given as source x, y, width and height.
     */
    private int[][] frameRects = new int[][]{
        { 0, 0, 19, 13 }, { 19, 0, 19, 13 }, { 38, 0, 19, 13 }, { 57, 0, 19, 13 }, { 76, 0, 19, 13 }
    };
    /**
     * 45 entries holding each leaf frame for nine updates; frameTimer indexes it and frameIndex
     * takes the value, so timer 17 steps to 18 and shows frame 2.
     */
    private byte[] leafFrameSeq = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
    /**
     * Four frames held for six updates each, used by kind 2 to index smallRects.
     */
    private byte[] ballFrameSeq = new byte[]{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3 };
    /**
     * Only frames 2 and 3 of waterRects, six updates each; a kind 4 particle with variant 1 plays
     * it once and then turns inactive.
     */
    private byte[] splashFrameSeq = new byte[]{ 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3 };
    /**
     * 11x11 frames used by kinds 1 and 2; waterRects below holds 15x14 frames for kind 4.
     */
    private int[][] smallRects = new int[][]{ { 0, 0, 11, 11 }, { 11, 0, 11, 11 }, { 22, 0, 11, 11 }, { 33, 0, 11, 11 } };
    private int[][] waterRects = new int[][]{ { 0, 0, 15, 14 }, { 15, 0, 15, 14 }, { 30, 0, 15, 14 }, { 45, 0, 15, 14 } };

    public LeafEffect(GameScreen hud) {
    }

    public final void initParticles() {
        // The shared image is cleared even when the pool already exists and the method returns
        // early, so the next draw loads the image afresh.
        if (effectImage != null) {
            effectImage = null;
        }
        if (particles != null) {
            return;
        }
        // Level 412 gives 412 / 100 = 4 and five clouds; 1, 2, 3, 5, 6, 7 and 9 give ten
        // particles, and any other quotient leaves particles null.
        switch (Settings.level / 100) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9: {
                particles = new int[10][9];
                break;
            }
            case 4: {
                particles = new int[5][9];
                break;
            }
        }
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            switch (Settings.level / 100) {
                case 1:
                case 2:
                case 3:
                case 7:
                case 9: {
                    // Leaves start spread over the screen so the effect is full at once; variant 0
                    // or 1 later chooses the plain or flipped draw.
                    particles[i][posX] = Rng.nextInt(230) + 5;
                    particles[i][posY] = Rng.nextInt(320);
                    particles[i][velX] = Rng.nextSigned(3);
                    particles[i][velY] = Rng.nextInt(2) + 2;
                    particles[i][0] = Rng.nextInt(2);
                    particles[i][kind] = 0;
                    particles[i][frameTimer] = 0;
                    particles[i][frameIndex] = 0;
                    particles[i][active] = 1;
                    break;
                }
                case 4: {
                    // Clouds start off the right side at x 240 or more and drift left; velY is 0,
                    // so their height stays fixed.
                    particles[i][posX] = 240 + Rng.nextInt(100);
                    particles[i][velX] = -(Rng.nextInt(2) + 1);
                    particles[i][velY] = 0;
                    particles[i][0] = Rng.nextInt(2);
                    // The variant picks the cloud shape and its height band: with nextInt(50)
                    // returning 10, variant 0 sits at y 90, while variant 1 uses the band from 30.
                    if (particles[i][0] == 0) {
                        particles[i][posY] = Rng.nextInt(50) + 80;
                    } else {
                        particles[i][posY] = Rng.nextInt(40) + 30;
                    }
                    particles[i][kind] = 3;
                    particles[i][frameTimer] = 0;
                    particles[i][frameIndex] = 0;
                    particles[i][active] = 1;
                    break;
                }
                // Cases 5 and 6 leave active at 0, so the first updateParticles respawns these
                // particles at an edge and replaces the positions set here.
                case 5: {
                    particles[i][posX] = Rng.nextInt(230) + 5;
                    particles[i][posY] = Rng.nextInt(320);
                    particles[i][velX] = 0;
                    particles[i][velY] = Rng.nextInt(5) + 10;
                    particles[i][0] = 0;
                    particles[i][kind] = 4;
                    particles[i][frameTimer] = 0;
                    particles[i][frameIndex] = 0;
                    break;
                }
                case 6: {
                    particles[i][posX] = Rng.nextInt(230) + 5;
                    particles[i][posY] = Rng.nextInt(320);
                    particles[i][velX] = Rng.nextSigned(3);
                    particles[i][velY] = Rng.nextInt(2) + 2;
                    particles[i][0] = Rng.nextInt(2);
                    particles[i][kind] = 2;
                    particles[i][frameTimer] = 0;
                    particles[i][frameIndex] = 0;
                    break;
                }
            }
        }
    }

    public final void updateParticles() {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            // An inactive row is respawned at once and is then moved and checked in the same pass
            // below.
            if (particles[i][active] == 0) {
                particles[i][active] = 1;
                switch (Settings.level / 100) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 9: {
                        particles[i][posX] = Rng.nextInt(230) + 5;
                        // Respawned leaves start 30 or more pixels above the top; the in-view test
                        // for kind 0 only checks the bottom and sides, so a negative y keeps them
                        // active while they fall in.
                        particles[i][posY] = -(Rng.nextInt(30) + 30);
                        particles[i][velX] = Rng.nextSigned(3);
                        particles[i][velY] = Rng.nextInt(2) + 2;
                        particles[i][0] = Rng.nextInt(2);
                        particles[i][kind] = 0;
                        particles[i][frameTimer] = 0;
                        particles[i][frameIndex] = 0;
                        particles[i][active] = 1;
                        break;
                    }
                    case 4: {
                        particles[i][posX] = 240 + Rng.nextInt(100);
                        particles[i][velX] = -(Rng.nextInt(2) + 1);
                        particles[i][velY] = 0;
                        particles[i][0] = Rng.nextInt(2);
                        if (particles[i][0] == 0) {
                            particles[i][posY] = Rng.nextInt(50) + 80;
                        } else {
                            particles[i][posY] = Rng.nextInt(40) + 30;
                        }
                        particles[i][kind] = 3;
                        particles[i][frameTimer] = 0;
                        particles[i][frameIndex] = 0;
                        particles[i][active] = 1;
                        break;
                    }
                    case 5: {
                        particles[i][posX] = Rng.nextInt(230) + 5;
                        particles[i][posY] = 0;
                        particles[i][velX] = 0;
                        particles[i][velY] = Rng.nextInt(5) + 10;
                        particles[i][0] = 0;
                        particles[i][kind] = 4;
                        particles[i][frameTimer] = 0;
                        particles[i][frameIndex] = 0;
                        break;
                    }
                    case 6: {
                        particles[i][posX] = Rng.nextInt(230) + 5;
                        // Balls restart below the bottom edge; kind 2 counts as in view while y is
                        // 0 or more, so they stay active as they rise into sight.
                        particles[i][posY] = 320 + Rng.nextInt(30);
                        particles[i][velX] = Rng.nextSigned(3);
                        particles[i][velY] = Rng.nextInt(2) + 2;
                        particles[i][0] = 0;
                        particles[i][kind] = 2;
                        particles[i][frameTimer] = 0;
                        particles[i][frameIndex] = 0;
                        break;
                    }
                }
            }
            if (particles[i][active] == 1) {
                // Particles that have left the visible area get respawned on the next update
                int inView;
                // Kind 2 moves upward, so it leaves past the top. Kind 3 moves left and stays
                // visible until posX drops below -219, the width of the larger cloud region. All
                // other kinds leave past the bottom or past either side of the 0..240 range.
                if (particles[i][kind] == 2 ? particles[i][posY] >= 0 && particles[i][posX] >= 0 && particles[i][posX] <= 240
                        : (particles[i][kind] == 3 ? particles[i][posX] >= -219 : (particles[i][posY] <= 320 && particles[i][posX] >= 0 && particles[i][posX] <= 240))) {
                    inView = 1;
                } else {
                    inView = 0;
                }
                // Only the flag changes here; the particle still moves this update and is
                // respawned at the start of the next call.
                if (inView == 0) {
                    particles[i][active] = 0;
                }
                if (particles[i][kind] == 0) {
                    // Both variants animate; the variant matters only when drawing.
                    if (particles[i][0] == 0 || particles[i][0] == 1) {
                        // The timer runs 0 to 44 and wraps to 0, so the 45-entry sequence repeats
                        // every 45 updates.
                        if (particles[i][frameTimer] >= 0 && particles[i][frameTimer] < leafFrameSeq.length - 1) {
                            particles[i][frameTimer]++;
                        } else {
                            particles[i][frameTimer] = 0;
                        }
                        particles[i][frameIndex] = leafFrameSeq[particles[i][frameTimer]];
                    }
                    particles[i][posX] += particles[i][velX];
                    particles[i][posY] += particles[i][velY];
                } else if (particles[i][kind] == 1) {
                    particles[i][posX] += particles[i][velX];
                    particles[i][posY] += particles[i][velY];
                } else if (particles[i][kind] == 2) {
                    if (particles[i][frameTimer] >= 0 && particles[i][frameTimer] < ballFrameSeq.length - 1) {
                        particles[i][frameTimer]++;
                    } else {
                        particles[i][frameTimer] = 0;
                    }
                    particles[i][frameIndex] = ballFrameSeq[particles[i][frameTimer]];
                    particles[i][posX] += particles[i][velX];
                    // Subtracting velY makes balls rise.
                    particles[i][posY] -= particles[i][velY];
                } else if (particles[i][kind] == 3) {
                    // Example: a cloud at x 300 with step -2 reaches -220 after 260 updates, the
                    // first value below -219, and is then marked inactive.
                    particles[i][posX] += particles[i][velX];
                    particles[i][posY] -= particles[i][velY];
                } else if (particles[i][kind] == 4) {
                    if (particles[i][0] == 0) {
                        particles[i][posX] += particles[i][velX];
                        particles[i][posY] += particles[i][velY];
                        // Falling drops always show frame 0.
                        particles[i][frameIndex] = 0;
                    } else if (particles[i][0] == 1) {
                        if (particles[i][frameTimer] >= 0 && particles[i][frameTimer] < splashFrameSeq.length - 1) {
                            particles[i][frameTimer]++;
                        } else {
                            // After the last splash entry the timer wraps and the row turns
                            // inactive, so the splash plays only once.
                            particles[i][frameTimer] = 0;
                            particles[i][active] = 0;
                        }
                        particles[i][frameIndex] = splashFrameSeq[particles[i][frameTimer]];
                    }
                }
            }
        }
    }

    /**
     * Layer 0 draws leaves, 11x11 sprites and drops, and layer 1 draws only clouds; drawing reads
     * Settings.graphics, so it must be set before the call.
     */
    public final void drawParticles(int layer) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][active] == 1) {
                // The image is picked from the kind of the first active particle found; if loading
                // leaves it null, the next active particle tries again.
                if (effectImage == null) {
                    if (particles[i][kind] == 0) {
                        effectImage = ImageLoader.load("/effect/leaves.png");
                    } else if (particles[i][kind] == 1) {
                        effectImage = ImageLoader.load("/xiaoguo/snow.png");
                    } else if (particles[i][kind] == 2) {
                        effectImage = ImageLoader.load("/effect/ball.png");
                    } else if (particles[i][kind] == 3) {
                        effectImage = ImageLoader.load("/effect/yun.png");
                    } else if (particles[i][kind] == 4) {
                        effectImage = ImageLoader.load("/effect/water.png");
                    }
                }
                if (effectImage != null) {
                    if (layer == 0) {
                        if (particles[i][kind] == 0) {
                            if (particles[i][0] == 0) {
                                Renderer.drawRegion(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], frameRects[particles[i][frameIndex]][0], frameRects[particles[i][frameIndex]][1], frameRects[particles[i][frameIndex]][2], frameRects[particles[i][frameIndex]][3], 3);
                            } else {
                                // drawFlipped takes the width and height before the source x and y,
                                // which is the reverse of the drawRegion order above.
                                Renderer.drawFlipped(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], frameRects[particles[i][frameIndex]][2], frameRects[particles[i][frameIndex]][3], frameRects[particles[i][frameIndex]][0], frameRects[particles[i][frameIndex]][1]);
                            }
                        } else if (particles[i][kind] == 1 || particles[i][kind] == 2) {
                            Renderer.drawRegion(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], smallRects[particles[i][frameIndex]][0], smallRects[particles[i][frameIndex]][1], smallRects[particles[i][frameIndex]][2], smallRects[particles[i][frameIndex]][3], 3);
                        } else if (particles[i][kind] == 4) {
                            Renderer.drawRegion(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], waterRects[particles[i][frameIndex]][0], waterRects[particles[i][frameIndex]][1], waterRects[particles[i][frameIndex]][2], waterRects[particles[i][frameIndex]][3], 3);
                        }
                    } else if (layer == 1 && particles[i][kind] == 3) {
                        if (particles[i][0] == 0) {
                            // Variant 0 uses the 211x56 region at the sheet's origin and variant 1
                            // the 219x39 region at (211, 11), whose width matches the -219 exit
                            // bound.
                            Renderer.drawRegion(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], 0, 0, 211, 56, 36);
                        } else {
                            Renderer.drawRegion(Settings.graphics, effectImage, particles[i][posX], particles[i][posY], 211, 11, 219, 39, 36);
                        }
                    }
                }
            }
        }
    }
}
