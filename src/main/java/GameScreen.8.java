/*
 * Holds the game's shared state in static fields and supplies the routines that rebuild a saved
 * game, draw the touch HUD, prompts and timed messages, and play sounds. loadSaveState walks the
 * packed entity records, rebuilds the player and any saved entities from the save header, then
 * refreshes the view. Each frame, updateFrame runs updateMenus before updateHud, because
 * updateMenus sets hudVisible and GameFlags.hudEnabled, which updateHud reads. Sound calls go
 * through playSound, which decides from priority and a minimum gap whether a new sound may
 * interrupt the current one; stopSound releases the single shared Player. saveClip and restoreClip
 * share one saved rectangle, so they must be called as a pair.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field and most methods are static, so the instance only receives pointer callbacks and
 * runs updateFrame and handleTouch; helpers such as screenGraphics, getText and repaintArea are
 * not declared here and so are inherited.
 */
public final class GameScreen extends Engine
{
	static Actor player;
	static boolean inCutscene;
	static boolean paused;
	/**
	 * A value of -1 means none; updateMenus animates the menu only while this is above -1, and
	 * values 0 to 5 each choose an animation and a screen position.
	 */
	public static short pendingState = -1;
	static Entity trackedEntity;
	public static Companion door;
	public static Dialog dialog;
	public static Entity selectedActor;
	public static boolean cutsceneActive;
	public static int menuIndex;
	public static int prevState;
	public static int currentState;
	public static int stateTimer;
	public static int coins;
	public static int subState;
	public static int stateStep;
	public static boolean initialized = false;
	public static boolean levelReady;
	public static int[] levelStats = new int[9];
	public static int viewX;
	public static int viewY;
	public static final int[] keyItemIds = {34, 35};
	public static final int[] bonusItemIds = {54, 55, 56};
	public static final int[] rewardTable;
	public static boolean saveRequested;
	static boolean resumePending;
	/**
	 * Current frame of effect sprite 12's animation in drawBackground; it wraps to 0 once it
	 * reaches the frame count.
	 */
	public static int afterimageX;
	public static final int[] itemTable;
	public static final int[][] itemGrid;
	public static int cameraX;
	public static int cameraY;
	static int scrollStartX;
	static int scrollStartY;
	static int scrollEndX;
	static int scrollEndY;
	public static boolean[] unlockedLevels;
	public static Sprite[] sprites;
	public static Sprite[] effectSprites;
	public static int transCurrentXp;
	public static int currentLevel;
	public static int[] levelBounds;
	/**
	 * Packed records, each a parameter count byte followed by that many little-endian shorts;
	 * loadSaveState does nothing while this is null.
	 */
	private static byte[] entityData;
	public static int playerX;
	public static int playerY;
	public static int entityCount;
	public static Entity[] entities;
	static boolean inputBlocked;
	private static int fadeStep;
	public static Cutscene currentScreen;
	/**
	 * Cleared by resetTimers; formatTime returns null while this array is null.
	 */
	static int[] spTimer;
	/**
	 * Header offsets read by loadSaveState: 0 and 2 player position, 4 saved entity count, 6
	 * player id, 8 to 37 player fields, then 16-byte entity slots starting at 46.
	 */
	public static byte[] saveData;
	public static int fadeTimer;
	static final String[] mimeTypes;
	/**
	 * One rewindable stream per sound index, 34 in all; a slot stays null if its archive entry
	 * failed to load.
	 */
	static ByteArrayInputStream[] bis;
	/**
	 * Index into mimeTypes for each sound, forced to -1 when outside 0 to 2.
	 */
	public static int[] bisType;
	/**
	 * When a sound is playing, a request whose value here is greater than the playing sound's is
	 * dropped, so lower values win.
	 */
	static byte[] soundPriority;
	static Player soundPlayer;
	/**
	 * Index of the sound last started by playSound; stopSound sets it to -1.
	 */
	public static int bestCombo;
	/**
	 * Stamped only for sounds with index above 5, which must be at least minSoundGap milliseconds
	 * apart.
	 */
	public static long lastSoundStart;
	public static long minSoundGap;
	public static boolean musicLoaded;
	/** Remaining display time of the current message. */
	static int msgCurrentLen;
	/**
	 * Null means no message is showing; updateMenus and updateHud skip parts of their drawing
	 * while it is set.
	 */
	static String msgCurrentText;
	static final String[] levelNames;
	public static final int[] defaultSlotValues;
	/**
	 * Rows of {group, level name index, sprite slot}, searched by applySlot, hasLevel and
	 * findSlot.
	 */
	public static int[][] levelData2;
	public static GameFlags gameState;
	public static boolean hudVisible;
	public static boolean paused2;
	public static boolean exitPending;
	public static boolean lockSelector;
	public static boolean lockSelectorB;
	public static int blinkFrame;
	public static AnimPlayer menu;
	public static int menuSelection;
	public static boolean closeMenuPending;
	/**
	 * Two frames per menuIndex: the even entry is the released button, the following odd entry the
	 * pressed one.
	 */
	public static final int[] hudButtonFrames;
	static final int[] blockedStates;
	/**
	 * One saved clip rectangle shared by saveClip and restoreClip, so nested saves overwrite it.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;

	/** Restore the player and the saved entities from the save data. */
	private static void loadSaveState()
	{
		// Both the save header and the entity records are required; without either, nothing is
		// restored and the view is not refreshed.
		if (!hasSaveData())
			return;

		if (entityData == null)
			return;

		// Header positions are stored in whole units and shifted left by 8 when applied, so a
		// saved x of 100 becomes posX 25600.
		playerX = Engine.readShort(saveData, 0);
		playerY = Engine.readShort(saveData, 2);
		short savedCount = Engine.readShort(saveData, 4);

		int pos = 0;
		while (pos < entityData.length)
		{
			// each record: parameter count, then little-endian shorts
			int paramCount = entityData[pos++] & 0xff;
			short[] params = new short[paramCount];
			for (int i = 0; i < paramCount; i++)
			{
				params[i] = (short) (entityData[pos] & 0xff | (entityData[pos + 1] & 0xff) << 8);
				pos += 2;
			}

			// Every record needs at least two parameters, or this read throws.
			short id = params[1];
			// The record whose id matches header offset 6 is rebuilt as the player, with its
			// fields taken from header offsets 8 to 37.
			if (id == Engine.readShort(saveData, 6))
			{
				Entity entity = Entity.create(params[0], params);
				player = (Actor) entity;
				// Movement bounds are reset to the whole level, from the origin to levelBounds[2]
				// and levelBounds[3].
				Actor.bounds[0] = 0;
				Actor.bounds[1] = 0;
				Actor.bounds[2] = levelBounds[2];
				Actor.bounds[3] = levelBounds[3];
				player.stats[9] = Engine.readShort(saveData, 24);
				player.stats[10] = Engine.readShort(saveData, 26);
				player.stats[11] = Engine.readShort(saveData, 28);
				player.equippedItem = Engine.readShort(saveData, 22);
				player.stats[16] = Engine.readShort(saveData, 30);
				player.stats[17] = Engine.readShort(saveData, 32);
				player.stats[18] = Engine.readShort(saveData, 34);
				player.equippedArmor = Engine.readShort(saveData, 36);
				entity.posX = Engine.readShort(saveData, 8) << 8;
				entity.posY = Engine.readShort(saveData, 10) << 8;
				entity.state = Engine.readShort(saveData, 14);
				entity.flags = Engine.readInt(saveData, 16);
				short actionB = Engine.readShort(saveData, 20);
				short actionA = Engine.readShort(saveData, 12);
				// Saved actions are only re-applied to kinds 0 to 99 that Entity.isSpecialKind
				// rejects.
				if (entity.kind >= 0 && entity.kind < 100 && !Entity.isSpecialKind(entity.kind))
				{
					entity.setAction(actionA, actionB);
				}
			}

			// saved entities follow the header, 16 bytes each
			for (int i = 0; i < savedCount; i++)
			{
				// Example: slot 2 sits at 46 + 32 = 78; inside a slot, +0 id, +2 x, +4 y, +6
				// actionA, +8 state, +10 int flags, +14 actionB.
				int offset = 46 + i * 16;
				if (id == Engine.readShort(saveData, offset + 0))
				{
					Entity entity = Entity.create(params[0], params);
					// A kind 0 entity ends the slot search for this record without restoring
					// anything.
					if (entity.kind == 0)
						break;

					// A kind 8 with stats[0] of 0 becomes the door and gets flag bit 4; any other
					// kind 8 whose stats[9] is not -1 starts its cutscene instead and skips the
					// position restore.
					if (entity.kind == 8)
					{
						if (entity.stats[0] == 0)
						{
							door = (Companion) entity;
							door.flags |= 4;
						}
						else if (entity.stats[9] != -1)
						{
							entity.cutscene = null;
							entity.cutscene = new Cutscene();
							int cutsceneIndex = Cutscene.lookup(entity.stats[9]);
							entity.cutscene.load(cutsceneIndex);
							entity.cutscene.start();
							break;
						}
					}

					entity.posX = Engine.readShort(saveData, offset + 2) << 8;
					entity.posY = Engine.readShort(saveData, offset + 4) << 8;
					entity.state = Engine.readShort(saveData, offset + 8);
					entity.flags = Engine.readInt(saveData, offset + 10);

					// The door's state 4 is not carried over from the save; it is reset to 0.
					if (entity.kind == 8 && entity.stats[0] == 0)
					{
						door = (Companion) entity;
						if (((Entity) door).state == 4)
							((Entity) door).state = 0;
					}

					short actionB = Engine.readShort(saveData, offset + 14);
					short actionA = Engine.readShort(saveData, offset + 6);
					// Kind 30 is also excluded from having its saved action re-applied.
					if (entity.kind != 30 && entity.kind >= 0 && entity.kind < 100 && !Entity.isSpecialKind(entity.kind))
					{
						entity.setAction(actionA, actionB);
					}
					// Only the first slot whose id matches is used for each record.
					break;
				}
			}
		}

		// Runs once, after every record has been processed.
		refreshView(0);
		setGameStep(0);
	}

	public static boolean isDebugBuild()
	{
		return false;
	}

	/**
	 * Entities are drawn in array order, so later entries are painted over earlier ones.
	 */
	private static void drawEntities(Graphics graphics)
	{
		for (int i = 0; i < entityCount; i++)
		{
			entities[i].draw(graphics);
		}
	}

	private static void drawFade(Graphics g)
	{
		// Covers the full 320x240 screen with the current overlay color while the fade timer runs.
		if (fadeTimer > 0)
		{
			drawOverlay(g, 0, 0, 320, 240);
		}
	}

	private static void resetHud()
	{
		// The background and prompt are drawn after the repaint, so the prompt lands on top.
		repaintArea(0, 35, 320, 240);

		drawBackground(0);

		drawPrompt();
	}

	private static void drawPrompt()
	{
		// The prompt shows only when input is free, no dialog is open and the screen state is not
		// 8; otherwise transCurrentXp is reset to 0.
		if (!inputBlocked && dialog == null && screenState() != 8)
		{
			if (dialog == null)
			{
				sprites[4].drawText(screenGraphics, getText(232), 170, 42, 3);

				// Frame 19 is the pressed look of the button and 18 the released one.
				if (gameState.isButtonPressed(0))
				{
					sprites[14].drawFrame(screenGraphics, 19, 220, 210, 0);
					return;
				}

				sprites[14].drawFrame(screenGraphics, 18, 220, 210, 0);
				return;
			}
		}
		else
		{
			transCurrentXp = 0;
		}
	}

	private static void drawBackground(int animation)
	{
		// The caller's clip is saved and later restored so the full-screen clip does not leak into
		// later drawing.
		saveClip();

		screenGraphics.setClip(0, 0, 320, 240);

		if (effectSprites[12] != null)
		{
			// The frame advances only when Engine.screenColor is a multiple of 3; with 4 frames it
			// cycles 0, 1, 2, 3, 0.
			if ((Engine.screenColor % 3) == 0)
				afterimageX++;

			int numFrames = effectSprites[12].getFrameCount(animation);

			if (afterimageX >= numFrames)
				afterimageX = 0;

			effectSprites[12].drawAnimFrame(screenGraphics, animation, afterimageX, 160, 120, 0);
		}

		restoreClip();
	}

	private static boolean isMenuState()
	{
		// True only for levels 0, 1, 4 and 5.
		if (currentLevel != 0 && currentLevel != 1 && currentLevel != 4 && currentLevel != 5)
			return false;

		return true;
	}

	static boolean isCutscene()
	{
		if (currentLevel == 3)
			return true;

		return false;
	}

	private static boolean isSlowSound(int index)
	{
		// Indices 6 and up are rate-limited by minSoundGap in playSound.
		if (index > 5)
			return true;

		return false;
	}

	private static void loadSounds()
	{
		// All 34 entries are read while the archive is open, and it is closed once the loop ends.
		Engine.openArchive("/3");

		for (int i = 0; i < 34; ++i)
		{
			try
			{
				bis[i] = new ByteArrayInputStream(Engine.readEntry(i));
				bisType[i] = Engine.lastEntryType;

				if (bisType[i] < 0 || bisType[i] > 2)
					bisType[i] = -1;   // unknown format, will not be played
			}
			catch (Exception e)
			{}
		}

		Engine.closeArchive();
	}

	/** Load one sound. */
	private static void loadSound(int index)
	{
		if (index < 0)
			return;

		// Reads the entry only if it is not already cached.
		if (bis[index] == null)
		{
			Engine.openArchive("/3");
			bis[index] = new ByteArrayInputStream(Engine.readEntry(index));
			Engine.closeArchive();
		}
	}

	private static void playSound(int index, int loopCount)
	{
		if (index < 0 || index >= 34 || !musicLoaded)
		{
			return;
		}

		// A rate-limited sound asked for too soon after the last one is dropped even when nothing
		// is playing.
		if (isSlowSound(index) && System.currentTimeMillis() - lastSoundStart < minSoundGap)
		{
			return;
		}

		if (isPlaying())
		{
			// The same sound already playing is only restarted if it is rate-limited and its gap
			// has passed.
			if (bestCombo == index)
			{
				if (!isSlowSound(index))
				{
					return;
				}
				long now = System.currentTimeMillis();
				if ((now - lastSoundStart) < minSoundGap)
				{
					return;
				}
			}
			else if (soundPriority[index] > soundPriority[bestCombo])
			{
				return;
			}
		}

		stopSound();

		try
		{
			// Rewinds the cached stream to its start so a sound can be played again.
			bis[index].reset();

			// A type of -1 makes this lookup throw, which the catch below absorbs.
			soundPlayer = Manager.createPlayer(bis[index], mimeTypes[bisType[index]]);

			// Zero is turned into -1, which in MMAPI means loop indefinitely; playSound(int)
			// passes 1 to play once.
			if (loopCount == 0)
				loopCount = -1;
			soundPlayer.setLoopCount(loopCount);

			final StringBuffer strPlay = new StringBuffer();
			strPlay.append("Play sound Id: ").append(index);

			soundPlayer.start();

			if (index == 15 || index == 14)
			{
				try
				{
					// Blocks the calling thread for 300 ms after starting sounds 14 and 15.
					Thread.sleep(300L);
				}
				catch (Exception e) {}
			}

			if (isSlowSound(index))
			{
				lastSoundStart = System.currentTimeMillis();
			}

			// Set only after a successful start, so a failed start leaves bestCombo at -1 from
			// stopSound.
			bestCombo = index;
		}
		catch (Exception e)
		{
			final StringBuffer strException = new StringBuffer();
			strException.append("exception when player start, index = ").append(index);
		}
	}

	/** Stop and release the player. */
	private static void stopSound()
	{
		if (soundPlayer == null)
			return;

		try
		{
			// If stop or close throws, the reference is kept, but bestCombo is still reset.
			soundPlayer.stop();
			soundPlayer.close();
			soundPlayer = null;
		}
		catch (Exception e)
		{
		}

		bestCombo = -1;
	}

	private static void releaseSound()
	{
		stopSound();
	}

	private static boolean isPlaying()
	{
		// Only STARTED counts; a prefetched or stopped player does not block new sounds.
		return (soundPlayer != null && soundPlayer.getState() == Player.STARTED);
	}

	private static void playSoundLooped(int index, int loopCount)
	{
		playSound(index, loopCount);
	}

	/** Play a sound once. */
	public static void playSound(int index)
	{
		playSoundLooped(index, 1);
	}

	public static void stopMusic()
	{
		stopSound();
	}

	private static void stopLoop()
	{
		stopSound();
	}

	private static void cancelSound()
	{
		stopSound();
	}

	private static void handleMenuKey(int keyCode)
	{
		switch (keyCode)
		{
			case 0:
			case 1:
			case 3:
				// Key 0 while stats[16] is 2 passes -1, which playSound rejects, so no click is
				// played.
				if (keyCode == 0 && player.stats[16] == 2)
				{
					playSound(-1);
					return;
				}
				playSound(30);
				break;

			default:
				break;
		}
	}

	/** Show the text with the given id as a timed message; a negative id clears it. */
	public static void showMessage(int textIdx)
	{
		if (textIdx < 0)
		{
			clearMessage();
			return;
		}

		// drawMessage subtracts 3 per call, so 110 lasts until the 37th call, which takes it to -1
		// and clears the message.
		msgCurrentLen = 110;

		msgCurrentText = getText(textIdx);
	}

	/** Draw the current message and count down its display time. */
	private static void drawMessage(Graphics g)
	{
		// The area is repainted on every call, even with no message showing.
		repaintArea(0, 35, 320, 240);

		if (msgCurrentText == null)
			return;

		if (msgCurrentLen >= 0)
			msgCurrentLen -= 3;

		if (msgCurrentLen <= 0)
			clearMessage();

		sprites[4].setStyle(0);
		sprites[4].drawText(g, msgCurrentText, 13, 159, Graphics.TOP | Graphics.LEFT);
	}

	/** Dismiss the message. */
	private static void clearMessage()
	{
		msgCurrentText = null;
	}

	/** Fill the screen with a translucent color; 0 selects the default color. */
	private static void drawBackdrop(int c)
	{
		if (!isBackdropEnabled())
			return;

		if (c == 0)
			c = 0x44FF0000;

		setOverlayColor(c);
		drawOverlay(screenGraphics, 0, 0, 320, 240);
	}

	private static void resetTimers()
	{
		for (int i = 0; i < spTimer.length; i++)
		{
			spTimer[i] = 0;
		}
	}

	/** Format seconds as m:ss. */
	private static String formatTime(int seconds)
	{
		if (spTimer == null)
			return null;

		// Example: 125 gives minutes 2 and seconds 5, formatted as "2:05".
		final int hours = seconds / 60 / 60;
		final int minutes = (seconds - hours * 60) / 60;
		final int secs = seconds % 60;

		String time = "" + secs;
		if (secs < 10) time = "0" + time;
		time = minutes + ":" + time;

		return time;
	}

	private static int indexOfLevel(String s)
	{
		if (s == "")
			return -1;

		// Linear search that returns the first matching name, or -1.
		for (int i = 0; i < levelNames.length; i++)
		{
			if (levelNames[i].equals(s))
			{
				return i;
			}
		}

		return -1;
	}

	private static void initSlots()
	{
		Sprite.allocSlots(4);

		for (int i = 0; i < 4; i++)
		{
			Sprite.assignSlot(i, defaultSlotValues[i]);
		}
	}

	private static void reloadSlots()
	{
		for (int i = 0; i < 4; i++)
		{
			// The current bindings are applied before the slot is released, because applySlot
			// reads slotRefs.
			applySlot(i);

			Sprite.releaseSlot(i);

			Sprite.assignSlot(i, defaultSlotValues[i]);
		}
	}

	private static void applySlot(int slot)
	{
		for (int i = 0; i < levelData2.length; i++)
		{
			// The bindings are applied once for every row naming this slot, so repeated rows bind
			// again.
			if (slot == levelData2[i][2])
			{
				for (int j = 0; j < Sprite.slotRefs[slot].length; j++)
				{
					Sprite sp = Sprite.slotSprites[slot][j];
					short ref = Sprite.slotRefs[slot][j];

					// high bits select the resource, low 10 bits the entry
					if (sp != null && ref != -1)
					{
						// Example: ref 2051 gives resource 2051 >> 10 = 2 and entry 2051 & 0x3FF =
						// 3.
						sp.bind(ref >> 10, ref & 0x3FF);
					}
				}
			}
		}
	}

	private static boolean hasLevel(int group, String levelName)
	{
		if (levelName == "") return false;

		for (int i = 0; i < levelData2.length; i++)
		{
			// indexOfLevel is recomputed for every row.
			if (levelData2[i][0] == group && levelData2[i][1] == indexOfLevel(levelName)) return true;
		}
		return false;
	}

	private static int findSlot(int group, String levelName)
	{
		for (int i = 0; i < levelData2.length; i++)
		{
			if (levelData2[i][0] == group && levelData2[i][1] == indexOfLevel(levelName)) return levelData2[i][2];
		}

		return -1;
	}

	public final void pointerPressed(int x, int y)
	{
		// Touch input is handled entirely by gameState.
		gameState.onPointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y)
	{
		gameState.onPointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y)
	{
		gameState.onPointerDragged(x, y);
	}

	private static void updateMenus()
	{
		// Hides the HUD and schedules the menu to close while the player is in state 11, while
		// input is blocked outside screen state 8, or while a no-delay screen is up.
		if (((Entity) player).state == 11
			|| inputBlocked && (dialog == null || dialog != null && dialog.hasNoDelay()) && screenState() != 8
			|| currentScreen != null && currentScreen.hasNoDelay())
		{
			GameFlags.hudEnabled = false;
			closeMenuPending = true;
		}

		// Shows the HUD again in state 17, or with the player in state 38, once the fade has ended
		// and input is free.
		if (currentState == 17 && !inputBlocked && dialog == null && fadeStep <= 0
			|| fadeStep <= 0 && ((Entity) player).state == 38 && !inputBlocked && (dialog == null || dialog != null && !dialog.hasNoDelay()))
		{
			GameFlags.hudEnabled = true;
		}

		if (pendingState > -1)
		{
			// A showing message suppresses the pending menu animation for this frame.
			if (msgCurrentText != null)
				return;

			if (menu != null)
			{
				menu.update(Engine.frameDelta);

				switch (pendingState)
				{
					case 0:
						menu.setAnimation(18, -1);
						menu.setPosition(283, 203);
						break;
					case 1:
						menu.setAnimation(19, -1);
						menu.setPosition(283, 203);
						break;
					case 2:
						menu.setAnimation(20, -1);
						menu.setPosition(283, 203);
						break;
					case 3:
						menu.setAnimation(21, -1);
						menu.setPosition(220, 210);
						break;
					case 4:
						menu.setAnimation(17, -1);
						menu.setPosition(60, 180);
						exitPending = false;
						break;
					case 5:
						menu.setAnimation(22, -1);
						menu.setPosition(291, 140);
						break;
					default:
						break;
				}

				menu.draw();
			}
		}

		if (GameFlags.hudEnabled && exitPending && !inputBlocked && dialog == null)
		{
			exitPending = false;
		}

		// hudVisible is only ever set true here; updateFrame is what clears it.
		if (GameFlags.hudEnabled || screenState() == 7 && currentScreen == null && dialog == null)
		{
			hudVisible = true;
		}

		if (!GameFlags.hudEnabled && !exitPending)
			return;

		if (exitPending && msgCurrentText == null)
		{
			int numFrames = sprites[14].getFrameCount(17);

			// coins serves as the tick counter here, so the blink advances on every tenth value.
			if ((coins % 10) == 0)
				blinkFrame++;

			if (blinkFrame >= numFrames)
				blinkFrame = 0;

			sprites[14].drawAnimFrame(screenGraphics, 17, blinkFrame, 60, 180, 0);
		}

		if (msgCurrentText != null)
			return;

		if (menu != null)
			menu.update(Engine.frameDelta);

		// With no selection, the button is drawn as a static frame chosen by GameFlags.
		if (menuSelection == -1)
		{
			sprites[14].drawFrame(screenGraphics, GameFlags.currentButtonFrame(), 60, 180, 0);
			return;
		}

		if (gameState.getSelection() == -9999)
		{
			sprites[14].drawFrame(screenGraphics, 1, 60, 180, 0);
			return;
		}

		// The animation is restarted only when it has ended or the selection has changed, so it is
		// not reset every frame.
		if (menu.isFinished() || menu.animId != menuSelection)
		{
			menu.setAnimation(menuSelection, 1);
		}

		menu.setPosition(60, 180);
		menu.draw();
	}

	private static void updateHud()
	{
		if (!hudVisible)
			return;

		// Attack button: a kind 1 target within 40 units with stats[9] above 0, using frames 16
		// and 17.
		if (player.target != null && spriteDistance(player.target, player) <= 40 && GameFlags.hudEnabled
			&& ((Entity) player).state != 72 && player.target.kind == 1 && player.target.stats[9] > 0)
		{
			if (gameState.isButtonPressed(5))
				sprites[14].drawFrame(screenGraphics, 17, 283, 203, 0);
			else
				sprites[14].drawFrame(screenGraphics, 16, 283, 203, 0);
		}
		else if (!inputBlocked && (dialog == null || dialog != null && !dialog.hasNoDelay())
			&& player.canInteract() && screenState() == 7 && player.pendingAction == -1 && player != null && !player.busy)
		{
			if (screenState() != 8 && !GameFlags.hudEnabled)
			{
				if (gameState.isButtonPressed(5))
					sprites[14].drawFrame(screenGraphics, 19, 220, 210, 0);
				else
					sprites[14].drawFrame(screenGraphics, 18, 220, 210, 0);
			}
			if (!cutsceneActive)
			{
				if (gameState.isButtonPressed(5))
					sprites[14].drawFrame(screenGraphics, 11, 283, 203, 0);
				else
					sprites[14].drawFrame(screenGraphics, 10, 283, 203, 0);
			}
		}
		else if (((Entity) player).state != 72)
		{
			if (!cutsceneActive && !lockSelector && !lockSelectorB)
			{
				Actor.hudLocked = false;

				if (fadeStep <= 0 && (GameFlags.hudEnabled || screenState() == 7)
					&& (player.equippedItem != -1 && player.stats[9] > 0 || ((Entity) player).state == 38 || player.canInteract()))
				{
					if (gameState.isButtonPressed(5))
						sprites[14].drawFrame(screenGraphics, 11, 283, 203, 0);
					else
						sprites[14].drawFrame(screenGraphics, 10, 283, 203, 0);
				}
			}
			else
			{
				// While a selector is locked, the button shows the current menu choice; example:
				// menuIndex 2 uses hudButtonFrames[4] when released and [5] when pressed.
				Actor.hudLocked = true;
				if (((Entity) player).state != 72)
				{
					if (gameState.isButtonPressed(5))
						sprites[14].drawFrame(screenGraphics, hudButtonFrames[(menuIndex << 1) + 1], 283, 203, 0);
					else
						sprites[14].drawFrame(screenGraphics, hudButtonFrames[menuIndex << 1], 283, 203, 0);
				}
			}
		}

		if (paused2)
		{
			// Registers touch area 11 as the 50x50 square at 266,115 around the button drawn at
			// 291,140.
			gameState.setButtonArea(11, 266, 115, 50, 50, 0);

			// blink the button
			if ((System.currentTimeMillis() & 0x200L) != 0L)
			{
				sprites[14].drawFrame(screenGraphics, 15, 291, 140, 0);
				return;
			}

			sprites[14].drawFrame(screenGraphics, 14, 291, 140, 0);
			return;
		}

		if (player.stats[11] > 0 && player.target != null && player.isInRange(player.target)
			&& (((Entity) player).state == 1 || ((Entity) player).state == 4))
		{
			gameState.setButtonArea(11, 266, 115, 50, 50, 0);

			if (gameState.isButtonPressed(11))
			{
				sprites[14].drawFrame(screenGraphics, 13, 291, 140, 0);
				return;
			}

			sprites[14].drawFrame(screenGraphics, 12, 291, 140, 0);
			return;
		}

		// This point is reached only when paused2 is false and the range button was not shown, so
		// touch area 11 is always cleared here.
		if (player.stats[11] <= 0 || player.target == null || !player.isInRange(player.target) || !paused2)
		{
			gameState.clearButtonArea(11);
		}
	}

	private void updateFrame()
	{
		// State 20 draws no HUD at all.
		if (currentState == 20)
		{
			return;
		}

		if (currentScreen != null && currentScreen.hasNoDelay() && dialog != null && dialog.hasNoDelay()
			|| dialog != null && dialog.hasNoDelay())
		{
			GameFlags.hudEnabled = false;
			hudVisible = false;
			closeMenuPending = true;
		}

		// Must run before updateHud, which reads the hudVisible and hudEnabled values set here.
		updateMenus();

		updateHud();

		// Touch area 12, the menu toggle drawn at 0,40: frame 21 while pressed and the menu is
		// open or a drag or hold is in progress, frame 20 otherwise.
		if (gameState.touchEnabled)
		{
			if (gameState.isButtonPressed(12))
			{
				if (GameFlags.isMenuOpen())
				{
					sprites[14].drawFrame(screenGraphics, 21, 0, 40, 0);
					return;
				}

				if (!gameState.isDragging() && !gameState.isHolding())
				{
					sprites[14].drawFrame(screenGraphics, 20, 0, 40, 0);
					return;
				}

				sprites[14].drawFrame(screenGraphics, 21, 0, 40, 0);
				return;
			}

			sprites[14].drawFrame(screenGraphics, 20, 0, 40, 0);
		}
	}

	/** Rect is {x, y, width, height}. */
	private static boolean pointInRect(int[] rect, int px, int py)
	{
		// Edges are inclusive: {10, 10, 5, 5} accepts x and y from 10 to 15.
		if ((px >= rect[0] && px <= rect[0] + rect[2]) && (py >= rect[1] && py <= rect[1] + rect[3]))
			return true;

		return false;
	}

	/** Select the target under the touched point. */
	public final void handleTouch(int px, int py)
	{
		try
		{
			if (Actor.targetCount > 0)
			{
				for (int i = 0; i < Actor.targetCount; ++i)
				{
					int[] rect = new int[4];

					// Hitboxes are in fixed point with 8 fractional bits; a span of 0x400 becomes
					// 4 pixels after the shift.
					rect[0] = tileToScreenX(player.targets[i].hitbox[0]);
					rect[1] = tileToScreenY(player.targets[i].hitbox[1]);
					rect[2] = (player.targets[i].hitbox[2] - player.targets[i].hitbox[0]) >> 8;
					rect[3] = (player.targets[i].hitbox[3] - player.targets[i].hitbox[1]) >> 8;

					// The first target in list order that contains the point wins.
					if (pointInRect(rect, px, py))
					{
						StringBuffer sb = new StringBuffer();
						sb.append("========= target touch index :").append(i);

						player.target = player.targets[i];

						return;
					}
				}
				return;
			}
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static boolean isBlockedState(int state)
	{
		for (int i = 0; i < blockedStates.length; ++i)
		{
			if (state == blockedStates[i])
				return true;
		}

		return false;
	}

	public static void saveClip()
	{
		// Must be called before the clip is changed; restoreClip puts back only this one saved
		// rectangle.
		clipX = getClipX();
		clipY = getClipY();
		clipW = getClipWidth();
		clipH = getClipHeight();
	}

	public static void restoreClip()
	{
		applyClip(screenGraphics, clipX, clipY, clipW, clipH);
	}
}
