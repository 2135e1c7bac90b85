// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas in MIDP 2.0's
// full-screen mode, so the subclass gets every key, soft keys included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
