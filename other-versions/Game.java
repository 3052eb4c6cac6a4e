/*
 * Runs the game's screens and level persistence, keeping all shared state in static fields. The
 * screen handlers take a phase code: 0 sets the screen up, 1 reads input and picks the next state
 * through queueState, 2 draws onto screen, and 3 (level summary only) clears its counters.
 * saveLevelState packs the camera, the player and live actors into saveBuffer. loadLevelState
 * later rebuilds those objects by matching their ids against the definitions in scriptData. The
 * drawing helpers (digits, progress bar, slide, outlined sprite, particles) read the same camera
 * and animation tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameBase {

    // Draws a number of up to four digits with the digit frames of animation 18.
    private static void drawNumber(Graphics g, int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }
        AnimatedImage digits = animations[18];
        int thousands = 0;
        if (value >= 1000) {
            thousands = value / 1000;
            digits.drawFrame(g, 11 + thousands, 0, x, y, 0);
            x += 7;
            value %= 1000;
        }
        // The hundreds digit is also drawn when a thousands digit was drawn, so 1005 shows 1,0,0,5
        // and not 1,5.
        if (value >= 100 || thousands > 0) {
            digits.drawFrame(g, 11 + value / 100, 0, x, y, 0);
            x += 7;
            value %= 100;
        }
        // Tens and units are always drawn, so 7 shows as 0 then 7, and 42 shows as 4 then 2.
        digits.drawFrame(g, 11 + value / 10, 0, x, y, 0);
        x += 7;
        digits.drawFrame(g, 11 + value % 10, 0, x, y, 0);
    }

    /**
     * The filled part is 70 * value / max pixels wide, starting 35 pixels left of x. For example,
     * value 3 of max 4 fills 52 pixels. The 70-pixel outline is drawn one pixel lower. max must be
     * nonzero or the division throws ArithmeticException.
     */
    public static void drawProgressBar(int x, int y, int max, int value) {
        setDrawColor(255);
        fillRect(x - 35, y, 70 * value / max, 10);
        setDrawColor(16777215);
        drawRect(x - 35, y + 1, 70, 10);
    }

    /**
     * Sounds are stopped before state 19 is queued, so no effect keeps playing into the loading
     * screen.
     */
    public static void showLoading() {
        stopAllSounds();
        queueState(19);
    }

    public static void showMainMenu() {
        stopAllSounds();
        // An attack swipe in progress is completed first, so the player does not stay in attack
        // mode behind the menu.
        if (player.inAttackMode) {
            player.finishSwipe();
        }
        // Only scoreBonus values 0 and 1 survive; anything outside that range is reset to 0.
        if (scoreBonus < 0 || scoreBonus >= 2) {
            scoreBonus = 0;
        }
        drawUi = false;
        queueState(20);
    }

    /**
     * Phase 0 rates the level and records progress to the next level. Phase 1 waits for animTick
     * before moving on, and phase 2 fades in the closing message.
     */
    private static void updateLevelClear(int phase) throws Exception {
        if (phase == 0) {
            releaseAll();
            // currentLevel is used as the index of the level just cleared, so the rank comes from
            // that level's thresholds.
            levelRank = rateLevel(currentLevel);
            int savedLevel = currentLevel;
            int savedLevelsReached = levelsReached;
            // Replaces currentLevel with its successor in levelOrder. If currentLevel is the last entry,
            // or is not in the list at all, it stays unchanged.
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (currentLevel == levelOrder[i]) {
                    currentLevel = levelOrder[i + 1];
                    break;
                }
            }
            // levelsReached is raised to one past the next level, capped at the level count. For
            // example, a next level of 4 with levelsReached 3 gives 5.
            if (currentLevel >= levelsReached) {
                levelsReached = currentLevel + 1;
                if (levelsReached > levelCount.length) {
                    levelsReached = levelCount.length;
                }
            }
            if (currentLevel >= levelCount.length && mode == 1 && !gameWon) {
                gameWon = true;
                levelCleared = true;
            }
            // The save is written while currentLevel and levelsReached hold the advanced values. Both
            // are restored right after, so the rest of the level-clear flow still refers to the
            // cleared level.
            writeSaveData(2);
            lastIndex = currentLevel;
            levelsReached = savedLevelsReached;
            currentLevel = savedLevel;
            playSound2(6);
        }
        if (phase == 1) {
            // State 21 is queued only once animTick * 4 exceeds 255, which means animTick 64 or
            // more.
            if (animTick * 4 <= 255) {
                return;
            } else {
                queueState(21);
            }
        }
        if (phase == 2) {
            int alpha;
            // Alpha grows by 10 per tick and reaches its 255 cap at animTick 26 (260 clamped).
            if ((alpha = animTick * 10) > 255) {
                alpha = 255;
            }
            // Shifting by 24 puts alpha into the top byte of an ARGB colour with black RGB.
            setAlphaColor(alpha << 24);
            fillAlphaRect(screen, 0, 0, 400, 240);
            String text;
            // Level 10 shows a different closing text from every other level.
            if (currentLevel == 10) {
                text = getText(208 + 110);
            } else {
                text = getText(208 + 105);
            }
            String wrapped = sprites[6].wrapText(text, 340);
            sprites[6].drawString(screen, wrapped, 200, 120, 3);
        }
        return;
    }

    private static void updateIntroText(int phase) throws Exception {
        // revealCursor is the length of the intro text shown so far, and phase 0 resets it
        // to 0.
        if (phase == 0) {
            setMenuState(-1, -1, false);
            menuIndex = 0;
            revealCursor = 0;
            showHint = false;
            inMenu = false;
            inLevelIntro = false;
            iconIndex = -1;
            introPage = GameBase.random(0, 20);
            playSound2(7);
        }
        if (phase == 1) {
            setMenuState(7, 6, false);
            // The first key mask restarts the level and queues state 17. The second sets
            // bonusCount 2 and lastState 6 before queueing state 4, the same pair that
            // updateLevelSummary sets for that key.
            if (isPressed(49184)) {
                stopAllSounds();
                playSound2(19);
                restartLevel(false);
                queueState(17);
            }
            else if (isPressed(65536)) {
                playSound2(18);
                bonusCount = 2;
                lastState = 6;
                queueState(4);
            }
        }
        if (phase == 2) {
            setClip(0, 0, 400, 240);
            screen.setColor(0);
            fillRectOn(screen, 0, 0, 400, 240);
            setAlphaColor(0xa0000000);
            currentText = getText(211 + introPage);
            // reveal the text one word more per frame
            revealCursor++;
            if (revealCursor < currentText.length()) {
                // The cursor moves one step and then runs on to the next space, comma, period or
                // hyphen, so the shown prefix always ends just before a delimiter. For "Go on."
                // starting at 0, the cursor stops at 2 and shows "Go".
                while (revealCursor < currentText.length()) {
                    if (currentText.charAt(revealCursor) == ' ' || currentText.charAt(revealCursor) == ',' || currentText.charAt(revealCursor) == '.' || currentText.charAt(revealCursor) == '-') {
                        break;
                    }
                    revealCursor++;
                }
                currentText = currentText.substring(0, revealCursor);
                textLines = sprites[6].measureLines(currentText, 380, 0);
                sprites[6].drawWrapped(screen, currentText, textLines, 200, 120, 0, 100, 3);
            } else {
                revealCursor = currentText.length();
                textLines = sprites[6].measureLines(currentText, 380, 0);
                sprites[6].drawWrapped(screen, currentText, textLines, 200, 120, 0, 100, 3);
                currentText = getText(290);
                textLines = sprites[6].measureLines(currentText, 380, 0);
                sprites[6].drawWrapped(screen, currentText, textLines, 200, 190, 0, 100, 3);
            }
            // A 15-pixel black strip is refilled at the bottom of every frame, covering anything
            // the wrapped text drew there.
            sprites[6].selectPalette(0);
            screen.setColor(0);
            fillRectOn(screen, 0, 225, 400, 15);
        }
        return;
    }

    /**
     * Returns 2 if any statistic misses the tier-1 limit, 0 if all meet the tier-0 limits, and 1
     * otherwise. The worst result is tested first, so it wins. Lower counters[0] / 1000 and
     * counters[2] pass, as do higher counters[1] and counters[3].
     */
    private static int rateLevel(int levelIndex) {
        if (counters[0] / 1000 > rankThresholds[1][0][levelIndex] || counters[1] < rankThresholds[1][1][levelIndex] || counters[2] > rankThresholds[1][2][levelIndex] || counters[3] < rankThresholds[1][3][levelIndex]) {
            return 2;
        } else if (counters[0] / 1000 <= rankThresholds[0][0][levelIndex] && counters[1] >= rankThresholds[0][1][levelIndex] && counters[2] <= rankThresholds[0][2][levelIndex] && counters[3] >= rankThresholds[0][3][levelIndex]) {
            return 0;
        } else {
            return 1;
        }
    }

    private static void updateLevelSummary(int phase) {
        if (phase == 0) {
            // The level after currentLevel is looked up only to choose the menu layout: -1 when no
            // later level exists, 2 otherwise.
            int next = currentLevel;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (next == levelOrder[i]) {
                    next = levelOrder[i + 1];
                    break;
                }
            }
            if (next >= levelCount.length) {
                setMenuState(-1, 0, false);
            } else {
                setMenuState(2, 0, false);
            }

            releaseAll();
            GameBase.random(0, 20);
            revealCursor = 0;

            // The resource is opened only if one of the two sprites is missing, and only the
            // missing ones are created before it is closed.
            if (sprites[13] == null || sprites[14] == null) {
                openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(6, 1, true, true);
                }
                if (sprites[14] == null) {
                    sprites[14] = createSprite(9, 1, true, true);
                }
                closeResource();
            }
            canAdvance = false;
            currentText = getText(46 + currentLevel);
            // The shown values always restart from zero, so each visit counts up again from the
            // start.
            if (statValues == null) {
                statValues = new int[4];
            }
            for (int i = 0; i < statValues.length; i++) {
                statValues[i] = 0;
            }
            // The rank animation starts off-screen at y -100 and is only positioned and painted
            // after counting finishes.
            levelSummary = new Animator(sprites[14], 0, -100);
            levelSummary.setAnimation(levelRank, 1);
            // levelTitles holds two entries per level, and the even one is used. The resulting
            // index serves as a frame number and is tested against 2 in phase 2.
            titleFrame = levelIndexOf(levelTitles[currentLevel << 1]);
        }
        if (phase == 1) {
            // showNext can be set only when a later level exists and that key is pressed.
            if (currentLevel >= levelCount.length - 1) {
                showNext = false;
            } else if (isPressed(65536)) {
                showNext = true;
            } else {
                showNext = false;
            }
            // canAdvance is set only by phase 2 after every statistic has finished counting, so
            // input is ignored while the numbers still run.
            if (canAdvance && (isPressed(32768) || showNext)) {
                levelCleared = false;
                for (int i = 0; i < levelOrder.length - 1; i++) {
                    if (currentLevel == levelOrder[i]) {
                        currentLevel = levelOrder[i + 1];
                        break;
                    }
                }
                levelUnlocked[currentLevel] = true;
                if (currentLevel >= levelsReached) {
                    levelsReached = currentLevel + 1;
                    if (levelsReached > levelCount.length) {
                        levelsReached = levelCount.length;
                    }
                }
                // Passing the last level clamps currentLevel back to the final index. The badge is
                // drawn, and state 23 is queued if Progression reports finished; otherwise state 4
                // is queued with bonusCount 2 and lastState 6.
                if (currentLevel >= levelCount.length) {
                    currentLevel = levelCount.length - 1;
                    drawBadge();
                    if (mode == 1 && !gameWon) {
                        gameWon = true;
                    }
                    if (Progression.isFinished()) {
                        queueState(23);
                    } else {
                        bonusCount = 2;
                        lastState = 6;
                        queueState(4);
                    }
                } else {
                    // On a normal advance, the pressed key decides what state 4 receives: one key
                    // gives lastState 6 with bonusCount 2, the other lastState 17 with bonusCount
                    // 1.
                    if (isPressed(65536)) {
                        playSound2(18);
                        bonusCount = 2;
                        lastState = 6;
                        queueState(4);
                    }
                    if (isPressed(32768)) {
                        playSound2(19);
                        lastState = 17;
                        bonusCount = 1;
                        queueState(4);
                    }
                }
            }
        }
        if (phase == 2) {
            sprites[6].selectPalette(0);
            if (sprites[1] != null) {
                sprites[1].drawFrameAt(screen, 0, 0, 0, 0);
            }
            sprites[6].selectPalette(0);
            sprites[13].drawFrameAt(screen, titleFrame, 20, 20, 0);
            sprites[6].drawString(screen, currentText, 20, 20, 36);
            // canAdvance starts true each frame and is cleared by any row still counting. It
            // therefore stays true only on a frame where every row has reached its target.
            canAdvance = true;
            // count the shown statistics up towards their final values
            for (int i = 0; i < statValues.length; i++) {
                int idx;
                // Row 2 shows label 315 instead of 306 when counters[2] is 0 or 1.
                if ((idx = 304 + i) == 306 && i == 2 && counters[i] <= 1) {
                    idx = 315;
                }
                sprites[6].drawString(screen, getText(idx), 20, 70 + i * 30, 0);
                if (i == 0) {
                    sprites[6].drawString(screen, formatTime(statValues[i]), 360, 70 + i * 30, 24);
                    // The time row steps by a twentieth of its target when that target exceeds 20,
                    // clamped to the target. For example, target 100 rises by 5 per frame and
                    // finishes in 20 frames.
                    if (statValues[i] < counters[i] / 1000) {
                        if (counters[i] / 1000 > 20) {
                            statValues[i] += counters[i] / 1000 / 20;
                        } else {
                            statValues[i]++;
                        }
                        if (statValues[i] > counters[i] / 1000) {
                            statValues[i] = counters[i] / 1000;
                        }
                        canAdvance = false;
                    }
                } else {
                    sprites[6].drawString(screen, new StringBuffer().append(statValues[i]).append("").toString(), 360, 70 + i * 30, 24);
                    // The other rows step by one until the shown value passes 20, then by
                    // counters[i] / 20 per frame.
                    if (statValues[i] < counters[i]) {
                        if (statValues[i] > 20) {
                            statValues[i] += counters[i] / 20;
                        } else {
                            statValues[i]++;
                        }
                        canAdvance = false;
                    }
                }
            }
            String text;
            String wrapped = sprites[6].wrapText(text = getText(208 + 108), 355);
            // The blinking message appears only on level 10 in mode 1, after a win was recorded
            // and with titleFrame 2.
            if (isBlinkOn() && currentLevel == 10 && mode == 1 && levelCleared && titleFrame == 2) {
                sprites[6].drawString(screen, wrapped, 200, 195, 3);
            }
            // The rank animation is advanced and painted only on frames where all counting is
            // done.
            if (canAdvance) {
                canAdvance = false;
                levelSummary.setPosition(220, 130);
                canAdvance = true;
                levelSummary.tick(tickCount);
                levelSummary.paint();
            }
        }
        if (phase == 3) {
            // Clears counters[0..3] and the shown values, so the next level starts from zero.
            for (int i = 0; i < statValues.length; i++) {
                counters[i] = 0;
                statValues[i] = 0;
            }
            levelSummary = null;
        }
        return;
    }

    /**
     * The buffer holds 16046 bytes: a 46-byte header plus 1000 actor slots of 16 bytes each. Every
     * byte is set to -1, so empty slots never match a real id.
     */
    private static void allocSaveBuffer() {
        if (saveBuffer != null) {
            saveBuffer = null;
        }
        saveBuffer = new byte[16046];
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = -1;
        }
    }

    // Snapshot layout: a 46-byte header for camera and player, then 16 bytes per actor.
    public static void saveLevelState() {
        // A buffer of the right size is reused, but refilled with -1 so slots from an earlier save
        // cannot be read back.
        if (saveBuffer != null && saveBuffer.length == 16046) {
            for (int i = 0; i < saveBuffer.length; i++) {
                saveBuffer[i] = -1;
            }
        } else {
            allocSaveBuffer();
        }
        writeShort(saveBuffer, 0, (short) cameraX);
        writeShort(saveBuffer, 2, (short) cameraY);
        writeShort(saveBuffer, 4, (short) actorCount);
        writeShort(saveBuffer, 6, (short) player.id);
        // Positions are stored as whole pixels by dropping the 8 fractional bits, and are
        // truncated to shorts.
        writeShort(saveBuffer, 8, (short) (((GameObject) player).posX >> 8));
        writeShort(saveBuffer, 10, (short) (((GameObject) player).posY >> 8));
        // A carrying player keeps its real state and animation. An attached player is saved as
        // state 36 with its animation, and any other player as state 1 with animation 0.
        if (player.carried != null) {
            writeShort(saveBuffer, 14, (short) player.state);
            writeShort(saveBuffer, 12, (short) player.animation.animationId);
        } else if (player.isAttached()) {
            writeShort(saveBuffer, 14, (short) 36);
            writeShort(saveBuffer, 12, (short) player.animation.animationId);
        } else {
            writeShort(saveBuffer, 14, (short) 1);
            writeShort(saveBuffer, 12, (short) 0);
        }
        writeInt(saveBuffer, 16, ((GameObject) player).flags);
        writeShort(saveBuffer, 20, (short) player.animTime);
        writeShort(saveBuffer, 22, (short) player.energy);
        writeShort(saveBuffer, 24, (short) player.params[9]);
        writeShort(saveBuffer, 26, (short) player.params[10]);
        writeShort(saveBuffer, 28, (short) player.params[11]);
        writeShort(saveBuffer, 30, (short) player.params[16]);
        writeShort(saveBuffer, 32, (short) player.params[17]);
        writeShort(saveBuffer, 34, (short) player.params[18]);
        writeShort(saveBuffer, 36, (short) player.bonus);
        writeShort(saveBuffer, 38, (short) player.params[19]);
        int lastSlot = actorCount;
        for (int i = 0; i < actorCount; i++) {
            int offset = 46 + i * 16;
            // Once a type-0 actor has been seen at index j, each later actor is written one slot
            // earlier than its index.
            if (i > lastSlot) {
                offset -= 16;
            }
            if (actors[i] != null && actors[i].type == 0) {
                lastSlot = i;
            }
            // Actors that are null, have id -1, carry flag 0x8000 or are type 0 are not written,
            // and their slots keep the -1 fill.
            if (actors[i] != null && actors[i].id != -1 && (actors[i].flags & 0x8000) == 0 && actors[i].type != 0) {
                writeShort(saveBuffer, offset + 0, (short) actors[i].id);
                // This changes the live actor, not just the saved copy: a type-1 actor in state 10
                // is put back to state 0.
                if (actors[i].type == 1 && actors[i].state == 10) {
                    actors[i].state = 0;
                }
                int x = actors[i].posX >> 8;
                int y = actors[i].posY >> 8;
                writeShort(saveBuffer, offset + 2, (short) x);
                writeShort(saveBuffer, offset + 4, (short) y);
                writeShort(saveBuffer, offset + 6, (short) actors[i].getAnimation());
                writeShort(saveBuffer, offset + 8, (short) actors[i].state);
                writeInt(saveBuffer, offset + 10, actors[i].flags);
                writeShort(saveBuffer, offset + 14, (short) actors[i].animTime);
            }
        }
    }

    private static boolean hasLevelState() {
        // A saved state exists only if the buffer has the exact size and a positive actor count. A
        // freshly filled buffer reads -1 at offset 4 and so counts as empty.
        if (saveBuffer != null && saveBuffer.length == 16046) {
            short count;
            if ((count = readShort(saveBuffer, 4)) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void loadLevelState() {
        if (!hasLevelState()) {
            return;
        }
        if (scriptData == null) {
            return;
        }
        cameraX = readShort(saveBuffer, 0);
        cameraY = readShort(saveBuffer, 2);
        short savedCount = readShort(saveBuffer, 4);
        int pos = 0;
        // Each scriptData record is a length byte followed by that many 16-bit values. def[0] is
        // the kind passed to GameObject.create, and def[1] is the object id matched against the
        // save.
        while (pos < scriptData.length) {
            int length;
            short[] def = new short[length = scriptData[pos++] & 0xff];
            for (int i = 0; i < length; i++) {
                // Values are little-endian, so bytes 0x34 then 0x12 give 0x1234.
                def[i] = (short) (scriptData[pos] & 0xff | (scriptData[pos + 1] & 0xff) << 8);
                pos += 2;
            }
            short objectId;
            // The definition whose id equals the saved player id recreates player. The world
            // bounds are reset to the layer's width and height.
            if ((objectId = def[1]) == readShort(saveBuffer, 6)) {
                GameObject obj;
                player = (Player) (obj = GameObject.create(def[0], def));
                Player.worldBounds[0] = 0;
                Player.worldBounds[1] = 0;
                Player.worldBounds[2] = layerBounds[2];
                Player.worldBounds[3] = layerBounds[3];
                player.params[9] = readShort(saveBuffer, 24);
                player.params[10] = readShort(saveBuffer, 26);
                player.params[11] = readShort(saveBuffer, 28);
                player.energy = readShort(saveBuffer, 22);
                player.params[16] = readShort(saveBuffer, 30);
                player.params[17] = readShort(saveBuffer, 32);
                player.params[18] = readShort(saveBuffer, 34);
                player.bonus = readShort(saveBuffer, 36);
                player.params[19] = readShort(saveBuffer, 38);
                // Shifting left by 8 restores fixed-point positions with a zero fraction; for
                // example, 100 becomes 25600.
                obj.posX = readShort(saveBuffer, 8) << 8;
                obj.posY = readShort(saveBuffer, 10) << 8;
                obj.state = readShort(saveBuffer, 14);
                obj.flags = readInt(saveBuffer, 16);
                short animTime = readShort(saveBuffer, 20);
                short anim = readShort(saveBuffer, 12);
                // Animation is restored only for types 0 to 99 that are not static.
                if (obj.type >= 0 && obj.type < 100 && !GameObject.isStaticType(obj.type)) {
                    obj.setAnimation(anim, animTime);
                }
            }
            // Only the first saved slot with a matching id is used. The break stops the search, so
            // each definition is restored at most once.
            for (int i = 0; i < savedCount; i++) {
                int offset = 46 + i * 16;
                if (objectId == readShort(saveBuffer, offset + 0)) {
                    GameObject obj;
                    // A created object of type 0 is dropped without restoring anything.
                    if ((obj = GameObject.create(def[0], def)).type == 0) {
                        break;
                    }
                    if (obj.type == 8) {
                        if (obj.params[0] == 0) {
                            companion = (Companion) obj;
                            ((GameObject) companion).flags |= 4;
                        } else if (obj.params[6] != -1) {
                            obj.script = null;
                            obj.script = new Script();
                            int scriptId = Script.idFor(obj.params[6]);
                            obj.script.load(scriptId);
                            obj.script.start();
                            break;
                        }
                    }
                    // Type 13 keeps the position, state and flags from its definition instead of
                    // the saved ones.
                    if (obj.type != 13) {
                        obj.posX = readShort(saveBuffer, offset + 2) << 8;
                        obj.posY = readShort(saveBuffer, offset + 4) << 8;
                        obj.state = readShort(saveBuffer, offset + 8);
                        obj.flags = readInt(saveBuffer, offset + 10);
                    }
                    if (obj.type == 8 && obj.params[0] == 0) {
                        companion = (Companion) obj;
                        // A restored companion in state 4 is put back to state 0.
                        if (companion.state == 4) {
                            companion.state = 0;
                        }
                    }
                    short animTime = readShort(saveBuffer, offset + 14);
                    short anim = readShort(saveBuffer, offset + 6);
                    // Type 30 is also excluded from animation restore, unlike the player check
                    // above.
                    if (obj.type != 30 && obj.type >= 0 && obj.type < 100 && !GameObject.isStaticType(obj.type)) {
                        obj.setAnimation(anim, animTime);
                    }
                    break;
                }
            }
        }
        // The level is refreshed and play is re-initialised only after every object has been
        // rebuilt.
        refreshLevel(0);
        initPlayState(0);
    }

    private static void drawSlide(Graphics graphics) {
        // Each call moves the slide 40 pixels, leftward and mirrored when slideLeft is set.
        // Drawing stops after |slideX| passes 588; the frame is still drawn on the call that ends
        // it. Starting from 0 moving right, that is the 15th call, at 600.
        if (player != null && slideActive) {
            int flip = 0;
            if (slideLeft) {
                slideX -= 40;
                flip = 1;
            } else {
                slideX += 40;
            }
            if (abs(slideX) > 588) {
                slideActive = false;
            }
            if (animations[23] != null) {
                animations[23].drawFrame(graphics, 4, 0, slideX, slideY, flip);
            }
        }
    }

    // Draws the object's current frame recoloured: interior pixels in innerColor, edge pixels in edgeColor.
    public static void drawOutlined(Graphics graphics, GameObject obj, int innerColor, int edgeColor, int alphaMask) {
        if (obj != null && obj.animation != null) {
            int image = obj.animation.sheet.frameImage(obj.getAnimation(), obj.getFrame());
            int width = obj.animation.sheet.imageWidth(image);
            int height = obj.animation.sheet.imageHeight(image);
            int frameX = obj.animation.sheet.frameOffsetX(obj.getAnimation(), obj.getFrame());
            int frameY = obj.animation.sheet.frameOffsetY(obj.getAnimation(), obj.getFrame());
            // With horizontal or vertical flip, the frame offsets are mirrored.
            if ((obj.animation.flipFlags & 1) != 0) {
                frameX = -frameX;
            }
            if ((obj.animation.flipFlags & 2) != 0) {
                frameY = -frameY;
            }
            int imageX = obj.animation.sheet.imageOffsetX(image);
            int imageY = obj.animation.sheet.imageOffsetY(image);
            // Image offsets are mirrored around the image size, so a flipped image still covers
            // the same span.
            if ((obj.animation.flipFlags & 1) != 0) {
                imageX = -imageX - width;
            }
            if ((obj.animation.flipFlags & 2) != 0) {
                imageY = -imageY - height;
            }
            // outlinePixels is reused if it holds at least width * height entries and is cleared from
            // clearBuffer in chunks of 1024. clearBuffer must therefore hold at least 1024
            // entries. Otherwise outlinePixels is allocated at exactly width * height.
            if (outlinePixels != null && outlinePixels.length >= width * height) {
                int chunk;
                for (chunk = 0; chunk + 1024 < outlinePixels.length; chunk += 1024) {
                    System.arraycopy(clearBuffer, 0, outlinePixels, chunk, 1024);
                }
                System.arraycopy(clearBuffer, 0, outlinePixels, chunk, outlinePixels.length - chunk);
            } else {
                outlinePixels = new int[width * height];
            }
            int[] pixels;
            // An unflipped frame is transformed with flags 1, 2 and 4 added; a flipped one gets
            // only 4 added to its own flags.
            if (obj.animation.flipFlags == 0) {
                pixels = AnimatedImage.transformPixels(obj.animation.sheet.getPixels(image, outlinePixels), width, height, obj.animation.flipFlags | 1 | 2 | 4);
            } else {
                pixels = AnimatedImage.transformPixels(obj.animation.sheet.getPixels(image, outlinePixels), width, height, obj.animation.flipFlags | 4);
            }
            System.arraycopy(pixels, 0, outlinePixels, 0, outlinePixels.length);
            int index = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Pixels of value 8323199 are converted to 16711935, and pixels of value
                    // 16711935 are never recoloured.
                    if ((outlinePixels[index] & 0xffffff) == 8323199) {
                        outlinePixels[index] = 16711935;
                    }
                    if ((outlinePixels[index] & 0xffffff) != 16711935) {
                        // A value of -2 switches a parameter off. With edgeColor off, innerColor
                        // fills every opaque pixel. Only when both colours are off does alphaMask
                        // replace the top byte while keeping the RGB.
                        if (edgeColor != -2) {
                            // A pixel counts as interior if it is off the border and none of its
                            // four neighbours is 16711935. The right and lower neighbours are also
                            // checked for 8323199, because the scan has not converted those yet.
                            // Every other opaque pixel gets edgeColor.
                            if (row != 0 && col != 0 && col < width - 1 && row < height - 1
                                    && (outlinePixels[col - 1 + row * width] & 0xffffff) != 16711935
                                    && (outlinePixels[(row - 1) * width + col] & 0xffffff) != 16711935
                                    && (outlinePixels[col + 1 + row * width] & 0xffffff) != 16711935
                                    && (outlinePixels[(row + 1) * width + col] & 0xffffff) != 16711935
                                    && (outlinePixels[col + 1 + row * width] & 0xffffff) != 8323199
                                    && (outlinePixels[(row + 1) * width + col] & 0xffffff) != 8323199) {
                                outlinePixels[index] = innerColor;
                            } else {
                                outlinePixels[index] = edgeColor;
                            }
                        } else if (innerColor != -2) {
                            outlinePixels[index] = innerColor;
                        } else if (alphaMask != -2) {
                            outlinePixels[index] &= 0xffffff;
                            outlinePixels[index] |= alphaMask;
                        }
                    }
                    index++;
                }
            }
            // The draw position is the object's pixel position plus frame and image offsets, minus
            // the camera.
            drawRgb(graphics, outlinePixels, 0, width, (obj.posX >> 8) + frameX + imageX - cameraX, (obj.posY >> 8) + frameY + imageY - cameraY, width, height, true);
            return;
        }
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void spawnParticles(int startX, int startY) {
        // Player control is switched off while the particles run.
        player.controllable = false;
        if (particles != null || particles != null && particles.length < particleCount) {
            particles = null;
        }
        // A new array of particleCount animators is allocated on every call. particleTypes must hold
        // at least particleCount entries.
        particles = new Animator[particleCount];
        for (int i = 0; i < particleCount; i++) {
            particleTypes[i] = GameBase.random(0, 9);
            // Random types 0 and 5 are moved up to 1 and 6, so animations 94 and 99 are never
            // chosen.
            if (particleTypes[i] == 0 || particleTypes[i] == 5) {
                particleTypes[i]++;
            }
            sequenceIndex = 0;
            particleX = startX;
            particleY = startY;
            sequenceActive = true;
            particles[i] = new Animator(animations[7], startX, startY);
            particles[i].setAnimation(94 + particleTypes[i], -1);
        }
    }

    // ----------------------------------------------------------
    // Game Vars / Data
    // ----------------------------------------------------------
    static Player                     player;
    public static GameObject          targetObject;
    static boolean                    stateFlag;
    public static Companion           companion;
    public static GameObject          selectedObject;
    public static int                 extraCounter;
    public static boolean             audioFlag;
    public static int                 animTick;
    public static int                 bonusCount;
    public static int                 lastState;
    public static int                 introPage;
    public static int                 menuIndex;
    public static boolean             loadPending;
    public static int                 panelX;
    public static int                 panelY;
    public static int                 panelWidth;
    public static int                 panelHeight;
    public static int                 comboCount;
    /**
     * Set to the next level index when a level is cleared.
     */
    static int                        lastIndex;
    /**
     * Successor list: the entry after a level index is the level that follows it.
     */
    static int[]                      levelOrder;
    public static boolean[]           levelUnlocked;
    public static Image[]             images;
    public static AnimatedImage[]     sprites;
    public static AnimatedImage[]     animations;
    public static String              currentText;
    public static short[]             textLines;
    /**
     * Index of the current level, used for ranking, texts, titles and progression.
     */
    public static int                 currentLevel;
    public static int                 mode;
    public static boolean             gameWon;
    public static int[]               layerBounds;
    private static byte[]             scriptData;
    /**
     * Only its length is used here, as the number of levels.
     */
    public static final int[]         levelCount;
    public static final String[]      levelTitles;
    public static int                 cameraX;
    public static int                 cameraY;
    public static int                 maxLevelReached;
    public static int                 bossHealth;
    public static int                 actorCount;
    /**
     * Live actors, of which the first actorCount are saved.
     */
    public static GameObject[]        actors;
    static int                        activeCount;
    public static int                 scoreBonus;
    private static boolean            levelCleared;
    /**
     * Reveal cursor of the intro text: the length of the part shown so far.
     */
    public static int                 revealCursor;
    /**
     * Raised to one past the furthest next level and never above the level count.
     */
    public static int                 levelsReached;
    public static boolean             canAdvance;
    /**
     * Values shown on the summary, counted up towards counters each frame.
     */
    public static int[]               statValues;
    /**
     * Level statistics. Index 0 is read divided by 1000, and all entries are zeroed in the
     * summary's phase 3.
     */
    static int[]                      counters;
    /**
     * Indexed as [tier][statistic][level], with tier 0 the stricter set.
     */
    static int[][][]                  rankThresholds;
    public static Animator            levelSummary;
    public static int                 levelRank;
    public static int                 titleFrame;
    public static boolean             showNext;
    /**
     * Snapshot written by saveLevelState, with the header layout given there.
     */
    public static byte[]              saveBuffer;
    public static boolean             slideActive;
    public static int                 slideX;
    public static int                 slideY;
    public static boolean             slideLeft;
    /**
     * Scratch pixel buffer for drawOutlined, kept between calls and grown when a frame is larger.
     */
    static int[]                      outlinePixels;
    /**
     * Source copied over outlinePixels to clear it.
     */
    static int[]                      clearBuffer;
    /**
     * Number of particles spawnParticles creates.
     */
    static int                        particleCount;
    public static int[]               particleTypes;
    public static boolean             sequenceActive;
    public static Animator[]          particles;
    public static int                 sequenceIndex;
    public static int                 particleX;
    public static int                 particleY;
    public static boolean             showHint;
    public static int                 iconIndex;
    public static boolean             inMenu;
    public static boolean             inLevelIntro;
    public static boolean             drawUi;
}
