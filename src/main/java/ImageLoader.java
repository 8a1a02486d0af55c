import javax.microedition.lcdui.Image;

public class ImageLoader {
	/**
	 * Returns the image at the resource path, or null when it can't be read.
	 */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			System.out.println("ImageLoader.load " + path + ": " + exception);
			return null;
		}
	}
}
