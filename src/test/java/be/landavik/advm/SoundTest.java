/*
 * Tests BGM and SE playback through Robolectric's ShadowMediaPlayer. Each sound is packed as x.ogg
 * in the test package, and the players in engine().mediaPlayers are checked for looping, state,
 * volume and data source. describeSounds runs before each test so a file descriptor source is
 * named by its offset, and assertFromPackage compares that name with where the OGG bytes sit in
 * test.pkg.
 */
package be.landavik.advm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends AppTest {
	static final int POP = Script.POP;

	@Before
	public void describeSounds() {
		// A descriptor's data source is named by its offset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
		// Every source gets a 100000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new MediaInfo(100000, 0));
	}

	void startWithSound(Script s) throws Exception {
		// The data starts with "OggS", the bytes assertFromPackage searches for.
		start(s, "x.ogg", "OggS".getBytes());
	}

	MediaPlayer player(int n) {
		return engine().mediaPlayers[n];
	}

	/** Player n plays x.ogg's data straight from the package file. */
	void assertFromPackage(int n) throws Exception {
		// ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset into the file.
		String pkg = new String(Files.readAllBytes(new File(pkgDir, "test.pkg").toPath()), "ISO-8859-1");
		assertEquals(DataSource.toDataSource("" + pkg.indexOf("OggS")), shadowOf(player(n)).getDataSource());
	}

	@Test
	public void bgmPlaysOnceOrLoopedAndStops() throws Exception {
		// Call 4 loads x as BGM 0, and call 5 in form 1 plays it once. After the tap, call 5 in
		// form 0 plays it looped and call 6 stops it.
		startWithSound(new Script().num(0).str("x").sys(4).num(0).num(0).sys(5, 1).sys(16)
				.num(0).sys(5).sys(6).op(Script.EXIT));
		waitForInput();
		assertFromPackage(0);
		assertTrue(player(0).isPlaying());
		assertFalse(player(0).isLooping());
		tap();
		waitForEnd();
		assertTrue(player(0).isLooping());
		assertEquals(State.STOPPED, shadowOf(player(0)).getState());
	}

	@Test
	public void seZeroAndOnePlayOnPlayersOneAndTwoAndTwoIsAnError() throws Exception {
		// SE 0 and 1 load into players 1 and 2. Register 0 reads SE 0 playing, register 1 reads it
		// stopped after call 9 in form 1 with 0, register 2 reads SE 1 playing, and register 3
		// reads it stopped after call 9 in form 0. Loading SE 2 raises the error.
		startWithSound(new Script().num(0).str("x").sys(7).num(1).str("x").sys(7)
				.num(0).num(1).sys(8, 1).num(1).sys(8)
				.num(0).num(0).call(108).op(23, POP)
				.num(0).sys(9, 1)
				.num(1).num(0).call(108).op(23, POP)
				.num(2).num(1).call(108).op(23, POP)
				.sys(9)
				.num(3).num(1).call(108).op(23, POP)
				.num(2).str("x").sys(7).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("no=2 file name=x"));
		assertFromPackage(1);
		assertFromPackage(2);
		assertTrue(player(1).isLooping());
		assertFalse(player(2).isLooping());
		assertArrayEquals(new short[] {1, 0, 1, 0}, Arrays.copyOf(vm().vm_regs, 4));
		ok(d);
		waitForEnd();
	}

	@Test
	public void volumeIsReadAndSetAndLoadsUseIt() throws Exception {
		// Volume 1 starts at 50, and setting it to 40 with call 36 returns 50. A later read gives
		// 40 and volume 3 reads 0. SE 0, loaded afterwards, plays at 40 / 100 = 0.4.
		startWithSound(new Script().num(0).num(1).call(35).op(23, POP)
				.num(1).num(1).num(40).call(36).op(23, POP)
				.num(2).num(1).call(35).op(23, POP)
				.num(3).num(3).call(35).op(23, POP)
				.num(0).str("x").sys(7).op(Script.EXIT));
		waitForEnd();
		assertArrayEquals(new short[] {50, 50, 40, 0}, Arrays.copyOf(vm().vm_regs, 4));
		assertEquals(0.4f, shadowOf(player(1)).getLeftVolume(), 0.001f);
	}

	@Test
	public void soundMissingFromPackageAndAssetsIsAnError() throws Exception {
		// y is in neither the package nor the assets, so loading it as BGM 0 raises the error
		// dialog.
		startWithSound(new Script().num(0).str("y").sys(4).op(Script.EXIT));
		AlertDialog d = dialog();
		assertTrue(message(d).contains("no=0 file name=y"));
		ok(d);
		waitForEnd();
	}
}
