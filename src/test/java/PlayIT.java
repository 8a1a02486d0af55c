/*
 * Checks the rules of play by starting a Phone at a level, moving actors by writing their x and y
 * through reflection, holding keys and reading the actors' fields back. place sleeps 100 ms so the
 * game's thread runs ticks at the new position before the next check. present looks for one actor
 * by identity in LevelData.actors, whose slots LevelData.remove sets to null. Positions are the
 * middle of an actor's feet in map pixels, and the expected numbers come from the layouts given in
 * the class and test comments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of play, each in one of the six levels as the player reaches it. Level 1's floor has
 * its top at y 192, a bump at x 176..207, a ladder at x 352..367 up to the platform at y 128.
 */
public class PlayIT {
	private Phone phone;
	private Object player;

	/**
	 * The player is read after play has paged through the texts, since building each level makes a
	 * new player.
	 */
	private void start(int level) throws Exception {
		this.phone = new Phone();
		this.phone.play(level);
		this.player = this.phone.get("LevelData", "player");
	}

	private int player(String field) throws Exception {
		return this.phone.intOf(this.player, field);
	}

	private void place(Object actor, int x, int y) throws Exception {
		this.phone.set(actor, "x", Integer.valueOf(x));
		this.phone.set(actor, "y", Integer.valueOf(y));
		Thread.sleep(100);
	}

	/**
	 * Compares by identity, so another actor of the same row doesn't count as present.
	 */
	private boolean present(Object actor) throws Exception {
		Object[] actors = (Object[]) this.phone.get("LevelData", "actors");
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == actor) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void levelTextHoldsThePlayUntilPagedThrough() throws Exception {
		this.phone = new Phone();
		this.phone.toMenu();
		this.phone.press(Phone.FIRE);
		this.phone.waitForState(0);
		this.player = this.phone.get("LevelData", "player");
		assertTrue(((Boolean) this.phone.get("GameCanvas", "dialogVisible")).booleanValue());
		// While the text shows, update returns before any actor acts, so the held key leaves the
		// player at its start, x 24.
		this.phone.hold(Phone.RIGHT, 300);
		assertEquals(24, player("x"));
		int pages = 0;
		// Each press turns one page, because update counts only the tick on which fire's state is
		// 1.
		while (((Boolean) this.phone.get("GameCanvas", "dialogVisible")).booleanValue()) {
			this.phone.press(Phone.FIRE);
			pages++;
		}
		assertTrue(pages > 1);
		this.phone.hold(Phone.RIGHT, 300);
		assertTrue(player("x") > 24);
	}

	@Test
	public void playerWalksIntoWallsJumpsAndCrouches() throws Exception {
		start(1);
		place(this.player, 150, 192);
		// Walking right from 150 stops at 168, where the body ends just before the bump at 176.
		this.phone.hold(Phone.RIGHT, 600);
		assertEquals(168, player("x"));
		// A jump sets vy to -8, and fall adds 1 before each move, so the rise is 7+6+...+1 = 28 px
		// before the player comes down.
		this.phone.hold(Phone.UP, 200);
		assertTrue(player("y") < 192);
		this.phone.hold(Phone.RIGHT, 1500);
		Thread.sleep(800);
		assertEquals(192, player("y"));
		assertTrue(player("x") > 200);
		// Holding DOWN on the ground sets cell 1, and crouching skips the left and right moves, so
		// x stays the same.
		this.phone.display().keyPressed(Phone.DOWN);
		Thread.sleep(200);
		assertEquals(1, player("cell"));
		int x = player("x");
		this.phone.hold(Phone.RIGHT, 300);
		assertEquals(x, player("x"));
		this.phone.display().keyReleased(Phone.DOWN);
		Thread.sleep(200);
		assertEquals(0, player("cell"));
	}

	@Test
	public void playerClimbsUpStandsOnTheLadderTopAndClimbsDown() throws Exception {
		start(1);
		// UP snaps x to the ladder tile's middle, 356/16*16+8 = 360, and climbs 2 px a tick; above
		// the top tile climbing ends, and onLadderTop holds the player at y 128. DOWN starts
		// climbing again through onLadderTop and goes down to the floor.
		place(this.player, 356, 192);
		this.phone.hold(Phone.UP, 3000);
		Thread.sleep(300);
		assertEquals(128, player("y"));
		assertFalse(((Boolean) this.phone.get(this.player, "climbing")).booleanValue());
		this.phone.hold(Phone.DOWN, 3000);
		assertEquals(192, player("y"));
		assertEquals(360, player("x"));
	}

	@Test
	public void enemiesHurtOnceATouchAndDieToBlows() throws Exception {
		start(1);
		Object skeleton = this.phone.actor(1);
		place(this.player, 100, 192);
		// One touch costs 1 hp and leaves blood (row 6); the player's 20-tick timer stops the
		// skeleton that is still touching from hurting it again right away, so hp goes from 10 to
		// 9.
		place(skeleton, 100, 192);
		assertNotNull(this.phone.actor(6));
		Thread.sleep(300);
		assertEquals(9, player("hp"));
		// A skeleton has 3 hp and each blow deals 1, so the third blow removes it; both are placed
		// again before each blow because the skeleton walks.
		for (int blow = 0; blow < 3; blow++) {
			assertTrue(present(skeleton));
			place(this.player, 40, 192);
			place(skeleton, 60, 192);
			this.phone.press(Phone.FIRE);
			Thread.sleep(200);
		}
		assertFalse(present(skeleton));
	}

	@Test
	public void lastHitPointEndsTheGameAndGoesBackToTheMenu() throws Exception {
		start(1);
		javax.microedition.media.Player music = this.phone.music();
		// With 1 hp, one touch brings the player to 0, and hurt stops the music and sets state 8,
		// from which the game returns to the menu.
		this.phone.set(this.player, "hp", Integer.valueOf(1));
		place(this.phone.actor(1), player("x"), 192);
		this.phone.waitForState(8);
		assertFalse(music.getState() == javax.microedition.media.Player.STARTED);
		this.phone.waitForState(1);
	}

	@Test
	public void cupFinishesTheLevelAndSavesTheNext() throws Exception {
		start(1);
		// Touching the cup (row 15) calls finishLevel, which loads level 2 and saves it.
		place(this.player, 526, 128);
		this.phone.waitForState(22);
		this.phone.waitForState(0);
		assertEquals(2, ((Integer) this.phone.get("LevelData", "levelNumber")).intValue());
		assertEquals(2, GameIT.savedLevel(this.phone));
	}

	/** Level 2: a key at x 104, the blue door at x 240, a stone at x 376. */
	@Test
	public void keyOpensTheBlueDoorAndAnExplosiveClearsTheStone() throws Exception {
		start(2);
		Object door = this.phone.actor(8);
		place(this.player, 220, 192);
		this.phone.hold(Phone.RIGHT, 500);
		// The closed door blocks, so the walk stops at x 232.
		assertEquals(232, player("x"));
		place(this.player, 90, 192);
		// Walking over the key removes it and adds one to keys; touching the door then spends that
		// key and removes the door.
		this.phone.hold(Phone.RIGHT, 200);
		assertNull(this.phone.actor(11));
		place(this.player, 220, 192);
		this.phone.hold(Phone.RIGHT, 500);
		assertFalse(present(door));

		Object stone = this.phone.actor(12);
		place(this.player, 360, 192);
		// Without the gun, key 0 drops an explosive at the player's feet; when its fuse cell ends
		// it bursts with strike(3), which removes stones in reach, and the player is moved away
		// first so the burst can't hurt it.
		this.phone.press('0');
		assertNotNull(this.phone.actor(7));
		place(this.player, 300, 192);
		Thread.sleep(2000);
		assertFalse(present(stone));
	}

	/** Level 3: the red switch at x 200, the red door at x 456. */
	@Test
	public void blowOnTheRedSwitchTurnsItGreenAndOpensTheRedDoor() throws Exception {
		start(3);
		Object redSwitch = this.phone.actor(14);
		place(this.player, 190, 192);
		// The player's blow turns the red switch into row 13 and clears every red door from the
		// slots.
		this.phone.press(Phone.FIRE);
		assertEquals(13, this.phone.intOf(redSwitch, "type"));
		assertNull(this.phone.actor(9));
	}

	/** Level 4: the gun at x 88, a red slime from x 280. */
	@Test
	public void gunFiresABallThatKillsAnEnemy() throws Exception {
		start(4);
		// Standing on the gun sets hasGun; key 0 then fires a ball at 6 px a tick that deals the
		// slime's whole hp and is removed by the hit.
		place(this.player, 80, 192);
		assertTrue(((Boolean) this.phone.get("LevelData", "hasGun")).booleanValue());
		Object slime = this.phone.actor(3);
		place(this.player, 200, 192);
		this.phone.press('0');
		Thread.sleep(1000);
		assertFalse(present(slime));
		assertNull(this.phone.actor(5));
	}

	@Test
	public void finishingLevelSixShowsTheEndingThenTheMenu() throws Exception {
		start(6);
		// Finishing level 6 sets state 7 instead of loading a level; one fire for each ending page
		// leads back to the menu.
		this.phone.press('9');
		this.phone.waitForState(7);
		String[] pages = (String[]) this.phone.get("LevelData", "helpTexts");
		for (int i = 0; i < pages.length; i++) {
			assertEquals(7, this.phone.state());
			this.phone.press(Phone.FIRE);
		}
		this.phone.waitForState(1);
	}
}
