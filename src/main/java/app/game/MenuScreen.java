/*
 * Draws and drives a set of menu and lobby screens on a MIDP Graphics canvas: the offline,
 * options, mission, practice, tutorial and campaign lists, the faction and matchmaking screens,
 * scrolling help text, map selection, messages and the match result table. paintItem picks what to
 * draw from the state byte, and handleEvent and handleKeys update the same fields for the states
 * they handle; every other state goes back to the superclass. The screens share state: the
 * selection arrays, scrollOffset, itemTotal, the pen position and the text window. drawWrappedText
 * and drawTextRun read and write that state, and it carries layout results from one paint to the
 * next frame and to the input handlers. Images come by name from resources, and many are strips
 * that are clipped so that one 9 pixel cell or one animation frame shows.
 */
package app.game;

import actor.GameState;
import core.GameCanvas;
import core.TextRenderer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each public handler clears resources.active first and returns false if that flag is set by the
 * end. Otherwise it returns true for input it consumed and defers to the superclass for anything
 * it did not handle.
 */
public final class MenuScreen extends MenuScreen2 {
    /**
     * Number of text rows that fit between the top chrome and the bottom corner images in the
     * mission list. It is only written by drawPairList, so handleKeys sees 0 here until the
     * mission list has been painted once.
     */
    private int visibleRowCount;
    private int[] selection;        // [0] = first visible row, [1] = cursor offset from it

    public MenuScreen() {
        // The array has to exist before any handler runs, because handleEvent resets both of its
        // cells and handleKeys reads their sum as the chosen mission.
        selection = new int[2];
        // Each arrow image is a strip with two frames side by side, so one frame is half the image
        // width; drawArrow clips to exactly one frame.
        Image arrows = resources.loadImage("ui_arrowsH");
        horizontalArrowWidth = arrows.getWidth() / 2;
        horizontalArrowHeight = arrows.getHeight();
        arrows = resources.loadImage("ui_arrowsV");
        verticalArrowWidth = arrows.getWidth() / 2;
        verticalArrowHeight = arrows.getHeight();

        // Both tables are indexed by faction minus one, so faction 1 maps to index 0. The grey
        // variants mark the faction that is not highlighted on the faction choice screen.
        avatarNames = new String[] { "ui_ava1", "ui_ava2" };
        avatarGreyNames = new String[] { "ui_ava1_g", "ui_ava2_g" };
    }

    /**
     * Draws a vertically centred list of up to visibleRows items, starting at cursor[0], with the
     * cursor image beside row cursor[0] + cursor[1]. visibleRows is the field that paintItem
     * computes lazily, so this must only run after that has happened.
     */
    private void drawList(Graphics g, int align, String[] items, int[] cursor, int offsetX, int offsetY, int highlightColor, boolean wrap) {
        g.setFont(plainFont);
        int listHeight = rowY(items.length);
        int maxWidth = maxStringWidth(items);
        // Centres the whole list block on the screen; the first row then sits one cursorHeight
        // below that top edge.
        int top = (TextRenderer.screenHeight - listHeight) / 2;
        int y = top + cursorHeight;
        // Centres the font inside each cursor-height row, e.g. cursorHeight 16 and fontHeight 12
        // give a 2 pixel offset.
        int textOffset = (cursorHeight - fontHeight) / 2;
        g.setColor(textColor);
        int x = (TextRenderer.screenWidth - maxWidth) / 2;
        int drawn = 0;

        // drawn counts rows already output, so rows past cursor[0] + visibleRows - 1, or past the
        // end of items, are not drawn.
        for(int index = cursor[0]; index < items.length && drawn++ < visibleRows; ++index) {
            if (cursor[0] + cursor[1] == index) {
                // The colour change only holds for this row, because the next row sets textColor
                // again before it is drawn.
                g.setColor(-4523);
                g.drawImage(this.cursorImage, x - this.cursorWidth - 5, y, 0);
            } else {
                g.setColor(textColor);
            }

            // Alignment 4 draws every item at the common left edge. Any other value centres the
            // item in the widest item's width, e.g. maxWidth 80 and an item 50 wide give x + 15.
            if (align == 4) {
                g.drawString(items[index], x, y + textOffset, 0);
            } else {
                g.drawString(items[index], x + (maxWidth - plainFont.stringWidth(items[index])) / 2, y + textOffset, 0);
            }

            y += cursorHeight;
        }

        // Arrows appear only when there are more items than rows, whatever the current scroll
        // position.
        if (items.length > visibleRows) {
            drawScrollArrows(g);
        }

    }

    /**
     * Lays out each mission as two rows, a label and a value, and centres the block between the
     * top chrome and the bottom corner image. The cursor moves by item, not by row.
     */
    private void drawPairList(Graphics g, int align, String[] items, int[] cursor, int offsetX, int offsetY, int highlightColor, boolean wrap) {
        g.setFont(plainFont);
        // Example: screen 320, topHeight 20, corner height 20 and cursorHeight 14 give (320 - 20 -
        // 40) / 14 = 18 rows, which is 9 missions. handleKeys uses half this value as its page
        // size.
        this.visibleRowCount = (TextRenderer.screenHeight - topHeight - 2 * ((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight()) / this.cursorHeight;
        // each item is split at its colon into a label line and a value line; an item without a
        // colon gets an empty value line
        String[] lines = new String[items.length << 1];

        for(int index = 0; index < items.length; ++index) {
            int colon;
            if ((colon = items[index].indexOf(":")) != -1) {
                // The label keeps its colon, and the value drops surrounding spaces, e.g. "Mission
                // 1: Bridge" gives "Mission 1:" and "Bridge".
                lines[index << 1] = items[index].substring(0, colon + 1);
                lines[(index << 1) + 1] = items[index].substring(colon + 1).trim();
            } else {
                lines[index << 1] = items[index];
                lines[(index << 1) + 1] = "";
            }
        }

        int maxWidth = maxStringWidth(lines);
        // The block holds either all the lines or the rows that fit, whichever is fewer. It is
        // then rounded down to an even count so no mission is cut in half, e.g. 17 fitting rows
        // become 16.
        int shown = this.visibleRowCount <= lines.length ? this.visibleRowCount : lines.length;
        shown -= shown % 2;
        int blockHeight = this.cursorHeight * shown;
        // This is the midpoint between the top chrome and the bottom corner, so the block sits
        // centred in the free area and not on the screen.
        int centerY = (TextRenderer.screenHeight + topHeight - ((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight()) / 2;
        int y = centerY - blockHeight / 2;
        int textOffset = (this.cursorHeight - fontHeight) / 2;
        g.setColor(textColor);
        int x = (TextRenderer.screenWidth - maxWidth) / 2;
        int drawn = 0;

        // At most visibleRowCount / 2 missions are drawn, since each one takes two rows.
        for(int index = cursor[0]; index < items.length && drawn++ < visibleRowCount / 2; ++index) {
            if (cursor[0] + cursor[1] == index) {
                g.setColor(-4523);
                g.drawImage(this.cursorImage, x - this.cursorWidth - 5, y, 0);
            } else {
                g.setColor(textColor);
            }

            // Both lines of an item are centred in the widest line and share the colour chosen
            // above, so a highlighted mission shows its label and value in the highlight colour.
            g.drawString(lines[index << 1], x + (maxWidth - plainFont.stringWidth(lines[index << 1])) / 2, y + textOffset, 0);
            // The y position is moved down one row inside the call so the value row sits under the
            // label; the next statement then moves past the value row.
            g.drawString(lines[(index << 1) + 1], x + (maxWidth - plainFont.stringWidth(lines[(index << 1) + 1])) / 2, (y += this.cursorHeight) + textOffset, 0);
            y += this.cursorHeight;
        }

        // Here lines are compared with rows, so the arrows appear once the doubled line count
        // exceeds the rows that fit.
        if (lines.length > visibleRowCount) {
            drawScrollArrows(g);
        }

    }

    /**
     * Handles the frame-by-frame events for the mission list and the content screen. All other
     * states, and states whose action was not consumed, go on to the superclass.
     */
    public final boolean handleEvent(byte action, byte state) {
        boolean passOn = true;
        // The flag is cleared before the switch, so only calls made during this event can cause
        // the false return at the end.
        resources.active = false;

        switch(state) {
            case 51:
                resources.setName("Controller.STATE_MENU_MISSION");
                // Entering the mission list puts both the scroll start and the cursor offset back
                // on the first mission.
                if (resources.tryEnter(action)) {
                    this.selection[0] = this.selection[1] = 0;
                }
                break;
            case 17:
                resources.setName("Controller.STATE_MENU_CONTENT");
                // Entry and update are separate branches, so the scroll limits are set once on
                // entry and then used on each later update.
                if (resources.tryEnter(action)) {
                    // On entry the text starts below the screen area, and scrollEndY is the y at
                    // which the scroll ends.
                    this.bannerOffset = TextRenderer.centerY + 2*((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight();
                    this.scrollEndY = (this.topHeight + boldFont.getHeight() * 3);
                } else if (resources.tryUpdate(action)) {
                    passOn = false;
                    if (state == 17) {
                        // The text moves up one pixel per update until its bottom edge reaches
                        // scrollEndY. Example: 40 rows of 12 pixels and scrollEndY 56 keep
                        // scrolling while bannerOffset is above -424, and then the selected
                        // mission starts.
                        if (this.itemTotal * this.fontHeight + this.bannerOffset > this.scrollEndY) {
                            this.bannerOffset -= 1;
                        } else {
                            this.startSelectedMission();
                        }
                    }

                    // This runs on every update, both while scrolling and on the update that
                    // starts the mission; the flag that follows is set each time as well.
                    this.scrollList();
                    resources.setFlag((byte)0, true);
                }
                break;
        }

        // A set active flag wins over passOn, so a state can block the superclass even when it did
        // not clear passOn.
        if(resources.active) return false;
        else if(passOn) return super.handleEvent(action, state);
        else return true;
    }

    /**
     * Draws one layer for the current state, filling the layout fields that handleEvent and
     * handleKeys read later. Nearly every case only draws on layer 0.
     */
    public final boolean paintItem(Graphics g, byte layer, byte state) {
        // These three sizes are computed on the first paint and kept, since each is only
        // recomputed while it is still zero.
        if(visibleRows == 0) {
            visibleRows = (TextRenderer.screenHeight - topHeight-2*((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight()) / fontHeight;
        }
        if(this.contentRows == 0) {
            // Rows available for the help text: the space below the top chrome minus 20 pixels,
            // e.g. (320 - 20 - 20) / 12 = 23 rows.
            this.contentRows = (TextRenderer.screenHeight - topHeight - 20) / fontHeight ;
        }
        if(this.itemLimit == 0) {
            // Rows left for the map description below the header lines, the map frame and the
            // bottom corner. Example: (320 - 20 - 24 - 60 - 12 - 20) / 12 = 15 rows.
            this.itemLimit = (TextRenderer.screenHeight - topHeight - 2*fontHeight -
                    resources.loadImage("ui_mapicoframe").getHeight() - fontHeight -((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight()) / fontHeight;
        }

        // Reset the text window to the full area before any state draws. drawTextRun draws only
        // rows between windowTop and windowBottom.
        windowLeft = 0; windowTop = 0; windowRight = TextRenderer.screenWidth; windowBottom = TextRenderer.screenHeight;

        g.setFont(plainFont);
        // Cleared for the same reason as in handleEvent: it is checked after the switch to choose
        // the return value.
        resources.active = false;

        switch(state) {
            case 27:
                resources.setName("Controller.STATE_MENU_OFFLINE");
                if(layer == 0) {
                    drawChrome(g, 0, 0, 0);
                    g.setColor(textColor);
                    drawList(g, 1, menuLabels, offlineSelection, -1, -1, -4523, false);
                }
                break;
            case 28:
                resources.setName("Controller.STATE_MENU_OPTIONS");
                if(layer == 0) {
                    drawChrome(g, 2, 0, 2);
                    g.setColor(textColor);
                    drawList(g, 1, optionLabels, optionsSelection, -1, -1, -4523, false);
                }
                break;
            case 51:
                resources.setName("Controller.STATE_MENU_MISSION");
                if(layer == 0) {
                    drawChrome(g, 13, 3, 1);
                    drawPairList(g, 0, missionNames, selection, -1, -1, -4523, false);
                }
                break;
            // States 20 to 34 here have no break between them, so they all fall through to the
            // single drawing block under case 34.
            case 20:
                resources.setName("Controller.STATE_MENU_SELECT_FACTION");
            case 8:
                resources.setName("Controller.STATE_GAME_INIT");
            case 9:
                resources.setName("Controller.STATE_GAME_SET_FACTION");
            case 10:
                resources.setName("Controller.STATE_GAME_REQUESTING_OTA");
            case 11:
                resources.setName("Controller.STATE_GAME_LOADING_MAP");
            case 12:
                resources.setName("Controller.STATE_GAME_WAITING_INIT_WORLD");
            case 13:
                resources.setName("Controller.STATE_GAME_INIT_WORLD");
            case 14:
                resources.setName("Controller.STATE_GAME_WAITING_FOR_START");
            case 3:
                resources.setName("Controller.STATE_GAME_LOADING");
            case 29:
                resources.setName("Controller.STATE_INIT_PROXY");
            case 30:
                resources.setName("Controller.STATE_CREATE_GAME");
            case 31:
                resources.setName("Controller.STATE_JOIN_GAME");
            case 32:
                resources.setName("Controller.STATE_GET_MAP_DATA");
            case 33:
                resources.setName("Controller.STATE_SUBSCRIBE_GAME_UPDATE");
            case 34:
                resources.setName("Controller.STATE_QUICK_MATCH");
                if(layer == 0) {
                    // While a result is pending or a match loads, only the wait animation is drawn.
                    if(GameController.resultType == 1 || GameController.matchLoading) {
                        drawChrome(g, -1, -1, -1);
                        this.drawWaitAnimation(g, TextTable.getText(37), -1);
                        break;
                    }

                    // selectionPhase only chooses the header and soft key cells for the chrome;
                    // the avatar drawing below reads the same phase again.
                    switch(selectionPhase) {
                        case 0:
                            if (GameState.mode == -1) {
                                drawChrome(g, 6, 0, 1);
                            }else{
                                drawChrome(g, 15, 0, 1);
                            }
                            break;
                        case 1:
                            drawChrome(g, -1, -1, 1);
                            break;
                        case 2:
                            drawChrome(g, 7, -1, -1);
                            break;
                        case 3:
                            drawChrome(g, -1, -1, -1);
                            break;
                        default:
                    }

                    // Phase 0 is the faction choice with both avatars, phase 2 is the player
                    // against the opponent, and phases 1 and 3 show one centred avatar with a wait
                    // animation.
                    int phase = selectionPhase;
                    String leftName = null;
                    String rightName = null;
                    Image rightAvatar = null;
                    if (phase == 2) {
                        // GameState.mode is used as the faction only when no GameState instance
                        // exists; otherwise the active side's faction is used.
                        int faction = GameState.mode;
                        if (GameState.getInstance() != null) {
                            faction = GameState.getFaction(GameState.getActiveSide());
                        }

                        int opponent = GameState.getOpponentFaction(GameState.getActiveSide());
                        leftName = avatarNames[faction - 1];

                        // If the opponent lookup throws, for example because the index is out of
                        // range, rightName stays null and no right avatar is loaded.
                        try {
                            rightName = avatarNames[opponent - 1];
                        } catch (Exception e) {
                        }

                    } else if (phase == 0) {
                        // Whichever faction factionSelection[1] points to gets the full colour
                        // avatar and the other gets the grey one, so exactly one of the two is
                        // highlighted.
                        leftName = factionSelection[1] == 0 ? avatarNames[0] : avatarGreyNames[0];
                        rightName = factionSelection[1] == 1 ? avatarNames[1] : avatarGreyNames[1];
                    } else if (phase == 1 || phase == 3) {
                        leftName = factionSelection[1] == 0 ? avatarNames[0] : avatarNames[1];
                    }

                    Image leftAvatar = resources.loadImage(leftName);
                    if (rightName != null) {
                        rightAvatar = resources.loadImage(rightName);
                    }

                    // The left avatar's size also sets the mirrored right avatar's position, so
                    // both images are assumed to be the same size.
                    int avatarWidth = leftAvatar.getWidth();
                    int avatarHeight = leftAvatar.getHeight();
                    int avatarY = topHeight + this.fontHeight * 3;

                    int avatarX;
                    // With two avatars, the left one starts two arrow widths from the edge, which
                    // leaves room for the arrow drawn one arrow width from the edge. A single
                    // avatar is centred instead.
                    if (phase != 1 && phase != 3) {
                        avatarX = horizontalArrowWidth << 1;
                    } else {
                        avatarX = (TextRenderer.screenWidth - avatarWidth) / 2;
                    }

                    g.drawImage(leftAvatar, avatarX, avatarY, 0);
                    if (phase == 0) {
                        int labelX = avatarX + leftAvatar.getWidth() / 2 - plainFont.stringWidth(factionNames[0]) / 2;
                        // The selected faction's name gets the <!Y> style and the other gets <!W>.
                        // The label is centred under its avatar and half a line below it.
                        this.drawText(g, (factionSelection[1] == 0 ? "<!Y>" : "<!W>") + factionNames[0] + "</>", labelX, avatarY + leftAvatar.getHeight() + this.fontHeight / 2);
                    }

                    if (phase != 1 && phase != 3) {
                        // The right avatar mirrors the left one: its right edge is the same
                        // distance avatarX from the screen edge.
                        g.drawImage(rightAvatar, TextRenderer.screenWidth - avatarWidth - avatarX, avatarY, 0);
                        if (phase == 0) {
                            int labelX = TextRenderer.screenWidth - avatarWidth - avatarX + avatarWidth / 2 - plainFont.stringWidth(factionNames[1]) / 2;
                            this.drawText(g, (factionSelection[1] == 1 ? "<!Y>" : "<!W>") + factionNames[1] + "</>", labelX, avatarY + leftAvatar.getHeight() + this.fontHeight / 2);
                        }
                    }

                    if (phase == 0) {
                        // directionUp selects the first frame of the horizontal arrow strip for
                        // the left side, and directionDown selects the second frame for the right
                        // side.
                        this.drawArrow(g, this.horizontalArrowWidth, avatarY + (leftAvatar.getHeight() - this.horizontalArrowHeight) / 2, MenuScreen2.directionUp);
                        this.drawArrow(g, TextRenderer.screenWidth - (this.horizontalArrowWidth << 1), avatarY + (rightAvatar.getHeight() - this.horizontalArrowHeight) / 2, MenuScreen2.directionDown);
                    }

                    Font font = plainFont;
                    g.setFont(font);
                    int textHeight = font.getHeight();
                    // The title row sits two text lines above the avatars.
                    int titleY = avatarY - (textHeight << 1);
                    int frameY = 0;
                    int frameHeight = 0;
                    // In phase 2 the vs image sits at the title row, with the map frame directly
                    // below it; frameY and frameHeight are kept for centring the map image later.
                    if (phase == 2) {
                        int vsY = titleY + this.fontHeight / 3;
                        Image vsImage = resources.loadImage("ui_vs");
                        g.drawImage(vsImage, (TextRenderer.screenWidth - vsImage.getWidth()) / 2, vsY, 0);
                        Image frame = resources.loadImage("ui_mapicoframe");
                        frameHeight = frame.getHeight();
                        int frameX = (TextRenderer.screenWidth - frame.getWidth()) / 2;
                        frameY = vsY + vsImage.getHeight();
                        g.drawImage(frame, frameX, frameY, 0);
                        String opponentName = "";
                        // Where the opponent's name comes from depends on gameMode. Modes 1 and 4
                        // show no name, and a failed lookup in modes 0, 2 or 3 also leaves the
                        // empty string.
                        if (this.gameMode == 1 || this.gameMode == 4) {
                            opponentName = "";
                        } else if (this.gameMode == 0) {
                            try {
                                opponentName = (String)GameState.getInstance().getDataStore().getObject(0, 1);
                            } catch (Exception e) {
                            }
                        } else if (this.gameMode == 2 || this.gameMode == 3) {
                            try {
                                opponentName = GameState.getNameOther(GameState.getActiveSide());
                            } catch (Exception e) {
                            }
                        }

                        // The name is centred above the right avatar, whose centre is at
                        // screenWidth - avatarX - avatarWidth / 2.
                        int nameX = TextRenderer.screenWidth - avatarWidth / 2 - avatarX;
                        this.drawText(g, "<!O>" + opponentName + "</>", nameX - font.stringWidth(opponentName) / 2, titleY);
                    } else if (phase == 0 || phase == 1 || phase == 3) {
                        String title = null;
                        // The fixed text 69 is used only on the faction choice when GameState.mode
                        // is not -1. Otherwise the side one name is shown if there is one, and no
                        // title is drawn if it is null.
                        if(phase == 0 && GameState.mode != -1 ) {
                            title = TextTable.getText(69);
                        }
                        else if(GameState.nameSideOne != null) title = GameState.nameSideOne;

                        if(title != null) {
                            this.drawText(g, "<!O>" + title + "</>", (TextRenderer.screenWidth - font.stringWidth(title)) / 2, titleY);
                        }
                    }

                    if (phase == 2) {
                        Image mapImage = null;
                        String mapName = null;
                        // Modes 1 and 4 look up the map from selectedMap, mode 0 uses the row
                        // picked in the map list, and mode 2 uses the side two name. Mode 3 has no
                        // image and only a fixed text.
                        if (this.gameMode == 1 || this.gameMode == 4) {
                            Object[] map;
                            mapImage = (Image)(map = findMapByName(selectedMap))[0];
                            mapName = (String)map[2];
                        } else if (this.gameMode == 0) {
                            mapImage = (Image)mapList[this.mapSelection[1]][0];
                            mapName = (String)mapList[this.mapSelection[1]][2];
                        } else if (this.gameMode == 2) {
                            Object[] map;
                            mapImage = (Image)(map = findMapByName(GameState.nameSideTwo))[0];
                            mapName = (String)map[2];
                        } else if (gameMode == 3) {
                            mapImage = null;
                            mapName = TextTable.getText(46);
                        }

                        if (mapImage != null) {
                            // The map image is centred inside the frame that was drawn above,
                            // using the frameY and frameHeight saved then.
                            g.drawImage(mapImage, (TextRenderer.screenWidth - mapImage.getWidth()) / 2, frameY + (frameHeight - mapImage.getHeight()) / 2, 0);
                            int labelX = avatarX + leftAvatar.getWidth() / 3;
                            // titleY is moved below the avatars before the map label is placed, so
                            // the label goes under the portraits.
                            titleY += avatarHeight + textHeight * 7 / 2;
                            this.drawText(g, TextTable.getText(35) + ": <!Y>" + mapName + "</>", labelX + 4, titleY + (textHeight << 1));
                        }

                        // Phases 1 to 6 of the superclass's static phase counter show a countdown.
                        // Any other value shows the wait animation under the map label.
                        if (MenuScreen2.phase >= 1 && MenuScreen2.phase <= 6) {
                            int countdownY = TextRenderer.screenHeight - 60 - footerRightImage.getHeight() - this.fontHeight;
                            g.setFont(plainFont);
                            g.setColor(textColor);
                            String countdownText = TextTable.getText(89);
                            g.drawString(countdownText, (TextRenderer.screenWidth - plainFont.stringWidth(countdownText)) / 2, countdownY + 30 + 6, 0);
                            Image digits = resources.loadImage("ui_cd");
                            // one 9 pixel wide digit out of the strip
                            g.setClip((TextRenderer.screenWidth - 9) / 2, countdownY + 30 + 6 + plainFont.getHeight() + 5, 9, 14);
                            g.drawImage(digits, (TextRenderer.screenWidth - 9) / 2 - 9 * (MenuScreen2.phase - 1), countdownY + 30 + 6 + plainFont.getHeight() + 5, 0);
                            g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
                        } else {
                            // The y passed in here only takes effect when it is lower on screen
                            // than the animation's lowest default position.
                            this.drawWaitAnimation(g, TextTable.getText(37), titleY + textHeight * 3 + 4);
                        }
                    } else if (phase == 1 || phase == 3) {
                        this.drawWaitAnimation(g, TextTable.getText(47), -1);
                    }
                }
                break;
            case 47:
                resources.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
                if(layer == 0) {
                    drawChrome(g, 14, 0, 2);
                    drawList(g, 1, practiceNames, practiceSelection, -1, -1, -4523, false);
                }
                break;
            case 42:
                resources.setName("Controller.STATE_MENU_TUTORIAL");
                if(layer == 0) {
                    drawChrome(g, 10, 0, 2);
                    drawList(g, 4, trainingNames, tutorialSelection, -1, -1, -4523, false);
                }
                break;
            case 50:
                resources.setName("Controller.STATE_MENU_CAMPAIGN");
                // The campaign list is drawn only when campaignType equals campaignOn. Its cursor
                // is built fresh each frame with a scroll start of 0, so it never scrolls.
                if(layer == 0 && campaignType == campaignOn) {
                    drawChrome(g, 11, 3, 1);
                    drawList(g, 4, campaignNames, new int[] {0, campaignIndex}, -1, -1, -4523, false);
                }
                break;
            case 17:
                resources.setName("Controller.STATE_MENU_CONTENT");
                if(layer == 0) {
                    // visibleCount is set to the help row count on every paint of this state; the
                    // frame-driven scrolling in handleEvent depends on itemTotal.
                    visibleCount = contentRows;
                    boolean scrolling = true;
                    if(contentPage == 6) {
                        // In the scrolling states the text window starts itemTotal rows above
                        // scrollEndY, so rows stay visible while bannerOffset moves them up.
                        windowLeft = 0; windowTop = scrollEndY - itemTotal*fontHeight; windowRight = TextRenderer.screenWidth; windowBottom = TextRenderer.screenHeight;
                        // The page 6 text is clipped to start at scrollEndY and to stop 36 pixels
                        // above the bottom. The faction name is drawn two bold lines above that
                        // edge and outside the clip.
                        int clipTop = scrollEndY;
                        drawChrome(g, 12, 3, -1);
                        g.drawString(factionName, 10, clipTop - (boldFont.getHeight() << 1), 0);
                        g.setClip(0, clipTop, TextRenderer.screenWidth, TextRenderer.screenHeight - clipTop - 36);
                    }
                    else if(contentPage == 7) {
                        windowLeft = 0; windowTop = scrollEndY - itemTotal*fontHeight; windowRight = TextRenderer.screenWidth; windowBottom = TextRenderer.screenHeight;
                        drawChrome(g, -1, 3, -1);
                        // Page 7 uses a fixed clip from y 60 to 20 pixels above the bottom, and it
                        // has no faction line.
                        g.setClip(0, 60, TextRenderer.screenWidth, TextRenderer.screenHeight - 80);
                    }
                    else scrolling = false;

                    if(scrolling) {
                        // The last argument is true only while scrollOffset is 0. That makes the
                        // first pass lay out all of the text, so penY gives its full height.
                        drawWrappedText(g, helpText, 10, bannerOffset, scrollOffset == 0);
                        if(scrollOffset == 0) {
                            // Example: 250 pixels of text with 12 pixel lines gives 20 rows, plus
                            // 1 for the 10 leftover pixels, plus 3, so itemTotal is 24. That count
                            // sets the scroll end checked in handleEvent.
                            itemTotal = (penY - bannerOffset)/fontHeight;
                            if((penY - bannerOffset)%fontHeight > 0) ++itemTotal;
                            itemTotal += 3;
                            // Setting scrollOffset to -1 stops this measurement from running on
                            // later frames, because the test above only passes while it is 0.
                            scrollOffset = -1;
                        }
                        break;
                    }

                    // The other content pages are static: contentHeaders maps the page to its
                    // header cell, and the text is clipped to contentRows rows below the top
                    // chrome.
                    drawChrome(g, contentHeaders[contentPage], -1, 2);
                    windowLeft = 0; windowTop = topHeight; windowRight = TextRenderer.screenWidth; windowBottom = TextRenderer.screenHeight - 32;
                    g.setClip(0, topHeight, TextRenderer.screenWidth, contentRows*fontHeight);
                    // scrollOffset rows are added to the start y, so a negative value moves the
                    // text up above windowTop, where it is measured but not drawn.
                    drawWrappedText(g, helpText, 0, topHeight + fontHeight * scrollOffset, scrollOffset == 0);
                    if(scrollOffset == 0) {
                        // The help line count is the rounded-up height plus one, compared against
                        // contentRows for the arrows.
                        itemTotal = (penY - topHeight)/fontHeight;
                        // Example: 100 pixels of text with 12 pixel lines gives 8 rows, plus 1,
                        // plus 1 for the 4 leftover pixels, so 10.
                        ++itemTotal;
                        if((penY - topHeight)%fontHeight > 0) ++itemTotal;
                    }
                    if(itemTotal > contentRows) drawScrollArrows(g);
                }
                break;
            case 19:
                resources.setName("Controller.STATE_MENU_SELECT_MAP");
                if(layer == 0) {
                    // The map description window is itemLimit rows tall, so the generic visible
                    // count is set to match it.
                    visibleCount = itemLimit;
                    drawChrome(g, 8, 0, 1);
                    g.setColor(textColor);
                    if(mapList != null) {
                        // In a mapList row, cell 1 is the lookup key, cell 2 the display name,
                        // cell 3 an optional second line and cell 0 an image; this screen uses the
                        // key to load the full entry.
                        String mapKey = (String)mapList[this.mapSelection[1]][1];
                        String mapName = (String)mapList[this.mapSelection[1]][2];
                        drawText(g, TextTable.getText(35) + ": <!Y>" + mapName + "</>",
                                (TextRenderer.screenWidth - plainFont.stringWidth(TextTable.getText(35) + ": " + mapName)) / 2, topHeight + (fontHeight >> 1));
                        // The second line is drawn only when cell 3 holds text that is not blank,
                        // and it then takes the row where the frame also starts.
                        if(mapList[this.mapSelection[1]][3] != null && !"".equals(((String)mapList[this.mapSelection[1]][3]).trim())) {
                            drawText(g, TextTable.getText(36) + ": <!Y>" + mapList[this.mapSelection[1]][3] + "</>",
                                    (TextRenderer.screenWidth - plainFont.stringWidth(TextTable.getText(36) + ": " + mapList[this.mapSelection[1]][3])) / 2, topHeight + (fontHeight << 1));
                        }
                        Image frame = resources.loadImage("ui_mapicoframe");
                        int frameX = (TextRenderer.screenWidth - frame.getWidth()) / 2;
                        int frameY = topHeight + (fontHeight << 1);
                        g.drawImage(frame, frameX, frameY, 0);
                        // This entry supplies both the image drawn in the frame and, in cell 4,
                        // the description text shown below.
                        Object[] map = findMapByName(mapKey);
                        Image mapImage = (Image)map[0];
                        int mapX = (TextRenderer.screenWidth - mapImage.getWidth()) / 2;
                        int mapY = frameY + (frame.getHeight() - mapImage.getHeight()) / 2;
                        g.drawImage(mapImage, mapX, mapY, 0);
                        int arrowY = mapY + (mapImage.getHeight() - horizontalArrowHeight) / 2;
                        // The left and right arrows sit just outside the frame, centred on the map
                        // image's height.
                        drawArrow(g, frameX - horizontalArrowWidth, arrowY, MenuScreen2.directionUp);
                        drawArrow(g, frameX + frame.getWidth(), arrowY, MenuScreen2.directionDown);
                        String description = (String)map[4];
                        windowLeft = 0;
                        windowTop = frameY + frame.getHeight() + fontHeight;
                        windowRight = TextRenderer.screenWidth;
                        // The description window starts one line below the frame and is itemLimit
                        // rows tall; the clip matches it, so scrolled text is cut at both edges.
                        windowBottom = windowTop + itemLimit * fontHeight;
                        g.setClip(0, windowTop, windowRight, windowBottom - windowTop);
                        drawText(g, description, 0, windowTop + scrollOffset * fontHeight);
                        if(scrollOffset == 0) {
                            // Same rounding as the help text, plus one row. Arrows appear once the
                            // count reaches itemLimit, not only when it exceeds it.
                            itemTotal = (penY - windowTop)/fontHeight;
                            if((penY - windowTop)%fontHeight > 0) ++itemTotal;
                            ++itemTotal;
                        }
                        if(itemTotal >= itemLimit) drawScrollArrows(g);
                    }
                }
                break;
            case 25:
                resources.setName("Controller.STATE_MENU_MESSAGE");
                if(layer == 0) {
                    drawChrome(g, -1, -1, 2);
                    if(messageText != null) {
                        g.setColor(textColor);
                        g.setFont(plainFont);
                        // The message is drawn with its pen starting at x 0 and at the vertical
                        // centre; drawText wraps it at the screen width.
                        drawText(g, messageText, 0, (TextRenderer.screenHeight - fontHeight)/2);
                    }
                }
                break;
            case 38:
                resources.setName("Controller.STATE_MENU_EXIT");
                if(layer == 0) {
                    drawChrome(g, 1, 3, 1);
                    g.setColor(textColor); g.setFont(plainFont);
                    drawText(g, TextTable.getText(0), 0, (TextRenderer.screenHeight - this.fontHeight)/2);
                }
                break;
            case 45:
                resources.setName("Controller.STATE_MENU_GOTO_URL");
                if(layer == 0) {
                    drawChrome(g, -1, 3, 1);
                    g.setColor(textColor);
                    g.setFont(plainFont);
                    drawText(g, TextTable.getText(3), 0, topHeight + (fontHeight << 1));
                }
                break;
            case 36:
                resources.setName("Controller.STATE_MENU_RESULT");
                if(layer == 0) {
                    drawChrome(g, 9, 3, -1);
                    int top = topHeight;
                    String rightName = null;
                    // The faction lookup is the same as in phase 2 above. Here the right avatar
                    // name is loaded without a null check, so an opponent lookup that fails leaves
                    // rightName null.
                    int faction = GameState.mode;
                    if (GameState.getInstance() != null) {
                        faction = GameState.getFaction(GameState.getActiveSide());
                    }
                    int opponent = GameState.getOpponentFaction(GameState.getActiveSide());
                    String leftName = avatarNames[faction - 1];

                    try {
                        rightName = avatarNames[opponent - 1];
                    } catch (Exception e) {
                    }

                    Image leftAvatar = resources.loadImage(leftName);
                    g.drawImage(leftAvatar, 0, top, 0);
                    Image rightAvatar = resources.loadImage(rightName);
                    g.drawImage(rightAvatar, TextRenderer.screenWidth - rightAvatar.getWidth(), top, 0);
                    // The win or lose banner is centred vertically on the avatars, two text lines
                    // above their midpoint.
                    int bannerY = top + (leftAvatar.getHeight() - (this.fontHeight << 1)) / 2;
                    Image banner = resources.loadImage(this.resultWon ? "ui_win" : "ui_lose");
                    g.drawImage(banner, (TextRenderer.screenWidth - banner.getWidth()) / 2, bannerY, 0);
                    String timeText = TextTable.getText(38) + ": <!Y>" + this.resultMinutes + "':" + this.resultSeconds + "\"</>";
                    // The full timeText width includes the style tags, which are not drawn, so the
                    // tag width is added back. Example: 120 in total with 30 of tags on a 240
                    // screen gives (240 - 120 + 30) / 2 = 75.
                    this.drawText(g, timeText, (TextRenderer.screenWidth - this.plainFont.stringWidth(timeText) + this.plainFont.stringWidth("<!Y></>")) / 2, bannerY + this.fontHeight + 4);
                    int tableY = top + (leftAvatar.getHeight() + this.fontHeight);
                    int[] selectedColors = new int[]{-4523, -4523, -4523};
                    int[] headerColors = new int[]{-26368, -26368, -26368};
                    int[] alignments = new int[]{4, 1, 8};
                    int[] weights = new int[]{1, 1, 1};
                    // The table gets as many rows as fit in 15 pixel steps between its top and the
                    // bottom corner; drawTable itself advances rows by 14.
                    this.resultTableRows = (TextRenderer.screenHeight - tableY - ((ScreenManager)GameCanvas.engine).loadImage("ui_btmL").getHeight()) / 15;
                    this.drawTable(g, this.resultSelection, this.resultHeaders, this.resultRows, weights, selectedColors, headerColors, null, alignments, 4, tableY, TextRenderer.screenWidth - 8, 10, this.resultTableRows, false);
                }
                break;
        }

        if(resources.active) return false;
        else return true;
    }

    /**
     * Draws a header row and then data rows starting at cursor[0], in columns whose widths are
     * proportional to columnWeights. Cells may be a String, a String array with one line per
     * element, or an Image, which stands for one cell of the ui_result strip.
     */
    private void drawTable(Graphics g, int[] cursor, Object[] header, Object[][] rows, int[] columnWeights, int[] selectedColors, int[] headerColors, int[][] cellColors, int[] alignments, int left, int top, int width, int rowSpacing, int maxRows, boolean wrap) {
        int totalWeight = 0;

        for(int column = 0; column < columnWeights.length; ++column) {
            totalWeight += columnWeights[column];
        }

        // Each weight unit gets an equal share of the width, rounded down, e.g. width 232 and
        // weights 1, 1, 1 give 77 pixels per column.
        int unitWidth = width / totalWeight;
        Object[] cells = header;
        // Starting one before cursor[0] means the header pass brings rowIndex to cursor[0], so
        // while rows[r] is drawn rowIndex equals r.
        int rowIndex = cursor == null ? -1 : cursor[0] - 1;
        // The header also counts, so the loop draws the header plus at most maxRows - 1 data rows.
        // For example, maxRows 3 gives the header and two rows.
        int drawnRows = -1;
        int x = 8;
        int y = top;
        // The header is visible row -1, so the first data row is 0 and matches cursor[1] directly.
        int visibleRow = -1;
        int textOffset = (10 - this.fontHeight) / 2;

        while(true) {
            Font font = this.plainFont;
            g.setFont(font);

            // Each column advances x by its own width even when its cell is null, so empty cells
            // keep the columns aligned.
            for(int column = 0; column < cells.length; ++column) {
                if(cells[column] != null) {
                    if(cells[column] instanceof String[] || cells[column] instanceof String) {
                        boolean multiLine = false;
                        String text = "";
                        int lineCount = 0;
                        int lineOffset = 0;
                        // An array cell draws its lines one fontHeight apart without the vertical
                        // centring offset; a single string is centred in the row using textOffset.
                        if(cells[column] instanceof String[]) {
                            lineCount = ((String[])cells[column]).length;
                            multiLine = true;
                            text = ((String[])cells[column])[0].toString();
                            lineOffset = 0;
                        } else if(cells[column] instanceof String) {
                            lineCount = 1;
                            multiLine = false;
                            text = cells[column].toString();
                            lineOffset = textOffset;
                        }

                        int lineY = y;

                        for(int line = 0; line < lineCount; ++line) {
                            // header row, selected row, else the plain text color
                            int color = -1;
                            // Color order: header color for the header row, then the selected
                            // color for the cursor row, then textColor.
                            if(cells == header) {
                                color = headerColors[column];
                            } else if(cursor != null && visibleRow == cursor[1]) {
                                color = selectedColors[column];
                            }

                            if(color == -1) {
                                color = this.textColor;
                            }

                            g.setColor(color);
                            // Bit 1 centres the text in the column, bit 8 right aligns it with a 4
                            // pixel margin, and otherwise it is left aligned. Anchor 20 is
                            // Graphics.TOP | Graphics.LEFT.
                            if((alignments[column] & 1) == 1) {
                                g.drawString(text, x + (columnWeights[column] * unitWidth - font.stringWidth(text)) / 2, lineY + lineOffset, 20);
                            } else if((alignments[column] & 8) == 8) {
                                g.drawString(text, x + columnWeights[column] * unitWidth - font.stringWidth(text) - 4, lineY + lineOffset, 20);
                            } else {
                                g.drawString(text, x, lineY + lineOffset, 20);
                            }

                            lineY += this.fontHeight;
                            if(!multiLine) {
                                break;
                            }

                            if(line + 1 < lineCount) {
                                text = ((String[])cells[column])[line + 1].toString();
                            }
                        }
                    } else {
                        Image icons;
                        // The strip is moved up 9 pixels for each row index, so data row r shows
                        // the r-th 9 pixel cell through a 9 pixel high clip.
                        if(cells[column] instanceof Image && (icons = resources.loadImage("ui_result")) != null) {
                            g.setClip((TextRenderer.screenWidth - 70) / 2, y + (this.rowHeight - 12) / 2, 77, 9);
                            g.drawImage(icons, (TextRenderer.screenWidth - 70) / 2, y + (this.rowHeight - 12) / 2 - rowIndex * 9, 0);
                            g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
                        }
                    }
                }

                x += columnWeights[column] * unitWidth;
            }

            x = 8;
            // Rows are a fixed 14 pixels apart, so extra lines in a multi-line cell can overlap
            // the next row.
            y += 14;
            ++rowIndex;
            ++visibleRow;
            ++drawnRows;
            // Drawing stops at the row limit, when there are no rows, or when the last row has
            // been drawn.
            if(drawnRows >= maxRows - 1 || rows == null || rowIndex >= rows.length) {
                break;
            }

            cells = rows[rowIndex];
        }

        // The arrows depend only on the row count and not on the scroll position.
        if(rows != null && rows.length > maxRows - 1) {
            this.drawScrollArrows(g);
        }
    }

    /**
     * Clears the screen and draws the shared frame: the top image, one header cell, and the left
     * and right soft key labels. Passing -1 leaves out a header or key label, and a header of -2
     * also leaves out the top image.
     */
    public static void drawChrome(Graphics g, int header, int leftKey, int rightKey) {
        g.setColor(-16777216);
        g.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
        if(header != -2) {
            g.drawImage(topImage, (TextRenderer.screenWidth - topImage.getWidth()) / 2, 0, 0);
        }
        g.setColor(textColor);
        // The header strip stacks 9 pixel high titles, so header n is shown by moving the strip up
        // 9 * n pixels inside a 71 by 9 clip.
        if(header != -1 && header != -2) {
            Image headers = resources.loadImage("ui_header_SP");
            int headerX = (TextRenderer.screenWidth - headers.getWidth()) / 2;
            g.setClip(headerX, 5, 71, 9);
            g.drawImage(headers, headerX, 5 - header * 9, 0);
        }
        // The clip is reset before the corner image, because the previous step left it on the
        // header cell.
        if(leftKey != -1) {
            g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            Image corner = resources.loadImage("ui_btmL");
            g.drawImage(corner, 0, TextRenderer.screenHeight - corner.getHeight(), 0);
            int labelY = TextRenderer.screenHeight - 13;
            g.setClip(10, labelY, 41, 9);
            // The left label works like the header: leftKey picks a 9 pixel cell of
            // footerLeftImage, 13 pixels above the bottom edge.
            g.drawImage(footerLeftImage, 10, labelY - 9 * leftKey, 0);
        }

        if(rightKey != -1) {
            g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            Image corner = resources.loadImage("ui_btmR");
            g.drawImage(corner, TextRenderer.screenWidth - corner.getWidth(), TextRenderer.screenHeight - corner.getHeight(), 0);
            // The right label is placed 10 pixels in from the right edge, measured by the width of
            // footerRightImage, and uses the same 9 pixel cells as the left label.
            int labelX = TextRenderer.screenWidth - footerRightImage.getWidth() - 10;
            int labelY = TextRenderer.screenHeight - 13;
            g.setClip(labelX, labelY, 41, 9);
            g.drawImage(footerRightImage, labelX, labelY - rightKey * 9, 0);
        }

        // Callers draw freely after this, so the clip always ends on the full screen.
        g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
    }

    /**
     * Always passes true, so these calls never stop early and penY ends at the true bottom of the
     * text.
     */
    private void drawText(Graphics g, String text, int x, int y) {
        this.drawWrappedText(g, text, x, y, true);
    }

    // text may hold <!style>...</> sections; when the style flags an image, the section names the image
    private void drawWrappedText(Graphics g, String text, int x, int y, boolean wrap) {
        // The caller's colour is saved here and restored at the end and after each styled section,
        // so the caller's colour is unchanged on return.
        int color = g.getColor();
        int start = 0;
        this.penX = x;
        this.penY = y;
        // leftMargin is where every wrapped line or line break returns to, so the whole text wraps
        // under its starting x.
        this.leftMargin = x;

        int tagStart;
        // Each pass draws the plain text before the next tag, then the tagged section. Example:
        // "Map: <!Y>Hill</>" draws "Map: " in plainFont and "Hill" in the style given by Y.
        while((tagStart = text.indexOf("<!", start)) != -1) {
            g.setColor(this.textColor);
            // A run returns true only when wrap is false and the text has gone below windowBottom,
            // so the rest of the string is then skipped.
            if(tagStart - start > 0 && this.drawTextRun(g, this.plainFont, text, start, tagStart - start, wrap) && !wrap) {
                return;
            }

            int tagEnd = text.indexOf(">", tagStart + 2);
            // applyTextStyle picks the font and color for the section, and it also sets
            // imageSection, which is read just below.
            Font font = this.applyTextStyle(g, text.substring(tagStart + 2, tagEnd));
            int closeTag = text.indexOf("</>", tagEnd + 1);
            // An image section is centred on its own line and moves the pen below it, so the text
            // that follows starts at the left margin.
            if(this.imageSection) {
                Image image = resources.loadImage(text.substring(tagEnd + 1, closeTag));
                this.penY += font.getHeight();
                g.drawImage(image, (TextRenderer.screenWidth - image.getWidth()) / 2, this.penY, 0);
                this.penX = this.leftMargin;
                this.penY += image.getHeight();
            } else if(this.drawTextRun(g, font, text, tagEnd + 1, closeTag - (tagEnd + 1), wrap) && !wrap) {
                return;
            }

            // Three characters skip the closing "</>" tag.
            start = closeTag + 3;
            g.setColor(color);
        }

        // Any text after the last closing tag is drawn in plainFont and textColor.
        if(start < text.length()) {
            Font font = this.plainFont;
            g.setColor(this.textColor);
            this.drawTextRun(g, font, text, start, text.length() - start, wrap);
        }

        g.setColor(color);
    }

    /**
     * Draws one run at penX and penY, moves the pen on, and returns true only when wrap is false
     * and drawing has passed windowBottom. A line break starts a new line, and other text wraps at
     * spaces and full stops.
     */
    private boolean drawTextRun(Graphics g, Font font, String text, int offset, int length, boolean wrap) {
        g.setFont(font);
        int start = offset;
        int spaceWidth = font.charWidth(' ');
        boolean hadLineBreak = false;

        int lineBreak;
        // Each "\r\n" inside the run splits it: the part before is drawn recursively, then the pen
        // moves to the start of a new line.
        while((lineBreak = text.indexOf("\r\n", start)) != -1 && lineBreak >= start && lineBreak < offset + length) {
            if (this.drawTextRun(g, font, text, start, lineBreak - start, wrap) && !wrap) {
                return true;
            }

            this.penX = this.leftMargin;
            this.penY += font.getHeight();
            start = lineBreak + 2;
            hadLineBreak = true;
        }

        if (hadLineBreak) {
            // After a split, the text after the last break is drawn the same way, and its early
            // stop result is passed back up.
            if (start < offset + length && this.drawTextRun(g, font, text, start, offset + length - start, wrap) && !wrap) {
                return true;
            } else {
                return false;
            }
        } else {
            int space = text.indexOf(" ", start);
            int dot = text.indexOf(".", start);
            int breakAt;
            // The next break is the nearer of a space and a full stop, or whichever one is
            // present. With neither, the run is drawn as one word after the loop.
            if (space == -1 || dot == -1) {
                breakAt = Math.max(space, dot);
            } else {
                breakAt = Math.min(space, dot);
            }

            while (start < offset + length && breakAt != -1 && breakAt < offset + length) {
                char breakChar = text.charAt(breakAt);
                // Example: in "Go. Now" the first break is the full stop at index 2, so "Go" is
                // measured first. If it would pass the right edge, it moves to a new line.
                int wordWidth = font.substringWidth(text, start, breakAt - start);
                if (this.penX + wordWidth > TextRenderer.screenWidth) {
                    this.penX = this.leftMargin;
                    this.penY += font.getHeight();
                }

                // Only rows between windowTop and windowBottom are drawn. Rows above
                // windowTop are still measured, so a negative start y scrolls text up out of
                // view. Once below windowBottom, the run returns true only when wrap is false; with
                // wrap true the layout goes on so penY reaches the real bottom of the text.
                if (this.penY <= this.windowBottom) {
                    if (this.penY >= this.windowTop) {
                        g.drawSubstring(text, start, breakAt - start, this.penX, this.penY, 0);
                    }
                } else if (!wrap) {
                    return true;
                }

                this.penX += wordWidth;
                // A new line also starts if the break character would not fit, so a line never
                // ends with an overflowing space or full stop.
                if (this.penX + spaceWidth > TextRenderer.screenWidth) {
                    this.penX = this.leftMargin;
                    this.penY += font.getHeight();
                }

                if (this.penY <= this.windowBottom) {
                    // The break character is not drawn at the left margin, so a wrapped line never
                    // starts with a space.
                    if (this.penY >= this.windowTop && this.penX > this.leftMargin) {
                        g.drawChar(breakChar, this.penX, this.penY, 0);
                    }
                } else if (!wrap) {
                    return true;
                }

                if (this.penX > this.leftMargin) {
                    // After a word, the pen moves by a space width even when the break was a full
                    // stop, so "Go." is followed by one gap.
                    this.penX += spaceWidth;
                }

                start = breakAt + 1;
                space = text.indexOf(" ", start);
                dot = text.indexOf(".", start);
                if (space == -1 || dot == -1) {
                    breakAt = Math.max(space, dot);
                } else {
                    breakAt = Math.min(space, dot);
                }
            }

            if (start < offset + length) {
                // The last word of a run has no break character after it, so only the word is
                // measured, wrapped and drawn.
                int wordWidth = font.substringWidth(text, start, offset + length - start);
                if (this.penX + wordWidth > TextRenderer.screenWidth) {
                    this.penX = this.leftMargin;
                    this.penY += font.getHeight();
                }

                if (this.penY <= this.windowBottom) {
                    if (this.penY >= this.windowTop) {
                        g.drawSubstring(text, start, offset + length - start, this.penX, this.penY, 0);
                    }
                } else if (!wrap) {
                    return true;
                }

                this.penX += wordWidth;
            }

            return false;
        }
    }

    /**
     * Draws three frames of the ui_waitani strip in a row, centred, with text underneath. It is
     * placed at requestedY if that lies lower than the default position, and at the default
     * otherwise; -1 always uses the default.
     */
    private void drawWaitAnimation(Graphics g, String text, int requestedY) {
        Image frames = resources.loadImage("ui_waitani");
        // The strip holds four frames side by side, so one frame is a quarter of its width.
        int frameWidth = frames.getWidth() / 4;
        int frameHeight = frames.getHeight();
        int x = (TextRenderer.screenWidth - frameWidth) / 2;
        int lowestY = TextRenderer.screenHeight - frameHeight - footerRightImage.getHeight() - this.fontHeight;
        // The default y is the lowest position that still leaves a text line and the footer label
        // below it. Example: with a default of 250, a request of 200 gives 250 and a request of
        // 270 gives 270.
        boolean useLowest = requestedY == -1 || requestedY <= lowestY;
        int y = useLowest ? lowestY : requestedY;

        // three frames side by side, each one step further in the animation
        g.setClip(x, y, frameWidth, frameHeight);
        // The centre frame shows animFrame, its left neighbour animFrame + 1 and its right
        // neighbour animFrame + 2, each taken modulo 4.
        g.drawImage(frames, x - animFrame * frameWidth, y, 0);
        g.setClip(x - frameWidth, y, frameWidth, frameHeight);
        g.drawImage(frames, x - frameWidth - (animFrame + 1) % 4 * frameWidth, y, 0);
        g.setClip(x + frameWidth, y, frameWidth, frameHeight);
        g.drawImage(frames, x + frameWidth - (animFrame + 2) % 4 * frameWidth, y, 0);
        g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
        int textY = useLowest ? lowestY : requestedY;

        g.drawString(text, (TextRenderer.screenWidth - this.plainFont.stringWidth(text)) / 2, textY + frameHeight + 2, 0);
    }

    /**
     * Stacks the two vertical arrow frames at the bottom centre: directionBack at the bottom edge
     * and directionFire one arrow height above it.
     */
    private void drawScrollArrows(Graphics g) {
        this.drawArrow(g, (TextRenderer.screenWidth - this.verticalArrowWidth) / 2, TextRenderer.screenHeight - this.verticalArrowHeight, MenuScreen2.directionBack);
        this.drawArrow(g, (TextRenderer.screenWidth - this.verticalArrowWidth) / 2, TextRenderer.screenHeight - this.verticalArrowHeight - this.verticalArrowHeight, MenuScreen2.directionFire);
    }

    /**
     * directionUp and directionDown use the two frames of the horizontal strip, and directionFire
     * and directionBack use the two frames of the vertical strip. Any other value only resets the
     * clip.
     */
    private void drawArrow(Graphics g, int x, int y, int direction) {
        if(direction != MenuScreen2.directionUp && direction != MenuScreen2.directionDown) {
            if(direction == MenuScreen2.directionFire || direction == MenuScreen2.directionBack) {
                g.setClip(x, y, this.verticalArrowWidth, this.verticalArrowHeight);
                g.drawImage(this.arrowVerticalImage, x - (direction == MenuScreen2.directionBack ? 0 : 1) * this.verticalArrowWidth, y, 0);
            }
        } else {
            g.setClip(x, y, this.horizontalArrowWidth, this.horizontalArrowHeight);
            g.drawImage(this.arrowHorizontalImage, x - (direction == MenuScreen2.directionUp ? 0 : 1) * this.horizontalArrowWidth, y, 0);
        }

        g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
    }

    /**
     * No extra work on leaving a state; this class keeps its positions in fields, so they survive
     * until the next entry resets them.
     */
    public final void onExit(byte state) {
        super.onExit(state);
    }

    /**
     * Handles keys only in the mission list; every other state, and every key not consumed here,
     * goes to the superclass.
     */
    public final boolean handleKeys(int keyState, byte state) {
        boolean passOn = true;
        resources.active = false;

        switch(state) {
            case 51:
                resources.setName("Controller.STATE_MENU_MISSION");
                if((keyState & 1) == 1 && GameCanvas.isKeyDown(2097153)) {
                    // The page size is half of visibleRowCount, one mission per two rows, and so
                    // matches how many missions drawPairList shows.
                    moveSelection(this.selection, missionNames.length, this.visibleRowCount / 2, 1);
                    resources.setFlag((byte)0, true);
                    passOn = false;
                } else if((keyState & 1) == 1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.selection, missionNames.length, this.visibleRowCount / 2, 2);
                    resources.setFlag((byte)0, true);
                    passOn = false;
                } else if((keyState & 1) == 1 && GameCanvas.isKeyDown(704659472)) {
                    // The chosen mission is the first visible row plus the cursor offset, the same
                    // index that drawPairList highlights.
                    this.missionIndex = this.selection[0] + this.selection[1];
                    startCampaignMission(false, this.missionIndex);
                    passOn = false;
                }
                break;
        }

        // As in handleEvent, a set active flag returns false before passOn is checked.
        if(resources.active) return false;
        else if(passOn) return super.handleKeys(keyState, state);
        else return true;
    }
}
