/*
 * Launches the app through AppTest and checks two starts: a fresh start that writes the save files
 * and shows the start script's text, and a failing start whose alert ends the activity on OK.
 */
package be.landavik.advm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;

import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void firstStartCreatesSaveFilesAndShowsTheStartScript() {
		launch();
		waitForInput();
		assertTrue(new File(dataDir, "sys.dat").isFile());
		assertTrue(new File(dataDir, "kidoku.dat").isFile());
		for (int i = 0; i < 10; i++) assertTrue(new File(dataDir, "user" + i + ".dat").isFile());
		assertEquals("s_start", vm().vm_name);
		// The line of text stands in the text window (40,360 560x100) of the active layer.
		assertTrue(lit(screen(), 40, 360, 560, 30) > 100);
		assertEquals(0, lit(screen(), 0, 0, 640, 300));
		tap();
		waitForEnd();
	}

	@Test
	public void failedStartShowsTheAlertAndItsOkEndsTheApp() {
		char[] kinsoku = advmActivity.noLineStartChars;
		// With the line-start table cleared, launch is expected to fail into the start_error
		// alert.
		advmActivity.noLineStartChars = null;
		try {
			launch();
		} finally {
			// Restored in finally so later tests get the table back even if launch throws.
			advmActivity.noLineStartChars = kinsoku;
		}
		// Idling the main looper lets the posted dialog appear before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(jp.co.fandc.dragonsraid_trial.R.string.start_error), message(d));
		ok(d);
		assertTrue(activity.isFinishing());
	}
}
