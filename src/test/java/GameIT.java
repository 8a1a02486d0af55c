/*
 * Drives the game from the menu into play, through the pause menu's items and across restarts, and
 * checks the level, the saved record and the music Player's state. Each test builds its own Phone
 * and moves between states by key presses, waiting on GameCanvas.MSTAT after each step. savedLevel
 * reads progress by calling readLevel reflectively on the canvas's saveManager, because the game's
 * classes come from the emulator's class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;

/** New game, the pause menu, the level's music and the saved progress. */
public class GameIT {
	/**
	 * When no record exists, readLevel throws and invoke passes that on wrapped, so the test fails
	 * instead of reading a default.
	 */
	static int savedLevel(Phone phone) throws Exception {
		Object saveManager = phone.get(phone.canvas(), "saveManager");
		return ((Integer) saveManager.getClass().getMethod("readLevel").invoke(saveManager))
		    .intValue();
	}

	@Test
	public void newGameLoadsLevelOneSavesItAndPlaysItsMusic() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.press(Phone.FIRE);
		// Fire on item 0 starts a new game: state 22 loads the level, then state 0 plays it.
		phone.waitForState(22);
		phone.waitForState(0);
		assertEquals(1, ((Integer) phone.get("LevelData", "levelNumber")).intValue());
		assertNotNull(phone.get("LevelData", "player"));
		assertEquals(40, ((Integer) phone.get("TileMap", "mapWidth")).intValue());
		// The record store lives in memory here and starts empty, so this 1 was written by this
		// start.
		assertEquals(1, savedLevel(phone));
		assertEquals(Player.STARTED, phone.music().getState());
	}

	@Test
	public void pauseMenuReturnsRestartsTogglesMusicAndLeaves() throws Exception {
		Phone phone = new Phone();
		phone.play(1);
		// The left soft key during play opens state 6, and item 0 goes straight back to play.
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(6);
		phone.choose(0);
		phone.waitForState(0);
		phone.press(Phone.LEFT_SOFT);
		// Item 1 loads the level again, through state 22.
		phone.choose(1);
		phone.waitForState(22);
		phone.waitForState(0);
		phone.press(Phone.LEFT_SOFT);
		// Item 2 opens state 2, where each RIGHT flips the music: first it stops, then it starts
		// again.
		phone.choose(2);
		phone.waitForState(2);
		phone.press(Phone.RIGHT);
		assertNotSame(Player.STARTED, phone.music().getState());
		phone.press(Phone.RIGHT);
		assertEquals(Player.STARTED, phone.music().getState());
		// Items 3 and 4 open forms whose back command returns to state 6, not to the main menu.
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(6);
		phone.choose(3);
		MenuIT.assertPageThenBack(phone, "Помощь");
		phone.choose(4);
		MenuIT.assertPageThenBack(phone, "Включено");
		assertEquals(6, phone.state());
		// The Player is taken before item 5 leaves to the menu, state 1, so its stopped state can
		// still be checked.
		Player music = phone.music();
		phone.choose(5);
		phone.waitForState(1);
		assertNotSame(Player.STARTED, music.getState());
	}

	/** The record store on disk outlives the emulator; "Да" starts over, "Нет" goes on. */
	@Test
	public void savedLevelSurvivesARestartAndContinues() throws Exception {
		deleteAll(new File(System.getProperty("user.home")));
		// With the store on disk, reaching level 2 saves it; item 5 then leaves to the menu and
		// menu item 4 exits.
		Phone first = new Phone("--rms", "file");
		first.play(2);
		first.press(Phone.LEFT_SOFT);
		first.choose(5);
		first.waitForState(1);
		first.choose(4);

		Phone second = restartToProgressScreen();
		// On the progress screen the right soft key goes on at the saved level, 2.
		second.press(Phone.RIGHT_SOFT);
		second.waitForState(0);
		assertEquals(2, ((Integer) second.get("LevelData", "levelNumber")).intValue());

		Phone third = restartToProgressScreen();
		// The left soft key starts over at level 1, and that start writes 1 over the saved 2.
		third.press(Phone.LEFT_SOFT);
		third.waitForState(0);
		assertEquals(1, ((Integer) third.get("LevelData", "levelNumber")).intValue());
		assertEquals(1, savedLevel(third));
	}

	/** Starts again on the record store on disk; new game then shows the progress screen. */
	private static Phone restartToProgressScreen() throws Exception {
		Phone phone = new Phone("--rms", "file");
		phone.toMenu();
		phone.press(Phone.FIRE);
		// Fire on new game reaches state 5 only when a record exists; with none it goes to
		// loading, as in the first test.
		phone.waitForState(5);
		return phone;
	}

	/**
	 * Children are deleted before their directory, so each directory is empty when its own delete
	 * runs; listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}
}
