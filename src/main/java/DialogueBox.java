// DialogueBox - chained dialogue box, drawn either as a speech bubble over
// an actor or as a bar at the top of the screen. Text is shown two wrapped
// lines per page and advances on a timer or on a key press.
final class DialogueBox {

    private Entity target;
    private Sprite textRenderer;

    private DialogueBox child;      // box for the other speaker in the chain
    private int duration;           // ticks per page (0 = wait for a key)
    private int elapsed;            // ticks since the page was shown
    private int firstLine;          // first wrapped line of the current page
    private boolean running;         // box still active
    private int slideY;             // vertical position of the box

    private int lastIndex;          // final line index
    private int furthestIndex;         // furthest line index reached
    private int index;              // current line index

    private boolean fromResource;   // text from Game.getString (true) or Game.dialogueLines (false)
    private short[] wrappedLines;     // wrapped line data for the current text

    boolean initialized;            // box is active
    private boolean showing = true; // box is drawn
    public boolean needsRedraw = true; // set whenever the text advances
    private boolean resumePending;         // reopen at resumeIndex once closed
    private int resumeIndex;

    public static boolean fastForward;

    static Animator nameSprite;
    static Animator nextSprite;
    static Animator portraitSprite;
    static int bubbleWidth = 160;
    static int scrollOffset = 0;

    /**
     * Start a dialogue box.
     *
     * @param target        actor to draw a speech bubble over, or null for the dialogue bar
     * @param textRenderer  Font/renderer used to draw text
     * @param fromResource  whether text comes from Game.getString (true) or Game.dialogueLines (false)
     * @param startIndex    first line index to display
     * @param lastIndex     last line index
     * @param duration      ticks per page; 0 waits for a key press
     */
    final void start(Entity target, Sprite textRenderer, boolean fromResource, int startIndex,
                     int lastIndex, int duration) {
        reset();
        this.child = null;
        this.target = target;
        this.textRenderer = textRenderer;
        this.fromResource = fromResource;
        this.furthestIndex = startIndex;
        this.index = startIndex;
        this.lastIndex = lastIndex;
        // Negative durations are treated as 0, meaning wait for a key.
        if (duration <= 0) {
            this.duration = 0;
        } else {
            this.duration = duration;
        }
        this.elapsed = 0;
        this.firstLine = 0;
        this.running = true;
        slideY = -70;
        showing = true;
        needsRedraw = true;

        if (this.target != null) {
            // speech bubble mode
            String text = currentText();
            this.textRenderer.measure(text);
            // Text width plus 16 px padding, capped at 160. For example, 100 px of text gives 116.
            // Text wraps 8 px inside each side.
            bubbleWidth = Sprite.getLastWidth() + 16;
            if (bubbleWidth > 160) {
                bubbleWidth = 160;
            }
            wrappedLines = this.textRenderer.wrap(text, bubbleWidth - 8 - 8, 0);
            if (this.duration == 0) {
                // Bubbles never wait for a key, so a zero duration becomes 30 ticks.
                this.duration = 30;
            }
            slideY = 0;
        } else {
            // dialogue bar mode
            resumePending = false;
            // These sprites are static. Each bar-mode start, including a child's, replaces the
            // sprites of every open box.
            nameSprite = null;
            nameSprite = new Animator(Game.sprites[9], 0, 0);
            nameSprite.setAnim(18, -1);
            nextSprite = null;
            nextSprite = new Animator(Game.sprites[7], 0, 0);
            nextSprite.setAnim(5, -1);
            portraitSprite = null;
            portraitSprite = new Animator(Game.sprites[7], 0, 0);
            portraitSprite.setAnim(0, -1);
            wrappedLines = this.textRenderer.wrap(currentText(), 202, 0);
            showing = true;
            // Key-wait boxes stop the game timer. It is resumed when a box other than the child closes.
            if (this.duration == 0 && Game.timer != null) {
                Game.timer.pause();
            }
            Game.playSoundOnce(33);
        }
        initialized = true;
    }

    final void reset() {
        target = null;
        textRenderer = null;
        wrappedLines = null;
        initialized = false;
        // Freezes the world even when closing. Only clearSprites unfreezes it and clears
        // dialogOpen.
        Entity.frozen = true;
        Game.dialogOpen = true;
        Game.hintId = -1;
    }

    static void clearSprites() {
        nameSprite = null;
        nextSprite = null;
        portraitSprite = null;
        Entity.frozen = false;
        Game.dialogOpen = false;
    }

    /** Close this box and its child at once (a skipped cutscene), as a finished bar would */
    final void close() {
        if (initialized && target == null && duration == 0 && Game.timer != null) {
            Game.timer.resume();
        }
        if (child != null) {
            child.reset();
        }
        child = null;
        reset();
        clearSprites();
    }

    /** What Game.timer holds: paused while a key-driven bar is open (the Cutscene that opened it) */
    interface Timer {
        void pause();
        void resume();
    }

    /** Get the current line's text, without its 3-character "#" prefix if it has one */
    private String currentText() {
        if (fromResource) {
            return Game.getString(index);
        }
        // A "#" line is read as a 3-character prefix. Character 1 is '0' for the main box and
        // anything else for the child box. Character 2 picks the speaker.
        if (Game.dialogueLines[index].startsWith("#")) {
            // the third character picks the speaker icon
            if (portraitSprite != null) {
                switch (Game.dialogueLines[index].charAt(2)) {
                    case '0':
                        if (Game.player.stats[16] == 2) {
                            portraitSprite.setAnim(10, -1);
                        } else {
                            portraitSprite.setAnim(0, -1);
                        }
                        break;
                    case '1': portraitSprite.setAnim(1, -1); break;
                    case '2': portraitSprite.setAnim(6, -1); break;
                    case '3':
                    // '3' and '8' share an animation, and so do '2' and '7'.
                    case '8': portraitSprite.setAnim(2, -1); break;
                    case '4': portraitSprite.setAnim(7, -1); break;
                    case '5': portraitSprite.setAnim(3, -1); break;
                    case '6': portraitSprite.setAnim(8, -1); break;
                    case '7': portraitSprite.setAnim(6, -1); break;
                    default:  portraitSprite.setAnim(4, -1); break;
                }
            }
            return Game.dialogueLines[index].substring(3);
        }
        return Game.dialogueLines[index];
    }

    /** Whether pages advance only on a key press */
    final boolean hasNoDelay() {
        if (duration <= 0) {
            return true;
        }
        return false;
    }

    /** This box is the direct child of Game.dialog */
    private boolean isChild() {
        if (this == Game.dialog.child) {
            return true;
        }
        return false;
    }

    /** Close this box and reopen it at nextIndex */
    private void deferTo(int nextIndex) {
        // Clearing running sends the next bar update into the resumePending branch, which restarts the box
        // at resumeIndex.
        running = false;
        resumePending = true;
        resumeIndex = nextIndex;
    }

    /** Close this box for good */
    private void stop() {
        running = false;
        resumePending = false;
    }

    /** Draw this dialogue box (recursive into child) */
    final void render() {
        if (!initialized) return;
        // The child is drawn first, so this box is painted over it.
        if (child != null) {
            child.render();
        }

        // hint id for specific lines
        switch (Player.chapter) {
            case 0:
                switch (index) {
                    case 36: Game.hintId = 5; break;
                    case 59: Game.hintId = 4; break;
                    case 61: Game.hintId = 0; break;
                    case 62: Game.hintId = 1; break;
                    case 66: Game.hintId = 2; break;
                }
                break;
            case 1:
                switch (index) {
                    case 49: case 51: Game.hintId = 2; break;
                    case 50:          Game.hintId = 3; break;
                }
                break;
            default:
                break;
        }

        // top strip behind the bar
        if (Game.player.state == 38) {
            Engine.setColor(0);
            Game.saveClip();
            Engine.clipRect(0, 0, 320, 35);
            Engine.fillRect(0, 0, 320, 35);
            Game.restoreClip();
        }

        if (target != null) {
            // speech bubble mode: centered over the target actor
            int bx;
            // Keeps the bubble on the 320 px screen. For example, x 30 with width 160 gives -50,
            // which is clamped to 0.
            if ((bx = -bubbleWidth / 2 + target.screenX) < 0) {
                bx = 0;
            } else if (bx + bubbleWidth > 320) {
                bx = 320 - bubbleWidth;
            }
            // Shift binds looser than minus, so this is (bounds[1] - bounds[3]) >> 8. The result
            // is the lower on screen of 84 px above the actor and 39 px above the top of its bounds.
            int by = Engine.max(-84 + target.screenY, (target.bounds[1] - target.bounds[3] >> 8) + target.screenY - 39);
            by += 35;
            slideY = 160;
            if (!running) {
                reset();
                return;
            }
            // bubble background
            Engine.setColor(-1);
            Engine.fillRoundRect(bx, by, bubbleWidth, 39, 26, 17);
            // bubble outline
            Engine.setColor(0);
            Engine.drawRoundRect(bx, by, bubbleWidth, 39, 26, 17);
            // text
            wrappedLines = textRenderer.wrap(new StringBuffer().append("\\1").append(currentText()).toString(), bubbleWidth - 8 - 8, 0);
            textRenderer.setPalette(0);
            textRenderer.drawWrapped(Engine.graphics, new StringBuffer().append("\\1").append(currentText()).toString(), wrappedLines, bx + (bubbleWidth / 2), by + 19, firstLine, 2, 3);
        } else {
            // Dialogue bar
            slideY = 16;
            // While the player is in state 38 the bar sits lower, under the black strip drawn
            // above.
            if (Game.player.state == 38) {
                slideY = 38;
            } else {
                slideY = 35;
            }
            wrappedLines = textRenderer.wrap(new StringBuffer().append("\\0").append(currentText()).toString(), 192, 0);

            nameSprite.setPosition(160, slideY + 27 + scrollOffset);
            portraitSprite.setPosition(47, slideY - 7 + scrollOffset);

            if (fastForward) {
                portraitSprite.setAnim(1, -1);
            }
            if (showing) {
                nameSprite.draw();
            }

            if (!showing) {
                portraitSprite.setFrame(0);
            }
            if (showing) {
                portraitSprite.draw();
            }

            // draw name tag
            textRenderer.setPalette(0);
            Engine.graphics.setColor(16777215);
            // Read from dialogueLines even when fromResource is true, so every line shown in the
            // bar needs at least three characters. Name string is 287 plus the digit, e.g. '2'
            // gives 289.
            int nameIndex = Game.dialogueLines[index].charAt(2) - 48;
            if (fastForward) {
                nameIndex = 1;
                portraitSprite.setAnim(1, -1);
            }
            String name = Game.getString(nameIndex + 287);
            textRenderer.measure(name);
            textRenderer.setPalette(0);

            if (showing) {
                Engine.drawLabelBox(Engine.graphics, 97, slideY + scrollOffset + 12 - Sprite.getLineHeight() + 2 + 10, Sprite.getLastWidth() + 4, Sprite.getLineHeight() - 2);
                textRenderer.drawString(Engine.graphics, name, 99, slideY + 12 + scrollOffset + 10, 36);

                if (slideY < 16) {
                    return;
                }

                // draw the dialogue text body
                textRenderer.setPalette(0);
                textRenderer.drawWrapped(
                    Engine.graphics,
                    new StringBuffer().append("\\0").append(currentText()).toString(),
                    wrappedLines,
                    97 - 4,
                    slideY + 41 + scrollOffset + 8,
                    firstLine, 2, 6
                );
            }

            // draw next-page arrow
            if (duration <= 0 && showing) {
                nextSprite.setPosition(263, 9 + scrollOffset + slideY);
                nextSprite.draw();
            }
        }
    }

    /** Tick this dialogue box (recursive into child) */
    final void update() {
        if (!initialized) return;

        if (child != null) {
            child.update();
        }

        // hidden box: show it again once its child is hidden
        if (!showing && !resumePending) {
            // A hidden box shows again once its child is hidden. A hidden box that is still running
            // skips its update.
            if (child != null && !child.showing) {
                showing = true;
            } else {
                if (running) return;
            }
        }

        if (target != null) {
            // === speech bubble update ===
            if ((!running || slideY >= bubbleWidth) && (running || slideY <= 0)) {
                // Elapsed saturates at duration, so the equality check below holds until a page
                // advance resets it.
                if (++elapsed > duration) {
                    elapsed = duration;
                }
                if (elapsed != duration) return;
                // advance page
                if (firstLine + 2 < wrappedLines[0]) {
                    firstLine += 2;
                    elapsed = 0;
                    return;
                }
                if (index < lastIndex) {
                    ++index;
                    firstLine = 0;
                    elapsed = 0;
                    wrappedLines = textRenderer.wrap(currentText(), bubbleWidth - 8 - 8, 0);
                } else {
                    running = false;
                }
            }
            return;
        }

        // === dialogue bar update ===
        nextSprite.update(Engine.frameTime);

        if (!running) {
            // Box finished
            if (resumePending) {
                // resume from deferred index
                slideY = 0;
                running = true;
                resumePending = false;
                index = resumeIndex;
                firstLine = 0;
                elapsed = 0;
                needsRedraw = true;
            } else if (!isChild()) {
                // close this box and its child
                reset();
                if (child != null) {
                    child.reset();
                }
                child = null;
                if (duration == 0 && Game.timer != null) {
                    Game.timer.resume();
                }
            }
            return;
        }

        // Box active
        if (++elapsed > duration) {
            elapsed = duration;
        }

        // auto-advance on timed mode, or on button press
        if ((duration > 0 && elapsed == duration)
                || (duration <= 0 && Game.isKeyPressed(16416))) {
            Game.playSoundOnce(17);
            needsRedraw = true;
            // Marks the key press as consumed by the dialogue.
            Game.keyHandled = true;
        } else {
            return;
        }

        // next page of this line, or the next line
        if (firstLine + 2 < wrappedLines[0]) {
            firstLine += 2;
            elapsed = 0;
            return;
        }

        // furthestIndex is the furthest line reached across the chain. It is raised to index and then
        // stepped to the next line to decide which box shows it.
        if (index < lastIndex && furthestIndex < lastIndex) {
            if (furthestIndex < index) {
                furthestIndex = index;
            }
            furthestIndex++;

            if (isChild()) {
                if (Game.dialogueLines[furthestIndex].startsWith("#")
                        && Game.dialogueLines[furthestIndex].charAt(1) != '0') {
                    // line for this box: just advance
                    ++index;
                    firstLine = 0;
                    elapsed = 0;
                    wrappedLines = textRenderer.wrap(currentText(), 202, 0);
                    return;
                }
                // hide this box, show the main one
                showing = false;
                Game.dialog.showing = true;

                // A different speaker restarts the main box at this line through deferTo; the same
                // speaker continues in place.
                if (Game.dialogueLines[furthestIndex].charAt(2)
                        != Game.dialogueLines[Game.dialog.index].charAt(2)) {
                    // different speaker: reopen the main box at this line
                    Game.dialog.deferTo(furthestIndex);
                    return;
                }
                Game.dialog.index = furthestIndex;
                Game.dialog.firstLine = 0;
                Game.dialog.elapsed = 0;
                // The main box's update runs on after this; it must not take this press too.
                Game.consumeKeys(16416);
                return;
            }

            // main box advancing
            if (Game.dialogueLines[furthestIndex].startsWith("#")) {
                if (Game.dialogueLines[furthestIndex].charAt(1) != '0') {
                    // line for the child box: open or reuse it
                    if (child == null) {
                        child = new DialogueBox();
                        // The child shares the renderer, text source, last line and page duration.
                        child.start(null, textRenderer, fromResource,
                                furthestIndex, lastIndex, duration);
                    } else {
                        child.showing = true;
                        // Reading furthestIndex - 1 is safe because furthestIndex was just incremented
                        // past index.
                        if (Game.dialogueLines[furthestIndex].charAt(2)
                                != Game.dialogueLines[furthestIndex - 1].charAt(2)) {
                            child.deferTo(furthestIndex);
                            return;
                        }
                        child.index = furthestIndex;
                    }
                    showing = false;
                    return;
                }
                // line for this box
                if (child != null) {
                    showing = true;
                    child.showing = false;
                }
                if (Game.dialogueLines[furthestIndex].charAt(2)
                        != Game.dialogueLines[furthestIndex - 1].charAt(2)) {
                    showing = true;
                    deferTo(furthestIndex);
                    return;
                }
            }

            ++index;
            firstLine = 0;
            elapsed = 0;
            wrappedLines = textRenderer.wrap(currentText(), 202, 0);
            return;
        }

        // reached end of lines
        if (isChild()) {
            stop();
            Game.dialog.stop();
        } else {
            stop();
            if (child != null) {
                child.stop();
            }
        }
    }

    // Other names callers use for hasNoDelay and render.
    final boolean waitsForKey() { return hasNoDelay(); }
    final void paint() { render(); }
}
