package main;

/**
 * Extra attack parts for the type 70 boss in states 2 to 5 and 12 (Actor.isHittingTarget).
 * selectTable(type, state)[step] lists the parts active at that animation step; each part is
 * {left, top, right, bottom} relative to the boss origin, for the boss facing left.
 */
public final class HitTables {

    /**
     * Every state gets 64 steps, so a step of 64 or more throws.
     */
    private static final int STEPS = 64;
    /**
     * One slot per state 0 to 12; a state above 12 throws. The type argument never selects
     * anything.
     */
    private static short[][][][] cache = new short[13][][][];

    static short[][][] selectTable(int type, int state) {
        // Each state's table is built once. All 64 steps share one parts array, so changing a part
        // changes it for every step.
        if (cache[state] == null) {
            short[][] parts;
            switch (state) {
                case 2: // wind-up: the raised body
                    parts = new short[][] {{-54, -110, -12, -70}};
                    break;
                case 5: // sweep across the screen: claws in front and the body
                    parts = new short[][] {{-100, -80, -40, -30}, {-54, -104, -12, -60}};
                    break;
                case 12: // hovering charge
                    parts = new short[][] {{-70, -96, -20, -50}};
                    break;
                default: // 3 and 4: recovering
                    parts = new short[][] {{-60, -100, -20, -60}};
                    break;
            }
            short[][][] t = new short[STEPS][][];
            for (int i = 0; i < STEPS; i++) {
                t[i] = parts;
            }
            cache[state] = t;
        }
        return cache[state];
    }
}
