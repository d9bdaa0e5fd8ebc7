/*
 * Shows an information screen on a black background. At the top are centred values from the app
 * descriptor, then a separator line, then runtime total and free memory, then a few system
 * properties prefixed with "microedition.". A Back command is added whenever the canvas is shown,
 * and any command returns the display to the game screen passed in. Layout uses the game screen's
 * width and height and its midlet, not this canvas's own.
 */
package veltevio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class AboutCanvas
	extends Canvas
	implements CommandListener
{
	private final GameScreen gameScreen;

	public AboutCanvas(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
	}

	protected final void showNotify() {
		// Installed in showNotify rather than the constructor; commandAction does not check which
		// command fired, so any command goes back.
		addCommand(new Command("Back", Command.BACK, /*Priority*/1));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		Display.getDisplay(gameScreen.midlet).setCurrent(gameScreen);
	}

	/**
	 * A missing property draws nothing, but its line is still used, because the caller moves y
	 * forward regardless.
	 */
	private void drawAppProperty(final String key, Graphics graphics, int x, int y) {
		final String value = gameScreen.midlet.getAppProperty(key);
		if (value != null) {
			graphics.drawString(value, x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawSystemProperty(
		final String key, Graphics graphics, int y) {
		// The prefix turns a short key like "locale" into "microedition.locale"; null or empty
		// values are skipped.
		final String value = System.getProperty("microedition." + key);
		if (value != null && value.length() > 0) {
			graphics.drawString(key + ": " + value, 0, y,
								Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void paint(Graphics graphics) {
		/* Draw background */
		int width = gameScreen.getWidth();
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, width, gameScreen.getHeight());

		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		int lineHeight = font.getHeight();

		graphics.setColor(0x00ffffff);
		graphics.setFont(font);
		int y = 0;

		drawAppProperty("MIDlet-Name", graphics, width >> 1, y);
		drawAppProperty("MIDlet-Version", graphics, width >> 1, y +=
						lineHeight);
		drawAppProperty("MIDlet-Vendor", graphics, width >> 1, y +=
						lineHeight);
		// Shifting by one doubles the step, leaving a blank line between vendor and info URL.
		drawAppProperty("MIDlet-Info-URL", graphics, width >> 1, y +=
						lineHeight << 1);

		// Java evaluates arguments left to right, so y is advanced before the last argument reads
		// it, giving a horizontal line. For example, with a line height of 12 the URL sits at y=48
		// and the line at y=72.
		graphics.drawLine(0, y += lineHeight << 1, width, y);

		Runtime runtime = Runtime.getRuntime();
		graphics.drawString("Total: " + runtime.totalMemory(),
							0, y += lineHeight, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("Free: " + runtime.freeMemory(),
							0, y += lineHeight, Graphics.LEFT | Graphics.TOP);

		drawSystemProperty("configuration", graphics, y += lineHeight);
		drawSystemProperty("profiles", graphics, y += lineHeight);
		drawSystemProperty("platform", graphics, y += lineHeight);
		drawSystemProperty("locale", graphics, y += lineHeight);
		drawSystemProperty("jtwi.version", graphics, y += lineHeight);
	}
}
