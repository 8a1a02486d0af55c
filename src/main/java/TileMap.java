/*
 * Loads a tile map from a resource and paints its visible window through an off-screen buffer used
 * as a wrapping ring. createBuffers sizes that buffer, loadMap fills the shared static tile arrays
 * and takes its tile sheet from GameCanvas.mapImage, and drawView repaints the whole visible tile
 * range when dirty, otherwise only newly exposed columns or rows, then copies up to four buffer
 * pieces onto GameCanvas.g. getTileKind turns a tile's type and flag bits into a small kind code,
 * and unload resets the map state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap
{
	/**
	 * The tile range last painted into the buffer; drawView compares it with the current range to
	 * find which columns and rows to repaint.
	 */
	public static int cachedLeft;
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static String mapName = "";
	public static String spareName = "";
	public static String mapPath = "";
	/**
	 * Forces drawView to repaint the whole visible range once; this class only ever clears it.
	 */
	public static boolean dirty;
	public static Image tilesImage = null;
	public static int tilesPerRow;
	public static byte tileHeight = 16;
	public static byte tileWidth = 16;
	public static byte[] scratch = new byte[4];
	public static short[] tileIndices = null;
	/**
	 * Low four bits give the kind read by getTileKind, high four bits the transform used by
	 * drawTiles.
	 */
	public static byte[] tileFlags = null; //标志
	public static byte[] tileTypes = null;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static Image tileImage = null;
	public static Graphics tileGraphics = null;
	public static int bufferWidth = 0;
	public static int bufferHeight = 0;
	public static Image bufferImage = null;
	public static Graphics bufferGraphics = null;
	/**
	 * The arguments are not used: the buffer is the 176 by 208 area plus one tile on each side,
	 * 208 by 240 for 16-pixel tiles, built from the current tileWidth. Because drawTiles places a
	 * column at column * tileWidth % bufferWidth, the size must stay a whole number of tiles.
	 */
	public static void createBuffers(int width,int height)
	{
		try{
			tileImage = Image.createImage(tileWidth,tileWidth); //选定为正方形...
			tileGraphics = tileImage.getGraphics();
			bufferWidth = 176+2*tileWidth;
			bufferHeight = 208 +2*tileWidth;   //buffer大小必须是方格大小的整数倍，确实如此。
			bufferImage = Image.createImage(bufferWidth,bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
		} catch(Exception e){e.printStackTrace();System.out.println("Map.getMapInstance error!");}
	}
	/**
	 * Tile sizes become zero as well, so drawView would divide by zero until a map is loaded
	 * again.
	 */
	public static void unload()
    {
		mapWidth = 0;mapHeight = 0;tileHeight = 0;tileWidth = 0;tileIndices = null;tileFlags = null;tileTypes = null;tilesPerRow = 0;mapPath = "";mapName="";
		System.gc();	
	}
    
	/**
	 * Reads big-endian height and width shorts, tile height and width bytes, then height * width
	 * tile indices in row-major order, followed by as many flag bytes and type bytes. bc is not
	 * read. Any exception, including a null GameCanvas.mapImage, returns false and may leave some
	 * fields already replaced.
	 */
	public static boolean loadMap(String mapname,boolean bc) //没有用到bc参数
    {
        try {
            int i = 0;
            DataInputStream inputStream = new DataInputStream(
                mapname.getClass().getResourceAsStream(mapname));
            mapHeight = inputStream.readShort();
            mapWidth = inputStream.readShort();
            tileHeight = inputStream.readByte();
            tileWidth = inputStream.readByte();
            int length = mapHeight * mapWidth;
            tileIndices = new short[length];
            tileFlags = new byte[length];
            tileTypes = new byte[length];
            while (i < length) {
                tileIndices[i] = inputStream.readShort();
                ++i;
            }
            inputStream.readFully(tileFlags);
            inputStream.readFully(tileTypes);
            tilesImage = null;
            System.gc();
            tilesImage = GameCanvas.mapImage;
            mapPath = mapname;
            // A 128-pixel-wide sheet with 16-pixel tiles holds 8 tiles per row, which drawTiles
            // uses to find a tile's source position.
            tilesPerRow = tilesImage.getWidth() / tileWidth;
            inputStream.close();
            inputStream = null;
            System.gc();
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Map.loadingMapFromNewData error!");
            return false;
        }
    }
    
    /**
     * cameraX and cameraY are camera pixels. For example, cameraX=40 with 16-pixel tiles gives
     * left 2 and right 2+11+1=14, an inclusive range one tile wider than the view, cut at the
     * map's last column and row.
     */
    public static void drawView(int cameraX, int cameraY) {
        int left = cameraX / tileWidth;
        int right = Math.min(left + 176 / tileWidth + 1, mapWidth - 1);
        int top = cameraY / tileHeight;
        int bottom = Math.min(top + 205 / tileHeight + 1, mapHeight - 1);
        if (dirty) {
            dirty = false;
            drawTiles(bufferGraphics, left, top, right, bottom, true); //左右 从左侧坐标给到左侧坐标
            cachedLeft = left;
            cachedRight = right;
            cachedTop = top;
            cachedBottom = bottom;
        }
    	// When the left column moves right, only the new columns cachedRight + 1 to right are
    	// painted; when it moves left, left to cachedLeft - 1. For example, cached 2 to 14 and now
    	// 3 to 15 paints column 15 alone.
    	if (cachedLeft != left) { //左右坐标不一样，新的区域要重画，此时必定是一个方格大小的距离。
            int left2;
            int right2;
            if (cachedLeft < left) {
                left2 = cachedRight + 1;
                right2 = right;
            } else {
                left2 = left;
                right2 = cachedLeft - 1;
            }
            drawTiles(bufferGraphics, left2, top, right2, bottom, true);//新的左侧在当前位置，右侧坐标在原位置（都只是另一侧边界移动到当前位置，画的的是边界）。
            cachedLeft = left;
            cachedRight = right;
        }
        // Runs after the column update, so on a diagonal move the new rows are painted across the
        // full new column range.
        if (cachedTop != top) { //上下坐标不一样，新的区域要重画，此时必定是一个方格大小的距离。
            int top2;
            int bottom2;
            if (cachedTop < top) {
                top2 = cachedBottom + 1;
                bottom2 = bottom;
            } else {
                top2 = top;
                bottom2 = cachedTop - 1;
            }
            drawTiles(bufferGraphics, left, top2, right, bottom2, true); //新的顶部在当前位置，底部坐标在原位置（都只是另一侧边界移动到当前位置，画的的是边界）。
            cachedTop = top;
            cachedBottom = bottom;
        }
        // Camera positions are taken modulo the buffer size to match where drawTiles put each
        // tile. With bufferWidth 208 and cameraX 300, bufferX is 92 and the right edge is 476 %
        // 208 = 60, which is below 92, so the view wraps.
        int bufferX = cameraX % bufferWidth; //screen x 画到buffer中的起点
        int bufferY = cameraY % bufferHeight;//screen y
        int bufferRightX = (cameraX + 176) % bufferWidth;
        int bufferBottomY = (cameraY + 205) % bufferHeight;
        // Each axis either fits in one piece or splits at the buffer edge, giving one, two or four
        // copies. In the wrapping example above, the pieces are 116 pixels from x 92 and 60 pixels
        // from x 0, totalling 176.
        if (bufferRightX > bufferX) {//位置未越出buffer右侧，只要判断底部
            if (bufferBottomY > bufferY) {
                blitBuffer(true,
                    bufferX, bufferY, 176, 205,
                    0, 0);
            } else {
                blitBuffer(true,
                    bufferX, bufferY, 176, 205 - bufferBottomY,
                    0, 0);
                blitBuffer(true,
                    bufferX, 0, 176, bufferBottomY,
                    0, 205 - bufferBottomY);
            }
        } else {//位置已越出buffer右侧，要判断底部：左上角x坐标从右向左开始画，都在画面左侧。
            if (bufferBottomY > bufferY) {
                blitBuffer(true,
                    bufferX, bufferY, 176 - bufferRightX, 205,
                    0, 0);
                blitBuffer(true,
                    0, bufferY, bufferRightX, 205,
                    176 - bufferRightX, 0);
            } else {
                blitBuffer(true,
                    bufferX, bufferY, 176 - bufferRightX, 205 - bufferBottomY,
                    0, 0);
                blitBuffer(true,
                    bufferX, 0, 176 - bufferRightX, bufferBottomY,
                    0, 205 - bufferBottomY);
                blitBuffer(true,
                    0, bufferY, bufferRightX, 205 - bufferBottomY,
                    176 - bufferRightX, 0);
                blitBuffer(true,
                    0, 0, bufferRightX, bufferBottomY,
                    176 - bufferRightX, 205 - bufferBottomY);
            }
        }
    }


	public static void drawTiles(Graphics g, int left, int top, int right, int bottom, boolean redraw)
    {
        // Rows and columns wrap by subtracting the buffer size, which is exact only because the
        // buffer is a whole number of tiles.
        int startY = top * tileHeight % bufferHeight;
        for (int i = top; i <= bottom; i++) {
            int startX = left * tileWidth % bufferWidth;
            for (int j = left; j <= right; j++) {
                // Each cell is clipped to its tile square; a negative index draws nothing, so the
                // buffer keeps whatever was there.
                short tileIndex = tileIndices[i * (mapWidth) + j];
                g.setClip(startX, startY, tileWidth, tileHeight);
                g.clipRect(startX, startY, tileWidth, tileHeight);
                if (tileIndex >= 0) {
                    byte flags = tileFlags[i * mapWidth + j];
                    // Index 10 with 8 tiles per row sits in row 1, column 2, so srcX is 32 and
                    // srcY is 16.
                    int srcY = (tileIndex / tilesPerRow) * tileHeight;
                    int srcX = (tileIndex % tilesPerRow) * tileWidth;
					// A transformed tile is first copied into the tile-sized tileImage, then drawn
					// with the transform. High nibble 0x10 rotates 180, 0x20 mirrors and rotates
					// 180, 0x40 mirrors, and any other non-zero value is copied unchanged.
					if ((flags & 0xf0) == 0){
						g.drawImage(tilesImage, startX - srcX, startY - srcY, Graphics.TOP | Graphics.LEFT);
					} else {
						tileGraphics.drawImage(tilesImage, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
	                    int trans = Sprite.TRANS_NONE;
						switch (flags & 0xf0) {
						case 0x10:
							trans = Sprite.TRANS_ROT180;
							break;
						case 0x20:
							trans = Sprite.TRANS_MIRROR_ROT180;
							break;
						case 0x40:
							trans = Sprite.TRANS_MIRROR;
							break;
						default:
							break;
						}
						g.drawRegion(tileImage, 
							0, 0, tileImage.getWidth(), tileImage.getHeight(), 
							trans, startX, startY, Graphics.TOP | Graphics.LEFT);
					}
                }
                if ((startX += tileWidth) >= bufferWidth) startX -= bufferWidth;
            }
            if ((startY += tileHeight) >= bufferHeight) startY -= bufferHeight;
        }
    }

    /**
     * Copies a width by height area of the buffer at (sx,sy) to the screen at (dx,dy) by clipping.
     */
    public static void blitBuffer(boolean redraw, int sx, int sy, int width, int height, int dx, int dy) {
    	// The clip confines the draw to the target rectangle, and offsetting the whole buffer by
    	// (dx - sx, dy - sy) lands buffer point (sx, sy) on (dx, dy). redraw is not read.
    	GameCanvas.g.setClip(dx, dy, width, height);
    	GameCanvas.g.clipRect(dx, dy, width, height);
    	GameCanvas.g.drawImage(bufferImage, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Positions outside the map give 2, a type of 30 gives 3, and otherwise the low flag nibble 2
     * gives 2 while every other nibble gives 1. For example, flags 0x42 give 2.
     */
    public static byte getTileKind(int x, int y) {
        if (x < 0 || x >= mapWidth ||
        	y < 0 || y >= mapHeight) {
            return 2;
        } else {
            byte kind = tileTypes[y * mapWidth + x];
            byte flags = tileFlags[y * mapWidth + x];
            if (kind == 30) {
                return 3;
            } else {
                switch (flags & 0x0f) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    return 1;
                }
            }
        }
    }


}
