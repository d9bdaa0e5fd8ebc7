/*
 * Entry point. On a launch before the license is accepted, it shows a license alert; dismissing it
 * records acceptance and re-enters startApp. Once licensed, it creates the game screen once and
 * shows it. pauseApp pauses the game, and destroyApp lets the game screen shut down and save
 * before notifyDestroyed.
 */
package veltevio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class VeltevioMIDlet extends MIDlet {
	private GameScreen gameCanvas;

	protected final void startApp() {
		final Display display = Display.getDisplay(this);
		final LicenseStore store = new LicenseStore();

		if (!store.isLicensed()) {
			final Alert alert = new Alert(
				"Veltevio License",
				"Veltevio, Copyright (C) 2006 Sam Example\n"
				+ "Veltevio comes with ABSOLUTELY NO WARRANTY. This is free software, and you are welcome to redistribute it under certain conditions; for details see 'COPYING' in your distribution.",
				null, AlertType.INFO);
			// FOREVER keeps the alert up until the user acts.
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(new CommandListener() {
				private final VeltevioMIDlet midlet;
				private final LicenseStore licenseStore;

				{
					midlet = VeltevioMIDlet.this;
					licenseStore = store;
				}

				public final void commandAction(Command c, Displayable d) {
					// Accepting re-runs startApp, which now takes the licensed branch; any other
					// command ends the app.
					if (c == Alert.DISMISS_COMMAND) {
						licenseStore.markLicensed();
						midlet.startApp();
					}
					else {
						try {
							midlet.destroyApp(true);
						}
						catch (MIDletStateChangeException ex) {
							ex.printStackTrace();
						}
					}
				}
			});

			display.setCurrent(alert);
		}
		else {
			// Kept across startApp calls, so resuming after a pause shows the same game.
			if (gameCanvas == null) {
				gameCanvas = new GameScreen(this);
			}

			display.setCurrent(gameCanvas);
		}
	}

	protected final void pauseApp() {
		if (gameCanvas != null) {
			// The game is paused before the platform is told the MIDlet is paused.
			gameCanvas.pauseGame();
		}
		notifyPaused();
	}

	protected final void destroyApp(boolean unconditional)
		throws MIDletStateChangeException {
		if (gameCanvas != null) {
			gameCanvas.shutdown();
		}
		notifyDestroyed();
	}
}
