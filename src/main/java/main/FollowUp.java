package main;

/**
 * The screen-flow state that GameScreen reaches unqualified: frame counter, menu cursor, the
 * state to return to, and the loop's pause flags.
 */
public class FollowUp extends Game {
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
	/** Set by pauseGame: runLoop stops repainting until resumeGame. */
	static boolean halted;
	static boolean skipDelay;
}
