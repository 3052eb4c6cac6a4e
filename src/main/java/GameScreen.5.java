/**
 * Runs the in-game scene each frame: it moves the camera, rebuilds per-frame sprite lists, updates
 * entities and cutscenes, and draws the debug view. updateAll first refreshes the player's and
 * companion's boxes and collision. updateSprites then sorts every entity in savedLevels into three
 * lists: activeSprites for kind 2, actors for visible sprites in draw order, and overlaySprites
 * for sprites near the view. updateActors steps the cutscene and updates those lists. updateCamera
 * runs a mode machine kept in savedRevision and produces cursorX and cursorY plus viewRect and
 * extendedViewRect, which the visibility tests of the next pass read. All state is static and
 * shared, and resetState clears it between scenes.
 */
public final class GameScreen extends Engine {

    static long lastTick;

    static Actor player;

    static Entity cursorSprite;

    public static Entity focusSprite;

    static boolean playerInView;

    static boolean companionInView;

    static boolean shouldLoadMap;

    public static short pendingSpawn = -1;

    static Entity pendingSprite;

    static Entity selectedActor;

    public static Companion door;

    public static DialogueBox dialog;

    public static Entity mouseTarget;

    public static Entity cachedState;

    public static int menuIndex;

    public static int loadStep;

    public static boolean showHud;

    public final static int[] confirmSoundIds = new int[]{34, 35};

    public final static int[] zoomTable;

    static int nextId;

    public static Animator titleSprite;

    public static Animator popupSprite;

    public static Sprite[] effectSprites;

    public static int currentLevel;

    /**
     * Indices 7 to 10 give the camera's left, right, top and bottom bounds.
     */
    public static int[] hitBoxes;

    private static byte[] entityData;

    /**
     * Camera mode read by updateCamera: 0 snaps to the player, 1 follows, 3, 4 and 6 track with
     * fixed offsets, 8 pans to moveTarget, 9 pans horizontally and 10 auto-scrolls; setSceneState
     * ignores values of 11 and above.
     */
    private static int savedRevision;

    /**
     * Camera top-left in whole pixels; the view covers 320 by 240 pixels from here.
     */
    public static int cursorX;

    public static int cursorY;

    public static int tileCount;

    public static int lastScroll;

    /**
     * Visible screen as {left, top, right, bottom}, scaled by 256 to match entity x and y.
     */
    public static int[] viewRect;

    /**
     * Same as viewRect but widened by 224 pixels left and right, 168 above and 72 below; isInView
     * and the kind 9 case of isVisibleSprite test against it.
     */
    public static int[] extendedViewRect;

    /**
     * Per-edge camera limits as {left, top, right, bottom}; an entry of zero means the level bound
     * from hitBoxes is used instead.
     */
    public static int[] scrollDeltas;

    /**
     * Holds the camera mode to return to once a focusOn pan ends.
     */
    public static int cameraX;

    public static Entity moveTarget;

    /**
     * Largest per-frame step of a focusOn pan, and also the distance at which the pan counts as
     * arrived.
     */
    public static int cameraY2;

    /**
     * The edge fields are the final clamp range for cursorX and cursorY, rebuilt on every
     * updateCamera call.
     */
    static int edgeLeft;

    static int edgeTop;

    static int edgeRight;

    static int edgeBottom;

    /**
     * When nonzero, columnCount and animPhase replace the vertical and horizontal offsets used in
     * camera modes 3, 4 and 6; leaving mode 3 clears them.
     */
    static int columnCount;

    static int animPhase;

    /**
     * Frames left during which updateFollowCamera tracks the player horizontally whatever its
     * state; finishFocus sets it to 32 and each follow frame counts it down to zero.
     */
    public static int coinCount;

    public static int lifeCount;

    public static int pageIndex;

    /**
     * Kind 2 entities collected each frame, at most 20, with pageIndex as the count.
     */
    public static Entity[] activeSprites;

    /**
     * One flag per slot, 14 in all, set by buildTileFlags for each slot the level data references.
     */
    private static int[] tileFlags;

    public final static int[] typeToSlot;

    public final static int[] subtypeToSlot;

    public final static int[] bonusToSlot;

    public static int pageCount2;

    /**
     * All entities; the first pageCount2 are scanned each frame, and findSpriteAt expects them in
     * ascending id order.
     */
    public static Entity[] savedLevels;

    public static int actorCount;

    /**
     * Visible sprites in draw order, with actorCount entries in use, capped at 49 by
     * addVisibleSprite.
     */
    public static Entity[] actors;

    public static int rewardLevel;

    /**
     * Sprites near the view, with rewardLevel entries in use, updated each frame by updateActors.
     */
    public static Entity[] overlaySprites;

    /**
     * True for a frame in which a blocking cutscene stepped; passed on to every entity update.
     */
    static boolean inputBlocked;

    public static Animator hintWidget;

    static int keyBitsPrev;

    static int keysHeld;

    static int keysHeldPrev;

    static int livesLeft;

    static int keysUpBuffer;

    static int comboKeys;

    static int comboTimer;

    static int cheatIndex;

    public static boolean cheatEnabledB;

    static int hudTimer;

    public static int blockCount;

    static int dialogIndex;

    static int dialogDelay;

    private static int fadeMode;

    public static int flashTimer;

    public static boolean halfSpeed;

    public static int fadeLevel;

    public static Cutscene currentScreen;

    public static int scrollDelta;

    public static int scrollTarget;

    static Animator heroAnim;

    static Animator backgroundSprite;

    static Animator decorSprite;

    static int introState;

    public static int selectedTab;

    public static int bestScore;

    public static int bestTime;

    public static boolean hudVisible;

    /**
     * Each row starts with a level number followed by entity ids that count as visible on that
     * level, whatever their flags or position.
     */
    static final int[][] mapLayouts;

    /**
     * Returns the scene to an empty state. It unloads the player if loaded, drops every cached
     * reference and clears the three sprite lists over their full capacities of 50, 50 and 20
     * slots. Counters go to zero, dialogDelay and introState go to -1, and the dialog box releases
     * its sprites before being dropped. Animation data is unloaded only when unloadAnims is true,
     * and the fade and engine screen are reset last.
     */
    private static void resetState(boolean unloadAnims) {
        if (player != null && player.loaded) {
            player.unload();
        }
        Actor.frozen = false;
        Actor.frozenTimer = 0;
        popupSprite = null;
        dialogDelay = -1;
        player = null;
        door = null;
        cursorSprite = null;
        pendingSprite = null;
        selectedActor = null;
        introState = -1;
        cachedState = null;
        mouseTarget = null;
        hintWidget = null;
        actorCount = 0;
        heroAnim = null;
        titleSprite = null;
        backgroundSprite = null;
        decorSprite = null;
        scrollDelta = 0;
        scrollTarget = 0;
        bestScore = 0xffffff;
        bestTime = 0;
        if (dialog != null) {
            dialog.reset();
            DialogueBox.clearSprites();
            dialog = null;
        }
        menuIndex = 0;
        coinCount = 0;
        Companion.enabled = false;
        Entity.spawnCounter = 0;
        scrollDelta = 0;
        if (actors != null) {
            for (int i = 0; i < 50; i++) {
                if (actors[i] != null) {
                    actors[i] = null;
                }
            }
        }
        rewardLevel = 0;
        if (overlaySprites != null) {
            for (int i = 0; i < 50; i++) {
                if (overlaySprites[i] != null) {
                    overlaySprites[i] = null;
                }
            }
        }
        pageIndex = 0;
        if (activeSprites != null) {
            for (int i = 0; i < 20; i++) {
                if (activeSprites[i] != null) {
                    activeSprites[i] = null;
                }
            }
        }
        cursorX = 0;
        cursorY = 0;
        Entity.lockTimer = 0;
        if (unloadAnims) {
            unloadAnimData();
        }
        clearFade();
        Engine.resetScreen();
    }

    /**
     * True only for mode 1.
     */
    private static boolean isSpecialMode(int mode) {
        switch (mode) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the clip for the play area below a 35-pixel top strip, then clears layer 0 and draws
     * all layers at y 35. With no dialog, no scroll and no overlay mode, the clip is the full 320
     * by 205 area. With a dialog not waiting for input, the top moves down 81 to 116 and the
     * height becomes 124, or 124 minus scrollDelta while scrolling. Overlay mode uses a top of 38
     * and a height of 164 instead. In any other case the previous clip stays.
     */
    private static void updateViewport() {
        int top = 35;
        int height = 205;
        if (scrollDelta <= 0 && fadeMode == 0 && dialog == null && player != null && !player.isOverlayMode()) {
            Engine.setClip(0, 35, 320, 205);
        } else if (fadeMode == 0 && dialog != null && !dialog.waitingInput) {
            if (!player.isOverlayMode()) {
                top += 81;
                height -= 81;
                if (scrollDelta > 0) {
                    height = 124 - scrollDelta;
                }
            } else {
                top = 38;
                height = 164;
            }
            Engine.setClip(0, top, 320, height);
        }
        clearLayer();
        Animator.drawLayers(Engine.graphics, 0, 35, 0);
    }

    private static void clearLayer() {
        Animator.clearLayer(0);
    }

    /**
     * Leaving mode 3 for any value below 11, including 3 again, zeroes the offset overrides
     * columnCount and animPhase.
     */
    public static void setSceneState(int state) {
        if (state >= 11) {
            return;
        }
        if (savedRevision == 3) {
            columnCount = 0;
            animPhase = 0;
        }
        savedRevision = state;
    }

    /**
     * Starts a pan to target in mode 8 and stores the current mode in cameraX so finishFocus can
     * restore it. A speed of zero or less selects 13 pixels per frame, and a null target changes
     * nothing.
     */
    public static void focusOn(Entity target, int speed) {
        if (target != null) {
            cameraX = savedRevision;
            moveTarget = target;
            savedRevision = 8;
            if (speed > 0) {
                cameraY2 = speed;
            } else {
                cameraY2 = 13;
            }
        }
    }

    /**
     * Ends a pan. A target of kind 0 forces follow mode 1 on return, and returning to follow mode
     * sets coinCount to 32, so horizontal tracking runs for 32 frames even when none of
     * updateFollowCamera's state conditions hold.
     */
    private static void finishFocus() {
        if (moveTarget.kind == 0) {
            cameraX = 1;
        }
        if (cameraX == 1) {
            coinCount = 32;
        }
        setSceneState(cameraX);
        if (moveTarget != null) {
            moveTarget = null;
        }
    }

    public static int getSceneState() {
        return savedRevision;
    }

    /**
     * Moves the camera one frame in the current mode, then clamps it and rebuilds viewRect and
     * extendedViewRect. Entity positions are scaled by 256, so each is shifted right by 8 to get
     * pixels; subtracting 160 and 120 centres a point on the 320 by 240 screen.
     */
    public static void updateCamera() {
        switch (savedRevision) {
            case 0: {
                // Mode 0 snaps straight to the player and then switches to follow mode, so it
                // lasts a single frame.
                int tx = (((Entity) player).x >> 8) - 160;
                int ty = (((Entity) player).y >> 8) - 120;
                cursorX = tx;
                cursorY = ty;
                setSceneState(1);
                clearRect(scrollDeltas);
                break;
            }
            case 1:
                updateFollowCamera();
                break;
            case 3:
            case 4:
            case 6: {
                // In these modes ty holds the horizontal offset and tx the vertical one. Mode 3
                // keeps the player 160 pixels from the left and at the top edge, while modes 4 and
                // 6 place it 160 across and 120 down. Steps are capped at 40 pixels horizontally
                // and 22 vertically.
                int tx = 0;
                int ty = 160;
                if (savedRevision == 6) {
                    tx = 120;
                    ty = 160;
                } else if (savedRevision == 4) {
                    tx = 120;
                }
                // A nonzero columnCount replaces the vertical offset, shifted by lifeCount, and a
                // nonzero animPhase replaces the horizontal one.
                if (columnCount != 0) {
                    tx = columnCount + lifeCount;
                }
                if (animPhase != 0) {
                    ty = animPhase;
                }
                int dx = (((Entity) player).x >> 8) - ty;
                int dy = (((Entity) player).y >> 8) - tx;
                dx -= cursorX;
                dy = dy - cursorY - 0;
                cursorX += stepToward(dx, 40);
                cursorY += stepToward(dy, 22);
                break;
            }
            case 8:
                // Pans to centre moveTarget at up to cameraY2 pixels a frame; once both axes are
                // closer than cameraY2, the pan ends and the earlier mode returns. Example: with
                // cameraY2 at 13 and 100 pixels to go, steps are 13 until the gap falls below 26,
                // then half the gap, and the pan ends below 13.
                if (moveTarget != null) {
                    int tx = (moveTarget.x >> 8) - 160;
                    int ty = (moveTarget.y >> 8) - 120;
                    int dx = tx - cursorX;
                    int dy = ty - cursorY;
                    cursorX += stepToward(dx, cameraY2);
                    cursorY += stepToward(dy, cameraY2);
                    if (Engine.abs(tx - cursorX) < cameraY2 && Engine.abs(ty - cursorY) < cameraY2) {
                        finishFocus();
                    }
                }
                break;
            case 9:
                // Mode 9 pans only horizontally, bringing moveTarget to 40 pixels from the left
                // edge.
                if (moveTarget != null) {
                    int tx = (moveTarget.x >> 8) - 40;
                    int dx = tx - cursorX;
                    cursorX += stepToward(dx, cameraY2);
                }
                break;
            case 10: {
                // Mode 10 scrolls sideways without tracking x. A maxStep of 4608 scaled by 256 is
                // 18 pixels a frame, negated when the player faces left. When the player's speed
                // is below 3072 in size, its own velocityX is used instead, so a slow player slows
                // the scroll. Vertically the player is kept 180 pixels down at up to 3 pixels a
                // frame.
                int ty = (((Entity) player).y >> 8) - 180;
                int dx = 0;
                int dy = ty - cursorY;
                int maxStep = 4608;
                if (player.isFacingLeft()) {
                    maxStep = -4608;
                }
                if (3072 > Engine.abs(player.velocityX)) {
                    maxStep = player.velocityX;
                }
                if (halfSpeed) {
                    maxStep /= fadeLevel;
                }
                cursorX += maxStep >> 8;
                cursorY += stepToward(dy, 3);
                break;
            }
        }
        // Defaults are the level bounds from hitBoxes: 7 left, 8 right, 9 top and 10 bottom.
        edgeLeft = hitBoxes[7];
        edgeTop = hitBoxes[9];
        edgeRight = hitBoxes[8];
        edgeBottom = hitBoxes[10];
        // Modes 2, 6 and 8 ignore scrollDeltas, and mode 7 applies its nonzero limits without
        // clamping them to the level bounds. Every other mode applies each nonzero limit clamped
        // into the level bounds.
        if (savedRevision == 2 || savedRevision == 6 || savedRevision == 7 || savedRevision == 8) {
            if (savedRevision == 7) {
                if (scrollDeltas[0] != 0) {
                    edgeLeft = scrollDeltas[0] + 0;
                }
                if (scrollDeltas[1] != 0) {
                    edgeTop = scrollDeltas[1];
                }
                if (scrollDeltas[2] != 0) {
                    edgeRight = scrollDeltas[2] + 0;
                }
                if (scrollDeltas[3] != 0) {
                    edgeBottom = scrollDeltas[3];
                }
            }
        } else {
            if (scrollDeltas[0] != 0) {
                edgeLeft = clamp(scrollDeltas[0], hitBoxes[7], hitBoxes[8]);
            }
            if (scrollDeltas[1] != 0) {
                edgeTop = clamp(scrollDeltas[1], hitBoxes[9], hitBoxes[10]);
            }
            if (scrollDeltas[2] != 0) {
                edgeRight = clamp(scrollDeltas[2], hitBoxes[7], hitBoxes[8]);
            }
            if (scrollDeltas[3] != 0) {
                edgeBottom = clamp(scrollDeltas[3], hitBoxes[9], hitBoxes[10]);
            }
        }
        // tileCount and lastScroll are added after clamping, so they can shift the view past the
        // clamp range.
        cursorX = clamp(cursorX, edgeLeft, edgeRight) + tileCount;
        cursorY = clamp(cursorY, edgeTop, edgeBottom) + lastScroll;
        if (mouseTarget != null) {
            Animator.setLayerOffset(0, mouseTarget.params[11], mouseTarget.params[12]);
        } else {
            int tileY = cursorY;
            Animator.setLayerOffset(0, cursorX * 1 / 10, tileY);
        }
        Animator.setLayerOffset(0, cursorX, cursorY);
        // Example: cursorX 100 and cursorY 50 give viewRect {25600, 12800, 107520, 74240}, which
        // is pixels 100 to 420 across and 50 to 290 down.
        viewRect[1] = cursorY << 8;
        viewRect[0] = cursorX << 8;
        viewRect[3] = cursorY + 240 << 8;  // view bottom
        viewRect[2] = cursorX + 320 << 8;  // view right
        extendedViewRect[1] = cursorY - 168 << 8;
        extendedViewRect[0] = cursorX - 224 << 8;
        extendedViewRect[3] = cursorY + 240 + 72 << 8;
        extendedViewRect[2] = cursorX + 320 + 224 << 8;
    }

    /**
     * Follows the player. The target keeps the player centred, or 240 pixels from the left when
     * flag bit 1 is set, with lifeCount added to the vertical offset. In states 6 and 13, holding
     * the key mask for the current facing moves the look-ahead to 280 or 40 pixels and caps steps
     * at 10. Horizontal movement runs only while one of the listed conditions holds: certain keys,
     * a mount, specific player states or coinCount above zero. Vertical movement always runs at up
     * to 3 pixels.
     */
    private static void updateFollowCamera() {
        int tx = (((Entity) player).x >> 8) - 160;
        int ty = (((Entity) player).y >> 8) - 120 - lifeCount;
        if ((player.flags & 1) != 0) {
            tx = (((Entity) player).x >> 8) - 240;
        }
        int maxStep = 13;
        if (((Entity) player).state == 6 || ((Entity) player).state == 13) {
            switch (player.facing) {
                default:
                    break;
                case 2:
                    if (isKeyHeld(4112)) {
                        tx = (((Entity) player).x >> 8) - 280;
                        maxStep = 10;
                    }
                    break;
                case 4:
                    if (isKeyHeld(8256)) {
                        tx = (((Entity) player).x >> 8) - 40;
                        maxStep = 10;
                    }
            }
        }
        int dx = tx - cursorX;
        int dy = ty - cursorY;
        if (isKeyHeld(13018) || player.mount != null || ((Entity) player).state == 6 || ((Entity) player).state == 13
                || ((Entity) player).state == 11 && currentScreen == null || ((Entity) player).state == 18 && player.phase == 1
                || ((Entity) player).state == 24 || ((Entity) player).state == 25 || ((Entity) player).state == 59
                || ((Entity) player).state == 29 || coinCount > 0) {
            // A dialog with no delay sets the step to zero, freezing horizontal follow.
            if (dialog != null && dialog.hasNoDelay()) {
                maxStep = 0;
            }
            // While a blocking cutscene runs, horizontal follow happens only if the player reports
            // followsCamera.
            if (!inputBlocked || currentScreen == null || player.followsCamera()) {
                cursorX += stepToward(dx, maxStep);
            }
        }
        // coinCount counts down once per follow frame and stops at zero.
        coinCount--;
        if (coinCount < 0) {
            coinCount = 0;
        }
        cursorY += stepToward(dy, 3);
    }

    /**
     * Returns half of delta, truncated toward zero and capped to plus or minus max; in halfSpeed
     * the cap is max divided by fadeLevel. Example: delta 30 with max 13 gives 13, delta 10 gives
     * 5, and delta 1 gives 0, so easing stops one pixel short of the target.
     */
    private static int stepToward(int delta, int max) {
        int limit = max;
        if (halfSpeed) {
            limit = max / fadeLevel;
        }
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * The direction is 32 times the cosine and sine of lane, after a random jitter of up to 2
     * while key mask 16416 is held, or up to 6 for kind 2; the x part is then shifted by offset.
     * Speed is drawn from 10240 to 12800. A slower range is used for rolls below 70 (kinds 0 and
     * 2, when the player's mount has moveSpeed 5120) or below 90 (kinds 1, 5, 8 and 14, when the
     * player itself has moveSpeed 5120).
     */
    public static Entity spawnEnemy(int kind, int lane, int x, int y, int variant, int hitW, int hitH, int offset) {
        handleMenuKey(kind);
        int laneAdj = lane;
        if (isKeyHeld(16416)) {
            laneAdj += Engine.random(-2, 2);
        } else if (kind == 2) {
            laneAdj += Engine.random(-6, 6);
        }
        int tileX = 32 * Engine.cos(laneAdj);
        int tileY = 32 * Engine.sin(laneAdj);
        int spawnX = tileX + offset;
        int speed = Engine.random(10240, 12800);
        int roll = Engine.random(0, 100);
        if (kind == 0 || kind == 2) {
            if (player.mount != null && player.mount.moveSpeed == 5120) {
                if (roll < 70) {
                    speed = Engine.random(5120, 10240);
                } else {
                    speed = Engine.random(10240, 12800);
                }
            }
        } else if ((kind == 1 || kind == 5 || kind == 8 || kind == 14) && player.moveSpeed == 5120) {
            if (roll < 90) {
                speed = Engine.random(7680, 10240);
            } else {
                speed = Engine.random(10240, 12800);
            }
        }
        return createSprite(kind, x, y, speed, spawnX, tileY, variant, hitW, hitH, lane);
    }

    /**
     * Packs the spawn into a 9-entry record of type 2 and hands it to Entity.create. The record
     * holds kind, -1, position and direction in pixels, speed, variant plus one, and lane. When an
     * entity comes back, hitW and hitH fill params 8 to 11, params[12] becomes the top y of the
     * box, and an effect animator from effectSprites[10] is attached at its anchor. A null from
     * Entity.create is returned as is.
     */
    private static Entity createSprite(int kind, int x, int y, int speed, int spawnX, int spawnY, int variant, int hitW, int hitH, int lane) {
        short[] data;
        (data = new short[9])[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) (spawnX >> 8);
        data[5] = (short) (spawnY >> 8);
        data[6] = (short) speed;
        data[7] = (short) (variant + 1);
        data[8] = (short) lane;
        Entity sprite;
        if ((sprite = Entity.create(2, data)) != null) {
            int boxW = hitW;
            int boxH = hitH;
            sprite.params[8] = boxW;
            sprite.params[9] = boxH;
            sprite.params[10] = boxW;
            sprite.params[11] = boxH;
            sprite.params[12] = sprite.y - boxH;
            sprite.params[18] = 12;
            sprite.initialize();
            sprite.effect = new Animator(effectSprites[10], sprite.anchorX, sprite.anchorY);
        }
        return sprite;
    }

    public static Entity createEntity(int x, int y, int kind, int sub) {
        return createItem(x, y, kind, sub, 0);
    }

    /**
     * Packs a 7-entry record of type 7 holding -1, the pixel position, kind, sub and extra, and
     * returns what Entity.create gives back. Kind 3 plays sound 25 unless sub is 7.
     */
    private static Entity createItem(int x, int y, int kind, int sub, int extra) {
        if (kind == 3 && sub != 7) {
            playSoundOnce(25);
        }
        short[] data;
        (data = new short[7])[0] = 7;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) kind;
        data[5] = (short) sub;
        data[6] = (short) extra;
        Entity sprite;
        return sprite = Entity.create(7, data);
    }

    /**
     * Only the position is used; kind, the three flags and extra have no effect.
     */
    public static void spawnWithFlags(int x, int y, int kind, boolean flagA, boolean flagB, boolean flagC, int extra) {
        spawnAt(x, y);
    }

    /**
     * Plays sound 21 and creates a kind 3, sub 0 item; since sub is not 7, createItem also plays
     * sound 25.
     */
    public static void spawnAt(int x, int y) {
        playSoundOnce(21);
        createEntity(x, y, 3, 0);
    }

    public static void spawnAtNow(int x, int y) {
        spawnAt(x, y);
    }

    /**
     * Appends at the end, so insertAt shifts nothing; sprites beyond the twentieth are dropped for
     * the frame.
     */
    private static void addActiveSprite(Entity sprite) {
        if (pageIndex > 19) {
            return;
        }
        insertAt(activeSprites, sprite, pageIndex, pageIndex);
        pageIndex++;
    }

    /**
     * True for types 3, 4, 6, 7, 8, 9, 10 and 13, which fall through to the final return.
     */
    private static boolean isMovingType(int type) {
        switch (type) {
            default:
                return false;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
        }
        return true;
    }

    /**
     * True only for type 12 while isMenuState holds.
     */
    private static boolean isMenuType(int type) {
        switch (type) {
            default:
                break;
            case 12:
                if (isMenuState()) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Rebuilds tileFlags from entityData. All 14 slots are cleared first. For each record, the
     * type in args[0], and for types 4 and 19 the subtype in args[4], are looked up in the slot
     * tables, and any slot found is set to 1. Records whose type isBlockedState rejects are
     * skipped.
     */
    private static void buildTileFlags() {
        for (int i = 0; i < 14; i++) {
            tileFlags[i] = 0;
        }
        short[] args = new short[30];
        int pos = 0;
        // Each record is a count byte followed by that many little-endian shorts.
        while (pos < entityData.length) {
            byte cmd = entityData[pos++];
            for (int k = 0; k < cmd; k++) {
                // The low byte is masked to 0 through 255 while the high byte keeps its sign, and
                // Java's left-to-right evaluation reads the low byte first. A record may hold at
                // most 30 values, the size of args.
                args[k] = (short) ((entityData[pos++] & 0xff) + (entityData[pos++] << 8));
            }
            if (isBlockedState(args[0])) {
                continue;
            }
            // A slot of -1 in typeToSlot means the type has no slot.
            if (args[0] < typeToSlot.length && typeToSlot[args[0]] != -1) {
                tileFlags[typeToSlot[args[0]]] = 1;
            }
            if (args[0] == 4 && args[4] < subtypeToSlot.length && subtypeToSlot[args[4]] >= 0) {
                tileFlags[subtypeToSlot[args[4]]] = 1;
            }
            if (args[0] == 19 && args[4] < bonusToSlot.length && bonusToSlot[args[4]] >= 0) {
                tileFlags[bonusToSlot[args[4]]] = 1;
            }
        }
    }

    /**
     * Kinds 100, 101, 103 and 105 count as bonus targets unless cheatEnabledB is set, in which
     * case none do; isVisibleSprite's final test leaves bonus targets out of actors.
     */
    private static boolean isBonusTarget(Entity sprite) {
        if (cheatEnabledB) {
            return false;
        }
        if (sprite.kind != 100 && sprite.kind != 101 && sprite.kind != 103 && sprite.kind != 105) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether a sprite joins the sorted draw list, with the first matching check winning.
     * Matches are an attached kind 8 with flag 8, an id listed for the current level in
     * mapLayouts, a kind 100 with params[0] of 6 and no flag 0x10, and a kind 9 with params[7] of
     * 4 near the view. Otherwise a sprite with flag 0x10 or 0x8000, or a bonus target, is
     * excluded. Flag 8 lets the rest skip the viewRect overlap test.
     */
    private static boolean isVisibleSprite(Entity sprite) {
        if (sprite.kind == 8 && sprite.attached != null && (sprite.flags & 8) != 0) {
            return true;
        }
        for (int row = 0; row < mapLayouts.length; row++) {
            for (int col = 1; col < mapLayouts[row].length; col++) {
                if (currentLevel == mapLayouts[row][0] && sprite.id == mapLayouts[row][col]) {
                    return true;
                }
            }
        }
        if (sprite.kind == 100 && sprite.params[0] == 6 && (sprite.flags & 0x10) == 0) {
            return true;
        }
        if (sprite.kind == 9 && sprite.params[7] == 4 && rectsIntersect(sprite.viewBox, extendedViewRect)) {
            return true;
        }
        if ((sprite.flags & 0x10) == 0 && (sprite.flags & 0x8000) == 0 && !isBonusTarget(sprite)) {
            if ((sprite.flags & 8) == 0 && !rectsIntersect(sprite.viewBox, viewRect)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Inserts sprite before the first entry it ranks ahead of by isBefore, or else at the end, so
     * sprites of equal rank keep their scan order. At 49 entries further sprites are dropped for
     * the frame.
     */
    private static void addVisibleSprite(Entity sprite) {
        if (actorCount >= 49) {
            return;
        }
        for (int index = 0; index < actorCount; index++) {
            if (isBefore(sprite, actors[index])) {
                insertAt(actors, sprite, index, actorCount);
                actorCount++;
                return;
            }
        }
        insertAt(actors, sprite, actorCount, actorCount);
        actorCount++;
    }

    // Shifts entries from index up to last one slot up and stores sprite at index.
    private static void insertAt(Entity[] list, Entity sprite, int index, int last) {
        // The caller must keep last below list.length; an index outside the array leaves the list
        // unchanged.
        if (index >= 0 && index < list.length) {
            for (int j = last; j > index; j--) {
                list[j] = list[j - 1];
            }
            list[index] = sprite;
        }
    }

    /**
     * Kinds 0 and 2, and the entity the player holds (matched by id), never go into the overlay
     * list.
     */
    private static boolean isHiddenSprite(Entity sprite) {
        switch (sprite.kind) {
            default:
                if (player.heldEntity != null && sprite.id == player.heldEntity.id) {
                    return true;
                }
                return false;
            case 0:
            case 2:
                return true;
        }
    }

    /**
     * Flags 0x8000 and 0x20 exclude a sprite, and flag 4 keeps it even when it is off the extended
     * rectangle; any other sprite must overlap extendedViewRect.
     */
    static boolean isInView(Entity sprite) {
        if (isHiddenSprite(sprite)) {
            return false;
        }
        if ((sprite.flags & 0x8000) == 0 && (sprite.flags & 0x20) == 0) {
            if ((sprite.flags & 4) == 0 && !rectsIntersect(sprite.viewBox, extendedViewRect)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A kind 104 with params[2] of 6 goes to the front so it is updated first, and others are
     * appended; the list is capped at 49.
     */
    private static void addOverlaySprite(Entity sprite) {
        if (rewardLevel >= 49) {
            return;
        }
        if (sprite.kind == 104 && sprite.params[2] == 6) {
            insertAt(overlaySprites, sprite, 0, rewardLevel);
        } else {
            insertAt(overlaySprites, sprite, rewardLevel, rewardLevel);
        }
        rewardLevel++;
    }

    /**
     * Steps the current cutscene, then updates active sprites, living overlay sprites, the player
     * and what it holds, in that order. While a cutscene that is not nonBlocking runs, input is
     * marked blocked, controls are turned off and the HUD is hidden.
     */
    private static void updateActors() {
        inputBlocked = false;
        if (currentScreen != null) {
            if (currentScreen.isRunning()) {
                currentScreen.step();
                if (!currentScreen.nonBlocking) {
                    inputBlocked = true;
                    GameFlags.controlsEnabled = false;
                    hudVisible = false;
                }
            }
            // A cutscene ends either normally or by skip, which runs it to completion on the spot
            // so its remaining steps still take effect. Either way, three key masks are consumed
            // so presses made during the cutscene do not act in play, and controls and HUD come
            // back. A skip also resets all keys.
            if (currentScreen.isFinished()) {
                currentScreen = null;
                consumeKeys(16416);
                consumeKeys(32768);
                consumeKeys(65536);
                GameFlags.controlsEnabled = true;
                hudVisible = true;
            } else if (currentScreen.skipped) {
                while (!currentScreen.isFinished()) {
                    currentScreen.step();
                }
                Engine.resetKeys();
                currentScreen = null;
                consumeKeys(16416);
                consumeKeys(32768);
                consumeKeys(65536);
                GameFlags.controlsEnabled = true;
                hudVisible = true;
            }
        }
        for (int index = 0; index < pageIndex; index++) {
            activeSprites[index].update(inputBlocked);
        }
        for (int index = 0; index < rewardLevel; index++) {
            if (overlaySprites[index].isAlive()) {
                overlaySprites[index].update(inputBlocked);
            }
        }
        if (player != null) {
            player.update(inputBlocked);
            if (player.heldEntity != null) {
                player.heldEntity.update(inputBlocked);
            }
        }
    }

    /**
     * Rebuilds the three per-frame lists from scratch after removeDeadSprites. Living sprites and
     * all kind 2 sprites get their view box, then join activeSprites (kind 2 only), actors and
     * overlaySprites as the tests allow. A dead kind 1 in state 31 is deactivated instead.
     */
    private static void updateSprites() {
        actorCount = 0;
        rewardLevel = 0;
        pageIndex = 0;
        removeDeadSprites();
        int blocked = 0;
        for (int i = 0; i < pageCount2; i++) {
            Entity sprite;
            if ((sprite = savedLevels[i]).isAlive() || sprite.kind == 2) {
                sprite.computeBox(3);
                if (sprite.kind == 2) {
                    addActiveSprite(sprite);
                }
                if (isVisibleSprite(sprite)) {
                    // While Entity.lockTimer runs, one visible, active, non-exempt kind 1 or 27
                    // sprite is enough to hold the timer for this frame.
                    if (Entity.lockTimer > 0 && blocked == 0 && (sprite.kind == 1 || sprite.kind == 27) && sprite.isActive() && !Entity.isExempt(sprite)) {
                        blocked = 1;
                    }
                    addVisibleSprite(sprite);
                }
                if (isInView(sprite)) {
                    addOverlaySprite(sprite);
                }
            } else if (sprite.kind == 1 && sprite.state == 31) {
                sprite.deactivate();
            }
        }
        // With no such sprite the timer counts down by one per frame and never goes below zero;
        // for example, a lockTimer of 3 with no holder reaches 0 after three frames.
        if (blocked == 0) {
            if (Entity.lockTimer <= 0) {
                Entity.lockTimer = 0;
            } else {
                Entity.lockTimer--;
            }
        }
    }

    // Binary search over the entities, which are sorted by id.
    static Entity findSpriteAt(int id) {
        int tv;
        if (id < 0) {
            return null;
        }
        // With distinct, non-negative ids in ascending order, the entry for an id sits at an index
        // no greater than the id, so hi starts there. Entries with id -1 are treated as too high.
        // Example: ids 0, 2, 5, 9 searched for 5 give hi 3, then mid 1 (id 2, go up), then mid 2
        // (id 5, found).
        int hi = Engine.min(pageCount2 - 1, id);
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if ((tv = savedLevels[mid].id) != -1 && tv <= id) {
                if (tv < id) {
                    lo = mid + 1;
                    continue;
                }
                return savedLevels[mid];
            }
            hi = mid - 1;
        }
        return null;
    }

    /**
     * Refreshes player and companion boxes and collision before the lists are rebuilt, so this
     * frame's visibility tests and updates see current boxes. playerInView and companionInView
     * keep the rectContains result for each body box against viewRect.
     */
    private static void updateAll() {
        if (player != null && player.isActive()) {
            player.computeBox(1);
            player.computeBox(0);
            player.computeBox(2);
            player.updateCollision();
            playerInView = rectContains(player.bodyBox, viewRect);
        }
        if (door != null && door.isActive()) {
            door.computeBox(0);
            door.computeBox(1);
            door.updateCollision();
            companionInView = rectContains(door.bodyBox, viewRect);
        }
        updateSprites();
        updateActors();
    }

    private static void drawDebugView() {
        drawDebugSprites();
    }

    /**
     * Draws the sorted actors in order, then the tutorial arrow and the companion's overlay. With
     * cheatEnabledB, each actor also shows its id on a white label and its boxes. The view box is
     * drawn in blue, or for kind 1 using a param box, a box built from params 5 to 8. The attack
     * box is drawn in green and the body box in red, and the player and its linked entity also
     * show their pixel coordinates.
     */
    private static void drawDebugSprites() {
        for (int index = 0; index < actorCount; index++) {
            if (actors[index].isAlive() || actors[index].kind == 2) {
                actors[index].draw(Engine.graphics);
                if (cheatEnabledB) {
                    actors[index].computeBox(3);
                    int sx = tileToScreenX(actors[index].viewBox[0]);
                    int sy = tileToScreenY(actors[index].viewBox[1]);
                    Engine.setColor(-1);
                    Engine.fillRect(sx, sy - 10, 20, 10);
                    Engine.setColor(0);
                    Engine.drawString(Integer.toString(actors[index].id), sx, sy, 36);
                    if (actors[index].kind == 1 && actors[index].usesParamBox()) {
                        int[] box;
                        (box = new int[4])[0] = actors[index].x + actors[index].params[5];
                        box[1] = actors[index].y + actors[index].params[6];
                        box[2] = box[0] + actors[index].params[7];
                        box[3] = box[1] + actors[index].params[8];
                        drawBox(box, 255);
                    } else {
                        drawBox(actors[index].viewBox, 255);
                    }
                    if (actors[index] == player || actors[index] == player.linkedEntity) {
                        Engine.setColor(-1);
                        sx = tileToScreenX(actors[index].viewBox[0]);
                        sy = tileToScreenY(actors[index].viewBox[1]);
                        Engine.fillRect(sx, sy, 30, 20);
                        Engine.setColor(0);
                        Engine.drawString(Integer.toString(actors[index].x >> 8), sx, sy, 20);
                        Engine.drawString(Integer.toString(actors[index].y >> 8), sx, sy + 10, 20);
                    }
                    actors[index].computeBox(1);
                    drawBox(actors[index].attackBox, 65280);
                    // Kind 12 draws its body box as it stands, without recomputing it.
                    if (actors[index].kind != 12) {
                        actors[index].computeBox(0);
                    }
                    drawBox(actors[index].bodyBox, 16711680);
                    Engine.setColor(16711680);
                    Engine.drawRect(actors[index].anchorX, actors[index].anchorY + 1, 1, 1);
                }
            }
        }
        drawTutorialArrow();
        if (door != null && door.isActive()) {
            door.drawOverlay();
        }
    }
}
