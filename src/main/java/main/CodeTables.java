package main;

/**
 * Object tables that ScriptEngine.buildScriptTable appends after its 41-record prefix. A record
 * is 11 shorts: type, state, flags, variant, subType, timer0, timer1, x, y, minX, maxX (pixels;
 * y is the feet, 271 stands on floor row 17). Flags: 1 faces right, 4 persistent, 8 active,
 * 16 created at load, 64 hidden.
 * <p>
 * Argument 1 gives the block that scripts and bosses reach relative to ScriptEngine.baseIndex
 * (it is copied first); argument 0 gives the other objects of the map. Settings.level picks
 * the map. Doors (type 51) hold the next level in variant (-1 ends the stage) and the entry
 * marker id in subType; each map has a type 44 start point that places the player.
 */
public final class CodeTables {

    /** Prepends the start point (type 44) at x 40 on the floor. */
    private static short[] withStartPoint(short[] t) {
        // The start record fills the first 11 shorts and t follows unchanged, so each record of t
        // sits one slot later than in its own literal.
        short[] r = new short[11 + t.length];
        // Flags 89 = 64 + 16 + 8 + 1: hidden, created at load, active, facing right. x 40 on y 271
        // puts it near the left edge on floor row 17.
        short[] startPoint = {44, 0, 89, 0, 0, 0, 0, 40, 271, 0, 0};
        System.arraycopy(startPoint, 0, r, 0, 11);
        System.arraycopy(t, 0, r, 11, t.length);
        return r;
    }

    /**
     * Boss block: the boss at rel 0, n inactive copies of its type after it (the slots it clones
     * or spawns into), then the exit door and a heal stone that its death switches on.
     */
    private static short[] boss(int type, int copyType, int n) {
        // n + 3 records: the boss, n copies, the door and the heal stone. For n = 9 that is 12
        // records (132 shorts), with the door at rel 10 and the stone at rel 11.
        short[] t = new short[(n + 3) * 11];
        for (int i = 0; i <= n; i++) {
            t[i * 11] = (short) (i == 0 ? type : copyType);
            // Flags 28 = 16 + 8 + 4 (created at load, active, persistent) for the boss. Flags 16
            // (created, inactive) for the copies, so they wait in their slots.
            t[i * 11 + 2] = (short) (i == 0 ? 28 : 16);
            // Every slot starts at x 700 on the floor; only the flags tell the boss from its
            // waiting copies.
            t[i * 11 + 7] = 700;
            t[i * 11 + 8] = 271;
        }
        // Both records have flags 16, so they exist but stay inactive until the boss's death
        // switches them on. The door's variant -1 ends the stage. The stone (type 72) stands at x
        // 860.
        short[] exitRecords = {51, 0, 16, -1, 0, 0, 0, 900, 271, 0, 0, 72, 0, 16, 1, 0, 0, 0, 860, 271, 0, 0};
        // Offset (n + 1) * 11 is the slot right after the last copy, e.g. 110 for n = 9.
        System.arraycopy(exitRecords, 0, t, (n + 1) * 11, 22);
        return t;
    }

    /** Stage 1 (and the intro, level 100). */
    public static short[] stage1Table(int which) {
        // Levels not listed here fall through to null, which means the map has no block for either
        // argument.
        switch (Settings.level) {
            case 100:
                // The intro has no other map objects, only the script block.
                if (which == 0) {
                    return null;
                }
                // Six records of types 73 to 78, all inactive (flags 16) at x 120, y 160, above
                // the floor row rather than standing on it.
                short[] t = new short[66];
                for (int i = 0; i < 6; i++) {
                    t[i * 11] = (short) (73 + i);
                    t[i * 11 + 2] = 16;
                    t[i * 11 + 7] = 120;
                    t[i * 11 + 8] = 160;
                }
                return t;
            // The start point sits at rel 10 of the script block, so this map does not use
            // withStartPoint. The projectile at rel 1 has flags 20 (created, persistent) and waits
            // inactive. The door leads to 102, entry marker 1.
            case 101:
                // rel 0 sparring foe, 1 its projectile, 7-9 soldiers of script 101, 10 start point
                return which == 1 ? new short[] {
                    50, 0, 28, 0, 0, 0, 0, 130, 271, 0, 0,
                    50, 0, 20, 0, 0, 0, 0, 130, 271, 0, 0,
                    65, 7, 8, 0, 0, 0, 0, 420, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 560, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 480, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 800, 271, 0, 0,
                    45, 0, 8, 1, 0, 0, 0, 1000, 271, 0, 0,
                    45, 0, 16, 1, 0, 0, 0, 310, 271, 0, 0,
                    45, 0, 16, 1, 0, 0, 0, 350, 271, 0, 0,
                    45, 0, 16, 1, 0, 0, 0, 340, 271, 0, 0,
                    44, 0, 89, 0, 0, 0, 0, 40, 271, 0, 0
                } : new short[] {
                    52, 0, 8, 0, 0, 0, 0, 1150, 271, 0, 0,
                    45, 0, 8, 1, 0, 0, 0, 1300, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1420, 271, 0, 0,
                    51, 0, 8, 102, 1, 0, 0, 1560, 271, 0, 0
                };
            // The ferry has flags 9 (active, facing right), stands at y 287 and keeps to x 780 to
            // 1010 (minX, maxX).
            case 102:
                // village chief, then the ferry (type 62) over the broken ground
                return which == 1 ? null : withStartPoint(new short[] {
                    57, 0, 8, 0, 0, 0, 0, 300, 271, 0, 0,
                    45, 0, 8, 1, 0, 0, 0, 520, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 700, 271, 0, 0,
                    62, 0, 9, 1, 0, 0, 0, 790, 287, 780, 1010,
                    52, 0, 8, 0, 0, 0, 0, 1100, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1250, 271, 0, 0,
                    45, 0, 8, 1, 0, 0, 0, 1400, 271, 0, 0,
                    51, 0, 8, -1, 0, 0, 0, 1560, 271, 0, 0
                });
        }
        return null;
    }

    /** Stages 2 and 8. */
    public static short[] stage2And8Table(int which) {
        // Stages 2 and 8 have no scripted block, so argument 1 always gets null.
        if (which == 1) {
            return null;
        }
        switch (Settings.level) {
            case 201:
                return withStartPoint(new short[] {
                    56, 0, 8, 0, 0, 0, 0, 200, 271, 0, 0,
                    45, 0, 8, 2, 0, 0, 0, 400, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 450, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 650, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 800, 271, 0, 0,
                    45, 0, 8, 2, 0, 0, 0, 1000, 271, 0, 0,
                    51, 0, 8, 202, 1, 0, 0, 1400, 271, 0, 0
                });
            // The crusher stands at y 200, above the floor, and the other objects stand on the
            // floor at 271.
            case 202:
                // crusher (40) under the ceiling block, quicksand (39) over the pit
                return withStartPoint(new short[] {
                    42, 0, 8, 0, 0, 0, 0, 300, 271, 0, 0,
                    45, 0, 8, 2, 0, 0, 0, 500, 271, 0, 0,
                    40, 2, 8, 0, 0, 0, 0, 672, 200, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 800, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    39, 0, 8, 0, 0, 0, 0, 1144, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1300, 271, 0, 0,
                    45, 0, 8, 2, 0, 0, 0, 1420, 271, 0, 0,
                    51, 0, 8, -1, 0, 0, 0, 1560, 271, 0, 0
                });
            // Each type 66 has an inactive type 65 (flags 16) at the same x.
            case 801:
                return withStartPoint(new short[] {
                    45, 0, 8, 8, 0, 0, 0, 400, 271, 0, 0,
                    54, 0, 8, 8, 0, 0, 0, 600, 271, 0, 0,
                    66, 0, 8, 8, 0, 0, 0, 850, 271, 0, 0,
                    65, 0, 16, 8, 0, 0, 0, 850, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 1000, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1200, 271, 0, 0,
                    45, 0, 8, 8, 0, 0, 0, 1400, 271, 0, 0,
                    51, 0, 8, 802, 1, 0, 0, 1560, 271, 0, 0
                });
            case 802:
                return withStartPoint(new short[] {
                    45, 0, 8, 8, 0, 0, 0, 300, 271, 0, 0,
                    40, 2, 8, 0, 0, 0, 0, 512, 200, 0, 0,
                    54, 0, 8, 8, 0, 0, 0, 700, 271, 0, 0,
                    66, 0, 8, 8, 0, 1, 0, 850, 271, 0, 0,
                    65, 0, 16, 8, 0, 0, 0, 850, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    39, 0, 8, 0, 0, 0, 0, 984, 271, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 1100, 271, 0, 0,
                    45, 0, 8, 8, 0, 0, 0, 1300, 271, 0, 0,
                    51, 0, 8, -1, 0, 0, 0, 1560, 271, 0, 0
                });
        }
        return null;
    }

    /** Stage 3: 301, 304, boss 306 (type 67 at rel 0 for script 306; 9 shots, door rel 10). */
    public static short[] stage3Table(int which) {
        switch (Settings.level) {
            case 301:
                return which == 1 ? null : withStartPoint(new short[] {
                    45, 0, 8, 3, 0, 0, 0, 400, 271, 0, 0,
                    54, 0, 8, 4, 0, 0, 0, 600, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 650, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    45, 0, 8, 3, 0, 0, 0, 1100, 271, 0, 0,
                    54, 0, 8, 4, 0, 0, 0, 1250, 271, 0, 0,
                    51, 0, 8, 304, 1, 0, 0, 1400, 271, 0, 0
                });
            case 304:
                return which == 1 ? null : withStartPoint(new short[] {
                    45, 0, 8, 3, 0, 0, 0, 400, 271, 0, 0,
                    54, 0, 8, 4, 0, 0, 0, 700, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    59, 0, 8, 0, 0, 0, 0, 1200, 200, 150, 260,
                    41, 2, 8, 0, 0, 0, 0, 1400, 271, 0, 0,
                    45, 0, 8, 3, 0, 0, 0, 1600, 271, 0, 0,
                    54, 0, 8, 4, 0, 0, 0, 1800, 271, 0, 0,
                    42, 0, 8, 0, 0, 0, 0, 1950, 271, 0, 0,
                    51, 0, 8, 306, 1, 0, 0, 2200, 271, 0, 0
                });
            // boss(67, 67, 9) gives 12 records: the boss at rel 0, nine copies at rel 1 to 9, the
            // door at rel 10 and the stone at rel 11.
            case 306:
                return which == 1 ? boss(67, 67, 9) : withStartPoint(new short[] {
                    41, 2, 8, 0, 0, 0, 0, 150, 271, 0, 0,
                    56, 0, 8, 0, 0, 0, 0, 250, 271, 0, 0
                });
        }
        return null;
    }

    /** Stage 4: 401, boss 407 (type 68; its death ends the stage, Actor.updateHazard). */
    public static short[] stage4Table(int which) {
        switch (Settings.level) {
            case 401:
                return which == 1 ? null : withStartPoint(new short[] {
                    45, 0, 8, 4, 0, 0, 0, 400, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 600, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 680, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 880, 191, 0, 0,
                    45, 0, 8, 4, 0, 0, 0, 1100, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1300, 271, 0, 0,
                    51, 0, 8, 407, 1, 0, 0, 1560, 271, 0, 0
                });
            // The floor here is y 287, so the start point is written out with that y;
            // withStartPoint would place it at 271.
            case 407:
                // floor row 18: the boss comes back up from its dive at y 287 (Actor.updateGuard)
                return which == 1 ? new short[] {
                    68, 0, 28, 0, 0, 0, 0, 450, 287, 0, 0,
                    68, 0, 16, 0, 0, 0, 0, 450, 287, 0, 0
                } : new short[] {
                    44, 0, 89, 0, 0, 0, 0, 40, 287, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 150, 287, 0, 0
                };
        }
        return null;
    }

    /** Stage 5: 501, 505 (spawner block, see spawner()). */
    public static short[] stage5Table(int which) {
        switch (Settings.level) {
            case 501:
                return which == 1 ? null : withStartPoint(new short[] {
                    66, 0, 8, 5, 0, 0, 0, 400, 271, 0, 0,
                    65, 0, 16, 5, 0, 0, 0, 400, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 700, 271, 0, 0,
                    60, 0, 8, 0, 0, 0, 0, 800, 271, 0, 0,
                    61, 0, 8, 0, 0, 0, 0, 950, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 1000, 271, 0, 0,
                    66, 0, 8, 5, 0, 1, 0, 1250, 271, 0, 0,
                    65, 0, 16, 5, 0, 0, 0, 1250, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 1350, 271, 0, 0,
                    51, 0, 8, 505, 1, 0, 0, 1560, 271, 0, 0
                });
            // In this map argument 1 gets the 53-record spawner block and argument 0 gets the
            // ordinary objects.
            case 505:
                return which == 1 ? spawner() : withStartPoint(new short[] {
                    72, 0, 8, 1, 0, 0, 0, 300, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 500, 271, 0, 0,
                    53, 0, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    51, 0, 8, -1, 0, 0, 0, 1240, 271, 0, 0
                });
        }
        return null;
    }

    /**
     * Spawner (type 80, rel 52) with 48 sleeping type 52 below it: each hit wakes two of them
     * at slot - 5 - 2 * subType and down; after 24 waves the coins at slot - 4 and slot - 3
     * (rel 48, 49) appear. All exist from load so the downward search never meets a null slot.
     */
    private static short[] spawner() {
        // The spawner sits at rel 52 and the coins at rel 48 and 49; every other slot is type 52.
        // With slot 52, wave subType 0 wakes rel 47 and 46, and wave 23 wakes rel 1 and 0.
        short[] t = new short[53 * 11];
        for (int i = 0; i < 53; i++) {
            t[i * 11] = (short) (i == 52 ? 80 : i == 48 || i == 49 ? 79 : 52);
            t[i * 11 + 1] = (short) (i == 52 ? 1 : 0);
            // Flags 24 (created, active) for the spawner only. Flags 16 keep the others created
            // but inactive until a wave or the last wave wakes them.
            t[i * 11 + 2] = (short) (i == 52 ? 24 : 16);
            t[i * 11 + 4] = (short) (i == 48 || i == 49 ? 67 : 0);
            t[i * 11 + 7] = 700;
            t[i * 11 + 8] = 271;
        }
        return t;
    }

    /** Stage 6: 601, 610 (lava pit, type 38), boss 606 (type 69, shards rel 1-5, door rel 7). */
    public static short[] stage6Table(int which) {
        switch (Settings.level) {
            case 601:
                return which == 1 ? null : withStartPoint(new short[] {
                    66, 0, 8, 7, 0, 0, 0, 400, 271, 0, 0,
                    65, 0, 16, 7, 0, 0, 0, 400, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 600, 271, 0, 0,
                    60, 0, 8, 0, 0, 0, 0, 700, 271, 0, 0,
                    61, 0, 8, 0, 0, 0, 0, 1000, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 1100, 271, 0, 0,
                    66, 0, 8, 7, 0, 1, 0, 1300, 271, 0, 0,
                    65, 0, 16, 7, 0, 0, 0, 1300, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 1450, 271, 0, 0,
                    51, 0, 8, 610, 1, 0, 0, 1560, 271, 0, 0
                });
            // The lava pit stands at y 319, below the floor line of 271.
            case 610:
                return which == 1 ? null : withStartPoint(new short[] {
                    59, 0, 8, 0, 0, 0, 0, 500, 200, 150, 260,
                    38, 0, 8, 0, 0, 0, 0, 664, 319, 0, 0,
                    66, 0, 8, 7, 0, 0, 0, 900, 271, 0, 0,
                    65, 0, 16, 7, 0, 0, 0, 900, 271, 0, 0,
                    52, 0, 8, 0, 0, 0, 0, 1100, 271, 0, 0,
                    61, 0, 8, 0, 0, 0, 0, 1300, 271, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 1400, 271, 0, 0,
                    51, 0, 8, 606, 1, 0, 0, 1560, 271, 0, 0
                });
            // boss(69, 69, 6) gives 9 records: the door at rel 7 and the stone at rel 8.
            case 606:
                return which == 1 ? boss(69, 69, 6) : withStartPoint(new short[] {
                    41, 2, 8, 0, 0, 0, 0, 150, 271, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 250, 271, 0, 0
                });
        }
        return null;
    }

    /** Stage 7: 701, boss 706 (type 70 at rel 0, helpers rel 1-5, door rel 7). */
    public static short[] stage7Table(int which) {
        switch (Settings.level) {
            case 701:
                return which == 1 ? null : withStartPoint(new short[] {
                    54, 0, 8, 8, 0, 0, 0, 400, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 650, 271, 0, 0,
                    59, 0, 8, 0, 0, 0, 0, 850, 200, 150, 260,
                    42, 0, 8, 0, 0, 0, 0, 950, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 1000, 271, 0, 0,
                    54, 0, 8, 8, 0, 0, 0, 1200, 271, 0, 0,
                    55, 0, 8, 0, 0, 0, 0, 1350, 271, 0, 0,
                    51, 0, 8, 706, 1, 0, 0, 1560, 271, 0, 0
                });
            case 706:
                return which == 1 ? boss(70, 70, 6) : withStartPoint(new short[] {
                    41, 2, 8, 0, 0, 0, 0, 150, 271, 0, 0,
                    56, 0, 8, 0, 0, 0, 0, 250, 271, 0, 0
                });
        }
        return null;
    }

    /**
     * Stage 9: 901, 905. In 905 (floor at y 351) rel 0 is the boss (47, turning into 48), rel
     * 1-6 its clone slots, 7-9 the actors of scripts 905/9051 (eunuch Cao, a guard, Xiaodie),
     * 10 the start point and 11 the companion slot (type 49) used by type 48. Script 905 locks
     * the camera on the first screen, so the boss stands there; the ending (9051) has no exit.
     */
    public static short[] stage9Table(int which) {
        switch (Settings.level) {
            case 901:
                return which == 1 ? null : withStartPoint(new short[] {
                    54, 0, 8, 9, 0, 0, 0, 400, 271, 0, 0,
                    66, 0, 8, 10, 0, 0, 0, 650, 271, 0, 0,
                    65, 0, 16, 10, 0, 0, 0, 650, 271, 0, 0,
                    41, 2, 8, 0, 0, 0, 0, 900, 271, 0, 0,
                    45, 0, 8, 9, 0, 0, 0, 1000, 271, 0, 0,
                    54, 0, 8, 9, 0, 0, 0, 1200, 271, 0, 0,
                    66, 0, 8, 10, 0, 1, 0, 1380, 271, 0, 0,
                    65, 0, 16, 10, 0, 0, 0, 1380, 271, 0, 0,
                    72, 0, 8, 1, 0, 0, 0, 1480, 271, 0, 0,
                    51, 0, 8, 905, 1, 0, 0, 1560, 271, 0, 0
                });
            // Level 905 has no argument-0 objects; everything, start point included, is in the
            // script block.
            case 905:
                if (which == 0) {
                    return null;
                }
                // The floor is y 351, so the start point at rel 10 is written out with that y.
                // Only rel 0 (flags 28) starts active; the clone and companion slots have flags
                // 16.
                return new short[] {
                    47, 0, 28, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    48, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0,
                    58, 0, 16, 0, 0, 0, 0, 300, 351, 0, 0,
                    45, 0, 16, 9, 0, 0, 0, 340, 351, 0, 0,
                    43, 0, 16, 0, 0, 0, 0, 380, 351, 0, 0,
                    44, 0, 89, 0, 0, 0, 0, 40, 351, 0, 0,
                    49, 0, 16, 0, 0, 0, 0, 190, 351, 0, 0
                };
        }
        return null;
    }
}
