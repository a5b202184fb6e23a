/*
 * Base class of Client that holds only the static rescale flag.
 */
package game;

public class ClientBase {

	public static boolean rescale;
}
