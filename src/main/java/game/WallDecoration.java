/*
 * Mutable wall decoration record: coordinates, flags, angle, one renderable, a bitset and an info
 * byte.
 */
package game;

public class WallDecoration {
    public int y;
    public int x;
    public int z;
    public int flags;
    public int angle;
    public Renderable renderable;
    public int bitset;
    public byte info;
}
