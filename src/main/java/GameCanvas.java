/*
 * Runs the game's menus, level selection, text pages and gameplay screen from static state. Each
 * screen handler branches on a phase argument: 0 sets the screen up, 1 reads keys and advances
 * state, 2 paints, and 4 and 5 match the values that showNotify and hideNotify dispatch.
 * Unchanging content is drawn into an offscreen image (the back buffer or the first SpriteLayer
 * image) only while fullRedraw is set. That image is then copied every frame, with cursors and
 * highlights drawn on top. The level menu switches between a map of level groups and a list of one
 * group's levels, sharing cursorIndex, currentLevel, levelGroups and levelUnlocked. The resource
 * helpers fill hitBoxes and icon sprites for a level, and unloadAll and releaseResources drop them
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all handlers and helpers read and write one shared set of screen,
 * input and drawing state.
 */
public final class GameCanvas extends BaseCanvas {
	static Entity hero;
	static Actor cursorSprite;
	public static Actor focusSprite;
	public static Overlay dialog;
	public static Actor cachedState;
	public static int mode;
	public static int loadStep;
	public static int nextScreen;
	public static int levelIndex;
	public static boolean confirmPressed;
	public static int progress[] = new int[9];
	public static int levelScores[] = new int[20];
	public static int hintRow;
	public static int cursorIndex2;
	public static int lastOffsetY;
	public static int lastScreen;
	public static int transitionStep;
	public static int optionMode;
	/**
	 * Item ids passed to initMenu for the options screen. handleOptions matches the low 28 bits of
	 * levelScores[cursorIndex2] against 34 and 35 to switch musicLoaded on or off.
	 */
	public static final int confirmSoundIds[] = { 34,35 };
	public static final int menuLayout[];
	public static boolean inGame;
	public static boolean backPressed;
	public static int pendingCommand;
	public static int selectDirection;
	public static int currentMenuId;
	public static final int cheatSequenceA[];
	public static int cheatProgressB;
	public static boolean forceRedraw;
	public static int infoIndex;
	public static int currentPage;
	public static int pageCount;
	public static int scrollSpeed;
	public static int menuCursorX;
	public static int levelCount;
	/**
	 * One row per level group, each listing level numbers that rise by one. The first and last
	 * entries act as the group's bounds in the level menu, and drawLevelMap reads two
	 * MapPoints.values per row.
	 */
	public static final int levelGroups[][];
	public static int menuHeight;
	public static int selectionIndex;
	public static int cursorIndex;
	public static int hintGroup;
	public static int hudState;
	/**
	 * Rows are picked by hintGroup or hudState and hold animation ids for sprites[9].
	 * drawMessageBox places entry 0 at x 0 and the later entries at x 320.
	 */
	public static int hintLines[][];
    /**
     * Compared against modeMain and modeSub to tell the level map from the level list.
     */
    static int currentMode;
    static int modeMain;
    static int modeSub;
    static Image backBuffer;
	/**
	 * Graphics of backBuffer; drawing is routed here between beginBufferDraw and endBufferDraw.
	 */
	static Graphics backBufferGraphics;
    /**
     * Single slot that holds the screen graphics while drawing is redirected, so the begin and end
     * redirect calls cannot nest.
     */
    static Graphics savedGraphics;
	static int cameraY;
	/**
	 * Indexed by level number, the same numbers stored in levelGroups.
	 */
	public static boolean levelUnlocked[];
	public static boolean pausedFlag;
	public static SpriteSheet sprites[];
	public static SpriteLayer cursorSprite2;
	public static SpriteSheet effectSprites[];
	public static String currentText;
	/**
	 * Result of wrapText. Element 0 is used as the number of wrapped lines, both for the page
	 * count and for the scroll height.
	 */
	public static short labelWidths[];
	public static boolean needsUpdate;
	public static boolean fullRedraw;
	public static int animTimer;
	public static int currentLevel;
	public static int currentStage;
	/**
	 * Level layer metrics set by initHitBoxes: [0] and [1] tiles across and down (20 pixels each),
	 * [2] and [3] pixel size, [4] tile count, [5] and [6] copies of the size, [7] and [9] zero,
	 * [8] and [10] how far the layer exceeds a 320x240 view.
	 */
	public static int hitBoxes[];
    private static byte fontData[];
    private static byte entityData[];
	public static SpriteSheet iconSprites[];
	public static final int cheatTable[];
	/**
	 * Read at index 2 * (offset in group + group's first level), and turned into a frame offset by
	 * levelKeyIndex.
	 */
	public static final String levelKeys[];
	public static int cursorX;
	public static int lastScroll;
	public static int cameraX;
	public static int cameraY2;
	static int edgeLeft;
	static int edgeTop;
	static int edgeRight;
	static int edgeBottom;
	static int columnCount;
	static int animPhase;
	public static int coinCount;
	public static int lifeCount;
	public static int pageIndex;
	public static int pageCount2;
	public static int actorCount;
	public static int rewardLevel;
	public static int bonusLevel;
	static int spriteTimer;
	static int keyBits;
	static String messageText;
	static int hudTimer;
	static int dialogEnd;
	public static GameEvent currentScreen;
    public static boolean drawMainMenu;
    public static int levelLimit;
	static int playTimes[];
	public static int bestScore;
	public static boolean musicLoaded;
	public static int levelData2[][];
	public static TouchInput gameState;
    public static boolean paused2;
    public static boolean exitPending;
    public static int clipW;

    /**
     * Paged scrolling text screen. Phase 0 builds the text and splits it into pages of seven
     * lines. Phase 1 flips pages, scrolls the text and handles back. Phase 2 repaints the page
     * into the back buffer when needed and draws the touch buttons every frame.
     */
    private static void handleLevelSelect(int i) throws Exception
    {
        if(i == 0)
        {
            setSoftKeys(2, -1, false);
            currentText = getText(147);
            // Fills the token in the text with the MIDlet-Version application property.
            currentText = replaceToken(currentText, midlet.getAppProperty("MIDlet-Version"));
            labelWidths = sprites[4].wrapText(currentText, getScreenWidth() - 20, 0);
            // Pages of seven lines each. For example, 21 wrapped lines give 21 / 7 = 3 pages.
            levelCount = 0 + labelWidths[0] / 7;
            // levelIndex serves here as the scroll position and starts 32 pixels above the bottom
            // of the screen.
            levelIndex = getScreenHeight() - 32;
            scrollSpeed = 2;
            needsUpdate = true;
            createBackBuffer();
            fullRedraw = true;
        }
        if(i == 4)
        {
            // Both phase 4 blocks run in order: key states are cleared and the scroll speed reset
            // here, then input is reset further down.
            clearKeyStates();
            scrollSpeed = 2;
        }
        if(i == 1)
        {
            if(isKeyPressed(4112))
            {
                needsUpdate = true;
                // Wraps around, so going back from page 0 lands on page levelCount - 1.
                menuCursorX--;
                if(menuCursorX < 0)
                {
                    menuCursorX = levelCount - 1;
                }
                fullRedraw = true;
            } else
            if(isKeyPressed(8256))
            {
                needsUpdate = true;
                menuCursorX++;
                if(menuCursorX > levelCount - 1)
                {
                    menuCursorX = 0;
                }
                fullRedraw = true;
            } else
            if(isKeyPressed(0x10000))
            {
                playSound(14);
                setScreen(8);
            } else
            if(isKeyHeld(2304))
            {
                // Holding this key mask doubles the scroll step from 2 to 4 pixels per update.
                scrollSpeed = 4;
            } else
            {
                scrollSpeed = 2;
            }
            int lineHeight = 1 + sprites[4].fontHeight + sprites[4].lineGap;
            // The limit is 10 - lineHeight * lines. With a line height of 12 and 20 lines it is
            // -230, so the position drops by 2 or 4 each update until it reaches -230, then
            // restarts near the bottom.
            if(levelIndex > 240 - lineHeight * labelWidths[0] - 230)
            {
                levelIndex -= scrollSpeed;
            } else
            {
                levelIndex = getScreenHeight() - 32;
            }
        }
        if(i == 2)
        {
            // Skips painting when nothing has changed and the canvas was not interrupted, which
            // leaves the previous frame on screen.
            if(!needsUpdate && !wasInterrupted)
            {
                return;
            }
            if(fullRedraw)
            {
                beginBufferDraw();
                drawFrame();
                sprites[5].drawString(graphics, getLabel(78), 160, 15, 3);
                // Rewraps at 300 pixels for drawing, which overwrites the line data built at
                // screen width minus 20 in phase 0. levelCount is not recomputed from it.
                labelWidths = sprites[4].wrapText(currentText, 300, 0);
                sprites[4].setPalette(1);
                sprites[4].drawWrappedText(graphics, currentText, labelWidths, 160, 120, menuCursorX * 7 + 0, 7, 3);
                sprites[5].setPalette(0);
                // One-based page indicator, for example "2/3".
                sprites[5].drawString(graphics, "" + (menuCursorX + 1) + "/" + levelCount, 160, 222, 3);
                endBufferDraw();
                fullRedraw = false;
            }
            drawBackBuffer();
            // Picks the pressed or idle frame of each touch button from the highlight state of
            // touch regions 6 and 4.
            if(gameState.isHighlighted(6))
            {
                sprites[9].paintFrame(graphics, 35, 188, 222, 3);
            } else
            {
                sprites[9].paintFrame(graphics, 40, 188, 222, 3);
            }
            if(gameState.isHighlighted(4))
            {
                sprites[9].paintFrame(graphics, 36, 132, 222, 3);
            } else
            {
                sprites[9].paintFrame(graphics, 41, 132, 222, 3);
            }
            needsUpdate = false;
        }
        if(i == 3)
        {
            // Phase 3 returns the screen to its first page.
            menuCursorX = 0;
        }
        if(i == 4)
        {
            resetInput(0, 0);
        }
    }

    /**
     * Gameplay screen. Phase 0 resets per-session flags. Phase 1 handles controls, pausing and
     * play time. Phase 2 updates and draws the world. Phases 4 and 5 resume and suspend.
     */
    private void handleGameplay(int i) throws Exception
    {
        if(i == 0)
        {
            setSoftKeys(-3, -2, false);
            initSlots();
            // Sets the loading step to 3 for the gameplay session.
            loadStep = 3;
            if(mode == 4)
            {
                clearMessage();
            }
            drawMainMenu = true;
            // cameraY is seeded with the current level number.
            cameraY = currentLevel;
            progress[0] = 0;
            paused2 = false;
            exitPending = false;
            // Clears the actor freeze so actors move again when play starts.
            Actor.frozen = false;
        }
        if(i == 1)
        {
            updateControls();
            // Pauses on the pause key, or on an interruption while not already paused. The whole
            // 320x240 screen is dimmed once before switching to screen 12, so that screen draws
            // over a darkened frame.
            if(isKeyPressed(0x8000) || wasInterrupted && !pausedFlag)
            {
                playSound(15);
                pausedFlag = true;
                pauseSounds();
                setColor(0);
                setClip(0, 0, 320, 240);
                dimRect(graphics, 0, 0, 320, 240);
                setScreen(12);
            }
            if(currentScreen == null)
            {
                // Play time grows only while no overlay screen is shown, by at most 100 per frame,
                // so a long stall adds just 100.
                playTimes[0] += limit(frameTime, 100);
            }
        }
        if(i == 2)
        {
            updateGame();
            // Clipping starts at y 35, so the world drawing leaves the top 35 pixel rows alone.
            setClip(0, 35, 320, 240);
            updateFrame();
        }
        if(i == 4)
        {
            // Phase 4 clears the pause and forces the dialog and main view to repaint after the
            // canvas is shown again.
            pausedFlag = false;
            if(dialog != null)
            {
                dialog.needsRedraw = true;
            }
            drawMainMenu = true;
        }
        if(i == 5)
        {
            // While pausedFlag is set, an interruption by itself no longer takes the pause branch
            // in phase 1.
            pausedFlag = true;
        }
    }

    /**
     * Chooses group 1 when currentLevel has reached that group's first level, otherwise group 0,
     * and returns to map mode with a menu height of 60.
     */
    private static void resetLevelSelect()
    {
        selectionIndex = 0;
        menuHeight = 60;
        cursorIndex = 0;
        if(currentLevel >= levelGroups[1][0])
        {
            cursorIndex = 1;
        }
        currentMode = modeMain;
    }

    private void resetTransition(int duration)
	{
		setTransition(duration, 0);
	}

    /**
     * Menu height grows 20 pixels per step. For example, step 2 gives 60 + 40 = 100.
     */
    private static void setTransition(int i, int state)
    {
        menuHeight = 60 + 20 * i;
        selectionIndex = state;
    }

    private void setTransitionAbove(int offset)
	{
		setTransitionState(offset, 2);
	}

    private static void setTransitionState(int i, int state)
    {
        // For example, an offset of 5 gives a height of 29. setTransitionAbove passes state 2,
        // which lets drawMessageBox draw.
        menuHeight = 24 + i;
        selectionIndex = state;
    }

    /**
     * Draws only when selectionIndex is 2, 3 or 4. It then sets selectionIndex to 4 and returns
     * true; in any other state it returns false and draws nothing. A redraw of false draws the
     * static parts (hint frames and wrapped text), and true draws the parts that change per frame.
     * An option of -1 means none, 0 means the left side at x 0 and 1 means the right side at x
     * 320.
     */
    private static boolean drawMessageBox(int menuId, int option, boolean redraw, String text)
    {
        switch(selectionIndex)
        {
        case 2:
        case 3:
        case 4:
            if(cursorSprite2 != null)
            {
                // The touch cursor animation advances by the frame time whenever the box is
                // active, whether or not this call draws it.
                cursorSprite2.tick(frameTime);
            }
            if(!redraw)
            {
                for(int i = 0; i < hintLines[hintGroup].length; i++)
                {
                    // Each hint frame of the current group is drawn, the first at x 0 and the rest
                    // at x 320, all at y 160.
                    sprites[9].paintAnimFrame(graphics, hintLines[hintGroup][i], 0, i != 0 ? 320 : 0, 160, 0);
                }

            }
            if(option != -1 && redraw)
            {
                if(TouchInput.touchEnabled)
                {
                    if(cursorSprite2 == null)
                    {
                        // Created lazily on the first touch draw and kept for later calls.
                        cursorSprite2 = new SpriteLayer(sprites[9], 0, 0);
                    }
                    cursorSprite2.setAnimation(option != 0 ? 3 : 5, -1);
                    cursorSprite2.setPosition(option != 0 ? 320 : 0, 160);
                    if(pendingCommand != -1)
                    {
                        cursorSprite2.advance();
                    }
                    // Once the temporary animation ends, or another one is showing, it switches to
                    // the hudState animation for the chosen side.
                    if(cursorSprite2.isFinished() || cursorSprite2.animation != hintLines[hudState][option])
                    {
                        cursorSprite2.setAnimation(hintLines[hudState][option], -1);
                    }
                } else
                if(TouchInput.isActive())
                {
                    // Without touch enabled, the selected side's frame is painted directly while
                    // touch input is active or a press or release is reported.
                    sprites[9].paintAnimFrame(graphics, hintLines[hudState][option], 0, option != 0 ? 320 : 0, 160, 0);
                } else
                if(gameState.isPressed() || gameState.isReleased())
                {
                    sprites[9].paintAnimFrame(graphics, hintLines[hudState][option], 0, option != 0 ? 320 : 0, 160, 0);
                }
            }
            if(!redraw)
            {
                sprites[5].setPalette(0);
                // Text is wrapped with labelWidths, which the caller must have filled for this
                // text.
                sprites[5].drawWrappedText(graphics, text, labelWidths, 160, 60, 0, 100, 17);
            }
            // With a command pending, the two soft-key labels are drawn: text 6 at the left (x 33)
            // and text 7 at the right (x 287).
            if(pendingCommand != -1)
            {
                SpriteSheet leftFont = sprites[5];
                if(selectDirection == 1)
                {
                    ;
                }
                leftFont.setPalette(0);
                sprites[5].drawString(graphics, getText(6), 33, 172, 6);
                SpriteSheet rightFont = sprites[5];
                if(selectDirection == 0)
                {
                    ;
                }
                rightFont.setPalette(0);
                sprites[5].drawString(graphics, getText(7), 287, 172, 10);
                sprites[5].setPalette(0);
            }
            selectionIndex = 4;
            return true;

        default:
            return false;
        }
    }

    // Toggles about every half second.
    private static boolean isBlinkOn()
	{
		// Tests bit 512 of the millisecond clock, so the result holds for 512 ms and then flips.
		if ((System.currentTimeMillis() & 512L) != 0L)
			return true;
		else
			return false;
	}

    /**
     * Start screen. Phase 0 opens dialog 28 in message-box mode. Phase 1 reacts to the dialog
     * answer or to the start key. Phase 2 paints the frame, the message box or start art, and a
     * blinking prompt.
     */
    private void handleIntro(int i) throws Exception
    {
        if(i == 0)
        {
            createBackBuffer();
            fullRedraw = true;
            setSoftKeys(-1, 0, false);
            openDialog(28, -1, false);
            inGame = true;
            // Puts selectionIndex at 2 and sets the menu height from currentMenuId, so
            // drawMessageBox draws.
            setTransitionAbove(currentMenuId);
        }
        if(i == 1)
        {
            if(backPressed)
            {
                backPressed = false;
                // Only an answer to dialog 28 is handled. Direction 1 turns music on and resets
                // input; any other direction turns it off.
                if(pendingCommand == 28)
                {
                    if(selectDirection == 1)
                    {
                        musicLoaded = true;
                        resetInput(0, 0);
                    } else
                    {
                        musicLoaded = false;
                    }
                    setSoftKeys(-1, -1, false);
                }
            } else
            if(isKeyPressed(16416))
            {
                setScreen(6);
            }
        }
        if(i == 4)
        {
            // Phase 4 clears the dialog selection so no side stays highlighted after the canvas
            // returns.
            selectDirection = -1;
            if(!inGame)
            {
                resetInput(0, 0);
            }
        }
        if(i == 2)
        {
            if(needsUpdate || wasInterrupted)
            {
                if(fullRedraw)
                {
                    beginBufferDraw();
                    if(inGame)
                    {
                        drawFrame();
                    } else
                    {
                        drawFrame();
                        if(sprites[10] != null && !inGame)
                        {
                            // Centres the art vertically around y 120 using half the frame height.
                            sprites[10].paintFrame(graphics, 0, 155, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                        }
                    }
                    if(inGame)
                    {
                        // Maps the selection to a box side: -1 stays -1, direction 1 becomes
                        // option 0 (left) and direction 0 becomes option 1 (right).
                        drawMessageBox(currentMenuId, selectDirection != -1 ? ((int) (selectDirection != 1 ? 1 : 0)) : -1, false, getText(28));
                    } else
                    {
                        sprites[4].drawString(graphics, "\251 2011 Example Studio", 160, 230, 3);
                    }
                    endBufferDraw();
                    fullRedraw = false;
                }
                drawBackBuffer();
                if(inGame)
                {
                    // Returns right after the box so the blinking prompt is drawn only when not
                    // inGame.
                    drawMessageBox(currentMenuId, selectDirection != -1 ? ((int) (selectDirection != 1 ? 1 : 0)) : -1, true, getText(28));
                    return;
                }
                if(isBlinkOn())
                {
                    sprites[4].drawString(graphics, getLabel(38), 160, 214, 3);
                }
            }
        }
    }

    /**
     * Options menu. Phase 0 builds the menu and points the cursor at the current music setting.
     * Phase 1 applies the chosen item, saves and leads on to screen 12. Phase 2 repaints into the
     * first layer image and draws the cursor on top.
     */
    private void handleOptions(int i) throws Exception
    {
        if(i == 0)
        {
            initMenu(-1, confirmSoundIds, 5);
            // Item 0 when music is on, item 1 when it is off.
            cursorIndex2 = musicLoaded ? 0 : 1;
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            resetTransition(lastScreen);
            switch(optionMode)
            {
            case 1:
                // In option mode 1 no item starts highlighted.
                cursorIndex2 = -1;
                break;
            }
            fullRedraw = true;
        }
        if(i == 1)
        {
            updateMenu();
            if(isKeyPressed(3332))
            {
                playSound(16);
            }
            if(isKeyPressed(49184))
            {
                // The chosen item's id decides the action: 34 turns music on, and 35 stops the
                // current sound and turns music off, both only in option mode 1.
                if((levelScores[cursorIndex2] & 0xfffffff) == 34)
                {
                    switch(optionMode)
                    {
                    case 1:
                        musicLoaded = true;
                        break;
                    }
                } else
                if((levelScores[cursorIndex2] & 0xfffffff) == 35)
                {
                    switch(optionMode)
                    {
                    case 1:
                        cancelSound();
                        musicLoaded = false;
                        break;
                    }
                }
                playSound(15);
                // Saves the setting, then asks for a transition (step 4) to screen 12.
                writeSaveData(1);
                transitionStep = 4;
                nextScreen = 12;
            } else
            if(isKeyPressed(0x10000))
            {
                playSound(14);
                transitionStep = 4;
                nextScreen = 12;
            }
            scrollMenu(true);
        }
        if(i == 2 && (needsUpdate || wasInterrupted))
        {
            if(fullRedraw)
            {
                beginLayerDraw();
                drawFrame();
                sprites[5].drawString(graphics, getLabel(29), 160, 15, 3);
                drawMenuItems(315, 57, true, true);
                endLayerDraw();
                fullRedraw = false;
            }
            drawLayer();
            drawMenuCursor(315, 57, false);
        }
    }

    // Redirects drawing into the back buffer.
    private static void beginBufferDraw()
	{
		// Must be paired with endBufferDraw before any other redirect, because savedGraphics holds
		// only one value.
		savedGraphics = graphics;
		graphics = backBufferGraphics;
	}

    private static void endBufferDraw()
    {
        // Restores the screen graphics and empties the slot.
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void createBackBuffer()
    {
        // Built once and reused by every screen until releaseBackBuffer drops it.
        if(backBuffer == null || backBufferGraphics == null)
        {
            backBuffer = Image.createImage(240, 320);
            backBufferGraphics = backBuffer.getGraphics();
        }
    }

    private static void drawBackBuffer()
    {
        if(backBuffer != null)
        {
            drawTiled(graphics, backBuffer);
        }
    }

    private static void releaseBackBuffer()
	{
		backBuffer = null;
		backBufferGraphics = null;
	}

    // Redirects drawing into the first layer's image.
    private static void beginLayerDraw()
	{
		savedGraphics = graphics;
		// Shares the savedGraphics slot with the back buffer redirect, so the two must not
		// overlap.
		graphics = SpriteLayer.getLayerGraphics(0);
	}

    private static void endLayerDraw()
	{
		graphics = savedGraphics;
		savedGraphics = null;
	}

    private static void drawLayer()
	{
		// Clips to the full 320x240 screen before copying, unless confirmPressed is set.
		if (!confirmPressed)
			setClip(0, 0, 320, 240);
		graphics.drawImage(SpriteLayer.getLayerImage(0), 0, 0, 0);
	}

    private static void resetSpriteLoader()
	{
		SpriteLayer.resetLayer(0);
	}

    // Copies the image region by region in a 5x5 grid.
    private static void drawTiled(Graphics graphics, Image image)
    {
        // 20 is Graphics.TOP | Graphics.LEFT, so each piece is placed by its top-left corner.
        int anchor = 20;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // For a 240x320 image the pieces are 48x64.
        int subImageWidth = imageWidth / 5;
        int subImageHeight = imageHeight / 5;
        for(int row = 0; row < 5; row++)
        {
            // The outer index steps along x and the inner one along y, so each piece is copied to
            // the same place it came from.
            graphics.drawRegion(image, subImageWidth * row, 0, subImageWidth, subImageHeight, 0, subImageWidth * row, 0, anchor);
            for(int col = 0; col < 5; col++)
            {
                graphics.drawRegion(image, subImageWidth * row, subImageHeight * col, subImageWidth, subImageHeight, 0, subImageWidth * row, subImageHeight * col, anchor);
            }

        }
    }


    /**
     * Level menu. Phase 0 builds the menu, picks a group and loads the map and level icon sprites.
     * Phase 1 routes input to updateLevelMenuInput. Phase 2 draws the map or the level list
     * depending on currentMode.
     */
    private void handleLevelMenu(int i) throws Exception {
        if(i == 0) {
            initTitledMenu(-1, 45, menuLayout, 5);
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            resetLevelSelect();
            createBackBuffer();
            fullRedraw = true;
            // Each sprite is loaded from pack "/6" only when missing, and the pack is opened and
            // closed around every load.
            if(sprites[3] == null) {
                openPack("/6");
                sprites[3] = loadSprite(1, 1, true, true);
                closePack();
            }
            if(sprites[12] == null) {
                openPack("/6");
                sprites[12] = loadSprite(6, 0, false, false);
                closePack();
            }
        }
        if(i == 1) {
            if(backPressed)
                backPressed = false;
            updateLevelMenuInput();
        }
        if(i == 2) {
            if(currentMode == modeMain)
                drawLevelMap();
            else
                updateSubmenu();
        }
        if(i == 4)
            resetInput(0, 0);
    }

    /**
     * Returns the first unlocked level in group order, or -1 when none is unlocked. For example,
     * with group {4,5,6} and only 5 and 6 unlocked, it returns 5.
     */
    private static int findUnlockedLevel(int group) {
        for(int i = 0; i < levelGroups[group].length; i++)
            if(levelUnlocked[levelGroups[group][i]])
                return levelGroups[group][i];
        return -1;
    }

    private void updateLevelMenuInput() {
        if(currentMode == modeMain) {
            // Moves to the previous group and wraps to the last one, then keeps stepping back
            // while the group starts at or beyond levelLimit. With groups starting at 0, 5 and 10
            // and levelLimit 8, going back from group 0 goes to group 2, then stops at group 1.
            if(isKeyPressed(6416)) {
                playSound(16);
                if(cursorIndex > 0)
                    cursorIndex--;
                else
                    cursorIndex = levelGroups.length - 1;

                while(levelLimit <= levelGroups[cursorIndex][0])
                {
                    cursorIndex--;
                }

                currentLevel = findUnlockedLevel(cursorIndex);
            }
            if(isKeyPressed(9284)) {
                playSound(16);
                // Moves forward only if the level after the current group's last one is below
                // levelLimit, otherwise wraps to group 0. For example, a group ending at 9 with
                // levelLimit 8 wraps.
                if(levelGroups[cursorIndex][levelGroups[cursorIndex].length - 1] + 1 < levelLimit)
                    cursorIndex++;
                else
                    cursorIndex = 0;
                currentLevel = findUnlockedLevel(cursorIndex);
            }
            if(isKeyPressed(49184)) {
                playSound(15);
                // Enters list mode at selectionIndex 2. updateSubmenu turns that into 3 on the
                // next paint, and list keys are read only at 3.
                currentMode = modeSub;
                selectionIndex = 2;
                menuHeight = 24;
                fullRedraw = true;
                // Keeps the current level if it lies inside the chosen group, otherwise moves to
                // the group's first unlocked level.
                if(currentLevel < levelGroups[cursorIndex][0] || currentLevel > levelGroups[cursorIndex][levelGroups[cursorIndex].length - 1]) {
                    currentLevel = findUnlockedLevel(cursorIndex);
                }
            }
            if(isKeyPressed(0x10000)) {
                playSound(14);
                setScreen(6);
            }
            return;
        }
        if(currentMode == modeSub) {
            if(selectionIndex == 3) {
                if(isKeyPressed(1028)) {
                    playSound(16);
                    currentLevel--;
                    // Stepping below the group's first unlocked level puts the cursor on the
                    // group's first level.
                    if(currentLevel < findUnlockedLevel(cursorIndex))
                        currentLevel = levelGroups[cursorIndex][0];
                }
                if(isKeyPressed(2304)) {
                    playSound(16);
                    if(currentLevel < levelGroups[cursorIndex][levelGroups[cursorIndex].length - 1]) {
                        // Jump to the next unlocked level of the group, if any.
                        for(int i = currentLevel; i < levelGroups[cursorIndex][levelGroups[cursorIndex].length - 1]; i++) {
                            if(levelUnlocked[i + 1]) {
                                currentLevel = i + 1;
                                break;
                            }
                        }
                    }
                }

                if(isKeyPressed(49184)) {
                    playSound(15);
                    // Starts the chosen level: screen 4 is shown with loading step 1 and screen 17
                    // queued next.
                    nextScreen = 17;
                    loadStep = 1;
                    setScreen(4);
                }

                if(isKeyPressed(0x10000))
                {
                    fullRedraw = true;
                    playSound(14);
                    currentMode = modeMain;
                    // On back, picks the highest group whose first level is at or below
                    // currentLevel. If none of groups 1 and up matches, cursorIndex keeps its
                    // value.
                    for(int i = levelGroups.length - 1; i > 0; i--) {
                        if(currentLevel >= levelGroups[i][0]) {
                            cursorIndex = i;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The back buffer holds the map and one marker per group: frame 0 when the group's first level
     * is unlocked, frame 2 otherwise. Each frame, only the current group's marker is redrawn on
     * top, with frame 1 when a valid touch selection exists. The group's name is drawn below.
     */
    private static void drawLevelMap() {
        if(fullRedraw) {
            beginBufferDraw();
            drawFrame();
            sprites[3].paintFrame(graphics, 0, 160, 120, 0);
            // The index walks coordinate pairs in MapPoints.values, so group i >> 1 uses values[i]
            // and values[i + 1].
            for(int i = 0; i < levelGroups.length << 1; i += 2) {
                if(levelUnlocked[levelGroups[i >> 1][0]])
                    sprites[8].paintFrame(graphics, 0, MapPoints.values[i], MapPoints.values[i + 1], 0);
                else
                    sprites[8].paintFrame(graphics, 2, MapPoints.values[i], MapPoints.values[i + 1], 0);
            }
            sprites[5].drawString(graphics, getText(45).toUpperCase(), 315, 10, 10);
            endBufferDraw();
            fullRedraw = false;
        }
        drawBackBuffer();
        for(int i = 0; i < levelGroups.length << 1; i += 2)
        {
            if(i >> 1 == cursorIndex)
            {
                if(gameState.selectedIndex == -1 || gameState.selectedIndex >= levelGroups.length)
                {
                    sprites[8].paintFrame(graphics, 0, MapPoints.values[i], MapPoints.values[i + 1], 0);
                } else
                {
                    sprites[8].paintFrame(graphics, 1, MapPoints.values[i], MapPoints.values[i + 1], 0);
                }
                break;
            }
        }
        sprites[5].drawString(graphics, getText(304 + cursorIndex).toUpperCase(), 120, 230, 3);
    }

    /**
     * State 2 lasts one paint and only advances to 3. States 3 and 4 draw the list.
     */
    private static void updateSubmenu() {
        switch(selectionIndex) {
            case 4:
            case 3:
                if(fullRedraw) {
                    beginBufferDraw();
                    setColor(0);
                    // Clears the list panel in the back buffer before the rows are drawn.
                    fillRect(36, 22, 248, 180);
                    drawLevelList(true);
                    endBufferDraw();
                    fullRedraw = false;
                }
                drawBackBuffer();
                drawLevelList(false);
                break;

            case 2:
                selectionIndex = 3;
                break;
        }
    }

    private static void drawLevelList(boolean redraw) {
        // Splits 180 pixels evenly among the group's levels. With 4 levels, rows are 45 pixels
        // high and centred at y 44, 89, 134 and 179.
        int rowHeight = 180 / levelGroups[cursorIndex].length;
        int centerY = 22 + rowHeight / 2;
        int centerX = sprites[12].getFrameWidth(0);

        if(redraw) {
            sprites[5].setPalette(0);
            for(int i = 0; i < levelGroups[cursorIndex].length; i++) {
                String label = getText(46 + levelGroups[cursorIndex][i]);
                // Icon frame comes from the level's key entry, read at 2 * (row + group's first
                // level).
                sprites[12].paintFrame(graphics, 0 + levelKeyIndex(levelKeys[2 * (i + levelGroups[cursorIndex][0])]), 53, centerY + rowHeight * i, 0);
                sprites[5].drawString(graphics, label, 80 + centerX, centerY + rowHeight * i, 6);
                if(!levelUnlocked[levelGroups[cursorIndex][i]]) {
                    // A lock frame is drawn over levels that are not unlocked.
                    sprites[8].paintFrame(graphics, 5, 53 + centerX / 2, centerY + rowHeight * i, 0);
                }
            }
        }
        else {
            sprites[5].setPalette(0);
            for(int i = 0; i < levelGroups[cursorIndex].length; i++) {
                // Per frame, only the currentLevel row is highlighted and redrawn over the buffer.
                // If currentLevel is not in the group, for example -1, nothing is drawn.
                if(currentLevel == levelGroups[cursorIndex][i]) {
                    sprites[9].paintFrame(graphics, 18, 36, centerY + rowHeight * i, 0);
                    String s = getText(46 + levelGroups[cursorIndex][i]);
                    sprites[12].paintFrame(graphics, 0 + levelKeyIndex(levelKeys[2 * (i + levelGroups[cursorIndex][0])]), 53, centerY + rowHeight * i, 0);
                    sprites[5].drawString(graphics, s, 80 + centerX, centerY + rowHeight * i, 6);
                    return;
                }
            }
        }
    }

    private static int levelKeyIndex(String s)
	{
		// Maps the pack names "/9", "/10" and "/11" to icon frame offsets 0, 1 and 2; any other
		// string gives 0.
		if ("/9".equals(s))
			return 0;
		if ("/10".equals(s))
			return 1;
		if ("/11".equals(s))
			return 2;
		else
			return 0;
	}

    GameCanvas(Object object, Object object2)
    {
        super(object, object2);
        // The touch input handler is bound to this canvas before resetState runs.
        gameState = TouchInput.create(this);
        resetState();
    }


    final void drawScreen() throws Exception
    {
        render();
        // The message shows for hudTimer frames in a black box across the left third of the
        // screen. The frame on which the timer reaches 0 clears the text without drawing it, so a
        // timer of 3 shows the message for three frames.
        if(messageText != null)
        {
            if(hudTimer <= 0)
            {
                messageText = null;
                return;
            }
            hudTimer--;
            setColor(0xff000000);
            fillRect(0, 0, getScreenWidth() / 3, 40);
            sprites[4].setPalette(2);
            sprites[4].drawString(graphics, messageText, 5, 5, 20);
        }
    }

    public final void updateScreen() throws Exception
    {
        // Counts frames while the hero's type is 38, and resets to 0 otherwise or when there is no
        // hero.
        if(hero != null && ((Actor) (hero)).type == 38)
        {
            animTimer++;
        } else
        {
            animTimer = 0;
        }
        update();
    }

    public final void hideNotify()
    {
        super.hideNotify();
        // Dispatches 5, which the handlers treat as suspend, before releasing sound.
        dispatchMessage(5);
        releaseSound();
    }

    public final void showNotify()
    {
        super.showNotify();
        // Forces every offscreen image to be repainted, since the screen may have been covered,
        // then dispatches 4 (resume) and clears any dialog selection.
        needsUpdate = true;
        fullRedraw = true;
        forceRedraw = true;
        dispatchMessage(4);
        selectDirection = -1;
    }

    private static void loadResources()
    {
        if(hitBoxes != null)
        {
            hitBoxes = null;
        }
        if(entityData != null)
        {
            entityData = null;
        }
        // Allocates the eleven metric slots that initHitBoxes fills, so this has to run before it.
        hitBoxes = new int[11];
        SpriteLayer.init(320, 205, 20, 20);
        initLayerState(0);
        // Pack entries 0 and 1 hold the entity data and animation data.
        entityData = readPackEntry(0);
        loadAnimData(readPackEntry(1));
    }

    private static void initHitBoxes()
    {
        int modeFlag = 0;
        // modeFlag is 1 only when the level's cheatTable entry equals 1, and it is passed to the
        // layer load.
        if(cheatTable[currentLevel] == 1)
        {
            modeFlag = 1;
        }
        if(isSpecialMap(cheatTable[currentLevel]))
        {
            // Both branches build layer 0 from pack entries 3 and 4 using iconSprites[0], so
            // loadLevelIcon must run first. The only difference is which SpriteLayer loader is
            // used.
            SpriteLayer.load(0, readPackEntry(3), readPackEntry(4), null, iconSprites[0], true, 16, modeFlag, 0);
            SpriteLayer.scrollTo(0, 0, 0);
        } else
        {
            SpriteLayer.loadWithFlags(0, readPackEntry(3), readPackEntry(4), null, iconSprites[0], 0, 16, modeFlag, 0);
            SpriteLayer.scrollTo(0, 0, 0);
        }
        hitBoxes[2] = SpriteLayer.getWidth(0);
        hitBoxes[3] = SpriteLayer.getHeight(0);
        hitBoxes[5] = SpriteLayer.getWidth(0);
        hitBoxes[6] = SpriteLayer.getHeight(0);
        // For example, a 640x480 layer gives 32x24 tiles, 768 tiles in total, and extents of 320
        // and 240 beyond the view.
        hitBoxes[0] = hitBoxes[2] / 20;
        hitBoxes[1] = hitBoxes[3] / 20;
        hitBoxes[4] = hitBoxes[0] * hitBoxes[1];
        hitBoxes[7] = 0;
        hitBoxes[9] = 0;
        hitBoxes[8] = hitBoxes[2] - 320;
        hitBoxes[10] = hitBoxes[3] - 240;
        fontData = readPackEntry(2);
    }

    private static void loadLevelIcon()
    {
        if(iconSprites != null)
        {
            iconSprites = null;
        }
        iconSprites = new SpriteSheet[1];
        iconSprites[0] = new SpriteSheet();
        // When "/9" is present and found in a slot, the icon sheet is recoloured with that slot's
        // colour map. When it is present but no slot is found, iconSprites[0] stays an empty
        // SpriteSheet.
        if(hasLevel(0, "/9"))
        {
            int slot;
            if((slot = findSlot(0, "/9")) != -1)
            {
                iconSprites[0] = loadSprite(0, 1, false, false);
                SpriteSheet.applyColorMap(slot, levelData2[slot][2]);
                iconSprites[0].usePaletteSlot(slot);
            }
        } else
        {
            iconSprites[0] = loadSprite(0, 1, true, true);
        }
    }

    private static void unloadAll()
    {
        // Tears down in order: sprite cache, actors, effect sprites, level resources, then memory,
        // and finally unfreezes actors for the next session.
        clearSpriteCache();
        clearActors(true);
        if(effectSprites != null)
        {
            // Covers indices 0 to 13, releasing each sheet before dropping it, so effectSprites
            // needs at least 14 entries.
            for(int i = 0; i < 14; i++)
            {
                if(effectSprites[i] != null)
                {
                    effectSprites[i].release();
                    effectSprites[i] = null;
                }
            }

        }
        effectSprites = null;
        releaseResources();
        freeMemory();
        Actor.frozen = false;
    }

    private static void releaseResources()
    {
        // Unloads layer 0 and drops the level's font data, metrics and icon references, then asks
        // for memory to be freed.
        SpriteLayer.unload(0);
        fontData = null;
        hitBoxes = null;
        if(iconSprites != null)
        {
            for(int i = 0; i < iconSprites.length; i++)
            {
                if(iconSprites[i] != null)
                {
                    iconSprites[i] = null;
                }
            }

        }
        iconSprites = null;
        freeMemory();
    }
}
