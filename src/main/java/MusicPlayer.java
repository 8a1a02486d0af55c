import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One piece of music from the JAR, looping; it plays only while soundOn.
 */
public class MusicPlayer {
	public static boolean soundOn = true;
	public Player player = null;

	/**
	 * type names the format, such as "MIDI" for audio/midi.
	 */
	public MusicPlayer(String file, String type) {
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + file),
			    "audio/" + type.toLowerCase());
			this.player.setLoopCount(-1);
			this.player.prefetch();
		} catch (Exception exception) {
			System.out.println("MusicPlayer " + file + ": " + exception);
		}
	}

	public void play() {
		if (!soundOn || this.player == null) {
			return;
		}
		try {
			this.player.start();
		} catch (Exception exception) {
			System.out.println("MusicPlayer.play: " + exception);
		}
	}

	public void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (Exception exception) {
			System.out.println("MusicPlayer.stop: " + exception);
		}
	}
}
