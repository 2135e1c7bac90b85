/*
 * Full-screen canvas that hands painting to the game and runs one background thread whose job
 * depends on flag bits. With 0x1000 set, released and repeated keys go to the game and the thread
 * starts a round once the screen is shown. Otherwise the thread waits up to frameDelay
 * milliseconds, or until a key release with 0x400 wakes it, then sends the flags back as a
 * command.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {

	private int frameDelay;

	private Jousting game;

	private int flags;

	public GameScreen(Jousting game, int frameDelay, int flags) {
		this.game = game;
		this.frameDelay = frameDelay;
		this.flags = flags;

		// Set before the thread starts so showNotify and hideNotify forward to startApp and
		// pauseApp.
		game.loaded = true;
		game.active = true;

		Thread thread = new Thread(this);

		thread.start();
	}

	protected void paint(Graphics g) {
		game.paint(g);
	}

	protected void keyRepeated(int keyCode) {
		if ((flags & 0x1000) != 0) {
			game.handleKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {

		if ((flags & 0x1000) != 0) {
			game.handleKey(keyCode);
		} else if ((flags & 0x400) != 0) {
			// a key press ends the timed wait in run() early
			synchronized (this) {
				notifyAll();
			}
		}

	}

	public void run() {

		if ((flags & 0x1000) != 0) {
			// the round waits until the game has set this screen up and shown it
			while (!isShown()) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			game.beginRound();
		} else {
			synchronized (this) {
				try {
					// A frameDelay of zero waits until notified.
					wait(frameDelay);
				} catch (Exception e) {
				}
			}

			if (flags > 0) {
				// Adds bit 0x400 to the command; for example, flags 0x10 sends 0x410.
				game.handleCommand(flags | 0x400, false);
			}
		}
	}

	protected void hideNotify() {
		if (game.active) {
			game.pauseApp();
		}
	}

	protected void showNotify() {
		if (game.loaded) {
			game.startApp();

		}
	}

}
