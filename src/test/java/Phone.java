import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * The phone for the tests: MicroEmulator's headless mode in this JVM, running the built MIDlet
 * suite JAR as a player's phone does, so the game finds its resources in the JAR. The game's
 * classes are those the emulator loaded from the JAR; the tests reach them by name.
 */
public class Phone {
	/** The emulator's own key codes on its default device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
	    RIGHT_SOFT = -7;

	private final ClassLoader loader;

	/**
	 * Starts the game, with "--rms file" to keep the record store on disk; without it the
	 * record store lives in memory and starts empty.
	 */
	public Phone(String... options) throws Exception {
		String[] args = new String[options.length + 1];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = System.getProperty("game.jar");
		Headless.main(args);
		this.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	public Object get(String className, String field) throws Exception {
		return field(this.loader.loadClass(className), field).get(null);
	}

	public Object get(Object object, String field) throws Exception {
		return field(object.getClass(), field).get(object);
	}

	public void set(String className, String field, Object value) throws Exception {
		field(this.loader.loadClass(className), field).set(null, value);
	}

	public void set(Object object, String field, Object value) throws Exception {
		field(object.getClass(), field).set(object, value);
	}

	private static Field field(Class type, String name) throws Exception {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException exception) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public int state() throws Exception {
		return ((Integer) get("GameCanvas", "MSTAT")).intValue();
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key the way a player does, long enough for the game to see it. */
	public void press(int keyCode) throws Exception {
		hold(keyCode, 150);
		Thread.sleep(150);
	}

	public void hold(int keyCode, int millis) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
	}

	/** Waits up to ten seconds for the game to reach the state, then a little for its key lock. */
	public void waitForState(int state) throws Exception {
		for (int i = 0; i < 200 && state() != state; i++) {
			Thread.sleep(50);
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + ", not " + state);
		}
		Thread.sleep(350);
	}

	/** The colour, 0xRRGGBB, of a pixel of the screen as the game last painted it. */
	public int pixel(int x, int y) {
		MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return screen.getData()[y * screen.getWidth() + x] & 0xFFFFFF;
	}

	/** The Player of the level's music. */
	public Player music() throws Exception {
		return (Player) get(get("GameCanvas", "aMusic"), "player");
	}

	public Object canvas() throws Exception {
		return get(get("ActMIDlet", "instance"), "canvas");
	}

	/** A key skips each splash screen. */
	public void toMenu() throws Exception {
		Thread.sleep(300);
		press(FIRE);
		press(FIRE);
		waitForState(1);
	}

	/** From the menu, new game, then key 9 up to the level, each level's text paged through. */
	public void play(int level) throws Exception {
		toMenu();
		press(FIRE);
		waitForState(0);
		for (int i = 1; i <= level; i++) {
			for (int page = 0; page < 10
			    && ((Boolean) get("GameCanvas", "dialogVisible")).booleanValue(); page++) {
				press(FIRE);
			}
			if (i < level) {
				press('9');
				waitForState(22);
				waitForState(0);
			}
		}
	}

	/** Moves the cursor of the menu shown down to the item, then picks it. */
	public void choose(int item) throws Exception {
		while (intOf(canvas(), "index") != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The actor in the level's slots with that sprite row. */
	public Object actor(int row) throws Exception {
		Object[] actors = (Object[]) get("LevelData", "actors");
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && ((Integer) get(actors[i], "type")).intValue() == row) {
				return actors[i];
			}
		}
		return null;
	}

	public int intOf(Object object, String field) throws Exception {
		return ((Integer) get(object, field)).intValue();
	}
}
