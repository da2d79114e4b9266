package app.game;

import core.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map cursor. Its position is in view coordinates, its look follows state: 0 idle, 1 over a
 * hostile or neutral target, 2 over an own unit, 3 recall-group mode, 4 selection square, 5 order
 * acknowledged, 6 store-group mode, 7 over an own control point that can be upgraded, 8 over an
 * upgrading control point. Every frame of the strip shows one state. Not a Layer: its paint is
 * static.
 */
public final class CursorSprite {
   public static int cursorX;
   public static int cursorY;
   /**
    * Hover box, starting at the cursor point, tested against heroes and unit sprites.
    */
   public static int collisionWidth = 4;
   public static int collisionHeight = 4;
   public static Sprite sprite;
   /**
    * Written directly by GameController as well, so paint reads the frame from it each time.
    */
   public static byte state = 0;
   /**
    * Half-size of the selection square in pixels, 0 when there is none.
    */
   public static int squareHalfSize = 0;
   /**
    * Growth of the selection square per press.
    */
   public static int squareGrowth = 8;
   /**
    * Half-size of the square last painted, kept by GameController for its repaint.
    */
   public static int paintedHalfSize = 0;
   private static final int FRAME_SIZE = 16;
   /**
    * How long the acknowledged order shows before the cursor goes back to idle.
    */
   private static final long ACK_TIME = 400L;
   private static long ackStart = 0L;
   public static CursorSprite instance = new CursorSprite();

   private CursorSprite() {
      Image image = ((ScreenManager)GameCanvas.engine).loadImage("cc_cursor");
      sprite = new Sprite(image, FRAME_SIZE, FRAME_SIZE);
      // The cursor point is the frame centre; the hover box starts there.
      sprite.defineReferencePixel(FRAME_SIZE >> 1, FRAME_SIZE >> 1);
      sprite.defineCollisionRectangle(FRAME_SIZE >> 1, FRAME_SIZE >> 1, collisionWidth, collisionHeight);
   }

   public void setPosition(int x, int y) {
      cursorX = x;
      cursorY = y;
      sprite.setRefPixelPosition(x, y);
   }

   public static void setState(byte newState) {
      state = newState;
   }

   public static void paint(Graphics g) {
      // State 5 is often written without setState, so its start is taken from the first paint
      // that sees it; it then times back to 0 by itself.
      if (state == 5) {
         long now = System.currentTimeMillis();
         if (ackStart == 0L) {
            ackStart = now;
         } else if (now - ackStart > ACK_TIME) {
            state = 0;
         }
      }

      if (state != 5) {
         ackStart = 0L;
      }

      sprite.setFrame(state);
      sprite.paint(g);
   }
}
