/*
 * Holds the game's shared static state: display text, stage layout tables, a 100-slot inventory,
 * gold and the single player's stats, plus the formulas for player and enemy numbers. Inventory
 * rows are written by addItem and removed by consumeSlot, applySlotEffect or clearSlot, which call
 * compactSlots so occupied rows stay packed at the front. healHp and restoreMp clamp to maxHp and
 * maxMp, which grow with level and bonuses. addExperience feeds checkLevelUp, which raises the
 * level, refills stats and starts a cutscene through Game and GameScreen. Empty slots are marked
 * by item id -1, so clearSlots must run before the first addItem, because the zero-filled array
 * has no such slots.
 */
package main;

import unnamed.Rng;

public final class GameData {
    static String[] musicTracks = {"cg", "gate", "menu"};
    static String[] appInfo = {"应用名称：", "血饮江湖-神刀侠侣", "开发商：示例公司", "（DEMO）", "客服电话：000-", "00000000"};
    static String[] introText = {"游戏介绍：", "明朝末年，朝政黑", "暗，皇帝昏庸，地", "方官员个顶个的贪", "婪，搞得江湖混乱", "百姓民不聊生。江", "湖上，一位武功高", "强的杀手，因厌烦", "了如此肮脏的社会", "环境，金盆洗手，", "退隐江湖，过着贫", "民百姓的生活，他", "在一个在平凡的小", "镇里与一位乐观，", "开朗的卖茶女相识", "了。两人一见钟情", "并结为夫妻。但是", "由于杀手手中有这", "一把，江湖上人人", "都想拥有的卍魔刃", "随即引来了众多江", "湖高手的袭击，在", "朝中掌握朝政大权", "的大太监总管得知", "后，派人暗地里将", "杀手的妻子掳走，", "为了救回妻子，杀", "手无奈将卍魔刃交", "给了大太监，想换", "回妻子，但谁曾想", "大太监言而无信，", "得到宝刃却不归还", "杀手妻子，于是，", "为了挽救妻子，夺", "回宝刃，杀手开始", "了一场血雨腥风的", "冒险。", "操作说明：", "方向键左、4键：向", "左移动。", "方向键右、6键：向", "右移动。", "双击方向键：奔跑 ", "方向键上、2键：  ", "跳跃。", "方向键下、8键：  ", "下蹲。", "1键：斜跳向左。  ", "3键：斜跳向右。  ", "中键：攻击。     ", "7键：后闪身。    ", "9键：瞬间移动。  ", "0键：投掷暗器。  ", "*键：使用技能。  "};
    static String[] storyText = {"宋末年间，武林中一个神秘门派突然撅起，随着神秘门派的出现武林中流传开六句话：盘龙山中潜龙谷，原是天地五行炉，若是走过五行阵，神兵利器归君属，如能闯过八卦门，可得长生入仙途。为了这六句虚无缥缈的流言，无数的武林人心动，而前去闯阵的人却全部为之殒命。而这一切只是一个传说么？这到底是一番机缘，还是一场阴谋？没有人能说的清楚。少林寺作为中原武林的泰斗，联合武林各大门派，决心彻查潜龙谷，还无数死伤武林人一个真相。于是，一场激烈的战斗由此拉开了帷幕。", "焱通过自己的努力，终于把小蝶从曹公公的手中救出，之后二人便隐居山林不问世事。但事情真的就会这样结束么？焱毕竟杀了朝廷的掌权人，朝廷会这样放过他么？风云突变，世事难料。神秘组织的头领我们的主角：焱，神秘相识的恋人小蝶，很多疑团没有解开，一切的一切还都是未知之数。  "};
    static String[] tipText = {"连续按4,6键盘可使人物奔跑。", "奔跑时按5键可以使用奔跑攻击。", "使用瞬移技能可以快速通过沙漠中的流沙喔！", "当你吃到暗器时按0键使用。", "经常使用7键后闪，华丽躲避敌人攻击。", "看不见前方的道路？利用2段跳跃观察地形。", "被敌人打的晕头转向时，按*键解决一切问题。", "遇到很长的悬崖时，等待一会“专机”的到来喔！", "每个BOSS都有固定的出招方式，仔细观察发现诡计。"};

    public static int[] stageProgress = {4, 0, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Index 0 holds an empty array, so only indexes 1 to 9 carry two-value rows; stageTitleRegions
     * is likewise empty at indexes 0 and 1.
     */
    public static int[][] stageMarkerPositions = {{}, {59, 263}, {59, 263}, {107, 232}, {184, 153}, {209, 93}, {121, 145}, {59, 183}, {74, 88}, {140, 72}};
    public static int[][] stageTitleRegions = {{}, {}, {0, 0, 54, 18}, {54, 0, 54, 18}, {0, 18, 36, 18}, {36, 18, 72, 18}, {0, 54, 36, 18}, {0, 36, 54, 18}, {54, 36, 54, 18}, {36, 54, 72, 18}};
    public static int[][] zoomFrames = {{0, 0, 74, 126}, {75, 0, 55, 126}, {131, 0, 22, 126}, {131, 127, 22, 126}, {75, 127, 55, 126}, {0, 127, 74, 126}};

    public static int[] bladeIds = {6, 7, 8, 9, 10, 11};
    public static int[] dodgeIds = {32, 33, 34, 35, 36, 37, 38};
    public static int[] staffIds = {12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static int[] fanIds = {23, 24, 25, 26, 27, 28, 29, 30, 31};
    public static int[] effectStates = {1, 2, 5, 8, 4, 3, 10, 9, 6, 11, 15, 16};

    public static int[] slotIndexes = {0, 1, 2, 3};

    // inventory; each slot: {state, item id, quantity, equip state}
    public static int[][] slots = new int[100][4];
    /**
     * Rows are indexed by item id: column 1 is the sell price, 2 the buy price, 4 the hp healed, 5
     * the mp restored and 7 the defense added; -1 marks an unused column. Ids 0 to 5 are
     * consumables and ids 6 to 8 are equipment, and the slot code splits on that boundary.
     */
    private static int[][] itemTable = {
        {0, 35, 70, -1, -1, 15, -1, -1},
        {1, 75, 150, -1, -1, 30, -1, -1},
        {2, 150, 300, -1, -1, 50, -1, -1},
        {3, 20, 40, -1, 20, -1, -1, -1},
        {4, 35, 70, -1, 40, -1, -1, -1},
        {5, 60, 120, -1, 100, -1, -1, -1},
        {6, 750, 1500, -1, -1, -1, -1, 10},
        {7, 1500, 3000, -1, -1, -1, -1, 20},
        {8, 2500, 5000, -1, -1, -1, -1, 50},
    };
    /**
     * Two strings per item id: the name at 2*id and the description at 2*id+1, so item 4 uses
     * entries 8 and 9.
     */
    private static String[] itemTexts = {
        "初级回体膏",
        "恢复体力+15,需要70金币。",
        "中级回体膏",
        "恢复体力+30,需要150金币。",
        "高级回体膏",
        "恢复体力+50,需要300金币。",
        "初级回血露",
        "恢复气血+20,需要40金币。",
        "中级回血露",
        "恢复气血+40,需要70金币。",
        "高级回血露",
        "恢复气血+100,需要120金币。",
        "初级披风",
        "增加10的防御,需要1500金币。",
        "中级披风",
        "增加20的防御,需要3000金币。",
        "高级披风",
        "增加50的防御,需要5000金币。",
    };
    /**
     * Scratch index used only inside addItem's stacking case; it is put back to -1 after each use.
     */
    private static int pendingSlot = -1;

    /**
     * resetAll sets this to 0, so the starting value only lasts until the first reset.
     */
    static int gold = 10000;
    static boolean active = false;

    /**
     * One-element arrays: the player is always index 0, and any other index passed to expNeeded or
     * checkLevelUp would run past the end.
     */
    public static int[] exp = new int[1];
    public static int[] level = new int[1];

    // player stats
    public static int[] hp = new int[1];
    public static int[] mp = new int[1];
    /**
     * Per-player additive bonuses: column 0 adds to max hp, 1 to max mp, 2 to attack, 3 to defense
     * (read only from row 0) and 4 to dodge rate.
     */
    public static int[][] bonuses = new int[3][6];

    public static int upgradeLevel = 1;

    static String[] messages = {"", "", "", "", "", ""};

    /**
     * Sets bossIntro for five specific Game.level values and never clears it, so the caller must
     * reset the flag.
     */
    public static void checkBossLevel() {
        if ((Game.level == 306) || (Game.level == 407) ||
            (Game.level == 606) || (Game.level == 905) ||
            (Game.level == 706)) {
            GameScreen.bossIntro = true;
        }
    }

    /**
     * Level is reset before hp is filled, so maxHp(0) is computed for level 1.
     */
    static void resetAll() {
        gold = 0;
        fill(level, 1);
        fill(hp, maxHp(0));
        healHp(0, maxHp(0));
        fill(mp, 0);
        fill(exp, 0);
        fill(bonuses[0], 0);
        fill(bonuses[1], 0);
        fill(bonuses[2], 0);
    }

    /**
     * Refills hp and mp to their caps; the clamps in healHp and restoreMp stop any overshoot.
     */
    static void restoreVitals() {
        healHp(0, maxHp(0));
        restoreMp(0, maxMp(0));
    }

    private static void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    /**
     * Shift by one doubles the id to index the name in itemTexts; ids outside 0 to 8 fall off the
     * table.
     */
    public static String getItemName(int id) {
        return itemTexts[id << 1];
    }

    static String getItemDescription(int id) {
        return itemTexts[(id << 1) + 1];
    }

    public static int[][] getSlots() {
        return slots;
    }

    /**
     * Marks every slot empty: state and id -1 and quantity 0. Later slot searches depend on this
     * marker.
     */
    public static void clearSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = -1;
            slots[i][1] = -1;
            slots[i][2] = 0;
            slots[i][3] = 0;
        }
    }

    public static int[][] getItemTable() {
        return itemTable;
    }

    public static int getSlotItemId(int index) {
        return slots[index][1];
    }

    public static int getSlotQuantity(int index) {
        return slots[index][2];
    }

    /**
     * Reads the same column as getSlotQuantity.
     */
    public static int getSlotStock(int index) {
        return slots[index][2];
    }

    /**
     * Type 0 stacks the quantity onto the existing slot for this id, or opens the first empty
     * slot. Type 1 places each unit in its own slot with quantity -1. Any other type does nothing.
     */
    public static void addItem(int type, int itemId, int quantity) {
        switch (type) {
            case 0: {
                boolean found = false;
                // Because compactSlots keeps occupied slots first, stopping at the first empty
                // slot is enough; for this to work a matching or empty slot must exist and the
                // slots must be packed.
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i][1] == itemId) {
                        pendingSlot = i;
                        found = true;
                        break;
                    } else if (slots[i][1] == -1) {
                        pendingSlot = i;
                        break;
                    }
                }
                if (found) {
                    slots[pendingSlot][2] += quantity;
                    pendingSlot = -1;
                } else {
                    slots[pendingSlot][0] = 0;
                    slots[pendingSlot][1] = itemId;
                    // Added to the 0 that clearSlots left, so a new slot receives exactly the
                    // quantity.
                    slots[pendingSlot][2] += quantity;
                    slots[pendingSlot][3] = 0;
                    pendingSlot = -1;
                }
                break;
            }
            case 1:
                // Each unit takes the first empty slot; once none are left, the remaining units
                // are dropped without notice.
                for (int i = 0; i < quantity; i++) {
                    for (int j = 0; j < slots.length; j++) {
                        if (slots[j][1] == -1) {
                            slots[j][0] = 0;
                            slots[j][1] = itemId;
                            slots[j][2] = -1;
                            slots[j][3] = 0;
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Consumables (id below 6) lose count units, and the slot is cleared when none remain; for
     * example quantity 3 with count 3 clears it. Equipment slots are always cleared whatever count
     * is.
     */
    static void consumeSlot(int index, int count) {
        if (slots[index][1] < 6) {
            if ((slots[index][2] - count) > 0) {
                slots[index][2] -= count;
            } else {
                slots[index][0] = -1;
                slots[index][1] = -1;
                slots[index][2] = 0;
                slots[index][3] = 0;

                compactSlots();
            }
        } else {
            slots[index][0] = -1;
            slots[index][1] = -1;
            slots[index][2] = 0;
            slots[index][3] = 0;

            compactSlots();
        }
    }

    /**
     * Consumables apply the hp or mp amount from itemTable and then use up one unit. Equipment
     * instead becomes the single equipped item. The second parameter is not read.
     */
    static boolean applySlotEffect(int index, int unused) {
        if (slots[index][1] < 6) {
            switch (slots[index][1]) {
                case 0:
                case 1:
                case 2:
                    restoreMp(0, itemTable[slots[index][1]][5]);
                    break;
                case 3:
                case 4:
                case 5:
                    healHp(0, itemTable[slots[index][1]][4]);
                    break;
            }
            // Returns true only when the slot emptied and compaction shifted later slots down by
            // one, which tells the caller its indexes are stale.
            if ((slots[index][2] - 1) <= 0) {
                slots[index][0] = -1;
                slots[index][1] = -1;
                slots[index][2] = 0;
                slots[index][3] = 0;

                compactSlots();
                return true;
            }
            slots[index][2] -= 1;
            return false;
        }
        // Unequips all equipment first, so only one slot can hold equip state 2, the state
        // defensePower looks for.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][1] > 5) {
                slots[i][2] = 0;
                slots[i][3] = 0;
            }
        }
        slots[index][2] = 0;
        slots[index][3] = 2;
        return false;
    }

    static void clearSlot(int index) {
        slots[index][0] = -1;
        slots[index][1] = -1;
        slots[index][2] = 0;
        slots[index][3] = 0;

        compactSlots();
    }

    /**
     * Copies occupied rows in order into a fresh array, clears every slot, then copies them back,
     * so relative order is kept and gaps close. Removing slot 2 of 5 moves slots 3 and 4 to 2 and
     * 3.
     */
    private static void compactSlots() {
        int[][] packedSlots = new int[100][4];
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] != -1) {
                packedSlots[count][0] = slots[i][0];
                packedSlots[count][1] = slots[i][1];
                packedSlots[count][2] = slots[i][2];
                packedSlots[count][3] = slots[i][3];
                count++;
            }
        }
        clearSlots();
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < slots[0].length; j++) {
                // Always true for the copied rows, since only rows with state other than -1 were
                // packed.
                if (packedSlots[i][0] != -1) {
                    slots[i][j] = packedSlots[i][j];
                }
            }
        }
    }

    /**
     * Kind 0 counts consumables (id 5 or below), kind 1 equipment; empty slots have state -1 and
     * are never counted.
     */
    public static int countSlotsByKind(int kind) {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            switch (kind) {
                case 0:
                    if (slots[i][0] == 0 && slots[i][1] <= 5) {
                        count++;
                    }
                    break;
                case 1:
                    if (slots[i][0] == 0 && slots[i][1] > 5) {
                        count++;
                    }
                    break;
            }
        }
        return count;
    }

    /**
     * Unused entries stay 0, which is also a valid slot index, so callers should read only the
     * first countSlotsByKind(kind) entries; capacity must be at least that count.
     */
    public static int[] listSlotsByKind(int kind, int capacity) {
        int[] indexes = new int[capacity];
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            switch (kind) {
                case 0:
                    if (slots[i][0] == 0 && slots[i][1] <= 5) {
                        indexes[count] = i;
                        count++;
                    }
                    break;
                case 1:
                    if (slots[i][0] == 0 && slots[i][1] > 5) {
                        indexes[count] = i;
                        count++;
                    }
                    break;
            }
        }
        return indexes;
    }

    static void addGold(int amount) {
        gold += amount;
    }

    /**
     * Does not check the balance, so gold can go below zero unless the caller checks hasGold
     * first.
     */
    static void spendGold(int amount) {
        gold -= amount;
    }

    static boolean hasGold(int amount) {
        if (gold >= amount) return true;
        return false;
    }

    public static int getUpgradeLevel() {
        return upgradeLevel;
    }

    public static void raiseUpgradeLevel() {
        upgradeLevel++;
    }

    /**
     * Reduces to lvl*500: level 1 costs 500 and level 3 costs 1500.
     */
    static int upgradeCost(int lvl) {
        return (lvl - 1) * 500 + 500;
    }

    /**
     * playerIndex is ignored; these accessors always read index 0.
     */
    public static int getHp(int playerIndex) {
        return hp[0];
    }

    static int getExp(int playerIndex) {
        return exp[0];
    }

    static int getLevel(int playerIndex) {
        return level[0];
    }

    /**
     * Clamps to maxHp(0), so healing 100 at 40 of 50 leaves 50.
     */
    static void healHp(int playerIndex, int amount) {
        hp[0] += amount;
        if (hp[0] > maxHp(0)) {
            hp[0] = maxHp(0);
        }
    }

    static void damageHp(int playerIndex, int amount) {
        hp[0] -= amount;
        if (hp[0] < 0) {
            hp[0] = 0;
        }
    }

    static int getMp(int playerIndex) {
        return mp[0];
    }

    static void restoreMp(int playerIndex, int amount) {
        mp[0] = mp[0] + amount;
        if (mp[0] > maxMp(0)) {
            mp[0] = maxMp(0);
        }
    }

    /**
     * No mp is spent while PurchaseScreen.rewardUnlocked is set; otherwise a cost larger than the
     * current mp is ignored without signal.
     */
    static void spendMp(int playerIndex, int amount) {
        if (PurchaseScreen.rewardUnlocked) return;
        if (mp[0] >= amount) {
            mp[0] -= amount;
        }
    }

    /**
     * Level 1 needs 1*70+30 = 100 experience and level 2 needs 4*70+30 = 310.
     */
    static int expNeeded(int playerIndex) {
        return (level[playerIndex] * level[playerIndex]) * 70 + 30;
    }

    // levels up repeatedly while the experience covers the next requirement
    private static void checkLevelUp(int playerIndex) {
        // With 350 experience at level 1: 350-100 leaves 250 at level 2, which is below 310, so
        // the recursion stops after one level.
        if (exp[playerIndex] >= expNeeded(playerIndex)) {
            exp[playerIndex] = exp[playerIndex] - expNeeded(playerIndex);
            level[playerIndex]++;
            hp[playerIndex] = maxHp(playerIndex);
            mp[playerIndex] = maxMp(playerIndex);
            // Actor 39 is flagged and placed on actor 0, the player, as part of the level-up
            // cutscene.
            Game.actors[39].flags[3] = true;
            Game.actors[39].posX = Game.actors[0].posX;
            Game.actors[39].posY = Game.actors[0].posY;
            GameScreen.cutscene = true;
            GameScreen.inCutscene = true;
            GameScreen.resetKeys(25);
            // Each further level repeats the refill and cutscene setup.
            checkLevelUp(playerIndex);
        }
    }

    /**
     * Level times 50 plus the hp bonus, so level 1 with no bonus gives 50; other indexes get only
     * their bonus.
     */
    static int maxHp(int playerIndex) {
        int hpCap = 0;
        switch (playerIndex) {
            case 0:
                hpCap = level[playerIndex] * 50;
                break;
        }
        return hpCap + bonuses[playerIndex][0];
    }

    /**
     * Level 1 gives (1+1)*5+15 = 25 before the mp bonus.
     */
    static int maxMp(int playerIndex) {
        int mpCap = 0;
        switch (playerIndex) {
            case 0:
                mpCap = (level[playerIndex] + 1) * 5 + 15;
                break;
        }
        return mpCap + bonuses[playerIndex][1];
    }

    static int attackPower(int playerIndex) {
        int atk = 0;
        switch (playerIndex) {
            case 0:
                atk = level[playerIndex] * 6 + 9;
                break;
        }
        // Level 1 with upgrade level 1 gives 6+9+20 = 35. Each upgrade level adds about 5% to the
        // compounded part.
        return atk + compoundValue(20, upgradeLevel) + bonuses[playerIndex][2];
    }

    /**
     * The dodge rate doubles as the critical chance: a draw at or below it doubles attack and sets
     * criticalHit.
     */
    static int computeHit(int playerIndex) {
        int atk = attackPower(0);
        if (Rng.nextInt(100) <= getDodgeRate(0)) {
            atk *= 2;
            GameScreen.criticalHit = true;
        } else {
            atk *= 1;
        }
        return atk;
    }

    /**
     * Always uses level[0] and bonuses[0], whatever playerIndex is passed in.
     */
    static int defensePower(int playerIndex) {
        // Level times 5 plus the equipped cloak's column 7 value and bonus column 3; for example
        // level 2 with item 7 equipped gives 10+20 = 30.
        int index = 0;
        int def = 0;
        switch (index) {
            case 0:
                def = level[index] * 5;
                break;
        }

        // find the slot of the equipped cloak
        int cloakSlot = -1;
        // Only a slot with an equipment id and equip state 2 counts; the first one found is used.
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i][1] > 5) && (slots[i][3] == 2)) {
                cloakSlot = i;
                break;
            }
        }
        int cloakBonus = (cloakSlot == -1) ? 0 : itemTable[slots[cloakSlot][1]][7];
        int total = def + cloakBonus;
        return total + bonuses[0][3];
    }

    /**
     * Level times 2 plus the dodge bonus, capped at 100; level 10 with no bonus gives 20.
     */
    static int getDodgeRate(int playerIndex) {
        int dodge = 0;
        switch (playerIndex) {
            case 0:
                dodge = level[playerIndex] << 1;
                break;
        }
        if ((dodge += bonuses[playerIndex][4]) > 100) dodge = 100;
        return dodge;
    }

    /**
     * Level 2 gives 10*(4+10)+260 = 400; the flag is not read.
     */
    static int enemyHealth(int lvl, boolean flag) {
        return (10 * ((lvl * lvl) + (lvl * 5))) + 260;
    }

    /**
     * Level 3 gives 18; the flag is not read.
     */
    static int enemyAttack(int lvl, boolean flag) {
        return (2 * (lvl * lvl));
    }

    /**
     * Zero unless flag is set, in which case level 2 gives 36.
     */
    static int enemyDefense(int lvl, boolean flag) {
        int bonus = 0;
        if (flag) {
            bonus = (30 + (lvl * 3));
        }
        return bonus;
    }

    /**
     * Level 3 normally yields 12+9 = 21; with flag set it yields 100+450 = 550.
     */
    static void gainExperience(int lvl, boolean flag) {
        int expGain = (12 + (lvl * lvl));
        if (flag == true) {
            expGain = (100 + (150 * lvl));
        }
        addExperience(expGain);
    }

    /**
     * Always credits player 0 and checks for a level-up right away.
     */
    static void addExperience(int gained) {
        int playerIndex = 0;
        exp[playerIndex] += gained;
        checkLevelUp(playerIndex);
    }

    /**
     * Negative ids return -1; the buy price is column 2, so id 3 costs 40 while getItemSellPrice
     * returns 20.
     */
    public static int getItemBuyPrice(int id) {
        if (id < 0) return -1;
        return itemTable[id][2];
    }

    public static int getItemSellPrice(int id) {
        if (id < 0) return -1;
        return itemTable[id][1];
    }

    /**
     * Adds 5% plus 1 per step, with integer division: (20,2) gives 20+1+1 = 22 and (20,3) gives
     * 22+1+1 = 24. Negative bases yield 0, and times of 1 or less returns base unchanged.
     */
    static int compoundValue(int base, int times) {
        if (base < 0) return 0;
        base = Math.abs(base);
        if (times > 1) {
            int value = compoundValue(base, times - 1);
            return (value + ((value * 5) / 100 + 1));
        } else {
            return base;
        }
    }

    /**
     * Builds the item name, an optional level label, then the description for type 0 or the sell
     * price for any other type.
     */
    static String describeItem(int id, int qty, int type) {
        if (id < 0) {
            return "无可用物品。";
        }

        StringBuffer sb = new StringBuffer();

        sb.append(new StringBuffer(String.valueOf(itemTexts[(id << 1)])).append("：").toString());

        // qty is shown as a level label here, not a count; 0 or below omits it.
        if (qty > 0) {
            sb.append(new StringBuffer("等级").append(qty).append(" ，").toString());
        }

        if (type == 0) { // 正常
            sb.append(new StringBuffer(String.valueOf(getItemDescription(id))).toString());
        } else { // 出售
            sb.append(new StringBuffer("出售价格：").append(getItemSellPrice(id)).append(" 。").toString());
        }
        return sb.toString();
    }
}
