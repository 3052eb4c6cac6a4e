import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside promo service ("more games" page of state 22); it is not rebuilt.
 * It shows a blank page that any key leaves (Game then loads the main menu), and never lets
 * the main menu's promo badge show.
 */
final class Painter {
	/** Entering state 22 with its title text; nothing to prepare. */
	static void begin(String title, int mode) {
	}

	/** Gets the action of the keys pressed this frame (0 for none); true hands control back. */
	static boolean handleAction(int action) {
		return action != 0;
	}

	/** Paints the page into Game's 320x240 buffer. */
	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
	}

	/** Whether the blinking promo badge may be drawn; there is no promo. */
	static boolean canDraw(Graphics g, Image img, int a, int b, int c) {
		return false;
	}
}
