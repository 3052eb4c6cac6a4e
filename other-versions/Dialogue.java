/**
 * Shows dialogue lines either as a speech bubble above an Actor (target set) or as a screen box
 * (target null). A screen box can own a subDialogue that shows the lines placed at the other
 * screen position.
 */
final class Dialogue {
    private Actor target = null;
    private TextRenderer font = null;
    private Dialogue subDialogue = null;
    private int pauseTicks = 0;
    private int tickCount = 0;
    private int charOffset = 0;
    private boolean running = false;
    private int yOffset = 0;
    private int lastIndex;
    private int lookIndex;
    private int index;
    private boolean plainText = false;
    private short[] charWidths = null;
    boolean initialized = false;
    private int yShift;
    private boolean textVisible = true;
    private boolean jumpPending = false;
    private int jumpTarget;
    static AnimatedSprite promptIcon = null;
    static AnimatedSprite nextIcon = null;
    static AnimatedSprite skipIcon = null;
    static int bubbleWidth = 220;
    static int screenBaseY = 37;

    final void start(Actor target, TextRenderer font, boolean plainText, int lookIndex, int lastIndex, int pauseTicks) {
        reset();
        subDialogue = null;
        this.target = target;
        this.font = font;
        this.plainText = plainText;
        this.lookIndex = lookIndex;
        index = lookIndex;
        this.lastIndex = lastIndex;
        // Negative pause values are stored as 0. A pause of 0 means the screen box advances only
        // on a key press.
        if (pauseTicks <= 0) {
            this.pauseTicks = 0;
        } else {
            this.pauseTicks = pauseTicks;
        }
        tickCount = 0;
        charOffset = 0;
        running = true;
        yOffset = -72;
        textVisible = true;
        if (this.target != null) {
            String text = currentText();
            this.font.measure(text);
            // The bubble is the measured text width plus 72, capped at 220. For example, a width
            // of 100 gives 172, and a width of 180 gives 252, which is capped to 220.
            bubbleWidth = TextRenderer.measuredWidth() + 72;
            if (index == 0) {
                bubbleWidth += 0;
            }
            if (index == 32 || index == 33) {
                bubbleWidth += 0;
            }
            if (bubbleWidth > 220) {
                bubbleWidth = 220;
            }
            // Text wraps to the bubble width less 72, so a 220 bubble wraps at 148.
            charWidths = this.font.wrap(text, bubbleWidth - 36 - 36, 0);
            // A bubble given no pause gets 30 ticks, so a bubble always advances on a timer and
            // never waits for a key.
            if (this.pauseTicks == 0) {
                this.pauseTicks = 30;
            }
            yOffset = 0;
        } else {
            yShift = 0;
            jumpPending = false;
            promptIcon = null;
            // The icons are static and shared by every instance. They are rebuilt on each
            // screen-box start and must exist before draw or update run on that path.
            promptIcon = new AnimatedSprite(Game.spriteSheets[10], 0, 0);
            promptIcon.setAnimation(18, -1);
            nextIcon = null;
            nextIcon = new AnimatedSprite(Game.spriteSheets[8], 0, 0);
            nextIcon.setAnimation(5, -1);
            skipIcon = null;
            skipIcon = new AnimatedSprite(Game.spriteSheets[8], 0, 0);
            skipIcon.setAnimation(0, -1);
            charWidths = this.font.wrap(currentText(), 222, 0);
            textVisible = true;
            // The open notice is sent only for key-driven boxes. It pairs with the close notice in
            // update, which checks the same condition.
            if (this.pauseTicks == 0 && Game.dialogueListener != null) {
                Game.dialogueListener.onDialogueOpen();
            }
            Game.playSound(38);
        }
        initialized = true;
    }

    final void reset() {
        target = null;
        font = null;
        charWidths = null;
        initialized = false;
        Hud.dialogueShown = true;
        Game.dialogueShown = true;
    }

    static void releaseResources() {
        promptIcon = null;
        nextIcon = null;
        skipIcon = null;
        Hud.dialogueShown = false;
        Game.dialogueShown = false;
    }

    // Lines starting with '#' carry a position flag (char 1) and a speaker id (char 2) before the text.
    private String currentText() {
        // Besides returning text, this sets yShift and the skipIcon animation from the line
        // header. Any call to it updates those fields.
        if (plainText) {
            return Game.getText(index);
        }
        if (Game.dialogueLines[index].startsWith("#")) {
            if (Game.dialogueLines[index].charAt(1) == '0') {
                yShift = 0;
            } else {
                yShift = 143;
            }
            if (skipIcon != null) {
                switch (Game.dialogueLines[index].charAt(2)) {
                    case '0':
                        // Speaker '0' uses a different animation when flags[16] is 2.
                        if (Game.state.flags[16] == 2) {
                            skipIcon.setAnimation(10, -1);
                            break;
                        }
                        skipIcon.setAnimation(0, -1);
                        break;
                    case '1':
                        skipIcon.setAnimation(1, -1);
                        break;
                    case '2':
                        skipIcon.setAnimation(6, -1);
                        break;
                    case '3':
                    case '8':
                        skipIcon.setAnimation(2, -1);
                        break;
                    case '4':
                        skipIcon.setAnimation(7, -1);
                        break;
                    case '5':
                        skipIcon.setAnimation(3, -1);
                        break;
                    case '6':
                        skipIcon.setAnimation(8, -1);
                        break;
                    case '7':
                        skipIcon.setAnimation(6, -1);
                        break;
                    default:
                        skipIcon.setAnimation(4, -1);
                        break;
                }
            }
            // Drops the three-character header.
            return Game.dialogueLines[index].substring(3);
        }
        return Game.dialogueLines[index];
    }

    final boolean isInstant() {
        if (pauseTicks <= 0) {
            return true;
        }
        return false;
    }

    private boolean isMainDialogue() {
        // True only for the subDialogue owned by Game.dialogue.
        if (this == Game.dialogue.subDialogue) {
            return true;
        }
        return false;
    }

    private void jumpTo(int jumpTarget) {
        // Stopping with jumpPending set makes the next update restart at jumpTarget instead of
        // closing.
        running = false;
        jumpPending = true;
        this.jumpTarget = jumpTarget;
    }

    private void stop() {
        running = false;
        jumpPending = false;
    }

    final void draw() {
        screenBaseY = Game.dialogueY;
        if (!initialized) {
            return;
        }
        if (subDialogue != null) {
            subDialogue.draw();
        }
        if (target != null) {
            int bubbleX;
            // Keeps the bubble inside the 400-pixel width. With target.x at 50 and width 220, the
            // left edge of -60 becomes 0.
            if ((bubbleX = -bubbleWidth / 2 + target.x) < 0) {
                bubbleX = 0;
            } else if (bubbleX + bubbleWidth > 400) {
                bubbleX = 400 - bubbleWidth;
            }
            // The subtraction happens before the >> 8. The bubble sits at whichever of these two
            // candidate positions is lower on screen.
            int bubbleY = Gfx.max(-95 + target.y, (target.bounds[1] - target.bounds[3] >> 8) + target.y - 35);
            // Setting 220 here lets update proceed. start leaves yOffset at 0, and update returns
            // while yOffset is below bubbleWidth, which is never above 220. So a bubble does not
            // advance until it has been drawn once.
            yOffset = 220;
            if (!running) {
                // A finished bubble clears initialized here, so later draw and update calls do
                // nothing.
                reset();
                return;
            }
            Gfx.setColor(-1);
            Gfx.fillRoundRect(bubbleX, bubbleY, bubbleWidth, 35, 20, 15);
            Gfx.setColor(0);
            Gfx.drawRoundRect(bubbleX, bubbleY, bubbleWidth, 35, 20, 15);
            // The same prefixed string is used for wrapping and drawing, so charWidths matches the
            // drawn text.
            charWidths = font.wrap(new StringBuffer().append("\\1").append(currentText()).toString(), bubbleWidth - 10 - 10, 0);
            font.setFont(0);
            font.drawWrapped(Gfx.graphics, new StringBuffer().append("\\1").append(currentText()).toString(), charWidths, bubbleX + bubbleWidth / 2, bubbleY + 17, charOffset, 2, 3);
        } else {
            yOffset = 18;
            charWidths = font.wrap(new StringBuffer().append("\\0").append(currentText()).toString(), 222, 0);
            if (yShift == 0) {
                promptIcon.setPosition(200, yOffset + 27 + screenBaseY);
                skipIcon.setPosition(56, yOffset - 7 + screenBaseY);
            } else {
                promptIcon.setPosition(200, 18 - yOffset + 27 + yShift);
                skipIcon.setPosition(56, 18 - yOffset - 7 + yShift);
            }
            promptIcon.paint();
            if (!textVisible) {
                skipIcon.setFrame(0);
            }
            skipIcon.paint();
            Gfx.setAlphaColor(-2130706433);
            font.setFont(0);
            Gfx.graphics.setColor(16777215);
            int charIndex;
            // The speaker name is text id 291 plus the header's speaker digit, so '3' reads id
            // 294. This assumes the line has a '#' header.
            String s = Game.getText((charIndex = Game.dialogueLines[index].charAt(2) - 48) + 291);
            font.measure(s);
            font.setFont(1);
            if (textVisible) {
                if (yShift == 0) {
                    Gfx.fillNameBox(Gfx.graphics, 117, yOffset + screenBaseY + 6 - TextRenderer.lineHeight() + 4 + 0, TextRenderer.measuredWidth() + 0, TextRenderer.lineHeight() - 4);
                    font.drawString(Gfx.graphics, s, 117, yOffset + 6 + screenBaseY + 2, 36);
                } else {
                    Gfx.fillNameBox(Gfx.graphics, 117, 18 - yOffset + 6 + yShift - TextRenderer.lineHeight() + 4 + 0, TextRenderer.measuredWidth() + 0, TextRenderer.lineHeight() - 4);
                    font.drawString(Gfx.graphics, s, 117, 18 - yOffset + 6 + yShift + 2, 36);
                }
                if (yOffset < 18) {
                    return;
                }
                font.setFont(0);
                if (yShift == 0) {
                    font.drawWrapped(Gfx.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), charWidths, 126, 39 + screenBaseY + 10, charOffset, 3, 6);
                } else {
                    font.drawWrapped(Gfx.graphics, new StringBuffer().append("\\0").append(currentText()).toString(), charWidths, 126, 39 + yShift + 0 + 0, charOffset, 3, 6);
                }
            }
            if (pauseTicks <= 0 && textVisible) {
                if (yShift == 0) {
                    nextIcon.setPosition(341, 14 + screenBaseY + 0);
                } else {
                    nextIcon.setPosition(341, 14 + yShift + 0 - yOffset);
                }
                nextIcon.paint();
            }
            if (!textVisible) {
                // A hidden box stays on screen, covered by a translucent rectangle.
                Gfx.setAlphaColor(-1610612736);
                if (yShift == 0) {
                    Gfx.fillAlphaRect(Gfx.graphics, 0, screenBaseY, 400, 82);
                } else {
                    Gfx.fillAlphaRect(Gfx.graphics, 0, yShift - 10, 400, 82);
                }
            }
        }
        font.setFont(0);
    }

    final void update() {
        if (!initialized) {
            return;
        }
        // Mode 19 skips the whole dialogue.
        if (Game.state.mode == 19) {
            Game.skipDialogue();
            return;
        }
        if (subDialogue != null) {
            subDialogue.update();
        }
        if (!textVisible && !jumpPending) {
            // A hidden box waits while its subDialogue is shown. It becomes visible again once the
            // subDialogue hides.
            if (subDialogue != null && !subDialogue.textVisible) {
                textVisible = true;
            } else if (running) {
                return;
            }
        }
        if (target != null) {
            if (running && yOffset < bubbleWidth || !running && yOffset > 0) {
                return;
            }
            // tickCount never exceeds pauseTicks.
            if (++tickCount > pauseTicks) {
                tickCount = pauseTicks;
            }
            if (tickCount == pauseTicks) {
                // charWidths[0] limits how far text is revealed. A bubble reveals 2 more
                // characters per pause period, and the screen box reveals 3.
                if (charOffset + 2 < charWidths[0]) {
                    charOffset += 2;
                    tickCount = 0;
                    return;
                }
                if (index < lastIndex) {
                    index++;
                    charOffset = 0;
                    tickCount = 0;
                    charWidths = font.wrap(currentText(), bubbleWidth - 36 - 36, 0);
                    return;
                }
                running = false;
                return;
            }
        } else {
            promptIcon.update(Gfx.frameTime);
            skipIcon.update(Gfx.frameTime);
            nextIcon.update(Gfx.frameTime);
            if (!running) {
                // A pending jump reopens the box at the new line with the reveal restarted.
                if (jumpPending) {
                    yOffset = 0;
                    running = true;
                    jumpPending = false;
                    index = jumpTarget;
                    charOffset = 0;
                    tickCount = 0;
                } else if (!isMainDialogue()) {
                    reset();
                    if (subDialogue != null) {
                        subDialogue.reset();
                        // The subDialogue's start sent an open notice of its own.
                        if (pauseTicks == 0 && Game.dialogueListener != null) {
                            Game.dialogueListener.onDialogueClose();
                        }
                    }
                    subDialogue = null;
                    if (pauseTicks == 0 && Game.dialogueListener != null) {
                        Game.dialogueListener.onDialogueClose();
                    }
                }
                // Clears input so the press that ended or jumped the box does not also act on what
                // follows.
                Game.confirmHeld = false;
                Game.cancelHeld = false;
                Game.lastKey = -1;
                return;
            }
            if (++tickCount > pauseTicks) {
                tickCount = pauseTicks;
            }
            // Timed boxes advance when the pause elapses. Key-driven boxes advance on the 16416
            // key mask.
            if (pauseTicks > 0 && tickCount == pauseTicks || pauseTicks <= 0 && Game.isKeyPressed(16416)) {
                Game.playSound(21);
                if (charOffset + 3 < charWidths[0]) {
                    charOffset += 3;
                    tickCount = 0;
                    return;
                }
                // lookIndex is the furthest line consumed by either box. It first catches up to
                // index, then takes the next line.
                if (index < lastIndex && lookIndex < lastIndex) {
                    if (lookIndex < index) {
                        lookIndex = index;
                    }
                    lookIndex++;
                    if (isMainDialogue()) {
                        // Lines at the lower position stay in the subDialogue. Any other line
                        // hands control back to Game.dialogue.
                        if (Game.dialogueLines[lookIndex].startsWith("#") && Game.dialogueLines[lookIndex].charAt(1) != '0') {
                            index++;
                            charOffset = 0;
                            tickCount = 0;
                            charWidths = font.wrap(currentText(), 222, 0);
                            return;
                        }
                        textVisible = false;
                        Game.dialogue.textVisible = true;
                        if (Game.dialogueLines[lookIndex].charAt(2) != Game.dialogueLines[Game.dialogue.index].charAt(2)) {
                            // A speaker change reopens the main box at the new line. Otherwise the
                            // main box moves its index, back to the line's first page.
                            Game.dialogue.jumpTo(lookIndex);
                            return;
                        }
                        Game.dialogue.index = lookIndex;
                        Game.dialogue.charOffset = 0;
                        Game.dialogue.tickCount = 0;
                        return;
                    }
                    if (Game.dialogueLines[lookIndex].startsWith("#")) {
                        if (Game.dialogueLines[lookIndex].charAt(1) != '0') {
                            // The subDialogue is created lazily with this box's font and settings,
                            // starting at the new line.
                            if (subDialogue == null) {
                                subDialogue = new Dialogue();
                                subDialogue.start(null, font, plainText, lookIndex, lastIndex, pauseTicks);
                            } else {
                                subDialogue.textVisible = true;
                                if (Game.dialogueLines[lookIndex].charAt(2) != Game.dialogueLines[lookIndex - 1].charAt(2)) {
                                    subDialogue.jumpTo(lookIndex);
                                    return;
                                }
                                subDialogue.index = lookIndex;
                            }
                            textVisible = false;
                            return;
                        }
                        if (subDialogue != null) {
                            // A line at the top position brings the main box back in front of the
                            // subDialogue.
                            textVisible = true;
                            subDialogue.textVisible = false;
                        }
                        if (Game.dialogueLines[lookIndex].charAt(2) != Game.dialogueLines[lookIndex - 1].charAt(2)) {
                            textVisible = true;
                            // A speaker change stops this box and reopens it at the new line on
                            // the next update.
                            jumpTo(lookIndex);
                            return;
                        }
                    }
                    index++;
                    charOffset = 0;
                    tickCount = 0;
                    charWidths = font.wrap(currentText(), 222, 0);
                    return;
                }
                // At the last line, whichever box finishes stops both boxes.
                if (isMainDialogue()) {
                    stop();
                    Game.dialogue.stop();
                    return;
                }
                stop();
                if (subDialogue != null) {
                    subDialogue.stop();
                }
            }
        }
    }
}
