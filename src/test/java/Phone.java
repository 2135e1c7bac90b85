import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.fail;

/** Runs Jousting in MicroEmulator's headless runner in this JVM, with the record store in memory. */
class Phone {

	/**
	 * This is the Jousting that restart last started. It stays null until the first stop boots the
	 * emulator, and launch does not update it.
	 */
	static Jousting game;

	/** Starts Jousting anew on a record store that holds just these records (1 options, 2 progress). */
	static void start(byte[]... records) throws Exception {
		stop();
		try {
			RecordStore.deleteRecordStore("Jousting");
		} catch (RecordStoreNotFoundException e) {
		}
		// Records get ids in the order they are added, starting at 1.
		RecordStore store = RecordStore.openRecordStore("Jousting", true);
		for (byte[] r : records) {
			store.addRecord(r, 0, r.length);
		}
		// The store is closed before the game starts and opens it itself.
		store.closeRecordStore();
		restart();
	}

	/** Ends the running Jousting and starts a new one, the way the emulator's launcher does. */
	static void restart() throws Exception {
		MIDlet launcher = launcher();
		((Launcher) launcher).commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
		// The check excludes the old instance, which can still be current for a moment.
		waitFor("a new Jousting", () -> MIDletBridge.getCurrentMIDlet() instanceof Jousting
				&& MIDletBridge.getCurrentMIDlet() != game);
		game = (Jousting) MIDletBridge.getCurrentMIDlet();
		waitFor("the splash", () -> current() instanceof GameScreen);
	}

	/** Ends the running Jousting and starts this MIDlet class, as the launcher starts one of its entries. */
	static MIDlet launch(Class<?> midlet) throws Exception {
		launcher();
		// startMidlet is not public, so it is reached by reflection. It returns null when the
		// start fails.
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		MIDletContext started = (MIDletContext) start.invoke(MIDletBridge.getMicroEmulator(), midlet, MIDletBridge.getMIDletAccess());
		if (started == null) {
			fail(midlet + " did not start");
		}
		return started.getMIDlet();
	}

	private static MIDlet launcher() throws Exception {
		stop();
		waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof List);
		return MIDletBridge.getCurrentMIDlet();
	}

	private static void stop() throws Exception {
		if (game == null) {
			// This runs the first time only. The system class loader lets the game be cast to this
			// test's Jousting class and read through reflection.
			Headless.main(new String[] { "--appclassloader", "system", "Jousting" });
			Launcher.addMIDletEntry(new MIDletEntry("Jousting", Jousting.class));
			game = (Jousting) MIDletBridge.getCurrentMIDlet();
			menu();
		}
		if (MIDletBridge.getCurrentMIDlet() == game) {
			// A running joust is left through its exit key before destroyApp.
			if (Phone.<Integer>get("screen") == 5) {
				leave(-11);
			}
			MIDletBridge.getMIDletAccess(game).destroyApp(true);
		}
	}

	/** Skips the splash with a key release and returns the main menu. */
	static List menu() throws Exception {
		key(-5);
		return waitForMenu();
	}

	static List waitForMenu() throws Exception {
		waitFor("the main menu", () -> current() instanceof List && "Jousting".equals(current().getTitle()));
		return (List) current();
	}

	/** Chooses an item of the list on show. */
	static void select(int index) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		// setSelectedIndex fires no command, so the selection is sent straight to the game's
		// commandAction.
		game.commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/** Chooses the command with this label on the screen on show. */
	static void command(String label) throws Exception {
		// getCommands is MicroEmulator's own non-public method.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Displayable d = current();
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				settle();
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** Presses and releases keys on the canvas, and returns once the phone has handled them. */
	static void key(int... codes) throws Exception {
		DisplayAccess display = display();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
		}
		settle();
	}

	/** Closes the alert on show. */
	static void dismiss() throws Exception {
		display().commandAction(Alert.DISMISS_COMMAND, current());
		settle();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Returns once the phone has handled what it was sent and shown what it was given. */
	static void settle() throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		// The latch opens only after the events queued ahead of it have been handled.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
		handled.await();
	}

	/** Keys 6, 5, 4 put the shield at 0, 1, 2; keys 9, 8, 7 aim the lance at 0, 1, 2. */
	static final int[] SHIELD_KEYS = { Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM4 };

	static final int[] LANCE_KEYS = { Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM7 };

	/**
	 * Once the rival has made its last pick, puts the shield beside its lance and aims the lance
	 * lanceShift past its shield; returns the rival's aim and the player's.
	 */
	static int[] takeTheRivalsLance(int lanceShift) throws Exception {
		// The rival makes its last pick before frame 44, so its aim and side are final from then
		// on.
		waitFor("the rival's last pick", () -> roundTimer() > 43);
		int rivalAim = get("rivalAim");
		// The result wraps with % 3, so side 2 with a shift of 1 gives lance 0. A shift of 0 aims
		// the lance at the rival's shield.
		int lance = (Phone.<Integer>get("rivalSide") + lanceShift) % 3;
		// Key 0 moves the marker to the lance. Without it the lance digit is ignored.
		key(SHIELD_KEYS[(rivalAim + 1) % 3], Canvas.KEY_NUM0, LANCE_KEYS[lance]);
		return new int[] { rivalAim, lance };
	}

	/** Leaves a joust with an exit key once its loop runs, and returns the main menu. */
	static List leave(int key) throws Exception {
		// Bit 0 of stateFlags is set while the joust loop runs.
		waitFor("the joust", () -> (Phone.<Integer>get("stateFlags") & 1) != 0);
		key(key);
		return waitForMenu();
	}

	static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(String field) {
		try {
			// A missing field fails the test. An int field comes back boxed as Integer.
			Field f = Jousting.class.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int roundTimer() {
		return Phone.<Integer>get("roundTimer");
	}

	static byte[] record(int id) throws Exception {
		// The store must already exist; false means it is not created here.
		RecordStore store = RecordStore.openRecordStore("Jousting", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	/** Record 2 as saveProgress writes it. */
	static byte[] progress(char marker, int[] stats, int bankedScore) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(out);
		os.writeByte(marker);
		for (int i = 0; i < 4; i++) {
			os.writeInt(i);
		}
		for (int s : stats) {
			os.writeInt(s);
		}
		for (int i = 0; i < 4; i++) {
			os.writeInt(0);
		}
		os.writeInt(bankedScore);
		return out.toByteArray();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The wait gives up after 30 s, polling every 2 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			Thread.sleep(2);
		}
	}
}
