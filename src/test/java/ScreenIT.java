import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * What the screen shows in play. The emulator paints into the screen read here only for the
 * first game started in a JVM, so this class holds one test.
 */
public class ScreenIT {
	@Test
	public void viewReachesTheMapsCornerAndTheBarShowsHitPoints() throws Exception {
		Phone phone = new Phone();
		phone.play(1);
		Object player = phone.get("LevelData", "player");
		phone.set(player, "x", Integer.valueOf(600));
		phone.set(player, "y", Integer.valueOf(192));
		phone.set(player, "hp", Integer.valueOf(5));
		Thread.sleep(300);
		// Level 1 is 40x14 tiles, walled all round.
		assertEquals(40 * 16 - 176, ((Integer) phone.get("LevelData", "cameraX")).intValue());
		assertEquals(14 * 16 - 205, ((Integer) phone.get("LevelData", "cameraY")).intValue());
		assertEquals(0x785028, phone.pixel(170, 200)); // the wall of map01.png
		// The red bar is 43 px at full hit points, 21 px at 5 of 10.
		assertEquals(0xFF0000, phone.pixel(26 + 20, 10));
		assertFalse(phone.pixel(26 + 21, 10) == 0xFF0000);
	}
}
