/** Optional features of this build. */
final class Features {
	/**
	 * The main menu's promo entry (text 297, leading to state 22). Off, as in the 400x240
	 * version; the main menu then hides item 297.
	 */
	static boolean isEnabled() {
		return false;
	}
}
