/*
 * Runs the game as one full-screen canvas, where a thread calls update() and then repaints about
 * every 60 ms. Both update() and paint() switch on the static MSTAT, which picks the splash, menu,
 * loading, play, pause, sound, help, saved-game prompt or game-over handling. Key events become
 * per-tick states in keyStates; the update handlers read them and keyChange() ages them at the end
 * of each tick. Loading runs one step per tick, with loadingIndex counting up to 21 while paint()
 * draws a progress bar. The static drawing helpers go through the Graphics that paint() stores in
 * g, and sprite data and images come from the resources listed in spriteFiles.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCn implements Runnable {
	public boolean dialogWasVisible = false;
	/**
	 * Colours are packed 0xRRGGBB ints, passed straight to Graphics.setColor(int).
	 */
	public static int colorShadow = 6697779;
	public static int colorDeep = 3342336;
	public static int colorYellow = 16763904;
	public static int colorPaleYellow = 16777113;
	public static int colorCyan = 13434879;
	public static int colorGold = 13408563;
	public static int colorGray = 10066329;
	public int backPage = 0;
	public String[] keyHelpLines = {"2 прыжок / на лестницу",
	    "8 пригнуться/ вниз по  лестнице", "Влево/4 идти влево", "Право / идти вправо 6",
	    "Кнопка 5 /атака", "Супер удар /закладка взрывчатки 0"};
	public String[] contactLines = {"Сетевое подключение создается вручную",
	    "Веб сайт:", "www.gamestudio.example", "Электронная почта:",
	    "service@gamestudio.example", "Линия обслуживания:", "00000000000"};
	/**
	 * This is the highlighted entry of the main or pause menu. It is reset to 0 when a menu leads
	 * into loading, so the next menu starts at its first entry.
	 */
	public int index = 0;
	public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
	    Font.SIZE_MEDIUM);
	/**
	 * These three fields make drawPlainText() draw only the lines whose y lies between clipTop and
	 * clipBottom, clipped to that band.
	 */
	public static boolean clipToBand = false;
	public static int clipTop = 0;
	public static int clipBottom = 128;
	public static int turn = 0;
	public HelpForm aboutPage = new HelpForm();
	public static String[] pauseItems = {"Вернуться в игру", "Начать заново",
	    "Настройки", "Помощь по игре", "Об игре", "Назад в меню"};
	public int helpPage = 0;
	/**
	 * gameOver() waits until 1500 ms after this time before it frees images and starts loading the
	 * menu.
	 */
	public static long timeGameOver = 0L;
	public String[] progressLines = {"Просмотр прогресса", "Есть сохранение вашей игры",
	    "Выберите, действительно ли", "вы хотите играть сначала?",
	    "Ваши сохранения будут потеряны.", "\"Да\", начать заново",
	    "\"Нет\", продолжить игру"};
	public static int textPage = 0;
	public long timeWill = 0L;
	/**
	 * The index is an action slot, not a key code: 0 is key 2 or code -1, 1 is key 8 or -6, 2 is
	 * key 4 or -2, 3 is key 6 or -5, 4 is key 5 or -20, 5 is -22, 6 is -21, 7 to 11 are keys 0, 1,
	 * 3, 7 and 9, and 12 and 13 are codes 58 and 59.
	 */
	public static byte[] keyStates = new byte[14];
	/**
	 * This holds an edge that arrived while the opposite edge was still unseen by a tick.
	 * keyChange() copies it into keyStates on the next tick.
	 */
	public static byte[] queuedKeyStates = new byte[14];
	public LevelData aLevel = null;
	public Image[] splashImages = null;
	public Image detailImage = null;
	public Image[] menuImages = null;
	public static Font defaultFont = null;
	/**
	 * Step counter for loadMenu() and loadGame(). It must be zeroed before entering state 22 or
	 * 23, because each tick increments it first and step 21 ends the load.
	 */
	public static int loadingIndex;
	/**
	 * Scratch buffer shared by every readShort() call.
	 */
	public static byte[] shortBytes = new byte[4];
	/**
	 * Holds no state used by the methods here.
	 */
	public static int[] aryChar = new int[8];
	public static boolean boolProgramEnd = true;
	public static boolean extraFlag = false;
	public static String[] readLines = null;
	public static int itemAttrSum = 16;
	public static int longItem = -1;
	public static Random random = new Random();
	public static boolean keyLocked = false;
	public static long keyLockTime = 0L;
	public static long frameTime;
	public static long frameStart;
	/**
	 * Target frame length for run(); a frame already 60 ms or longer gets no sleep.
	 */
	public static long frameMillis = 60L;
	/**
	 * This is the last Graphics passed to paint(). Helpers such as drawCentredText, drawSoftKeys
	 * and drawRegion draw through it, so they only make sense while paint() is running.
	 */
	public static Graphics g;
	/**
	 * Screen state read by both paint() and update(): 0 play, 1 main menu, 2 sound, 5 saved-game
	 * prompt, 6 pause, 7 help, 8 game over, 20 first setup, 21 splash, 22 level load, 23 menu
	 * load.
	 */
	public static int MSTAT = 0;
	private int time = 0;
	private byte running = 0;
	private Thread thread = null;
	/**
	 * Level passed to loadGame(). Values 1..6 choose the map image and music in pairs: 1 and 2, 3
	 * and 4, 5 and 6. selectMenu() sets it from the save, and gameProgress() can reset it to 1.
	 */
	public static int loadType = 1;
	/**
	 * This is cleared when a load starts, so key presses and releases are ignored. The last
	 * loading step sets it again.
	 */
	public static boolean inputEnabled = true;
	/**
	 * Ticks since the last new press. KEYPRESSED() compares it with 4 to spot a quick repeat, and
	 * the splash waits for it to reach 40.
	 */
	public static int ticksSincePress;
	public static int lastKey = -1;
	public static int previousKey = -1;
	public int spareCounter = 0;
	public int spareValue = 0;
	public int gameTicks = 0;
	/**
	 * Each row is the sprite data and image for one type index, read by loadClip() and
	 * loadGame(); rows 3 and 4 share data with different images.
	 */
	private static String[][] spriteFiles = new String[][] {
	    new String[] {"/prince.bin", "/prince.png"},
	    new String[] {"/kulou.bin", "/kulou.png"},
	    new String[] {"/store_ren.bin", "/store_ren.png"},
	    new String[] {"/red_slm.bin", "/red_slm.png"},
	    new String[] {"/red_slm.bin", "/blue_slm.png"},
	    new String[] {"/ball.bin", "/ball.png"},
	    new String[] {"/blood.bin", "/blood.png"},
	    new String[] {"/boom.bin", "/boom.png"},
	    new String[] {"/door_blue.bin", "/door_blue.png"},
	    new String[] {"/door_red.bin", "/door_red.png"},
	    new String[] {"/gun.bin", "/gun.png"},
	    new String[] {"/key.bin", "/key.png"},
	    new String[] {"/stone.bin", "/stone.png"},
	    new String[] {"/switch_gre.bin", "/switch_gre.png"},
	    new String[] {"/switch_red.bin", "/switch_red.png"},
	    new String[] {"/cup.bin", "/cup.png"}};
	/**
	 * Parallel to spriteFiles: slot i holds the image of row i, filled by loadGame() steps 4 to 9.
	 */
	public static Image[] spriteImages = new Image[16];
	public static boolean bool1 = false;
	public static MusicPlayer aMusic = null;
	/**
	 * Slot 0 is the health-bar background and slot 1 is the image that blinks at the bottom during
	 * play. Both are created at loadGame() step 14 only while slot 0 is still null.
	 */
	public static Image[] titlebar = new Image[2];
	public static Image mapImage = null;
	/**
	 * Shown as a paged text box in state 0. paint() clears it once drawPagedText() runs out of
	 * pages.
	 */
	public static boolean dialogVisible = false;
	public SaveManager saveManager = null;

	/**
	 * An exception from init() is printed, and the canvas is left as far as init got.
	 */
	public GameCanvas() {
		try {
			this.init();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void init() throws Exception {
		// paint() draws nothing and run() stops while running is 0. 176 x 205 is the screen size
		// all drawing here assumes.
		this.running = 1;
		loadingIndex = 0;
		MSTAT = 20;
		this.setFullScreenMode(true);
		TileMap.createBuffers(176, 205);
		this.saveManager = new SaveManager();
	}

	/**
	 * Every state first clears the 176 x 205 screen to black, then draws its own screen.
	 */
	public void paint(Graphics graphics) {
		if (this.running == 0) {
			return;
		}
		g = graphics;
		g.setColor(0);
		g.fillRect(0, 0, 176, 205);
		switch (MSTAT) {
			case 0:
				TileMap.drawView(LevelData.cameraX, LevelData.cameraY);
				this.aLevel.draw();
				this.drawHealthBar(LevelData.player.hp, LevelData.player.maxHp);
				if (dialogVisible) {
					// drawPagedText() returns false when textPage is past the last page, so
					// storing its result hides the box after the final page.
					this.dialogWasVisible = dialogVisible;
					dialogVisible = this.drawPagedText(defaultFont, 0, 16777215, 176, 50, 0, 0,
							LevelData.textIndex, textPage);
				} else {
					// Without a dialog the page resets, so the next dialog starts on its first
					// page.
					textPage = 0;
					if (this.dialogWasVisible != dialogVisible) {
						this.dialogWasVisible = dialogVisible;
					}
				}
				g.setClip(0, 0, 176, 205);
				// Its bottom is at y 205 or 206, so the image shifts one pixel every 500 ms.
				g.drawImage(titlebar[1], 3, (System.currentTimeMillis() % 1000L >= 500L ? 0
				    : 1) + 205, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 1:
				drawMenuScreen(this.index);
				break;
			case 2:
				drawSoundScreen();
				break;
			case 5:
				drawGameProgress();
				break;
			case 6:
				drawPauseMenu(this.index);
				break;
			case 7:
				this.helpInformation(this.helpPage);
				break;
			case 8:
				this.drawGameOver();
				break;
			case 20:
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 205);
				break;
			case 21:
				g.setClip(0, 0, 176, 205);
				g.clipRect(0, 0, 176, 205);
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 205);
				// Image 0 is shown first; once update() drops it, or if it failed to load, image 1
				// is shown.
				if (splashImages[0] == null) {
					g.drawImage(splashImages[1], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(splashImages[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 22:
				drawCentredText("Загрузка игры...", 50, colorPaleYellow);
				// The bar covers steps 0 to 20 of 21; at step 21 update() switches state, so the
				// bar is never drawn full.
				if (loadingIndex <= 20) {
					this.drawLoading(loadingIndex, 21);
				}
				break;
			case 23:
				drawCentredText("Загрузка картинки...", 50, colorPaleYellow);
				if (loadingIndex <= 20) {
					this.drawLoading(loadingIndex, 21);
				}
				break;
		}
	}

	/**
	 * Fixed step of frameMillis = 60 ms: a 20 ms frame sleeps 40 ms, while frames of 60 ms or
	 * more, or a clock going backwards, skip the sleep. The loop ends when running is 0 or
	 * startThread() replaces this.thread. Updates are skipped while the canvas is hidden.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		while (this.running != 0 && this.thread == thread) {
			frameStart = System.currentTimeMillis();
			if (this.isShown()) {
				this.update();
				this.repaint();
				this.serviceRepaints();
			}
			try {
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime >= 0L && frameTime < frameMillis) {
					Thread.sleep(frameMillis - frameTime);
				}
			} catch (Exception exception) {
			}
		}
	}

	public void startThread() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Music is stopped before the MIDlet is told to end.
	 */
	public void exitGame() {
		if (aMusic != null) {
			aMusic.stop();
		}
		ActMIDlet.instance.notifyDestroyed();
		ActMIDlet.instance.destroyApp(true);
	}

	/**
	 * keyStates are 1 pressed this tick, 2 held, -1 released this tick, 0 idle, and 3 for the
	 * same key pressed again fewer than 4 ticks after its last press. Presses within 300 ms of
	 * timemark() are dropped, so the press that changed the screen does not also act on the next
	 * one.
	 */
	public void KEYPRESSED(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		if (keyLocked) {
			if (System.currentTimeMillis() - keyLockTime <= 300L) {
				return;
			}
			keyLocked = false;
			keyLockTime = 0L;
		}
		// Key codes with no case leave index at -1, and such a press changes nothing.
		int index = -1;
		switch (keyCode) {
			case -1:
			case KEY_NUM2: {
				index = 0;
				break;
			}
			case -2:
			case KEY_NUM4: {
				index = 2;
				break;
			}
			case -5:
			case KEY_NUM6: {
				index = 3;
				break;
			}
			case -6:
			case KEY_NUM8: {
				index = 1;
				break;
			}
			case -20:
			case KEY_NUM5: {
				index = 4;
				break;
			}
			case -22: {
				index = 5;
				break;
			}
			case -21: {
				index = 6;
				break;
			}
			case KEY_NUM0: {
				index = 7;
				break;
			}
			case KEY_NUM1: {
				index = 8;
				break;
			}
			case KEY_NUM3: {
				index = 9;
				break;
			}
			case KEY_NUM7: {
				index = 10;
				break;
			}
			case KEY_NUM9: {
				index = 11;
				break;
			}
			case 58: {
				index = 12;
				break;
			}
			case 59: {
				index = 13;
				break;
			}
		}
		// lastKey is the last newly pressed key. A repeat within 4 ticks marks 3 and leaves the
		// tick counter running.
		if ((index > -1) && ((lastKey == index) && (ticksSincePress < 4))) {
			keyStates[index] = 3;
		} else if (index > -1) {
			ticksSincePress = 0;
			previousKey = lastKey;
			lastKey = index;
			// A release not yet seen by keyChange() is still in keyStates, so this press waits in
			// queuedKeyStates for the next tick and both edges are seen.
			if (keyStates[index] == -1) {
				queuedKeyStates[index] = 1;
			} else {
				keyStates[index] = 1;
				queuedKeyStates[index] = 0;
			}
		}
	}

	/**
	 * This uses the same mapping as KEYPRESSED() but skips the 300 ms lock, so a release always
	 * registers while input is enabled.
	 */
	public void KEYRELEASED(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		int index = -1;
		switch (keyCode) {
			case -1:
			case KEY_NUM2: {
				index = 0;
				break;
			}
			case -2:
			case KEY_NUM4: {
				index = 2;
				break;
			}
			case -5:
			case KEY_NUM6: {
				index = 3;
				break;
			}
			case -6:
			case KEY_NUM8: {
				index = 1;
				break;
			}
			case -20:
			case KEY_NUM5: {
				index = 4;
				break;
			}
			case -22: {
				index = 5;
				break;
			}
			case -21: {
				index = 6;
				break;
			}
			case KEY_NUM0: {
				index = 7;
				break;
			}
			case KEY_NUM1: {
				index = 8;
				break;
			}
			case KEY_NUM3: {
				index = 9;
				break;
			}
			case KEY_NUM7: {
				index = 10;
				break;
			}
			case KEY_NUM9: {
				index = 11;
				break;
			}
			case 58: {
				index = 12;
				break;
			}
			case 59: {
				index = 13;
				break;
			}
		}
		if (index > -1) {
			// Likewise a press not yet seen by a tick is kept, and the release is queued in
			// queuedKeyStates.
			if (keyStates[index] == 1) {
				queuedKeyStates[index] = -1;
			} else {
				keyStates[index] = -1;
				queuedKeyStates[index] = 0;
			}
		}
	}

	/**
	 * Runs once at the end of every update(), and ticksSincePress counts ticks since the last new
	 * press. For 0..4 a state queued in queuedKeyStates wins; otherwise 1 becomes 2 and -1 becomes
	 * 0, and 3 stays until release. Indices 5..13 are cleared every tick, so they report a press
	 * for one tick and never reach 2.
	 */
	public static void keyChange() {
		ticksSincePress++;
		for (int i = 0; i <= 4; i++) {
			if (queuedKeyStates[i] == 0) {
				if (keyStates[i] == 1) {
					keyStates[i] = 2;
				} else if (keyStates[i] == -1) {
					keyStates[i] = 0;
				}
			} else {
				// Example: a press and a release both before one tick. The press sets 1 and the
				// release queues -1. update() sees 1, and this then sets -1, so the next tick sees
				// -1 before it becomes 0.
				keyStates[i] = queuedKeyStates[i];
				queuedKeyStates[i] = 0;
			}
		}
		for (int i = 5; i <= 13; i++) {
			keyStates[i] = 0;
		}

	}

	/**
	 * Clears every key state and makes the next press count as new. This also resets
	 * ticksSincePress, which the splash wait in state 21 reads, but it leaves previousKey as it
	 * is.
	 */
	public static void keyParametersInitialization() {
		ticksSincePress = 0;
		lastKey = -1;
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = 0;
			queuedKeyStates[i] = 0;
		}
	}

	/**
	 * Each state handler reads keyStates for this tick, and keyChange() then ages them, so
	 * handlers see a value of 1 on exactly one tick per press.
	 */
	public void update() {
		switch (MSTAT) {
			case 0: {
				this.gameTicks += 1;
				// Opening the pause menu clears the keys and returns before keyChange(), so the
				// pause screen starts with no key pressed.
				if (keyStates[6] >= 1) {
					MSTAT = 6;
					keyParametersInitialization();
					return;
				}
				this.aLevel.update(LevelData.cameraX, LevelData.cameraY);
				break;
			}
			case 1: {
				this.selectMenu();
				break;
			}
			case 2: {
				this.controlSound();
				break;
			}
			case 5: {
				this.gameProgress();
				break;
			}
			case 6: {
				this.pauseMenuSelect();
				break;
			}
			case 7: {
				this.nextHelpPage();
				break;
			}
			case 8: {
				this.gameOver();
				break;
			}
			case 20: {
				// Splash and menu images are all loaded here in one tick, and the state moves to
				// the splash.
				splashImages = new Image[2];
				splashImages[0] = ImageLoader.load("/cmcc.png");
				splashImages[1] = ImageLoader.load("/sp.png");
				this.createLoadingImages();
				inputEnabled = true;
				defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				    Font.SIZE_SMALL);
				MSTAT = 21;
				GameCanvas.timemark();
				break;
			}
			case 21: {
				// The splash image stays until 40 ticks (about 2.4 s at 60 ms each) pass or any
				// key has been pressed since the last reset. Each advance then resets both
				// conditions.
				if (ticksSincePress < 40 && lastKey == -1) {
					break;
				}
				GameCanvas.keyParametersInitialization();
				GameCanvas.timemark();
				// One image is dropped per advance: image 0 if it is present, otherwise image 1.
				// The state moves to the main menu only once both are gone.
				if (splashImages[0] == null && splashImages[1] != null) {
					splashImages[1] = null;
				}
				if (splashImages[0] != null) {
					splashImages[0] = null;
				}
				if (splashImages[0] == null && splashImages[1] == null) {
					MSTAT = 1;
					inputEnabled = true;
					System.gc();
				}
				/*开始菜单*/
				break;
			}
			case 22: {
				if (aMusic != null) {
					aMusic.stop();
				}
				// This runs on every tick of the level load, before the step for that tick.
				this.saveManager.saveToRMS(loadType);
				this.loadGame(loadType);
				keyParametersInitialization();
				break;
			}
			case 23: {
				if (aMusic != null) {
					aMusic.stop();
				}
				this.loadMenu();
				keyParametersInitialization();
				break;
			}
		}
		GameCanvas.keyChange();
	}

	/**
	 * Starts the 300 ms window in which KEYPRESSED() ignores new presses.
	 */
	public static void timemark() {
		keyLocked = true;
		keyLockTime = System.currentTimeMillis();
	}

	public static void drawCentredText(String string, int y, int color) {
		g.setColor(color);
		g.drawString(string, 88, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Null labels are skipped. The left label sits at x 1, and the right label ends 2 px from the
	 * right edge. Both have their top one font height above the bottom of the screen.
	 */
	public static void drawSoftKeys(Font font, String left, String right) {
		if (left != null) {
			g.setColor(16777215);
			g.drawString(left, 1, 205 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (right != null) {
			g.setColor(16777215);
			g.drawString(right, 176 - font.stringWidth(right) - 2, 205 - font.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The bar fill is 143 * progress / total pixels wide; for example, step 10 of 21 gives 1430 /
	 * 21 = 68 px.
	 */
	private void drawLoading(int progress, int total) {
		g.drawString("Пожалуйста ждите...", 16, 106, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 0, 0);
		g.drawRect(16, 136, 144, 6);
		if (progress > 0) {
			g.fillRect(17, 137, progress * 143 / total, 5);
		}
	}

	/**
	 * Every sprite slot and mapImage end up holding a new 2x2 image instead of null. The music
	 * player reference is dropped here without stopping it, and callers in states 22 and 23 stop
	 * it first.
	 */
	public void destroyOldImages() {
		for (int i = 0; i < spriteImages.length; i++) {
			spriteImages[i] = null;
			spriteImages[i] = Image.createImage(2, 2);
			mapImage = null;
			mapImage = Image.createImage(2, 2);
			aMusic = null;
		}
		System.gc();
	}

	/**
	 * One step per tick: step 1 frees the sprites, step 2 loads the story image, steps 3 to 8 load
	 * the five menu images, and step 21 returns to the main menu. Steps with no case only advance
	 * the counter.
	 */
	public void loadMenu() {
		loadingIndex++;

		switch (loadingIndex) {
			case 1:
				this.destroyOldImages();
				break;
			case 2:
				this.detailImage = ImageLoader.load("/story.png");
				break;
			case 3:
				this.menuImages = new Image[5];
				break;
			case 4:
				this.menuImages[0] = ImageLoader.load("/menu_0.png");
				break;
			case 5:
				this.menuImages[1] = ImageLoader.load("/menu_1.png");
				break;
			case 6:
				this.menuImages[2] = ImageLoader.load("/menu_2.png");
				break;
			case 7:
				this.menuImages[3] = ImageLoader.load("/menu_3.png");
				break;
			case 8:
				this.menuImages[4] = ImageLoader.load("/menu_4.png");
				break;
			case 21:
				MSTAT = 1;
				inputEnabled = true;
				GameCanvas.timemark();
				break;
		}
	}

	/**
	 * One step per tick: step 1 frees the old images, steps 2 and 3 load the map image and build
	 * the level, steps 4 to 9 load sprite images, step 13 makes the music, and step 14 loads the
	 * title images. Step 21 starts play, and steps with no case only advance the counter.
	 */
	public void loadGame(int mapType) {
		loadingIndex++;
		switch (loadingIndex) {
			case 1: {
				this.destroyOldImages();
				return;
			}
			case 2: {
				switch (mapType) {
					case 1:
					case 2: {
						mapImage = ImageLoader.load("/map01.png");
						break;
					}
					case 3:
					case 4: {
						mapImage = ImageLoader.load("/map23.png");
						break;
					}
					case 5:
					case 6: {
						mapImage = ImageLoader.load("/map45.png");
						break;
					}
				}
				break;
			}
			case 3: {
				break;
			}
			case 4: {
				spriteImages[0] = ImageLoader
				    .load(spriteFiles[0][1]);
				return;
			}
			case 5: {
				// Reads LevelData.actors, which is checked only after the level is built at steps
				// 2 and 3, so those steps must stay first. Images for types 1..4 load only if the
				// level holds that type.
				if (this.hasActor(1)) {
					spriteImages[1] = ImageLoader
					    .load(spriteFiles[1][1]);
				}
				return;
			}
			case 6: {
				if (this.hasActor(2)) {
					spriteImages[2] = ImageLoader
					    .load(spriteFiles[2][1]);
				}
				return;
			}
			case 7: {
				if (this.hasActor(3)) {
					spriteImages[3] = ImageLoader
					    .load(spriteFiles[3][1]);
				}
				return;
			}
			case 8: {
				if (this.hasActor(4)) {
					spriteImages[4] = ImageLoader
					    .load(spriteFiles[4][1]);
				}
				return;
			}
			case 9: {
				// Types 5 to 15 are loaded every time, whatever the level holds.
				for (int i = 5; i <= 15; i++) {
					spriteImages[i] = ImageLoader
					    .load(spriteFiles[i][1]);
				}
				return;
			}
			case 11: {
				System.gc();
				return;
			}
			case 13: {
				switch (mapType) {
					case 1:
					case 2: {
						aMusic = new MusicPlayer("0.mid",
						    "MIDI");
						break;
					}
					case 3:
					case 4: {
						aMusic = new MusicPlayer("1.mid",
						    "MIDI");
						break;
					}
					case 5:
					case 6: {
						aMusic = new MusicPlayer("2.mid",
						    "MIDI");
						break;
					}
				}
				return;
			}
			case 14: {
				// titlebar[0] stays null after a failed load, so the images are tried again on the
				// next level load.
				if (titlebar[0] == null) {
					this.createMenuImages();
				}
				return;
			}
			case 15: {
				System.gc();
				return;
			}
			case 21: {
				GameCanvas.MSTAT = 0;
				aMusic.play();
				inputEnabled = true;
				GameCanvas.timemark();
				return;
			}
			default: {
				return;
			}
		}
		// steps 2 and 3 go on to build the level
		this.aLevel = new LevelData(mapType);
	}

	/**
	 * Scans every slot of LevelData.actors, skipping nulls, and returns true on the first actor
	 * whose type matches.
	 */
	public boolean hasActor(int type) {
		for (int i = 0; i < LevelData.actors.length; i++) {
			if (LevelData.actors[i] != null
			    && LevelData.actors[i].type == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sprite data is cached per index in 20 slots, and index must also be below the 16 rows of
	 * spriteFiles. frame is applied only on the first load. If reading fails the slot still holds
	 * the new SpriteSet, so later calls return it without retrying.
	 */
	public static SpriteSet loadClip(int index, int frame) {
		if (LevelData.sprites == null) {
			LevelData.sprites = new SpriteSet[20];
		}

		if (LevelData.sprites[index] != null) {
			return LevelData.sprites[index];
		}

		try {
			LevelData.sprites[index] = new SpriteSet();

			InputStream inputStream = "a".getClass().getResourceAsStream(spriteFiles[index][0]);
			LevelData.sprites[index].readFrom(inputStream);
			LevelData.sprites[index].currentIndex = frame;

			inputStream.close();
			inputStream = null;
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println("MainCanvas.loadingBaseImageClip() error");
		}
		return LevelData.sprites[index];
	}

	/**
	 * Always returns length unless read() throws. At end of stream read() gives -1, so those bytes
	 * are stored as -1 and no error is reported.
	 */
	public static int readBytes(InputStream inputStream, byte[] bytes, int offset, int length) {
		try {
			for (int i = 0; i < length; i++) {
				bytes[offset + i] = (byte) inputStream.read();
			}
			return length;
		} catch (Exception exception) {
			return -1;
		}
	}

	/**
	 * Gives 0..255 for a byte, and -1 both at end of stream and when read() throws.
	 */
	public static int readByte(InputStream inputStream) {
		try {
			return inputStream.read();
		} catch (Exception exception) {
			return -1;
		}

	}

	/**
	 * Big-endian, with each byte treated as unsigned. Example: bytes 1 and -1 give high 1, then
	 * 256 + (-1) = 255, plus 256 for the negative low byte = 511, which equals 1 * 256 + 255.
	 */
	public static final int toUnsignedShort(byte[] bytes, int offset) {
		int high = bytes[offset++];
		if (high < 0) {
			high += 256;
		}
		int value = ((high << 8) + bytes[offset]);
		if (bytes[offset] < 0) {
			value += 256;
		}
		return value;
	}

	/**
	 * Two bytes past end of stream are read as -1 each, and so they give 65535. Only a thrown
	 * exception gives -1.
	 */
	public static int readShort(InputStream inputStream) {
		try {
			for (int i = 0; i < 2; i++) {
				shortBytes[i] = (byte) inputStream.read();
			}
			return toUnsignedShort(shortBytes, 0);
		} catch (Exception exception) {
			return -1;
		}

	}

	/**
	 * Both bounds are inclusive, and the result is -1 when max <= min. Example: min 2, max 5 gives
	 * nextInt() % 4 in -3..3, whose absolute value is 0..3, so the result is 2..5.
	 */
	public static int getRandomNum(int min, int max) {
		try {
			if (max - min <= 0) {
				return -1;
			}
			int offset = Math.abs(random.nextInt() % (max - min + 1));
			return offset + min;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return -1;
	}

	/**
	 * Uses the Graphics that paint() stored, so it is meant for calls made during paint().
	 */
	public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	// draws the '&'-separated lines of a string, returns whether the text ended near the top
	public static boolean drawPlainText(String string, int x, int y, Graphics graphics, int align, int lineHeight, int color, int outlineColor, int style, Font font) {
		// Each '&'-separated line moves y by lineHeight, or 12 when lineHeight < 1. With
		// clipToBand set only lines with y in clipTop..clipBottom are drawn, clipped to that band,
		// otherwise those in 0..205. align 2 centres on x = 88 whatever x is passed. Example: one
		// line from y 0 with step 20 ends at 20 < 39, so true.
		int start = 0;
		int pos = 0;
		String line;
		int anchor;
		int step = lineHeight < 1 ? 12 : lineHeight;
		while (true) {
			if (pos < string.length() && string.charAt(pos) != '&') {
				pos++;
				continue;
			}
			line = string.substring(start, pos);
			if (clipToBand) {
				if (clipTop <= y && y <= clipBottom) {
					graphics.setClip(0, clipTop, 176, clipBottom - clipTop);
					anchor = Graphics.TOP;
					if (align == 2) {
						anchor |= Graphics.HCENTER;
						x = 176 / 2;
					} else if (align == 1) {
						anchor |= Graphics.RIGHT;
					} else {
						anchor |= Graphics.LEFT;
					}
					if (style == 1) {
						drawShadowText(line, x, y, graphics, color, outlineColor, anchor, 1, font);
					} else {
						drawShadowText(line, x, y, graphics, color, outlineColor, anchor, 0, font);
					}
				}
			} else if (0 <= y && y <= 205) {
				graphics.setClip(0, 0, 176, 205);
				anchor = Graphics.TOP;
				if (align == 2) {
					anchor |= Graphics.HCENTER;
					x = 176 / 2;
				} else if (align == 1) {
					anchor |= Graphics.RIGHT;
				} else {
					anchor |= Graphics.LEFT;
				}
				if (style == 1) {
					drawShadowText(line, x, y, graphics, color, outlineColor, anchor, 1, font);
				} else {
					drawShadowText(line, x, y, graphics, color, outlineColor, anchor, 0, font);
				}
			}
			y += step;
			pos++;
			start = pos;
			if (pos >= string.length()) {
				return y < (step * 2) - 1;
			}
		}
	}

	// style 1 draws an outline in outlineColor around the text
	public static void drawShadowText(String string, int x, int y, Graphics graphics, int color, int outlineColor, int anchor, int style, Font font) {
		graphics.setFont(font);
		switch (style) {
			case 1:
				// The outline colour is drawn at four one-pixel offsets, and the text colour is
				// drawn on top.
				graphics.setColor(outlineColor);
				graphics.drawString(string, x - 1, y, anchor);
				graphics.drawString(string, x + 1, y, anchor);
				graphics.drawString(string, x, y - 1, anchor);
				graphics.drawString(string, x, y + 1, anchor);
				graphics.setColor(color);
				graphics.drawString(string, x, y, anchor);
				break;
			default:
				graphics.setColor(color);
				graphics.drawString(string, x, y, anchor);
				break;
		}
	}

	/**
	 * Only the selected entry's image is drawn, over the story image, at y 95 + index * (height +
	 * 2). For example, with 20 px images, entry 2 sits at y 139.
	 */
	public void drawMenuScreen(int index) {
		g.drawImage(this.detailImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.menuImages[index], 8, 95 + index
		    * (this.menuImages[index].getHeight() + 2), Graphics.TOP | Graphics.LEFT);
	}

	public void selectMenu() {
		// Keys 0 and 2 move up and keys 1 and 3 move down, wrapping at both ends of the five
		// entries.
		if (keyStates[0] == 1 || keyStates[2] == 1) {
			this.index--;
			if (this.index < 0) {
				this.index = this.menuImages.length - 1;
			}
		}
		if (keyStates[1] == 1 || keyStates[3] == 1) {
			this.index++;
			if (this.index == this.menuImages.length) {
				this.index = 0;
			}
		}
		if (keyStates[4] == 1 || keyStates[6] == 1) {
			int level;
			switch (this.index) {
				case 0:
					level = 1;
					try {
						// If readLevel() throws, the game starts from level 1. A saved level above
						// 1 first asks through the progress screen whether to start over.
						level = this.saveManager.readLevel();
					} catch (Exception exception) {
						level = 1;
					}

					if (level > 1) {
						loadType = level;
						MSTAT = 5;
					} else {
						loadType = 1;
						loadingIndex = 0;
						MSTAT = 22;
						inputEnabled = false;
						// The menu images are freed before the level load; loadMenu() reloads them
						// afterwards.
						this.clearPictureArray();
						this.index = 0;
					}
					break;
				case 1:
					this.backPage = MSTAT;
					MSTAT = 2;
					break;
				case 2:
					this.aboutPage.showInfo("Помощь");
					break;
				case 3:
					this.aboutPage.showInfo("Включено");
					break;
				case 4:
					this.exitGame();
			}
		}
	}

	public void pauseMenuSelect() {
		if (keyStates[0] == 1 || keyStates[2] == 1) {
			this.index--;
			if (this.index < 0) {
				this.index = pauseItems.length - 1;
			}
		}
		if (keyStates[1] == 1 || keyStates[3] == 1) {
			this.index++;
			if (this.index > pauseItems.length - 1) {
				this.index = 0;
			}
		}
		// Slot 5 resumes play from any entry. Slots 4 and 6 confirm the highlighted entry.
		if (keyStates[5] == 1) {
			MSTAT = 0;
		}
		if (keyStates[4] == 1 || keyStates[6] == 1) {
			switch (this.index) {
				case 0:
					MSTAT = 0;
					break;
				case 1:
					MSTAT = 22;
					inputEnabled = false;
					loadingIndex = 0;
					break;
				case 2:
					this.backPage = MSTAT;
					MSTAT = 2;
					break;
				case 3:
					this.aboutPage.showInfo("Помощь");
					break;
				case 4:
					this.aboutPage.showInfo("Включено");
					break;
				case 5:
					MSTAT = 23;
					inputEnabled = false;
					loadingIndex = 0;
					this.index = 0;
					aMusic.stop();
			}
		}
		// All keys are cleared on every pause tick, so a held key never reaches state 2 here and
		// each press acts once.
		keyParametersInitialization();
	}

	public void drawPauseMenu(int index) {
		for (int i = 0; i < pauseItems.length; i++) {
			int outline = colorGray;
			if (i == index) {
				outline = colorGold;
			}
			// Six entries, 25 px apart from y 15. The selected one gets a colorGold outline and
			// the rest get colorGray.
			drawShadowText(pauseItems[i], 88, 15 + (i * 25), g, colorPaleYellow, outline, Graphics.TOP | Graphics.HCENTER, 1,
					textFont);
		}
		g.setClip(0, 0, 176, 205);
		drawSoftKeys(defaultFont, "Выбор", "");
	}

	public void helpInformation(int index) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 205);
		g.setColor(colorPaleYellow);
		g.setFont(defaultFont);
		// Text wraps to 160 px, and lines are drawn 18 px apart from y 20, centred on x 88.
		Vector vector = this.wrapText(LevelData.helpTexts[index], defaultFont, 160, "");
		for (int i = 0; i < vector.size(); i++) {
			g.drawString(String.valueOf(vector.elementAt(i)), 88, 20 + i * 18, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, 176, 205);
		drawSoftKeys(defaultFont, "Выбор", "");
	}

	public void nextHelpPage() {
		// After the last page the help state does not stay: it starts loading the main menu.
		if (keyStates[4] == 1 || keyStates[6] == 1) {
			this.helpPage++;
		}
		if (this.helpPage >= LevelData.helpTexts.length) {
			this.helpPage = 0;
			MSTAT = 23;
			inputEnabled = false;
			loadingIndex = 0;
			this.index = 0;
		}
	}

	public void drawGameOver() {
		drawShadowText("Конец игры", 88, 102, g, 16777215, 16763955, Graphics.TOP | Graphics.HCENTER, 1, textFont);
	}

	public void gameOver() {
		if (System.currentTimeMillis() - GameCanvas.timeGameOver >= 1500L) {
			this.destroyOldImages();
			MSTAT = 23;
			inputEnabled = false;
			loadingIndex = 0;
			this.index = 0;
		}
	}

	public void drawGameProgress() {
		int spacing = 22;
		int top = 15;
		g.setFont(defaultFont);
		g.setColor(16777215);
		// Seven lines, 22 px apart from y 15, so the last line's top is at y 147.
		for (int i = 0; i < this.progressLines.length; i++) {
			g.drawString(this.progressLines[i], 88, top + i * spacing, Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftKeys(defaultFont, "Да", "Нет");
	}

	public void gameProgress() {
		// Slot 5 keeps the saved loadType and slot 6 resets it to 1. Both start a level load.
		if (keyStates[5] == 1) {
			loadingIndex = 0;
			MSTAT = 22;
			inputEnabled = false;
			this.clearPictureArray();
			this.index = 0;
		}
		if (keyStates[6] == 1) {
			loadType = 1;
			loadingIndex = 0;
			MSTAT = 22;
			inputEnabled = false;
			this.clearPictureArray();
			this.index = 0;
		}
	}

	public void drawSoundScreen() {
		String string = MusicPlayer.soundOn ? "<Вкл.>" : "<Выкл.>";
		drawPlainText("Звук" + string, 176, 70, g, 2, 20, colorPaleYellow, colorGold, 0, textFont);
		g.setClip(0, 0, 176, 205);
		drawSoftKeys(defaultFont, "Возврат", "");
	}

	public void controlSound() {
		// Slots 5 and 6 go back to the state that opened this screen, and slots 2 and 3 toggle
		// sound.
		if (keyStates[6] == 1 || keyStates[5] == 1) {
			MSTAT = this.backPage;
		}
		if (keyStates[2] == 1 || keyStates[3] == 1) {
			MusicPlayer.soundOn = !MusicPlayer.soundOn;
			// opened from the pause menu, so the music is loaded
			if (this.backPage == 6) {
				if (MusicPlayer.soundOn == false)
					aMusic.stop();
				else {
					aMusic.play();
				}
			}
		}
	}

	/**
	 * A load failure is printed and not thrown.
	 */
	private void createMenuImages() {
		try {
			titlebar[0] = ImageLoader.load("/mainbar.png");

			titlebar[1] = ImageLoader.load("/menu.png");
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Bar width is 43 * currentHp / maxHp, so maxHp must be positive. For example, 50 of 100 hp
	 * gives a 21 px bar from x 26.
	 */
	private void drawHealthBar(int currentHp, int maxHp) {
		g.setClip(0, -10, 176, 205);
		g.drawImage(titlebar[0], 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(16711680);
		g.fillRect(26, 8, 43 * currentHp / maxHp, 5);
	}

	private boolean drawPagedText(Font font, int background, int color, int width, int height, int x, int y, int textIndex, int textPage) {
		Vector vector = this.wrapText(LevelData.pageTexts[textIndex], font, width - 6, "");
		// Each line takes the font height plus 3 px. With height 50 and a 12 px font, that is 50 /
		// 15 = 3 lines per page, and the pages are the line count divided by 3, rounded up.
		int linesPerPage = height / (font.getHeight() + 3);
		if (textPage < vector.size() / linesPerPage + ((vector.size() % linesPerPage) > 0 ? 1 : 0)
		    && textPage >= 0) {
			g.setClip(0, 0, 176, 225);
			g.setColor(background);
			// The fill is always 50 px tall, whatever height is passed, and it starts height
			// pixels above the bottom of the screen.
			g.fillRect(0, 205 - height, 176, 50);
			g.setColor(16763955);
			g.drawRect(0, 205 - height - 1, 175, height);
			// Half the leftover space goes above the lines; with the numbers above, 50 % 15 / 2 =
			// 2 px.
			int margin = height % (font.getHeight() + 3) / 2;
			g.setFont(font);
			for (int line = 0; line < linesPerPage && textPage * linesPerPage
			    + line < vector.size(); line++) {
				g.setColor(color);
				g.drawString(String.valueOf(vector.elementAt(textPage * linesPerPage + line)), 3,
						205 - height + margin + font.getHeight() * line + 3 * line,
						Graphics.TOP | Graphics.LEFT);
			}
			return true;
		}
		return false;
	}

	// splits the text into lines that fit the width, preferring breaks after one of breakChars
	public Vector wrapText(String string, Font font, int width, String breakChars) {
		Vector vector = new Vector();
		// The previous line's end is the first guess for the next break, which keeps the width
		// search short when lines are similar in length.
		int lastEnd = 1;

		try {
			while (!string.equals("")) {
				// A newline ends the line when the text before it fits. A newline at index 0 gives
				// end 0, so an empty line is added and the newline is then stripped.
				int end = string.indexOf("\n");
				if ((end > 0)
				    && (font.stringWidth(string.substring(0, end)) >= width)) {
					end = -1;
				}
				breakSearch: {
					if (end == -1) {
						if (lastEnd > string.length()) {
							end = string.length();
						} else {
							end = lastEnd;
							// The search steps down from a guess that overflows and up from one
							// that fits. It stops at the last length that fits when one more
							// character would not, or at the end of the text.
							int step = font.stringWidth(string.substring(0, end)) > width ? -1 : 1;
							if (end < string.length()) {
								do {
									if (font.stringWidth(string.substring(0, end)) <= width
									    && font.stringWidth(string.substring(0, end + 1)) > width) {
										break;
									}
									end += step;
								}
								while (end != string.length());
							}
						}
						// It backs up to just after the nearest break character. If none is found
						// before the start, the width-based end is kept.
						if (!breakChars.equals("")) {
							int saved = end;
							if (end < string.length()) {
								do {
									if (breakChars.indexOf(string.substring(end - 1, end)) != -1) {
										break breakSearch;
									}
								}
								while (--end != 0);
								end = saved;
							}
						}
					}
				}
				lastEnd = end;
				vector.addElement(string.substring(0, end));
				if (end == string.length()) {
					string = "";
				} else {
					string = string.substring(end);
					// A newline at the break is dropped, so it does not begin the next line.
					// Example: "ab\ncd" with "ab" fitting gives the lines "ab" and "cd".
					if (string.substring(0, 1).equals("\n")) {
						string = string.substring(1);
					}
				}
			}
			return vector;
		} catch (Exception exception) {
			// On an exception the lines collected so far are returned.
			System.out.println("getSubsection:" + exception);
		}
		return vector;
	}

	public void createLoadingImages() {
		this.detailImage = ImageLoader.load("/story.png");
		this.menuImages = new Image[5];
		for (int i = 0; i < this.menuImages.length; i++) {
			this.menuImages[i] = ImageLoader.load("/menu_" + i + ".png");
		}
	}

	/**
	 * Only the menu images are freed; the story image reference is cleared here as well.
	 */
	public void clearPictureArray() {
		this.detailImage = null;
		for (int i = 0; i < this.menuImages.length; i++) {
			this.menuImages[i] = null;
		}
		System.gc();
	}
}
