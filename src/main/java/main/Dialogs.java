package main;

/**
 * Dialog text for GameScreen.showDialog. Each entry is one dialog; each String is one text box.
 * The speaker before the full-width colon picks the portrait (GameScreen.loadHeadImage).
 */
public final class Dialogs {

    /** Type 0 dialogs, indexed by dialog id. */
    static String[][] lines = {
        {"服部半藏：焱，交出卍魔刃，饶你不死！", "焱：我早已金盆洗手，请回吧。", "服部半藏：那就让我看看你还剩几分本事！"},
        {"服部半藏：好身手，今日暂且放你一马。", "焱：回去告诉你的主子，别再来烦我。"},
        {"官兵：奉曹公公之命，你的娘子我们带走了！", "焱：小蝶！你们把她带到哪里去了？", "官兵：想要人，就拿卍魔刃来换！"},
        {"村长：年轻人，前面的路不太平。", "村长：官兵押着小蝶往前面去了，多加小心。"},
        {"背儿衰：客官，要买点什么吗？"},
        {"焱：……"},
        {"焱：这里就是曹公公的别院？", "焱：小蝶，等着我！"},
        {"守将：想过此关，先问问我手中的兵器！"},
        {"焱：终于到了京城，曹公公就在前面。"},
        {"曹公公：哼，焱，你果然来了。", "焱：曹公公，把小蝶还给我！"},
        {"曹公公：半藏，给咱家杀了他！", "服部半藏：遵命。"},
        {"焱：今天就做个了断吧！"},
        {"服部半藏：我……输了……", "焱：曹公公，你还有什么话说？"},
        {"曹公公：饶命！宝刃还你，人也还你！", "焱：你害苦了多少百姓，纳命来！"},
        {"服部半藏：主子已死，我也该走了。"},
        {"小蝶：焱！", "焱：小蝶，我们回家吧。"},
        {"服部半藏：看来要拿出真本事了！"},
        {"焱：好高的山崖，只能往上走了。"},
        {"焱：这家伙挡住了去路！"},
        {"焱：这片水泽阴森森的，得小心。"},
        {"焱：火光冲天，这里是敌人的老巢吗？"},
        {"焱：小蝶，我一定会把你救回来！"}
    };

    /** Type 3 (tips and notices) dialogs, indexed by dialog id. */
    private static String[][] tips = {
        {"追赶掳走小蝶的官兵，向右前进。"},
        {"获得暗器！按0键投掷暗器。"},
        {"在灵石旁连续按5键，可以恢复气血和体力。"},
        {"到达存档点，失误后会从这里重新开始。"},
        {"遇到很长的悬崖时，等待一会“专机”的到来。"},
        {"方向键移动，2键跳跃，5键攻击。", "7键后闪，9键瞬移，*键使用技能。"},
        {"小心它射出的暗器，找准机会反击！"},
        {"贴着墙壁可以攀附，按上下键攀爬。"},
        {"强敌出现！留意从空中落下的攻击。"},
        {"水中暗流涌动，小心脚下。"}
    };

    /** Type 1 dialogs; no caller uses them, so they share the type 0 text. */
    static String[] npcLines(int id) {
        // This shares the type 0 array, so valid ids are the same: 0 to 21. A larger id throws
        // ArrayIndexOutOfBoundsException.
        return lines[id];
    }

    /** Type 2 dialogs; no caller uses them, so they share the type 0 text. */
    static String[] taskLines(int id) {
        return lines[id];
    }

    /**
     * Tip ids run 0 to 9; any other id throws ArrayIndexOutOfBoundsException.
     */
    static String[] tipLines(int id) {
        return tips[id];
    }
}
