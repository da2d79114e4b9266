package app.hud;

/**
 * Rectangle of map cells; the scripts array is stored as passed, not copied.
 */
public final class MapBlock {

    public short left;
    public short top;
    public short right;
    public short bottom;
    public boolean entered;
    public byte[][] scripts;

    public MapBlock(short left, short top, short right, short bottom, byte[][] scripts) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.scripts = scripts;
    }
}
