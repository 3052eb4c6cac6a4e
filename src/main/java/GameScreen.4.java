/*
 * Runs several menu screens and two paged text screens, each as a method called with a phase
 * number: 0 sets the screen up, 1 reads keys and picks what comes next, 2 paints, 3 stores the
 * cursor and frees resources, and 4 clears the dialog choice or restarts looped sound 0. Screens
 * hand over by setting transitionStep with nextScreen, or by calling requestState. They share
 * static state: the cursor cursorIndex2, the item ids read from levelScores, the dialog fields
 * modeArg, selectDirection and backPressed, and the fullRedraw and needsUpdate flags. Painting
 * builds the static parts into a back buffer once, then each frame copies it and draws the
 * highlight and pressed buttons on top.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    /**
     * Each menu saves its cursor here in phase 3: slot 0 from runMainMenuState, 2 from
     * runOptionsState and 3 from runTitleState. Slot 1 is zeroed when the main menu starts a new
     * game, and slot 2 when it opens screen 8.
     */
    public static int[] progress = new int[9];
    /**
     * Set to 4 together with nextScreen to move to that screen, or to 2 when a confirm dialog is
     * opened with openMenu.
     */
    public static int transitionStep;
    /**
     * Read by runSoundState: the back key goes to screen subMode, and 8 there means return to
     * screen 8 instead of starting the load of screen 17.
     */
    public static int subMode;

    /**
     * Read at cursorIndex2 as the id of the highlighted entry. All screens except the main menu
     * mask it with 268435455, keeping only the low 28 bits, so higher bits never change which
     * action runs.
     */
    public static int[] levelScores = new int[20];

    public static int cursorIndex2;
    public static int mode;
    public static int currentState;

    /**
     * Phase 1 handles either the answer to an open confirm dialog (backPressed) or menu input.
     * Cursor values just past the item list stand for two soft buttons and a top-left text, and
     * phase 2 paints their pressed state each frame.
     */
    private void runMainMenuState(int phase) throws Exception {
        if (phase == 0) {
            // The back buffer made here is released in phase 3, but only when frameCounterB is 22.
            createBackBuffer();
            fullRedraw = true;

            loadSound(0);
            initMenu(0, mainMenuItems, 5);
            // Once true it stays true; a levelLimit above 1 also counts as having saves.
            hasSaves = hasSaves || levelLimit > 1;
            // Item 102 is shown only when there are no saves and 299 only when there are, so
            // exactly one of the two entry routes is offered.
            if (!hasSaves) {
                setItemVisible(102, true);
            }
            if (hasSaves) {
                setItemVisible(299, true);
            }
            if (!Features.isEnabled()) {
                setItemVisible(297, true);
            }
            needsUpdate = true;
            resetTransition(lastScreen);
            // Centres the menu vertically on the 240-pixel screen: with menuHeight 80, infoIndex
            // is 120 - 40 = 80.
            infoIndex = 120 - (menuHeight >> 1);
            playSoundLooped(0, 0);

            // The image comes from archive "/5" only on the first entry; later entries reuse
            // images[0].
            if (images[0] == null) {
                Engine.openArchive("/5");
                Engine.readEntry(1);
                Object unusedEntry = null;
                byte[] imageData = Engine.readEntry(1);
                images[0] = Image.createImage(imageData, 0, imageData.length);
                Engine.closeArchive();
            }
        }

        if (phase == 3) {
            progress[0] = cursorIndex2;
            // Only when frameCounterB is 22 are the back buffer and sprites 2, 10 and 12 freed.
            // They are nulled so the null check on sprites[10] in phase 2 skips drawing it.
            if (frameCounterB == 22) {
                releaseBackBuffer();
                sprites[2].free();
                sprites[2] = null;
                sprites[10].free();
                sprites[10] = null;
                sprites[12].free();
                sprites[12] = null;
                System.gc();
            }
        }

        if (phase == 4) {
            selectDirection = 0;
        }

        if (phase == 1) {
            // A dialog has been answered. The flag is cleared first so the answer is handled once;
            // selectDirection 1 is the accepting choice.
            if (backPressed) {
                backPressed = false;
                if (modeArg == 39 && selectDirection == 1) {
                    cancelSound();
                    Engine.exitApp();
                    return;
                }

                // Dialog 42 is opened by item 69 when saves exist. Accepting it wipes progress,
                // saves with writeSaveData(3) and starts a new game on screen 11 with subMode 6.
                if (modeArg == 42 && selectDirection == 1) {
                    transitionStep = 4;
                    nextScreen = 11;
                    subMode = 6;
                    resetProgress();
                    writeSaveData(3);
                    progress[1] = 0;
                }
            } else {
                checkCheatCodes();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                handleInput();
                // The key mask 49184 acts on the highlighted entry. itemId starts as the stored id
                // and is replaced below for the extra indices.
                if (isKeyPressed(49184)) {
                    int itemId = levelScores[cursorIndex2];
                    // The last regular slot returns without playing a sound or acting.
                    if (cursorIndex2 == mainMenuItems.length - 1) {
                        return;
                    }

                    // Indices past the list are the touch targets painted in phase 2: length is
                    // the left soft button (80), length+1 the right one (76) and length+2 the
                    // top-left text (297). With five items, cursor 6 gives 76.
                    if (cursorIndex2 == mainMenuItems.length) {
                        itemId = 80;
                    } else if (cursorIndex2 == mainMenuItems.length + 1) {
                        itemId = 76;
                    } else if (cursorIndex2 == mainMenuItems.length + 2) {
                        itemId = 297;
                    }

                    playSoundOnce(15);
                    if (itemId == 69) {
                        // Without saves, item 69 starts the game at once on level 0. With saves it
                        // first asks through dialog 42, whose answer is handled in the backPressed
                        // branch above.
                        confirmPending2 = true;
                        if (hasSaves) {
                            transitionStep = 2;
                            openMenu(42, 0, true);
                        } else {
                            transitionStep = 4;
                            nextScreen = 11;
                            subMode = 6;
                            currentLevel = 0;
                            progress[1] = 0;
                        }
                    } else if (itemId == 102) {
                        nextScreen = 17;
                        loadStep = 1;
                        requestState(4);
                        // cameraY is clamped to the last cheatTable index before it becomes
                        // currentLevel. With 5 entries and cameraY 7, the level is 4.
                        if (cameraY >= cheatTable.length) {
                            cameraY = cheatTable.length - 1;
                        }

                        currentLevel = cameraY;
                    } else if (itemId == 75) {
                        transitionStep = 4;
                        nextScreen = 8;
                        subMode = 6;
                        progress[2] = 0;
                    } else if (itemId == 76) {
                        transitionStep = 4;
                        nextScreen = 15;
                    } else if (itemId == 80) {
                        transitionStep = 2;
                        confirmPending2 = true;
                        openMenu(39, -1, true);
                    } else if (itemId == 45) {
                        transitionStep = 4;
                        nextScreen = 7;
                    } else if (itemId == 299) {
                        nextScreen = 17;
                        loadStep = 1;
                        requestState(4);
                    } else if (itemId == 297) {
                        requestState(22);
                    }
                }
            }

            // Runs after both the dialog branch and the menu branch.
            handleKeys(true);
        }

        if (phase == 2) {
            // On this frame nothing is drawn. Both flags are set so the next paint rebuilds the
            // back buffer from scratch.
            if (!wasInGame && currentState == 6 && mode == 4 && !fullRedraw) {
                fullRedraw = true;
                needsUpdate = true;
                return;
            }

            // The static layer is rebuilt only while fullRedraw is set and no forced repaint is
            // pending. swapToBackBuffer and restoreScreen bracket the drawing that goes into the
            // buffer.
            if (fullRedraw && !Engine.forceRepaint) {
                swapToBackBuffer();
                drawFrame();
                int width;
                // Outside a dialog, and when Features is enabled, a filled box the size of frame 0
                // of sprites[15] backs text 297 in the top-left corner.
                if (!inGame && Features.isEnabled()) {
                    width = sprites[15].getFrameWidth(sprites[15].getFrame(0, 0));
                    int height = sprites[15].getFrameHeight(sprites[15].getFrame(0, 0));
                    int color = Engine.getColor();
                    Engine.setColor(6910588);
                    Engine.fillRect(Engine.graphics, 0, 0, width, height);
                    Engine.setColor(color);
                    // Palette 0 while pressed, or while held or released over the text, and
                    // palette 3 otherwise. The per-frame pass below repeats this rule, so a press
                    // shows without a full redraw.
                    if (gameState.hoverIndex == mainMenuItems.length + 2) {
                        if (GameFlags.isPressed()) {
                            sprites[4].setPalette(0);
                        } else if (!gameState.isHeld() && !gameState.isReleased()) {
                            sprites[4].setPalette(3);
                        } else {
                            sprites[4].setPalette(0);
                        }
                    } else {
                        sprites[4].setPalette(3);
                    }

                    sprites[4].drawString(Engine.graphics, getText(297), 5, 5, 20);
                    sprites[15].paintFrameFlags(Engine.graphics, 1, 0, 0, 0, 0);
                }

                if (sprites[10] != null && !inGame) {
                    sprites[10].paintFrame(Engine.graphics, 0, 155, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                }

                if (inGame) {
                    infoIndex = 120 - (menuHeight >> 1);
                    // The transition height is reset whenever menuHeight no longer equals
                    // titleWidth plus 24.
                    if (menuHeight != 24 + titleWidth) {
                        setTransitionAbove(titleWidth);
                    }

                    if (confirmPending2) {
                        // The choice argument maps selectDirection -1 to -1, 1 to 0 and anything
                        // else to 1. This pass draws the static frame (false); the per-frame pass
                        // below uses true.
                        drawMessageBox(titleWidth, selectDirection == -1 ? -1 : (selectDirection == 1 ? 0 : 1), false, currentText);
                    }
                } else {
                    drawPanel(315, 57, true, true);
                    width = sprites[9].getFrameWidth(sprites[9].getFrame(26, 0));
                    sprites[9].paintFrameFlags(Engine.graphics, 32, 0, 0, 240, 0);
                    sprites[9].paintFrameFlags(Engine.graphics, 27, 0, 320 - width, 240, 0);
                }

                updateScreen();
                restoreScreen();
                fullRedraw = false;
            }

            // Runs every paint: copies the buffered layer, then draws the parts that follow the
            // cursor and touch state.
            drawBackBuffer();
            if (inGame) {
                drawMessageBox(titleWidth, selectDirection == -1 ? -1 : (selectDirection == 1 ? 0 : 1), true, currentText);
            } else {
                drawButtonRow(315, 57, false);
            }

            // Left soft button uses frame 32 when idle and 33 when pressed, at x 0. The right one
            // uses frames 27 and 28 at 320 minus the width of frame 26. Both are placed at y 240.
            int width = sprites[9].getFrameWidth(sprites[9].getFrame(26, 0));
            if (gameState.hoverIndex == mainMenuItems.length) {
                if (GameFlags.isPressed()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 33, 0, 0, 240, 0);
                } else if (!gameState.isHeld() && !gameState.isReleased()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 32, 0, 0, 240, 0);
                } else {
                    sprites[9].paintFrameFlags(Engine.graphics, 33, 0, 0, 240, 0);
                }
            } else if (gameState.hoverIndex == mainMenuItems.length + 1) {
                if (GameFlags.isPressed()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 28, 0, 320 - width, 240, 0);
                } else if (!gameState.isHeld() && !gameState.isReleased()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 27, 0, 320 - width, 240, 0);
                } else {
                    sprites[9].paintFrameFlags(Engine.graphics, 28, 0, 320 - width, 240, 0);
                }
            }

            if (Features.isEnabled() && !inGame && gameState.hoverIndex == mainMenuItems.length + 2) {
                if (GameFlags.isPressed()) {
                    sprites[4].setPalette(0);
                } else if (!gameState.isHeld() && !gameState.isReleased()) {
                    sprites[4].setPalette(3);
                } else {
                    sprites[4].setPalette(0);
                }

                sprites[4].drawString(Engine.graphics, getText(297), 5, 5, 20);
            }

            if (!inGame) {
                drawOverlay();
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Options screen. Its dialog 96 wipes progress. Items lead to screens 10, 11 and 18, and back
     * returns to 6, or to 8 after a dialog has been opened here.
     */
    private void runOptionsState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(2, keyTable, keyTable.length);
            setMenuState(2, 0, false);
            needsUpdate = true;
            resetTransition(lastScreen);
            fullRedraw = true;
        }

        if (phase == 3) {
            progress[2] = cursorIndex2;
            inSubmenu = false;
        }

        if (phase == 4) {
            selectDirection = 0;
        }

        if (phase == 1) {
            if (backPressed) {
                backPressed = false;
                // Accepting dialog 96 clears progress and the allFlagsSet unlock, saves with
                // writeSaveData(3), and shows text 97. inGame is then set, so phase 2 draws the
                // message instead of the menu.
                if (modeArg == 96 && selectDirection == 1) {
                    resetProgress();
                    allFlagsSet = false;
                    writeSaveData(3);
                    showText(getText(97));
                    inGame = true;
                }

                // Cleared after any dialog answer, so the back key afterwards leads to screen 6.
                inSubmenu = false;
            } else {
                handleInput();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                if (isKeyPressed(49184)) {
                    playSoundOnce(15);
                    if ((levelScores[cursorIndex2] & 268435455) == 93) {
                        transitionStep = 2;
                        confirmPending2 = true;
                        openMenu(96, 0, true);
                        // Dialog 96 marks inSubmenu, so a back press before answering goes to
                        // screen 8 rather than 6.
                        subMode = 8;
                        inSubmenu = true;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 29) {
                        transitionStep = 4;
                        nextScreen = 10;
                        optionMode = 1;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 53) {
                        transitionStep = 4;
                        nextScreen = 11;
                        // subMode 8 makes runSoundState return to screen 8 on both confirm and
                        // back.
                        subMode = 8;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 78) {
                        transitionStep = 4;
                        nextScreen = 18;
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundOnce(14);
                    transitionStep = 4;
                    if (inSubmenu) {
                        nextScreen = 8;
                    } else {
                        nextScreen = 6;
                    }
                }
            }

            handleKeys(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    // With modeArg -1 the screen shows plain text: sprite 2 in palette 1 as the
                    // background, text 220 pixels wide, and a blinking prompt (string 38) drawn
                    // each frame while isBlinkOn is true.
                    if (inGame && modeArg == -1) {
                        sprites[2].setPalette(1);
                        sprites[2].paintFrame(Engine.graphics, 0, 0, 0, 0);
                    }

                    drawFrame();
                    if (inGame) {
                        if (modeArg == -1) {
                            labelWidths = sprites[5].wrapText(currentText, 220, 0);
                            sprites[5].setPalette(0);
                            sprites[5].drawWrapped(Engine.graphics, currentText, labelWidths, 160, 127, 0, 999, 17);
                        } else {
                            if (menuHeight != 24 + titleWidth) {
                                setTransitionAbove(titleWidth);
                            }

                            drawMessageBox(titleWidth, selectDirection == 1 ? 0 : 1, false, currentText);
                        }
                    } else {
                        sprites[5].drawString(Engine.graphics, Engine.loadString(75), 160, 15, 3);
                        drawPanel(315, 57, true, true);
                    }

                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();
                if (inGame) {
                    if (modeArg == -1) {
                        if (isBlinkOn()) {
                            sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 214, 3);
                        }
                    } else {
                        drawMessageBox(titleWidth, selectDirection == -1 ? -1 : (selectDirection == 1 ? 0 : 1), true, currentText);
                    }
                } else {
                    drawButtonRow(315, 57, false);
                }
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Paged display of text 263, with the app's version property substituted in. Seven wrapped
     * lines make a page, and the two direction masks step pages in a loop.
     */
    private static void runPageState(int phase) throws Exception {
        if (phase == 0) {
            setMenuState(2, -1, false);
            currentText = getText(263);
            currentText = Engine.replaceParam(currentText, Engine.midlet.getAppProperty("MIDlet-Version"));
            labelWidths = sprites[4].wrapText(currentText, 315, 0);
            currentPage = 0;
            // Rounds the line count up to whole pages. With labelWidths[0] = 15 lines, 15 % 7 = 1,
            // so pageCount is 15 / 7 + 1 = 3; with 14 lines it is exactly 2.
            pageCount = labelWidths[0] % 7 == 0 ? labelWidths[0] / 7 : (labelWidths[0] / 7) + 1;
            needsUpdate = true;
            fullRedraw = true;
        }

        if (phase == 1) {
            if (isKeyPressed(4112)) {
                fullRedraw = true;
                // Stepping back from page 0 wraps to the last page, and stepping forward from the
                // last wraps to 0.
                currentPage--;
                if (currentPage < 0) {
                    currentPage = pageCount - 1;
                }
            } else if (isKeyPressed(8256)) {
                fullRedraw = true;
                currentPage++;
                if (currentPage >= pageCount) {
                    currentPage = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                // Back leaves at once through requestState(6), with no transition.
                requestState(6);
            }

            handleKeys(true);
            // Kept true on every update so phase 2 repaints every frame.
            needsUpdate = true;
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    fullRedraw = false;
                    swapToBackBuffer();
                    drawFrame();
                    labelWidths = sprites[4].wrapText(currentText, 315, 0);
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    sprites[4].setPalette(0);
                    sprites[4].charSpacing = -1;
                    sprites[4].drawWrapped(Engine.graphics, currentText, labelWidths, 160, 120, currentPage * 7, 7, 3);
                    // The indicator is one-based, so the second of three pages reads 2/3.
                    sprites[5].drawString(Engine.graphics, "" + (currentPage + 1) + "/" + pageCount, 160, 220, 3);
                    // Idle arrow frames 40 and 41 are buffered. The pressed frames 35 and 36 are
                    // drawn over them per frame while key 6 or 4 is down.
                    sprites[9].paintFrame(Engine.graphics, 40, 186, 222, 3);
                    sprites[9].paintFrame(Engine.graphics, 41, 134, 222, 3);
                    restoreScreen();
                }

                drawBackBuffer();
                if (gameState.isKeyDown(6)) {
                    sprites[9].paintFrame(Engine.graphics, 35, 186, 222, 3);
                } else if (gameState.isKeyDown(4)) {
                    sprites[9].paintFrame(Engine.graphics, 36, 134, 222, 3);
                }
            }
        }

        if (phase == 3) {
            // Re-entering the screen starts again on the first page.
            currentPage = 0;
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Same paged text and page stepping as runPageState, with some differences. It creates its own
     * back buffer, draws the background image and fills the whole 320x240 screen, and wraps the
     * text at 300 pixels. Back leaves through a transition to screen 12.
     */
    private static void runSlotState(int phase) throws Exception {
        if (phase == 0) {
            setMenuState(2, -1, false);
            currentText = getText(263);
            currentText = Engine.replaceParam(currentText, Engine.midlet.getAppProperty("MIDlet-Version"));
            labelWidths = sprites[4].wrapText(currentText, 315, 0);
            pageCount = labelWidths[0] % 7 == 0 ? labelWidths[0] / 7 : (labelWidths[0] / 7) + 1;
            currentPage = 0;
            fullRedraw = true;
            createBackBuffer();
            needsUpdate = true;
        }

        if (phase == 1) {
            if (isKeyPressed(4112)) {
                fullRedraw = true;
                currentPage--;
                if (currentPage < 0) {
                    currentPage = pageCount - 1;
                }
            } else if (isKeyPressed(8256)) {
                fullRedraw = true;
                currentPage++;
                if (currentPage >= pageCount) {
                    currentPage = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                transitionStep = 4;
                nextScreen = 12;
            }

            handleKeys(true);
            needsUpdate = true;
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                // The background image is drawn before the buffered layer, on every paint.
                if (Engine.getBackground() != null) {
                    Engine.graphics.drawImage(Engine.getBackground(), 0, 0, 0);
                }

                if (fullRedraw) {
                    swapToBackBuffer();
                    Engine.setColor(10538479);
                    Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                    drawFrame();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    labelWidths = sprites[4].wrapText(currentText, 300, 0);
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    sprites[4].drawWrapped(Engine.graphics, currentText, labelWidths, 160, 120, currentPage * 7, 7, 3);
                    sprites[5].drawString(Engine.graphics, "" + (currentPage + 1) + "/" + pageCount, 160, 220, 3);
                    sprites[9].paintFrame(Engine.graphics, 40, 186, 222, 3);
                    sprites[9].paintFrame(Engine.graphics, 41, 134, 222, 3);
                    fullRedraw = false;
                    restoreScreen();
                }

                drawBackBuffer();
                if (gameState.isKeyDown(6)) {
                    sprites[9].paintFrame(Engine.graphics, 35, 186, 222, 3);
                } else if (gameState.isKeyDown(4)) {
                    sprites[9].paintFrame(Engine.graphics, 36, 134, 222, 3);
                }
            }
        }
    }

    /**
     * Picker for the items in difficultyMenuItems. The chosen index becomes currentStage and is
     * saved. Where it goes next depends on subMode.
     */
    private void runSoundState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(-1, difficultyMenuItems, 5);
            // Item 56 is hidden unless allFlagsSet; the options reset clears that flag.
            if (!allFlagsSet) {
                setItemVisible(56, false);
            }

            // Starts at -1; the index still stands at confirm time is what becomes currentStage.
            cursorIndex2 = -1;
            setMenuState(2, 0, false);
            needsUpdate = true;
            resetTransition(lastScreen);
            fullRedraw = true;
        }

        if (phase == 1) {
            handleInput();
            if (isKeyPressed(3332)) {
                playSoundOnce(16);
            }

            if (isKeyPressed(49184)) {
                // Stores the cursor index, not the item id.
                currentStage = cursorIndex2;
                playSoundOnce(15);
                transitionStep = 4;
                if (subMode == 8) {
                    nextScreen = 8;
                } else {
                    // Outside the options path, transitionStep is cleared because requestState(4)
                    // drives the change. The load of screen 17 starts with subMode set to 11.
                    transitionStep = 0;
                    nextScreen = 17;
                    loadStep = 1;
                    subMode = 11;
                    requestState(4);
                }

                // Saves with writeSaveData(1) on both confirm paths.
                writeSaveData(1);
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                transitionStep = 4;
                nextScreen = subMode;
            }

            handleKeys(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    drawFrame();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(53), 160, 15, 3);
                    drawPanel(315, 57, true, true);
                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();
                drawButtonRow(315, 57, false);
                // Kept true so this screen repaints every frame.
                needsUpdate = true;
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Two-choice picker over confirmSoundIds. In optionMode 1, id 34 turns music on and 35 turns
     * it off. Any confirm or back returns to screen 8, and only confirm saves.
     */
    private void runDifficultyState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(-1, confirmSoundIds, 5);
            // Highlights the current music setting: index 0 if musicLoaded, otherwise 1.
            // optionMode 1 then overrides this with -1.
            cursorIndex2 = musicLoaded ? 0 : 1;
            setMenuState(2, 0, false);
            needsUpdate = true;
            resetTransition(lastScreen);
            switch(optionMode) {
            case 1:
                cursorIndex2 = -1;
                break;
            }
            fullRedraw = true;
        }

        if (phase == 1) {
            handleInput();
            if (isKeyPressed(3332)) {
                playSoundOnce(16);
            }

            if (isKeyPressed(49184)) {
                // Ids are checked after masking. Either id changes nothing unless optionMode is 1,
                // yet the confirm sound, the save and the return still run.
                if ((levelScores[cursorIndex2] & 268435455) == 34) {
                    switch(optionMode) {
                    case 1:
                        musicLoaded = true;
                        playSoundLooped(0, 0);
                        break;
                    }
                } else if ((levelScores[cursorIndex2] & 268435455) == 35) {
                    switch(optionMode) {
                    case 1:
                        cancelSound();
                        musicLoaded = false;
                        break;
                    }
                }
                playSoundOnce(15);
                writeSaveData(1);
                transitionStep = 4;
                nextScreen = 8;
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                transitionStep = 4;
                nextScreen = 8;
            }

            handleKeys(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    drawFrame();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(29), 160, 15, 3);
                    drawPanel(315, 57, true, true);
                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();
                new StringBuffer().append("s_menuSelection=").append(cursorIndex2);

                drawButtonRow(315, 57, false);
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Item ids passed to initMenu for the main menu. Its cursor can also run past the end, to the
     * soft-button indices.
     */
    public static final int[] mainMenuItems = {299, 102, 69, 45, 75};
    public static final int[] optionsMenuItems = {103, 104, 29, 76, 67, 80};
    public static final int[] confirmSoundIds = {34, 35};
    public static final int[] difficultyMenuItems = {54, 55, 56};
    public static final int[] keyTable;
    public static final int[] cheatSequenceA;
    /**
     * Its length bounds cameraY when item 102 picks a level.
     */
    public static final int[] cheatTable;

    /**
     * Clears the running level. With keepSave, or when there is no save data, entities and player
     * bounds are rebuilt from entityData and timers are reset. Otherwise the saved level is
     * reloaded and the player restored, and playTimes[2] is incremented.
     */
    private static void resetSession(boolean keepSave) {
        flushBlocks();
        lifeCount = 0;
        clearSprites();
        setPaused(false);
        // The current cutscene is released before the reference is dropped.
        if (currentScreen != null) {
            currentScreen.release();
        }

        currentScreen = null;
        if (keepSave || !hasSaveData()) {
            int i;
            // Empties all 50 pool slots and zeroes the entity count before the animation data is
            // reloaded.
            for (i = 0; i < 50; ++i) {
                Entity.pool[i] = null;
                Entity.count = 0;
            }

            resetSaveBuffer();
            loadAnimData(entityData);
            sortSprites(0);
            // Bounds start at the origin, and their size is taken from hitBoxes[2] and [3];
            // viewport 0 is applied after.
            if (player != null) {
                Player.bounds[0] = 0;
                Player.bounds[1] = 0;
                Player.bounds[2] = hitBoxes[2];
                Player.bounds[3] = hitBoxes[3];
                applyViewport(0);
            }
        } else {
            // This path needs a non-null player, since restore is called without a check.
            loadLevelData();
            player.restore();
        }

        if (keepSave) {
            resetTimers();
        } else {
            playTimes[2]++;
        }

        clearMessage();
    }

    /**
     * Menu of optionsMenuItems. Dialogs 105, 39 and 41 guard leaving to screen 6, quitting and
     * restarting with a reset session. Phase 3 hands control back by setting drawMainMenu,
     * resuming the dialog and flagging an active cutscene to close.
     */
    private void runTitleState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(3, optionsMenuItems, optionsMenuItems.length);
            needsUpdate = true;
            exitRequested = false;
            // Coming from mode 17, the scroll offset and cursor restart at zero.
            if (mode == 17) {
                lastOffsetY = 0;
                cursorIndex2 = 0;
            }

            resetTransition(lastScreen);
            // Sound keeps playing only when the previous mode was 14.
            if (mode != 14) {
                cancelSound();
            }

            fullRedraw = true;
        }

        // Leaving stores the cursor in progress[3], resets the sprite loader and sets
        // drawMainMenu. Any open dialog is set to wait for input, and an active cutscene is marked
        // for closing.
        if (phase == 3) {
            progress[3] = cursorIndex2;
            resetSpriteLoader();
            drawMainMenu = true;
            if (dialog != null) {
                dialog.waitingInput = true;
            }

            inSubmenu = false;
            if (currentScreen != null && currentScreen.active) {
                closeMenuPending = true;
            }

            cutsceneActive = false;
        }

        if (phase == 4) {
            selectDirection = 0;
        }

        if (phase == 1) {
            if (backPressed) {
                backPressed = false;
                // Accepting dialog 105 sets exitRequested, which stops all painting below, and
                // loads screen 6 through state 4 with loadStep 2.
                if (modeArg == 105 && selectDirection == 1) {
                    exitRequested = true;
                    loadStep = 2;
                    nextScreen = 6;
                    requestState(4);
                    return;
                }

                if (modeArg == 39 && selectDirection == 1) {
                    stopMusic();
                    GloftSAN2.instance.destroyApp(true);
                    return;
                }

                // Accepting dialog 41 marks the level as won, resets the session keeping the save,
                // and jumps straight to screen 17.
                if (modeArg == 41 && selectDirection == 1) {
                    levelWon = true;
                    resetSession(true);
                    nextScreen = 17;
                    requestState(nextScreen);
                    return;
                }
            } else {
                handleInput();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                if (isKeyPressed(49184)) {
                    playSoundOnce(15);
                    // Ids 104, 67 and 80 open confirm dialogs and set inSubmenu. The others leave
                    // directly for screen 17, 14 (in optionMode 1) or 16.
                    if ((levelScores[cursorIndex2] & 268435455) == 103) {
                        transitionStep = 4;
                        nextScreen = 17;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 104) {
                        inSubmenu = true;
                        transitionStep = 2;
                        confirmPending2 = true;
                        openMenu(41, 0, true);
                    } else if ((levelScores[cursorIndex2] & 268435455) == 29) {
                        transitionStep = 4;
                        nextScreen = 14;
                        optionMode = 1;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 76) {
                        transitionStep = 4;
                        nextScreen = 16;
                    } else if ((levelScores[cursorIndex2] & 268435455) == 67) {
                        inSubmenu = true;
                        transitionStep = 2;
                        confirmPending2 = true;
                        openMenu(105, 0, true);
                    } else if ((levelScores[cursorIndex2] & 268435455) == 80) {
                        inSubmenu = true;
                        transitionStep = 2;
                        confirmPending2 = true;
                        openMenu(39, 0, true);
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundOnce(14);
                    transitionStep = 4;
                    // Back goes to screen 12 once a dialog has been opened here, otherwise to 17.
                    if (inSubmenu) {
                        nextScreen = 12;
                    } else {
                        nextScreen = 17;
                    }
                }

                handleKeys(true);
            }
        }

        if (phase == 2) {
            // Coming from mode 17 into state 12 with a retry pending, the first paint only clears
            // the screen to black and returns. Drawing starts on the second paint, where the
            // counter and the flag are reset.
            if (mode == 17 && currentState == 12 && retryRequested) {
                ++exitHoldCount;
                if (exitHoldCount <= 1) {
                    Engine.setColor(0);
                    Engine.setClip(0, 0, 320, 240);
                    Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                    return;
                }
            }

            retryRequested = false;
            exitHoldCount = 0;
            // Set just before the test, so the paint below runs on every frame.
            needsUpdate = true;
            if (needsUpdate || Engine.forceRepaint) {
                // After dialog 105 is accepted nothing is drawn, so the screen keeps its last
                // image until the state changes.
                if (exitRequested) {
                    return;
                }

                if (fullRedraw) {
                    swapToSpriteBuffer();
                    // This screen buffers into the sprite buffer over a gradient fill, not into
                    // the back buffer the other screens use.
                    Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
                    if (inGame) {
                        if (menuHeight != 24 + titleWidth) {
                            setTransitionAbove(titleWidth);
                        }

                        drawMessageBox(titleWidth, selectDirection == -1 ? -1 : (selectDirection == 1 ? 0 : 1), false, currentText);
                    } else if (frameCounterB == -1) {
                        drawPanel(315, 25, true, true);
                    }

                    restoreScreenAfterSprite();
                    fullRedraw = false;
                }

                drawSpriteBuffer();
                if (inGame) {
                    drawMessageBox(titleWidth, selectDirection == -1 ? -1 : (selectDirection == 1 ? 0 : 1), true, currentText);
                } else {
                    drawButtonRow(315, 25, false);
                }

                needsUpdate = true;
            }
        }
    }

    static Player player;
    public static Entity mainEntity;
    public static Dialog dialog;
    public static Entity focusEntity;
    public static boolean cutsceneActive;
    public static int frameCounterB;
    public static int loadStep;
    public static int nextScreen;
    public static boolean resumeFlag = false;
    public static int lastOffsetY;
    public static int lastScreen;
    public static int optionMode;
    public static boolean inGame;
    /**
     * When true, phase 1 treats the frame as a dialog answer instead of menu input, and clears it.
     */
    public static boolean backPressed;
    /**
     * Id of the dialog last opened with openMenu, compared by the answer handlers.
     */
    public static int modeArg;
    /**
     * The dialog choice: 1 is the accepting answer in every handler, and phase 4 resets it to 0.
     */
    public static int selectDirection;
    public static int titleWidth;

    static boolean confirmPending2;

    public static int animFrame;
    static boolean retryRequested;
    /**
     * Counts paints during the black-frame delay in runTitleState, and is reset once drawing
     * resumes.
     */
    static int exitHoldCount;
    static boolean levelWon;
    static int errorCount;
    public static int cheatProgressA;
    public static int infoIndex;

    /**
     * Chooses between entries 102 and 299 on the main menu, and whether item 69 asks before
     * starting a new game.
     */
    public static boolean hasSaves;
    static boolean wasInGame;
    /**
     * Records that a dialog was opened from the current screen, which changes where the back key
     * leads.
     */
    public static boolean inSubmenu;
    public static int currentPage;
    public static int pageCount;
    public static boolean exitRequested;
    public static int levelCount;
    public static int menuHeight;
    public static int hintGroup;
    static int currentMode;
    static int modeMain;
    /**
     * Clamped to the last cheatTable index and used as the starting level.
     */
    static int cameraY;
    public static Image[] images;
    public static Sprite[] sprites;
    public static String currentText;
    public static short[] labelWidths;
    /**
     * Gates painting in phase 2 on most screens; several screens set it again every frame to keep
     * repainting.
     */
    public static boolean needsUpdate;
    /**
     * Forces the static layer to be rebuilt on the next paint, and is cleared once that is done.
     */
    public static boolean fullRedraw;
    public static int currentLevel;
    public static int currentStage;
    public static boolean allFlagsSet;
    public static int[] hitBoxes;
    private static byte[] entityData;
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
    static int effectTimer;
    public static Cutscene currentScreen;
    public static int bestCombo;
    public static boolean drawMainMenu;
    public static int levelLimit;
    static int[] playTimes;
    public static int hudOffset;
    public static boolean musicLoaded;
    static int comboTimer;

    public static GameFlags gameState;
    public static boolean closeMenuPending;

    public static int clipH;
}
