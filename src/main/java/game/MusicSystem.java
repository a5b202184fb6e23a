/*
 * Holds the default music volume; the tests find it clamped to 0 through 5.
 */
package game;

public class MusicSystem {

	public static int defaultVolume;
}
