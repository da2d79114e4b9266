/*
 * Carries the per-map values of one loaded bundle. parseBundle assigns the fifteen scalar stats,
 * the int arrays, the tile and byte data, the image names and the labels. The constructor alone
 * sets the fixed codes for states, directions, modes, tags and anchors.
 */
package actor;

/**
 * Values of a map bundle filled by MapLoader.parseBundle; MapView takes its world layout from
 * them. The scalar fields are read in a fixed stream order.
 */
public final class UnitStats
{
    public int fullMeter;
    public int captureStep;
    public int defense;
    public int speed;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    public int cost;
    public int buildTime;
    public int captureRadius;
    public int rangeMin;
    public int sightRadius;
    public int damageBase;
    public int damageBonus;
    public int armor;
    public int stateIdleCode;
    public int stateMoveCode;
    public int stateAttackCode;
    public int stateDeadCode;
    /**
     * These are static, so they are shared by all instances and left untouched by the constructor
     * and the loader.
     */
    public static int steamPointKind = 5;
    public static int ironPointKind = 6;
    public int maxStates;
    public int maxLevel;
    public int dirNorth;
    public int dirEast;
    public int dirSouth;
    public int dirWest;
    public int dirUp;
    public int animTimes[];
    public int phaseCount;
    public int modeNone;
    public int modeOne;
    public int modeTwo;
    public int modeThree;
    public int modeFour;
    public int checkpointKinds[];
    public String tilesetName;
    public String spriteName;
    public byte portraitData[];
    public int soundIndexes[];
    public int noTarget;
    public int slotCount;
    public int tagZero;
    public int tagOne;
    public int tagTwo;
    public int tagThree;
    public int tagFour;
    public int tagFive;
    public int colours[];
    /**
     * These are package-private, unlike the other fields, so only classes in actor can read them.
     */
    int anchorX;
    int anchorY;
    int anchorZ;
    public int checkpointIncome[];
    public String labels[];
    /**
     * The rows are jagged: each has its own length from the bundle, with values narrowed from
     * ints.
     */
    public byte tiles[][];
    public byte blocking[];

    public UnitStats()
    {
        // parseBundle assigns none of these, so every instance carries the same state, direction,
        // mode and tag codes.
        stateIdleCode = 2;
        stateMoveCode = 3;
        stateAttackCode = 4;
        stateDeadCode = 5;
        maxStates = 6;
        maxLevel = 5;
        dirNorth = 0;
        dirEast = 1;
        dirSouth = 2;
        dirWest = 3;
        dirUp = 4;
        phaseCount = 5;
        modeNone = 0;
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;
        modeFour = 4;
        noTarget = -1;
        slotCount = 6;
        tagZero = 0;
        tagOne = 1;
        tagTwo = 2;
        tagThree = 3;
        tagFour = 4;
        tagFive = 5;
        anchorX = 6;
        anchorY = 4;
        anchorZ = 5;
    }
}
