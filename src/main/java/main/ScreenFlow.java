package main;

/**
 * The screen-flow state that GameScreen reaches unqualified: frame counter, menu cursor, the
 * state to return to, and the loop's frame-pacing flag.
 */
public class ScreenFlow extends Game {
	/**
	 * All fields are static, so one copy is shared by every instance and keeps its value across
	 * screens.
	 */
	static int tick;
	static int cursor;
	static int lastState;
	static int returnState;
	static int questFlag;
	static int eventCounter;
	static int targetIndex;
	static Actor activeTarget;
	static boolean backToTitle;
	static boolean firstEntry;
	static boolean darkScreen;
	static boolean skipDelay;
}
