/**
 * Shows dialogue lines either as a speech bubble above an Actor (target set) or as a screen box
 * (target null). A screen box can own a child that shows the lines placed at the other
 * screen position.
 */
final class Dialogue {
    /**
     * When non-null, the instance is a speech bubble that follows this actor. When null, it is a
     * screen box with sprites, a name box and key-driven paging.
     */
    private Actor target = null;
    private TextRenderer textRenderer = null;
    /**
     * Second screen box for lines at the other position. Only a main screen box creates one,
     * during update, and it is dropped when the main box closes.
     */
    private Dialogue child = null;
    /**
     * Frames each page stays up before advancing. Zero means the page waits for a key press
     * instead.
     */
    private int duration = 0;
    private int elapsed = 0;
    /**
     * Index of the first wrapped line on the current page. It steps by 2 in a bubble and by 3 in a
     * screen box.
     */
    private int firstLine = 0;
    private boolean running = false;
    /**
     * In bubble mode this gates update until draw has run. A screen box sets it to 18 on each
     * draw, so its lower-position offsets of the form 18 - slideY come to 0.
     */
    private int slideY = 0;
    private int lastIndex;
    private int furthestIndex;
    private int index;
    private boolean fromResource = false;
    /**
     * Result of TextRenderer.wrap, where element 0 is the wrapped line count that the paging
     * checks read.
     */
    private short[] wrappedLines = null;
    boolean initialized = false;
    /**
     * Set from the line header by currentText: 0 for the top position, 143 for any other position.
     */
    private int yShift;
    private boolean showing = true;
    /**
     * Set by deferTo. The next update then restarts the box at resumeIndex instead of closing it.
     */
    private boolean resumePending = false;
    private int resumeIndex;
    /**
     * These sprites are static, so every start of a screen box replaces them. This includes the
     * start of a child, which also replaces the sprites its parent draws.
     */
    static AnimatedSprite nameSprite = null;
    static AnimatedSprite nextSprite = null;
    static AnimatedSprite portraitSprite = null;
    /**
     * Static and shared, so it is recomputed by each bubble start and read by every bubble's draw
     * and update.
     */
    static int bubbleWidth = 220;
    static int screenBaseY = 37;

    /**
     * Prepares an instance for lines startIndex through lastIndex. Bubble mode sizes the bubble
     * from the first line. Screen-box mode builds the sprites, plays a sound and may notify the
     * listener.
     */
    final void start(Actor target, TextRenderer textRenderer, boolean fromResource, int startIndex, int lastIndex, int duration) {
        reset();
        child = null;
        this.target = target;
        this.textRenderer = textRenderer;
        this.fromResource = fromResource;
        this.furthestIndex = startIndex;
        index = startIndex;
        this.lastIndex = lastIndex;
        // Any negative duration is stored as 0, which selects key-driven paging.
        if (duration <= 0) {
            this.duration = 0;
        } else {
            this.duration = duration;
        }
        elapsed = 0;
        firstLine = 0;
        running = true;
        slideY = -72;
        showing = true;
        if (this.target != null) {
            String text = currentText();
            this.textRenderer.measure(text);
            // Bubble width is the measured text width plus 72, capped at 220. For example, text
            // 100 wide gives 172, and text 200 wide gives 272, which is capped to 220.
            bubbleWidth = TextRenderer.measuredWidth() + 72;
            if (bubbleWidth > 220) {
                bubbleWidth = 220;
            }
            // Leaves 36 on each side, so a 220 bubble wraps at 148.
            wrappedLines = this.textRenderer.wrap(text, bubbleWidth - 36 - 36, 0);
            // A bubble never waits for keys: duration 0 becomes 30 frames per page.
            if (this.duration == 0) {
                this.duration = 30;
            }
            slideY = 0;
        } else {
            yShift = 0;
            resumePending = false;
            nameSprite = null;
            nameSprite = new AnimatedSprite(Game.spriteSheets[10], 0, 0);
            nameSprite.setAnimation(18, -1);
            nextSprite = null;
            nextSprite = new AnimatedSprite(Game.spriteSheets[8], 0, 0);
            nextSprite.setAnimation(5, -1);
            portraitSprite = null;
            portraitSprite = new AnimatedSprite(Game.spriteSheets[8], 0, 0);
            portraitSprite.setAnimation(0, -1);
            // The sprites are built before currentText runs, so the header's portrait animation is
            // applied to the new portraitSprite rather than lost.
            wrappedLines = this.textRenderer.wrap(currentText(), 222, 0);
            showing = true;
            // Only key-driven boxes send an open notice. The matching close notices in update use
            // the same duration == 0 test.
            if (this.duration == 0 && Game.dialogueListener != null) {
                Game.dialogueListener.onDialogueOpen();
            }
            Game.playSound(38);
        }
        initialized = true;
    }

    /**
     * Clears initialized, so draw and update return early until the next start.
     */
    final void reset() {
        target = null;
        textRenderer = null;
        wrappedLines = null;
        initialized = false;
        Hud.dialogueShown = true;
        Game.dialogueShown = true;
    }

    /**
     * Drops the shared sprites and clears the dialogue-shown flags on Hud and Game.
     */
    static void clearSprites() {
        nameSprite = null;
        nextSprite = null;
        portraitSprite = null;
        Hud.dialogueShown = false;
        Game.dialogueShown = false;
    }

    // Lines starting with '#' carry a position flag (char 1) and a speaker id (char 2) before the text.
    private String currentText() {
        // Besides returning text, this sets yShift and the portraitSprite animation from the line
        // header. Any call to it updates those fields.
        if (fromResource) {
            // Resource text is returned without header parsing, so yShift and the portrait
            // animation keep their previous values.
            return Game.getText(index);
        }
        if (Game.dialogueLines[index].startsWith("#")) {
            if (Game.dialogueLines[index].charAt(1) == '0') {
                yShift = 0;
            } else {
                yShift = 143;
            }
            if (portraitSprite != null) {
                switch (Game.dialogueLines[index].charAt(2)) {
                    case '0':
                        // Speaker '0' gets one of two portrait animations, chosen by a game state
                        // flag.
                        if (Game.state.flags[16] == 2) {
                            portraitSprite.setAnimation(10, -1);
                            break;
                        }
                        portraitSprite.setAnimation(0, -1);
                        break;
                    case '1':
                        portraitSprite.setAnimation(1, -1);
                        break;
                    case '2':
                        portraitSprite.setAnimation(6, -1);
                        break;
                    case '3':
                    case '8':
                        portraitSprite.setAnimation(2, -1);
                        break;
                    case '4':
                        portraitSprite.setAnimation(7, -1);
                        break;
                    case '5':
                        portraitSprite.setAnimation(3, -1);
                        break;
                    case '6':
                        portraitSprite.setAnimation(8, -1);
                        break;
                    case '7':
                        portraitSprite.setAnimation(6, -1);
                        break;
                    default:
                        portraitSprite.setAnimation(4, -1);
                        break;
                }
            }
            // Strips the three header characters, '#', position and speaker.
            return Game.dialogueLines[index].substring(3);
        }
        return Game.dialogueLines[index];
    }

    /**
     * True for key-driven dialogue, that is, duration 0 after start clamps negatives.
     */
    final boolean hasNoDelay() {
        if (duration <= 0) {
            return true;
        }
        return false;
    }

    private boolean isChild() {
        // True only for the child owned by Game.dialogue.
        if (this == Game.dialogue.child) {
            return true;
        }
        return false;
    }

    private void deferTo(int nextIndex) {
        // Stopping with resumePending set makes the next update restart at resumeIndex instead of
        // closing.
        running = false;
        resumePending = true;
        this.resumeIndex = nextIndex;
    }

    /**
     * Unlike deferTo, this leaves nothing to resume. On the next update a main screen box closes,
     * while a child only clears input.
     */
    private void stop() {
        running = false;
        resumePending = false;
    }

    final void draw() {
        // Copied before the initialized check, so screenBaseY stays current even while no dialogue
        // is active.
        screenBaseY = Game.dialogueY;
        if (!initialized) {
            return;
        }
        // The child is painted first, so the main box draws over it.
        if (child != null) {
            child.draw();
        }
        if (target != null) {
            int bubbleX;
            // Centers the bubble on the target and clamps it to a 400-wide area. With width 220, x
            // 50 gives -60, clamped to 0. x 350 gives 240, and since 240 + 220 > 400, it is moved
            // to 180.
            if ((bubbleX = -bubbleWidth / 2 + target.x) < 0) {
                bubbleX = 0;
            } else if (bubbleX + bubbleWidth > 400) {
                bubbleX = 400 - bubbleWidth;
            }
            // Takes the larger of 95 above the target and 35 above a height taken from the
            // target's bounds, shifted right by 8.
            int bubbleY = Gfx.max(-95 + target.y, (target.bounds[1] - target.bounds[3] >> 8) + target.y - 35);
            // Setting 220 here lets update proceed. start leaves slideY at 0, and update returns
            // while slideY is below bubbleWidth, which is never above 220. So a bubble does not
            // advance until it has been drawn once.
            slideY = 220;
            // A bubble that finished its last page resets here on its next draw, so it disappears.
            if (!running) {
                reset();
                return;
            }
            Gfx.setColor(-1);
            Gfx.fillRoundRect(bubbleX, bubbleY, bubbleWidth, 35, 20, 15);
            Gfx.setColor(0);
            Gfx.drawRoundRect(bubbleX, bubbleY, bubbleWidth, 35, 20, 15);
            // The same prefixed string is used for wrapping and drawing, so wrappedLines matches the
            // drawn text.
            wrappedLines = textRenderer.wrap(new StringBuffer().append("\\1").append(currentText()).toString(), bubbleWidth - 10 - 10, 0);
            textRenderer.setFont(0);
            textRenderer.drawWrapped(Gfx.graphics, new StringBuffer().append("\\1").append(currentText()).toString(), wrappedLines, bubbleX + bubbleWidth / 2, bubbleY + 17, firstLine, 2, 3);
        } else {
            slideY = 18;
            // Rewrapped on every draw with the same "\\0" prefix used by drawWrapped below,
            // keeping the line count used by paging in step with the drawn text.
            wrappedLines = textRenderer.wrap(new StringBuffer().append("\\0").append(currentText()).toString(), 222, 0);
            if (yShift == 0) {
                nameSprite.setPosition(200, slideY + 27 + screenBaseY);
                portraitSprite.setPosition(56, slideY - 7 + screenBaseY);
            } else {
                nameSprite.setPosition(200, 18 - slideY + 27 + yShift);
                portraitSprite.setPosition(56, 18 - slideY - 7 + yShift);
            }
            nameSprite.paint();
            // A hidden box shows its portrait stopped on frame 0.
            if (!showing) {
                portraitSprite.setFrame(0);
            }
            portraitSprite.paint();
            Gfx.setAlphaColor(-2130706433);
            textRenderer.setFont(0);
            Gfx.graphics.setColor(16777215);
            // The name text id comes from the speaker digit. For example, speaker '3' gives 51 -
            // 48 + 291 = 294.
            String name = Game.getText(Game.dialogueLines[index].charAt(2) - 48 + 291);
            // Measured before switching to font 1, so the name box width below comes from this
            // measurement.
            textRenderer.measure(name);
            textRenderer.setFont(1);
            if (showing) {
                if (yShift == 0) {
                    Gfx.fillNameBox(Gfx.graphics, 117, slideY + screenBaseY + 6 - TextRenderer.lineHeight() + 4, TextRenderer.measuredWidth(), TextRenderer.lineHeight() - 4);
                    textRenderer.drawString(Gfx.graphics, name, 117, slideY + 6 + screenBaseY + 2, 36);
                } else {
                    Gfx.fillNameBox(Gfx.graphics, 117, 18 - slideY + 6 + yShift - TextRenderer.lineHeight() + 4, TextRenderer.measuredWidth(), TextRenderer.lineHeight() - 4);
                    textRenderer.drawString(Gfx.graphics, name, 117, 18 - slideY + 6 + yShift + 2, 36);
                }
                if (slideY < 18) {
                    return;
                }
                textRenderer.setFont(0);
                if (yShift == 0) {
                    textRenderer.drawWrapped(Gfx.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), wrappedLines, 126, 39 + screenBaseY + 10, firstLine, 3, 6);
                } else {
                    textRenderer.drawWrapped(Gfx.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), wrappedLines, 126, 39 + yShift, firstLine, 3, 6);
                }
            }
            // The next-page prompt appears only when the page waits for a key and the box is
            // visible.
            if (duration <= 0 && showing) {
                if (yShift == 0) {
                    nextSprite.setPosition(341, 14 + screenBaseY);
                } else {
                    nextSprite.setPosition(341, 14 + yShift - slideY);
                }
                nextSprite.paint();
            }
            // A hidden box is dimmed with a full-width translucent overlay at its own position.
            if (!showing) {
                Gfx.setAlphaColor(-1610612736);
                if (yShift == 0) {
                    Gfx.fillAlphaRect(Gfx.graphics, 0, screenBaseY, 400, 82);
                } else {
                    Gfx.fillAlphaRect(Gfx.graphics, 0, yShift - 10, 400, 82);
                }
            }
        }
        textRenderer.setFont(0);
    }

    final void update() {
        if (!initialized) {
            return;
        }
        // In this game mode the dialogue is skipped instead of advanced.
        if (Game.state.mode == 19) {
            Game.skipDialogue();
            return;
        }
        // The child advances first, so changes it makes to this box's showing, index or resume
        // state apply within the same frame.
        if (child != null) {
            child.update();
        }
        if (!showing && !resumePending) {
            // A hidden box waits while its child is shown. It becomes visible again once the
            // child hides.
            if (child != null && !child.showing) {
                showing = true;
            } else if (running) {
                return;
            }
        }
        if (target != null) {
            // Once a bubble stops, slideY stays positive, so update does nothing more and the
            // bubble is removed by draw calling reset.
            if (running && slideY < bubbleWidth || !running && slideY > 0) {
                return;
            }
            // elapsed never exceeds duration.
            if (++elapsed > duration) {
                elapsed = duration;
            }
            if (elapsed == duration) {
                // wrappedLines[0] is the number of wrapped lines. A bubble pages 2 lines at a time,
                // and the screen box pages 3.
                if (firstLine + 2 < wrappedLines[0]) {
                    // With 5 wrapped lines, firstLine goes 0, 2, 4. Then 4 + 2 < 5 fails and the
                    // next dialogue line is taken.
                    firstLine += 2;
                    elapsed = 0;
                    return;
                }
                // Moves to the next line and rewraps at the same width start used, so the bubble
                // width is not recomputed.
                if (index < lastIndex) {
                    index++;
                    firstLine = 0;
                    elapsed = 0;
                    wrappedLines = textRenderer.wrap(currentText(), bubbleWidth - 36 - 36, 0);
                    return;
                }
                // The last page of the last line has timed out. draw then resets the bubble.
                running = false;
                return;
            }
        } else {
            nameSprite.update(Gfx.frameTime);
            portraitSprite.update(Gfx.frameTime);
            nextSprite.update(Gfx.frameTime);
            if (!running) {
                // Resumes at the deferred line. slideY is zeroed here, and draw sets it back to
                // 18.
                if (resumePending) {
                    slideY = 0;
                    running = true;
                    resumePending = false;
                    index = resumeIndex;
                    firstLine = 0;
                    elapsed = 0;
                } else if (!isChild()) {
                    reset();
                    if (child != null) {
                        child.reset();
                        // The child's start sent an open notice of its own.
                        if (duration == 0 && Game.dialogueListener != null) {
                            Game.dialogueListener.onDialogueClose();
                        }
                    }
                    child = null;
                    if (duration == 0 && Game.dialogueListener != null) {
                        Game.dialogueListener.onDialogueClose();
                    }
                }
                // Held keys and the last key are cleared, so the press that ended or paused the
                // dialogue is not acted on again.
                Game.confirmHeld = false;
                Game.cancelHeld = false;
                Game.lastKey = -1;
                return;
            }
            // For key-driven boxes, elapsed stays at duration 0, so only the key test below
            // advances a page.
            if (++elapsed > duration) {
                elapsed = duration;
            }
            if (duration > 0 && elapsed == duration || duration <= 0 && Game.isKeyPressed(16416)) {
                Game.playSound(21);
                // With 7 wrapped lines, firstLine goes 0, 3, 6. Then 6 + 3 < 7 fails, so the next
                // dialogue line is consumed.
                if (firstLine + 3 < wrappedLines[0]) {
                    firstLine += 3;
                    elapsed = 0;
                    return;
                }
                // furthestIndex is the furthest line consumed by either box. It first catches up to
                // index, then takes the next line.
                if (index < lastIndex && furthestIndex < lastIndex) {
                    if (furthestIndex < index) {
                        furthestIndex = index;
                    }
                    furthestIndex++;
                    if (isChild()) {
                        // Lines at the lower position stay in the child. Any other line
                        // hands control back to Game.dialogue.
                        if (Game.dialogueLines[furthestIndex].startsWith("#") && Game.dialogueLines[furthestIndex].charAt(1) != '0') {
                            index++;
                            firstLine = 0;
                            elapsed = 0;
                            wrappedLines = textRenderer.wrap(currentText(), 222, 0);
                            return;
                        }
                        showing = false;
                        Game.dialogue.showing = true;
                        // The child compares the new line's speaker with the main box's current
                        // line to choose between a reopen and a plain jump.
                        if (Game.dialogueLines[furthestIndex].charAt(2) != Game.dialogueLines[Game.dialogue.index].charAt(2)) {
                            // A speaker change reopens the main box at the new line. Otherwise the
                            // main box moves its index, back to the line's first page.
                            Game.dialogue.deferTo(furthestIndex);
                            return;
                        }
                        // Same speaker: the main box jumps straight to the line without the
                        // restart that deferTo causes.
                        Game.dialogue.index = furthestIndex;
                        Game.dialogue.firstLine = 0;
                        Game.dialogue.elapsed = 0;
                        return;
                    }
                    // A header line decides which box shows the line. Lines without a header
                    // simply advance below.
                    if (Game.dialogueLines[furthestIndex].startsWith("#")) {
                        if (Game.dialogueLines[furthestIndex].charAt(1) != '0') {
                            // The child is created lazily with this box's font and settings,
                            // starting at the new line.
                            if (child == null) {
                                child = new Dialogue();
                                // This start also replaces the shared static sprites and, for
                                // key-driven dialogue, sends its own open notice.
                                child.start(null, textRenderer, fromResource, furthestIndex, lastIndex, duration);
                            } else {
                                child.showing = true;
                                // Speaker change compared with the previous line: the visible
                                // child restarts at the line on its next update.
                                if (Game.dialogueLines[furthestIndex].charAt(2) != Game.dialogueLines[furthestIndex - 1].charAt(2)) {
                                    child.deferTo(furthestIndex);
                                    return;
                                }
                                child.index = furthestIndex;
                            }
                            // The main box hides while the child shows the line. Its own
                            // hidden-box check then holds it until the child hides.
                            showing = false;
                            return;
                        }
                        if (child != null) {
                            // A line at the top position brings the main box back in front of the
                            // child.
                            showing = true;
                            child.showing = false;
                        }
                        // A new speaker at the top position restarts the main box at the line on
                        // the next update, rather than advancing in place.
                        if (Game.dialogueLines[furthestIndex].charAt(2) != Game.dialogueLines[furthestIndex - 1].charAt(2)) {
                            showing = true;
                            deferTo(furthestIndex);
                            return;
                        }
                    }
                    // Same speaker, or no header: step to the next line and rewrap it at the
                    // screen-box width.
                    index++;
                    firstLine = 0;
                    elapsed = 0;
                    wrappedLines = textRenderer.wrap(currentText(), 222, 0);
                    return;
                }
                // A child reaching the end stops both boxes. The main box, with nothing to resume,
                // then closes on its next update.
                if (isChild()) {
                    stop();
                    Game.dialogue.stop();
                    return;
                }
                // The main box reaching the end stops itself and any child. The close happens on
                // the next update.
                stop();
                if (child != null) {
                    child.stop();
                }
            }
        }
    }
}
