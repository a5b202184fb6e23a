/*
 * Mutable wall record: coordinates, flags, two renderable parts, a bitset and an info byte.
 */
package game;

public class Wall {
    public int y;
    public int x;
    public int z;
    public int flags0;
    public int flags1;
    public Renderable part0;
    public Renderable part1;
    public int bitset;
    public byte info;
}
