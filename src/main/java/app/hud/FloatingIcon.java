/*
 * Shows short-lived icons on the map. The static methods keep, per team, up to three five-int
 * records (kind, x, y, unitIndex, unitID) in the game's data store and replay them through
 * GuiManager.showCustom. Each instance holds its images for 3 seconds, steps through a fade, then
 * drops them, and can glide vertically. Records are packed from the front and a kind of 0 ends the
 * list, so addSlot fills the first free record and both readers stop at the first empty one.
 */
package app.hud;

import actor.GameState;
import app.game.ScreenManager;
import core.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingIcon {

    public static short defaultDirection = -1;
    private short direction = EventQueue.ICON_DIRECTION;
    /**
     * Number of ints stored per slot.
     */
    public static byte slotSize = 5;
    /**
     * Records per team; addSlot drops a new record when all three are taken.
     */
    public static byte slotCount = 3;
    private int kind;
    public long startTime;
    public int phase;
    private static int[] fadeSteps = {
        238,
        204,
        170,
        136,
        102,
        68,
        34,
        0
    };
    /**
     * 8 steps over 500 ms give 62 ms per step after integer division.
     */
    private static long fadeInterval = 500 / fadeSteps.length;
    private int frame = 0;
    private Image effectImage;
    private Image kindImage;
    int posX;
    int posY;
    boolean moving = false;
    int targetY;

    public static void drawSlots() {
        // Active side 2 reads store entry 3, any other side entry 2; clearSlots and addSlot map
        // their team argument the same way.
        int teamIdx = GameState.getActiveSide() == 2 ? 3 : 2;
        int[] slots = (int[]) GameState.getInstance().getDataStore().getObject(2, teamIdx);
        int i = 0;
        for (; i < slotCount; i++) {
            int pos = i * slotSize;
            if (slots[pos] != 0) {
                GuiManager.getInstance().showCustom(slots[pos], slots[pos + 1],
                        slots[pos + 2], slots[pos + 3], slots[pos + 4]);
            } else {
                break;
            }
        }
    }

    public static void clearSlots(int teamE) {
        int teamIdx = teamE == 2 ? 3 : 2;
        int[] slots = (int[]) GameState.getInstance().getDataStore().getObject(2, teamIdx);
        int i = 0;
        for (; i < slotCount; i++) {
            int pos = i * slotSize;
            if (slots[pos] != 0) {
                slots[pos] = 0;
                slots[pos + 1] = 0;
                slots[pos + 2] = 0;
                slots[pos + 3] = 0;
                slots[pos + 4] = 0;
            } else {
                break;
            }
        }
    }

    public static void addSlot(int teamE, int kind, int posX, int posY, int unitIndex, int unitID) {
        int teamIdx = teamE == 2 ? 3 : 2;
        int[] slots = (int[]) GameState.getInstance().getDataStore().getObject(2, teamIdx);
        int i = 0;
        for (; i < slotCount; i++) {
            int pos = i * slotSize;
            // Fills the first free record; with all three in use the call changes nothing.
            if (slots[pos] == 0) {
                slots[pos] = kind;
                slots[pos + 1] = posX;
                slots[pos + 2] = posY;
                slots[pos + 3] = unitIndex;
                slots[pos + 4] = unitID;
                break;
            }
        }
    }

    public FloatingIcon(int kind, int posX, int posY, int unitIndex, int unitID) {
        start(kind, posX, posY, unitIndex, unitID);


    }

    public final void tick() {
        switch (phase) {
            case 0:
                // Phase 0 holds for 3 s, then phase 1 advances one frame per fadeInterval; after
                // the last frame phase 2 releases both images so draw shows nothing.
                if (System.currentTimeMillis() - startTime > 3000) {
                    phase = 1;
                    startTime = System.currentTimeMillis();
                    frame = 0;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - startTime > fadeInterval) {
                    if (frame < (fadeSteps.length - 1)) {
                        frame++;
                        startTime = System.currentTimeMillis();
                    } else {
                        phase = 2;
                        this.effectImage = null;
                        this.kindImage = null;
                    }
                }
                break;
            case 2:
                break;
            default:
                break;
        }
        if (moving) {
            // Moves 2*direction px per tick, with the sign of direction setting the way. The
            // product test catches both reaching and passing targetY, then snaps to it.
            posY -= direction << 1;
            if (direction * (posY - targetY) <= 0) {
                posY = targetY;
                moving = false;
            }
        }
    }

    /**
     * True once fading has begun, including after the images are gone.
     */
    public final boolean isActive() {

        return phase == 1 || phase == 2;
    }

    public final void start(int kind, int posX, int posY, int unitIndex, int unitID) {
        this.kind = kind;
        startTime = System.currentTimeMillis();
        phase = 0;

        // Kinds 1 to 4 and 11 use the cut command icon cmdPrefix+unitID, so
        // CommandCenter.loadAssets must have cut it; other kinds use ico(kind-4), e.g. kind 7
        // loads ico3.
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
                this.kindImage = ((ScreenManager) GameCanvas.engine).loadImage(CommandCenter.cmdPrefix + unitID);
                break;
            default:
                this.kindImage = ((ScreenManager) GameCanvas.engine).loadImage("ico" + (this.kind - 4));
                break;
        }
        this.effectImage = ((ScreenManager) GameCanvas.engine).loadImage("e" + this.kind);
        this.frame = 0;
    }

    public final void draw(Graphics g) {
        if (this.kindImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the effect sits 18 px right of the icon
            // and 1 px lower.
            g.drawImage(this.kindImage, posX, posY, 20);
        }
        if (this.effectImage != null) {
            g.drawImage(this.effectImage, (posX + 16) + 2, posY + 1, 20);
        }
    }

    public final void moveUp() {
        // Repeated calls add up; each one raises the target by 18*direction px.
        targetY -= direction * 18;
        moving = true;
    }

    /**
     * Setting both values cancels any pending move.
     */
    public final void setY(int targetY) {
        posY = targetY;
        this.targetY = targetY;
    }
}
