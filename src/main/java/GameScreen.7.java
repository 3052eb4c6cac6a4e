/*
 * Drives the in-level HUD, the tip screen shown before a level, and the level result and summary
 * screens, and packs the current level into a byte buffer. Nearly all state is static and shared
 * between these routines. The screen routines take a phase argument: 0 sets up, 1 reads keys, 2
 * draws, and 3 tears down in the summary screen. updateLevelResult phase 0 computes rankOfLevel,
 * which updateLevelSummary phase 0 then uses to pick the rank animation. saveLevelState fills
 * levelBytes, and hasSavedLevel later reads the entity count back from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static final int PAUSE_PROMPT = 230;
    private static final int HELP_TEXT = 286;
    private static final int SUCCESS_PROMPT_TEXT = 308;
    private static final int ENDING_TEXT = 313;

    static Actor player;
    public static Entity focusEntity;
    public static DialogueBox dialog;
    public static Entity cachedState;
    public static boolean paused;
    public static int coins;
    public static int loadMode;
    public static int loadTarget;
    public static int tipIndex;
    public static int loadStep;
    public static int lastKey = -1;
    public static int lastSelection = -1;
    public static boolean saveLoaded = false;
    public static int[] levelScores = new int[20];
    public static int scrollX;
    public static int scrollY;
    public static final int[] CONFIRM_SOUNDS = {34, 35};
    public static int frameCounter;
    static boolean startNewGame;
    Image offscreenImage;
    Graphics offscreenGraphics;
    public static int viewLeft;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    static int cameraY;
    /**
     * Chain of level numbers. The level after level L is the entry that follows L's first
     * appearance; a level in the last position, or one not listed, has no successor.
     */
    static int[] levelOrder;
    public static boolean[] levelUnlocked;
    public static Sprite[] sprites;
    public static Animator titleSprite;
    public static Animator popupSprite;
    public static Sprite[] spriteSlots;
    public static String currentText;
    public static short[] labelWidths;
    public static boolean needsUpdate;
    public static boolean fullRedraw;
    public static int animTimer;
    public static int currentLevel;
    public static int currentStage;
    public static boolean allFlagsSet;
    public static final int[] cheatTable;
    public static int cursorX;
    public static int cursorY;
    public static int mapWidth;
    public static int mapHeight;
    static int edgeLeft;
    static int edgeTop;
    static int edgeRight;
    static int edgeBottom;
    public static int tick;
    public static int entityCount;
    public static Entity[] entities;
    static boolean inputBlocked;
    static int levelTimer;
    /**
     * Only read by drawSlots: while it is 0, drawing any slot marks the dialog dirty.
     */
    private static int fadeStep;
    public static String[] dialogLines;
    static Animator backgroundSprite;
    static Animator decorSprite;
    public static boolean drawHelp;
    public static boolean showBadge;
    /**
     * Ten parallel arrays indexed by slot number. slotLevel holds the frame to draw, with -1
     * meaning the slot is free; slotY is the current height and slotLife counts the frames left at
     * rest.
     */
    static int[] slotLevel;
    static int[] slotVisible;
    static int[] slotY;
    static int[] slotSpeed;
    static int[] slotStep;
    static int[] slotLife;
    static Animator introSprite;
    static String introText;
    /**
     * Step of the intro sequence: 0 sets it up, 1 plays it, and any other value does nothing.
     */
    static int selectionIndex;
    public static int selectedTab;
    private static boolean bonusPending;
    /**
     * Character position reached by the word-by-word reveal of the tip text.
     */
    public static int revealIndex;
    /**
     * Exclusive upper bound of reachable levels, never raised above cheatTable.length.
     */
    public static int levelLimit;
    /**
     * Set only once the summary has been fully drawn, so confirm keys are ignored until the player
     * has seen it.
     */
    public static boolean scoreOpen;
    public static int[] scoreValues;
    static int[] playTimes;
    static int[][][] rankBounds;
    public static Animator scoreSprite;
    public static int rankOfLevel;
    public static boolean bonusKeyPressed;
    /**
     * Level snapshot buffer of 4686 bytes: a 46-byte header plus room for 290 records of 16 bytes
     * each.
     */
    public static byte[] levelBytes;
    public static int bestScore;
    public static int bestTime;
    public static int bestCombo;
    public static boolean introFinished;
    public static boolean introSkipped;
    public static int bonusCount;

    /**
     * Reads a text table from one entry of a resource. The entry holds a count, then one end
     * offset per text, then the UTF-8 bytes of all texts placed back to back. Text i runs from the
     * previous end offset, or from 0 for the first text, up to its own end. For example, offsets
     * {5, 12} give bytes 0–5 and 5–12, the second being 7 bytes long. At least one text is
     * required, because the size of the data block comes from the last offset. If decoding fails,
     * the texts from the failing one onward stay null.
     */
    private static void loadTexts(String path, int entry) {
        Engine.openResource(path);
        Engine.seekEntry(entry);

        dialogLines = null;

        int textCount = Engine.readInt();

        new StringBuffer().append("textCount=").append(textCount);

        dialogLines = new String[textCount];

        // End offsets of each text inside the data block.
        int[] offsets = new int[textCount];
        int index = 0;
        for (; index < textCount; index++) {
            offsets[index] = Engine.readInt();
        }

        int size = offsets[textCount - 1];
        byte[] data = new byte[size];
        Engine.readBytes(data, 0, data.length);
        // The resource is closed once all raw bytes are in memory, so the decoding below needs no
        // open stream.
        Engine.closeResource();

        int line = 0;
        try {
            for (; line < textCount; line++) {
                if (line == 0) {
                    dialogLines[line] = new String(data, 0, offsets[line], "UTF-8");
                    continue;
                }
                dialogLines[line] = new String(data, offsets[line - 1], offsets[line] - offsets[line - 1], "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawHud(Graphics g) {
        // Draws black letterbox bars over rows 0–38 and 202–240.
        Engine.setColor(0);
        Engine.fillRect(g, 0, 0, 320, 38);
        Engine.fillRect(g, 0, 202, 320, 38);
        // The animator is made lazily and rebound when sprite slot 12 has been replaced, so it
        // always draws the current sprite.
        if (backgroundSprite == null) {
            backgroundSprite = new Animator(spriteSlots[12], 0, 0);
        } else if (backgroundSprite.sprite != spriteSlots[12]) {
            backgroundSprite.setSprite(spriteSlots[12]);
        }
        backgroundSprite.setAnimation(1, -1);
        backgroundSprite.update(Engine.frameDelta);
        backgroundSprite.setPosition(160, 120);
        backgroundSprite.draw();

        if (decorSprite == null) {
            decorSprite = new Animator(spriteSlots[12], 0, 0);
        }
        // Picks the decoration by chapter: 8 for chapter 0 or below, 9 for chapters 1 to 9, and 10
        // for chapter 10 and above.
        int decorAnim = 8;
        if (Actor.chapter > 0 && Actor.chapter < 10) {
            decorAnim = 9;
        } else if (Actor.chapter >= 10) {
            decorAnim = 10;
        }
        decorSprite.setAnimation(decorAnim, -1);
        decorSprite.update(Engine.frameDelta);
        decorSprite.setPosition(160, 120);
        decorSprite.draw();

        // The arrows and the prompt are drawn only while input is not blocked, no dialog is
        // visible, and the game state is not 8.
        if (!inputBlocked && (dialog == null || dialog != null && !dialog.isVisible()) && getGameState() != 8) {
            // Scroll arrows toward the directions where the map continues.
            if (cursorX > edgeLeft) {
                int arrowFrame = Actor.chapter >= 10 ? 13 : 4;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (cursorX < edgeRight) {
                int arrowFrame = Actor.chapter >= 10 ? 14 : 5;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (cursorY > edgeTop) {
                int arrowFrame = Actor.chapter >= 10 ? 11 : 2;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (cursorY < edgeBottom) {
                int arrowFrame = Actor.chapter >= 10 ? 12 : 3;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            // animTimer is not advanced here; once it reaches 32 it is reset to 0 and that frame
            // draws no prompt. With an interaction target before chapter 10, the method only
            // requests an update and returns.
            if (animTimer < 32) {
                if (player.interactTarget != -1 && Actor.chapter < 10) {
                    needsUpdate = true;
                    return;
                }
                int textId = PAUSE_PROMPT;
                if (player.interactTarget != -1) {
                    textId = 232;
                }
                sprites[4].setPalette(0);
                if (player.interactTarget != -1) {
                    sprites[4].drawLines(g, getText(232), sprites[4].breakLines(getText(textId), 200, 250), 170, 2, 0, 4, 17);
                    return;
                }
            } else {
                animTimer = 0;
            }
        }
    }

    /**
     * Draws frame 26 across the whole panel, then draws frame 25 clipped to the part of the
     * 66-pixel bar right of the point stats[2]/stats[1] along it. Example: stats[2]=30 and
     * stats[1]=60 give clip x = 50 + 66*30/60 = 83, so frame 25 covers x 83–116. stats[1] must not
     * be zero.
     */
    private static void drawHealthBar() {
        if (titleSprite == null) {
            titleSprite = new Animator(spriteSlots[8], 0, 0);
        }
        Engine.setClip(0, 0, 320, 35);
        spriteSlots[8].drawFrame(Engine.screenGraphics, 26, 0, 120, 150, 0);
        // The filled bar is revealed by clipping proportionally to the stats.
        Engine.setClip(50 + 66 * player.stats[2] / player.stats[1], 7, 66, 15);
        spriteSlots[8].drawFrame(Engine.screenGraphics, 25, 0, 120, 150, 0);
        // Restores the full-screen clip so later drawing is not cut to the bar.
        Engine.setClip(0, 0, 320, 240);
    }

    /**
     * True only when both counters, stats[9] and stats[10], are zero.
     */
    private static boolean hasNoPendingItems() {
        return player.stats[9] == 0 && player.stats[10] == 0;
    }

    /**
     * Draws the equipped-item area and the two counters. A running popup animation replaces the
     * item icon until it finishes; it is then dropped and the icon returns. When both counters are
     * zero, the counters and a badge take turns with the blink, and showBadge makes the next call
     * draw frame 1 of slot 13 once at the start.
     */
    private void drawTopPanel() {
        Engine.setClip(0, 0, 320, 35);
        if (showBadge) {
            spriteSlots[13].drawFrame(Engine.screenGraphics, 1, 0, 123, 150, 0);
            showBadge = false;
        }
        if (player.equippedItem != -1) {
            if (popupSprite != null) {
                if (popupSprite.isFinished()) {
                    popupSprite = null;
                } else {
                    Engine.setColor(0);
                    spriteSlots[13].drawFrame(Engine.screenGraphics, 1, 0, 123, 150, 0);
                    popupSprite.setPosition(195, 145);
                    popupSprite.update(Engine.frameDelta);
                    popupSprite.draw();
                }
                // drawHelp is set on any call that begins with a popup, including the call on
                // which the popup ends.
                drawHelp = true;
            }
            if (popupSprite == null) {
                // itemTable holds 7 ints per item, and column 5 is the icon frame. For example,
                // item 2 reads index 2*7+5 = 19.
                spriteSlots[8].drawFrame(Engine.screenGraphics, Actor.itemTable[player.equippedItem * 7 + 5], 0, 195, 145, 0);
                if (hasNoPendingItems() && isBlinkOn()) {
                    spriteSlots[8].drawFrame(Engine.screenGraphics, 46, 0, 200, 153, 0);
                    showBadge = true;
                }
                drawHelp = false;
            }
        }
        // The counters are hidden only when an item is equipped, both counters are zero, and the
        // blink is off, so they alternate with the badge.
        if (player.equippedItem == -1 || !hasNoPendingItems() || isBlinkOn()) {
            drawNumber(Engine.screenGraphics, player.stats[9], 238, 17);
            spriteSlots[8].drawFrame(Engine.screenGraphics, 17, 0, 253, 17, 0);
            // A value of -1 in stats[10] draws frame 6 in place of a number.
            if (player.stats[10] == -1) {
                spriteSlots[8].drawFrame(Engine.screenGraphics, 6, 0, 260, 17, 0);
                return;
            }
            drawNumber(Engine.screenGraphics, player.stats[10], 260, 17);
        }
    }

    private void drawTitlePanel() {
        Engine.setClip(0, 0, 320, 35);
        spriteSlots[8].drawFrame(Engine.screenGraphics, 4, 0, 61, 130, 0);
        drawNumber(Engine.screenGraphics, player.stats[11], 169, 12);
    }

    /**
     * Paints the top 35-pixel panel in a set order: fill, panel frames, health bar, title counter,
     * then the item area. Later layers cover earlier ones, so reordering these calls changes what
     * is visible.
     */
    private void drawBackdrop(Graphics g) {
        Engine.setClip(0, 0, 320, 35);
        Engine.setColor(9371904);
        Engine.fillScreenRect(0, 0, 320, 35);
        spriteSlots[13].drawFrame(g, 1, 0, 123, 150, 0);
        spriteSlots[13].drawFrame(g, 2, 0, 123, 150, 0);

        Sprite hudSprite = spriteSlots[8];
        Sprite panelSprite = spriteSlots[13];
        panelSprite.drawFrame(g, 0, 0, 120, 150, 0);
        hudSprite.drawFrame(g, 45, 0, 120, 150, 0);

        drawHealthBar();
        sprites[4].setPalette(0);
        drawTitlePanel();
        drawTopPanel();
        if (player.secondaryItem != -1) {
            hudSprite.drawFrame(g, 38, 0, 195, 150, 0);
        }
    }

    /**
     * Allocates the ten slots and sets the same defaults that drawSlots restores when a slot
     * becomes free: no frame, y 90, life 6, speed 100, step 5, visible.
     */
    private static void initSlots() {
        slotLevel = new int[10];
        slotVisible = new int[10];
        slotY = new int[10];
        slotSpeed = new int[10];
        slotStep = new int[10];
        slotLife = new int[10];

        int slot = 0;
        while (slot < 10) {
            slotVisible[slot] = 1;
            slotLevel[slot] = -1;
            slotSpeed[slot] = 100;
            slotStep[slot] = 5;
            slotLife[slot] = 6;
            slotY[slot] = 90;
            ++slot;
        }
    }

    /**
     * Draws each active slot at x 215 and moves it. The slot rises 6 pixels per call while its y
     * is above 80 plus the height of the frame's first module. After that it spends slotLife calls
     * at rest and is then freed. Example: with a module height of 4 the resting line is 84, so y
     * goes 90→84, then 6 more calls follow before slotLevel returns to -1. A slot whose module is
     * 10 or more pixels tall starts counting down at once.
     */
    private static void drawSlots(Graphics g) {
        Engine.setClip(0, 0, 320, 240);

        int slot = 0;

        while (slot < slotLevel.length) {
            if (slotLevel[slot] != -1) {
                Sprite slotSprite;
                (slotSprite = spriteSlots[7]).drawFrame(g, slotLevel[slot], 0, 215, slotY[slot], 0);

                if (fadeStep == 0 && dialog != null) {
                    dialog.dirty = true;
                }

                sprites[4].setPalette(0);

                // Rise until the frame reaches its resting height, then count down its lifetime.
                if (slotY[slot] > 80 + slotSprite.moduleHeight(slotSprite.frameModule(slotLevel[slot], 0))) {
                    slotY[slot] -= 6;
                } else {
                    --slotLife[slot];
                }

                if (slotLife[slot] <= 0) {
                    slotLevel[slot] = -1;
                }
            } else {
                slotY[slot] = 90;
                slotLife[slot] = 6;
                slotStep[slot] = 5;
                // Free slots are reset each call; slot 9 alone is marked invisible when free.
                if (slot == 9) {
                    slotVisible[slot] = 0;
                } else {
                    slotVisible[slot] = 1;
                }
            }
            ++slot;
        }
    }

    /**
     * Runs the intro as a small state machine. Step 0 builds the animator, prepares the text and
     * moves to step 1 in the same call. Step 1 draws until the animation finishes and then sets
     * step -1, after which calls only open and close the overlay.
     */
    private static void updateIntro() {
        Sprite loadSprite = spriteSlots[8];
        beginOverlay();
        Engine.setClip(0, 35, 320, 240);
        switch (selectionIndex) {
            case 0:
                introText = getText(307);
                introSprite = new Animator(loadSprite, 0, 0);
                introSprite.setAnimation(32, 2);
                sprites[5].prepareText(introText);
                introSprite.setPosition(10, 120);
                selectionIndex = 1;
                // falls through to start playing right away
            case 1:
                if (!introSprite.isFinished()) {
                    introSprite.update(Engine.frameDelta);
                    introSprite.draw();
                    sprites[5].drawString(Engine.screenGraphics, introText, 30, 110, 20);
                } else {
                    selectionIndex = -1;
                }
                break;
            default:
                break;
        }
        endOverlay();
    }

    /**
     * Draws a non-negative number with digit frames 7+d, 7 pixels apart, always showing at least
     * two digits. Once a thousands digit is shown, the hundreds digit is shown too. For example,
     * 1045 draws frames 8,7,11,12 ("1045"), 5 draws "05", and -3 is clamped to "00".
     */
    private static void drawNumber(Graphics g, int n, int x, int y) {
        if (n < 0) {
            n = 0;
        }
        Sprite digits = spriteSlots[8];
        int thousands = 0;
        if (n >= 1000) {
            thousands = n / 1000;
            digits.drawFrame(g, 7 + thousands, 0, x, y, 0);
            x += 7;
            n %= 1000;
        }
        if (n >= 100 || thousands > 0) {
            digits.drawFrame(g, 7 + n / 100, 0, x, y, 0);
            x += 7;
            n %= 100;
        }
        digits.drawFrame(g, 7 + n / 10, 0, x, y, 0);
        x += 7;
        digits.drawFrame(g, 7 + n % 10, 0, x, y, 0);
    }

    /**
     * Fills a bar 93*h/w pixels wide, starting 46 pixels left of x, then outlines the full
     * 93-pixel width one row lower. Example: h=25 and w=100 fill 23 pixels. w must not be zero.
     */
    public static void drawBar(int x, int y, int w, int h) {
        Engine.setColor(255);
        Engine.fillScreenRect(x - 46, y, 93 * h / w, 7);
        Engine.setColor(16777215);
        Engine.drawScreenRect(x - 46, y + 1, 93, 7);
    }

    public static void openLevelList() {
        clearKeys();
        changeState(19);
    }

    /**
     * Cancels any action the player is running and resets the tab index to 0 if it is outside 0–1
     * before opening state 20.
     */
    public static void openSettings() {
        clearKeys();
        if (player.busy) {
            player.cancelAction();
        }
        if (selectedTab < 0 || selectedTab >= 2) {
            selectedTab = 0;
        }
        changeState(20);
    }

    /**
     * Phase 0 ends and unloads the level, ranks it, and works out the next level from levelOrder.
     * Progress is saved with the next level and raised limit, and then currentLevel and levelLimit
     * are put back, so only cameraY keeps the next level. Example: with levelOrder {0,2,1} and
     * currentLevel 2, the save records level 1. Phase 1 moves to state 21 once coins*4 exceeds
     * 255, that is at 64 coins or more. Phase 2 draws the ending text on the last level and the
     * success text otherwise.
     */
    private void updateLevelResult(int state) throws Exception {
        if (state == 0) {
            endLevel();
            clearLevel();
            unloadLevel();
            rankOfLevel = classifyRank(currentLevel);
            int savedLevel = currentLevel;
            int savedLimit = levelLimit;

            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (currentLevel == levelOrder[i]) {
                    currentLevel = levelOrder[i + 1];
                    break;
                }
            }

            if (currentLevel >= levelLimit) {
                levelLimit = currentLevel + 1;
                if (levelLimit > cheatTable.length) {
                    levelLimit = cheatTable.length;
                }
            }

            // bonusPending is set only the first time the chain runs past the last level on stage
            // 1, because allFlagsSet blocks any repeat.
            if (currentLevel >= cheatTable.length && currentStage == 1 && !allFlagsSet) {
                allFlagsSet = true;
                bonusPending = true;
            } else {
                bonusPending = false;
            }

            // Save with the next level as progress, then restore the current values.
            writeSaveData(2);
            cameraY = currentLevel;
            levelLimit = savedLimit;
            currentLevel = savedLevel;
            playSoundOnce(4);
        }

        if (state == 1 && coins * 4 > 255) {
            changeState(21);
        }

        if (state == 2) {
            Engine.fillRect(Engine.screenGraphics, 0, 0, 320, 240);
            String msg;
            if (currentLevel == cheatTable.length - 1) {
                msg = getText(ENDING_TEXT);
            } else {
                msg = getText(SUCCESS_PROMPT_TEXT);
            }

            String wrapped = sprites[5].wrapText(msg, 260);
            sprites[5].drawString(Engine.screenGraphics, wrapped, 160, 120, 3);
        }
    }

    /**
     * Phase 0 resets the reveal and picks a random tip. Phase 1 either starts the level, flagging
     * a new game when levelBytes holds no saved entities, or leaves through loading state 4 with
     * mode 2 and target 6. Phase 2 redraws the whole screen each call.
     */
    private static void updateTipScreen(int state) throws Exception {
        if (state == 0) {
            setSoftKeys(-1, -1, false);
            loadStep = 0;
            revealIndex = 0;
            introFinished = false;
            introSkipped = false;
            tipIndex = Engine.randomInt(0, 20);
            playSoundOnce(5);
            Entity.frozen = false;
        }
        if (state == 1) {
            setSoftKeys(7, 6, false);
            if (isKeyPressed(49184)) {
                clearKeys();
                playSoundOnce(15);
                if (!hasSavedLevel()) {
                    startNewGame = true;
                }
                startLevel(false);
                changeState(17);
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                loadMode = 2;
                loadTarget = 6;
                changeState(4);
            }
        }
        if (state == 2) {
            Engine.setClip(0, 0, 320, 240);
            Engine.screenGraphics.setColor(0);
            Engine.fillRect(Engine.screenGraphics, 0, 0, 320, 240);
            // Each call moves one character past the last reveal, then on to the next space,
            // comma, period or hyphen, and shows the text up to there. Example: for "Go up, now"
            // it shows "Go", then "Go up", then "Go up, now". When the end is reached, the help
            // text is added below at y 157.
            currentText = getText(207 + tipIndex);
            revealIndex++;
            if (revealIndex < currentText.length()) {
                // Reveal the tip word by word.
                while (revealIndex < currentText.length() && currentText.charAt(revealIndex) != ' '
                        && currentText.charAt(revealIndex) != ',' && currentText.charAt(revealIndex) != '.'
                        && currentText.charAt(revealIndex) != '-') {
                    revealIndex++;
                }
                currentText = currentText.substring(0, revealIndex);
                labelWidths = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.screenGraphics, currentText, labelWidths, 160, 75, 0, 100, 3);
            } else {
                revealIndex = currentText.length();
                labelWidths = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.screenGraphics, currentText, labelWidths, 160, 75, 0, 100, 3);
                currentText = getText(HELP_TEXT);
                labelWidths = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.screenGraphics, currentText, labelWidths, 160, 157, 0, 100, 3);
            }
            sprites[5].setPalette(0);
        }
    }

    // 0 is the best rank, 2 the worst.
    private static int classifyRank(int level) {
        // rankBounds is indexed [tier][measure][level]. Measures 0 and 2 must be at or below the
        // bound, while 1 and 3 must be at or above it. playTimes[0] is divided by 1000 first, so
        // 65000 is compared as 65. Meeting tier 1 gives rank 1, and meeting tier 0 as well gives
        // 0.
        if (playTimes[0] / 1000 <= rankBounds[1][0][level] && playTimes[1] >= rankBounds[1][1][level]
                && playTimes[2] <= rankBounds[1][2][level] && playTimes[3] >= rankBounds[1][3][level]) {
            if (playTimes[0] / 1000 <= rankBounds[0][0][level] && playTimes[1] >= rankBounds[0][1][level]
                    && playTimes[2] <= rankBounds[0][2][level] && playTimes[3] >= rankBounds[0][3][level]) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Phase 0 uses the next level only to choose the soft keys, with none on the left after the
     * last level. It loads sprite 13 if it is missing and resets the scores. It places the rank
     * animation off-screen at y -100 and asks for a full redraw.
     */
    private static void updateLevelSummary(int state) {
        if (state == 0) {
            int nextLevel = currentLevel;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (nextLevel == levelOrder[i]) {
                    nextLevel = levelOrder[i + 1];
                    break;
                }
            }
            if (nextLevel >= cheatTable.length) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, 0, false);
            }
            unloadLevel();
            Engine.randomInt(0, 20);
            revealIndex = 0;
            if (sprites[12] == null || sprites[13] == null) {
                Engine.openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = loadSprite(9, 1, true, true);
                }
                Engine.closeResource();
            }
            scoreOpen = false;
            currentText = getText(46 + currentLevel);
            if (scoreValues == null) {
                scoreValues = new int[4];
            }
            for (int i = 0; i < scoreValues.length; i++) {
                scoreValues[i] = 0;
            }
            scoreSprite = new Animator(sprites[13], 0, -100);
            scoreSprite.setAnimation(rankOfLevel, -1);
            needsUpdate = true;
            fullRedraw = true;
            openPanel();
        }
        // The alternate key is ignored on the last level. Both keys act only after phase 2 has set
        // scoreOpen.
        if (state == 1) {
            if (currentLevel >= cheatTable.length - 1) {
                bonusKeyPressed = false;
            } else {
                bonusKeyPressed = isKeyPressed(65536);
            }
            if (scoreOpen && (isKeyPressed(32768) || bonusKeyPressed)) {
                for (int i = 0; i < levelOrder.length - 1; i++) {
                    if (currentLevel == levelOrder[i]) {
                        currentLevel = levelOrder[i + 1];
                        break;
                    }
                }
                // The level is unlocked before the end-of-chain check, so levelUnlocked must have
                // room for index cheatTable.length.
                levelUnlocked[currentLevel] = true;
                if (currentLevel >= levelLimit) {
                    levelLimit = currentLevel + 1;
                    if (levelLimit > cheatTable.length) {
                        levelLimit = cheatTable.length;
                    }
                }
                // Past the last level, currentLevel is clamped back to the last one, and play goes
                // to the ending (state 23) when the config has one, or back through loading
                // otherwise.
                if (currentLevel >= cheatTable.length) {
                    currentLevel = cheatTable.length - 1;
                    if (currentStage == 1 && !allFlagsSet) {
                        allFlagsSet = true;
                    }
                    if (GameConfig.hasEnding()) {
                        changeState(23);
                    } else {
                        loadMode = 2;
                        loadTarget = 6;
                        changeState(4);
                    }
                } else {
                    if (isKeyPressed(65536)) {
                        playSoundOnce(14);
                        loadMode = 2;
                        loadTarget = 6;
                        changeState(4);
                    }
                    if (isKeyPressed(32768)) {
                        playSoundOnce(15);
                        loadTarget = 17;
                        loadMode = 1;
                        changeState(4);
                    }
                }
            }
        }
        // The static content is painted once per fullRedraw, while presentPanel runs on every
        // redraw request.
        if (state == 2 && (needsUpdate || Engine.forceRedraw)) {
            if (fullRedraw) {
                beginPanelDraw();
                sprites[5].setPalette(0);
                Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
                sprites[5].setPalette(0);
                sprites[5].drawString(Engine.screenGraphics, currentText, 26, 30, 36);
                String bonusText = getText(311);
                String wrapped = sprites[5].wrapText(bonusText, 260);
                if (currentLevel >= cheatTable.length - 1 && currentStage == 1 && bonusPending) {
                    sprites[5].drawString(Engine.screenGraphics, wrapped, 160, 55, 3);
                }
                scoreOpen = true;
                for (int i = 0; i < scoreValues.length; i++) {
                    int labelId = 300 + i;
                    // Row 2 uses text 310 in place of 302 when its value is 1 or less. Row 0 is
                    // shown as formatted seconds and the others as plain integers.
                    if (labelId == 302 && i == 2 && playTimes[i] <= 1) {
                        labelId = 310;
                    }
                    sprites[5].drawString(Engine.screenGraphics, getText(labelId), 26, 75 + i * 22, 0);
                    if (i == 0) {
                        sprites[5].drawString(Engine.screenGraphics, formatTime(playTimes[i] / 1000), 266, 75 + i * 22, 24);
                    } else {
                        sprites[5].drawString(Engine.screenGraphics, new StringBuffer().append(playTimes[i]).append("").toString(), 266,
                                75 + i * 22, 24);
                    }
                }
                if (scoreOpen) {
                    scoreOpen = false;
                    scoreSprite.setPosition(160, 187);
                    scoreOpen = true;
                    scoreSprite.update(Engine.frameDelta);
                    scoreSprite.draw();
                }
                fullRedraw = false;
                endPanelDraw();
            }
            presentPanel();
        }
        // Clears the measures and scores so the next level starts at zero, and drops sprite 13,
        // which phase 0 reloads when needed.
        if (state == 3) {
            for (int i = 0; i < scoreValues.length; i++) {
                playTimes[i] = 0;
                scoreValues[i] = 0;
            }
            scoreSprite = null;
            if (sprites[13] != null) {
                sprites[13] = null;
            }
            closePanel();
        }
    }

    /**
     * Fills the buffer with -1, so unwritten header bytes and record slots read back as -1.
     */
    private static void allocateSaveBuffer() {
        if (levelBytes != null) {
            levelBytes = null;
        }
        levelBytes = new byte[4686];
        for (int i = 0; i < levelBytes.length; i++) {
            levelBytes[i] = -1;
        }
    }

    /**
     * Reuses the buffer when it exists at full size and otherwise allocates it, then writes the
     * header. Positions are stored with their low 8 bits dropped. Without an animation, the player
     * is stored as state 1, frame 0. Bytes 38–45 stay -1.
     */
    public static void saveLevelState() {
        if (levelBytes != null && levelBytes.length == 4686) {
            for (int i = 0; i < levelBytes.length; i++) {
                levelBytes[i] = -1;
            }
        } else {
            allocateSaveBuffer();
        }
        new StringBuffer().append("Save Level Info:").append(entityCount);
        // Header: cursor, entity count and player state.
        Engine.writeShort(levelBytes, 0, (short) cursorX);
        Engine.writeShort(levelBytes, 2, (short) cursorY);
        Engine.writeShort(levelBytes, 4, (short) entityCount);
        Engine.writeShort(levelBytes, 6, (short) player.typeId);
        Engine.writeShort(levelBytes, 8, (short) (((Entity) player).posX >> 8));
        Engine.writeShort(levelBytes, 10, (short) (((Entity) player).posY >> 8));
        if (player.animation != null) {
            Engine.writeShort(levelBytes, 14, (short) ((Entity) player).state);
            Engine.writeShort(levelBytes, 12, (short) player.animator.frame);
        } else {
            Engine.writeShort(levelBytes, 14, (short) 1);
            Engine.writeShort(levelBytes, 12, (short) 0);
        }
        Engine.writeInt(levelBytes, 16, player.flags);
        Engine.writeShort(levelBytes, 20, (short) player.variant);
        Engine.writeShort(levelBytes, 22, (short) player.equippedItem);
        Engine.writeShort(levelBytes, 24, (short) player.stats[9]);
        Engine.writeShort(levelBytes, 26, (short) player.stats[10]);
        Engine.writeShort(levelBytes, 28, (short) player.stats[11]);
        Engine.writeShort(levelBytes, 30, (short) player.stats[16]);
        Engine.writeShort(levelBytes, 32, (short) player.stats[17]);
        Engine.writeShort(levelBytes, 34, (short) player.stats[18]);
        Engine.writeShort(levelBytes, 36, (short) player.secondaryItem);
        // One 16-byte record per entity, starting at offset 46.
        int removedIndex = entityCount;
        for (int i = 0; i < entityCount; i++) {
            int offset = 46 + i * 16;
            if (i > removedIndex) {
                offset -= 16;
            }
            if (entities[i] != null && entities[i].status == 0) {
                removedIndex = i;
            }
            if (entities[i] != null && entities[i].typeId != -1 && (entities[i].flags & 0x8000) == 0 && entities[i].status != 0) {
                Engine.writeShort(levelBytes, offset + 0, (short) entities[i].typeId);
                // A live entity with status 1 in state 10 is reset to state 0 on the entity itself
                // before its state is written.
                if (entities[i].status == 1 && entities[i].state == 10) {
                    entities[i].state = 0;
                }
                int px = entities[i].posX >> 8;
                int py = entities[i].posY >> 8;
                Engine.writeShort(levelBytes, offset + 2, (short) px);
                Engine.writeShort(levelBytes, offset + 4, (short) py);
                Engine.writeShort(levelBytes, offset + 6, (short) entities[i].getFacing());
                Engine.writeShort(levelBytes, offset + 8, (short) entities[i].state);
                Engine.writeInt(levelBytes, offset + 10, entities[i].flags);
                Engine.writeShort(levelBytes, offset + 14, (short) entities[i].variant);
            }
        }
    }

    /**
     * A saved level exists only when the full-size buffer records an entity count above zero. A
     * fresh buffer reads -1 there, so it counts as empty.
     */
    private static boolean hasSavedLevel() {
        if (levelBytes != null && levelBytes.length == 4686) {
            if (Engine.readShort(levelBytes, 4) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }
}
