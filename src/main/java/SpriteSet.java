/*
 * Parses sprite data from a binary stream and draws animation frames by pasting rectangles of one
 * sprite image with mirroring. readFrom must run first: it fills the version, a table of image
 * rectangles (four bytes each), per-frame part lists, and cell lists with their x/y offsets, all
 * read through GameCanvas helpers. drawFrame walks a frame's parts in groups of four bytes
 * (rectangle index, transform flags, x offset, y offset), looks each rectangle up in frameRects
 * and clips GameCanvas.spriteImages[imageIndex] onto GameCanvas.g. getCellIndex and getCellValue
 * read the byte pairs stored per cell.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSet {
	public byte[] frameRects; // rectx, recty, width, height
	public byte[] partData;
	public byte[][] frameParts;
	public byte[][] cellData;
	public byte[] cellCounts; // the number of tiles in each cell
	public byte[] cellOffsets; // x, y

	public int currentIndex = -1;
	public int version = -1;

	/**
	 * Fields are read in a fixed order and each short is counted as two bytes in the returned
	 * total; for example, a rectangle count of 3 allocates and reads 12 bytes.
	 */
	public int readFrom(InputStream in) throws Exception {
		int i, j;
		int total = 0;
		version = GameCanvas.readShort(in);

		total += 2;
		int nFrameRect = GameCanvas.readShort(in);
		total += 2;
		frameRects = new byte[nFrameRect * 4];
		total += GameCanvas.readBytes(in, frameRects, 0, nFrameRect * 4);

		int nFramePartList = GameCanvas.readShort(in);
		total += 2;
		partData = new byte[nFramePartList * 8];
		frameParts = new byte[nFramePartList][];

		// Each part list is a count byte n, then n bytes of part data, then 8 more bytes stored at
		// partData[i * 8].
		for (i = 0; i < nFramePartList; i++) {
			int nFramePart = GameCanvas.readByte(in);
			total++;
			frameParts[i] = new byte[nFramePart];
			total += GameCanvas.readBytes(in, frameParts[i], 0, nFramePart);
			total += GameCanvas.readBytes(in, partData, i * 8, 8);
		}

		// The same variable now holds the cell count, which sizes cellCounts, cellData and
		// cellOffsets.
		nFramePartList = GameCanvas.readShort(in);
		total += 2;
		cellCounts = new byte[nFramePartList];
		cellData = new byte[nFramePartList][];
		cellOffsets = new byte[nFramePartList * 2];

		// Each cell is a count byte j followed by j (index, value) byte pairs, so 3 entries read 6
		// bytes.
		for (i = 0; i < nFramePartList; i++) {
			j = GameCanvas.readByte(in);
			total ++;
			cellCounts[i] = (byte) j;
			cellData[i] = new byte[j * 2];
			total += GameCanvas.readBytes(in, cellData[i], 0, j * 2);
		}

		// The offsets come after all cells, one signed x and one y byte per cell.
		for (i = 0; i < nFramePartList; i++) {
			cellOffsets[i * 2] = (byte) GameCanvas.readByte(in);
			cellOffsets[i * 2 + 1] = (byte) GameCanvas.readByte(in);
		}
		return total;
	}

	/**
	 * Returns the second byte of pair j in cell i as a signed value from -128 to 127, or -1 when
	 * either index is out of range.
	 */
	public int getCellValue(int i, int j) {
		if(i < 0 || i >= cellCounts.length)
			return -1;
		if(j < 0 || j >= cellCounts[i])
			return -1;
		return cellData[i][j * 2 + 1];
	}

	/**
	 * Returns the first byte of pair j as an unsigned value; a stored byte of -56 becomes 256 - 56
	 * = 200. Out of range gives -1.
	 */
	public int getCellIndex(int i, int j) {
		if(i < 0 || i >= cellCounts.length)
			return -1;
		if(j < 0 || j >= cellCounts[i])
			return -1;
		if(cellData[i][j * 2] < 0)
			return 256 + cellData[i][j * 2];
		return cellData[i][j * 2];
	}

	public void drawFrame(int xp, int yp, 
		boolean hFlip, boolean vFlip, 
		int frame, byte[] pixels,byte[] buffer, int imageIndex) {
		byte[] parts = frameParts[frame];
		int iw = GameCanvas.spriteImages[imageIndex].getWidth();
		int ih = GameCanvas.spriteImages[imageIndex].getHeight();
		for(int i = 0; i < parts.length; i += 4) {
			int part = parts[i] & 0xff; // frame part, always from 0 - 255
			int flip = parts[i + 1] & 0xff; // transform flags


			int x = frameRects[part * 4 + 0] & 0xff; // offset x
			int y = frameRects[part * 4 + 1] & 0xff; // offset y
			int w = frameRects[part * 4 + 2] & 0xff; // width
			int h = frameRects[part * 4 + 3] & 0xff; // height

			// Clamps the rectangle to the image; with an image width of 64, x 60 and w 8 leave w
			// 4, and a rectangle lying wholly outside is skipped.
			if(x + w > iw) {
				w = iw - x; // width
			}
			if(y + h > ih) {
				h = ih - y; // height
			}
			if(w <= 0 || h <= 0){
				continue;
			}

			int dx = xp;
			int dy = yp;

			// A whole-sprite flip mirrors the part offset around xp and toggles the part's own
			// mirror bit, so a part already mirrored in the data is drawn unmirrored.
			if(hFlip) {
				dx -= parts[i + 2]; // x
				flip ^= 0x0001;
			} else {
				dx += parts[i + 2]; // x
			}

			if(vFlip) {
				dy -= parts[i + 3]; // y
				flip ^= 0x0002;
			} else {
				dy += parts[i + 3]; // y
			}
			int rw, rh;
			// With bit 0x0004 set, the on-screen width and height swap; otherwise a mirrored part
			// moves left by its width so it extends leftward from its anchor, e.g. xp 100, offset
			// 10, w 16 gives dx 74.
			if((flip & 0x0004) != 0) { // if rotate 90
				if((flip & 0x0001) == 0) {
					dx -= h;
				}
				if((flip & 0x0002) != 0) {
					dy -= w;
				}
				rw = h; rh = w;
			} else {
				if((flip & 0x0001) != 0) {
					dx -= w;
				}
				if((flip & 0x0002) != 0) {
					dy -= h;
				}
				rw = w; rh = h;
			}
			int trans = Sprite.TRANS_NONE;
			// Only flag values 1, 2 and 3 pick a transform, and each recomputes the rectangle's
			// origin inside the flipped image: iw 64, x 8, w 16 gives x 40. Any other value,
			// including those with the rotate bit, resets flip to 0 and draws untransformed.
			switch(flip) {
			case 1: trans = Sprite.TRANS_MIRROR; x = iw - x - w; break;
			case 2: trans = Sprite.TRANS_MIRROR_ROT180; y = ih - y - h; break;
			case 3: trans = Sprite.TRANS_ROT180; x = iw - x - w; y = ih - y - h; break;
			default: flip = 0;break;
			}

			// Parts are clipped to a 205-pixel vertical band: wholly outside it they are skipped,
			// and partly above they are cut at the top, so dy -5 and rh 20 clip to y 0 with height
			// 15.
			if (dy + rh < 0 || dy >= 205){
				continue;
			} else if(dy < 0) {
				GameCanvas.g.setClip(dx, 0, rw, rh + dy);
				GameCanvas.g.clipRect(dx, 0, rw, rh + dy);
			} else if(dy + rh > 205) {
				GameCanvas.g.setClip(dx, dy, rw, 205 - dy);
				GameCanvas.g.clipRect(dx, dy, rw, 205 - dy);
			} else {
				GameCanvas.g.setClip(dx, dy, rw, rh);
				GameCanvas.g.clipRect(dx, dy, rw, rh);
			}
			
			// The whole image is drawn shifted by the rectangle's origin, and the clip set above
			// leaves only that rectangle visible.
			if(flip == 0){
				GameCanvas.g.drawImage(GameCanvas.spriteImages[imageIndex], 
						dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
			} else {
				GameCanvas.drawRegion(GameCanvas.spriteImages[imageIndex],
						0, 0, iw, ih, trans, 
					dx - x, dy - y, 0);
			}
		}
	}
}
