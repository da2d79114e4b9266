package actor;

import app.game.ScreenManager;
import app.hud.CommandCenter;
import core.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the player sees of one unit slot or one map tile. GameController.units holds one per unit
 * slot (index is the unit slot), GameController.heroes one per tile (index is the tile
 * index: 0 and 1 the bases, 2 and up the control points). MapView moves the units and calls paint;
 * moveTo keeps the rest in step with the match each frame.
 *
 * Looks come from GameData (ua.dat): animation set s has the image unitNames[s], the frame size,
 * frame count, foot point and ticks per frame in unitFlags[s * 6 + 0..5], and the frame sequences
 * of its animations (0 idle, 1 move, 2 attack, 3 die) in unitVariants[s][a][0]. Sets 0 to 3 are
 * the unit classes (getSpriteIndex() % 4); a tile uses the set in GameData.buildingData (row 0 the
 * bases, row 1 the control points).
 */
public final class Actor
{
    /**
     * Set while the superweapon script runs: animations hold still.
     */
    public static boolean paused = false;
    /**
     * Folder prefix of the effect images loaded by name.
     */
    public static String assetDir = "";
    // Values of state, tested as bits: 8 fighting, 32 walking; 64 alone means gone. GameController
    // asks for 96 when a unit breaks off a fight to walk away.
    private static final int IDLE = 2;
    private static final int FIGHT = 8;
    private static final int WALK = 32;
    private static final int GONE = 64;

    public short index;
    public int worldX;
    public int worldY;
    public boolean active;
    /**
     * A mobile unit; false for a base or control point.
     */
    public boolean isUnit;
    /**
     * Belongs to the side playing on this phone.
     */
    public boolean friendly;
    public boolean selected;
    /**
     * Under the cursor.
     */
    public boolean hovered;
    public int state = GONE;
    /**
     * A state asked for ahead of the match (2 or 96 when a fight is broken off); it shows until
     * the match's own state for the actor changes.
     */
    public int nextState;
    /**
     * The unit's engaged target as the match holds it (16777225), -1 for none.
     */
    public short targetId = -1;
    public long lastTick;
    /**
     * From the world point to the middle of the frame, used when the view is centred on it.
     */
    public int offsetX;
    // Tile boxes around (worldX >> 4, worldY >> 4) that cover what paint draws: A is repainted
    // for bases, B for units and firing bases, C for control points.
    public int tileAX1;
    public int tileAY1;
    public int tileAX2;
    public int tileAY2;
    public int tileBX1;
    public int tileBY1;
    public int tileBX2;
    public int tileBY2;
    public int tileCX1;
    public int tileCY1;
    public int tileCX2;
    public int tileCY2;
    /**
     * Idle, walking or destroyed look; the attack look while fighting (or, for a tile, while
     * attacked or upgrading); the flash of a base firing its superweapon.
     */
    public AnimatedSprite bodySprite;
    public AnimatedSprite effectSprite;
    public AnimatedSprite flareSprite;
    public boolean firing;
    public boolean visible;

    private int set = -1;
    private int frameWidth;
    private int frameHeight;
    private int anchorX;
    private int anchorY;
    private int bodyAnimation = -1;
    private int lastState = GONE;
    // The pending move order: its destination and whether it still has to be sent.
    private int destinationX;
    private int destinationY;
    private boolean orderPending;
    // Health last seen while not paused; the bar starts from it.
    private int shownValue;
    private int barValue;
    private long barStart;
    private static final long BAR_TIME = 1000L;

    /**
     * index is the unit slot (unit true) or the tile index (unit false). A tile stands at its
     * base or control point position in MapView, so the map must be loaded first.
     */
    public Actor(int index, boolean unit)
    {
        this.index = (short)index;
        isUnit = unit;
        if(unit)
        {
            useSet(0);
        } else
        {
            MapView view = MapView.getInstance();
            worldX = index < 2 ? view.rallyX[index] : view.checkpointX[index - 2];
            worldY = index < 2 ? view.rallyY[index] : view.checkpointY[index - 2];
            useSet(GameData.buildingData[index < 2 ? 0 : 1][0]);
        }
    }

    /**
     * The ordered target of unit u (16777230): a unit index, 0xFF00 | tile, or -1.
     */
    public static short targetOf(short u)
    {
        return UnitData.getUnitShort(u, 16777230);
    }

    public short getIndex()
    {
        return index;
    }

    /**
     * The owner side of the object: 16777220 of unit id, or field 0 of tile id.
     */
    public int getOwner(short id)
    {
        if(isUnit)
            return UnitData.getUnitShort(id, 16777220);
        return TileAccess.readTileField(id, 0);
    }

    public void select()
    {
        selected = true;
    }

    /**
     * Places the actor at world (x, y), brings owner, state and target up to date with the match
     * and moves the sprites to where the view shows that point. walking picks the move animation.
     */
    public void moveTo(int x, int y, boolean walking)
    {
        worldX = x;
        worldY = y;
        int side = GameState.getActiveSide();
        int now;
        if(isUnit)
        {
            if(active)
            {
                useSet(getSpriteIndex() % 4);
                friendly = getOwner(index) == side;
                targetId = UnitData.getUnitShort(index, 16777225);
                now = targetId != -1 ? FIGHT : walking ? WALK : IDLE;
            } else
            {
                targetId = -1;
                now = GONE;
            }
        } else
        {
            int field = TileAccess.readTileField(index, 2);
            active = TileAccess.isTileActive(index);
            friendly = getOwner(index) == side;
            now = !active ? GONE : field == 1 || isUpgrading() ? FIGHT : IDLE;
        }
        if(now != lastState)
        {
            // Whatever was asked of an actor that has just gone is dropped with it.
            if(now == GONE)
            {
                selected = false;
                hovered = false;
                orderPending = false;
            }
            lastState = now;
            nextState = 0;
        }
        state = nextState != 0 ? nextState : now;

        int animation = state == GONE ? 3 : (state & WALK) != 0 ? 1 : 0;
        if(animation != bodyAnimation)
        {
            bodyAnimation = animation;
            bodySprite.setFrameSequence(sequence(animation));
        }
        if(!paused)
        {
            if((state & FIGHT) != 0)
                effectSprite.nextFrame();
            else
                bodySprite.nextFrame();
            if(!isUnit && index < 2)
                shownValue = TileAccess.readTileField(index, 3);
        }
        place();
    }

    public int getWorldX()
    {
        return worldX;
    }

    public int getWorldY()
    {
        return worldY;
    }

    /**
     * True when the rectangle (x, y, w, h) in world pixels overlaps the frame.
     */
    public boolean intersects(int x, int y, int w, int h)
    {
        int left = worldX - anchorX;
        int top = worldY - anchorY;
        return x < left + frameWidth && x + w > left && y < top + frameHeight && y + h > top;
    }

    public boolean isOnScreen()
    {
        int left = worldX - anchorX - MapView.viewX;
        int top = worldY - anchorY - MapView.viewY;
        return left < MapView.getInstance().viewWidth && left + frameWidth > 0 && top < MapView.getInstance().viewHeight && top + frameHeight > 0;
    }

    /**
     * Alive in the match itself: a spawned unit, a tile not destroyed.
     */
    public boolean isAlive()
    {
        if(isUnit)
            return UnitData.isUnitActive(index);
        return TileAccess.isTileActive(index);
    }

    /**
     * True while the body is the sprite shown (the effect sprite is, while fighting).
     */
    public boolean isBodyShown()
    {
        return active && (state & FIGHT) == 0;
    }

    public boolean isAnimatingLayers()
    {
        return firing || !paused && GameData.unitVariants[set][(state & FIGHT) != 0 ? 2 : bodyAnimation][0].length > 1;
    }

    /**
     * Faction row times 4 plus the column of the unit's type in the map's id table: index % 4 is
     * the unit class.
     */
    public int getSpriteIndex()
    {
        int entry[] = (int[])GameState.getInstance().getConfig().indexByValue[UnitData.getUnitShort(index, 16777221)];
        return (entry[0] << 2) + entry[1];
    }

    // The pending move order.

    /**
     * Sets the destination x of a move order, which then waits to be sent.
     */
    public void setDestinationX(int x)
    {
        destinationX = x;
        orderPending = true;
    }

    public void setDestinationY(int y)
    {
        destinationY = y;
        orderPending = true;
    }

    public int getDestinationX()
    {
        return destinationX;
    }

    public int getDestinationY()
    {
        return destinationY;
    }

    /**
     * True while a move order waits to be sent.
     */
    public boolean isOrderPending()
    {
        return orderPending;
    }

    /**
     * The order was sent.
     */
    public void markOrderSent()
    {
        orderPending = false;
    }

    // What the HUD shows.

    /**
     * A control point that is upgrading (state 6 or 7).
     */
    public boolean isUpgrading()
    {
        if(isUnit || index < 2)
            return false;
        int field = TileAccess.readTileField(index, 2);
        return field == 6 || field == 7;
    }

    public boolean isControlPoint()
    {
        return !isUnit && index > 1;
    }

    /**
     * The name the map gives the type (its cell in the name table), or null.
     */
    public String getLabel()
    {
        int type = isUnit ? UnitData.getUnitShort(index, 16777221) : TileAccess.readTileField(index, 1);
        Object indexByValue[] = GameState.getInstance().getConfig().indexByValue;
        if(type < 0 || type >= indexByValue.length || indexByValue[type] == null)
            return null;
        int entry[] = (int[])indexByValue[type];
        return (String)GameState.getInstance().getConfig().nameTable[entry[0]][entry[1]];
    }

    /**
     * Attack of a unit (table 18); -1 hides it.
     */
    public int getAttack()
    {
        if(isUnit)
            return UnitData.getUnitShort(index, 18);
        return -1;
    }

    /**
     * Defence of a unit (table 13) or armour of a base; -1 hides it.
     */
    public int getDefence()
    {
        if(isUnit)
            return UnitData.getUnitShort(index, 13);
        if(index < 2)
            return TileAccess.readCellValue(GameState.getFaction(index + 1), 5);
        return -1;
    }

    /**
     * The unit's portrait: the command bar's icon for training its class.
     */
    public Image getIcon()
    {
        return ((ScreenManager)GameCanvas.engine).loadImage(CommandCenter.cmdPrefix + (getSpriteIndex() % 4 + 1));
    }

    public int getCurrentValue()
    {
        return UnitData.getUnitShort(index, 16777224);
    }

    public int getMaxValue()
    {
        return UnitData.getUnitShort(index, 4);
    }

    // Drawing.

    /**
     * Starts the health bar of a base hit by the superweapon: it runs down from the health seen
     * before the hit to the health now.
     */
    public void startBar()
    {
        barValue = shownValue;
        barStart = System.currentTimeMillis();
    }

    public void paintBar(Graphics g, int viewLeft, int viewTop)
    {
        int full = TileAccess.readCellValue(GameState.getFaction(index + 1), 0);
        int now = TileAccess.readTileField(index, 3);
        long t = System.currentTimeMillis() - barStart;
        int value = t < BAR_TIME ? barValue - (int)((barValue - now) * t / BAR_TIME) : now;
        if(value < 0)
            value = 0;
        int left = worldX - viewLeft - anchorX;
        int top = worldY - viewTop - anchorY - 5;
        g.setColor(0x000000);
        g.fillRect(left, top, frameWidth, 4);
        g.setColor(colour(getOwner(index)));
        if(full > 0)
            g.fillRect(left, top + 1, frameWidth * value / full, 2);
    }

    /**
     * Draws the actor where the view shows it; a hovered actor, or a selected unit, is framed,
     * and a selected unit shows its health above it.
     */
    public void paint(Graphics g)
    {
        place();
        if((state & FIGHT) != 0)
            effectSprite.paint(g);
        else
            bodySprite.paint(g);
        if(firing)
            flareSprite.paint(g);
        if(hovered || selected && isUnit)
        {
            int left = worldX - MapView.viewX - anchorX;
            int top = worldY - MapView.viewY - anchorY;
            g.setColor(selected ? colour(getOwner(index)) : 0xFFFFFF);
            g.drawRect(left, top, frameWidth - 1, frameHeight - 1);
            if(isUnit && getMaxValue() > 0)
                g.fillRect(left, top - 3, frameWidth * getCurrentValue() / getMaxValue(), 2);
        }
    }

    static int colour(int side)
    {
        return side == 1 ? 0xFF4444 : side == 2 ? 0x11FF88 : 0xFFFFFF;
    }

    private void place()
    {
        int x = worldX - MapView.viewX;
        int y = worldY - MapView.viewY;
        bodySprite.setRefPixelPosition(x, y);
        effectSprite.setRefPixelPosition(x, y);
        flareSprite.setRefPixelPosition(x, y);
    }

    /**
     * Takes the look of animation set s, unless it has it already.
     */
    private void useSet(int s)
    {
        if(s == set)
            return;
        set = s;
        frameWidth = GameData.unitFlags[s * 6];
        frameHeight = GameData.unitFlags[s * 6 + 1];
        anchorX = GameData.unitFlags[s * 6 + 3];
        anchorY = GameData.unitFlags[s * 6 + 4];
        Image image = ((ScreenManager)GameCanvas.engine).loadImage(GameData.unitNames[s]);
        bodySprite = new AnimatedSprite(image, frameWidth, frameHeight);
        effectSprite = new AnimatedSprite(image, frameWidth, frameHeight);
        flareSprite = new AnimatedSprite(image, frameWidth, frameHeight);
        bodySprite.defineReferencePixel(anchorX, anchorY);
        effectSprite.defineReferencePixel(anchorX, anchorY);
        flareSprite.defineReferencePixel(anchorX, anchorY);
        bodyAnimation = 0;
        bodySprite.setFrameSequence(sequence(0));
        effectSprite.setFrameSequence(sequence(2));
        flareSprite.setFrameSequence(sequence(2));
        offsetX = (frameWidth >> 1) - anchorX;
        // The frame, plus the 5 pixels above it that the health bars use.
        tileAX1 = tileBX1 = tileCX1 = -((anchorX + 15) >> 4);
        tileAX2 = tileBX2 = tileCX2 = (frameWidth - anchorX + 14) >> 4;
        tileAY1 = tileBY1 = tileCY1 = -((anchorY + 20) >> 4);
        tileAY2 = tileBY2 = tileCY2 = (frameHeight - anchorY + 14) >> 4;
    }

    /**
     * Animation a of the current set, each frame repeated for its ticks per frame.
     */
    private int[] sequence(int a)
    {
        int frames[] = GameData.unitVariants[set][a][0];
        int ticks = GameData.unitFlags[set * 6 + 5];
        int result[] = new int[frames.length * ticks];
        for(int i = 0; i < result.length; i++)
            result[i] = frames[i / ticks];
        return result;
    }
}
