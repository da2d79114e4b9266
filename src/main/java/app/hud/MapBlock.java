package app.hud;

/**
 * Rectangle of map cells; the cells array is stored as passed, not copied.
 */
public final class MapBlock {

    public short left;
    public short top;
    public short width;
    public short height;
    public boolean dirty;
    public byte[][] cells;

    public MapBlock(short l, short t, short w, short h, byte[][] blocks) {
        this.left = l;
        this.top = t;
        this.width = w;
        this.height = h;
        this.cells = blocks;
    }
}
