import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	/**
	 * Entity positions are kept in 1/256-pixel units (x and y are compared against cursorX << 8),
	 * while cursorX and cursorY are the camera origin in whole pixels.
	 */
	static Actor player;
	static Entity cursorSprite;
	public static Entity focusSprite;
	public static short NO_SPRITE = -1;
	
	static Entity selectedActor;
	public static DialogueBox dialog;
	public static Entity cachedState;
	public static int mode;
	public static int currentState;
	public static boolean clearScreenFlag;
	public static int frameCounterC;
	
	public static int menuIndex2 = 0;
	public static int loadStep;
	public static int nextScreen;
	public static int levelIndex;
	public static int menuTimer;
	public static boolean confirmPressed;
	public static int lastKey = -1;
	public static int pendingLevel = -1;
	public static boolean keyHeld = false;
	public static int[] levelScores = new int[20];
	public static int hintRow;
	public static int cursorIndex2;
	public static int lastOffsetY;
	public static int lastScreen;
	public static int visibleCount;
	public static int pendingCommand;
	public static int optionMode;
	public static int subMode;
	public static final int[] confirmSoundIds = new int[]{
		34, 35
	};
	public static int modeMain;
	public static boolean musicEnabled;
	/**
	 * Nine-byte save buffer: byte 0 is the marker 1, byte 1 musicLoaded, byte 2 currentStage, byte
	 * 3 allFlagsSet, bytes 4-5 currentLevel, bytes 6-7 a levelOrder entry and byte 8 showIntro.
	 */
	public static byte[] levelData;
	public static int timer;
	public static boolean dialogOpen;
	/**
	 * exitHoldFlag and exitHoldCount make paintGame show one all-black frame before normal drawing
	 * resumes.
	 */
	static boolean exitHoldFlag;
	static int exitHoldCount;
	/**
	 * While set in modes 4, 12 or 20, paintGame blacks out the screen for 15 frames, counted in
	 * errorCount, and then clears both.
	 */
	static boolean levelWon;
	static  int errorCount;
	public static final int[] cheatSequenceA;
	public static final int[] cheatSequenceB;
	/**
	 * Number of keys of each cheat sequence matched so far; it is used as the index of the next
	 * expected key.
	 */
	public static int cheatProgressA;
	public static int cheatProgressB;
	public static int[] tileColors;
	public static boolean forceRedraw;
	static boolean showIntro;
	
	Image offscreenImage;
	Graphics offscreenGraphics;
	public static boolean hasSaves;
	public static boolean exitRequested;
	public static int menuCursorX;
	public static int levelCount;
	public static int menuHeight;
	public static int cursorIndex;
	public static int hintGroup;
	static int selectionRow;
	static int cameraY;
	static int[] levelOrder;
	public static boolean[] levelUnlocked;
	public static int messageTimer;
	public static boolean pausedFlag;
	public static Image[] images;
	public static Sprite[] sprites;
	public static Sprite[] spriteSlots;
	public static String currentText;
	public static short[] labelWidths;
	public static boolean needsUpdate;
	public static int animTimer;
	public static int currentLevel;
	public static int currentStage;
	public static boolean allFlagsSet;
	
	public static final int[] cheatTable;
	private static int savedRevision;
	public static int cursorX;
	public static int cursorY;
	public static int tileCount;
	public static int lifeCount;
	static int keyBits;
	static int keyBitsPrev;
	static int comboTimer;
	static int cheatIndex;
	public static boolean cheatEnabledA;
	public static boolean cheatEnabledC;
	static int hudTimer;
	/**
	 * fadeStep sets how far the black bands close in while fadeMode is non-zero; see paintGame.
	 */
	private static int fadeStep;
	private static int fadeMode;
	public static int flashTimer;
	public static Cutscene currentScreen;
	/**
	 * scrollDelta accumulates scrollTarget each frame and is held in 0..10 as the height of the
	 * lower black band.
	 */
	public static int scrollDelta;
	public static int scrollTarget;
	static int pendingAction;
	static Animator effectLayer;
	public static boolean backdropPending;
	public static boolean progressPending;
	public static boolean helpPending;
	public static boolean creditsPending;
	static int introState;
	public static int rewardCount;
	public static int levelLimit;
	public static int rankOfLevel;
	public static int bestScore;
	public static int bestTime;
	public static boolean musicLoaded;
	static boolean pendingRefresh;
	public static int blinkFrame;
	
	public static Animator menu;

	private static void reapplyMenu(){
    	// The three menu values are copied before the intermediate setMenu calls, so the final
    	// call passes back the values read on entry.
    	int i = lastKey;
    	int j = pendingLevel;
    	boolean flag = keyHeld;
        if (modeMain == 1)
        {
            if (musicEnabled)
                setMenu(2, 0, flag);
            else
                setMenu(-1, 0, false);
        } else
        {
            setMenu(-1, 1, flag);
        }
        refreshState();
        setMenu(j, i, flag);
    }
	/**
	 * Returns the text with the given index.
	 */
	public static final String getText(int index)
    {
        String text;
		return text = Engine.loadString(index);
    }
	
	private static void resetSaveData()
    {
        // Any missing, short or unmarked buffer is replaced, so the loop below always has nine
        // bytes to zero.
        if (levelData == null)
        {
            levelData = new byte[9];
        } else
        if (levelData.length < 9 || levelData[0] != 1)
        {
            levelData = null;
            levelData = new byte[9];
        }
        for (int i = 0; i < 9; i++)
            levelData[i] = 0;

        // Writing kind 0 after zeroing stores the marker byte and the current progress, so the
        // next load sees a valid header.
        writeSaveData(0);
    }
	
	private static void writeSaveData(int saveKind){
        // Kind 0 writes every field except byte 3, kind 1 writes bytes 1 to 3, and kinds 2 and 3
        // write bytes 3 to 7. Every kind needs levelLimit of at least 1 to index levelOrder.
        switch (saveKind)
        {
        case 0:
            Engine.writeByte(levelData, 0, (byte)1);
            Engine.writeShort(levelData, 4, (short)currentLevel);
            Engine.writeShort(levelData, 6, (short)levelOrder[levelLimit - 1]);
            Engine.writeByte(levelData, 1, (byte)(musicLoaded ? 1 : 0));
            Engine.writeByte(levelData, 2, (byte)currentStage);
            Engine.writeByte(levelData, 8, (byte)(showIntro ? 1 : 0));
            break;
        case 1:
            Engine.writeByte(levelData, 1, (byte)(musicLoaded ? 1 : 0));
            Engine.writeByte(levelData, 2, (byte)currentStage);
            Engine.writeByte(levelData, 3, (byte)(allFlagsSet ? 1 : 0));
            break;

        case 2:
        case 3:
            Engine.writeShort(levelData, 4, (short)currentLevel);
            Engine.writeByte(levelData, 3, (byte)(allFlagsSet ? 1 : 0));
            Engine.writeShort(levelData, 6, (short)levelOrder[levelLimit - 1]);
            break;
        }
        try
        {
            // A failed save is printed and ignored, so the in-memory buffer may hold newer values
            // than the stored record.
            Engine.saveRecord("MC2", levelData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
	
	private static void loadSaveData()
    {
        levelData = null;
        try
        {
            levelData = Engine.loadRecord("MC2");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // A missing record, a short one, or one whose first byte is not 1 is treated as no save,
        // and defaults are written back.
        if (levelData == null || levelData.length < 9 || levelData[0] != 1)
            resetSaveData();
        else
        {
            currentLevel = Engine.readShort(levelData, 4);
            // currentLevel is capped at the last index of cheatTable. For example, a stored 50
            // with a 20-entry table becomes 19.
            if (currentLevel >= cheatTable.length)
                currentLevel = cheatTable.length - 1;
            cameraY = currentLevel;
            // The short at offset 6 is used as an index into levelOrder here. A stored 2 unlocks
            // levelOrder[0] through levelOrder[2], and the loop also stops at the end of
            // levelOrder.
            for (int i = 0; i < levelOrder.length && i <= Engine.readShort(levelData, 6); i++)
                levelUnlocked[levelOrder[i]] = true;

            levelLimit = 1 + levelOrder[Engine.readShort(levelData, 6)];
            currentStage = Engine.readByte(levelData, 2);
            allFlagsSet = Engine.readByte(levelData, 3) == 1;
            showIntro = Engine.readByte(levelData, 8) == 1;
        }
    }

	private static void clearProgress()
    {
        currentLevel = 0;
        cursorIndex = 0;
        levelLimit = 1;
        hasSaves = false;
        currentStage = 0;
        // Starting at 1 leaves levelUnlocked[0] as it is, so the first entry stays unlocked after
        // a reset.
        for (int i = 1; i < levelUnlocked.length; i++)
            levelUnlocked[i] = false;

    }
	
	private void paintGame()
    {
        if (mode == 12 && currentState == 17 && exitHoldFlag)
        {
            exitHoldCount++;
            // Only the first frame after the flag is set is blacked out; the next frame falls
            // through and resets both values.
            if (exitHoldCount <= 1)
            {
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRectOn(Engine.graphics, 0, 0, 320, 240);
                return;
            }
        }
        exitHoldFlag = false;
        exitHoldCount = 0;
        if (fadeMode != 0)
        {
            Engine.setColor(0);
            Engine.setClip(0, 0, 320, 240);
            Engine.fillRectOn(Engine.graphics, 0, 0, 320, 240);
            // The bands close in from top and bottom. For example, fadeStep 8 gives j = 60 and a
            // clip of (0, 60, 320, 120). For fadeStep 4, j is 30, so the top stays at 35 but the
            // height is 240 - 60 = 180.
            int j = (120 * fadeStep) / 16;
            int k = j;
            int l = j;
            if (j < 35)
                l = 35;
            Engine.setClip(0, l, 320, 240 - k * 2);
        } else
        {
            scrollDelta += scrollTarget;
            if (scrollDelta <= 0)
                scrollDelta = 0;
            else
            if (scrollDelta >= 10)
                scrollDelta = 10;
            // With a lower band showing, the top 35 rows and the bottom scrollDelta rows are
            // painted black. The clip then covers the rows between them, starting 81 rows lower
            // when a dialog that is not full-screen is open. With scrollDelta 10 and no dialog,
            // the clip is (0, 35, 320, 195).
            if (scrollDelta > 0)
            {
                int top = 35;
                int k = 240 - scrollDelta;
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRect(0, 0, 320, 35);
                Engine.fillRect(0, k, 320, scrollDelta);
                if (fadeStep == 0 && dialog != null && !dialog.fullScreen)
                    top += 81;
                Engine.setClip(0, top, 320, k - top);
            }
        }
        updateMusic();
        refreshHud();
        if (cheatEnabledC)
            drawTiles();
        if (!cheatEnabledA && currentState == 17)
        {
            if (player != null && player.animation != null && player.animation.sprite == spriteSlots[6])
                player.animation.restart();
            drawFade(Engine.graphics);
            if (flashTimer > 0)
                flashTimer--;
            if (((Entity) (player)).type != 38)
            {
                // Panels are drawn only when neither bands nor fade are active. Otherwise
                // backdropPending is set, so the backdrop is redrawn on the first clear frame.
                if (scrollDelta <= 0 && fadeMode == 0)
                {
                    if (backdropPending || Engine.lockOffset)
                        drawBackdrop(Engine.graphics);
                    if (progressPending)
                        drawProgress();
                    if (helpPending || hasNoPendingItems())
                        drawTopPanel();
                    if (creditsPending)
                        drawTitlePanel();
                } else
                {
                    backdropPending = true;
                }
            } else
            if (dialog == null)
                drawHud(Engine.graphics);
            dialogOpen = false;
            if (fadeStep == 0 && dialog != null && dialog.fullScreen)
            {
                // The clip is saved, widened to the whole screen for the full-screen dialog and
                // then restored, so the band clipping still applies to later drawing.
                readClip();
                Engine.setClip(0, 0, 320, 240);
                dialog.paint();
                applyClip();
                dialogOpen = true;
            }
            drawDialog();
        }
        if (player != null && player.removed && player.targetIndex == -1)
            resetHud();
        drawActors(Engine.graphics);
        drawForeground(Engine.graphics);
        updateConfirm();
        if (currentScreen != null)
            currentScreen.paint(Engine.graphics);
        // pendingRefresh is consumed here, so refreshSelection(0) runs once for each request.
        if (pendingRefresh)
        {
            refreshSelection(0);
            pendingRefresh = false;
        }
        if (clearScreenFlag)
        {
            Engine.setColor(0);
            Engine.fillRectOn(Engine.graphics, 0, 0, 320, 240);
        }
        drawSlots(Engine.graphics);
        updateIntro();
        // The black fill is applied after all other drawing. The return skips the reset below
        // until errorCount passes 15.
        if ((mode == 4 || mode == 12 || mode == 20) && currentState == 17 && levelWon)
        {
            errorCount++;
            if (errorCount <= 15)
            {
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRectOn(Engine.graphics, 0, 0, 320, 240);
                return;
            }
        }
        levelWon = false;
        errorCount = 0;
    }
	
	private static void updateGame()
    {
        if (dialog != null)
        {
            dialog.update();
            // Pressing key mask 65536 while the cutscene is ready and visible finishes it, closes
            // the dialog and ends this tick without updating the level.
            if (isKeyPressed(65536) && currentScreen != null && currentScreen.ready && currentScreen.visible)
            {
                playSoundOnce(14);
                currentScreen.finish();
                currentScreen.visible = true;
                dialog.close();
                dialog = null;
                return;
            }
            if (!dialog.active)
                dialog = null;
        }
        if (cheatEnabledA)
        {
            // Only one direction applies per tick because of the else-if chain. The camera moves
            // 20 pixels and the player moves 5120, which is 20 << 8 in its fixed-point units.
            if (isKeyHeld(1028))
            {
                cursorY -= 20;
                if (player != null)
                    ((Entity) player).y -= 5120;
            } else
            if (isKeyHeld(2304))
            {
                cursorY += 20;
                if (player != null)
                    ((Entity) player).y += 5120;
            } else
            if (isKeyHeld(4112))
            {
                cursorX -= 20;
                if (player != null)
                    ((Entity) player).x -= 5120;
            } else
            if (isKeyHeld(8256))
            {
                cursorX += 20;
                if (player != null)
                    ((Entity) player).x += 5120;
            }
            // The player is then held inside the visible area. With cursorX 100, x is kept between
            // 25600 and 107520.
            if (player != null)
            {
                ((Entity) player).x = clamp(((Entity) player).x, cursorX << 8, (cursorX + 320) << 8);
                ((Entity) player).y = clamp(((Entity) player).y, cursorY << 8, (cursorY + 240) << 8);
            }
            if (player.attached != null)
            {
                ((Entity) player.attached).x = ((Entity) player).x;
                ((Entity) player.attached).y = ((Entity) player).y;
            }
            // savedRevision is zeroed for the level and camera update in this mode, then restored,
            // so the value outside these calls is unchanged.
            int i = savedRevision;
            savedRevision = 0;
            updateLevel();
            settleCamera();
            savedRevision = i;
            return;
        } else
        {
            updateLevel();
            updateSprites();
            updateFade();
            return;
        }
    }
	/**
	 * Tracks both cheat key sequences.
	 * 
	 * @return true if either sequence has just been completed
	 */
	private static boolean checkCheatCodes()
    {
        // A call where the next expected key is not pressed sends that sequence back to its start.
        if (isKeyPressed(cheatSequenceA[cheatProgressA]))
        {
            cheatProgressA++;
            // When sequence A completes, the method returns at once, so sequence B is not checked
            // on that call.
            if (cheatProgressA == cheatSequenceA.length)
            {
                cheatProgressA = 0;
                pendingCommand = 2;
                showMessage(getText(98));
                return true;
            }
        } else
        {
            cheatProgressA = 0;
        }
        if (isKeyPressed(cheatSequenceB[cheatProgressB]))
        {
            cheatProgressB++;
            if (cheatProgressB == cheatSequenceB.length)
            {
                cheatProgressB = 0;
                pendingCommand = 2;
                showMessage(getText(99));
                return true;
            }
        } else
        {
            cheatProgressB = 0;
        }
        return false;
    }
	
	private static void drawTiles()
    {
        // Finds the range of 20-pixel tiles under the 320 by 240 view. The bounds are inclusive,
        // so one extra partial column and row are covered. For cursorX 50, columns 2 to 18 are
        // visited, and the first is drawn at x = -10.
        int i = (cursorX + 0) / 20;
        int k = (cursorY + 0) / 20;
        int l = (cursorX + 320 + 0) / 20;
        int j1 = (cursorY + 240 + 0) / 20;
        int j = i * 20 - cursorX;
        for (int i1 = i; i1 <= l; i1++)
        {
            int k1 = k * 20 - cursorY;
            for (int l1 = k; l1 <= j1; l1++)
            {
                drawTileCount(j, k1);
                k1 += 20;
            }

            j += 20;
        }

    }
	
	private static void drawTileCount(int x, int y)
    {
        // Screen coordinates are turned back into tile coordinates. The drawing is then shifted
        // down 35 rows to clear the top band used by paintGame.
        int i = tileCodeAt((x + cursorX) / 20, (y + cursorY) / 20);
        y += 35;
        // Only positive codes are drawn: an outline in tileColors[code] with the code number
        // centred in the tile. tileColors must have an entry for every code returned.
        if (i > 0)
        {
            Engine.setColor(tileColors[i]);
            Engine.drawRect(x, y + 1, 20, 20);
            sprites[4].setPalette(1);
            sprites[4].drawString(Engine.graphics, (new StringBuffer()).append("").append(i).toString(), x + 10, y + 10, 0);
        }
    }
	
	private static void onPhaseChange(int phase) throws Exception{
        // Phase 0 loads the base pack and creates the image and sprite arrays before the engine
        // and slot setup that may use them. Phases 4 and 5 only clear or set pausedFlag.
        if(phase == 0){
        	Engine.loadPack("/1", 0, 1);
        	Engine.setEncoding("UTF-8");
        	images = new Image[1];
        	sprites = new Sprite[16];
        	musicLoaded = false;
        	pausedFlag = false;
        	messageTimer = 0;
        	Engine.initEngine();
            initSlots2();
            initSlots();
        }
        if(phase == 1)
        {
            requestState(2);
        }
        if (phase == 4)
        {
        	pausedFlag = false;
        } 
        if (phase == 5)
        {
        	pausedFlag = true;
        }
    }
	
	private void handleLoadStage(int aphase) throws Exception{
        if (aphase == 0)
        {
            // The splash sprite is built only when absent. Archive "/5" is opened just for that
            // build and closed again.
            if(sprites[0] == null){
            	Engine.openArchive("/5");
            	sprites[0] = createSprite(0, 1, true, true);
                Engine.closeArchive();
            }
            needsUpdate = true;
            Engine.loadPack("/1", 0, 1);
            currentLevel = 0;
            currentStage = 0;
            levelIndex = 0;
            menuTimer = 0;
        }
        if (aphase == 1)
        {
            // Once frameCounterC exceeds 4000, the loading screen is queued with screen 3 as its
            // target and loadStep 0.
            if (frameCounterC >  4000)
            {
            	nextScreen = 3;
            	loadStep = 0;
                requestState(4);
            }
            // Synthetic pointer events are sent at the screen centre, (160, 120), on every tick of
            // this phase.
            pointerPressed(160, 120);
            pointerReleased(160, 120);
            pointerDragged(160, 120);
        }
        // The splash is redrawn only when a repaint is flagged. Frames 0 and 2 are drawn centred
        // at (160, 120).
        if (aphase == 2 && (needsUpdate || Engine.lockOffset))
        {
            Engine.setColor(0);
            Engine.fillRect(0, 0, Engine.screenWidth(), Engine.screenHeight());
            needsUpdate = false;
            sprites[0].drawFrame(Engine.graphics, 0, 0, 160, 120, 0);
            sprites[0].drawFrame(Engine.graphics, 2, 0, 160, 120, 0);
        }
        if (aphase == 3)
        {
        	// The splash sprite is released on exit, and the save is loaded afterwards, so
        	// currentLevel ends up with the stored value rather than 0.
        	levelIndex = 0;
        	sprites[0] = null;
        	currentLevel = 0;
            loadSaveData();
        }
    }
	
	private static void drawLoadingBackground()
    {
        // Without a full repaint, the gradient is clipped to the 45-row band starting at y 192, so
        // only the footer area is refreshed.
        if (!Engine.lockOffset && !needsUpdate)
            Engine.setClip(0, 192, 320, 45);
        else
            Engine.setClip(0, 0, 320, 240);
        Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
    }
	
	private static void drawMessage(int offset)
    {
		 // The text index is offset plus currentLevel, so each level reads its own message. A
		 // missing text becomes the empty string before it is wrapped to 300 pixels.
		 currentText = getText(offset + currentLevel);
		 
        if (currentText == null)
            currentText = "";
        labelWidths = sprites[4].wrapText(currentText, 300, 0);
        sprites[4].drawWrapped(Engine.graphics, currentText, labelWidths, 160, 97, 0, 100, 3);
    }
	
	private static void drawPhase(int phase) throws Exception{
        if (phase == 0)
        {
        	setMenu(-1, -1, false);
        	clearMenuState();
            cancelSound();
            if(sprites[4] != null){
            	sprites[4].setPalette(0);
            }
            needsUpdate = true;
            // Screen 17 needs sprite 14 and the menu animator, which are built once from archive
            // "/6". Every other target reloads the slots instead.
            if (nextScreen == 17)
            {
                if (sprites[14] == null)
                {
                    Engine.openArchive("/6");
                    sprites[14] = createSprite(7, 1, true, true);
                    menu = new Animator(sprites[14], 0, 0);
                    Engine.closeArchive();
                }
            } else
            {
                reloadSlots();
            }
            forceRedraw = true;
        }
        if (phase == 3){
            loadStep = 3;
        }
        if (phase == 1)
        {
            // Leaving for screen 17 requires confirmPressed and key mask 16416. nextScreen is then
            // set to -1, which stops the progress bar from being drawn in phase 2.
            if (nextScreen == 17 && confirmPressed && isKeyPressed(16416))
            {
                if (nextScreen == 17){
                    reloadSlots();
                    initSlots2();
                }
                playSoundOnce(15);
                requestState(nextScreen);
                nextScreen = -1;
            }
            tickScreen();
            checkExit();
        }
        if (phase == 2)
        {
            if (loadStep != 4)
            {
		    	// Unless a full redraw is forced, drawing is clipped to the footer band. The band
		    	// grows upward by the menuOffset of sprites[5].
		    	if(!forceRedraw){
	            	Engine.setClip(0, 199 - sprites[5].menuOffset, 320, 41 + sprites[5].menuOffset);
		    	}
                if (loadStep == 0)
                {
                    Engine.setColor(0);
                    Engine.fillRect(0, 0, 320, 240);
                } else
                {
                    if (needsUpdate || Engine.lockOffset ||confirmPressed)
                    {
                    	drawLoadingBackground();
                        if (exitRequested)
                        	exitRequested = false;
                        else
                        if (needsUpdate || Engine.lockOffset)
                        	drawMessage(234);
                        needsUpdate = false;
                    }
                }
                int i;
                // The bar width is 240 * levelIndex / menuTimer, capped at 240, and menuTimer must
                // be non-zero here. For example, levelIndex 30 and menuTimer 60 give 120 pixels.
                if ((i = 240 * levelIndex / menuTimer) > 240)
                    i = 240;
                if (sprites[5] != null)
                    if (nextScreen == 17)
                    {
                    	if(forceRedraw){
                    		forceRedraw = false;
                    	}
                    	// While waiting for confirmation, only the blinking prompt is drawn, and
                    	// the method returns before the bar.
                    	if(confirmPressed)
                		{
                            if (isBlinkOn())
                            	sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 125 + 89, 3);
                            return;
                		}else{
                			sprites[5].drawString(Engine.graphics, getText(36), 160, 125 + 74, 3);
		                }
                    }
                	else if (getText(36) != null && !confirmPressed)
                		sprites[5].drawString(Engine.graphics, getText(36), 160, 125 + 74, 3);
                if (nextScreen == -1)
                    return;
                //Show progress bar
                Engine.setColor(0xffffff);
                // The fill starts one pixel inside the 240-pixel outline, so its width is i - 1.
                Engine.drawRect(40, 88 + 123, 240, 4);
                Engine.setColor(0x900000);
                Engine.fillRect(41, 89 + 122, i - 1, 3);
                Engine.setClip(0, 0, 320, 240);
            } else
            {
                // loadStep 4 uses a full black screen with the label and bar centred vertically,
                // instead of the footer layout.
                Engine.setColor(0);
                Engine.fillRect(0, 0, 320, 240);
                int j;
                if ((j = 240 * levelIndex / menuTimer) > 240)
                    j = 240;
                sprites[5].drawString(Engine.graphics, getText(36), 160, 120 - 10, 3);
                Engine.setColor(0xffffff);
                Engine.drawRect(40, 241 - 120, 240, 4);
                Engine.setColor(0x900000);
                Engine.fillRect(41, 242 - 121, j - 1, 3);
            }
        }
    }
	
	private static int mapKeyToAction()
    {
        // The first matching mask wins and 0 means no action. For example, keyBits with both
        // 0x10000 and 0x1010 set gives 26.
        int i = 0;
        if ((keyBits & 0x10000) != 0)
            i = 26;
        else
        if ((keyBits & 0x1010) != 0)
            i = 23;
        else
        if ((keyBits & 0x2040) != 0)
            i = 24;
        else
        if ((keyBits & 0x404) != 0)
            i = 21;
        else
        if ((keyBits & 0x900) != 0)
            i = 32;
        else
        if ((keyBits & 0x8000) != 0 || (keyBits & 0x4020) != 0)
            i = 25;
        return i;
    }
	
	private void drawMenu(int phase) throws Exception
    {
        if (phase == 0)
        {
        	setMenu(-1, -1, false);
            Painter.begin(getText(36), 0);
            showIntro = true;
            writeSaveData(0);
            // A 320 by 240 off-screen buffer is created here. Painter draws into it in phase 2,
            // and phase 3 releases it.
            offscreenImage = Image.createImage(320, 240);
            offscreenGraphics = offscreenImage.getGraphics();
            cancelSound();
        }
        if (phase == 1 && Painter.handleAction(mapKeyToAction()))
        {
        	// When Painter accepts the action, the loading screen is entered with loadStep 4,
        	// which selects its full-screen bar layout, and screen 6 as the target.
        	nextScreen = 6;
        	loadStep = 4;
            requestState(4);
        }
        if (phase == 2 && offscreenImage != null)
        {
            Painter.paint(offscreenGraphics);
            // The buffer is copied in 80 by 80 blocks with transform 5, the 90-degree rotation of
            // the MIDP Sprite constants, and anchor 20, which is TOP|LEFT. The block at (i, j)
            // lands at x = 160 - j, y = i; for example, (0, 0) lands at (160, 0) and (240, 160)
            // lands at (0, 240).
            for (int i = 0; i < 320; i += 80)
            {
                for (int j = 0; j < 240; j += 80)
                    Engine.graphics.drawRegion(offscreenImage, i, j, 80, 80, 5, 240 - j - 80, i, 20);

            }

        }
        if (phase == 3)
        {
            offscreenImage = null;
            offscreenGraphics = null;
        }
        if (phase == 3)
        {
            offscreenImage = null;
            offscreenGraphics = null;
        }
    }
	
	private static void drawPause(int phase)
        throws Exception
    {
        if (phase == 0)
        {
            reloadSlots();
            if (sprites[12] != null)
                sprites[12] = null;
            needsUpdate = true;
            setMenu(-1, 0, false);
        }
        // Key mask 49184 leaves the pause screen for state 22.
        if (phase == 1 && isKeyPressed(49184))
        {
            requestState(22);
        }
        if (phase == 2)
        {
            resetDisplay();
            Engine.setColor(-1);
            String text = getText(306);
            sprites[5].setPalette(0);
            // Text 306 is wrapped to 170 pixels and drawn centred at (160, 120), with the blinking
            // prompt from text 38 drawn below it.
            sprites[5].drawWrapped(Engine.graphics, text, sprites[4].wrapText(text, 170, 200), 160, 120, 0, 4, 3);
            if (isBlinkOn())
                sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 125 + 89, 3);
        }
    }

}
