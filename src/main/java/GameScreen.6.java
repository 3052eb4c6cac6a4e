/**
 * Holds the shared static state and helpers for the game screen: per-frame keyboard bitmasks, a
 * hidden cheat-code sequence, a capped sprite list, a byte tile grid, fixed-point geometry tests,
 * a hint arrow that follows the hero's nearest entity, paged cutscene text, fade counters and a
 * parser for packed animation data. Key events only add bits to pending masks, and updateKeyState
 * must run once per frame to publish them before isKeyPressed, isKeyHeld and the cheat logic read
 * them. World coordinates carry 8 fractional bits, so tileToScreenX/Y and the distance helpers
 * shift right by 8 before using camera or pixel values. The hint Animator, hintWidget, is created
 * lazily and shared by both arrow routines.
 */
public final class GameScreen extends Engine {



    static Actor hero;

    static Entity cursorSprite;

    public static Entity focusSprite;

    static boolean playerBlocked;

    static boolean flagUnused;

    public static short NO_SPRITE = -1;

    static Entity pendingSprite;

    public static Companion door;

    public static DialogueBox dialog;

    public static Entity mouseTarget;

    public static Entity cachedState;

    public static int menuIndex;

    public static int currentState;

    public static boolean clearScreenFlag;

    public static boolean pendingB;

    public static int menuIndex2 = 0;

    public static int loadStep;

    public static int nextScreen;

    public static int levelIndex;

    public static int menuTimer;

    public static boolean confirmRequest;

    public static int lastKey = -1;

    /**
     * Nine progress counters, zeroed by the array initializer.
     */
    public static int[] progress = new int[9];

    public static final int[] keyTable;

    public static String statusText;

    public static byte[] levelData;

    public static int menuHeight;

    public static boolean[] levelUnlocked;

    /**
     * sprites[4] is the font sprite that drawDialog uses for wrapping and drawing text.
     */
    public static Sprite[] sprites;

    public static Sprite[] effectSprites;

    public static boolean allFlagsSet;

    public static int[] viewBounds;

    /**
     * Tile grid read and written by tileTypeAt, tileCodeAt and setTile, stored row-major with
     * viewBounds[0] cells per row; each cell holds its tile code minus one.
     */
    private static byte[] fontData;


    public static final int[] cheatTable;


    /**
     * Number of used slots in savedLevels; addSprite caps it at 290.
     */
    public static int spriteTotal;

    public static Entity[] savedLevels;

    public static Animator hintWidget;

    /**
     * Id of the entity the hint arrow last pointed at, or -1, so a change of target restarts the
     * arrow's animation 3.
     */
    public static int bonusLevel;

    /**
     * Decremented on every positionArrow call; while it is still non-negative, the kind-1 arrow
     * can be held on its middle frame.
     */
    static int spriteTimer;

    static boolean arrowShown;

    public static boolean spritesDirty;

    /**
     * Bits published as pressed this frame, taken from keyBitsPrev minus any bits released since
     * the last frame.
     */
    static int keyBits;

    /**
     * Press bits gathered by keyPressed since the last updateKeyState.
     */
    static int keyBitsPrev;

    /**
     * Bits treated as held this frame; consumeKeys can clear bits here for the rest of the frame.
     */
    static int keysHeld;

    /**
     * Running held set: keyPressed adds bits and keyReleased removes them; it is copied into
     * keysHeld once per frame.
     */
    static int keysHeldPrev;

    /**
     * Frames the held set has stayed unchanged: reset to -1 on a change and then counted up while
     * any key is held.
     */
    static int lifeCount;

    /**
     * Release bits gathered by keyReleased since the last updateKeyState.
     */
    static int keysUpBuffer;

    /**
     * Last non-empty set of pressed bits; it stays latched after release, so '#' can match it
     * against cheatMasks.
     */
    static int comboKeys;

    /**
     * Frames since comboKeys last changed.
     */
    static int comboTimer;

    static int[] cheatCodeA;

    static int[] cheatMasks;

    static String[] cheatNames;

    static boolean cheatPending;

    /**
     * Position in cheatCodeA of the next key the hidden sequence expects.
     */
    static int cheatIndex;

    public static boolean cheatOpen;

    public static boolean cheatEnabledA;

    public static boolean cheatEnabledB;

    public static boolean cheatEnabledC;

    public static boolean cheatEnabledD;

    public static boolean cheatEnabledE;

    static String messageText;

    /**
     * Frame count that controls how long messageText is shown; the cheat code sets it to 30.
     */
    static int hudTimer;

    /**
     * When set, and direct input is off, native key events are ignored, so only setKeyState and
     * releaseKeyState can change the masks.
     */
    private static boolean keyGate;

    public static int[] blockX;

    public static int[] blockY;

    /**
     * Tiles queued by queueBlock, at most 15, which flushBlocks clears.
     */
    public static int blockCount;

    /**
     * dialogIndex, dialogEnd and dialogDelay all hold -1 when no dialog runs; drawDialog draws
     * nothing until all three are set.
     */
    static int dialogIndex;

    static int dialogEnd;

    static int dialogDelay;

    static boolean useDialogKeys;

    /**
     * Fade progress from 0 to 16, stepped once per updateFade call in the direction that fadeMode
     * picks: 1 steps down, 2 steps up.
     */
    private static int fadeStep;

    private static int fadeMode;

    public static int flashTimer;

    public static boolean confirmPending;

    public static Animator confirmWidget;

    public static int spare4;

    public static int spare5;

    public static boolean fadeActive;

    public static int fadeLevel;

    public static byte[][][] animData;

    public static short[] animIds;

    public static Cutscene currentScreen;

    static final int[] paramSizes;

    public static int scrollDelta;

    public static int scrollTarget;

    public static String[] dialogLines;

    static int pendingAction;

    static int introState;

    public static int selectedTab;

    public static int levelLimit;

    /**
     * When the hero's currentActor is 72 and it has a target entity, the arrow plays animation 0
     * once at the screen position built from the target's params[18] and params[19]. In every
     * other state it falls back to positionArrow on the hero's nearest entity. Both paths draw
     * through the same lazily created hintWidget.
     */
    private static void drawTutorialArrow() {
        if (((Entity) hero).currentActor == 72) {
            if (hero.targetEntity != null) {
                if (hintWidget == null) {
                    hintWidget = new Animator(effectSprites[6], 0, 0);
                }
                hintWidget.play(0, 1);
                hintWidget.setPosition(tileToScreenX(hero.targetEntity.params[18]), tileToScreenY(hero.targetEntity.params[19]));
                hintWidget.update(Engine.frameTime);
                hintWidget.draw();
            }
        } else
            positionArrow(hero.nearestEntity);
    }

    /**
     * Places and draws the hint arrow over an entity, each entity kind getting its own vertical
     * offset.
     */
    private static void positionArrow(Entity entity) {
        // Decremented before the early returns, so it counts every call, including frames with
        // nothing to point at.
        spriteTimer--;
        if (currentScreen != null)
            return;
        if (hero.isBusy() && hero.interactionId != -1)
            return;
        // With no target, the remembered id is dropped, so the next target always restarts
        // animation 3.
        if (entity == null) {
            bonusLevel = -1;
            return;
        }
        if (hintWidget == null) {
            hintWidget = new Animator(effectSprites[6], tileToScreenX(entity.x), tileToScreenY(entity.y) + 35);
            hintWidget.play(1, 1);
            bonusLevel = -1;
        }
        if (bonusLevel != entity.id) {
            bonusLevel = entity.id;
            hintWidget.play(3, 1);
        }
        // The animation does not advance while the hero's currentActor is 3, so the arrow freezes
        // on its current frame.
        if (((Entity) hero).currentActor != 3)
            hintWidget.update(Engine.frameTime);
        int arrowX = tileToScreenX(entity.x);
        int arrowY = tileToScreenY(entity.y);
        if (entity.kind == 11)
            arrowY += 0;
        else if (entity.kind == 1) {
            if (hero.isBusy())
                hintWidget.play(2, -1);
            else
                hintWidget.play(3, -1);
            // 16416 is the mask for game action 5 together with digit '5' (16384 + 32 in
            // keyToMask). Unless that key is held, the arrow stays pinned on its middle frame
            // while spriteTimer is still non-negative.
            if (hintWidget.animation == 3 && spriteTimer >= 0 && !isKeyHeld(16416))
                hintWidget.setFrame(hintWidget.frameCount() / 2);
            if (entity.isFacingLeft())
                arrowX -= 4;
            else
                arrowX += 4;
            if (hero.isBusy())
                arrowY -= 52;
            else {
                int lineIndex = entity.animator.currentFrame();
                arrowY = tileToScreenY(entity.y) - entity.animator.frames.frameHeight(lineIndex) + 13;
            }
        } else if (entity.kind == 19)
            arrowY -= 26;
        else if (entity.kind != 12)
            return;
        hintWidget.setPosition(arrowX, arrowY + 35 - 5);
        // The arrow is drawn only while the hero has a focus id, and a kind-11 target also needs
        // arrowShown.
        if (hero.focusId != -1 && (entity.kind != 11 || arrowShown)) {
            if (arrowY > 35)
                arrowShown = false;
            hintWidget.draw();
        }
        // Reset each call, so pointerHighlighted is true only on frames where the arrow shows
        // frame 12 or 13.
        Entity.pointerHighlighted = false;
        if (hintWidget.getFrame() == 13 || hintWidget.getFrame() == 12)
            Entity.pointerHighlighted = true;
    }

    /**
     * Rect corners are in fixed point: the origin goes through the camera transform, and width and
     * height are only shifted right by 8. For example, a span of 2560 becomes 10 pixels.
     */
    private static void drawBox(int[] rect, int color) {
        Engine.setColor(color);
        Engine.drawRect(tileToScreenX(rect[0]), tileToScreenY(rect[1]) + 1, rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
    }

    /**
     * Releases every listed sprite and then empties the first 50 slots of the shared Entity pool.
     */
    private static void clearSpriteCache() {
        clearSprites();
        for (int i = 0; i < 50; i++) {
            Entity.pool[i] = null;
            Entity.poolSize = 0;
        }

    }

    private static void clearSprites() {
        for (int i = 0; i < spriteTotal; i++) {
            savedLevels[i].release();
            savedLevels[i] = null;
        }
        spriteTotal = 0;
    }

    /**
     * Orders entities by depth first and then by y, so a lower y comes first when depths are
     * equal.
     */
    private static boolean isBefore(Entity entity1, Entity entity2) {
        if (entity1.depth < entity2.depth)
            return true;
        if (entity1.depth == entity2.depth && entity1.y < entity2.y)
            return true;
        return false;
    }

    /**
     * Entities past the 290th are dropped silently.
     */
    static void addSprite(Entity entity) {
        if (spriteTotal < 290) {
            savedLevels[spriteTotal] = entity;
            spriteTotal++;
        }
    }

    /**
     * Exchange sort on id over the slots from start to spriteTotal - 1. A slot i holding id -1 is
     * swapped with every later slot, so -1 entries do not settle at the front.
     */
    private static void sortSprites(int start) {
        for (int i = start; i < spriteTotal - 1; i++) {
            for (int j = i; j < spriteTotal; j++) {
                if (savedLevels[i].id > savedLevels[j].id ||
                        savedLevels[i].id == -1) {
                    Entity entity = savedLevels[i];
                    savedLevels[i] = savedLevels[j];
                    savedLevels[j] = entity;
                }

            }

        }

    }

    /**
     * Compacts savedLevels in place, releasing entries flagged 0x8000 and sliding survivors down
     * in their original order. For example, with [A, dead B, C], B is released, C moves to slot 1
     * and spriteTotal becomes 2. Nothing happens unless spritesDirty was set.
     */
    private static void removeDeadSprites() {
        if (spritesDirty) {
            int src = 0;
            int unused = 0;
            int dst = 0;
            for (; src < spriteTotal; src++) {
                // 0x8000 marks a sprite for removal
                if ((savedLevels[src].flags & 0x8000) != 0) {
                    savedLevels[src].release();
                    savedLevels[src] = null;
                } else {
                    if (dst != src) {
                        savedLevels[dst] = savedLevels[src];
                        savedLevels[src] = null;
                    }
                    dst++;
                }
            }
            spriteTotal = dst;
        }
        spritesDirty = false;
    }

    // Digit keys map to the low bits, game actions and star/pound to the high bits.
    private static int keyToMask(int key) {
        // Negative key codes are folded to their absolute value, so -1 and 1 map to the same bit.
        // Unknown keys map to 0 and set no bit.
        if (key < 0)
            key = -key;
        switch (key) {
            case '1':
                return 2;

            case '2':
                return 4;

            case '3':
                return 8;

            case '4':
                return 16;

            case '5':
                return 32;

            case '6':
                return 64;

            case '7':
                return 128;

            case '8':
                return 256;

            case '9':
                return 512;

            case '0':
                return 1;

            case '*':
                return 262144;

            case '#':
                return 524288;

            case 1:
                return 1024;

            case 2:
                return 2048;

            case 3:
                return 4096;

            case 4:
                return 8192;

            case 5:
                return 16384;

            case 6:
                return 32768;

            case 7:
                return 65536;

            case 8:
                return 131072;
        }
        return 0;
    }

    /**
     * Applies cheat number index, then shows its name for 30 frames, with " disable" added when a
     * toggle is switched off. Indexes 0, 8 and 9 act only in state 17, and indexes not listed do
     * nothing.
     */
    static void activateCheat(int index) {
        switch (index) {
            case 0:
                if (currentState != 17)
                    return;
                cheatEnabledA = !cheatEnabledA;
                // Turning cheat 0 off puts the hero back into a standing state. It stops movement,
                // sets action 0 and depth 20, widens move bounds to viewBounds[2] by
                // viewBounds[3], and drops any held or targeted object.
                if (!cheatEnabledA) {
                    hero.velocityX = 0;
                    hero.velocityY = 0;
                    ((Entity) hero).currentActor = 1;
                    hero.setAction(0, -1);
                    hero.depth = 20;
                    Actor.moveBounds[0] = 0;
                    Actor.moveBounds[1] = 0;
                    Actor.moveBounds[2] = viewBounds[2];
                    Actor.moveBounds[3] = viewBounds[3];
                    hero.heldObject = null;
                    hero.targetEntity = null;
                    pendingSprite = null;
                }
                messageText = cheatNames[index];
                if (!cheatEnabledA)
                    messageText += " disable";
                hudTimer = 30;
                return;

            case 1:
                cheatEnabledB = !cheatEnabledB;
                messageText = cheatNames[index];
                if (!cheatEnabledB)
                    messageText += " disable";
                hudTimer = 30;
                return;

            case 2:
                cheatEnabledC = !cheatEnabledC;
                messageText = cheatNames[index];
                if (!cheatEnabledC)
                    messageText += " disable";
                hudTimer = 30;
                return;

            case 3:
                cheatEnabledD = !cheatEnabledD;
                messageText = cheatNames[index];
                if (!cheatEnabledD)
                    messageText += " disable";
                hudTimer = 30;
                return;

            case 4:
                cheatEnabledE = !cheatEnabledE;
                messageText = cheatNames[index];
                if (!cheatEnabledE)
                    messageText += " disable";
                hudTimer = 30;
                return;

            case 7:
                messageText = cheatNames[index];
                hudTimer = 30;
                allFlagsSet = true;
                // Unlocks every level and raises levelLimit to the cheatTable length.
                levelLimit = cheatTable.length;
                for (int i = 0; i < levelUnlocked.length; i++)
                    levelUnlocked[i] = true;

                break;

            case 8:
                if (currentState != 17)
                    return;
                messageText = cheatNames[index];
                hudTimer = 30;
                openLevelList();
                return;

            case 9:
                if (currentState != 17)
                    return;
                messageText = cheatNames[index];
                hudTimer = 30;
                openSettings();
                break;
        }
    }

    private static void closeCheatMenu() {
        cheatPending = false;
        cheatOpen = false;
        messageText = "Close Cheat";
        hudTimer = 30;
    }

    /**
     * '*' (262144) toggles cheat 0 while the menu is open. '#' (524288) either starts reading the
     * hidden sequence or, when the menu is open, runs the first cheat whose mask shares a bit with
     * the latched comboKeys, closing the menu if none does.
     */
    private static void updateCheatCode() {
        if (isKeyPressed(262144)) {
            if (cheatOpen)
                activateCheat(0);
        } else if (isKeyPressed(524288)) {
            if (!cheatOpen) {
                cheatPending = true;
                cheatIndex = 0;
                return;
            }
            for (int i = 0; i < cheatMasks.length; i++)
                if ((comboKeys & cheatMasks[i]) != 0) {
                    activateCheat(i);
                    return;
                }

            closeCheatMenu();
        }
        // While reading the sequence, each frame checks only the next expected mask in cheatCodeA.
        // Any other key press starts the whole sequence over.
        if (cheatPending)
            if (isKeyPressed(cheatCodeA[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex >= cheatCodeA.length) {
                    cheatOpen = true;
                    cheatPending = false;
                    cheatIndex = 0;
                    messageText = "Open Cheat";
                    hudTimer = 30;
                }
            } else if (anyKeyPressed()) {
                cheatPending = false;
                cheatIndex = 0;
            }
    }

    /**
     * Must run once per frame, between event delivery and game logic. It publishes the pending
     * press and release bits into keyBits and keysHeld and then empties the pending masks. A key
     * pressed and released within one frame is left out of keyBits.
     */
    private static void updateKeyState() {
        if (keyBits != 0) {
            comboKeys = keyBits;
            comboTimer = 0;
        }
        comboTimer++;
        // When the held set changes, lifeCount drops to -1, and the increment below brings it to 0
        // on that first frame if any key is still held.
        if (keysHeld != keysHeldPrev)
            lifeCount = -1;
        if (keysHeld != 0)
            lifeCount++;
        keysHeld = keysHeldPrev;
        keyBits = keyBitsPrev & ~keysUpBuffer;
        keysHeldPrev &= ~keysUpBuffer;
        keyBitsPrev = 0;
        keysUpBuffer = 0;
    }

    protected final void keyPressed(int key) {
        if (!GameFlags.directInput && keyGate)
            return;
        // Bits are added to all three masks, so a press is seen as held at once even before the
        // frame update.
        keyBitsPrev |= keyToMask(key);
        keysHeld |= keyBitsPrev;
        keysHeldPrev |= keyBitsPrev;
    }

    protected final void keyReleased(int key) {
        if (!GameFlags.directInput && keyGate)
            return;
        keysUpBuffer |= keyToMask(key);
        keysHeldPrev &= ~keysUpBuffer;
    }

    /**
     * When direct input is off, keyGate is lowered only around this call, so the injected key gets
     * past the gate that blocks native events. A true gate argument drops the key.
     */
    public final void setKeyState(int key, boolean gate) {
        if (GameFlags.directInput) {
            keyPressed(key);
            return;
        }
        if (gate)
            return;
        keyGate = false;
        keyPressed(key);
        keyGate = true;
    }

    /**
     * Same gating as setKeyState, but the key goes to keyReleased.
     */
    public final void releaseKeyState(int key, boolean gate) {
        if (GameFlags.directInput) {
            keyPressed(key);
            return;
        }
        if (gate)
            return;
        keyGate = false;
        keyReleased(key);
        keyGate = true;
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0)
            return true;
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keyBits & mask) != 0)
            return true;
        else
            return false;
    }

    private static boolean anyKeyPressed() {
        if (keyBits != 0)
            return true;
        return false;
    }

    /**
     * Drops all pressed, held and pending bits, for example so keys from one screen do not carry
     * into the next.
     */
    public static void clearKeys() {
        keysHeldPrev = 0;
        keysHeld = 0;
        keyBits = 0;
        keyBitsPrev = 0;
        keysUpBuffer = 0;
    }

    /**
     * Hides the given bits from isKeyPressed and isKeyHeld for the rest of this frame.
     * keysHeldPrev is left as it is, so a key still held shows up again after the next
     * updateKeyState.
     */
    public static void consumeKeys(int mask) {
        keysHeld &= ~mask;
        keyBits &= ~mask;
    }

    /**
     * An all-zero rect is treated as empty by rectsIntersect.
     */
    public static void clearRect(int[] rect) {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    /**
     * Drops the 8 fractional bits and subtracts the camera. For example, 5120 becomes 20, and with
     * the camera at 8 the screen x is 12.
     */
    public static int tileToScreenX(int value) {
        return (value >> 8) -
                Animator.cameraX(0) + 0;
    }

    public static int tileToScreenY(int value) {
        return (value >> 8) -
                Animator.cameraY(0) + 0;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Inclusive range test that accepts the bounds in either order, so inRange(5, 10, 0) is true.
     */
    private static boolean inRange(int value, int a, int b) {
        if (a < b) {
            if (value >= a && value <= b)
                return true;
            else
                return false;
        }
        if (value >= b && value <= a)
            return true;
        else
            return false;
    }

    public static boolean overlaps(int x, int y, int aLeft, int aTop, int aRight, int aBottom) {
        if (inRange(x, aLeft, aRight) && inRange(y, aTop, aBottom))
            return true;
        else
            return false;
    }

    public static boolean pointInRect(int x, int y, int[] rect) {
        if (inRange(x, rect[0], rect[2]) && inRange(y, rect[1], rect[3]))
            return true;
        else
            return false;
    }

    /**
     * Inclusive overlap of two corner-form rects, {left, top, right, bottom}; a rect cleared to
     * all zeros never intersects.
     */
    public static boolean rectsIntersect(int[] rect1, int[] rect2) {
        if (rect1[0] == 0 && rect1[2] == 0 && rect1[1] == 0 && rect1[3] == 0)
            return false;
        if (rect2[0] == 0 && rect2[2] == 0 && rect2[1] == 0 && rect2[3] == 0)
            return false;
        if (rect1[0] <= rect2[2] && rect1[2] >= rect2[0] && rect1[1] <= rect2[3] && rect1[3] >= rect2[1])
            return true;
        else
            return false;
    }

    public static boolean boxOverlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
        if (aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop)
            return true;
        else
            return false;
    }

    /**
     * True when rect1 lies fully inside rect2, edges included.
     */
    public static boolean rectContains(int[] rect1, int[] rect2) {
        if (rect1[0] >= rect2[0] && rect1[1] >= rect2[1] && rect1[2] <= rect2[2] && rect1[3] <= rect2[3])
            return true;
        else
            return false;
    }

    /**
     * Refreshes entity2's bounds and then runs the same segment test as spriteHitsRect against
     * them.
     */
    public static boolean isAdjacentOp(Entity entity, Entity entity2) {
        if (entity == null || entity2 == null)
            return false;
        if (entity.kind != 2)
            return false;
        entity2.updateBounds(0);
        return spriteHitsRect(entity, entity2.bounds);
    }

    /**
     * Only kind-2 entities can hit. Their segment runs from (params[1], params[2]), shifted into
     * fixed point, to their current position, and it is tested against the rect turned into
     * origin, width and height form.
     */
    public static boolean spriteHitsRect(Entity entity, int[] rect) {
        if (entity == null || rect == null)
            return false;
        if (entity.kind != 2)
            return false;
        int aLeft = entity.params[1] << 8;
        int aTop = entity.params[2] << 8;
        int x1 = entity.x;
        int y1 = entity.y;
        int length = rect[2] - rect[0];
        int width = rect[3] - rect[1];
        return boxesHit(aLeft, aTop, x1, y1, rect[0], rect[1], length, width);
    }

    /**
     * Rejects early when both segment ends lie on the same outer side of the box (given as left,
     * top, width, height) and leaves the exact test to Engine.lineIntersectsRect.
     */
    private static boolean boxesHit(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
        if (aLeft < bLeft && aRight < bLeft)
            return false;
        if (aTop < bTop && aBottom < bTop)
            return false;
        if (aTop > bTop + bBottom && aBottom > bTop + bBottom)
            return false;
        if (aLeft > bLeft + bRight && aRight > bLeft + bRight)
            return false;
        if (Engine.lineIntersectsRect(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom) != 0)
            return true;
        else
            return false;
    }

    // Octagonal approximation of the Euclidean distance.
    private static int approxDistance(int x, int y) {
        // The result is max + min minus about 5/8 of min, which stays close to the true length.
        // For (3, 4) it gives 7 - 1 = 6 against a true 5; for (100, 100) it gives 200 - 50 - 25 +
        // 12 = 137 against a true 141.
        if (x == 0 && y == 0)
            return 0;
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        int min = (x > y) ? y : x;
        return (x + y - (min >> 1) - (min >> 2) + (min >> 3));
    }



    /**
     * Converts fixed-point differences to whole units before the approximation, so the result is
     * in pixels.
     */
    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }



    public static int spriteDistance(Entity entityA, Entity entityB) {
        return distanceBetween(entityA.x, entityA.y, entityB.x, entityB.y);
    }



    /**
     * Takes pixel coordinates checked against viewBounds[2] by viewBounds[3] and turns them into
     * 20-pixel cells, so (45, 25) reads cell (2, 1). Anything outside gives 2.
     */
    public static int tileTypeAt(int x, int y) {
        if (x < 0 || x >= viewBounds[2] || y < 0 || y >= viewBounds[3])
            return 2;
        int tileX = x / 20;
        int tileY = y / 20;
        return fontData[tileX + tileY * viewBounds[0]] + 1;
    }

    /**
     * Takes cell coordinates checked against viewBounds[0] by viewBounds[1]; outside cells read as
     * code 2.
     */
    public static int tileCodeAt(int x, int y) {
        if (x < 0 || x >= viewBounds[0] || y < 0 || y >= viewBounds[1])
            return 2;
        return fontData[x + y * viewBounds[0]] + 1;
    }

    /**
     * Stores code minus one so tileCodeAt reads back the same code; setTile(3, 1, 5) stores 4 and
     * tileCodeAt(3, 1) returns 5. Cells outside the grid are left alone and give false.
     */
    public static boolean setTile(int x, int y, int code) {
        if (x < 0 || x >= viewBounds[0] || y < 0 || y >= viewBounds[1])
            return false;
        fontData[x + y * viewBounds[0]] = (byte) (code - 1);
        return true;
    }

    public static void queueBlock(int x, int y) {
        if (blockCount < 15) {
            blockX[blockCount] = x;
            blockY[blockCount] = y;
            blockCount++;
        }
    }

    /**
     * Sets each queued cell to code 0 and marks its slot -1, so slots already cleared are skipped.
     */
    private static void flushBlocks() {
        for (int i = 0; i < blockCount; i++) {
            if (blockX[i] != -1 && blockY[i] != -1) {
                setTile(blockX[i], blockY[i], 0);
                blockX[i] = -1;
                blockY[i] = -1;
            }
        }
        blockCount = 0;
    }

    /**
     * Draws the current dialog line over a black 320 by 240 screen, wrapped to a 300-pixel width,
     * using keyed text or dialogLines depending on useDialogKeys.
     */
    private static void drawDialog() {
        if (dialogIndex == -1 || dialogEnd == -1 || dialogDelay == -1 || currentScreen == null)
            return;
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, 0, 320, 240);
        sprites[4].setPalette(2);
        Object unused = null;
        short[] result;
        String text = (useDialogKeys) ? getText(dialogIndex) : dialogLines[dialogIndex];
        result = sprites[4].wrapText(text, 300, 200);
        sprites[4].drawWrapped(Engine.graphics, text, result, 160, 120, 0, 100, 3);
        // With delay 0, the line waits for the 16416 key, drawing a blinking prompt meanwhile.
        // Each press moves to the next line until dialogEnd, then resets the dialog to -1 and
        // finishes the cutscene.
        if (dialogDelay == 0) {
            if (isBlinkOn())
                sprites[4].drawString(Engine.graphics, Engine.text(38), 160, 214, 3);
            currentScreen.update();
            if (isKeyPressed(16416)) {
                if (dialogIndex < dialogEnd) {
                    dialogIndex++;
                    return;
                }
                dialogDelay = -1;
                dialogEnd = -1;
                dialogIndex = -1;
                currentScreen.finish();
                return;
            }
        } else {
            // A positive delay counts down one per frame while the cutscene updates; once it
            // reaches 0, the next call uses the key-driven branch. A delay that starts below -1
            // moves on one line per call instead.
            if (dialogDelay-- > 0) {
                currentScreen.update();
                return;
            }
            if (dialogDelay < 0) {
                if (dialogIndex < dialogEnd) {
                    dialogIndex++;
                    return;
                }
                dialogDelay = -1;
                dialogEnd = -1;
                dialogIndex = -1;
                currentScreen.finish();
            }
        }
        return;
    }

    /**
     * Each active step clears screenCached so the frame is redrawn with the new level. Mode 1
     * stops by itself at 0, while mode 2 clamps at 16 and stays active.
     */
    private static void updateFade() {
        switch (fadeMode) {
            case 1:
                fadeStep--;
                if (fadeStep <= 0) {
                    fadeStep = 0;
                    fadeMode = 0;
                }
                GameFlags.screenCached = false;
                return;

            case 2:
                fadeStep++;
                if (fadeStep >= 16)
                    fadeStep = 16;
                GameFlags.screenCached = false;
                return;
        }
    }

    public static void startFadeIn() {
        fadeMode = 2;
        fadeStep = 0;
    }

    public static void startFadeOut() {
        fadeMode = 1;
        fadeStep = 16;
        GameFlags.screenCached = false;
    }

    public static void setScrollRate(int rate) {
        flashTimer = rate;
    }

    /**
     * The first call only creates the widget. While it is animating, it is drawn and new requests
     * are dropped. Once it has finished, a pending request moves it to a random spot, kept lower
     * on screen when a dialog box exists, and plays animation 0 or 1 once.
     */
    private static void updateConfirm() {
        if (confirmWidget == null) {
            confirmWidget = new Animator(effectSprites[9], 0, 0);
        } else if (!confirmWidget.isFinished()) {
            confirmWidget.update(Engine.frameTime);
            confirmWidget.draw();
            confirmPending = false;
            return;
        }
        if (confirmPending) {
            confirmPending = false;
            int unused = 0;
            int y;
            if (dialog == null)
                y = Engine.random(55, 220);
            else
                y = Engine.random(136, 220);
            confirmWidget.setPosition(Engine.random(20, 300), y);
            confirmWidget.play(Engine.random(0, 1), 1);
        }
    }

    public static void requestConfirm() {
        confirmPending = true;
    }

    /**
     * Levels of zero or below switch fading off and put the level back to 1 instead of storing a
     * non-positive value.
     */
    public static void setFadeLevel(int level) {
        if (level <= 0) {
            fadeLevel = 1;
            fadeActive = false;
            return;
        }
        fadeLevel = level;
        fadeActive = true;
    }

    public static void clearFade() {
        fadeActive = false;
        fadeLevel = 1;
    }

    // Splits the packed animation data into one block per group; each block ends
    // with the two-byte offset of its frame list.
    private static void loadAnimData(byte[] data) {
        int pos = 0;
        int count = data[pos++];
        short n;
        animData = new byte[n = (short) count][][];
        animIds = new short[n];
        Object unused;
        unused = null;
        for (int i = 0; i < n; i++) {
            animIds[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte groups = data[pos++];
            pos += 2;
            animData[i] = new byte[groups][];
            int[] offsets = new int[groups];
            for (int g = 0; g < groups; g++) {
                int start = pos;
                byte kind = data[pos++];
                pos++;
                switch (kind) {
                    case 1:
                    default:
                        break;

                    case 2:
                        pos += 2;
                        break;

                    case 3:
                        pos += 2;
                        break;
                }
                short frames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                // This position is stored after the group as an offset from the group start; it is
                // 4 for kind 1 and 6 for kinds 2 and 3.
                int framesStart = pos;
                for (int f = 0; f < frames; f++) {
                    pos += 2;
                    byte params = data[pos++];
                    for (int p = 0; p < params; p++) {
                        byte code;
                        // Codes of 100 and above take their size from paramSizes at index code -
                        // 100.
                        if ((code = data[pos++]) >= 100) {
                            (new StringBuffer("READING CUSTOM PARAM"))
                                    .append(code).append(" ")
                                    .append(paramSize(code));
                            pos += paramSize(code);
                            continue;
                        }
                        switch (code) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;

                            case 22:
                            case 32:
                            case 42:
                                pos++;
                                break;

                            case 23:
                            case 24:
                            case 25:
                            case 43:
                            case 44:
                                pos += 4;
                                break;

                            default:
                                break;

                            case 34:
                            case 35:
                            case 36:
                                // Codes 34, 35 and 36 take 2, 4 or 6 bytes plus 2 more, that is 4,
                                // 6 or 8 in total.
                                pos += ((code - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                // Codes 37, 38 and 39 take 2, 4 or 6 bytes.
                                pos += (code - 34) % 3 + 1 << 1;
                                break;
                        }

                    }

                }

                // Each group block is copied with two extra bytes that hold the frame-list offset,
                // low byte first.
                int len = pos - start;
                animData[i][g] = new byte[len + 2];
                offsets[g] = framesStart - start;
                System.arraycopy(data, start, animData[i][g], 0, len);
                animData[i][g][len] = (byte) (offsets[g] & 0xff);
                animData[i][g][len + 1] = (byte) (offsets[g] >> 8 & 0xff);
            }

        }

    }

    /**
     * Also drops the current cutscene, so drawDialog stops until a new one is set.
     */
    private static void unloadAnimData() {
        animData = (byte[][][]) null;
        animIds = null;
        currentScreen = null;
    }

    static int paramSize(int code) {
        return paramSizes[code - 100];
    }

    public static void setScrollUp() {
        scrollDelta = 0;
        scrollTarget = 4;
    }

    public static void setScrollDown() {
        scrollDelta = 10;
        scrollTarget = -4;
    }
}
