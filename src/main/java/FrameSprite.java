/*
 * Draws one frame of a vertically stacked image strip. The constructor splits the image height
 * into equal frames, setFrame and setPosition pick the frame and place, and paint clips to that
 * frame and shifts the image so only it shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {

	protected int posX;

	protected int posY;

	protected boolean visible;

	protected boolean hidden;

	protected int frame;

	protected int frameHeight;

	protected int imageWidth;

	private int frameCount;

	private int clipInset;

	Image image;

	FrameSprite(Image image, int frameCount, int clipInset) {
		this.frameCount = frameCount;
		// Integer division gives each frame's height; for example, a 60 pixel tall image with 3
		// frames gives 20.
		this.frameHeight = image.getHeight() / frameCount;
		this.imageWidth = image.getWidth();
		this.image = image;
		this.clipInset = clipInset;
	}

	void setFrame(int number) {
		// Wraps the number into range; with 3 frames, 4 becomes frame 1.
		this.frame = number % frameCount;
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
		if (y > 128 || y + frameHeight < 0) {
			hidden = true;
		} else {
			hidden = false;
		}
		hidden = false;
	}

	void setVisible(boolean value) {
		visible = value;
	}

	void paint(Graphics g) {
		if (!visible || hidden) {
			return;
		}
		// frames are stacked vertically; clip to the current one
		g.setClip(posX, posY, imageWidth, frameHeight - clipInset);
		// Shifts the strip up so frame N lands at posY.
		g.drawImage(image, posX, posY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
		// Resets the clip to a 176 by 208 area so later drawing by the caller is not cut to this
		// frame.
		g.setClip(0, 0, 176, 208);
	}

}
