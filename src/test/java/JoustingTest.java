/*
 * End-to-end tests that play Jousting through the Phone helpers, which run it under
 * MicroEmulator's headless runner with an in-memory record store (record 1 options, record 2
 * progress). Most tests start the game anew, skip the splash, pick main-menu items by index and
 * read the game's private fields by reflection through get. Joust tests wait on roundTimer frames
 * and leave with an exit key so the main menu is back for the next step.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test a job, each through the entry point a player uses. */
public class JoustingTest extends Phone {

	@Test
	public void splashGivesWayToTheMainMenuAfterItsDelay() throws Exception {
		start();
		// Right after start the game reports screen 4 and shows a GameScreen; after 2.5 s it must
		// still be one, and waitForMenu then allows up to 30 s for the menu to take over.
		assertEquals(4, (int) get("screen"));
		Thread.sleep(2500);
		assertTrue(current() instanceof GameScreen);
		List menu = waitForMenu();
		// These indexes are the ones the other tests pass to select: 0 single match, 1 tournament,
		// 2 watch, 3 statistics, 4 help, 5 options, 6 about, 7 exit.
		String[] items = { "Single match", "Tournament", "Watch", "Statistics", "Help", "Options", "About", "Exit" };
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
	}

	@Test
	public void startsWhenThePhoneHandsOverItsFilesInPieces() throws Exception {
		// A phone's resource stream may fill a read only in part. This loader defines the game's
		// own classes (the default package) anew and hands them their files 64 bytes at a time.
		ClassLoader phone = new ClassLoader(Jousting.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					// A name with no dot is a default-package class; defining it here from the
					// parent's class file makes this loader its own, so its getResourceAsStream
					// calls come through the override below, while library classes are left to the
					// parent.
					if (c == null && !name.contains(".")) {
						try {
							// Any failure to find or read the class file is rethrown as
							// ClassNotFoundException.
							byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read returns at most 64 bytes, so a loader that expects one read to
						// fill its buffer gets only part of a file.
						return super.read(b, off, Math.min(len, 64));
					}
				};
			}
		};
		// This Jousting is a different class from the one Phone knows, so Phone.game and get don't
		// reach it and the test watches its own Display.
		MIDlet started = launch(phone.loadClass("Jousting"));
		try {
			Display display = Display.getDisplay(started);
			waitFor("the main menu", () -> display.getCurrent() instanceof List
					&& "Jousting".equals(display.getCurrent().getTitle()));
		} finally {
			// Destroyed in finally so a failed wait doesn't leave this MIDlet running under the
			// next test.
			MIDletBridge.getMIDletAccess(started).destroyApp(true);
		}
	}

	@Test
	public void mainMenuKeepsItsCursor() throws Exception {
		start();
		menu();
		select(3);
		command("Back");
		// Back from Statistics (item 3) must find the menu with item 3 still selected.
		assertEquals(3, waitForMenu().getSelectedIndex());
	}

	@Test
	public void singleMatchPlaysARoundToItsHitAndEndReturnsToTheMenu() throws Exception {
		start();
		menu();
		select(0);
		// A shift of 1 puts the player's lance past the rival's shield and the shield beside the
		// rival's lance, so both lances hit.
		int[] aims = takeTheRivalsLance(1);
		waitFor("the hit", () -> roundTimer() > 50);
		int[] scores = get("scores");
		// each lance that meets no shield takes 3 less its aim from 10
		assertEquals(7 + aims[0], scores[0]);
		assertEquals(7 + aims[1], scores[1]);
		leave(-11);
	}

	@Test
	public void tournamentDrawsFourOpponentsAndIsSavedWhenLeft() throws Exception {
		start();
		menu();
		select(1);
		assertTrue(current() instanceof GameScreen);
		// the round's own thread starts the tournament and saves it
		waitFor("the first frame", () -> roundTimer() > 0);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(2)));
		// The saved progress starts with the '!' marker and the four opponent indexes.
		assertEquals('!', saved.readByte());
		boolean[] drawn = new boolean[9];
		for (int i = 0; i < 4; i++) {
			int opponent = saved.readInt();
			// An index of 9 or more fails on the array, and a repeat fails here, so the four are
			// distinct and lie in 0 to 8.
			assertFalse(drawn[opponent]);
			drawn[opponent] = true;
		}
		waitFor("the first round's hit", () -> roundTimer() > 50);
		leave(-6);
		saved = new DataInputStream(new ByteArrayInputStream(record(2)));
		// Skips the marker, the four opponent ints and two more ints to reach the rounds played.
		saved.skipBytes(1 + 16 + 8);
		assertEquals("rounds played", 1, saved.readInt());
		// With a tournament saved in progress, Tournament shows a Continue/New list rather than a
		// joust.
		select(1);
		assertEquals("Tournament", current().getTitle());
		assertEquals("Continue", ((List) current()).getString(0));
		assertEquals("New tournament", ((List) current()).getString(1));
	}

	@Test
	public void computerModeIgnoresAimAndGuardKeys() throws Exception {
		start();
		menu();
		select(2);
		waitFor("the first frame", () -> roundTimer() > 0);
		int aim = get("playerAim");
		int side = get("playerSide");
		// In Watch (item 2) an off-by-one shield key, 0, an off-by-one lance key and # must leave
		// aim, side and pause as they were.
		key(SHIELD_KEYS[(aim + 1) % 3], Canvas.KEY_NUM0, LANCE_KEYS[(side + 1) % 3], Canvas.KEY_POUND);
		assertEquals(aim, (int) get("playerAim"));
		assertEquals(side, (int) get("playerSide"));
		assertFalse(get("paused"));
		leave(-7);
	}

	@Test
	public void statisticsShowTheSavedRecordAndBothCommandsGoBack() throws Exception {
		// Progress stats 2 and 7 sit in the fifth and sixth stat ints, and 123 is the banked
		// score.
		start(new byte[] { 0 }, progress('!', new int[] { 0, 0, 0, 0, 2, 7 }, 123));
		menu();
		select(3);
		Form form = (Form) current();
		assertEquals("Statistics", form.getTitle());
		assertEquals("Score: 123\nTournaments won: 2\nMatches won: 7\n", ((StringItem) form.get(0)).getText());
		command("Back");
		waitForMenu();
		select(3);
		// The Menu command reaches the main menu just as Back does.
		command("Menu");
		waitForMenu();
	}

	@Test
	public void helpAndAboutShowTheirAlerts() throws Exception {
		start();
		menu();
		select(4);
		assertEquals("Help", current().getTitle());
		assertTrue(((Alert) current()).getString().contains("#: pause"));
		// Each alert is closed with its dismiss command before the next item is chosen.
		dismiss();
		select(6);
		assertEquals("About", current().getTitle());
		dismiss();
		waitForMenu();
	}

	@Test
	public void optionsAreSavedInvertedAndReadBackOnANewStart() throws Exception {
		start();
		menu();
		select(5);
		List options = (List) current();
		assertEquals("Options", options.getTitle());
		boolean[] on = new boolean[3];
		options.getSelectedFlags(on);
		// start() with no records leaves record 1 missing.
		assertArrayEquals("a missing record turns every option on", new boolean[] { true, true, true }, on);
		options.setSelectedIndex(0, false);
		command("Back");
		waitForMenu();
		// Option 0 off is stored as 1 and the others, on, as 0: one inverted byte per option.
		assertArrayEquals(new byte[] { 1, 0, 0 }, record(1));
		// With option 0 off the light level is 0, and after a restart it is 0 again over the 100
		// written below, so record 1 is read and applied on start.
		assertEquals(0, DeviceControl.lightLevel);
		DeviceControl.lightLevel = 100;
		restart();
		assertEquals(0, DeviceControl.lightLevel);
		menu();
		select(5);
		((List) current()).getSelectedFlags(on);
		assertArrayEquals(new boolean[] { false, true, true }, on);
	}

	@Test
	public void hashPausesAndResumesTheJoust() throws Exception {
		start();
		menu();
		select(0);
		waitFor("the ride", () -> roundTimer() > 8);
		key(Canvas.KEY_POUND);
		int frame = roundTimer();
		Thread.sleep(400);
		// While paused, roundTimer must not move for 400 ms.
		assertEquals(frame, roundTimer());
		key(Canvas.KEY_POUND);
		waitFor("the frames again", () -> roundTimer() > frame);
		leave(-6);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		menu();
		select(7);
		// After Exit the emulator's current MIDlet is no longer a Jousting.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Jousting);
	}

	@Test
	public void aHitPlaysItsSoundOnlyWhileSoundIsOn() throws Exception {
		// Third option byte 1 means sound off.
		start(new byte[] { 0, 0, 1 });
		Sound[] sounds = get("sounds");
		for (Sound s : sounds) {
			assertTrue(s != null);
		}
		// State 1 is stopped: the start sound was never played.
		assertEquals("no start sound with sound off", 1, sounds[0].getState());
		menu();
		select(5);
		((List) current()).setSelectedIndex(2, true);
		command("Back");
		waitForMenu();
		select(0);
		// the player's lance meets the rival's shield, so only the player is hit
		takeTheRivalsLance(0);
		waitFor("the hit", () -> Phone.<int[]>get("scores")[0] < 10);
		// State 0 means play was called on the hit sound.
		assertEquals(0, sounds[3].getState());
		leave(-11);
	}
}
