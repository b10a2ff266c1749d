package be.landavik.advm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import android.graphics.Bitmap;

import org.junit.Test;

import server.FileServer;

/**
 * The start example (README): does the host's part and launches the app. -Dpkg=FILE puts that
 * package on the emulated storage as the package in use; -Dserve=DIR serves DIR with the server
 * stand-in for downloads. It lets the game run, touches the screen and writes
 * target/screen.png.
 */
public class StartApp extends AppTest {
	@Test
	public void run() throws Exception {
		String pkg = System.getProperty("pkg", "");
		String serve = System.getProperty("serve", "");
		FileServer server = serve.isEmpty() ? null : new FileServer(new File(serve), 18080);
		if (!pkg.isEmpty()) {
			File file = new File(pkg);
			Files.copy(file.toPath(), new File(pkgDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			writeSaveFiles(file.getName().replaceFirst("\\.pkg$", ""));
		}
		launch();
		long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
		waitFor(() -> advmActivity.inputWait || activity.isFinishing() || System.currentTimeMillis() > end);
		if (!activity.isFinishing()) tap();
		waitFor(() -> activity.isFinishing() || System.currentTimeMillis() > end + 1000);
		Bitmap screen = screen();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
		if (server != null) server.stop();
	}
}
