// Fumetto di dialogo
final class SpeechBubble {
	private Entity target = null;		// Entità che sta parlando (null per il riquadro del dialogo a schermo)
	private Font textRenderer = null;		// Font usato per misurare e disegnare il testo
	private SpeechBubble child = null;		// Riquadro secondario del dialogo
	private int duration = 0;		// Frame da attendere prima di avanzare nel testo (0 = avanza con il tasto)
	private int elapsed = 0;		// Frame trascorsi dall'ultimo avanzamento del testo
	private int firstLine = 0;		// Prima riga del testo visualizzata
	private boolean running = false;	// Indica se il fumetto sta comparendo (true) o scomparendo (false)
	private int slideOffset = 0;		// Avanzamento dell'animazione di comparsa/scomparsa (slide in/out)
	private int lastIndex;		// Indice dell'ultima riga del dialogo
	private int furthestIndex;		// Indice dell'ultima riga del dialogo già esaminata
	private int index;		// Indice della riga del dialogo visualizzata
	private boolean fromResource = false;		// Se vero il testo è preso da Game.getString(index)
	private short[] wrappedLines = null;	// Indice con le informazioni sulle righe della frase
	boolean initialized = false;		// Indica se il fumetto è attivo o no
	private int yShift;		// Spostamento verticale del riquadro (0 = in alto)
	private boolean showing = true;		// Indica se il riquadro è in primo piano (altrimenti viene oscurato)
	private boolean resumePending = false;		// Indica se dopo la chiusura il riquadro deve riaprirsi con un'altra riga
	private int resumeIndex;		// Riga da mostrare alla riapertura del riquadro
	
	static Sprite nameSprite = null;
	static Sprite nextSprite = null;
	static Sprite portraitSprite = null;
	
	static int bubbleWidth = 110;	// Larghezza del fumetto ancorato all'entità
	static int baseY = 37;		// Posizione verticale del riquadro in alto

	// Prepara il fumetto: con target lo ancora all'entità, senza target usa il riquadro del dialogo a schermo
	final void start(Entity target, Font textRenderer, boolean fromResource, int startIndex, int lastIndex, int duration) {
		// reset() clears target, font and page breaks, so they must be assigned after it. A
		// duration of 0 or less is stored as 0, which means the text advances on a key press.
		reset();
		child = null;
		this.target = target;
		this.textRenderer = textRenderer;
		this.fromResource = fromResource;
		furthestIndex = startIndex;
		this.index = startIndex;
		this.lastIndex = lastIndex;
		if (duration <= 0) {
			this.duration = 0;
		} else {
			this.duration = duration;
		}
		elapsed = 0;
		firstLine = 0;
		running = true;
		slideOffset = -72;
		showing = true;
		
		if (this.target != null) {
			String text = currentText();
			this.textRenderer.measure(text);
			bubbleWidth = Font.getLastWidth() + 76;	// Larghezza del fumetto in base al testo misurato
			if (bubbleWidth > 110) {		// Limita la larghezza max a 110
				bubbleWidth = 110;
			}
			// The wrap width leaves 38 pixels on each side, e.g. a bubbleWidth of 110 gives 34.
			wrappedLines = this.textRenderer.wrap(text, bubbleWidth - 38 - 38, 0);
			// An anchored bubble never waits for a key: with no delay given, it advances every 30
			// frames.
			if (this.duration == 0) {
				this.duration = 30;
			}
			// An anchored bubble grows from width 0, while the on-screen box starts at -72 and
			// slides in.
			slideOffset = 0;
		} else {
			yShift = 0;
			resumePending = false;
			// The sprites are recreated on every open. They must exist before currentText() runs
			// below, because it sets the tail animation.
			nameSprite = null;
			nameSprite = new Sprite(Game.spriteSets[10], 0, 0);
			nameSprite.setAnimation(18, -1);
			nextSprite = null;
			nextSprite = new Sprite(Game.spriteSets[8], 0, 0);
			nextSprite.setAnimation(5, -1);
			portraitSprite = null;
			portraitSprite = new Sprite(Game.spriteSets[8], 0, 0);
			portraitSprite.setAnimation(0, -1);
			wrappedLines = this.textRenderer.wrap(currentText(), 218, 0);
			showing = true;
			// dialogStarted fires only for key-driven dialogs, and update() sends dialogEnded
			// under the same condition.
			if (this.duration == 0 && Game.dialogListener != null) {
				Game.dialogListener.dialogStarted();
			}
			Game.playSound(41);
		}
		initialized = true;

	}

	// metodo usato in fase di setup dialogo e per nasconderlo
	final void reset() {
		target = null;
		textRenderer = null;
		wrappedLines = null;
		initialized = false;
		// Sets both redraw flags so the area the bubble covered gets repainted.
		Flags.redrawBackground = true;
		Game.redrawScreen = true;
	}

	static void clearSprites() {
		nameSprite = null;
		nextSprite = null;
		portraitSprite = null;
		Flags.redrawBackground = false;
		Game.redrawScreen = false;
	}

	// Restituisce il testo della riga corrente; le righe "#..." indicano posizione del riquadro e personaggio
	private String currentText() {
		if (this.fromResource) {
			return Game.getString(index);
		} else if (Game.dialogLines[index].startsWith("#")) {
			// A header line is "#", a position digit and a speaker digit, with the text from index
			// 3. Such lines need at least 3 characters. Position '0' keeps the box at the top, and
			// any other digit moves it to 143.
			if (Game.dialogLines[index].charAt(1) == '0') {
				yShift = 0;
			} else {
				yShift = 143;
			}
			if (portraitSprite != null) {
				switch (Game.dialogLines[index].charAt(2)) {
				case '3':
				case '8':
					portraitSprite.setAnimation(2, -1);
					break;
				case '5':
					portraitSprite.setAnimation(3, -1);
					break;
				case '1':
					portraitSprite.setAnimation(1, -1);
					break;
				case '7':
					portraitSprite.setAnimation(6, -1);
					break;
				case '6':
					portraitSprite.setAnimation(8, -1);
					break;
				case '4':
					portraitSprite.setAnimation(7, -1);
					break;
				case '2':
					portraitSprite.setAnimation(6, -1);
					break;
				case '0':
					if (Game.player.attributes[16] == 2) {
						portraitSprite.setAnimation(10, -1);
					} else {
						portraitSprite.setAnimation(0, -1);
					}
					break;
				default:
					portraitSprite.setAnimation(4, -1);
					break;
				}
			}
			return Game.dialogLines[index].substring(3);
		} else {
			return Game.dialogLines[index];
		}
	}

	/**
	 * True only for key-driven dialogs, which have no frame delay.
	 */
	final boolean hasNoDelay() {
		if (duration <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for the secondary box owned by Game.dialogBubble.
	 */
	private boolean isChild() {
		if (this == Game.dialogBubble.child) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts the slide-out. update() reopens this box on the given line once it is fully hidden.
	 */
	private void deferTo(int nextIndex) {
		running = false;
		resumePending = true;
		resumeIndex = nextIndex;
	}

	/**
	 * Slides out with nothing to reopen, which ends this box.
	 */
	private void stop() {
		running = false;
		resumePending = false;
	}

	// Disegna il fumetto ancorato all'entità oppure il riquadro del dialogo a schermo
	final void draw() {
		// Read on every draw, so a change to Game.dialogBaseY moves the top box at once.
		baseY = Game.dialogBaseY;
		int nameBackColor = -2130706433;
		int dimColor = -1610612736;
		int bubbleHeight;
		int tailX;
		if (!this.initialized) {
			return;
		}
		// The child is drawn first so this box paints over it.
		if (this.child != null) {
			this.child.draw();
		}
		if (this.target != null) {
			int boxX;
			int boxY = Gfx.max(-95 + this.target.y, (this.target.bounds[1] - this.target.bounds[3] >> 8) + this.target.y - 35);
			// Mantiene il fumetto dentro lo schermo in orizzontale
			if ((boxX = this.target.x - bubbleWidth / 2) < 0) {
				boxX = 0;
			} else if (boxX + bubbleWidth > 432) {
				boxX = 432 - bubbleWidth;
			}
			// The grow animation advances here in draw(), and update() waits for it to finish. The
			// height scales with the width, e.g. width 110 and slideOffset 40 give 40*35/110 = 12.
			if (this.running && this.slideOffset < bubbleWidth) {		// Comparsa del fumetto
				this.slideOffset += 20;
				if (this.slideOffset >= bubbleWidth) {
					this.slideOffset = bubbleWidth;
				}
				Gfx.setColor(-1);
				bubbleHeight = this.slideOffset * 35 / bubbleWidth;
				Gfx.fillRoundRect(boxX + ((bubbleWidth - this.slideOffset) >> 1), boxY + 35 - bubbleHeight, this.slideOffset, bubbleHeight, 10, 8);
				Gfx.setColor(0);
				Gfx.drawRoundRect(boxX + ((bubbleWidth - this.slideOffset) >> 1), boxY + 35 - bubbleHeight, this.slideOffset, bubbleHeight, 10, 8);
				return;
			} else if (!this.running) {		// Scomparsa del fumetto
				// When the shrink passes zero the bubble is reset, which ends it.
				if (this.slideOffset > 0) {
					this.slideOffset -= 20;
					if (this.slideOffset < 0) {
						this.slideOffset = 0;
						reset();
						return;
					} else {
						Gfx.setColor(-1);
						bubbleHeight = this.slideOffset * 35 / bubbleWidth;
						Gfx.fillRoundRect(boxX + ((bubbleWidth - this.slideOffset) >> 1), boxY + 35 - bubbleHeight, this.slideOffset, bubbleHeight, 10, 8);
						Gfx.setColor(0);
						Gfx.drawRoundRect(boxX + ((bubbleWidth - this.slideOffset) >> 1), boxY + 35 - bubbleHeight, this.slideOffset, bubbleHeight, 10, 8);
						return;
					}
				} else {
					reset();
					return;
				}
			} else {
				// Fumetto a regime con la punta rivolta verso l'entità
				bubbleHeight = 0;
				Gfx.setColor(-1);
				Gfx.fillRoundRect(boxX, boxY, bubbleWidth, 35, 10, 8);
				Gfx.setColor(0);
				Gfx.drawRoundRect(boxX, boxY, bubbleWidth, 35, 10, 8);
				// The tail sits left of centre when the entity's horizontal direction is 0, and
				// right of centre otherwise.
				final int facingLeft = (Entity.horizontalDirection(this.target.direction) == 0) ? 1 : 0;
				final int centerX = boxX + (bubbleWidth >> 1);
				if (facingLeft != 0) {
					tailX = centerX - 21;
				} else {
					tailX = centerX + 15;
				}
				final int tailY = boxY + 35 + bubbleHeight;
				final int anchorX = Game.toScreenX(this.target.bounds[0] + (this.target.bounds[2] - this.target.bounds[0]) / 2);
				final int tipX = ((facingLeft != 0 && this.target.x > anchorX) || (facingLeft == 0 && this.target.x < anchorX)) ? anchorX : this.target.x;
				Gfx.setColor(-1);
				Gfx.fillTriangle(tailX, tailY, tailX + 6, tailY, tipX, tailY + 6);
				Gfx.setColor(0);
				Gfx.drawLine(tailX, tailY, tipX, tailY + 6);
				Gfx.drawLine(tailX + 6, tailY, tipX, tailY + 6);
				// The same prefixed string is wrapped and drawn, so the page breaks match the
				// drawn text. The margin is 10 per side here, not the 38 used in start() and
				// update().
				wrappedLines = this.textRenderer.wrap("\\1" + currentText(), bubbleWidth - 10 - 10, 0);
				this.textRenderer.setPalette(1);
				this.textRenderer.drawWrapped(Gfx.graphics, "\\1" + currentText(), wrappedLines, bubbleWidth / 2 + boxX, boxY + 2 + 15, firstLine, 2, 3);
			}
		} else {		// Riquadro del dialogo a schermo con nome del personaggio
			wrappedLines = this.textRenderer.wrap("\\0" + currentText(), 218, 0);
			// With yShift 0 the box hangs from baseY and moves down as slideOffset grows.
			// Otherwise it sits at yShift and moves up.
			if (yShift == 0) {
				nameSprite.setPosition(206, 27 + slideOffset + baseY);
				portraitSprite.setPosition(58, -4 + slideOffset + baseY);
			} else {
				nameSprite.setPosition(206, 27 + (18 - slideOffset) + yShift);
				portraitSprite.setPosition(58, 18 - slideOffset - 4 + yShift);
			}
			nameSprite.paint();
			if (!this.showing) {
				portraitSprite.setFrame(0);
			}
			portraitSprite.paint();
			Gfx.setAlphaColor(nameBackColor);
			this.textRenderer.setPalette(0);
			Gfx.graphics.setColor(16777215);
			// The speaker name is string 291 plus the speaker digit, e.g. '4' gives 295. The
			// current line must have a header.
			final String speakerName = Game.getString(291 + (Game.dialogLines[this.index].charAt(2) - 48));
			this.textRenderer.measure(speakerName);
			this.textRenderer.setPalette(1);
			if (this.showing) {		// Disegna prima il nome del personaggio, poi il testo del dialogo
				if (yShift == 0) {
					Gfx.fillAlphaRect(Gfx.graphics, 129, slideOffset + baseY + 6 - Font.getHeight() + 4, Font.getLastWidth(), Font.getHeight() - 4);
					this.textRenderer.drawString(Gfx.graphics, speakerName, 129, 6 + slideOffset + baseY + 2, 36);
				} else {
					Gfx.fillAlphaRect(Gfx.graphics, 129, 18 - slideOffset + 6 + yShift - Font.getHeight() + 4, Font.getLastWidth(), Font.getHeight() - 4);
					this.textRenderer.drawString(Gfx.graphics, speakerName, 129, 18 - slideOffset + 6 + yShift + 2, 36);
				}
				// The text appears only once the slide-in reaches 18.
				if (slideOffset < 18) {
					return;
				}
				this.textRenderer.setPalette(0);
				if (yShift == 0) {
					this.textRenderer.drawWrapped(Gfx.graphics, "\\0" + currentText(), wrappedLines, 129 + 2 + 2, 39 + baseY + 10, firstLine, 3, 6);
				} else {
					this.textRenderer.drawWrapped(Gfx.graphics, "\\0" + currentText(), wrappedLines, 129 + 2 + 2, 39 + yShift, firstLine, 3, 6);
				}
			}
			if (this.duration <= 0 && this.showing) {		// Indicatore di attesa del tasto
				if (yShift == 0) {
					nextSprite.setPosition(318 + 12 + 3, 10 + 6 + baseY);
				} else {
					nextSprite.setPosition(318 + 12 + 3, 10 + 6 + yShift - slideOffset);
				}
				nextSprite.paint();
			}
			if (!this.showing) {
				// Oscura il riquadro quando non è in primo piano
				Gfx.setAlphaColor(dimColor);
				if (yShift == 0) {
					Gfx.fillAlphaArea(Gfx.graphics, 0, baseY, 432, 76 + 6);
					return;
				}
				Gfx.fillAlphaArea(Gfx.graphics, 0, yShift - 10, 432, 76 + 6);
			}
		}
	}

	// Aggiorna animazioni e avanzamento del testo del fumetto
	final void update() {
		if (!this.initialized) {
			return;
		}
		// While the player is in state 19, the dialog is frozen and the player state is handled
		// instead.
		if (((Entity)Game.player).state == 19) {
			Game.handlePlayerState();
			return;
		}
		// The child is updated first so its showing flag is current for the checks below.
		if (this.child != null) {
			this.child.update();
		}
		// A dimmed box with nothing pending waits while its child is in front. It returns to the
		// front when the child is dimmed.
		if (!this.showing && !this.resumePending) {
			if (this.child == null || this.child.showing) {
				if (this.running) {
					return;
				}
			} else {
				this.showing = true;
			}
		}
		if (this.target != null) {
			int nextElapsed;
			// Attende la fine dell'animazione di comparsa/scomparsa
			if ((this.running && this.slideOffset < bubbleWidth) || (!this.running && this.slideOffset > 0)) {
				return;
			}
			// elapsed stops at duration.
			if ((nextElapsed = this.elapsed + 1) > this.duration) {
				nextElapsed = this.duration;
			}
			this.elapsed = nextElapsed;
			if (this.elapsed == this.duration) {
				// An anchored bubble advances two lines at a time, e.g. with wrappedLines[0] of 5
				// the offset goes 0, 2, 4 before the next line.
				if (this.firstLine + 2 < this.wrappedLines[0]) {
					this.firstLine = this.firstLine + 2;
					this.elapsed = 0;
					return;
				} else if (this.index < this.lastIndex) {
					++this.index;
					this.firstLine = 0;
					this.elapsed = 0;
					this.wrappedLines = this.textRenderer.wrap(this.currentText(), bubbleWidth - 38 - 38, 0);
					return;
				} else {
					// This was the last line: draw() shrinks the bubble and then resets it.
					this.running = false;
				}
			}
		} else {
			nameSprite.update(Gfx.frameTime);
			portraitSprite.update(Gfx.frameTime);
			nextSprite.update(Gfx.frameTime);
			// From -72, steps of 16 capped at 18 take six updates: -56, -40, -24, -8, 8, 18.
			if (this.running && this.slideOffset < 18) {
				this.slideOffset += 16;
				if (this.slideOffset >= 18) {
					this.slideOffset = 18;
				}
				return;
			} else if (!this.running) {
				// The slide-out ends at or below -72, e.g. from 18 it goes 2, -14, -30, -46, -62,
				// -78.
				if (this.slideOffset > -72) {
					this.slideOffset -= 16;
					return;
				} else {
					if (this.resumePending) {		// Riapre il riquadro con la riga in attesa
						// Reopening restarts at 0, so the slide-in takes two updates instead of
						// six.
						this.slideOffset = 0;
						this.running = true;
						this.resumePending = false;
						this.index = this.resumeIndex;
						this.firstLine = 0;
						this.elapsed = 0;
					} else if (!this.isChild()) {
						this.reset();
						if (this.child != null) {
							this.child.reset();
							// The child's start() sent a dialogStarted of its own.
							if (this.duration == 0 && Game.dialogListener != null) {
								Game.dialogListener.dialogEnded();
							}
						}
						this.child = null;
						if (this.duration == 0 && Game.dialogListener != null) {
							Game.dialogListener.dialogEnded();
						}
					}
					// Input and movement are released whenever a box finishes hiding.
					Game.blockInput = false;
					Game.blockMovement = false;
					Game.pendingAction = -1;
					return;
				}
			} else {
				if ((this.elapsed = this.elapsed + 1) > this.duration) {
					this.elapsed = this.duration;
				}
				// Avanza a tempo oppure alla pressione del tasto
				if (this.duration > 0 && this.elapsed == this.duration || this.duration <= 0 && Game.isKeyPressed(16416)) {
					Game.playSound(22);
					// The on-screen box advances three lines at a time.
					if (this.firstLine + 3 < this.wrappedLines[0]) {
						this.firstLine += 3;
						this.elapsed = 0;
						return;
					} else if (this.index < this.lastIndex && this.furthestIndex < this.lastIndex) {
						// furthestIndex is the furthest line examined, shared between the main box and
						// its child, so it never falls behind index.
						if (this.furthestIndex < this.index) {
							this.furthestIndex = this.index;
						}
						++this.furthestIndex;
						if (this.isChild()) {
							// In the child box, a lower-position line stays there. Any other line
							// hands focus back to the main box.
							if (Game.dialogLines[this.furthestIndex].startsWith("#") && Game.dialogLines[this.furthestIndex].charAt(1) != '0') {
								++this.index;
								this.firstLine = 0;
								this.elapsed = 0;
								this.wrappedLines = this.textRenderer.wrap(this.currentText(), 218, 0);
								return;
							} else {
								this.showing = false;
								Game.dialogBubble.showing = true;
								// Se cambia il personaggio il riquadro principale si chiude e si riapre
								if (Game.dialogLines[this.furthestIndex].charAt(2) != Game.dialogLines[Game.dialogBubble.index].charAt(2)) {
									Game.dialogBubble.deferTo(this.furthestIndex);
									return;
								}
								Game.dialogBubble.index = this.furthestIndex;
								Game.dialogBubble.firstLine = 0;
								Game.dialogBubble.elapsed = 0;
								return;
							}
						} else if (Game.dialogLines[this.furthestIndex].startsWith("#")) {
							if (Game.dialogLines[this.furthestIndex].charAt(1) != '0') {
								// La riga va nel riquadro in basso
								if (this.child == null) {
									(this.child = new SpeechBubble()).start(null, this.textRenderer, this.fromResource, this.furthestIndex, this.lastIndex, this.duration);
								} else {
									this.child.showing = true;
									// If the speaker differs from the previous line, the child
									// closes and reopens on the new line.
									if (Game.dialogLines[this.furthestIndex].charAt(2) != Game.dialogLines[this.furthestIndex - 1].charAt(2)) {
										this.child.deferTo(this.furthestIndex);
										return;
									}
									this.child.index = this.furthestIndex;
								}
								this.showing = false;
								return;
							} else {
								// A top-position line brings the main box back in front of its
								// child.
								if (this.child != null) {
									this.showing = true;
									this.child.showing = false;
								}
								// Se cambia il personaggio il riquadro si chiude e si riapre
								if (Game.dialogLines[this.furthestIndex].charAt(2) != Game.dialogLines[this.furthestIndex - 1].charAt(2)) {
									this.showing = true;
									this.deferTo(this.furthestIndex);
									return;
								}
							}
						}
						++this.index;
						this.firstLine = 0;
						this.elapsed = 0;
						this.wrappedLines = this.textRenderer.wrap(this.currentText(), 218, 0);
						return;			
					} else if (this.isChild()) {
						// At the end, the secondary box closes both itself and the main box.
						this.stop();
						Game.dialogBubble.stop();
						return;
					} else {
						// At the end, the main box closes itself and its child.
						this.stop();
						if (this.child != null) {
							this.child.stop();
						}
					}
				}
			}
		}
	}
}
