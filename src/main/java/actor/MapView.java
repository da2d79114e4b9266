package actor;

import app.game.GameController;
import app.game.ScreenManager;
import core.GameCanvas;
import core.TextRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The battlefield: camera, tile drawing, overview maps, the unit movement registry, fog of war,
 * bases and control points. One instance, loaded with each match's map bundle by
 * GameStateController.loadPendingGame.
 *
 * World layout, taken from the UnitStats part of the bundle (nothing else reads that part):
 *   tiles[y][x]          tileset index (0..255) of tile (x, y); the rows give the world size in tiles
 *   blocking[i]          non-zero when tiles of tileset index i block walking
 *   colours[i]           overview colour 0xRRGGBB of tileset index i
 *   checkpointKinds[i]   kind of control point i, UnitStats.steamPointKind (5) or ironPointKind (6)
 *   checkpointIncome[i]  income of control point i at level 0
 *   speed                walking speed of units, pixels per second
 *   fullMeter            full capture meter
 *   captureStep          capture meter change per tick while one side alone stands near a point
 *   captureRadius        capture radius around a control point, pixels
 *   sightRadius          sight radius of bases and owned control points, pixels
 *   tilesetName          tileset image, 16x16 tiles left to right then top to bottom
 * From the MapData part: header[25..28] the two bases (x, y for side 1, then side 2), pairs entry
 * 4 + i the position of control point i.
 */
public final class MapView
{
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * World pixel shown at the top-left of the view.
     */
    public static int viewX;
    public static int viewY;
    /**
     * World pixel under the cursor, and where it was before its last move.
     */
    public static int focusX;
    public static int focusY;
    public static int markerX;
    public static int markerY;
    /**
     * In follow mode the registry and the actors share positions, and the map marks dead units.
     */
    public static int cameraFollowMode = 1;
    public static int cameraMode = 1;
    /**
     * Set by scripts while an effect covers the whole view: every paint redraws every tile.
     */
    public static boolean dirty = false;
    private static MapView instance;
    private static long panStart;
    private static final int PAN_MIN = 2;
    private static final int PAN_MAX = 10;
    private static final int EDGE = 24;

    public int viewWidth = TextRenderer.screenWidth;
    public int viewHeight = TextRenderer.screenHeight - 48;
    public int worldWidth;
    public int worldHeight;
    public boolean needsRedraw = true;
    /**
     * False while a script holds the map: the cursor hides and the player cannot pan.
     */
    public boolean stopped = true;

    // Per side ([0] = side 1): base positions.
    public int rallyX[];
    public int rallyY[];
    // Per control point (tile 2 + i): position, kind, income, signed income (+ side 1, - side 2),
    // and the ticks an upgrade started and ends (Integer.MAX_VALUE when none runs).
    public int checkpointX[];
    public int checkpointY[];
    public int kinds[];
    public int income[];
    public int signedIncome[];
    public int upgradeStart[];
    public int upgradeEnd[];
    public int fullMeter;
    public int checkpointCount;
    /**
     * Last evaluate result per unit.
     */
    public int results[];

    private byte tiles[][];
    private byte blocking[];
    private int colours[];
    private Image tileset;
    private int tileCount;
    private int speed;
    private int captureStep;
    private int captureRadius;
    private int sightRadius;
    private boolean overviewOpen;

    // Movement registry, indexed by unit slot. A route is a list of tiles; its last stop is
    // (endX, endY) instead of the last tile's centre.
    private int posX[];
    private int posY[];
    private int endX[];
    private int endY[];
    private int carry[];
    private int carryY[];
    private int stepIndex[];
    private short route[][];
    private boolean placed[];
    private short parent[];
    private ShortQueue frontier = new ShortQueue(2048);

    // Draw order of the units, rebuilt by startSort, updateActor and finishSort.
    private Actor drawn[];
    private Actor sorting[];
    private int drawnCount;
    private int sortCount;
    private boolean resort;

    // Tiles each side sees: built during a tick, then published by flush.
    private boolean seen[][];
    private boolean visible[][];

    private Image buffer;
    private int bufferCols;
    private int bufferRows;
    private int bufferTileX = -1;
    private int bufferTileY;
    private boolean dirtyTiles[];
    private Image fog;
    private Image smallMap;
    private Image bigMap;

    public static MapView getInstance()
    {
        if(instance == null)
            instance = new MapView();
        return instance;
    }

    /**
     * Takes the world of a parsed map bundle, {MapData, UnitStats}.
     */
    public final void load(Object parts[])
    {
        MapData config = (MapData)parts[0];
        UnitStats layout = (UnitStats)parts[1];
        tiles = layout.tiles;
        worldHeight = tiles.length;
        worldWidth = worldHeight > 0 ? tiles[0].length : 0;
        blocking = layout.blocking;
        colours = layout.colours;
        tileset = ((ScreenManager)GameCanvas.engine).loadImage(layout.tilesetName);
        tileCount = tileset == null ? 0 : (tileset.getWidth() >> 4) * (tileset.getHeight() >> 4);
        speed = layout.speed;
        fullMeter = layout.fullMeter;
        captureStep = layout.captureStep;
        captureRadius = layout.captureRadius;
        sightRadius = layout.sightRadius;

        int header[] = config.levels;
        rallyX = new int[] { header[25], header[27] };
        rallyY = new int[] { header[26], header[28] };
        checkpointCount = header[24];
        checkpointX = new int[checkpointCount];
        checkpointY = new int[checkpointCount];
        kinds = new int[checkpointCount];
        income = new int[checkpointCount];
        signedIncome = new int[checkpointCount];
        upgradeStart = new int[checkpointCount];
        upgradeEnd = new int[checkpointCount];
        for(int i = 0; i < checkpointCount; i++)
        {
            checkpointX[i] = config.getFirst(4 + i);
            checkpointY[i] = config.getSecond(4 + i);
            kinds[i] = layout.checkpointKinds[i];
            income[i] = layout.checkpointIncome[i];
            upgradeStart[i] = upgradeEnd[i] = Integer.MAX_VALUE;
        }

        int units = header[2];
        results = new int[units];
        posX = new int[units];
        posY = new int[units];
        endX = new int[units];
        endY = new int[units];
        carry = new int[units];
        carryY = new int[units];
        stepIndex = new int[units];
        route = new short[units][];
        placed = new boolean[units];
        drawn = new Actor[units];
        sorting = new Actor[units];
        drawnCount = 0;
        resort = true;

        int cells = worldWidth * worldHeight;
        parent = new short[cells];
        seen = new boolean[2][cells];
        visible = new boolean[2][cells];

        bufferCols = (viewWidth >> 4) + 2;
        bufferRows = (viewHeight >> 4) + 2;
        buffer = Image.createImage(bufferCols << 4, bufferRows << 4);
        dirtyTiles = new boolean[bufferCols * bufferRows];
        int shade[] = new int[256];
        for(int i = 0; i < shade.length; i++)
            shade[i] = 0x90000000;
        fog = Image.createRGBImage(shade, tileWidth, tileHeight, true);
        smallMap = null;
        bigMap = null;
        needsRedraw = true;
    }

    /**
     * Puts the camera at the world's corner, drops any script hold unless animating is true, and
     * asks for a full repaint.
     */
    public final void resetAll(boolean animating)
    {
        viewX = viewY = 0;
        focusX = focusY = markerX = markerY = 0;
        stopped = !animating;
        dirty = false;
        needsRedraw = true;
        endPan();
    }

    public final void setOverviewOpen(boolean open)
    {
        overviewOpen = open;
    }

    public final void stop(boolean stop)
    {
        stopped = stop;
    }

    public final boolean isAnimating()
    {
        return !stopped;
    }

    // Camera

    public final void setOrigin(int x, int y)
    {
        viewX = clamp(x, 0, (worldWidth << 4) - viewWidth);
        viewY = clamp(y, 0, (worldHeight << 4) - viewHeight);
    }

    public final void centerAt(int x, int y)
    {
        markerX = focusX;
        markerY = focusY;
        focusX = x;
        focusY = y;
    }

    public final void startPan(long now)
    {
        panStart = now;
    }

    /**
     * Stops the scroll: clears the direction flags the keys set.
     */
    public static void endPan()
    {
        GameController.scrollingLeft = false;
        GameController.scrollingRight = false;
        GameController.scrollingUp = false;
        GameController.scrollingDown = false;
    }

    // The four scroll keys: left, right, down and up.
    public final void scrollLeft()
    {
        scroll(-1, 0);
    }

    public final void scrollRight()
    {
        scroll(1, 0);
    }

    public final void scrollDown()
    {
        scroll(0, 1);
    }

    public final void scrollUp()
    {
        scroll(0, -1);
    }

    /**
     * Moves the focus one step, faster the longer the key is held, and drags the view along when
     * the focus comes within EDGE pixels of its border.
     */
    private void scroll(int dx, int dy)
    {
        if (!stopped)
            return;
        int step = PAN_MIN + (int)((System.currentTimeMillis() - panStart) / 100L);
        if (step > PAN_MAX)
            step = PAN_MAX;
        centerAt(clamp(focusX + dx * step, 0, (worldWidth << 4) - 1), clamp(focusY + dy * step, 0, (worldHeight << 4) - 1));
        int x = viewX;
        int y = viewY;
        if (focusX < viewX + EDGE)
            x = focusX - EDGE;
        else if (focusX > viewX + viewWidth - EDGE)
            x = focusX + EDGE - viewWidth;
        if (focusY < viewY + EDGE)
            y = focusY - EDGE;
        else if (focusY > viewY + viewHeight - EDGE)
            y = focusY + EDGE - viewHeight;
        setOrigin(x, y);
    }

    /**
     * Without a key held the focus is kept inside the view, which a script or the overview may
     * have moved.
     */
    public final void updateCamera()
    {
        focusX = clamp(focusX, viewX, viewX + viewWidth - 1);
        focusY = clamp(focusY, viewY, viewY + viewHeight - 1);
    }

    private static int clamp(int v, int low, int high)
    {
        if (v > high)
            v = high;
        if (v < low)
            v = low;
        return v;
    }

    // Drawing

    /**
     * Marks tiles (x1, y1) to (x2, y2), inclusive, for repainting.
     */
    public final void invalidate(int x1, int y1, int x2, int y2)
    {
        for(int row = Math.max(y1 - bufferTileY, 0); row <= y2 - bufferTileY && row < bufferRows; row++)
            for(int col = Math.max(x1 - bufferTileX, 0); col <= x2 - bufferTileX && col < bufferCols; col++)
                dirtyTiles[row * bufferCols + col] = true;
    }

    /**
     * Repaints the marked tiles into the view buffer; all of them when the view crossed a tile
     * border or a full repaint was asked for. Nothing changes while the overview is open.
     */
    public final void refreshView()
    {
        if (overviewOpen || buffer == null)
            return;
        int left = viewX >> 4;
        int top = viewY >> 4;
        boolean all = needsRedraw || dirty || left != bufferTileX || top != bufferTileY;
        bufferTileX = left;
        bufferTileY = top;
        needsRedraw = false;
        boolean shown[] = visible[GameState.getActiveSide() - 1];
        Graphics g = buffer.getGraphics();
        for(int row = 0; row < bufferRows; row++)
            for(int col = 0; col < bufferCols; col++)
            {
                int k = row * bufferCols + col;
                if(!all && !dirtyTiles[k])
                    continue;
                dirtyTiles[k] = false;
                int tx = left + col;
                int ty = top + row;
                int x = col << 4;
                int y = row << 4;
                if(tx >= worldWidth || ty >= worldHeight)
                {
                    g.setColor(0);
                    g.fillRect(x, y, tileWidth, tileHeight);
                    continue;
                }
                int index = tiles[ty][tx] & 0xFF;
                if(index < tileCount)
                {
                    int perRow = tileset.getWidth() >> 4;
                    g.drawRegion(tileset, (index % perRow) << 4, (index / perRow) << 4, tileWidth, tileHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.setColor(colour(index));
                    g.fillRect(x, y, tileWidth, tileHeight);
                }
                if(!shown[ty * worldWidth + tx])
                    g.drawImage(fog, x, y, Graphics.TOP | Graphics.LEFT);
            }
    }

    /**
     * Draws the visible tiles, then the bases and control points, then the units in the order of
     * the last sort, leaving out units the fog hides.
     */
    public final void paint(Graphics g)
    {
        refreshView();
        g.drawImage(buffer, (bufferTileX << 4) - viewX, (bufferTileY << 4) - viewY, Graphics.TOP | Graphics.LEFT);
        int side = GameState.getActiveSide();
        for(int i = 0; i < GameController.heroes.size(); i++)
            ((Actor)GameController.heroes.elementAt(i)).paint(g);
        for(int i = 0; i < drawnCount; i++)
            if(drawn[i].active && !isBlocked(drawn[i].worldX, drawn[i].worldY, side))
                drawn[i].paint(g);
    }

    private int colour(int index)
    {
        return index < colours.length ? colours[index] : 0x808080;
    }

    /**
     * The small overview, one pixel per tile.
     */
    public final void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, 1, tileHeight);
    }

    /**
     * An overview of scale pixels per tile: the terrain, the bases and control points in their
     * owners' colours, and the units the active side can see.
     */
    public final void draw(Graphics g, int x, int y, int scale, int tileH)
    {
        Image map = scale == 1 ? smallMap : bigMap;
        if(map == null || map.getWidth() != worldWidth * scale)
        {
            int pixels[] = new int[worldWidth * scale * worldHeight * scale];
            for(int i = 0; i < pixels.length; i++)
                pixels[i] = colour(tiles[i / (worldWidth * scale) / scale][i % (worldWidth * scale) / scale] & 0xFF);
            map = Image.createRGBImage(pixels, worldWidth * scale, worldHeight * scale, false);
            if(scale == 1)
                smallMap = map;
            else
                bigMap = map;
        }
        g.drawImage(map, x, y, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < 2; i++)
            mark(g, x, y, scale, tileH, rallyX[i], rallyY[i], i + 1, 3);
        for(int i = 0; i < checkpointCount; i++)
            mark(g, x, y, scale, tileH, checkpointX[i], checkpointY[i], TileAccess.readTileField(i + 2, 0), 2);
        int side = GameState.getActiveSide();
        for(int u = 0; u < posX.length; u++)
            if(placed[u] && UnitData.isUnitActive(u) && !isBlocked(posX[u], posY[u], side))
                mark(g, x, y, scale, tileH, posX[u], posY[u], UnitData.getUnitShort(u, 16777220), 1);
    }

    private static void mark(Graphics g, int x, int y, int scale, int tileH, int px, int py, int owner, int size)
    {
        g.setColor(Actor.colour(owner));
        size = size * scale;
        g.fillRect(x + px * scale / tileH - (size >> 1), y + py * scale / tileH - (size >> 1), size, size);
    }

    // Movement registry

    /**
     * The centre of the free tile nearest to (x, y) that no placed unit stands on, or null.
     */
    public final int[] findSpawnPoint(int x, int y)
    {
        int start = tileAt(x, y);
        for(int i = 0; i < parent.length; i++)
            parent[i] = -1;
        parent[start] = (short)start;
        frontier.offer((short)start);
        int found = -1;
        while(!frontier.isEmpty())
        {
            int t = frontier.poll();
            if(found != -1)
                continue;
            if(!isWall(t) && !isTaken(t))
            {
                found = t;
                continue;
            }
            for(int d = 0; d < 4; d++)
            {
                int n = neighbour(t, d);
                if(n != -1 && parent[n] == -1)
                {
                    parent[n] = (short)t;
                    frontier.offer((short)n);
                }
            }
        }
        if(found == -1)
            return null;
        return new int[] { ((found % worldWidth) << 4) + 8, ((found / worldWidth) << 4) + 8 };
    }

    private boolean isTaken(int t)
    {
        for(int u = 0; u < placed.length; u++)
            if(placed[u] && UnitData.isUnitActive(u) && tileAt(posX[u], posY[u]) == t)
                return true;
        return false;
    }

    public final void releaseUnit(int u)
    {
        route[u] = null;
        placed[u] = false;
    }

    /**
     * Puts unit u at (x, y) without touching its route.
     */
    public final void moveUnit(int u, int x, int y)
    {
        posX[u] = x;
        posY[u] = y;
        placed[u] = true;
    }

    /**
     * A spawned unit (dead false) gets its actor switched on at its place; a dead one leaves the
     * registry and its actor goes out.
     */
    public final void markUnit(int u, boolean dead)
    {
        if(dead)
            releaseUnit(u);
        resort = true;
        if(GameController.units != null && u < GameController.units.size())
        {
            Actor a = (Actor)GameController.units.elementAt(u);
            a.active = !dead;
            a.moveTo(posX[u], posY[u], false);
            // A new unit is drawn at once; the next sort puts it in its place.
            int k = 0;
            while(k < drawnCount && drawn[k] != a)
                k++;
            if(k == drawnCount)
                drawn[drawnCount++] = a;
        }
    }

    public final int getX(int u)
    {
        return posX[u];
    }

    public final int getY(int u)
    {
        return posY[u];
    }

    /**
     * Where unit u's route ends; its position when it stands.
     */
    public final int getDestinationX(int u)
    {
        return route[u] == null ? posX[u] : endX[u];
    }

    public final int getDestinationY(int u)
    {
        return route[u] == null ? posY[u] : endY[u];
    }

    /**
     * Plans unit u's route to (tx, ty) over free tiles. Returns 1 when there is nowhere to go (it
     * is there, or nothing brings it nearer), 2 for a straight walk, 3 for a route around walls.
     */
    public final int evaluate(int u, int x, int y, short tx, short ty, boolean silent)
    {
        return plan(u, tx, ty);
    }

    public final void moveTo(int u, short x, short y)
    {
        plan(u, x, y);
    }

    public final void finish(int u)
    {
        route[u] = null;
    }

    /**
     * An engaged unit halts to fight; one whose target was dropped walks on to its destination.
     */
    public final void updateTarget(int u)
    {
        if(UnitData.getUnitShort(u, 16777225) != -1)
            finish(u);
        else if(route[u] == null)
            plan(u, UnitData.getUnitShort(u, 16777218), UnitData.getUnitShort(u, 16777219));
    }

    private int plan(int u, int tx, int ty)
    {
        route[u] = null;
        carry[u] = carryY[u] = 0;
        tx = clamp(tx, 0, (worldWidth << 4) - 1);
        ty = clamp(ty, 0, (worldHeight << 4) - 1);
        int start = tileAt(posX[u], posY[u]);
        int goal = tileAt(tx, ty);
        if(start == goal)
            return 1;
        endX[u] = tx;
        endY[u] = ty;
        if(isClear(posX[u], posY[u], tx, ty))
        {
            route[u] = new short[] { (short)goal };
            stepIndex[u] = 0;
            return 2;
        }

        // Breadth-first over free tiles in eight directions; a diagonal step needs both tiles
        // beside it free. When the goal can't be reached the nearest reached tile is used.
        for(int i = 0; i < parent.length; i++)
            parent[i] = -1;
        parent[start] = (short)start;
        frontier.offer((short)start);
        int best = start;
        int bestDistance = distance(start, tx, ty);
        while(!frontier.isEmpty())
        {
            int t = frontier.poll();
            if(best == goal)
                continue;
            int d = distance(t, tx, ty);
            if(d < bestDistance)
            {
                best = t;
                bestDistance = d;
            }
            for(int dir = 0; dir < 8; dir++)
            {
                int n = neighbour(t, dir);
                if(n == -1 || parent[n] != -1 || isWall(n))
                    continue;
                if(dir >= 4 && (isWall(neighbour(t, dir & 1)) || isWall(neighbour(t, 2 + (dir >> 1 & 1)))))
                    continue;
                parent[n] = (short)t;
                frontier.offer((short)n);
            }
        }
        if(best == start)
            return 1;
        if(best != goal)
        {
            endX[u] = ((best % worldWidth) << 4) + 8;
            endY[u] = ((best / worldWidth) << 4) + 8;
        }
        int length = 0;
        for(int t = best; t != start; t = parent[t])
            length++;
        short steps[] = new short[length];
        for(int t = best; t != start; t = parent[t])
            steps[--length] = (short)t;
        route[u] = steps;
        stepIndex[u] = 0;
        skipAhead(u);
        return 3;
    }

    private int distance(int t, int x, int y)
    {
        int dx = ((t % worldWidth) << 4) + 8 - x;
        int dy = ((t / worldWidth) << 4) + 8 - y;
        return dx * dx + dy * dy;
    }

    /**
     * Neighbour of tile t: 0 left, 1 right, 2 up, 3 down, 4..7 the diagonals (4 up-left, 5
     * up-right, 6 down-left, 7 down-right); -1 off the map.
     */
    private int neighbour(int t, int dir)
    {
        int x = t % worldWidth + (dir < 2 ? (dir << 1) - 1 : dir < 4 ? 0 : ((dir & 1) << 1) - 1);
        int y = t / worldWidth + (dir < 2 ? 0 : dir < 4 ? ((dir & 1) << 1) - 1 : dir < 6 ? -1 : 1);
        if(x < 0 || y < 0 || x >= worldWidth || y >= worldHeight)
            return -1;
        return y * worldWidth + x;
    }

    private int tileAt(int x, int y)
    {
        return clamp(y >> 4, 0, worldHeight - 1) * worldWidth + clamp(x >> 4, 0, worldWidth - 1);
    }

    private boolean isWall(int t)
    {
        if(t == -1)
            return true;
        int index = tiles[t / worldWidth][t % worldWidth] & 0xFF;
        return index < blocking.length && blocking[index] != 0;
    }

    /**
     * True when a straight walk from (x0, y0) to (x1, y1) crosses no wall, tested every 8 pixels.
     */
    private boolean isClear(int x0, int y0, int x1, int y1)
    {
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 3;
        for(int k = 1; k < n; k++)
            if(isWall(tileAt(x0 + (x1 - x0) * k / n, y0 + (y1 - y0) * k / n)))
                return false;
        return !isWall(tileAt(x1, y1));
    }

    private int stopX(int u, int k)
    {
        return k == route[u].length - 1 ? endX[u] : ((route[u][k] % worldWidth) << 4) + 8;
    }

    private int stopY(int u, int k)
    {
        return k == route[u].length - 1 ? endY[u] : ((route[u][k] / worldWidth) << 4) + 8;
    }

    // Heads for the farthest stop of the route that is in straight sight.
    private void skipAhead(int u)
    {
        while(stepIndex[u] + 1 < route[u].length && isClear(posX[u], posY[u], stopX(u, stepIndex[u] + 1), stopY(u, stepIndex[u] + 1)))
            stepIndex[u]++;
    }

    /**
     * Walks the actor's unit along its route for this frame, unless actors are paused, and places
     * the actor there. A periodic call also files it into the next draw order.
     */
    public final void updateActor(Actor a, boolean periodic)
    {
        int u = a.index;
        if(!Actor.paused && route[u] != null)
        {
            // In thousandths of a pixel; the parts of a pixel not yet walked stay in carry and
            // carryY, so short or slanted steps add up.
            int left = speed * GameCanvas.frameDeltaMs;
            while(left > 0 && route[u] != null)
            {
                int dx = stopX(u, stepIndex[u]) - posX[u];
                int dy = stopY(u, stepIndex[u]) - posY[u];
                int d = (int)Math.sqrt(dx * dx + dy * dy);
                if(d * 1000 <= left)
                {
                    posX[u] += dx;
                    posY[u] += dy;
                    left -= d * 1000;
                    carry[u] = carryY[u] = 0;
                    if(++stepIndex[u] == route[u].length)
                        route[u] = null;
                    else
                        skipAhead(u);
                }
                else
                {
                    int mx = dx * left / d + carry[u];
                    int my = dy * left / d + carryY[u];
                    posX[u] += mx / 1000;
                    posY[u] += my / 1000;
                    carry[u] = mx % 1000;
                    carryY[u] = my % 1000;
                    left = 0;
                }
            }
        }
        a.moveTo(posX[u], posY[u], route[u] != null);
        if(periodic)
        {
            int k = sortCount++;
            for(; k > 0 && sorting[k - 1].worldY > a.worldY; k--)
                sorting[k] = sorting[k - 1];
            sorting[k] = a;
        }
    }

    /**
     * True when no unit walks and the draw order is current.
     */
    public final boolean isIdle()
    {
        if(resort)
            return false;
        for(int u = 0; u < route.length; u++)
            if(route[u] != null)
                return false;
        return true;
    }

    public final void startSort()
    {
        sortCount = 0;
    }

    public final void finishSort()
    {
        Actor swap[] = drawn;
        drawn = sorting;
        sorting = swap;
        drawnCount = sortCount;
        resort = false;
    }

    // Fog of war

    /**
     * Starts a new sight pass: nothing is seen yet.
     */
    public final void clearSight()
    {
        for(int i = 0; i < seen[0].length; i++)
            seen[0][i] = seen[1][i] = false;
    }

    /**
     * A unit of the given type at (x, y) lets side see as far as its table 8 range.
     */
    public final void revealUnit(int side, short x, short y, int unused1, int unused2, short type)
    {
        reveal(side, x, y, UnitData.readUnitCell(type, 8));
    }

    private void reveal(int side, int x, int y, int radius)
    {
        boolean sight[] = seen[side - 1];
        int reach = (radius >> 4) + 1;
        for(int ty = Math.max((y >> 4) - reach, 0); ty <= (y >> 4) + reach && ty < worldHeight; ty++)
            for(int tx = Math.max((x >> 4) - reach, 0); tx <= (x >> 4) + reach && tx < worldWidth; tx++)
            {
                int dx = (tx << 4) + 8 - x;
                int dy = (ty << 4) + 8 - y;
                if(dx * dx + dy * dy <= radius * radius)
                    sight[ty * worldWidth + tx] = true;
            }
    }

    /**
     * Ends a tick: bases and owned control points add their sight, control points are captured
     * and upgrades advance, then the new sight is published and changed tiles are repainted.
     */
    public final void flush()
    {
        for(int side = 1; side < 3; side++)
            reveal(side, rallyX[side - 1], rallyY[side - 1], sightRadius);
        for(int i = 0; i < checkpointCount; i++)
        {
            int owner = TileAccess.readTileField(i + 2, 0);
            if(owner == 1 || owner == 2)
                reveal(owner, checkpointX[i], checkpointY[i], sightRadius);
        }
        capture();
        upgrade(GameState.getTicks());

        int side = GameState.getActiveSide() - 1;
        for(int t = 0; t < seen[side].length; t++)
            if(seen[side][t] != visible[side][t])
                invalidate(t % worldWidth, t / worldWidth, t % worldWidth, t / worldWidth);
        boolean swap[][] = visible;
        visible = seen;
        seen = swap;
    }

    /**
     * True where side sees nothing at (x, y).
     */
    public final boolean isBlocked(int x, int y, int side)
    {
        if(x < 0 || y < 0 || x >= worldWidth << 4 || y >= worldHeight << 4)
            return true;
        return !visible[side - 1][(y >> 4) * worldWidth + (x >> 4)];
    }

    // Control points

    /**
     * Units of one side alone near a control point pull its meter (tile field 3) toward their
     * end: + fullMeter for side 1, - fullMeter for side 2. An owned point whose meter
     * reaches 0 turns neutral and loses any upgrade in progress; a neutral one whose meter is
     * full goes to that side.
     */
    private void capture()
    {
        for(int i = 0; i < checkpointCount; i++)
        {
            int near = 0;
            for(int u = 0; u < posX.length; u++)
            {
                int dx = posX[u] - checkpointX[i];
                int dy = posY[u] - checkpointY[i];
                if(placed[u] && UnitData.isUnitActive(u) && dx * dx + dy * dy <= captureRadius * captureRadius)
                    near |= UnitData.getUnitShort(u, 16777220);
            }
            int meter = TileAccess.readTileField(i + 2, 3);
            if(near == 1)
                meter = Math.min(meter + captureStep, fullMeter);
            else if(near == 2)
                meter = Math.max(meter - captureStep, -fullMeter);
            else
                continue;
            TileAccess.writeTileField(i + 2, 3, (short)meter);
            int owner = TileAccess.readTileField(i + 2, 0);
            if(owner == 1 && meter <= 0 || owner == 2 && meter >= 0)
                setOwner(i, 0, 4);
            else if(owner == 0 && meter == fullMeter && near == 1)
                setOwner(i, 1, 2);
            else if(owner == 0 && meter == -fullMeter && near == 2)
                setOwner(i, 2, 3);
        }
    }

    private void setOwner(int i, int side, int state)
    {
        TileAccess.writeTileField(i + 2, 0, (short)side);
        TileAccess.writeTileField(i + 2, 2, (short)state);
        signedIncome[i] = side == 1 ? income[i] : side == 2 ? -income[i] : 0;
        upgradeStart[i] = upgradeEnd[i] = Integer.MAX_VALUE;
    }

    /**
     * Upgrades that CaptureSequence started (state 6 or 7) show their progress in tile field 6;
     * at the end tick the level (field 7) goes up, the income grows by header[35] and the point
     * is back in state 2 or 3.
     */
    private void upgrade(int now)
    {
        for(int i = 0; i < checkpointCount; i++)
        {
            int state = TileAccess.readTileField(i + 2, 2);
            if(state != 6 && state != 7)
                continue;
            if(now >= upgradeEnd[i])
            {
                TileAccess.writeTileField(i + 2, 7, (short)(TileAccess.readTileField(i + 2, 7) + 1));
                TileAccess.writeTileField(i + 2, 6, (short)100);
                income[i] += GameState.getInstance().getConfig().levels[35];
                setOwner(i, state - 5, state - 4);
            }
            else if(upgradeEnd[i] > upgradeStart[i])
                TileAccess.writeTileField(i + 2, 6, (short)((now - upgradeStart[i]) * 100 / (upgradeEnd[i] - upgradeStart[i])));
        }
    }
}
