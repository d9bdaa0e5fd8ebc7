package veltevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Job 1, in a JVM of its own, so the record stores start empty.
 */
public class LicenseNoticeTest {
	@Test
	public void noticeShowsUntilDismissedAndNotOnLaterStarts() throws Exception {
		final Displayable notice = Emulator.launch();
		assertEquals("Veltevio License", ((Alert) notice).getTitle());

		Emulator.dispatch(Alert.DISMISS_COMMAND);
		Emulator.waitFor(() -> Emulator.current() instanceof GameScreen);

		assertTrue(Emulator.launch() instanceof GameScreen);
	}
}
