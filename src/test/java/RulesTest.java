/*
 * Tests single rules: getString decoding string 0 from a small language table set straight into
 * the static field, the reading of short or badly marked records, how arrow and digit keys move
 * the shield and lance, and a tournament lost in its own round. Every test but the first runs the
 * game through Phone as a player would.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, each case a path of its own. */
public class RulesTest extends Phone {

	@Test
	public void getStringReadsEachEncoding() {
		byte[] language = Jousting.languageData;
		try {
			// The first byte picks the encoding (0 one byte a char here, 1 UTF-16LE, 2 UTF-8); the
			// header's 7 and its 9, 12 or 10 bound the text's bytes.
			Jousting.languageData = new byte[] { 0, 0, 0, 7, 0, 9, 0, 'H', 'i' };
			assertEquals("Hi", Jousting.getString(0));
			// UTF-16LE drops a trailing odd byte
			Jousting.languageData = new byte[] { 1, 0, 0, 7, 0, 12, 0, 'H', 0, (byte) 0xE9, 0, 'x' };
			assertEquals("H\u00e9", Jousting.getString(0));
			Jousting.languageData = new byte[] { 2, 0, 0, 7, 0, 10, 0, 'H', (byte) 0xC3, (byte) 0xA9 };
			assertEquals("H\u00e9", Jousting.getString(0));
		} finally {
			// languageData is static and shared, so the real table is put back even when an
			// assertion fails.
			Jousting.languageData = language;
		}
	}

	@Test
	public void aShortOptionsRecordTurnsEveryOptionOn() throws Exception {
		// A one-byte options record, shorter than the three options, counts as missing.
		start(new byte[] { 1 });
		menu();
		select(5);
		boolean[] on = new boolean[3];
		((List) current()).getSelectedFlags(on);
		assertArrayEquals(new boolean[] { true, true, true }, on);
	}

	@Test
	public void aProgressRecordWithABadMarkerHoldsNoTournament() throws Exception {
		// With '?' in place of '!' the saved tournament is ignored, so Tournament starts a new one
		// at once and saves it marked '!'.
		start(new byte[] { 0 }, progress('?', new int[] { 1, 2, 1, 0, 0, 0 }, 0));
		menu();
		select(1);
		assertTrue("a new tournament, not the continue list", current() instanceof GameScreen);
		// the round's own thread starts the tournament and saves it
		waitFor("the first frame", () -> roundTimer() > 0);
		assertEquals('!', record(2)[0]);
		leave(-11);
	}

	@Test
	public void aimAndGuardKeysStayInRangeAndDigitsActOnlyInTheirOwnMode() throws Exception {
		start();
		menu();
		select(0);
		// Bit 16 of stateFlags is set during the intro, when keys already move the shield and
		// lance.
		waitFor("the intro", () -> (Phone.<Integer>get("stateFlags") & 16) != 0);
		key(-4, -4);
		assertEquals("the shield steps down from 1 and stops at 0", 0, (int) get("playerAim"));
		// Up (-3) three times takes the shield from 0 to 2 and stops there.
		key(-3, -3, -3);
		assertEquals(2, (int) get("playerAim"));
		key(Canvas.KEY_NUM9);
		assertEquals("a lance digit while the marker is on the shield", 1, (int) get("playerSide"));
		// -1 moves the marker to the lance, and two steps up take it from 1 to 2.
		key(-1, -3, -3);
		assertEquals(2, (int) get("playerSide"));
		key(Canvas.KEY_NUM6);
		assertEquals("a shield digit while the marker is on the lance", 2, (int) get("playerAim"));
		// Key 9 sets the lance to 0, and -4 cannot take it below 0.
		key(Canvas.KEY_NUM9, -4);
		assertEquals(0, (int) get("playerSide"));
		leave(-7);
	}

	@Test
	public void aLostTournamentEndsByItselfAndIsSavedAsOver() throws Exception {
		// the third round against the first opponent
		start(new byte[] { 0 }, progress('!', new int[] { 1, 0, 2, 0, 0, 0 }, 0));
		menu();
		select(1);
		// Item 0 of the Tournament list is Continue.
		select(0);
		// only the player is hit, so the match and the tournament are lost
		takeTheRivalsLance(0);
		// No exit key is needed: the lost tournament returns to the menu by itself.
		waitForMenu();
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(2)));
		saved.skipBytes(1 + 16);
		assertEquals("tournament in progress", 0, saved.readInt());
	}
}
