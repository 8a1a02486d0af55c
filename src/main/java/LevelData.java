/**
 * The game itself: the level being played, built from its map, and each of its actors. An actor
 * is a LevelData too, with type its row in GameCanvas.spriteFiles: 0 the player, 1 skeleton, 2
 * stone man, 3 red slime, 4 blue slime, 5 ball, 6 blood, 7 explosive, 8 blue door, 9 red door, 10
 * gun, 11 key, 12 stone, 13 green switch, 14 red switch, 15 cup. An actor's place (x, y) is the
 * middle of its feet, in map pixels; its boxes come from its frame in the sprite data.
 */
public class LevelData {
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static LevelData player = null;
	public static LevelData[] actors = new LevelData[0];
	public static SpriteSet[] sprites = null;
	public static int levelNumber = 1;
	public static int keys = 0;
	public static boolean hasGun = false;
	public static int textIndex = 0;
	public static String[] pageTexts = {
	    "Злой колдун похитил принцессу и спрятал её в подземелье. Принц спускается за ней. Иди вправо, прыгай и лезь по лестнице, чтобы найти кубок.",
	    "Дверь заперта синим замком: найди ключ. Камень в проходе не сдвинуть, но взрывчатка (0) его разрушит.",
	    "Красную дверь открывает переключатель. Ударь по нему (5), и он станет зелёным.",
	    "Здесь лежит ружьё. С ним кнопка 0 стреляет шаром, который убивает любого врага.",
	    "Синие слизни стерегут глубокие залы. Ключ, дверь, камень: ты уже знаешь, что делать.",
	    "Последний зал. За красной дверью ждёт кубок, а за ним принцесса."};
	public static String[] helpTexts = {
	    "Колдун повержен, и подземелье больше не страшно.",
	    "Принц выводит принцессу на свет, и в королевстве начинается праздник.",
	    "Спасибо за игру!"};
	/** Hit points at the start for rows 0..4; every other actor has 1. */
	private static final int[] MAX_HP = {10, 3, 6, 2, 2};
	private static final int STAND = 0, CROUCH = 1, ATTACK = 2, FUSE = 0, BURST = 1;

	public int type;
	public int x;
	public int y;
	public int vx = 0;
	public int vy = 0;
	public int hp;
	public int maxHp;
	public boolean faceLeft = false;
	public boolean climbing = false;
	/** Ticks the player can't be hurt again. */
	public int timer = 0;
	public int cell = 0;
	public int step = 0;
	public int ticks = 0;
	public int frame = 0;

	/**
	 * Builds level mapType (1..6) from "/level" + mapType + ".map", with an actor at each tile whose
	 * type is 100 + its row, standing on that tile's foot. The level's text opens it.
	 */
	public LevelData(int mapType) {
		levelNumber = mapType;
		actors = new LevelData[64];
		keys = 0;
		hasGun = false;
		TileMap.loadMap("/level" + mapType + ".map", true);
		TileMap.dirty = true;
		for (int i = 0; i < 16; i++) {
			GameCanvas.loadClip(i, 0);
		}
		for (int i = 0; i < TileMap.tileTypes.length; i++) {
			if (TileMap.tileTypes[i] >= 100) {
				LevelData actor = spawn(TileMap.tileTypes[i] - 100, i % TileMap.mapWidth
				    * TileMap.tileWidth + TileMap.tileWidth / 2, (i / TileMap.mapWidth + 1)
				    * TileMap.tileHeight);
				if (actor.type == 0) {
					player = actor;
				}
			}
		}
		textIndex = mapType - 1;
		GameCanvas.dialogVisible = true;
		GameCanvas.textPage = 0;
		followPlayer();
	}

	private LevelData(int row, int x, int y) {
		this.type = row;
		this.x = x;
		this.y = y;
		this.hp = row < MAX_HP.length ? MAX_HP[row] : 1;
		this.maxHp = this.hp;
		this.frame = sprites[row].getCellIndex(0, 0);
	}

	/** Puts a new actor in the first free slot; when none is free it still acts, unseen. */
	private static LevelData spawn(int row, int x, int y) {
		LevelData actor = new LevelData(row, x, y);
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				actors[i] = actor;
				break;
			}
		}
		return actor;
	}

	private static void remove(LevelData actor) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == actor) {
				actors[i] = null;
			}
		}
	}

	/**
	 * One tick of play. While the level's text shows, fire turns its page and nothing else moves.
	 */
	public void update(int cameraX, int cameraY) {
		if (GameCanvas.dialogVisible) {
			if (GameCanvas.keyStates[4] == 1) {
				GameCanvas.textPage++;
			}
			return;
		}
		if (GameCanvas.keyStates[11] == 1) {
			finishLevel();
			return;
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].act();
			}
		}
		followPlayer();
	}

	/** Centres the camera on the player, kept inside the map. */
	private static void followPlayer() {
		cameraX = Math.max(0, Math.min(player.x - 88, TileMap.mapWidth * TileMap.tileWidth - 176));
		cameraY = Math.max(0, Math.min(player.y - 120, TileMap.mapHeight * TileMap.tileHeight - 205));
	}

	public void draw() {
		for (int i = 0; i < actors.length; i++) {
			LevelData actor = actors[i];
			if (actor != null) {
				sprites[actor.type].drawFrame(actor.x - cameraX, actor.y - cameraY,
				    actor.faceLeft, false, actor.frame, null, null, actor.type);
			}
		}
	}

	/** Levels 1-5 go on to the next through GameCanvas's loading, which saves it; 6 to the ending. */
	private static void finishLevel() {
		if (levelNumber < 6) {
			GameCanvas.loadType = levelNumber + 1;
			GameCanvas.loadingIndex = 0;
			GameCanvas.MSTAT = 22;
			GameCanvas.inputEnabled = false;
		} else {
			GameCanvas.MSTAT = 7;
		}
	}

	private void act() {
		boolean ended = this.animate();
		switch (this.type) {
			case 0:
				this.actPlayer(ended);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				this.actEnemy();
				break;
			case 5:
				LevelData enemy = this.touchingEnemy();
				if (enemy != null) {
					hurt(enemy, enemy.hp);
				}
				if (enemy != null || !this.move(this.vx, 0)) {
					remove(this);
				}
				break;
			case 6:
				if (ended) {
					remove(this);
				}
				break;
			case 7:
				if (ended && this.cell == FUSE) {
					this.setCell(BURST);
					this.strike(3);
				} else if (ended) {
					remove(this);
				}
				break;
		}
	}

	private void actPlayer(boolean ended) {
		byte[] key = GameCanvas.keyStates;
		if (this.timer > 0) {
			this.timer--;
		}
		boolean ladderHere = kindAt(this.x, this.y - 1) == 3;
		if (!this.climbing && (key[0] > 0 && ladderHere || key[1] > 0
		    && (ladderHere || this.onLadderTop()))) {
			this.climbing = true;
			this.vy = 0;
			this.x = this.x / TileMap.tileWidth * TileMap.tileWidth + TileMap.tileWidth / 2;
		}
		boolean grounded = false;
		if (this.climbing) {
			if (key[0] > 0) {
				this.move(0, -2);
			} else if (key[1] > 0) {
				this.move(0, 2);
			}
			this.climbing = kindAt(this.x, this.y - 1) == 3 && key[2] <= 0 && key[3] <= 0;
		} else {
			grounded = this.fall();
			if (grounded && (key[0] == 1 || key[0] == 3)) {
				this.vy = -8;
			}
		}
		boolean crouching = grounded && key[1] > 0;
		if (!crouching && key[2] > 0) {
			this.faceLeft = true;
			this.move(-3, 0);
		} else if (!crouching && key[3] > 0) {
			this.faceLeft = false;
			this.move(3, 0);
		}
		if (this.cell != ATTACK || ended) {
			this.setCell(crouching ? CROUCH : STAND);
		}
		if ((key[4] == 1 || key[4] == 3) && this.cell != ATTACK) {
			this.setCell(ATTACK);
			this.strike(1);
		}
		if (key[7] == 1 && hasGun) {
			spawn(5, this.x, this.y - 12).vx = this.faceLeft ? -6 : 6;
		} else if (key[7] == 1) {
			spawn(7, this.x, this.y);
		}
		int[] body = this.box(0);
		for (int i = 0; i < actors.length; i++) {
			LevelData other = actors[i];
			if (other == null || other == this || !overlap(body, other.box(0), 1)) {
				continue;
			}
			if (other.type == 8 && keys > 0) {
				keys--;
				remove(other);
			} else if (other.type == 10) {
				hasGun = true;
				remove(other);
			} else if (other.type == 11) {
				keys++;
				remove(other);
			} else if (other.type == 15) {
				finishLevel();
			}
		}
	}

	/** Walks to and fro on its floor, turning at walls and edges, and hurts the player it touches. */
	private void actEnemy() {
		if (this.fall()) {
			int front = this.faceLeft ? -1 : 1;
			int[] body = this.box(0);
			int footX = front < 0 ? body[0] - 1 : body[0] + body[2];
			if (kindAt(footX, this.y) != 2 || !this.move(front, 0)) {
				this.faceLeft = !this.faceLeft;
			}
		}
		if (player.timer == 0 && overlap(this.box(0), player.box(0), 1)) {
			player.timer = 20;
			hurt(player, 1);
		}
	}

	/**
	 * Hurts the player and enemies that the attack box reaches, but this actor; an explosive (row
	 * 7) also clears stones, and the player's blow turns red switches green, opening the red doors.
	 */
	private void strike(int damage) {
		int[] reach = this.box(4);
		for (int i = 0; i < actors.length; i++) {
			LevelData other = actors[i];
			if (other == null || other == this || !overlap(reach, other.box(0), 1)) {
				continue;
			}
			if (other.type <= 4) {
				hurt(other, damage);
			} else if (other.type == 12 && this.type == 7) {
				remove(other);
			} else if (other.type == 14 && this.type == 0) {
				other.type = 13;
				for (int j = 0; j < actors.length; j++) {
					if (actors[j] != null && actors[j].type == 9) {
						actors[j] = null;
					}
				}
			}
		}
	}

	/** The first enemy whose body meets this actor's body. */
	private LevelData touchingEnemy() {
		int[] body = this.box(0);
		for (int i = 0; i < actors.length; i++) {
			LevelData other = actors[i];
			if (other != null && other.type >= 1 && other.type <= 4
			    && overlap(body, other.box(0), 1)) {
				return other;
			}
		}
		return null;
	}

	/** Costs hp and leaves blood; at 0 an enemy goes and the player's game is over. */
	private static void hurt(LevelData target, int damage) {
		target.hp -= damage;
		int[] body = target.box(0);
		spawn(6, target.x, body[1] + body[3] / 2);
		if (target.hp > 0) {
			return;
		}
		if (target != player) {
			remove(target);
		} else if (GameCanvas.MSTAT == 0) {
			GameCanvas.aMusic.stop();
			GameCanvas.timeGameOver = System.currentTimeMillis();
			GameCanvas.MSTAT = 8;
		}
	}

	/**
	 * Shows each frame of the cell for its value in ticks; returns true when the cell has run out
	 * and starts over.
	 */
	private boolean animate() {
		SpriteSet sprite = sprites[this.type];
		if (++this.ticks < sprite.getCellValue(this.cell, this.step)) {
			return false;
		}
		this.ticks = 0;
		this.step++;
		boolean ended = sprite.getCellIndex(this.cell, this.step) < 0;
		if (ended) {
			this.step = 0;
		}
		this.frame = sprite.getCellIndex(this.cell, this.step);
		return ended;
	}

	private void setCell(int cell) {
		this.cell = cell;
		this.step = 0;
		this.ticks = 0;
		this.frame = sprites[this.type].getCellIndex(cell, 0);
	}

	/** Gravity: returns true when standing on something. */
	private boolean fall() {
		if (this.vy < 8) {
			this.vy++;
		}
		if (this.move(0, this.vy)) {
			return false;
		}
		boolean landed = this.vy > 0;
		this.vy = 0;
		return landed;
	}

	/**
	 * Moves along one axis a pixel at a time and stops before what blocks; returns false when
	 * stopped.
	 */
	private boolean move(int dx, int dy) {
		int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
		int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
		for (int i = Math.abs(dx + dy); i > 0; i--) {
			if (stepY > 0 && !this.climbing && this.onLadderTop()) {
				return false;
			}
			this.x += stepX;
			this.y += stepY;
			if (this.blocked()) {
				this.x -= stepX;
				this.y -= stepY;
				return false;
			}
		}
		return true;
	}

	/** Solid tiles block, and so do closed doors and stones. */
	private boolean blocked() {
		int[] body = this.box(0);
		for (int tileY = body[1] / TileMap.tileHeight; tileY <= (body[1] + body[3] - 1)
		    / TileMap.tileHeight; tileY++) {
			for (int tileX = body[0] / TileMap.tileWidth; tileX <= (body[0] + body[2] - 1)
			    / TileMap.tileWidth; tileX++) {
				if (TileMap.getTileKind(tileX, tileY) == 2) {
					return true;
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			LevelData other = actors[i];
			if (other != null && other != this && (other.type == 8 || other.type == 9
			    || other.type == 12) && overlap(body, other.box(0), 0)) {
				return true;
			}
		}
		return false;
	}

	/** A ladder's top tile carries what stands on it, like a floor. */
	private boolean onLadderTop() {
		return this.y % TileMap.tileHeight == 0 && kindAt(this.x, this.y) == 3
		    && kindAt(this.x, this.y - 1) != 3;
	}

	private static int kindAt(int x, int y) {
		return TileMap.getTileKind(x / TileMap.tileWidth, y / TileMap.tileHeight);
	}

	/**
	 * The box at offset in the frame's 8 bytes of sprite data (0 body, 4 attack): left, top,
	 * width and height in map pixels, mirrored when the actor faces left.
	 */
	private int[] box(int offset) {
		byte[] data = sprites[this.type].partData;
		int i = this.frame * 8 + offset;
		int left = this.faceLeft ? -data[i] - data[i + 2] : data[i];
		return new int[] {this.x + left, this.y + data[i + 1], data[i + 2], data[i + 3]};
	}

	/** Whether the boxes overlap, or with edge 1 also just meet; an empty box meets nothing. */
	private static boolean overlap(int[] a, int[] b, int edge) {
		return a[2] > 0 && a[0] < b[0] + b[2] + edge && b[0] < a[0] + a[2] + edge
		    && a[1] < b[1] + b[3] + edge && b[1] < a[1] + a[3] + edge;
	}
}
