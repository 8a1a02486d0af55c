import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas full screen and starts its thread.
 */
public class ActMIDlet extends MIDlet {
	public static ActMIDlet instance = null;
	public GameCanvas canvas = null;

	public ActMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
