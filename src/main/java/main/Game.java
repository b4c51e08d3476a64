package main;

/**
 * The holder between Settings and the classes that drive a level (Camera, ScreenFlow): the per-level
 * sprite set-up and the effect slots that Camera clears.
 */
public class Game extends Settings {
	/**
	 * An empty array, so a loop over the slots does nothing until slots are created.
	 */
	static Effect[] effects = new Effect[0];

	/** Camera overrides this with the one-shot level set-up of the units and sprites. */
	public void setUpLevel() {
	}

	/**
	 * Binds the sprite sheets just loaded to their animations, builds the object table of the
	 * current level, then places its sprites.
	 */
	public void initSprites() {
		// The sheets are bound before the table and the set-up run, because setUpLevel places
		// sprites that use them.
		for (int i = 0; i < animations.length; i++) animations[i].loadImage();
		ScriptEngine.buildScriptTable();
		setUpLevel();
	}

	/** An effect slot that follows an actor. */
	static final class Effect {
		Actor target;

		void reset() {
			target = null;
		}
	}
}
