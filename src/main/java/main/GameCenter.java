package main;

/**
 * Hands the player to the game centre: the platform opens the address the JAD names in
 * GameCenter-Url.
 */
public final class GameCenter {
    static void launch() {
        // Failures are swallowed, so the game keeps running. This covers a missing GameCenter-Url
        // and a request the platform refuses.
        try {
            cMIDlet.midlet.platformRequest(cMIDlet.midlet.getAppProperty("GameCenter-Url"));
        } catch (Exception e) {
        }
    }
}
