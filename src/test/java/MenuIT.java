/*
 * Checks the screens before play: the two splash images, each dropped by fire, the main menu's
 * wrapping cursor, the sound setting, the help and about forms, and exit. Each test starts its own
 * Phone and reads the canvas's fields by reflection. assertPageThenBack is shared with GameIT,
 * which uses it for the same forms opened from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around the play, from the start of the MIDlet. */
public class MenuIT {
	@Test
	public void startShowsBothSplashesThenTheMenu() throws Exception {
		Phone phone = new Phone();
		// In state 21 both splash images are held; the first fire sets only the first to null, and
		// the second fire leads to the menu, state 1, which has loaded detailImage.
		phone.waitForState(21);
		assertSame(phone.canvas(), phone.display().getCurrent());
		Object[] splash = (Object[]) phone.get(phone.canvas(), "splashImages");
		assertNotNull(splash[0]);
		assertNotNull(splash[1]);
		phone.press(Phone.FIRE);
		assertNull(splash[0]);
		assertNotNull(splash[1]);
		phone.press(Phone.FIRE);
		phone.waitForState(1);
		assertNotNull(phone.get(phone.canvas(), "detailImage"));
	}

	@Test
	public void menuWrapsThroughItsFiveItems() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		// UP from item 0 wraps to the last item, 4, and RIGHT from 4 wraps to 0, so RIGHT moves
		// the cursor like DOWN.
		phone.press(Phone.UP);
		assertEquals(4, phone.intOf(phone.canvas(), "index"));
		phone.press(Phone.RIGHT);
		assertEquals(0, phone.intOf(phone.canvas(), "index"));
		phone.press(Phone.DOWN);
		assertEquals(1, phone.intOf(phone.canvas(), "index"));
	}

	@Test
	public void soundSettingTogglesAndReturns() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.choose(1);
		phone.waitForState(2);
		// RIGHT leaves soundOn false and LEFT makes it true again; the right soft key then returns
		// to state 1.
		phone.press(Phone.RIGHT);
		assertFalse(((Boolean) phone.get("MusicPlayer", "soundOn")).booleanValue());
		phone.press(Phone.LEFT);
		assertTrue(((Boolean) phone.get("MusicPlayer", "soundOn")).booleanValue());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(1);
	}

	@Test
	public void helpAndAboutOpenAndGoBack() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.choose(2);
		assertPageThenBack(phone, "Помощь");
		phone.choose(3);
		assertPageThenBack(phone, "Включено");
		assertEquals(1, phone.state());
	}

	/**
	 * The form's backCommand is fired through the display, as a soft key press would fire it.
	 */
	static void assertPageThenBack(Phone phone, String title) throws Exception {
		Displayable form = phone.display().getCurrent();
		assertEquals(title, form.getTitle());
		assertTrue(((javax.microedition.lcdui.Form) form).size() > 0);
		phone.display().commandAction(
		    (javax.microedition.lcdui.Command) phone.get(form, "backCommand"), form);
		// Polls at most 20 times, 50 ms apart, so the canvas has a second to come back.
		for (int i = 0; i < 20 && phone.display().getCurrent() != phone.canvas(); i++) {
			Thread.sleep(50);
		}
		assertSame(phone.canvas(), phone.display().getCurrent());
		// The pause lets the game's key lock pass before the next press.
		Thread.sleep(300);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = new Phone();
		// The MIDlet is taken before exit; half a second after item 4 the bridge no longer reports
		// that same instance.
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		phone.toMenu();
		phone.choose(4);
		Thread.sleep(500);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
