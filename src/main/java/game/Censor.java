/*
 * A single shared flag; the tests find it true unless the disable-censor setting is true.
 */
package game;

public class Censor {

	public static boolean enabled;
}
