/*
 * Runs a staged loader, builds sprites, draws the bottom soft-key bar and manages a scrolling menu
 * list with keyboard and pointer input, all through static state shared by every method.
 * runLoadStep does one step per call: loadStep picks a sequence and levelIndex counts steps up to
 * menuTimer, then finished is set. The sequences open and close packs, create sprites, read tables
 * and decode entity records through loadEntities. setItemList and setScrollWindow fill the list,
 * moveSelection moves the cursor, drawItemRows and drawItemEntry paint it, and updateInput turns
 * key presses into pendingCommand, which applyCommand carries out and clears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

	/**
	 * Set by loadEntities to the last decoded entity whose type is 0.
	 */
	static Actor player;
	public static Entity focusSprite;
	public static Companion door;
	public static DialogueBox dialog;
	public static Entity cachedState;
	public static int currentState;

	public static boolean pendingB;
	public static int loadStep;
	public static int nextScreen;
	public static int levelIndex;

	public static int menuTimer;
	public static boolean finished;

	/**
	 * A value of -1 hides the left label. -2 also hides it and, when extraEnabled is off, draws
	 * frame 28 of effectSprites[8] instead.
	 */
	public static int selectedItem = -1;
	/**
	 * A value of -1 hides the right label. -2 and -3 also hide it, and -3 selects the hero
	 * animation branch of drawSelection.
	 */
	public static int pendingLevel = -1;
	public static boolean showCursor = false;

	public static boolean inMenu;
	/**
	 * Indexed by the title id passed to setScrollWindow, which reads the starting cursor row from
	 * it.
	 */
	public static int[] progress = new int[9];

	public static int[] itemList;
	/**
	 * Working copy of the list entries. A set high bit marks a disabled entry, and lists can hold
	 * at most 20 entries.
	 */
	public static int[] itemFlags = new int[20];
	public static int itemBase;
	public static int cursor;

	public static int scrollTop;
	public static int itemCount;
	public static int visibleCount;
	/**
	 * Zero means no command. applyCommand handles 1 to 4 and then resets this to 0.
	 */
	public static int pendingCommand;

	public static final int[] confirmSoundIds = new int[]{34, 35};

	public static boolean reverseList;
	public static boolean quitRequested;
	public static int mode;
	public static int modeArg;
	public static String statusText;
	public static int returnIndex;
	public static boolean allowBack;
	public static int titleWidth;
	static boolean confirmed;
	public static int timer;
	static int menuHeight;
	static boolean bgReady;
	public static int selectionIndex;
	public static int cursorIndex;
	public static int hintGroup;
	public static int hudState;
	public static int currentMode;
	static int modeMain;
	static int menuMode;
	static int subMode;

	public static boolean[] levelUnlocked;

	public static int textSetIndex;

	public static Image[] images;

	public static Sprite[] sprites;
	public static Sprite[] effectSprites;

	public static String currentText;
	public static short[] labelWidths;
	public static boolean needsRepaint;
	public static boolean fullRedraw;

	public static int currentLevel;

	private static byte[] entityData;

	public static final String[] levelKeys;

	static int edgeRight;
	public static int lifeCount;

	public static final int[][] spriteLoadTable;

	public static int actorCount;
	public static int rewardLevel;

	static boolean inputBlocked;

	public static int bonusLevel;

	static int keyBits;
	static int keysUpBuffer;
	static int dialogEnd;

	private static int fadeStep;
	private static int fadeMode;
	public static Animator confirmWidget;

	public static Cutscene currentScreen;

	public static int scrollDelta;

	static Animator heroAnim;
	static int pendingAction;
	static byte[] imageBytes;
	public static int bestCombo;

	public static GameFlags gameState;

	public static boolean closeMenuPending;
	public static int clipX;

	/**
	 * Each call runs one step and then advances levelIndex. An exception is printed and the step
	 * still counts, so the sequence keeps moving.
	 */
	private static void runLoadStep() {
		try {
			if (loadStep == 0) {
				switch (levelIndex) {
				case 0:
					String path;
					loadStringTable(path = "/" + textSetName(textSetIndex), 0);
					break;

				case 1:
					openPack("/2");
					break;

				case 3:
					// Reads from the pack opened at step 1 into the sprite created at step 2. The
					// steps must run in numeric order.
					short[] data = (short[]) readObject(0);
					sprites[4].loadMapping(data);
					sprites[5].copyFrom(sprites[4]);
					sprites[5].prepare();
					break;

				case 2:
					sprites[4] = createSprite(1, 7, false, false);
					// Both slots point at one sprite until some other step replaces slot 5.
					sprites[5] = sprites[4];

					int variant;

					// The variant is applied only when the entry exists and its index is found.
					if (hasEntry(1, "/2") && (variant = findEntry(1, "/2")) != -1) {
						sprites[4].selectVariant(variant);
					}
					break;

				case 5:
					openPack("/5");
					break;

				case 6:
					closePack();
					break;

				case 4:
					closePack();
					break;

				case 7:
					openPack("/6");
					// falls through: steps 7 and 8 make sure the shared sprite is loaded

				case 8:
					// The null check means the sprite is created once, even though steps 7 and 8
					// both reach here.
					if (sprites[2] == null) {
						sprites[2] = createSprite(0, 2, true, false);
					}
					break;

				case 9:
					openPack("/6");
					sprites[8] = createSprite(3, 0, false, false);
					sprites[9] = createSprite(4, 1, true, true);
					sprites[15] = createSprite(8, 0, false, false);
					sprites[10] = createSprite(5, 0, false, false);
					break;

				case 10:
					sprites[7] = createSprite(2, 0, false, false);
					break;

				case 11:
					closePack();
					break;

				case 12:
					openPack("/4");
					// Read before closePack so the bytes come from this pack.
					imageBytes = (byte[]) readObject(7);
					closePack();
					loadSounds();
					break;

				case 13:
					openPack("/3");
					loadSounds();
					break;

				case 17:
					openPack("/5");
					byte[] fsd = readBytes(1);
					images[0] = Image.createImage(fsd, 0, fsd.length);
					closePack();
					break;

				case 14:
					closePack();
					break;

				default:
					break;
				}
			} else if (loadStep == 1) {
				switch (levelIndex) {
				case 0:
					// Dropping these references lets the menu graphics be collected before the
					// level loads.
					if (images[0] != null) {
						images[0] = null;
					}

					if (sprites != null) {
						if (sprites[2] != null) {
							sprites[2].refresh();
							sprites[2] = null;
						}

						if (sprites[12] != null) {
							sprites[12] = null;
						}

						if (sprites[3] != null) {
							sprites[3].refresh();
							sprites[3] = null;
						}

						if (sprites[10] != null) {
							sprites[10].refresh();
							sprites[10] = null;
						}
					}

					releaseBackBuffer();
					confirmWidget = null;
					flushCache();
					break;

				case 1:
					openPack("/4");
					// loadSaveData reads from the pack opened on the previous line, so the open
					// must come first.
					loadSaveData();
					closePack();
					break;

				case 2:
					{
						String sdsf;
						loadTexts(sdsf = "/" + textSetName(textSetIndex), 1 + currentLevel);
					}
					break;

				case 25:
					closePack();
					break;

				case 8:
					closePack();
					break;
					
				case 29:
					// With no entity data, no entities are made, but the save buffer, timers and
					// lifeCount are still reset.
					if (entityData != null) {
						loadEntities(entityData);
						sortSprites(0);
					}
					resetSaveBuffer();
					resetTimers();
					lifeCount = 0;
					break;

				case 3:
					// Each level has two keys. For currentLevel 2, step 3 opens levelKeys[4] and
					// step 6 opens levelKeys[5].
					openPack(levelKeys[currentLevel << 1]);
					break;

				case 7:
					setupLevel();
					break;

				case 9:
					resetKeys();
					break;

				case 5:
					closePack();
					break;

				case 4:
					loadLevelIcon();
					break;

				case 6:
					openPack(levelKeys[(currentLevel << 1) + 1]);
					loadResources();
					break;

				case 26:
					openPack("/8");
					break;

				case 10:
					openPack("/7");
					if (effectSprites == null) {
						// The array is created only once, and steps 11 to 24 fill its 14 slots.
						effectSprites = new Sprite[14];
					}
					break;

				case 28:
					closePack();
					break;

				case 30:
				case 31:
					break;

				case 27:
					// Each row holds a slot, an image index and a pack entry, read from the pack
					// opened at step 26. Slots left empty by steps 11 to 24 are skipped.
					for (int i = 0; i < spriteLoadTable.length; i++) {
						if (effectSprites[spriteLoadTable[i][0]] != null) {
							effectSprites[spriteLoadTable[i][0]].loadImage(spriteLoadTable[i][1], readBytes(spriteLoadTable[i][2]));
						}
					}
					break;

				default:
					// Maps steps 11 to 24 onto sprite numbers 0 to 13. For example, step 11 loads
					// 0 and step 24 loads 13.
					if (levelIndex >= 11 && levelIndex < 25) {
						loadSprite(levelIndex - 11);
					}
					break;
				}
			} else if (loadStep == 2) {
				switch (levelIndex) {
				case 0:
					clearSpriteCache();
					setInMenu(true);
					clearLevelData();
					break;

				case 1:
					if (effectSprites != null) {
						// Disposes all 14 effect slots before dropping the array, so nothing keeps
						// their resources.
						for (int i = 0; i < 14; i++) {
							if (effectSprites[i] != null) {
								effectSprites[i].dispose();
								effectSprites[i] = null;
							}
						}
					}

					effectSprites = null;
					break;

				case 2:
					releaseResources();

					// Save data is written only when leaving for screen 6.
					if (nextScreen == 6) {
						writeSaveData(0);
					}

					flushCache();
					break;

				case 3:
					openPack("/6");

					if (sprites[12] == null) {
						sprites[12] = createSprite(6, 1, true, true);
					}

					sprites[2] = createSprite(0, 2, true, false);
					sprites[3] = createSprite(1, 0, false, false);
					sprites[10] = createSprite(5, 0, false, false);
					sprites[8] = createSprite(3, 0, false, false);
					closePack();
					openPack("/5");
					readBytes(1);

					Object object = null;

					byte[] rwer = readBytes(1);
					images[0] = Image.createImage(rwer, 0, rwer.length);
					closePack();
					break;
				}
			} else if (loadStep == 4) {
				switch (levelIndex) {
				case 2:
					sprites[10] = createSprite(5, 0, false, false);
					sprites[12] = createSprite(6, 1, true, true);
					closePack();
					break;

				case 0:
					openPack("/6");
					sprites[2] = createSprite(0, 2, true, false);
					break;
					
				default:
					// Every other step of this sequence just asks for a garbage collection.
					System.gc();
					break;
				}
			}
		} catch (Exception wer) {
			wer.printStackTrace();
		}

		// Once finished is set, levelIndex no longer advances until something else clears it.
		if (!finished) {
			levelIndex++;

			if (levelIndex >= menuTimer) {
				finished = true;
			}
		}
	}

	/**
	 * Must run while pack "/4" is open, as step 1 of the level sequence does. Entry 6 is read and
	 * its value discarded, and clearLevelData later drops the same tables.
	 */
	private static void loadSaveData() {
		Companion.moveTable = (int[][]) readObject(0);
		Companion.speedList = (int[]) readObject(1);
		Companion.rangeTable = (int[][]) readObject(2);
		Entity.typeTable = (int[][]) readObject(3);
		readObject(6);
		Actor.actorTable = (int[]) readObject(4);
	}

	private static void clearLevelData() {
		Companion.moveTable = null;
		Companion.speedList = null;
		Companion.rangeTable = null;
		Entity.typeTable = null;
		Actor.actorTable = null;
	}

	/**
	 * Records are stored back to back: one count byte n, then n values of two bytes each. For
	 * example, bytes 02 05 00 10 01 give a record of 5 and 272. The first value is the entity id.
	 */
	private static void loadEntities(byte[] data) {
		startFadeOut();
		fadeStep = 32;

		try {
			for (int i = 0, j = 0; j < data.length;) {
				// Masking with 0xFF stops sign extension, so a record can hold up to 255 values.
				int size = data[j++] & 0xFF;

				short[] entityData = new short[size];

				// Each value is stored in two bytes, low byte first.
				for (i = 0; i < size; i++) {
					int low = data[j] & 0xFF;
					int high = (data[j + 1] & 0xFF) << 8;

					entityData[i] = (short) (low | high);

					j += 2;
				}

				if (isBlockedState(entityData[0])) {
					// The record's bytes are already used by this point, so j is on the next
					// record and skipping is safe.
					continue;
				}

				short id = entityData[0];

				Entity createdEntity = Entity.create(id, entityData);

				if (createdEntity.type == 0) {
					player = (Actor) createdEntity;
				}

				// Only a type 8 entity with params[0] non-zero and params[9] not -1 gets a
				// cutscene, which is loaded by the index found for params[9] and started at once.
				// Reusing i here is harmless because the inner loop resets it.
				if ((createdEntity.type == 8) && (createdEntity.params[0] != 0) && (createdEntity.params[9] != -1)) {
					createdEntity.cutscene = null;

					Cutscene cutscene = new Cutscene();
					createdEntity.cutscene = cutscene;

					i = Cutscene.findIndex(createdEntity.params[9]);

					createdEntity.cutscene.load(i);
					createdEntity.cutscene.start();
				}
			}
		} catch (Exception e) {
			// A failing record ends the loop, and entities created before it stay in place.
			e.printStackTrace();
		}
	}

	private static Sprite createSprite(int state, int animationsMask, boolean loop, boolean animate) {
		return createSpriteFull(state, animationsMask, loop, animate, false);
	}

	/**
	 * Reads the sprite from the pack that is currently open. Each set bit of animationsMask starts
	 * that animation index, but only when loop is true. For example, mask 2 starts animation 1 and
	 * mask 7 starts 0, 1 and 2. refresh runs only when loop and animate are both set.
	 */
	private static Sprite createSpriteFull(int state, int animationsMask, boolean loop, boolean animate, boolean useAlternativeFrame) {
		Sprite sprite = new Sprite();

		byte[] data = readBytes(state);

		sprite.load(data, 0);
		if (useAlternativeFrame) {
			sprite.setAlternate(true);
		}

		for (int i = 0; (animationsMask >> i) != 0; i++) {
			if ((((animationsMask >> i) & 1) != 0) && loop) {
				sprite.startAnimation(i, 0, -1, -1);
			}
		}

		if (loop && animate) {
			sprite.refresh();
		}

		return sprite;
	}

	private static void setSelection(int lvl, int sprite, boolean cursor) {
		selectedItem = sprite;
		pendingLevel = lvl;
		showCursor = cursor;
	}

	/**
	 * Draws the left (text 1) and right (text 2) soft-key labels along the bottom of the 320 by
	 * 240 screen. The pressed frame is used while the key's zone has focus or a pointer. In state
	 * 17 with an active cutscene, the right key shows text 5 and can dismiss the dialog.
	 */
	private static void drawSelection() {
		if (currentState == 17) {
			setClip(0, 0, 320, 240);
		}

		Graphics g = graphics;

		if (isBuffered()) {
			g = graphics;
		}

		// Skips drawing unless a repaint is requested or a cutscene is showing outside states 12
		// to 14. States 17, 20 and 21 always draw.
		if (!needsRepaint && !forceRepaint && ((currentScreen == null) || (currentState == 12) || (currentState == 13) || (currentState == 14))
				&& (currentState != 21) && (currentState != 20) && (currentState != 17)) {
			return;
		}

		if (showCursor) {
			g.setColor(0);
			fillRect(g, 0, 225, 320, 15);
		}

		if (gameState.leftEnabled && (selectedItem != -1) && (pendingLevel != -3) && (selectedItem != -2)) {
			String label;
			// The height of frame 0 of animation 3 puts the bar flush with the bottom: it is drawn
			// at 240 minus that height.
			int y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

			// Zone 12 is the left key: frame 5 when pressed, frame 4 otherwise. Zone 13 uses
			// frames 3 and 2.
			if (gameState.isInZone(12)) {
				if (GameFlags.hasFocus()) {
					sprites[9].drawFrame(graphics, 5, 0, 0, 240 - y, 0);
				} else if (gameState.isPointerDown() || gameState.isPointerHeld()) {
					sprites[9].drawFrame(graphics, 5, 0, 0, 240 - y, 0);
				} else {
					sprites[9].drawFrame(graphics, 4, 0, 0, 240 - y, 0);
				}
			} else {
				sprites[9].drawFrame(graphics, 4, 0, 0, 240 - y, 0);
			}

			sprites[5].setTextColor(0);
			sprites[5].drawText(graphics, label = getText(1), 30, 225, 3);
		}

		if (gameState.rightEnabled && (pendingLevel != -1) && (pendingLevel != -3) && (pendingLevel != -2)) {
			String label;
			int y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

			if (gameState.isInZone(13)) {
				if (GameFlags.hasFocus()) {
					sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
				} else if (gameState.isPointerDown() || gameState.isPointerHeld()) {
					sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
				} else {
					sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
				}
			} else {
				sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
			}

			sprites[5].setTextColor(0);
			sprites[5].drawText(graphics, label = getText(2), 290, 225, 3);
		}

		if ((sprites != null) && (sprites[5] != null)) {
			String label;
			sprites[5].setTextColor(0);

			if (!gameState.extraEnabled && (selectedItem != -1) && (selectedItem == -2) && (effectSprites != null) && (effectSprites[8] != null)) {
				effectSprites[8].drawFrame(g, 28, 0, 0, 240, 0);
			}

			if (pendingLevel != -1) {
				if (((currentScreen != null) && currentScreen.active) && (currentState == 17)) {
					if (currentState == 17) {
						int y;

						// Puts zone 13 back in the bottom-right 80 by 32 area after the hero
						// branch moved it.
						if (closeMenuPending || inMenu) {
							gameState.setZone(13, 240, 208, 80, 32);
							closeMenuPending = false;
							inMenu = false;
						}

						y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

						if (gameState.isInZone(13) && (gameState.isPointerDown() || gameState.isPointerHeld())) {
							sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
						} else {
							sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
						}

						// The dialog is dismissed when the pointer is released, not when it goes
						// down, and the cutscene is then marked resumed.
						if ((gameState.isInZone(13)) && (dialog != null) && (inputBlocked) && (!gameState.isPointerDown() && !gameState.isPointerHeld())) {
							currentScreen.waiting = false;
							currentScreen.resumed = true;
							dialog.reset();
							dialog = null;
						}

						sprites[5].drawText(graphics, label = getText(5), 290, 225, 3);
					}
				} else {
					// The empty branches act as guards. The hero animation runs only for
					// pendingLevel -3 in state 17 when the player is not linked to a type 26
					// entity, nothing is scrolling or fading, and no dialog is open.
					if (pendingLevel == -2) {
					} else if (pendingLevel != -3) {
					} else if (currentState != 17) {
					} else if ((player.linkedEntity != null) && (player.linkedEntity.type == 26)) {
					} else if ((scrollDelta > 0) || (fadeMode != 0)) {
					} else if (dialog != null) {
					} else {
						Sprite him = effectSprites[8];

						if (heroAnim == null) {
							heroAnim = new Animator(him, 0, 0);
						}

						heroAnim.update(frameTime);

						if (closeMenuPending) {
							// While the hero shows, zone 13 moves to the top of the screen.
							// Setting inMenu makes the cutscene branch restore it later.
							gameState.setZone(13, 130, 10, 80, 32);
							closeMenuPending = false;
							inMenu = true;
						}

						heroAnim.setPosition(140, 30);

						// An alert takes priority over a hint: animation 22 for an alert,
						// animation 20 for a hint.
						if ((door != null) && door.isActive() && (door.hintShown || door.alertShown)) {
							if (door.alertShown) {
								if (heroAnim.isFinished() || (heroAnim.animation != 22)) {
									heroAnim.play(22, -1);
								}
							} else {
								if (door.hintShown) {
									if (heroAnim.isFinished() || (heroAnim.animation != 20)) {
										heroAnim.play(20, -1);
									}
								}
							}
						} else {
							// Returns early while the player moves or is busy, which also skips
							// the shrinking circle below.
							if ((player.moveX == 1) || (player.moveY == 1) || (player.moveY == -1) || player.busy
									|| (((Entity) player).action == 38)) {
								return;
							}

							if ((heroAnim.animation != 41) || heroAnim.isFinished()) {
								heroAnim.play(40, -1);
							}
						}

						if ((door != null) && door.isActive() && (door.hintShown || door.alertShown)) {
							heroAnim.draw();
						}

						// The circle centred at 291,232 shrinks by 26 each frame. For example, 78
						// draws at 78, 52 and 26, then stops.
						if (pendingAction > 0) {
							setColor(-1);
							fillArc(291 - (pendingAction >> 1), 232 - (pendingAction >> 1), pendingAction, pendingAction, 0, 360);
							pendingAction -= 26;
						}
					}
				}
			}
		}
	}

	private static void clearSelection() {
		pendingLevel = -1;
		selectedItem = -1;
		showCursor = false;
	}

	/**
	 * The list must not be longer than itemFlags, which holds 20 entries.
	 */
	private static void setItemList(int titleId, int[] list, int visibleItems) {
		itemList = list;

		itemCount = list.length;

		for (int i = 0; i < itemCount; i++) {
			itemFlags[i] = list[i];
		}

		setScrollWindow(titleId, visibleItems);
	}

	private static void setItemListWithBase(int titleId, int firstId, int[] list, int visibleItems) {
		itemList = list;
		itemCount = list.length;

		// drawItemRows uses this text id, plus a 1-based number, for rows when itemList is null.
		itemBase = firstId;

		for (int i = 0; i < itemCount; i++) {
			itemFlags[i] = list[i];
		}

		setScrollWindow(titleId, visibleItems);
	}

	/**
	 * A negative title id starts at row 0, otherwise the row is restored from progress. The window
	 * scrolls so the cursor is on the last visible row. For example, cursor 6 with 4 visible rows
	 * gives scrollTop 3.
	 */
	private static void setScrollWindow(int cursor, int visible) {
		scrollTop = 0;
		visibleCount = visible;
		GameScreen.cursor = cursor < 0 ? 0 : progress[cursor];

		if (GameScreen.cursor > itemCount) {
			GameScreen.cursor = 0;
		}

		if (GameScreen.cursor > visibleCount - 1) {
			scrollTop = GameScreen.cursor - (visibleCount - 1);
		}
	}

	/**
	 * Disables every entry equal to t by setting its high bit. With hidden set, the entries from
	 * the first match onward shift left by one and the count drops.
	 */
	private static void removeItem(int t, boolean hidden) {
		boolean remove = false;

		for (int i = 0; i < itemCount; i++) {
			if (itemFlags[i] == t) {
				itemFlags[i] |= Integer.MIN_VALUE;

				if (hidden) {
					remove = true;
				}
			}

			if (remove) {
				itemFlags[i] = itemFlags[i + 1];
			}
		}

		if (remove) {
			itemCount--;

			if (cursor > itemCount) {
				cursor = 0;
			}

			if (cursor > visibleCount - 1) {
				scrollTop = cursor - (visibleCount - 1);
			}
		}
	}

	// Entries with the high bit set are disabled and skipped by the cursor.
	private static void moveSelection() {
		if (isKeyPressed(1028)) {
			if (itemCount <= visibleCount) {
				search: {
					int index = cursor;

					do {
						if (index <= -1) {
							break search;
						}

						if (--index < 0) {
							index = itemCount - 1;
						}
					} while ((itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

					cursor = index;
				}
			} else {
				do {
					cursor--;

					if (cursor < scrollTop) {
						scrollTop--;
					}

					if (cursor < 0) {
						cursor = itemCount - 1;
						// Wrapping to the last entry shows the end of the list. For example, 10
						// items with 4 visible give scrollTop 6.
						scrollTop = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
					}
				} while ((itemFlags[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			}

			needsRepaint = true;
		}

		if (isKeyPressed(2304)) {
			if (itemCount <= visibleCount) {
				search: {
					int index = cursor;

					do {
						if (index >= itemCount) {
							break search;
						}

						index++;

						if (index > itemCount - 1) {
							// Moving past the end wraps to row 0 without checking whether that
							// entry is disabled.
							cursor = 0;
							break search;
						}
					} while ((itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

					cursor = index;
				}
			} else {
				do {
					cursor++;

					if (cursor > (scrollTop + visibleCount) - 1) {
						scrollTop++;
					}

					if (cursor == itemCount) {
						cursor = 0;
						scrollTop = 0;
					}
				} while ((itemFlags[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			}

			needsRepaint = true;
		}
	}

	/**
	 * Command 4 goes to nextScreen and command 1 to state 4. Commands 2 and 3 reset gameState, set
	 * reverseList, hide the cursor with -1 and force a full redraw. The command is always cleared
	 * afterward.
	 */
	private static boolean applyCommand(boolean mainreturn) {
		if (mainreturn) {
			if (pendingCommand == 4) {
				requestState(nextScreen);
			} else if (pendingCommand == 1) {
				requestState(4);
			} else if (pendingCommand == 2) {
				reverseList = true;
				gameState.reset();

				cursor = -1;
				returnIndex = -1;
				fullRedraw = true;
				needsRepaint = true;
			} else if (pendingCommand == 3) {
				reverseList = false;
				gameState.reset();

				cursor = -1;
				fullRedraw = true;
				needsRepaint = true;
			}
		}

		pendingCommand = 0;
		return true;
	}

	private static void drawItemList(int lx, int ly, boolean onlyRender) {
		drawItemRows(lx, ly, onlyRender, false);
	}

	/**
	 * Draws up to visibleCount rows from scrollTop, 37 pixels apart. A full redraw hides the
	 * cursor during the loop and restores it afterward. Label ids drop their top four flag bits.
	 * Entry 297 gets colour 3 and disabled entries get colour 2.
	 */
	private static void drawItemRows(int baseX, int baseY, boolean entry, boolean draw) {
		int newCursor = cursor;

		if (fullRedraw) {
			cursor = -1;
		}

		String labelText = "";

		for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) {
			int idx = (scrollTop + i) % itemCount;

			if (idx < 0) {
				continue;
			}

			// When labels are skipped, labelText keeps its earlier value, which starts out empty.
			if (entry && !draw) {
			} else {
				if (itemList != null) {
					labelText = getText(itemFlags[idx] & 0x0FFFFFFF);
				} else {
					labelText = new StringBuffer().append(getText(itemBase)).append(" ").append(idx + (1)).toString();
				}

				labelText = labelText.toUpperCase();

				sprites[5].prepareText(labelText);

				if (itemFlags[idx] == 297) {
					sprites[5].setTextColor(3);
				} else if ((itemFlags[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
					sprites[5].setTextColor(2);
				} else if (!reverseList) {
					sprites[5].setTextColor(0);
				}
			}

			drawItemEntry(idx, labelText, baseX, baseY + (i * 37), cursor == idx, 10, entry, draw);
		}

		cursor = newCursor;
	}

	private static void drawBackdrop() {
		if (bgReady) {
			return;
		}

		if (bgReady) {
			return;
		}

		if (images[0] == null) {
			return;
		}

		if (Painter.canDraw(graphics, images[0], 1000, 1000, 10)) {
			if (isBlinkOn()) {
				// Draws the whole image with anchor 10 at 233,130, and only on blink-on frames, so
				// it flashes.
				graphics.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 233, 130, 10);
			}
		}
	}

	/**
	 * A selected row gets highlight frame 1 at the right edge when it has focus or a pointer, or
	 * in states 10, 11 and 14. An unselected row gets background module 0, plus module 4 of
	 * sprites[8] when disabled. A full redraw draws the text again.
	 */
	private static void drawItemEntry(int i, String text, int baseX, int baseY, boolean sel, int space, boolean onlyDraw, boolean forceDraw) {
		if (sel) {
			if (GameFlags.hasFocus() || gameState.isPointerDown() || gameState.isPointerHeld()) {
				sprites[9].drawFrame(graphics, 1, 0, 320, baseY, 0);
			}

			if ((currentState == 10) || (currentState == 14) || (currentState == 11)) {
				sprites[9].drawFrame(graphics, 1, 0, 320, baseY, 0);
			}

			sprites[5].drawText(graphics, text, baseX, baseY, space);
		} else if (onlyDraw || forceDraw) {
			sprites[9].drawModule(graphics, 0, 320, baseY, 0);

			if (((itemFlags[i] & Integer.MIN_VALUE) == Integer.MIN_VALUE) && (sprites[8] != null)) {
				sprites[8].drawModule(graphics, 4, 320, baseY + 0, 0);
			}
		}

		if ((!onlyDraw || forceDraw) && fullRedraw) {
			sprites[5].drawText(graphics, text, baseX, baseY + 0, space);
		}
	}

	private static void setStatus(String arg) {
		mode = 0;
		modeArg = -1;
		statusText = arg;
		// Wraps the text at 214 pixels, and titleWidth then holds the resulting line count.
		currentText = sprites[5].wrapText(statusText, 214);
		sprites[5].prepareText(currentText);
		titleWidth = Sprite.getLineCount();
		needsRepaint = true;
	}

	/**
	 * Mode 1 is a prompt: back is the preset answer in returnIndex, and allowBack enables the back
	 * key in updateInput.
	 */
	private static void setMode(int textId, int back, boolean allowBack) {
		mode = 1;
		GameScreen.allowBack = allowBack;
		modeArg = textId;
		statusText = getText(textId);
		returnIndex = back;
		currentText = sprites[5].wrapText(statusText, 214);
		sprites[5].prepareText(currentText);
		titleWidth = Sprite.getLineCount();
		sprites[5].setTextColor(0);
		labelWidths = sprites[5].measureLines(currentText, 240, 0);
		needsRepaint = true;
	}

	private static void updateInput() {
		if ((mode == 1) && isKeyPressed(12368)) {
			playSoundOnce(16);
			needsRepaint = true;

			// Picks answer 1 when the 4112 keys are pressed, otherwise answer 0.
			if (isKeyPressed(4112)) {
				returnIndex = 1;
			} else {
				returnIndex = 0;
			}
		}

		// Sets command 3, which the applyCommand call at the end runs in this same call. No sound
		// plays in state 3.
		if (isKeyPressed(49184)) {
			if (currentState != 3) {
				playSoundOnce(15);
			}

			pendingCommand = 3;
			quitRequested = true;
		}

		if ((mode == 1) && allowBack && isKeyPressed(65536)) {
			playSoundOnce(14);
			confirmed = false;
			pendingCommand = 3;
		}

		// Runs every call, so a command set above takes effect at once, and a command left at 0 is
		// ignored.
		applyCommand(true);
	}
}
