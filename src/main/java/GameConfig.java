/** Fixed settings of this build. */
final class GameConfig {
	/**
	 * Asked only once the last level is passed: true sends the game to the ending text
	 * (state 23), false straight back to the main menu. This build has the ending.
	 */
	static boolean hasEnding() {
		return true;
	}
}
