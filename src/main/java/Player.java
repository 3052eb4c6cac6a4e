/*
 * Runs the player character for one update at a time. update first advances its sprites, then runs
 * checks for reloading, projectile hits, target scanning, weapon swapping and health regeneration,
 * and then branches on the numeric state to read keys, set velocities and animations and choose
 * the next state. Motion goes through move and moveAxis, which test the tile neighbourhood and the
 * pixel limits in moveLimits; postUpdate then applies whatever velocity is left. Firing, reloading
 * and specials store the interrupted state in savedState, and restoreState resumes it afterwards.
 * Targeting, free aim with lock-on, the air strike and the grapple rope are smaller state machines
 * driven from the same update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities use 256 units per pixel, and tiles are 20 pixels square. So (posX >> 8)
 * / 20 is a tile column, and tileX * 20 + 10 << 8 is a tile centre. stats[2] is health and
 * stats[1] its maximum, stats[9] the clip and stats[10] the reserve, where -1 means the reserve is
 * not used up. Several paths read or write Game.player instead of this, so they act on this object
 * only when it is Game.player. A case of update that returns skips the postUpdate call at the end
 * of update; a case that breaks reaches it.
 */
final class Player extends Entity {
  /**
   * Movement limits in pixels: [0] and [1] are the minimum x and y, [2] and [3] the maximum.
   * resetState fills them from Game.levelMetrics; canMove and planStrikeLine clamp against them.
   */
  public static int[] moveLimits;
  static {
    Player.moveLimits = new int[4];
  }
  
  /**
   * The entity the player aims at, chosen by scanTargets and pickTarget. While an air strike runs,
   * updateAirStrike also stores its marker entity here and waits until the marker's stats[0]
   * becomes 1.
   */
  Entity target;
  /**
   * Capacity of the nearby array. The constructor reads it, so changing it later does not resize
   * arrays that already exist. The second static block sets it to 8 before any Player is built.
   */
  public static int maxNearby;
  /**
   * Number of filled entries in nearby. It is static, so every Player instance shares it, and each
   * scanTargets call rewrites it.
   */
  public static int nearbyCount;
  /**
   * Candidates from the latest scan, filled from index 0. scanTargets clears the whole array
   * first, so entries past nearbyCount are null.
   */
  Entity[] nearby;
  
  /**
   * Extra animator advanced together with the other sprites in update. It is cleared to null in
   * states 42 and 69, on the state 41 riding path, and when animation 141 ends.
   */
  Animator effectSprite;
  boolean paused;
  /**
   * Starts true. In state 11 it is set true again when fire input finds the carried object in
   * state 0 and switches it to state 2.
   */
  boolean dropPending;
  /**
   * Gate for fire, meleeAttack and startSpecial: each of them returns without acting while this is
   * false. Case 0 of update and resetState set it back to true, and state 11 reads it through
   * Game.player.
   */
  boolean canAct;
  /**
   * When true, the paths that would continue a dash (state 14) after a ledge climb or corner turn
   * enter walking state 2 instead. It also blocks starting a dash from idle.
   */
  boolean waitingForRelease;
  /**
   * Case 0 of update turns it back on when the player spawns.
   */
  boolean moveKeysEnabled;
  
  /**
   * Set to 100 in crouch state 37, and to 0 when a crouch shot that is out of reach goes through
   * state 70.
   */
  int jumpCount;
  /**
   * Slope step for horizontal moves, set by updateSlope. In moveAxis, 1 adds a negative vertical
   * step, 2 adds a positive one and 0 adds none. update clears it in every state except 2, 41 and
   * 43.
   */
  int slopeDir;
  /**
   * Counts updates in air strike substate 2 once the plane has passed. It is reset when the last
   * missile spawns, so the wait of more than 16 updates before the strike ends counts from that
   * point.
   */
  int strikeTicks;
  
  /**
   * Active weapon slot, or -1 for none. It indexes weaponTable rows of seven ints. The code here
   * reads [0] as the clip size, [2] as the reload time copied into stats[13], [3] as the ammo one
   * shot costs, and [4] as the reserve given by a refill or a pickup.
   */
  int currentSlot;
  /**
   * Second carried slot. It stays -1 until selectWeapon mode 0 first moves the current slot here;
   * that slot's clip and reserve then wait in stats[17] and stats[18].
   */
  int previousSlot;
  
  /**
   * Direction of a one-tile step, a dash or an edge move: 1 moves with negative velY, 2 with
   * negative velX, 3 with positive velY and 4 with positive velX. 0 means no direction.
   */
  public int moveDir;
  /**
   * Read by states 23 and 24. A value of 1 goes straight to animation 86 and keeps velX unchanged
   * in state 24. Values 2 and 4 wait for animation 83 to finish. Any other value refreshes and
   * plays 85 at once.
   */
  public int pendingAction;
  /**
   * Counter for the state 10 step. State 10 moves while the counter is negative and adds one per
   * update, so a value of -3 gives three moving updates and then idle. Walking resets only
   * non-negative values to 0, so a pending negative count is kept.
   */
  public int stepIndex;
  
  public boolean facingLeft;
  /**
   * In walking state 2, vertical movement shows animation 60 or 59 instead of 4 while this is set.
   */
  public boolean turboMode;
  
  public int boostX;
  public int boostY;
  
  /**
   * Number of updates in which takeDamage ignores hits. update lowers it by one per update,
   * regardless of slow motion, and never lets it go below 0.
   */
  public int immunityTimer;
  /**
   * While positive in dash state 14, it counts down by one per update and the dash keeps moving.
   * When it reaches 0, the player stops and returns to idle.
   */
  public int stunTimer;
  /**
   * Flat table with seven ints per weapon slot, read at slot * 7 + field. The fields are listed at
   * currentSlot.
   */
  static int[] weaponTable;
  /**
   * State 71 sets this to true; while it is true, fire returns without shooting.
   */
  public static boolean fireLocked;
  /**
   * Vector from the shooter to the aim point, written by the latest aimAngleTo call.
   * targetDistance reads it, so that result depends on which entity was aimed at last.
   */
  static int aimDx;
  static int aimDy;
  /**
   * Angle to the current target. Without a target it is set to toAngle(0) or toAngle(180) by the
   * facing. The aim tables and the melee table are indexed from it.
   */
  int aimAngle;
  /**
   * Copy of aimAngle taken when a shot starts. State 3 spawns shots along this copy, so
   * re-targeting during the animation does not turn shots already under way.
   */
  int shotAngle;
  /**
   * Shooting animations by 30-degree sector: 13 entries indexed by (degrees + 15) / 30. Both 0 and
   * 360 degrees therefore land on entry 11.
   */
  public static final int[] aimAnims;
  /**
   * Same sectors as aimAnims. fire uses this table when the saved state is 4 or 70.
   */
  public static final int[] climbAimAnims;
  /**
   * Riding shot animations by 45-degree sector: 9 entries indexed by (degrees + 22) / 45. Both 0
   * and 360 degrees give 169.
   */
  public static final int[] rideAimAnims;
  /**
   * Melee animations by 60-degree sector: 7 entries indexed by (degrees + 30) / 60, used when
   * setState enters state 39.
   */
  public static final int[] meleeAnims;
  /**
   * Set to true by each aimed shot, then set to false again if the target cannot see the player.
   */
  static boolean targetInSight;
  /**
   * Updates to wait before health regenerates. takeDamage sets it to 30 and regenerate counts it
   * down.
   */
  static int regenDelay;
  /**
   * Latches on the first hit of the default kind, and at that moment starts hitEffectTimer at 6.
   */
  static boolean hitEffectStarted;
  static int hitEffectTimer;
  /**
   * Must be true for startSpecial to launch the meter air strike, and for canUseSpecial.
   */
  static boolean specialEnabled;
  
  /**
   * Centre of the strike line in planStrikeLine, and the point where drawTimer draws. Substate 3
   * copies the held object's position here, and substate 2 writes each missile's x into
   * strikeOriginX.
   */
  int strikeOriginX;
  int strikeOriginY;
  /**
   * Substate of state 18. updateAirStrike and updateFreeAim both use it; freeAim decides which of
   * the two reads it.
   */
  int subState;
  /**
   * Milliseconds left on the strike countdown. Substate 3 lowers it by Engine.frameTime each
   * update, and substate 4 resets it to 0.
   */
  public int strikeTimer;
  /**
   * Target points stored as x, y pairs in fixed point. The initial 38 ints hold the default 19
   * pairs; both planners allocate a larger array when spawnCount needs more.
   */
  private int[] spawnPoints;
  /**
   * Index of the next pair to drop in substate 2.
   */
  private int spawnIndex;
  /**
   * Number of missiles to drop: 19 by default, 8 in mode 1 without a held object, or derived from
   * the distance to the held object in mode 1.
   */
  public int spawnCount;
  /**
   * 0 for a strike paid from the stats[19] meter, 1 for a strike called while holding a type 20
   * object.
   */
  public int spawnMode;
  /**
   * In level 2, places the second half of the strike line at 20 px below the view top.
   */
  public boolean strikeLowHalf;
  /**
   * Set while state 18 runs free aim instead of the air strike. isFreeAiming also reports true in
   * state 38.
   */
  public boolean freeAim;
  /**
   * Lock-on phase for updateLockOn: -1 idle, 0 locking, 1 spawning the charge effect, 2 charging,
   * 3 applying damage.
   */
  public int attackPhase;
  /**
   * Effect spawned in phase 1. It is removed when its sprite finishes in phase 2.
   */
  Entity chargeEffect;
  /**
   * Camera pan per update in pixels, set by readPanKeys. With no key held it is halved each
   * update, for example 7, 3, 1, 0.
   */
  public int panSpeedX;
  public int panSpeedY;
  /**
   * Idle sway for free aim. swayTicks counts the cycle, and swayDx and swayDy are the pixel
   * nudges. After a shot, swayDy carries the recoil instead.
   */
  public int swayTicks;
  public int swayDy;
  public int swayDx;
  /**
   * Screen-centre point, in pixels, of the last free-aim shot or lock-on test.
   */
  public int crosshairX;
  public int crosshairY;
  /**
   * Set when a free-aim shot lands inside a type 10 actor whose stats[5] is 3.
   */
  public static boolean switchTouched;
  /**
   * Entity held by the lock-on. It is static, so it survives across updates until the target is
   * destroyed or the crosshair drifts away.
   */
  public static Entity lockedTarget;
  /**
   * Number of updates the lock has held, capped at 28. Fire is accepted only once the cap is
   * reached.
   */
  public static int lockTicks;
  /**
   * Angle the rope turns per update in swingRope.
   */
  public int swingStep;
  /**
   * Rope direction. After attaching, it points from the end point to the player, and the swing
   * centres it on 64.
   */
  public int ropeAngle;
  /**
   * Rope length measured from the end point. moveProgress is the current length, moveLength the
   * full shot distance, and reelSpeed the change per update.
   */
  public int moveProgress;
  public int moveLength;
  public int reelSpeed;
  /**
   * While on the rope, stats[14] changes by stat14Step each update until it reaches stat14Goal,
   * which is copied from the grapple point's stats[2].
   */
  public int stat14Step;
  public int stat14Goal;
  /**
   * Grapple point picked by scanTargets: a type 28 entity above the player and at least 60 away.
   * While it is set, fire in idle or in a fall starts state 47 instead of shooting.
   */
  Entity grappleTarget;
  
  /**
   * Rope endpoints in fixed point. The start is the player's hand, taken from weaponBox; the end
   * is the rope tip, which ends at the grapple point.
   */
  public int startFx;
  public int startFy;
  public int endFx;
  public int endFy;
  /**
   * Copied from the grapple point's stats[1]. updateGrapple attaches for 0, 1, 3 and 4. In state
   * 48, 0 climbs up once reeled in, 1 starts swinging and 3 slides towards endFx.
   */
  public int moveMode;
  /**
   * Shortest rope length at which hanging state 53 stops climbing up. A value of 0 or less lets
   * climbing continue, and for sliding down 100 is used instead.
   */
  public int ropeStopLength;
  
  /**
   * Starts with no weapon slot, 19 strike points and a rope swing step of toAngle(8). The entity's
   * state and stats are not set here.
   */
  Player() {
    super();
    nearby = new Entity[Player.maxNearby];
    paused = false;
    dropPending = true;
    canAct = true;
    waitingForRelease = false;
    moveKeysEnabled = true;
    jumpCount = 0;
    slopeDir = 0;
    strikeTicks = 0;
    currentSlot = -1;
    previousSlot = -1;
    moveDir = 0;
    pendingAction = 0;
    stepIndex = 0;
    facingLeft = false;
    turboMode = false;
    boostX = 0;
    boostY = 0;
    immunityTimer = 0;
    stunTimer = 0;
    strikeTimer = 0;
    // Holds 19 x, y pairs, matching the default spawnCount.
    spawnPoints = new int[38];
    spawnIndex = 0;
    spawnCount = 19;
    spawnMode = 0;
    strikeLowHalf = false;
    freeAim = false;
    attackPhase = -1;
    panSpeedX = 0;
    panSpeedY = 0;
    swayTicks = 0;
    swayDy = 0;
    swayDx = 0;
    crosshairX = 0;
    crosshairY = 0;
    swingStep = Engine.toAngle(8);
    ropeAngle = 0;
    moveProgress = 0;
    moveLength = 0;
    reelSpeed = 0;
    stat14Step = 0;
    stat14Goal = 100;
    startFx = 0;
    startFy = 0;
    endFx = 0;
    endFy = 0;
    moveMode = 0;
    ropeStopLength = 0;
  }
  
  /**
   * Re-reads the movement limits from the level size and records the current position in stats[6]
   * and stats[7]; state 16 snaps to whatever point those hold. It also zeroes the dash meter
   * stats[5] and the slide counter stats[8].
   */
  public final void resetState() {
    Player.moveLimits[0] = 0;
    Player.moveLimits[1] = 0;
    Player.moveLimits[2] = Game.levelMetrics[2];
    Player.moveLimits[3] = Game.levelMetrics[3];
    this.stats[5] = 0;
    this.stats[6] = super.posX;
    this.stats[7] = super.posY;
    this.stats[8] = 0;
    this.canAct = true;
  }
  
  /**
   * Loads a full clip and the refill reserve for the current slot. With no slot (-1) the stats are
   * left as they are.
   */
  private void refillAmmo() {
    if (this.currentSlot != -1) {
      this.stats[9] = Player.weaponTable[this.currentSlot * 7 + 0];
      this.stats[10] = Player.weaponTable[this.currentSlot * 7 + 4];
    }
  }
  
  /**
   * True only while weapons are enabled, a slot or a target exists, and a key in mask 16416 is
   * held. Because it reads held keys rather than presses, holding the key lets state 3 chain shot
   * after shot.
   */
  private boolean firePressed() {
    if (!Game.weaponsDisabled) {
      if (this.currentSlot != -1 || this.target != null) {
        if (Game.isKeyDown(16416)) {
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }
  
  /**
   * checkActive lets a caller skip the state logic for an inactive player. Sprites, immunity and
   * the stepped script still advance before that check.
   */
  public final void update(final boolean checkActive) {
    this.preUpdate();
    int frameTime = Engine.frameTime;
    if (Game.slowMotion) {
      // Slow motion divides the time fed to the sprites, e.g. a frame time of 40 with a divisor of 4
      // advances them by 10.
      frameTime /= Game.slowFactor;
    }
    if (this.sprite != null) {
      this.sprite.update(frameTime);
    }
    if (super.overlaySprite != null) {
      super.overlaySprite.update(frameTime);
    }
    if (super.extraSprite != null) {
      super.extraSprite.update(frameTime);
    }
    if (this.effectSprite != null) {
      this.effectSprite.update(frameTime);
    }
    // A dialog that waits for a key freezes the player's logic after the sprites have advanced.
    // Free aim is exempt from this.
    if (Game.dialog != null && Game.dialog.waitsForKey() && !this.isFreeAiming()) {
      return;
    }
    // While moveKeysEnabled is false the keys in mask 16350 are discarded every update, so they cannot
    // start walking or dashing.
    if (!this.moveKeysEnabled) {
      Game.clearKeys(16350);
    }
    // Immunity counts updates rather than time, so slow motion does not stretch it.
    --this.immunityTimer;
    if (this.immunityTimer <= 0) {
      this.immunityTimer = 0;
    }
    // The stepped script runs before the active check, so it advances even when checkActive stops
    // everything after it.
    if (this.steppedScript != null) {
      this.steppedScript.step();
      if (!this.steppedScript.active) {
        this.steppedScript = null;
      }
    }
    if (checkActive && !this.isActive()) {
      return;
    }
    // The dash meter stats[5] is kept only in dash states 14 and 22; every other state zeroes it
    // here.
    if (this.state != 14 && this.state != 22) {
      if (this.stats[5] != 0) {
        this.stats[5] = 0;
      }
    }
    // These checks run before the state switch, so a reload, a hit or a fresh target can change
    // state or target before the switch reads them.
    this.checkReload();
    this.checkHazards();
    this.scanTargets();
    this.checkWeaponSwap();
    this.regenerate();
    this.refresh();
    if (this.state != 2 && this.state != 41 && this.state != 43) {
      this.slopeDir = 0;
    }
    // Platform types 5 and 23 carry the player by their own velocity before any state code moves
    // the player.
    if (this.platform != null && (this.platform.type == 5 || this.platform.type == 23)) {
      super.posX += this.platform.velX;
      super.posY += this.platform.velY;
    }
    // While idle with a grapple point in reach, shows hint 15 once checkHint allows it.
    if (this.grappleTarget != null && this.state == 1 && this.checkHint(15, super.posX, super.posY)) {
      this.showHint();
    }
    // Each case handles one state. Cases that return skip postUpdate for this update.
    switch (this.state) {
      // Spawn: resets the limits, picks no slot when stats[16] is 2 and slot 2 otherwise, fills
      // the ammo, and enters idle with movement keys and actions enabled.
      case 0: {
        this.resetState();
        if (this.stats[16] == 2) {
          this.currentSlot = -1;
        }
        else {
          this.currentSlot = 2;
        }
        this.refillAmmo();
        this.state = 1;
        this.setAnimation(0, -1);
        this.moveKeysEnabled = true;
        this.canAct = true;
        break;
      }
      case 1: {
        // A height of 12800 is 50 px. Climbing states use 5120 (20 px), and checkHazards compares
        // projectile heights against this value.
        this.height = 12800;
        // Animation 9 is a one-tile step: the speed is 5120 (one tile) divided by the frame count,
        // so 8 frames give 640 per update. When the animation finishes, the step ends and idle
        // resumes.
        if (this.getAnimation() == 9) {
          switch (this.moveDir) {
            case 1: {
              this.velY = -(5120 / this.getFrameCount());
              break;
            }
            case 2: {
              this.velX = -(5120 / this.getFrameCount());
              break;
            }
            case 3: {
              this.velY = 5120 / this.getFrameCount();
              break;
            }
            case 4: {
              this.velX = 5120 / this.getFrameCount();
              break;
            }
          }
          if (this.sprite.isFinished()) {
            this.setAnimation(0, -1);
            this.moveDir = 0;
            this.velY = 0;
            this.velX = 0;
          }
          else {
            this.move();
          }
        }
        // While animation 232 or 121 plays, idle ignores input.
        if (this.getAnimation() != 232 && this.getAnimation() != 121) {
          if (Game.isKeyDown(16350) && this.getAnimation() != 9) {
            this.probeTiles();
            int anim = 4;
            final boolean turnedLeft = (super.flags & 0x1) != 0x0;
            // A walk starts only on a floor tile, on a type 104 platform with stats[2] of 2, or on
            // a type 4 platform playing animation 58.
            if (Entity.isFloor(this.tiles[8]) || (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) || (this.platform != null && this.platform.type == 4 && this.platform.getAnimation() == 58)) {
              if (Game.isKeyDown(4112)) {
                // Pressing the mask that would turn away from the current facing, while a target
                // is set and stepIndex is negative, enters state 10 with animation 2 instead of
                // turning.
                if (this.target != null && this.stepIndex < 0 && !turnedLeft) {
                  anim = 2;
                  this.state = 10;
                  this.stepIndex = 0;
                }
                else {
                  if (this.stepIndex >= 0) {
                    this.stepIndex = 0;
                  }
                  this.setFacing(true);
                }
              }
              if (Game.isKeyDown(8256)) {
                if (this.target != null && this.stepIndex < 0 && turnedLeft) {
                  anim = 2;
                  this.state = 10;
                  this.stepIndex = 0;
                }
                else {
                  if (this.stepIndex >= 0) {
                    this.stepIndex = 0;
                  }
                  this.setFacing(false);
                }
              }
              // Masks 130 and 520 only set the facing here; the walking state applies their
              // movement.
              if (Game.isKeyDown(130)) {
                if (this.stepIndex >= 0) {
                  this.stepIndex = 0;
                }
                this.setFacing(true);
              }
              if (Game.isKeyDown(520)) {
                if (this.stepIndex >= 0) {
                  this.stepIndex = 0;
                }
                this.setFacing(false);
              }
              // Animation 4 is used unless state 10 picked 2. On a type 104 platform with stats[2]
              // of 2 the walk is state 21; everywhere else it is state 2.
              this.setAnimation(anim, -1);
              if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) {
                this.state = 21;
              }
              else {
                this.state = 2;
              }
            }
          }
          // Fire takes priority over melee (mask 262144), which takes priority over the special
          // (mask 1). With a grapple point in reach, fire starts the grapple instead of a shot.
          if (this.firePressed()) {
            this.velX = 0;
            this.velY = 0;
            if (this.grappleTarget != null) {
              this.setState(47);
            }
            else {
              this.fire(1);
            }
          }
          else if (Game.isKeyPressed(262144)) {
            if (this.target != null && this.inMeleeRange(this.target) && this.stats[11] > 0) {
              this.meleeAttack();
            }
          }
          else if (Game.isKeyPressed(1)) {
            this.startSpecial(1);
          }
          // A double tap or a swipe starts a dash with the meter stats[5] at 100, unless
          // waitingForRelease is set or stats[16] is 2. The double-tapped mask or the swipe
          // direction sets moveDir and the facing.
          if ((Game.isDoubleTap(16350) || Game.swipeAny) && !this.waitingForRelease && this.stats[16] != 2) {
            this.setAnimation(35, -1);
            if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) {
              this.state = 22;
              this.stats[5] = 100;
            }
            else {
              this.state = 14;
              this.stats[5] = 100;
            }
            if (Game.isDoubleTap(4112) || Game.swipeLeft) {
              this.moveDir = 2;
              this.setFacing(true);
            }
            else if (Game.isDoubleTap(8256) || Game.swipeRight) {
              this.moveDir = 4;
              this.setFacing(false);
            }
          }
        }
        break;
      }
      // Walking (2) and crouch walking (36) share this code. State 36 uses 768 and 512 instead of
      // 1792 (7 px) and 1280 (5 px).
      case 2:
      case 36: {
        if (this.getAnimation() == 232 || this.getAnimation() == 121) {
          break;
        }
        this.height = 12800;
        // On a type 104 platform with stats[2] of 2, walking hands over to state 21 and returns,
        // skipping postUpdate.
        if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2 && this.state != 36) {
          this.velX = 0;
          this.velY = 0;
          this.setAnimation(1, -1);
          this.state = 21;
          return;
        }
        if (Game.isKeyDown(16350)) {
          this.probeTiles();
          // Velocities are rebuilt from the keys held in this update, so releasing a key stops
          // that axis at once.
          if (Entity.isFloor(this.tiles[8]) || (this.platform != null && this.platform.type == 4 && this.platform.getAnimation() == 58)) {
            this.velX = 0;
            this.velY = 0;
            int anim = 4;
            int walkSpeed = 1792;
            int climbSpeed = 1280;
            if (this.state == 36) {
              walkSpeed = 768;
              climbSpeed = 512;
            }
            // Masks 1028 and 2304 set only velY. In turbo mode they switch the animation to 60 or
            // 59.
            if (Game.isKeyDown(1028)) {
              this.velY = -climbSpeed;
              if (this.turboMode) {
                anim = 60;
              }
            }
            if (Game.isKeyDown(2304)) {
              this.velY = climbSpeed;
              if (this.turboMode) {
                anim = 59;
              }
            }
            // Crouch walking passes allowBackStep as false, so it never enters state 10. walk
            // returns the animation to show.
            if (Game.isKeyDown(4112)) {
              if (this.state == 36) {
                anim = this.walk(true, false, walkSpeed);
              }
              else {
                anim = this.walk(true, true, walkSpeed);
              }
            }
            if (Game.isKeyDown(8256)) {
              if (this.state == 36) {
                anim = this.walk(false, false, walkSpeed);
              }
              else {
                anim = this.walk(false, true, walkSpeed);
              }
            }
            // Masks 2, 128, 8 and 512 combine a vertical speed with a walk without the state 10
            // step; the animation they return is ignored.
            if (Game.isKeyDown(2)) {
              this.velY = -climbSpeed;
              this.walk(true, false, walkSpeed);
            }
            if (Game.isKeyDown(128)) {
              this.velY = climbSpeed;
              this.walk(true, false, walkSpeed);
            }
            if (Game.isKeyDown(8)) {
              this.velY = -climbSpeed;
              this.walk(false, false, walkSpeed);
            }
            if (Game.isKeyDown(512)) {
              this.velY = climbSpeed;
              this.walk(false, false, walkSpeed);
            }
            // Crouch walking shows animation 113 in every direction.
            if (this.state == 36) {
              anim = 113;
            }
            this.setAnimation(anim, -1);
            this.move();
          }
        }
        else {
          // With no movement key, crouch walking settles into crouch state 37 and walking returns
          // to idle.
          this.velX = 0;
          this.velY = 0;
          if (this.state == 36) {
            this.setAnimation(114, -1);
            this.state = 37;
          }
          else if (this.getAnimation() != 121 && this.getAnimation() != 232) {
            this.setAnimation(0, -1);
            this.state = 1;
          }
        }
        // Crouch firing: within 40 of the target it calls fire(37), which may start the close
        // attack. Otherwise state 70 plays animation 239 with savedState 36, and state 70 fires
        // when that animation ends.
        int targetDistance = -1;
        if (this.state == 36 && this.target != null) {
          targetDistance = Game.distanceBetween(this.target, this);
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          if (this.state != 36 && this.state != 37) {
            this.fire(1);
          }
          else if (this.target != null && targetDistance <= 40) {
            this.fire(37);
          }
          else {
            this.state = 70;
            Game.player.setAnimation(239, 1);
            Game.player.jumpCount = 0;
            super.savedState = 36;
          }
        }
        else if (Game.isKeyPressed(1) && this.state != 36) {
          this.startSpecial(1);
        }
        break;
      }
      // Shooting. If animation 0 has been set meanwhile, the shot is cancelled back to idle and
      // postUpdate is skipped.
      case 3: {
        if (this.getAnimation() == 0) {
          this.state = 1;
          return;
        }
        // When the shot animation ends, a held fire key with a loaded clip chains another shot and
        // leaves savedState alone. Otherwise the interrupted state resumes.
        if (this.sprite.isFinished()) {
          if (this.firePressed() && this.stats[9] > 0) {
            this.fire(3);
            break;
          }
          this.restoreState();
          break;
        }
        // The weapon box is all zero on frames without a muzzle point, so shots spawn only on
        // frames where the box is set.
        this.updateBox(2);
        if (this.weaponBox[1] == 0 && this.weaponBox[3] == 0 && this.weaponBox[0] == 0 && this.weaponBox[2] == 0) {
          break;
        }
        // Slot 3 spawns shot type 11 with a muzzle flash. Slot 4 throws projectile 63 at the
        // target's vertical centre, or ahead along shotAngle without a target. Other slots spawn
        // a plain bullet.
        if (this.currentSlot == 3) {
          Game.spawnShot(11, this.shotAngle, this.weaponBox[0], this.weaponBox[1], super.layer, super.posX, super.posY, true);
          this.showMuzzleFlash();
          break;
        }
        if (this.currentSlot == 4) {
          if (this.target != null) {
            this.spawnProjectile(63, this.target.posX, (this.target.bounds[1] + this.target.bounds[3]) / 2);
            break;
          }
          this.spawnProjectile(63, super.posX + 200 * Engine.cos(this.shotAngle), super.posY);
          break;
        }
        Game.spawnBullet(0, this.shotAngle, this.weaponBox[0], this.weaponBox[1], super.layer, super.posX, super.posY, true, 0);
        break;
      }
      // Holding on a climbable tile. Tile code 1 under the player immediately starts a one-tile
      // step upward.
      case 4: {
        this.probeTiles();
        if (this.tiles[8] == 1) {
          this.setAnimation(9, 1);
          this.state = 1;
          this.moveDir = 1;
          return;
        }
        // The lower height of 5120 (20 px) changes which projectiles checkHazards counts as hits.
        this.height = 5120;
        if (this.getAnimation() == 5 || this.getAnimation() == 7) {
          this.velX = 0;
          this.velY = 0;
        }
        // Animation 5 is the grab; when it ends it turns into the hold loop 7.
        if (this.getAnimation() == 5 && this.sprite.isFinished()) {
          this.setAnimation(7, -1);
        }
        // With a movement key held, the code of the tile under the player decides the exit: 4 with
        // mask 1038 leaves upward, 5 with 2944 downward, 6 with 4242 to the left, 7 with 8776 to
        // the right. Each exit needs a floor tile next in that direction; a blocked exit keeps the
        // hold.
        if (Game.isKeyDown(16350) && this.getAnimation() != 5 && Entity.isFloor(this.tiles[8])) {
          final int tileX = (super.posX >> 8) / 20;
          final int tileY = (super.posY >> 8) / 20;
          if (Game.isKeyDown(1038) && this.tiles[8] == 4) {
            if (Entity.isFloor(Game.tileAt(tileX, tileY - 1))) {
              this.setAnimation(9, 1);
              this.state = 1;
              this.moveDir = 1;
              return;
            }
            this.setAnimation(7, -1);
            this.state = 4;
            return;
          }
          if (Game.isKeyDown(2944) && this.tiles[8] == 5) {
            if (Entity.isFloor(Game.tileAt(tileX, tileY + 1))) {
              this.setAnimation(9, 1);
              this.state = 1;
              this.moveDir = 3;
              return;
            }
            this.setAnimation(7, -1);
            this.state = 4;
            return;
          }
          if (Game.isKeyDown(4242)) {
            this.setFacing(true);
            if (this.tiles[8] == 6) {
              if (Entity.isFloor(Game.tileAt(tileX - 1, tileY))) {
                this.setAnimation(9, 1);
                this.state = 1;
                this.moveDir = 2;
                return;
              }
              this.setAnimation(7, -1);
              this.state = 4;
              return;
            }
          }
          if (Game.isKeyDown(8776)) {
            this.setFacing(false);
            if (this.tiles[8] == 7) {
              if (Entity.isFloor(Game.tileAt(tileX + 1, tileY))) {
                this.setAnimation(9, 1);
                this.state = 1;
                this.moveDir = 4;
                return;
              }
              this.setAnimation(7, -1);
              this.state = 4;
              return;
            }
          }
          // Any other movement key starts climb movement in state 5.
          this.setAnimation(8, -1);
          this.state = 5;
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(4);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(4);
          break;
        }
        if (Game.isKeyPressed(262144) && this.target != null && this.inMeleeRange(this.target) && this.stats[11] > 0) {
          this.meleeAttack();
        }
        break;
      }
      // Climb movement. Velocities are rebuilt each update, 1280 vertically and 1536 horizontally,
      // and the same edge exits as in state 4 apply.
      case 5: {
        this.height = 5120;
        if (Game.isKeyDown(16350)) {
          this.probeTiles();
          if (Entity.isFloor(this.tiles[8])) {
            this.velX = 0;
            this.velY = 0;
            final int tileX = (super.posX >> 8) / 20;
            final int tileY = (super.posY >> 8) / 20;
            if (Game.isKeyDown(1038)) {
              if (this.tiles[8] == 4) {
                if (Entity.isFloor(Game.tileAt(tileX, tileY - 1))) {
                  this.setAnimation(9, 1);
                  this.state = 1;
                  this.moveDir = 1;
                  return;
                }
                this.setAnimation(7, -1);
                this.state = 4;
                return;
              }
              // Vertical movement is withheld on the opposite edge code, so 1038 on code 5 does
              // not move, and neither does 2944 on code 4.
              if (this.tiles[8] != 5) {
                this.velY = -1280;
              }
            }
            if (Game.isKeyDown(2944)) {
              if (this.tiles[8] == 5) {
                if (Entity.isFloor(Game.tileAt(tileX, tileY + 1))) {
                  this.setAnimation(9, 1);
                  this.state = 1;
                  this.moveDir = 3;
                  return;
                }
                this.setAnimation(7, -1);
                this.state = 4;
                return;
              }
              if (this.tiles[8] != 4) {
                this.velY = 1280;
              }
            }
            if (Game.isKeyDown(4242)) {
              this.setFacing(true);
              if (this.tiles[8] == 6) {
                if (Entity.isFloor(Game.tileAt(tileX - 1, tileY))) {
                  this.setAnimation(9, 1);
                  this.state = 1;
                  this.moveDir = 2;
                  return;
                }
                this.setAnimation(7, -1);
                this.state = 4;
                return;
              }
              // Pushing 4242 on code 7, or 8776 on code 6, stops the player and plays 54 in state
              // 13, which tries a ledge climb when the animation ends.
              if (this.tiles[8] == 7) {
                this.velX = 0;
                this.velY = 0;
                this.setAnimation(54, 1);
                this.state = 13;
                return;
              }
              this.velX = -1536;
            }
            if (Game.isKeyDown(8776)) {
              this.setFacing(false);
              if (this.tiles[8] == 7) {
                if (Entity.isFloor(Game.tileAt(tileX + 1, tileY))) {
                  this.setAnimation(9, 1);
                  this.state = 1;
                  this.moveDir = 4;
                  return;
                }
                this.setAnimation(7, -1);
                this.state = 4;
                return;
              }
              if (this.tiles[8] == 6) {
                this.velX = 0;
                this.velY = 0;
                this.setAnimation(54, 1);
                this.state = 13;
                return;
              }
              this.velX = 1536;
            }
            this.setAnimation(8, -1);
            this.move();
          }
          // Landing on a code 1 tile after the move starts a one-tile step upward.
          if (this.tiles[8] == 1) {
            this.setAnimation(9, 1);
            this.state = 1;
            this.moveDir = 1;
            return;
          }
        }
        else {
          // Releasing all movement keys returns to the hold in state 4.
          this.velX = 0;
          this.velY = 0;
          this.setAnimation(7, -1);
          this.state = 4;
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(4);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(4);
        }
        break;
      }
      // State 6 is entered from moveAxis at a grid edge with stats[3] set to -1. It continues
      // while the key for moveDir stays held.
      case 6: {
        if ((this.moveDir == 3 && Game.isKeyDown(2944)) || (this.moveDir == 1 && Game.isKeyDown(1038)) || (this.moveDir == 2 && Game.isKeyDown(4242)) || (this.moveDir == 4 && Game.isKeyDown(8776))) {
          if (this.sprite.isFinished()) {
            // stats[3] holds a climb animation and stats[4] the bit of the key that triggers it. 1
            // << stats[4] is widened to a combined mask: stats[4] of 2 gives 4 and so 1028.
            if (this.stats[3] != -1) {
              int keyMask;
              if ((keyMask = 1 << this.stats[4]) == 4) {
                keyMask = 1028;
              }
              else if (keyMask == 256) {
                keyMask = 2304;
              }
              else if (keyMask == 16) {
                keyMask = 4112;
              }
              else if (keyMask == 64) {
                keyMask = 8256;
              }
              if (Game.isKeyDown(keyMask)) {
                this.setAnimation(this.stats[3], 1);
                Game.playSound(17);
                this.state = 12;
                return;
              }
            }
            else if ((this.moveDir == 2 && Game.isKeyDown(4242)) || (this.moveDir == 4 && Game.isKeyDown(8776))) {
              // Without a climb animation, holding a side direction starts a one-tile step in
              // moveDir; otherwise animation 54 restarts.
              this.setAnimation(9, 1);
              this.state = 1;
            }
            else {
              this.setAnimation(54, 1);
            }
          }
          this.probeTiles();
          int hintId = -1;
          // Side codes 6 and 7 pick hints 27 and 26.
          switch (this.tiles[8]) {
            case 6: {
              hintId = 27;
              break;
            }
            case 7: {
              hintId = 26;
              break;
            }
          }
          if (this.checkHint(hintId, super.posX, super.posY)) {
            this.showHint();
          }
        }
        else {
          // Letting go of the moveDir key moves to state 7.
          this.setAnimation(54, -1);
          this.state = 7;
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(7);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(7);
        }
        break;
      }
      // State 7: the climb key from stats[3] and stats[4] still works, the moveDir key starts a
      // step, and the opposite side key turns the corner.
      case 7: {
        int hintId = -1;
        switch (this.tiles[8]) {
          case 6: {
            hintId = 27;
            break;
          }
          case 7: {
            hintId = 26;
            break;
          }
        }
        if (this.checkHint(hintId, super.posX, super.posY)) {
          this.showHint();
        }
        if (this.stats[3] != -1) {
          int keyMask;
          if ((keyMask = 1 << this.stats[4]) == 4) {
            keyMask = 1028;
          }
          else if (keyMask == 256) {
            keyMask = 2304;
          }
          else if (keyMask == 16) {
            keyMask = 4112;
          }
          else if (keyMask == 64) {
            keyMask = 8256;
          }
          if (Game.isKeyDown(keyMask)) {
            this.setAnimation(this.stats[3], 1);
            Game.playSound(17);
            this.state = 12;
            return;
          }
        }
        if (Game.isKeyDown(16350)) {
          if ((this.moveDir == 3 && Game.isKeyDown(2944)) || (this.moveDir == 1 && Game.isKeyDown(1038)) || (this.moveDir == 2 && Game.isKeyDown(4242)) || (this.moveDir == 4 && Game.isKeyDown(8776))) {
            this.setAnimation(9, 1);
            this.state = 1;
          }
          else {
            this.probeTiles();
            // Corner turns: moveDir 3 plays 68, and moveDir 1 plays 69 and lowers the layer by
            // one. moveDir becomes the new side, which state 15 uses for its 30 px shift when the
            // animation ends.
            if (this.tiles[8] == 6 && Game.isKeyDown(8256)) {
              this.setFacing(false);
              if (this.moveDir == 3) {
                this.setAnimation(68, 1);
                this.state = 15;
                this.moveDir = 4;
                return;
              }
              if (this.moveDir == 1) {
                this.setAnimation(69, 1);
                this.state = 15;
                --super.layer;
                this.moveDir = 4;
                return;
              }
            }
            else {
              // Any other key that is not a corner turn goes back to climb movement.
              if (this.tiles[8] != 7 || !Game.isKeyDown(4112)) {
                this.setAnimation(8, -1);
                this.state = 5;
                return;
              }
              this.setFacing(true);
              if (this.moveDir == 3) {
                this.setAnimation(68, 1);
                this.state = 15;
                this.moveDir = 2;
                return;
              }
              if (this.moveDir == 1) {
                this.setAnimation(69, 1);
                this.state = 15;
                --super.layer;
                this.moveDir = 2;
                return;
              }
            }
          }
        }
        else {
          // With no key held, the state 7 loop 54 keeps playing.
          this.setAnimation(54, -1);
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(7);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(7);
        }
        break;
      }
      // Ledge climb started by tryClimb, with sound 15 on frame 3. When it ends, animation 42
      // moves the player 84 px sideways, and the tiles there decide between holding on, dashing
      // on, walking or idling.
      case 8: {
        if (this.sprite.frame == 3) {
          Game.playSound(15);
        }
        if (this.sprite.isFinished()) {
          Game.actionFlags = 8;
          if (this.getAnimation() == 42) {
            if ((super.flags & 0x1) != 0x0) {
              super.posX -= 21504;
            }
            else {
              super.posX += 21504;
            }
          }
          this.probeTiles();
          if (!this.isOnClimbable()) {
            if (Game.isKeyDown(16350)) {
              switch (this.moveDir) {
                case 2: {
                  if (Game.isKeyDown(4112)) {
                    if (this.waitingForRelease) {
                      this.setState(2);
                      return;
                    }
                    this.setAnimation(35, -1);
                    this.state = 14;
                    return;
                  }
                  this.setAnimation(0, -1);
                  this.state = 1;
                  return;
                }
                case 4: {
                  if (Game.isKeyDown(8256)) {
                    if (this.waitingForRelease) {
                      this.setState(2);
                      return;
                    }
                    this.setAnimation(35, -1);
                    this.state = 14;
                    return;
                  }
                  this.setAnimation(0, -1);
                  this.state = 1;
                  return;
                }
                // For vertical climbs with a key still held, postUpdate is called here before the
                // return, so it runs exactly once on this path.
                default: {
                  this.postUpdate();
                  return;
                }
              }
            }
            // With no key held after the climb, the player idles.
            this.setAnimation(0, -1);
            this.state = 1;
            return;
          }
          this.setAnimation(7, -1);
          this.state = 4;
        }
        break;
      }
      // Hit reaction from takeDamage. The player keeps moving with the knockback velocity until
      // the animation ends, then holds a climbable tile or idles.
      case 9: {
        if (this.sprite.isFinished()) {
          this.velX = 0;
          this.velY = 0;
          this.probeTiles();
          if (this.isOnClimbable()) {
            this.setAnimation(7, -1);
            this.state = 4;
            break;
          }
          this.setAnimation(0, -1);
          this.state = 1;
          break;
        }
        this.move();
        break;
      }
      // State 10: while mask 12368 (4112 plus 8256) is held and stepIndex is negative, the player
      // moves 1024 per update as the key chooses. stepIndex counts up by one each update, so -3
      // gives three moving updates and then idle. Releasing the keys ends the state at once.
      case 10: {
        if (Game.isKeyDown(12368)) {
          if (this.stepIndex < 0) {
            if (Game.isKeyDown(4112)) {
              this.velX = -1024;
            }
            else if (Game.isKeyDown(8256)) {
              this.velX = 1024;
            }
            this.setAnimation(2, -1);
            this.move();
          }
          else {
            this.velX = 0;
            this.velY = 0;
            this.setAnimation(0, -1);
            this.state = 1;
          }
          ++this.stepIndex;
          break;
        }
        this.velX = 0;
        this.velY = 0;
        this.setAnimation(0, -1);
        this.state = 1;
        break;
      }
      // Carrying and aiming a type 6 object. Its stats[5] and stats[6] hold the aim point,
      // stats[4] the aim angle, stats[7] the reach, and stats[3] is 1 once firing has started.
      case 11: {
        this.heldObject.updateBox(1);
        if (this.heldObject != null && this.heldObject.type == 6) {
          // Fire, or the object being in state 0, marks it as firing and moves it from state 0 to
          // state 2; dropPending is raised when that happens.
          if ((Game.isKeyDown(16416) || this.heldObject.state == 0) && Game.player.canAct) {
            this.heldObject.stats[3] = 1;
            if (!this.dropPending && this.heldObject.state == 0) {
              this.dropPending = true;
            }
            if (this.heldObject.state == 0) {
              this.heldObject.state = 2;
            }
          }
          // Pointer drags and tilt shift the aim x by whole pixels (<< 8).
          if (Game.pointer != null && Game.pointer.dragging) {
            this.heldObject.stats[5] += Game.pointer.dx << 8;
          }
          if (Game.tiltX != 0) {
            this.heldObject.stats[5] += Game.tiltX << 8;
          }
          if (Game.isKeyDown(16350) || Game.pointerDown) {
            int aimX = this.heldObject.stats[5];
            int aimY = this.heldObject.stats[6];
            final int oldX = aimX;
            final int oldY = aimY;
            boolean blocked = false;
            // Keys move the aim point 3328 (13 px) per update on each axis, and the result is
            // clamped to the view.
            if (Game.isKeyDown(8776)) {
              aimX += 3328;
            }
            if (Game.isKeyDown(4242)) {
              aimX -= 3328;
            }
            if (Game.isKeyDown(1038)) {
              aimY -= 3328;
            }
            if (Game.isKeyDown(2944)) {
              aimY += 3328;
            }
            int clampedX = Game.clamp(aimX, Game.view[0], Game.view[2]);
            int clampedY = Game.clamp(aimY, Game.view[1], Game.view[3]);
            // An aim point at distance 0 from the player's centre is refused: the old point is
            // kept and the angle is not recomputed.
            if (Game.distance(clampedX, clampedY, this.bounds[0] + (this.bounds[2] - this.bounds[0] >> 1), this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1)) <= 0) {
              clampedX = oldX;
              clampedY = oldY;
              blocked = true;
            }
            this.heldObject.stats[5] = clampedX;
            this.heldObject.stats[6] = clampedY;
            // The reach is the distance from the object's body origin to the aim point, plus 20.
            this.heldObject.stats[7] = Game.distance(clampedX, clampedY, this.heldObject.body[0], this.heldObject.body[1]) + 20;
            this.heldObject.updateBox(2);
            // The angle is measured from the object's weapon box to the aim point, and only when
            // the box's first two values are non-zero.
            if (!blocked && this.heldObject.weaponBox[0] != 0 && this.heldObject.weaponBox[1] != 0) {
              this.heldObject.stats[4] = Engine.atan2(clampedX - this.heldObject.weaponBox[0], clampedY - this.heldObject.weaponBox[1]);
              this.heldObject.setAim(this, this.heldObject.stats[4]);
            }
          }
          if (this.heldObject != null) {
            // The object plays its carry animation, offset by 7 while it is in state 2.
            int animOffset = 0;
            final int baseAnim = Entity.carryAnimation(this.heldObject.getAnimation());
            if (this.heldObject.state == 2) {
              animOffset = 7;
            }
            this.heldObject.setAnimation(animOffset + baseAnim, -1);
          }
          int carriedAnim = this.heldObject.getAnimation();
          // The player's animation is 44 plus the object's animation. Once stats[3] is 1, the
          // carry animation is used instead, and the base becomes 61 while the object is in state
          // 2.
          int anim = 44;
          if (this.heldObject.stats[3] == 1) {
            if (this.heldObject.state == 2) {
              anim = 61;
            }
            carriedAnim = Entity.carryAnimation(this.heldObject.getAnimation());
          }
          this.setAnimation(anim + carriedAnim, -1);
          this.heldObject.posX = super.posX;
          // The object is placed one unit above the player for angles from 128 to maxAngle, and
          // one unit below for angles between 0 and 128; angle 0 leaves its y unchanged.
          if (this.heldObject.stats[4] >= 128 && this.heldObject.stats[4] <= Engine.maxAngle) {
            this.heldObject.posY = super.posY - 1;
          }
          else if (this.heldObject.stats[4] > 0 && this.heldObject.stats[4] < 128) {
            this.heldObject.posY = super.posY + 1;
          }
          // Releasing mask 32 drops the object if bit 0 of its stats[1] is set. The object returns
          // to state 0 and its base animation, and the player stands just below it on layer 20 and
          // idles.
          if (Game.isKeyReleased(32) && (this.heldObject.stats[1] & 0x1) != 0x0) {
            this.heldObject.state = 0;
            this.heldObject.stats[3] = 0;
            this.heldObject.setAnimation(this.heldObject.stats[0], -1);
            super.layer = 20;
            super.posY = this.heldObject.posY + 1;
            this.setAnimation(0, -1);
            this.state = 1;
            Game.onDrop();
            this.heldObject.overlaySprite = null;
            this.heldObject = null;
          }
        }
        break;
      }
      // Animations 51, 112 and 255 move the player 2048 (8 px) per update in the facing direction
      // while they play.
      case 12: {
        if ((this.getAnimation() == 51 || this.getAnimation() == 112 || this.getAnimation() == 255) && !this.sprite.isFinished()) {
          this.velX = 2048;
          if ((super.flags & 0x1) != 0x0) {
            this.velX = -2048;
          }
          this.move();
        }
        if (this.sprite.isFinished()) {
          this.velX = 0;
          this.velY = 0;
          // Climb animations 53 and 52 end with the player 40 px sideways and 60 px up or down;
          // the facing sets the side.
          if (this.stats[3] == 53) {
            if ((super.flags & 0x1) != 0x0) {
              super.posX += 10240;
              super.posY -= 15360;
            }
            else {
              super.posX -= 10240;
              super.posY -= 15360;
            }
          }
          else if (this.stats[3] == 52) {
            if ((super.flags & 0x1) != 0x0) {
              super.posX -= 10240;
              super.posY += 15360;
            }
            else {
              super.posX += 10240;
              super.posY += 15360;
            }
          }
          // The new position decides between holding on in state 4 and idling.
          this.probeTiles();
          if (this.isOnClimbable()) {
            this.setAnimation(7, -1);
            this.state = 4;
          }
          else {
            this.setAnimation(0, -1);
            this.state = 1;
          }
        }
        break;
      }
      // While a key is held, each finished 54 animation retries tryLedge. Success enters ledge
      // climb state 8 and returns.
      case 13: {
        if (Game.isKeyDown(16350)) {
          if (this.sprite.isFinished()) {
            if (this.tryLedge()) {
              this.state = 8;
              return;
            }
            this.setAnimation(54, 1);
          }
          break;
        }
        // Releasing the keys goes back to the hold.
        this.setAnimation(7, -1);
        this.state = 4;
        break;
      }
      // Dash. On a type 104 platform with stats[2] of 2, it hands over to state 22 with a full
      // meter.
      case 14: {
        if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) {
          this.state = 22;
          this.stats[5] = 100;
          return;
        }
        // A running stun timer takes over from dash control.
        if (this.stunTimer > 0) {
          --this.stunTimer;
          if (this.stunTimer <= 0) {
            this.velX = 0;
            this.velY = 0;
            this.setAnimation(0, -1);
            this.state = 1;
            this.stunTimer = 0;
          }
          this.move();
          break;
        }
        // With less than 5 meter left, the dash brakes by 512 per update on one axis at a time,
        // horizontal first. A speed of 3584 stops after 7 updates, and then the player idles.
        if (this.stats[5] < 5) {
          if (this.velX > 0) {
            this.velX -= 512;
            if (this.velX <= 0) {
              this.velX = 0;
            }
          }
          else if (this.velX < 0) {
            this.velX += 512;
            if (this.velX >= 0) {
              this.velX = 0;
            }
          }
          else if (this.velY > 0) {
            this.velY -= 512;
            if (this.velY <= 0) {
              this.velY = 0;
            }
          }
          else if (this.velY < 0) {
            this.velY += 512;
            if (this.velY >= 0) {
              this.velY = 0;
            }
          }
          if (this.velY == 0 && this.velX == 0) {
            this.moveDir = 0;
            this.setAnimation(0, -1);
            this.state = 1;
            return;
          }
          this.move();
          break;
        }
        // Holding the moveDir key keeps the dash going: 3584 (14 px) horizontally with slope
        // checks, or 1024 vertically. The meter drops by 5 per update, so a full meter of 100
        // lasts 20 updates.
        if ((this.moveDir == 3 && Game.isKeyDown(2304)) || (this.moveDir == 1 && Game.isKeyDown(1028)) || (this.moveDir == 2 && Game.isKeyDown(4112)) || (this.moveDir == 4 && Game.isKeyDown(8256))) {
          switch (this.moveDir) {
            case 1: {
              this.velY = -1024;
              break;
            }
            case 2: {
              this.velX = -3584;
              this.setAnimation(35, -1);
              this.checkSlope(true);
              break;
            }
            case 3: {
              this.velY = 1024;
              break;
            }
            case 4: {
              this.velX = 3584;
              this.setAnimation(35, -1);
              this.checkSlope(false);
              break;
            }
          }
          this.stats[5] -= 5;
          if (this.stats[5] < 0) {
            this.stats[5] = 0;
          }
          this.move();
          break;
        }
        // Releasing the key brakes the same way as an empty meter does.
        if (this.velX > 0) {
          this.velX -= 512;
          if (this.velX <= 0) {
            this.velX = 0;
          }
        }
        else if (this.velX < 0) {
          this.velX += 512;
          if (this.velX >= 0) {
            this.velX = 0;
          }
        }
        else if (this.velY > 0) {
          this.velY -= 512;
          if (this.velY <= 0) {
            this.velY = 0;
          }
        }
        else if (this.velY < 0) {
          this.velY += 512;
          if (this.velY >= 0) {
            this.velY = 0;
          }
        }
        if (this.velY == 0 && this.velX == 0) {
          this.moveDir = 0;
          this.setAnimation(0, -1);
          this.state = 1;
          return;
        }
        this.move();
        break;
      }
      // Corner turn from state 7. When the animation ends, the player moves one tile (20 px) up
      // for 69 or down for 68, and 30 px towards moveDir, back on layer 20. It then holds on,
      // dashes on or idles.
      case 15: {
        if (this.sprite.isFinished()) {
          super.layer = 20;
          if (this.getAnimation() == 69) {
            super.posY -= 5120;
          }
          else {
            super.posY += 5120;
          }
          if (this.moveDir == 2) {
            super.posX -= 7680;
            this.probeTiles();
            if (this.isOnClimbable()) {
              this.setAnimation(7, -1);
              this.state = 4;
              return;
            }
            if (Game.isKeyDown(4112)) {
              if (this.waitingForRelease) {
                this.setState(2);
                return;
              }
              this.setAnimation(35, -1);
              this.state = 14;
              return;
            }
            this.moveDir = 0;
            this.setAnimation(0, -1);
            this.state = 1;
            return;
          }
          super.posX += 7680;
          this.probeTiles();
          if (this.isOnClimbable()) {
            this.setAnimation(7, -1);
            this.state = 4;
            return;
          }
          if (Game.isKeyDown(8256)) {
            if (this.waitingForRelease) {
              this.setState(2);
              return;
            }
            this.setAnimation(35, -1);
            this.state = 14;
            return;
          }
          this.moveDir = 0;
          this.setAnimation(0, -1);
          this.state = 1;
          return;
        }
        break;
      }
      // Slide set up by startSlide: the velocities it set carry the player for 10 updates counted
      // in stats[8], and then the position snaps to the target in stats[6] and stats[7].
      case 16: {
        this.setAnimation(8, -1);
        ++this.stats[8];
        if (this.stats[8] >= 10) {
          this.probeTiles();
          super.posX = this.stats[6];
          super.posY = this.stats[7];
          this.velX = 0;
          this.velY = 0;
          if (this.isOnClimbable()) {
            if (Game.isKeyDown(16350)) {
              this.setAnimation(8, -1);
              this.state = 5;
            }
            else {
              this.setAnimation(7, -1);
              this.state = 4;
            }
          }
          else {
            this.setAnimation(0, -1);
            this.state = 1;
          }
          this.stats[8] = 0;
        }
        break;
      }
      // Reload: stats[13] counts down one per update, and once it is below 0 the clip is topped up
      // from the reserve. With a clip size of 10 and 3 loaded, a reserve of 20 gives clip 10 and
      // reserve 13, a reserve of 5 gives clip 8 and reserve 0, and a reserve of -1 fills the clip
      // and stays -1.
      case 17: {
        --this.stats[13];
        if (this.stats[13] < 0) {
          if (this.stats[10] <= Player.weaponTable[this.currentSlot * 7 + 0] - this.stats[9] && this.stats[10] != -1) {
            this.stats[9] += this.stats[10];
            this.stats[10] = 0;
          }
          else {
            if (this.stats[10] != -1) {
              this.stats[10] -= Player.weaponTable[this.currentSlot * 7 + 0] - this.stats[9];
            }
            this.stats[9] = Player.weaponTable[this.currentSlot * 7 + 0];
          }
          // The reload overlay sprite is dropped after the saved state has been restored.
          this.restoreState();
          super.overlaySprite = null;
        }
        break;
      }
      case 18: {
        // State 18 serves two features: free aim when freeAim is set, and the air strike
        // otherwise.
        if (this.freeAim) {
          this.updateFreeAim();
          break;
        }
        this.updateAirStrike();
        break;
      }
      // Death: all motion is held at 0, and the game ends when the animation finishes.
      case 19: {
        this.velX = 0;
        this.velY = 0;
        this.pushX = 0;
        super.pushY = 0;
        if (this.sprite.isFinished()) {
          Game.gameOver();
        }
        break;
      }
      // Close attack started by fire, with sound 36 on frame 8 of animation 22. When the animation
      // ends or has been reset to 0, a crouch saved state returns to crouch state 37 and any other
      // returns to idle.
      case 20: {
        if (Game.player.sprite.animation == 22 && Game.player.sprite.frame == 8) {
          Game.playSound(36);
        }
        if (!this.sprite.isFinished() && this.getAnimation() != 0) {
          break;
        }
        if (super.savedState == 37 || super.savedState == 36) {
          this.state = 37;
          this.setAnimation(114, -1);
          break;
        }
        this.state = 1;
        this.setAnimation(0, -1);
        break;
      }
      // Fast ride on the type 104 platform: the meter drains by 5 per update and the code falls
      // through into state 21, which switches to 21 once the meter is below 5.
      case 22: {
        this.stats[5] -= 5;
      }
      case 21: {
        if (this.stats[5] < 5) {
          this.state = 21;
        }
        // Movement on the platform follows its angle stats[4] at 10 times the unit vector in state
        // 22 or 5 times in state 21, stored in the platform's stats[5] and stats[6]. Mask 8776
        // moves along that direction and 4242 against it.
        if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) {
          if (Game.isKeyDown(16350)) {
            int anim = 1;
            if (this.state == 22) {
              this.platform.stats[5] = 10 * Engine.cos(this.platform.stats[4]);
              this.platform.stats[6] = 10 * Engine.sin(this.platform.stats[4]);
              anim = 35;
            }
            else {
              this.platform.stats[5] = 5 * Engine.cos(this.platform.stats[4]);
              this.platform.stats[6] = 5 * Engine.sin(this.platform.stats[4]);
            }
            if (Game.isKeyDown(8776)) {
              this.setFacing(false);
              this.setAnimation(anim, -1);
              this.velX = this.platform.stats[5];
              this.velY = this.platform.stats[6];
              break;
            }
            if (Game.isKeyDown(4242)) {
              this.setFacing(true);
              this.setAnimation(anim, -1);
              this.velX = -this.platform.stats[5];
              this.velY = -this.platform.stats[6];
            }
            break;
          }
          this.velX = 0;
          this.velY = 0;
          this.state = 1;
          this.setAnimation(0, -1);
          break;
        }
        // Off the platform, state 22 continues as a normal dash and state 21 becomes idle.
        this.velX = 0;
        this.velY = 0;
        if (this.state == 22) {
          this.state = 14;
          this.setAnimation(35, -1);
          break;
        }
        this.state = 1;
        this.setAnimation(0, -1);
        break;
      }
      // pendingAction picks the lead-in: 1 goes straight to animation 86, 2 and 4 wait for
      // animation 83 to end, and any other value refreshes and plays 85.
      case 23: {
        if (this.pendingAction == 1) {
          this.state = 24;
          this.setAnimation(86, 1);
          break;
        }
        if (this.pendingAction != 2 && this.pendingAction != 4) {
          this.refresh();
          this.state = 24;
          this.setAnimation(85, 1);
          break;
        }
        if (this.getAnimation() == 83 && this.sprite.isFinished()) {
          this.refresh();
          this.state = 24;
          this.setAnimation(85, 1);
        }
        break;
      }
      // Except for action 1, the player is pushed 4096 (16 px) per update in the facing direction.
      // At the end, a floor tile means landing with 112 in state 12; otherwise the player falls in
      // state 29.
      case 24: {
        if (this.pendingAction != 1) {
          if ((super.flags & 0x1) != 0x0) {
            this.velX = -4096;
          }
          else {
            this.velX = 4096;
          }
        }
        if (this.sprite.isFinished()) {
          this.probeTiles();
          if (Entity.isFloor(this.tiles[8])) {
            this.velX = 0;
            this.velY = 0;
            this.setAnimation(112, 1);
            this.state = 12;
          }
          else {
            this.state = 29;
            this.setAnimation(93, -1);
          }
        }
        break;
      }
      // Landing: state 25, or state 64 after the drop states. When the animation ends it signals
      // actionFlags 16, then holds on or plays 112 in state 12 with sound 17.
      case 25:
      case 64: {
        if (this.sprite.isFinished()) {
          Game.actionFlags = 16;
          this.probeTiles();
          if (this.isOnClimbable()) {
            this.setAnimation(7, -1);
            this.state = 4;
          }
          else {
            Game.playSound(17);
            this.setAnimation(112, 1);
            this.state = 12;
          }
        }
        Game.setCameraMode(1);
        break;
      }
      // Climb-up sequence started by climbUp: state 26 follows animation 94 with 95 and anything
      // else with 88, and state 27 starts 90.
      case 26: {
        if (this.sprite.isFinished()) {
          this.state = 27;
          int anim = 88;
          if (this.getAnimation() == 94) {
            anim = 95;
          }
          this.setAnimation(anim, -1);
        }
        break;
      }
      case 27: {
        this.state = 28;
        this.setAnimation(90, 1);
        break;
      }
      // On tick 2 the layer returns to 20. At the end, the player moves 16 px forward; if that
      // tile is not floor, the player moves to the centre of a floor tile directly below, or
      // failing that directly above.
      case 28: {
        if (this.getTick() == 2) {
          super.layer = 20;
        }
        if (this.sprite.isFinished()) {
          Game.actionFlags = 32;
          if (this.isFacingLeft()) {
            super.posX -= 4096;
          }
          else {
            super.posX += 4096;
          }
          final int tileX = (super.posX >> 8) / 20;
          final int tileY = (super.posY >> 8) / 20;
          if (!Entity.isFloor(Game.tileAt(tileX, tileY))) {
            if (Entity.isFloor(Game.tileAt(tileX, tileY + 1))) {
              super.posY = (tileY + 1) * 20 + 10 << 8;
            }
            else if (Entity.isFloor(Game.tileAt(tileX, tileY - 1))) {
              super.posY = (tileY - 1) * 20 + 10 << 8;
            }
          }
          this.state = 1;
          this.setAnimation(0, -1);
        }
        break;
      }
      case 29: {
        // Falling sets pushY to 512 each update until a floor tile is probed, then lands via 25.
        super.pushY = 512;
        this.probeTiles();
        if (Entity.isFloor(this.tiles[8])) {
          this.velX = 0;
          this.velY = 0;
          this.pushX = 0;
          super.pushY = 0;
          Game.playSound(16);
          this.state = 25;
          this.setAnimation(87, 1);
          Game.setCameraMode(1);
        }
        // Fire while falling with a grapple point in reach starts the grapple; setState(47)
        // reverses velY when coming from state 29.
        if (this.firePressed() && this.grappleTarget != null) {
          this.setState(47);
        }
        break;
      }
      // When the animation ends, the player moves 20 px down and 20 px forward, then falls.
      case 30: {
        if (this.sprite.isFinished()) {
          super.posY += 5120;
          if (this.isFacingLeft()) {
            super.posX -= 5120;
          }
          else {
            super.posX += 5120;
          }
          this.state = 29;
          this.setAnimation(93, -1);
        }
        break;
      }
      // Grab sequence: state 31 plays 96, then state 32 loops 97 and asks Game.mashButton about
      // mask 16416.
      case 31: {
        if (this.sprite.isFinished()) {
          this.setState(32);
        }
        break;
      }
      case 32: {
        if (this.checkHint(52, super.posX, super.posY)) {
          this.showHint();
        }
        // A mashButton result of 1 frees the player and releases a type 1 grabber; 0 leads to
        // death with animation 72. Any other result keeps waiting.
        final int result = Game.mashButton(16416, 50, 100, 15);
        if (result == 1) {
          if (this.target != null && this.target.type == 1) {
            this.target.releaseGrab();
          }
          this.setState(33);
          break;
        }
        if (result == 0) {
          this.state = 19;
          this.setAnimation(72, 1);
        }
        break;
      }
      // When the escape animation ends, the facing flips and idle resumes.
      case 33: {
        if (this.sprite.isFinished()) {
          if (this.isFacingLeft()) {
            this.setFacing(false);
          }
          else {
            this.setFacing(true);
          }
          this.setState(1);
        }
        break;
      }
      // On a type 23 platform, a movement key starts moving in state 35.
      case 34: {
        this.velX = 0;
        if (Game.isKeyDown(16350)) {
          this.state = 35;
          this.setAnimation(4, -1);
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(34);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(34);
        }
        break;
      }
      // Moving on the type 23 platform, one axis at a time, inside platform.area. x stops 1792 (7
      // px) short of an edge whose stats[3] (left) or stats[4] (right) is 1, y stops 2560 (10 px)
      // short of top and bottom, and a position outside the area is pulled back 1 px inside.
      case 35: {
        if (Game.isKeyDown(16350)) {
          this.velX = 0;
          this.velY = 0;
          if (Game.isKeyDown(4112)) {
            this.velX = -1792;
            this.setFacing(true);
          }
          else if (Game.isKeyDown(8256)) {
            this.velX = 1792;
            this.setFacing(false);
          }
          else if (Game.isKeyDown(1028)) {
            this.velY = -1280;
          }
          else if (Game.isKeyDown(2304)) {
            this.velY = 1280;
          }
          this.setAnimation(4, -1);
          final int nextX = super.posX + this.velX;
          final int nextY = super.posY + this.velY;
          if (this.platform != null && this.platform.type == 23) {
            if (nextX <= this.platform.area[0] + 1792 && this.platform.stats[3] == 1 && this.velX < 0) {
              this.velX = 0;
            }
            if (nextX >= this.platform.area[2] - 1792 && this.platform.stats[4] == 1 && this.velX > 0) {
              this.velX = 0;
            }
            if (nextY <= this.platform.area[1] + 2560 || nextY >= this.platform.area[3] - 2560) {
              this.velY = 0;
            }
            if (super.posX < this.platform.area[0]) {
              super.posX = this.platform.area[0] + 256;
            }
            if (super.posX > this.platform.area[2]) {
              super.posX = this.platform.area[2] - 256;
            }
            if (super.posY < this.platform.area[1]) {
              super.posY = this.platform.area[1] + 256;
            }
            if (super.posY > this.platform.area[3]) {
              super.posY = this.platform.area[3] - 256;
            }
          }
          // Without a type 23 platform, the move becomes normal walking and the camera switches to
          // mode 1.
          if (this.platform == null || this.platform.type != 23) {
            this.state = 2;
            Game.setCameraMode(1);
          }
        }
        else {
          this.velX = 0;
          this.velY = 0;
          this.state = 34;
          this.setAnimation(0, -1);
        }
        if (this.firePressed()) {
          this.velX = 0;
          this.velY = 0;
          this.fire(34);
          break;
        }
        if (Game.isKeyPressed(1)) {
          this.startSpecial(34);
        }
        break;
      }
      // Crouched. While animation 116 plays, the state returns without postUpdate.
      case 37: {
        if (this.getAnimation() == 116) {
          if (!this.sprite.isFinished()) {
            return;
          }
          this.setAnimation(114, -1);
        }
        Game.player.jumpCount = 100;
        int targetDistance = -1;
        if (this.target != null) {
          targetDistance = Game.distanceBetween(this.target, this);
        }
        // A movement key sets the facing and starts crouch walking in state 36.
        if (Game.isKeyDown(16350)) {
          if (Game.isKeyDown(4242)) {
            this.setFacing(true);
          }
          if (Game.isKeyDown(8776)) {
            this.setFacing(false);
          }
          this.setAnimation(113, -1);
          this.state = 36;
        }
        // Fire works as in crouch walking: the hint is hidden first, and savedState is 37 when the
        // target is out of reach.
        if (this.firePressed()) {
          this.hideHint();
          this.velX = 0;
          this.velY = 0;
          if (this.target != null && targetDistance <= 40) {
            this.fire(37);
          }
          else {
            this.state = 70;
            Game.player.setAnimation(239, 1);
            Game.player.jumpCount = 0;
            super.savedState = 37;
          }
        }
        break;
      }
      // Camera panning: panSpeedX and panSpeedY are added to Game.focusReturnMode and
      // Game.resumeLevel. Without input, while paused, in a waiting dialog or in camera mode 8,
      // the speeds halve each update.
      case 38: {
        this.velY = 0;
        this.velX = 0;
        if (!Game.isKeyDown(16350) && !Game.pointerDown) {
          this.panSpeedX /= 2;
          this.panSpeedY /= 2;
        }
        else if (Game.paused || (Game.dialog != null && (Game.dialog == null || Game.dialog.waitsForKey())) || Game.currentCameraMode() == 8) {
          this.panSpeedX /= 2;
          this.panSpeedY /= 2;
        }
        else {
          this.readPanKeys();
        }
        Game.focusReturnMode += this.panSpeedX;
        Game.resumeLevel += this.panSpeedY;
        // Releasing mask 1 starts free aim from here, unless a lock-on attack is running.
        if (!Game.paused && (Game.dialog == null || (Game.dialog != null && !Game.dialog.waitsForKey())) && Game.currentCameraMode() != 8 && Game.isKeyReleased(1) && this.attackPhase == -1) {
          this.startSpecial(38);
        }
        if (this.attackPhase != -1) {
          this.updateLockOn();
        }
        break;
      }
      // Throw from setState(39) or setState(40). When the animation ends, the player climbs or
      // idles. On frames with a weapon box, projectile 17, or 36 against a heavy target, is thrown
      // at the target; without a target it goes 200 px ahead at the player's height.
      case 39:
      case 40: {
        if (this.sprite.isFinished()) {
          if (this.isOnClimbable()) {
            this.setState(4);
            break;
          }
          this.setState(1);
          break;
        }
        int projectile = 17;
        this.updateBox(2);
        if (this.weaponBox[1] == 0 && this.weaponBox[3] == 0 && this.weaponBox[0] == 0 && this.weaponBox[2] == 0) {
          break;
        }
        Game.playSound(10);
        if (this.target != null) {
          if (this.target.isHeavy()) {
            projectile = 36;
          }
          this.spawnProjectile(projectile, this.target.posX, this.target.posY);
          break;
        }
        int reach = 200;
        if (this.isFacingLeft()) {
          reach = -200;
        }
        this.spawnProjectile(17, super.posX + (reach << 8), super.posY);
        break;
      }
      case 41:
      case 43: {
        // Riding: overlapping a type 26 entity while there is no platform runs its collide and
        // refresh, and living type 1 enemies whose body overlaps the player are knocked down.
        for (int i = 0; i < Game.entityCount; ++i) {
          final Entity entity = Game.entities[i];
          if (this.platform == null && entity.type == 26 && Game.intersects(entity.bounds, this.bounds)) {
            entity.collide(entity);
            entity.refresh();
          }
          if (entity.type == 1 && !Entity.isDead(entity)) {
            entity.updateBox(1);
            if (Game.intersects(entity.body, this.body)) {
              entity.knockDown();
            }
          }
        }
        // When animation 141 finishes, the player returns to state 41 with velX doubled.
        if (this.getAnimation() == 141) {
          if (this.sprite.isFinished()) {
            this.setState(41);
            Game.player.velX = Game.player.velX * 2;
            this.effectSprite = null;
          }
          break;
        }
        super.layer = 20;
        int anim = 123;
        int loop = -1;
        if (this.state == 43) {
          anim = 129;
        }
        // Cruise speed is 3584 in the facing direction. Keys raise it to 4608 or lower it to 2560,
        // and masks 1038 and 2944 add 1792 vertically, with animations 130 and 131 in state 43.
        this.velY = 0;
        this.velX = 0;
        if (this.velX == 0) {
          this.velX = 3584;
          if (this.isFacingLeft()) {
            this.velX = -this.velX;
          }
        }
        if (Game.isKeyDown(16350)) {
          if (Game.isKeyDown(4242)) {
            if (this.isFacingLeft()) {
              this.velX = -4608;
            }
            else {
              this.velX = 2560;
            }
          }
          if (Game.isKeyDown(8776)) {
            if (!this.isFacingLeft()) {
              this.velX = 4608;
            }
            else {
              this.velX = -2560;
            }
          }
          if (Game.isKeyDown(1038)) {
            this.velY = -1792;
            if (this.state == 43) {
              anim = 130;
              loop = 1;
            }
          }
          if (Game.isKeyDown(2944)) {
            this.velY = 1792;
            if (this.state == 43) {
              anim = 131;
              loop = 1;
            }
          }
          // If the screen x after this step is at or left of 400 * zone / 8 (150, or 100 while
          // stats[14] is below 100) or at 350 or more, the speed returns to cruise.
          final int screenPos = Game.toScreenX(super.posX + this.velX);
          int zone = 3;
          if (this.stats[14] < 100) {
            zone = 2;
          }
          if (screenPos <= 400 * zone / 8 || screenPos >= 350) {
            if (this.isFacingLeft()) {
              this.velX = -3584;
            }
            else {
              this.velX = 3584;
            }
          }
        }
        else {
          // Without keys, the speed steers the player into a band on the 400-wide screen scale.
          // Facing right in state 41 (zone 9) the band runs from 225 to 250: left of it the speed
          // is 4608, right of it 2560, inside it 3584.
          this.velY = 0;
          final int screenPos = Game.toScreenX(super.posX + this.velX);
          if (this.isFacingLeft()) {
            int zone = 10;
            if (this.state == 43) {
              zone = 5;
            }
            if (screenPos >= 400 * zone / 16 && screenPos <= 400 * (zone + 1) / 16) {
              this.velX = -3584;
            }
            else if (screenPos < 400 * zone / 16) {
              this.velX = -2560;
            }
            else if (screenPos > 400 * (zone + 1) / 16) {
              this.velX = -4608;
            }
          }
          else {
            int zone = 9;
            if (this.state == 43) {
              zone = 10;
            }
            if (screenPos >= 400 * zone / 16 && screenPos <= 400 * (zone + 1) / 16) {
              this.velX = 3584;
            }
            else if (screenPos < 400 * zone / 16) {
              this.velX = 4608;
            }
            else if (screenPos > 400 * (zone + 1) / 16) {
              this.velX = 2560;
            }
          }
        }
        // The platform's animation follows the state: 7 in state 43, and 1 in state 41 unless the
        // platform is playing 23.
        this.checkSlope(this.isFacingLeft());
        this.move();
        if (this.state == 43) {
          this.platform.setAnimation(7, loop);
        }
        else {
          this.effectSprite = null;
          if (this.platform != null && this.platform.getAnimation() != 23) {
            this.platform.setAnimation(1, loop);
          }
        }
        // In state 41, or in 43 with a target, a close grab comes first. Otherwise fire turns a
        // cruise animation into 148, and on a later update into a shot animation chosen by angle.
        if (this.state == 41 || (this.state == 43 && this.target != null)) {
          if (this.tryGrab()) {
            break;
          }
          if (this.canShoot() && Game.isKeyDown(16416)) {
            if (this.getAnimation() == 123 || this.getAnimation() == 129 || this.getAnimation() == 131 || this.getAnimation() == 130) {
              this.setAnimation(148, 1);
              break;
            }
            if (this.target == null) {
              this.aimAngle = Engine.toAngle(0);
              if ((super.flags & 0x1) != 0x0) {
                this.aimAngle = Engine.toAngle(180);
              }
            }
            if (this.state == 41) {
              // In state 41, shots use rideAimAnims by 45-degree sector. In state 43, only
              // aimAngle values from 32 to 96 shoot, using 173 plus the sector minus one.
              final int aimIndex = (Engine.toDegrees(this.aimAngle) + 22) / 45;
              this.setAnimation(Player.rideAimAnims[aimIndex], 1);
            }
            else if (this.state == 43 && this.aimAngle >= 32 && this.aimAngle <= 96) {
              this.setAnimation(173 + ((Engine.toDegrees(this.aimAngle) + 22) / 45 - 1), 1);
            }
          }
          else if (isShootAnimation(this.getAnimation()) && this.sprite.isFinished()) {
            this.setAnimation(148, 1);
          }
          // Each shot frame with a weapon box spawns a shot that adds velX to its position and to
          // a bullet's speed, and costs one round from the clip.
          if (isShootAnimation(this.getAnimation())) {
            this.updateBox(2);
            if (this.weaponBox[1] == 0 && this.weaponBox[3] == 0 && this.weaponBox[0] == 0 && this.weaponBox[2] == 0) {
              break;
            }
            if (this.currentSlot == 3) {
              Game.spawnShot(11, this.aimAngle, this.weaponBox[0] + this.velX, this.weaponBox[1], super.layer, super.posX + this.velX, super.posY, true);
              this.showMuzzleFlash();
            }
            else {
              Game.spawnBullet(0, this.aimAngle, this.weaponBox[0] + this.velX, this.weaponBox[1], super.layer, super.posX + this.velX, super.posY, true, this.velX);
            }
            --this.stats[9];
            break;
          }
        }
        // The cruise animation is reapplied only when it has changed, so it keeps playing instead
        // of restarting.
        if (this.getAnimation() != anim) {
          this.setAnimation(anim, loop);
        }
        break;
      }
      // Ram: knocks down touching enemies until the animation ends, then riding resumes.
      case 42: {
        this.effectSprite = null;
        this.hitTouchingEnemies();
        if (this.sprite.isFinished()) {
          this.setState(41);
        }
        break;
      }
      // Bounce of stats[14] set up by setState(44): it rises by 6 per update from 106 until it
      // passes 150 (at 154), then falls by 6 until it is clamped to 100 and state 43 resumes.
      case 44: {
        this.stats[14] += this.stats[15];
        if (this.stats[14] >= 150) {
          this.stats[15] = -6;
        }
        if (this.stats[14] <= 100) {
          this.stats[14] = 100;
          this.setState(43);
        }
        break;
      }
      // Riding death: the game ends when the animation finishes.
      case 46: {
        if (this.sprite.isFinished()) {
          Game.gameOver();
        }
        break;
      }
      case 47: {
        this.updateGrapple();
        break;
      }
      // Reeling on the rope, by moveMode. Mode 0 climbs up once the length reaches 0. Mode 1
      // starts swinging (state 51) at 80 or less, with a toAngle(6) step against the facing. Mode
      // 3 snaps to endFx within 40 px and hangs in state 53.
      case 48: {
        this.swingRope(0, false, 0);
        if (this.moveMode == 0) {
          if (this.moveProgress == 0) {
            this.climbUp();
          }
          break;
        }
        if (this.moveMode == 1) {
          if (this.moveProgress <= 80) {
            this.velX = 0;
            this.velY = 0;
            this.state = 51;
            if (this.isFacingLeft()) {
              this.swingStep = Engine.toAngle(6);
            }
            else {
              this.swingStep = -Engine.toAngle(6);
            }
          }
          break;
        }
        if (this.moveMode == 3) {
          if (Engine.abs(super.posX - this.endFx) <= 10240) {
            super.posX = this.endFx;
            this.setState(53);
          }
          break;
        }
        break;
      }
      // Stun attack: while the weapon box overlaps the target's area, the target is stunned each
      // update and effect 46 is spawned at its centre, attached to it.
      case 49: {
        if (this.target != null) {
          this.updateBox(2);
          this.target.updateBox(0);
          if (Game.intersects(this.weaponBox, this.target.area)) {
            this.target.stun();
            final Entity effect;
            if ((effect = Game.spawnEffect(this.target.area[0] + this.target.area[2] >> 1, this.target.area[1] + this.target.area[3] >> 1, 46, 0)) != null) {
              effect.platform = this.target;
              effect.velX = this.velX;
              effect.layer = 21;
            }
          }
        }
        if (this.sprite.isFinished()) {
          this.setState(41);
        }
        this.checkSlope(this.isFacingLeft());
        this.move();
        break;
      }
      // Recoil: the player keeps moving until the animation ends, then idles with 32 updates of
      // immunity.
      case 50: {
        if (this.sprite.isFinished()) {
          this.velX = 0;
          this.velY = 0;
          this.setState(1);
          Player.grantImmunity(32);
        }
        this.move();
        break;
      }
      case 51: {
        // The swing keeps ropeAngle about 64 within the range 21. (ropeAngle + 10 − 42) / 21 picks 151,
        // 152 or 153, mirrored when facing right, e.g. ropeAngle 64 → 32 / 21 = 1 → 152. Reaching 153
        // lets go.
        this.swingRope(80, true, 21);
        if (this.isFacingLeft()) {
          this.setAnimation(151 + (this.ropeAngle + 10 - 42) / 21, -1);
        }
        else {
          this.setAnimation(151 + (2 - (this.ropeAngle + 10 - 42) / 21), -1);
        }
        if (this.getAnimation() == 153) {
          this.releaseRope();
        }
        break;
      }
      // Waits for animation 165 to end, then hangs in state 53.
      case 52: {
        if (this.sprite.isFinished()) {
          this.setState(53);
        }
        break;
      }
      case 53: {
        if (this.checkHint(117, super.posX, super.posY)) {
          this.showHint();
        }
        int anim = 176;
        // Hanging on the rope (53): up climbs 1280 (5 px) per update until the rope is shorter
        // than ropeStopLength. Down shows 161, which drops into a fall once the spot at the feet is free.
        if (Game.isKeyDown(3332)) {
          if (Game.isKeyDown(1028)) {
            boolean canClimb = true;
            if (this.ropeStopLength >= 0 && Game.distance(this.endFx, this.endFy, this.startFx, this.startFy) < this.ropeStopLength) {
              canClimb = false;
            }
            if (canClimb) {
              anim = 162;
              this.velY = -1280;
            }
            else {
              this.velX = 0;
              this.pushX = 0;
              this.velY = 0;
              super.pushY = 0;
            }
          }
          else if (Game.isKeyDown(2304)) {
            anim = 161;
          }
        }
        else {
          // With no key, a rope shorter than ropeStopLength (or 100 when ropeStopLength is 0 or less) slides the
          // player down 3584 per update.
          this.velX = 0;
          this.pushX = 0;
          this.velY = 0;
          super.pushY = 0;
          final int ropeLength = Game.distance(this.endFx, this.endFy, this.startFx, this.startFy);
          int minLength;
          if ((minLength = this.ropeStopLength) <= 0) {
            minLength = 100;
          }
          if (ropeLength < minLength) {
            this.velY = 3584;
            this.setAnimation(176, 1);
            break;
          }
        }
        // Animation 161 drops the player once the point below the feet is free, moving there and
        // falling. Until then it slides down 1792 per update and stops on the last frame.
        if (this.getAnimation() == 161) {
          final int footX = this.bounds[0] + this.bounds[2] >> 1;
          final int footY = this.bounds[3];
          if (Entity.isFreeAt(footX, footY)) {
            super.posX = footX;
            super.posY = footY;
            this.state = 29;
            this.setAnimation(93, -1);
            break;
          }
          this.setAnimation(anim, 1);
          if (this.getFrame() != this.getFrameCount() - 1) {
            this.velY = 1792;
            break;
          }
          this.velY = 0;
          break;
        }
        this.setAnimation(anim, 1);
        break;
      }
      // Sound 35 on frame 15, then state 55 when the animation ends.
      case 54: {
        if (this.sprite.frame == 15) {
          Game.playSound(35);
        }
        if (this.sprite.isFinished()) {
          this.setState(55);
        }
        break;
      }
      // When the animation ends, the player moves 50 px forward and recovers with 112 in state 12.
      case 55: {
        if (this.sprite.isFinished()) {
          if (this.isFacingLeft()) {
            super.posX -= 12800;
          }
          else {
            super.posX += 12800;
          }
          this.setAnimation(112, 1);
          this.state = 12;
        }
        break;
      }
      // State 56 on a type 107 platform with stats[0] of 9. Up moves 1024 per update, and once the
      // player's top passes the platform's top, the player leaves 10 px higher through state 57.
      // Down moves 1024 per update, and past the platform's bottom with a free spot the player
      // stands 4 px below it and idles.
      case 56: {
        int anim = 179;
        if (Game.isKeyDown(3332)) {
          anim = 178;
          if (Game.isKeyDown(1028)) {
            boolean atTop = false;
            if (this.platform != null && this.platform.type == 107 && this.platform.stats[0] == 9 && this.bounds[1] < this.platform.bounds[1]) {
              atTop = true;
            }
            if (atTop) {
              this.platform = null;
              this.velX = 0;
              this.pushX = 0;
              this.velY = 0;
              super.pushY = 0;
              super.posY -= 2560;
              this.setState(57);
              break;
            }
            this.velY = -1024;
          }
          if (Game.isKeyDown(2304)) {
            final int footX = this.bounds[0] + this.bounds[2] >> 1;
            final int footY = super.posY;
            boolean canLeave = true;
            if (this.platform != null && this.platform.type == 107 && this.platform.stats[0] == 9 && footY < this.platform.bounds[3]) {
              canLeave = false;
            }
            if (canLeave && Entity.isFreeAt(footX, footY)) {
              super.layer = 20;
              this.velX = 0;
              this.pushX = 0;
              this.velY = 0;
              super.pushY = 0;
              super.posX = footX;
              if (this.platform != null && this.platform.type == 107) {
                super.posY = this.platform.bounds[3] + 1024;
              }
              else {
                super.posY = footY;
              }
              this.setState(1);
              this.platform = null;
              break;
            }
            this.velY = 1024;
          }
        }
        else {
          this.velX = 0;
          this.pushX = 0;
          this.velY = 0;
          super.pushY = 0;
        }
        this.setAnimation(anim, 1);
        break;
      }
      // When animation 177 ends, the player is lifted 60 px onto layer 20 and idles.
      case 57: {
        if (this.sprite.isFinished()) {
          this.velX = 0;
          this.pushX = 0;
          this.velY = 0;
          super.pushY = 0;
          super.layer = 20;
          super.posY -= 15360;
          this.setState(1);
        }
        break;
      }
      // The player is lowered 1792 per update to the platform's y; once there, mask 4112 starts
      // state 59.
      case 58: {
        if (this.platform != null) {
          if (super.posY < this.platform.posY) {
            this.velY = 1792;
          }
          else {
            this.velY = 0;
            if (this.checkHint(26, super.posX, super.posY)) {
              this.showHint();
            }
            if (Game.isKeyPressed(4112)) {
              this.setState(59);
            }
          }
        }
        break;
      }
      // Wind-up 163, then sound 27 and animation 164, which moves 3584 per update and knocks down
      // touching enemies. When it ends, the player falls from the feet point.
      case 59: {
        if (this.getAnimation() == 163) {
          if (this.sprite.isFinished()) {
            Game.playSound(27);
            this.setAnimation(164, 1);
          }
          break;
        }
        if (this.getAnimation() == 164) {
          this.hitTouchingEnemies();
          this.velX = 3584;
          if (this.sprite.isFinished()) {
            super.posY = this.bounds[3];
            this.setState(29);
          }
        }
        break;
      }
      // Pulled towards the anchor's x at 2048 per update. While pullTowards returns false the
      // animation plays; a true result detaches the anchor and the tile decides between holding on
      // and idling.
      case 61: {
        this.probeTiles();
        if (!this.pullTowards(this.anchor.x, this.anchor.y, (super.posX > this.anchor.x) ? -2048 : 2048)) {
          if (this.sprite.isFinished()) {
            if (this.isOnClimbable()) {
              this.anchor.detach();
              this.anchor = null;
              this.setAnimation(7, -1);
              this.state = 4;
            }
            else {
              this.setAnimation(112, -1);
            }
          }
          break;
        }
        this.anchor.detach();
        this.anchor = null;
        if (this.isOnClimbable()) {
          this.setAnimation(7, -1);
          this.state = 4;
          break;
        }
        this.setAnimation(0, -1);
        this.state = 1;
        break;
      }
      // Rising: velY gains 256 per update until it reaches 0, so -1024 takes 4 updates. Falling
      // then starts in state 63.
      case 62: {
        if (this.sprite.isFinished()) {
          this.setAnimation(241, -1);
        }
        if (this.velY < 0) {
          this.velY += 256;
          if (this.velY >= 0) {
            this.velY = 0;
          }
        }
        if (this.velY == 0) {
          this.state = 63;
          this.velY = 256;
        }
        break;
      }
      // Falling gains 256 per update; at 2560 motion stops and landing animation 242 plays in
      // state 64.
      case 63: {
        if (this.velY > 0) {
          this.velY += 256;
          if (this.velY >= 2560) {
            this.velY = 2560;
          }
        }
        if (this.velY == 2560) {
          this.velX = 0;
          this.velY = 0;
          this.setAnimation(242, 1);
          this.state = 64;
        }
        break;
      }
      // Falling onto a ride: the first floor tile gives velX 2560, animation 128 on the player, 25
      // on the platform, state 66 and camera mode 10.
      case 65: {
        super.pushY = 512;
        this.probeTiles();
        if (Entity.isFloor(this.tiles[8])) {
          this.velX = 2560;
          this.velY = 0;
          this.pushX = 0;
          super.pushY = 0;
          Game.playSound(16);
          this.setAnimation(128, 1);
          this.platform.setAnimation(25, 1);
          this.state = 66;
          Game.setCameraMode(10);
        }
        break;
      }
      // Riding resumes when the platform's animation 25 ends.
      case 66: {
        if (this.platform != null && this.platform.getAnimation() == 25 && this.platform.sprite.isFinished()) {
          this.state = 41;
        }
        break;
      }
      // Holds camera mode 10 while on a type 26 platform.
      case 67: {
        if (this.platform != null && this.platform.type == 26) {
          if (this.getAnimation() != 23) {
            Game.player.platform.setAnimation(23, -1);
          }
          Game.setCameraMode(10);
        }
        break;
      }
      // Falls with pushY at 512 until the animation ends and velY is not negative, then enters
      // state 65.
      case 68: {
        super.pushY = 512;
        if (this.sprite.isFinished() && this.velY >= 0) {
          this.setState(65);
        }
        break;
      }
      // Knocks down touching enemies once, then moves straight to state 68.
      case 69: {
        this.effectSprite = null;
        this.hitTouchingEnemies();
        this.setState(68);
        break;
      }
      // After animation 239, a crouch saved state fires with fire(70); any other saved state
      // returns to idle and clears the platform.
      case 70: {
        if (this.sprite.isFinished()) {
          if (super.savedState != 37 && super.savedState != 36) {
            this.state = 1;
            Game.player.setAnimation(0, 1);
            Game.player.platform = null;
          }
          else {
            this.fire(70);
          }
        }
        break;
      }
      // Weapon swap animation: fire stays locked, and the saved state returns when the animation
      // ends or when something has replaced 266 or 259.
      case 71: {
        Player.fireLocked = true;
        this.velY = 0;
        this.velX = 0;
        if (this.sprite.isFinished() || (this.getAnimation() != 266 && this.getAnimation() != 259)) {
          this.restoreState();
        }
        break;
      }
    }
    this.postUpdate();
  }
  
  /**
   * Places the flash at the weapon box in pixels, less map layer 1's offset, and plays 5 +
   * (animation - 243), so weapon overlay 243 plays 5. The flash is created on first use, and its
   * mirror bit follows the player's.
   */
  private void showMuzzleFlash() {
    if (super.flashSprite == null) {
      super.flashSprite = new Animator(Game.spriteSlots[10], super.screenX, super.screenY);
    }
    final int flashX = (this.weaponBox[0] >> 8) - Animator.offsetX(1);
    final int flashY = (this.weaponBox[1] >> 8) - Animator.offsetY(1);
    super.flashSprite.setPosition(flashX, flashY);
    final int frameOffset = this.sprite.animation - 243;
    super.flashSprite.play(5 + frameOffset, 1);
    if ((super.flags & 0x1) != 0x0) {
      super.flashSprite.flags |= 0x1;
    }
    else if ((super.flags & 0x1) == 0x0) {
      super.flashSprite.flags &= 0xFFFFFFFE;
    }
  }
  
  /**
   * Maps an animation to the one a sprite layer plays. Layer 3 takes the weapon overlay from
   * weaponFrame, and layer 4 the same plus 20, so 10 gives 243 and 263; both give -1 when there is
   * no overlay. Other layers keep the animation unchanged.
   */
  public final int mapFrame(final int layerIndex, final int animation) {
    if (layerIndex == 3) {
      return weaponFrame(animation);
    }
    if (layerIndex == 4) {
      if (weaponFrame(animation) < 0) {
        return -1;
      }
      return weaponFrame(animation) + 20;
    }
    return animation;
  }
  
  /**
   * Weapon overlay animation, 243 to 254, for a body animation, or -1 when there is none.
   */
  private static int weaponFrame(final int animation) {
    switch (animation) {
      case 10: {
        return 243;
      }
      case 11: {
        return 244;
      }
      case 12:
      case 79: {
        return 245;
      }
      case 13:
      case 77: {
        return 246;
      }
      case 14: {
        return 249;
      }
      case 15: {
        return 250;
      }
      case 16:
      case 17: {
        return 251;
      }
      case 18: {
        return 252;
      }
      case 19:
      case 20: {
        return 253;
      }
      case 21: {
        return 254;
      }
      case 78: {
        return 247;
      }
      case 80: {
        return 248;
      }
      default: {
        return -1;
      }
    }
  }
  
  /**
   * Weapon variant animation, 254 to 265, for a body animation, or -1 for all other animations.
   */
  public static int weaponAnimation(final int animation) {
    switch (animation) {
      case 112: {
        return 255;
      }
      case 4: {
        return 254;
      }
      case 2: {
        return 259;
      }
      case 1: {
        return 258;
      }
      case 0: {
        return 260;
      }
      case 9: {
        return 265;
      }
      case 5: {
        return 261;
      }
      case 8: {
        return 257;
      }
      case 7: {
        return 256;
      }
      case 54: {
        return 262;
      }
      case 36: {
        return 263;
      }
      default: {
        return -1;
      }
    }
  }
  
  /**
   * A swap request from Game toggles back to the previous slot through selectWeapon mode 1. The
   * request is cleared even when canSwitchWeapon refuses.
   */
  private void checkWeaponSwap() {
    if (Game.swapRequested) {
      Game.swapRequested = false;
      this.selectWeapon(this.previousSlot, 1);
    }
  }
  
  /**
   * Adds one refill of reserve to whichever carried slot matches; an unused-up reserve of -1 is
   * left alone. Returns true whenever either slot matches, and false otherwise.
   */
  public final boolean addAmmo(final int slot) {
    if (slot == this.currentSlot || slot == this.previousSlot) {
      if (Game.player.stats[10] != -1 && slot == this.currentSlot) {
        Game.player.stats[10] += Player.weaponTable[this.currentSlot * 7 + 4];
      }
      else if (Game.player.stats[18] != -1 && slot == this.previousSlot) {
        Game.player.stats[18] += Player.weaponTable[this.previousSlot * 7 + 4];
      }
      return true;
    }
    return false;
  }
  
  /**
   * Mode 0 takes a new slot. The first time, the current slot moves to previous together with its
   * clip and reserve in stats[17] and stats[18]; after that, the current slot is simply replaced.
   * Either way the new slot starts full. Mode 1 swaps current and previous together with their
   * ammo, and does nothing without a previous slot.
   */
  public final void selectWeapon(final int slot, final int mode) {
    if (!this.canSwitchWeapon()) {
      return;
    }
    switch (mode) {
      case 0: {
        if (this.previousSlot == -1) {
          this.previousSlot = this.currentSlot;
          this.stats[17] = this.stats[9];
          this.stats[18] = this.stats[10];
        }
        this.currentSlot = slot;
        Game.player.refillAmmo();
        break;
      }
      case 1: {
        if (this.previousSlot == -1) {
          return;
        }
        this.previousSlot = this.currentSlot;
        this.currentSlot = slot;
        final int storedAmmo = this.stats[17];
        final int storedReserve = this.stats[18];
        this.stats[17] = this.stats[9];
        this.stats[18] = this.stats[10];
        this.stats[9] = storedAmmo;
        this.stats[10] = storedReserve;
        Game.answerCursor.play(57, 1);
        break;
      }
    }
    // A popup then shows the slot's icon. Slots 0, 2, 3 and 4 also play the draw animation, 276 on
    // a climbable tile and 275 otherwise; slot 1 returns to idle instead.
    if (Game.popupSprite == null) {
      Game.popupSprite = new Animator(Game.spriteSlots[8], 0, 0);
    }
    int icon = 0;
    int showAnim = 0;
    switch (slot) {
      case 0: {
        icon = 49;
        showAnim = 1;
        break;
      }
      case 1: {
        icon = 52;
        this.setAnimation(0, -1);
        break;
      }
      case 2: {
        icon = 48;
        showAnim = 1;
        break;
      }
      case 3: {
        icon = 53;
        showAnim = 1;
        break;
      }
      case 4: {
        icon = 65;
        showAnim = 1;
        break;
      }
    }
    Game.playSound(12);
    if (showAnim != 0) {
      if (this.isOnClimbable()) {
        this.setAnimation(276, 1);
      }
      else {
        this.setAnimation(275, 1);
      }
    }
    Game.popupSprite.play(icon, 1);
  }
  
  /**
   * Slot 1 in either hand blocks switching. Otherwise only states 1, 2, 3, 4, 6, 7, 34, 35 and 71
   * allow it.
   */
  public final boolean canSwitchWeapon() {
    if (this.currentSlot == 1 || this.previousSlot == 1) {
      return false;
    }
    if (this.state != 4 && this.state != 1 && this.state != 2 && this.state != 3 && this.state != 71 && this.state != 34 && this.state != 35 && this.state != 6 && this.state != 7) {
      return false;
    }
    return true;
  }
  
  /**
   * With stats[16] of 1, puts image slot 0 back on the sprite, keeps the current animation and
   * refills ammo.
   */
  public final void restoreSprite() {
    if (this.stats[16] == 1) {
      final int animation = this.sprite.animation;
      this.sprite.setImage(Game.spriteSlots[0]);
      this.sprite.play(animation, -1);
      this.refillAmmo();
    }
  }
  
  /**
   * With stats[16] of 2, swaps the sprite image, keeps the animation, sets stats[16] to 1 and arms
   * slot 2 with full ammo. Other values change nothing.
   */
  public final void equipWeapon(final int imageIndex) {
    if (this.stats[16] == 2) {
      final int animation = this.sprite.animation;
      this.sprite.setImage(Game.spriteSlots[imageIndex]);
      this.sprite.play(animation, -1);
      this.stats[16] = 1;
      this.currentSlot = 2;
      this.refillAmmo();
    }
  }
  
  /**
   * Knocks down each living type 1 entity whose bounds overlap the player's.
   */
  private void hitTouchingEnemies() {
    for (int i = 0; i < Game.entityCount; ++i) {
      final Entity entity;
      if ((entity = Game.entities[i]).type == 1 && !Entity.isDead(entity) && Game.intersects(entity.bounds, this.bounds)) {
        entity.knockDown();
      }
    }
  }
  
  /**
   * Sets the entry animation and motion for the new state and assigns the state last, so each case
   * can still read the old one: state 47 from 29 keeps the fall's momentum reversed, and 71 saves
   * the old state. Once in death state 19, no call here changes the state.
   */
  public final void setState(final int newState) {
    if (this.state == 19) {
      return;
    }
    switch (newState) {
      case 1: {
        this.setAnimation(0, -1);
        break;
      }
      case 2: {
        this.setAnimation(1, -1);
        break;
      }
      case 4: {
        this.setAnimation(7, -1);
        break;
      }
      // Reload entry: motion stops, and the animation depends on whether the player stands on a
      // climbable tile.
      case 17: {
        this.velX = 0;
        this.velY = 0;
        this.pushX = 0;
        super.pushY = 0;
        this.probeTiles();
        if (this.isOnClimbable()) {
          this.setAnimation(120, 1);
        }
        else {
          this.setAnimation(119, 1);
        }
        break;
      }
      case 19: {
        this.setAnimation(36, 1);
        break;
      }
      case 29: {
        this.setAnimation(93, -1);
        break;
      }
      case 31: {
        this.velX = 0;
        this.velY = 0;
        this.pushX = 0;
        super.pushY = 0;
        this.setAnimation(96, 1);
        break;
      }
      case 32: {
        this.setAnimation(97, -1);
        break;
      }
      case 33: {
        this.setAnimation(98, 1);
        break;
      }
      case 39:
      case 40: {
        this.velX = 0;
        this.velY = 0;
        this.pushX = 0;
        super.pushY = 0;
        int anim = 117;
        // State 39 spends one stats[11] charge, not going below 0, and picks its animation by
        // 60-degree sector: 200 degrees gives 230 / 60 = 3 and animation 235.
        if (newState == 39) {
          --this.stats[11];
          if (this.stats[11] <= 0) {
            this.stats[11] = 0;
          }
          final int meleeIndex = (Engine.toDegrees(this.aimAngle) + 30) / 60;
          anim = Player.meleeAnims[meleeIndex];
        }
        this.setAnimation(anim, 1);
        break;
      }
      case 41: {
        this.setAnimation(123, -1);
        if (this.platform != null && this.platform.type == 26) {
          this.platform.setAnimation(1, -1);
        }
        break;
      }
      case 42: {
        this.setAnimation(142, 1);
        if (this.platform != null && this.platform.type == 26) {
          this.platform.setAnimation(19, 1);
        }
        this.velY = 0;
        super.pushY = 0;
        break;
      }
      case 43: {
        this.setAnimation(129, -1);
        if (this.platform != null && this.platform.type == 26) {
          this.platform.setAnimation(7, -1);
        }
        break;
      }
      // Starts the stats[14] bounce that state 44 runs, at 106.
      case 44: {
        this.stats[15] = 6;
        this.stats[14] = 100 + this.stats[15];
        this.velY = 0;
        super.pushY = 0;
        break;
      }
      case 45: {
        this.setAnimation(132, -1);
        if (this.platform != null && this.platform.type == 26) {
          this.platform.setAnimation(10, -1);
        }
        this.velY = 0;
        super.pushY = 0;
        super.layer = 10;
        break;
      }
      case 46: {
        this.setAnimation(133, 1);
        if (this.platform != null && this.platform.type == 26) {
          this.platform.setAnimation(11, 1);
        }
        this.velX = 0;
        this.pushX = 0;
        this.velY = 0;
        super.pushY = 0;
        break;
      }
      // From a fall, the rope flies with velY reversed; from any other state motion stops. Start
      // and end both begin at the hand, and reelSpeed is the distance divided by the frame count,
      // so the tip reaches the point as the animation ends; 300 over 10 frames gives 30 per
      // update.
      case 47: {
        if (this.state == 29) {
          this.setAnimation(181, 1);
          this.velY = -this.velY;
        }
        else {
          this.setAnimation(149, 1);
          this.velX = 0;
          this.pushX = 0;
          this.velY = 0;
          super.pushY = 0;
        }
        if (this.grappleTarget != null) {
          this.moveMode = this.grappleTarget.stats[1];
          this.updateBox(2);
          this.startFx = this.weaponBox[0];
          this.startFy = this.weaponBox[1];
          this.endFx = this.weaponBox[0];
          this.endFy = this.weaponBox[1];
          this.moveLength = Game.distance(this.startFx, this.startFy, this.grappleTarget.posX, this.grappleTarget.posY);
          this.ropeAngle = Engine.atan2(this.grappleTarget.posX - this.startFx, this.grappleTarget.posY - this.startFy);
          this.reelSpeed = this.moveLength / this.getFrameCount();
          this.moveProgress = 0;
        }
        break;
      }
      case 48: {
        // Reeling starts slowly at 5 per update, and swingRope raises that by 5 up to 30. The
        // platform is dropped.
        Game.playSound(15);
        this.velX = 0;
        this.pushX = 0;
        this.velY = 0;
        super.pushY = 0;
        this.setAnimation(150, -1);
        this.reelSpeed = 5;
        this.platform = null;
        break;
      }
      // Picks 145 for a target below the player and 146 otherwise; without a target no animation
      // is set.
      case 49: {
        if (this.target != null) {
          if (this.target.posY > super.posY) {
            this.setAnimation(145, 1);
            break;
          }
          this.setAnimation(146, 1);
        }
        break;
      }
      // Recoil moves at 1792 away from the facing, and the first step is taken immediately.
      case 50: {
        this.setAnimation(155, 1);
        if (this.isFacingLeft()) {
          this.velX = 1792;
        }
        else {
          this.velX = -1792;
        }
        this.move();
        break;
      }
      case 52: {
        this.velX = 0;
        this.pushX = 0;
        this.velY = 0;
        super.pushY = 0;
        this.setAnimation(165, 1);
        break;
      }
      // Hanging starts with the rope's start at the current position.
      case 53: {
        this.velX = 0;
        this.pushX = 0;
        this.velY = 0;
        super.pushY = 0;
        this.startFx = super.posX;
        this.startFy = super.posY;
        this.setAnimation(176, 1);
        break;
      }
      case 54: {
        this.setAnimation(157, 1);
        break;
      }
      case 55: {
        this.setAnimation(158, 1);
        break;
      }
      case 56: {
        this.setAnimation(179, 1);
        break;
      }
      case 57: {
        this.setAnimation(177, 1);
        break;
      }
      case 58: {
        this.velX = 0;
        this.pushX = 0;
        this.velY = 0;
        super.pushY = 0;
        this.setAnimation(176, 1);
        break;
      }
      case 59: {
        this.setAnimation(163, 1);
        break;
      }
      case 60: {
        this.setAnimation(180, -1);
        break;
      }
      case 69: {
        Game.player.setAnimation(127, 1);
        if (Game.player.platform != null && Game.player.platform.type == 26) {
          Game.player.platform.setAnimation(24, 1);
        }
        super.pushY = 0;
        break;
      }
      // Remembers the interrupted state unless the player is already in state 71; the animation
      // depends on stats[16].
      case 71: {
        if (newState != this.state) {
          super.savedState = this.state;
        }
        if (this.stats[16] == 2) {
          this.setAnimation(266, 1);
        }
        else {
          this.setAnimation(259, 1);
        }
        break;
      }
    }
    this.state = newState;
  }
  
  /**
   * Checks x and y separately; each axis goes through moveAxis with the position from before this
   * call. postUpdate then moves by the velocities that survive.
   */
  private void move() {
    final int startX = super.posX;
    final int startY = super.posY;
    if (this.velX != 0 || this.pushX != 0) {
      this.moveAxis(startX, startY, this.velX, 0, this.pushX, 0, true);
    }
    if (this.velY != 0 || super.pushY != 0) {
      this.moveAxis(startX, startY, 0, this.velY, 0, super.pushY, false);
    }
  }
  
  /**
   * Applies one axis of motion to probe the tiles there, then handles grid edges while climbing,
   * grabbing a climbable tile while walking or dashing, level and tile blocking, and slope steps.
   * The step and extra values that survive are written back to velX/pushX for the horizontal axis
   * or velY/pushY for the vertical one, and the position is set back to (x, y), which a snap may
   * have moved to a tile centre.
   */
  private void moveAxis(int x, int y, int stepX, int stepY, int extraX, int extraY, final boolean horizontal) {
    final int tile = this.probeTiles();
    this.applyVelocity(extraX, extraY, stepX, stepY);
    this.updateScreenPos();
    this.sprite.setPosition(super.screenX, super.screenY);
    this.probeNeighbors();
    boolean snapped = false;
    // In climb movement (state 5), the tile one step ahead of the position before this move is
    // tested. Walking and dashing check for grabbing a climbable tile instead.
    if (this.state != 2 && this.state != 14) {
      if (this.state == 5) {
        final int tileX = (x >> 8) / 20;
        final int tileY = (y >> 8) / 20;
        int dirX = 0;
        int dirY = 0;
        if (stepX > 0) {
          dirX = 1;
        }
        else if (stepX < 0) {
          dirX = -1;
        }
        if (stepY > 0) {
          dirY = 1;
        }
        else if (stepY < 0) {
          dirY = -1;
        }
        // A code 1 or 8+ tile ahead snaps the player to the current tile centre. By the current
        // tile's code, the player then either starts a step off the grid (4 going up, 5 down, 6
        // left, 7 right) or enters edge state 6 with no climb animation.
        if (Game.tileAt(tileX + dirX, tileY + dirY) == 1 || Game.tileAt(tileX + dirX, tileY + dirY) >= 8 || Game.tileAt(tileX + dirX, tileY + dirY) >= 10) {
          x = tileX * 20 + 10 << 8;
          y = tileY * 20 + 10 << 8;
          switch (tile) {
            case 4:
            case 5: {
              if (stepY < 0 && tile == 4) {
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(9, 1);
                this.moveDir = 1;
                this.state = 1;
                break;
              }
              if (stepY > 0 && tile == 5) {
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(9, 1);
                this.moveDir = 3;
                this.state = 1;
                break;
              }
              if (stepX != 0) {
                if (stepX < 0) {
                  this.moveDir = 2;
                }
                else if (stepX > 0) {
                  this.moveDir = 4;
                }
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(54, 1);
                this.state = 6;
                this.stats[3] = -1;
              }
              break;
            }
            case 6:
            case 7: {
              if (stepX < 0 && tile == 6) {
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(9, 1);
                this.moveDir = 2;
                this.state = 1;
                break;
              }
              if (stepX > 0 && tile == 7) {
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(9, 1);
                this.moveDir = 4;
                this.state = 1;
                break;
              }
              if (stepY != 0) {
                if (stepY < 0) {
                  this.moveDir = 1;
                }
                else if (stepY > 0) {
                  this.moveDir = 3;
                }
                stepX = 0;
                stepY = 0;
                extraX = 0;
                extraY = 0;
                this.setAnimation(54, 1);
                this.state = 6;
                this.stats[3] = -1;
              }
              break;
            }
          }
        }
        // With code 2, 3 or 8+ ahead on a side tile (6 or 7), a code 10 neighbour of a 6 (left going
        // up, below going down) or a code 9 neighbour of a 7 (above going up, right going down)
        // starts a one-tile diagonal slide. The return leaves the velocities as startSlide set them.
        if (Game.tileAt(tileX + dirX, tileY + dirY) == 3 || Game.tileAt(tileX + dirX, tileY + dirY) == 2 || Game.tileAt(tileX + dirX, tileY + dirY) >= 8 || Game.tileAt(tileX + dirX, tileY + dirY) >= 10) {
          if (tile == 6) {
            if (dirY == -1 && Game.tileAt(tileX - 1, tileY) == 10) {
              this.startSlide(-1, -1, x, y, tileX, tileY);
              return;
            }
            if (dirY == 1 && Game.tileAt(tileX, tileY + 1) == 10) {
              this.startSlide(1, 1, x, y, tileX, tileY);
              return;
            }
          }
          else if (tile == 7) {
            if (dirY == -1 && Game.tileAt(tileX, tileY - 1) == 9) {
              this.startSlide(-1, -1, x, y, tileX, tileY);
              return;
            }
            if (dirY == 1 && Game.tileAt(tileX + 1, tileY) == 9) {
              this.startSlide(1, 1, x, y, tileX, tileY);
              return;
            }
          }
        }
      }
    }
    else if (this.isOnClimbable()) {
      // Walking or dashing onto a climbable tile grabs it: snap to its centre, stop, play 5 and
      // hold in state 4.
      final int tileX = (super.posX >> 8) / 20;
      final int tileY = (super.posY >> 8) / 20;
      x = tileX * 20 + 10 << 8;
      y = tileY * 20 + 10 << 8;
      stepX = 0;
      extraX = 0;
      stepY = 0;
      extraY = 0;
      this.setAnimation(5, 1);
      this.state = 4;
      this.moveDir = 0;
      snapped = true;
    }
    // Level limits and blocking neighbours cancel the step on that axis. velX and velY from before
    // this call decide which direction is tested.
    if ((this.velX > 0 && !this.canMove(2)) || (this.velX < 0 && !this.canMove(0))) {
      stepX = 0;
      extraX = 0;
    }
    if ((this.velY > 0 && !this.canMove(3)) || (this.velY < 0 && !this.canMove(1))) {
      stepY = 0;
      extraY = 0;
    }
    final int tileX = (x >> 8) / 20;
    final int tileY = (y >> 8) / 20;
    boolean onSlope = false;
    // On a horizontal step with a slope set, a vertical step of 1280 (1792 while riding) is added
    // when the tile above or below is not blocking.
    if (horizontal && !snapped) {
      if (this.slopeDir == 1) {
        if (!isBlocking(Game.tileAt(tileX, tileY - 1))) {
          stepY = -1280;
          if (this.platform != null && this.platform.type == 26) {
            stepY = -1792;
          }
          onSlope = true;
        }
      }
      else if (this.slopeDir == 2 && !isBlocking(Game.tileAt(tileX, tileY + 1))) {
        stepY = 1280;
        if (this.platform != null && this.platform.type == 26) {
          stepY = 1792;
        }
        onSlope = true;
      }
    }
    if (horizontal) {
      this.velX = stepX;
      this.pushX = extraX;
    }
    // The horizontal pass leaves velY alone unless a slope step was added while velY was 0, or a
    // grab snapped the player.
    if (!horizontal || (onSlope && this.velY == 0) || snapped) {
      this.velY = stepY;
      super.pushY = extraY;
    }
    super.posX = x;
    super.posY = y;
  }
  
  /**
   * The target is the centre of the diagonal neighbour tile, and the velocity is one tenth of the
   * distance. One tile each way from a centre gives 512 per axis, so state 16 arrives after 10
   * updates.
   */
  private void startSlide(final int offsetX, final int offsetY, final int x, final int y, final int tileX, final int tileY) {
    this.stats[6] = (tileX + offsetX) * 20 + 10 << 8;
    this.stats[7] = (tileY + offsetY) * 20 + 10 << 8;
    this.velX = (this.stats[6] - x) / 10;
    this.velY = (this.stats[7] - y) / 10;
    super.posX = x;
    super.posY = y;
    this.stats[8] = 0;
    this.state = 16;
  }
  
  /**
   * Needs a code 3 tile next to the player in that direction and a floor tile three tiles away,
   * where the climb lands. Plays 43 for vertical climbs and 42 for sideways ones, and records the
   * direction in moveDir.
   */
  private boolean tryClimb(final int direction) {
    final int tileX = (super.posX >> 8) / 20;
    final int tileY = (super.posY >> 8) / 20;
    int edgeX = 0;
    int edgeY = 0;
    int landX = 0;
    int landY = 0;
    int anim = 42;
    switch (direction) {
      case 1: {
        edgeX = 0;
        edgeY = -1;
        landX = 0;
        landY = -3;
        anim = 43;
        break;
      }
      case 2: {
        edgeX = -1;
        edgeY = 0;
        landX = -3;
        landY = 0;
        break;
      }
      case 3: {
        edgeX = 0;
        edgeY = 1;
        landX = 0;
        landY = 3;
        anim = 43;
        break;
      }
      case 4: {
        edgeX = 1;
        edgeY = 0;
        landX = 3;
        landY = 0;
        break;
      }
    }
    if (Game.tileAt(tileX + edgeX, tileY + edgeY) == 3 && Entity.isFloor(Game.tileAt(tileX + landX, tileY + landY))) {
      if (direction == 4) {
        this.setFacing(false);
      }
      else if (direction == 2) {
        this.setFacing(true);
      }
      this.setAnimation(anim, 1);
      this.moveDir = direction;
      return true;
    }
    return false;
  }
  
  /**
   * Only the first held mask is tried, in the order 8776, 1028, 4242, 2304, each against its
   * neighbour tile 11, 9, 10 or 12.
   */
  private boolean tryLedge() {
    this.probeNeighbors();
    if (Game.isKeyDown(8776)) {
      if (this.tiles[11] == 3) {
        return this.tryClimb(4);
      }
    }
    else if (Game.isKeyDown(1028)) {
      if (this.tiles[9] == 3) {
        return this.tryClimb(1);
      }
    }
    else if (Game.isKeyDown(4242)) {
      if (this.tiles[10] == 3) {
        return this.tryClimb(2);
      }
    }
    else if (Game.isKeyDown(2304) && this.tiles[12] == 3) {
      return this.tryClimb(3);
    }
    return false;
  }
  
  /**
   * Tile codes 0, 2 and 3 block movement and count as walls for slope checks.
   */
  private static boolean isBlocking(final int tile) {
    return tile == 3 || tile == 2 || tile == 0;
  }
  
  /**
   * Returns the animation to show. 2 means a state 10 step, taken when turning away from a target
   * with stepIndex negative and allowBackStep set. 4 means a walk at speed, with the facing set
   * and a slope check.
   */
  private int walk(final boolean left, final boolean allowBackStep, final int speed) {
    final boolean turnedLeft = (super.flags & 0x1) != 0x0;
    boolean turning = false;
    if ((left && !turnedLeft) || (!left && turnedLeft)) {
      turning = true;
    }
    if (this.target != null && this.stepIndex < 0 && turning && allowBackStep) {
      if (left) {
        this.velX = -1024;
      }
      else {
        this.velX = 1024;
      }
      this.state = 10;
      this.stepIndex = 0;
      return 2;
    }
    if (this.stepIndex >= 0) {
      this.stepIndex = 0;
    }
    if (left) {
      this.velX = -speed;
    }
    else {
      this.velX = speed;
    }
    this.setFacing(left);
    this.checkSlope(left);
    return 4;
  }
  
  /**
   * Samples the row at the front edge, 10 px ahead of the centre, and the tile lookAhead tiles
   * beyond it, 4 while riding. A type 4 platform playing 58 skips slope handling.
   */
  private void checkSlope(final boolean left) {
    int tileX = ((super.posX >> 8) + 10) / 20;
    final int tileY = (super.posY >> 8) / 20;
    if (left) {
      tileX = ((super.posX >> 8) - 10) / 20;
    }
    int lookAhead = 1;
    if (this.platform != null && this.platform.type == 26) {
      lookAhead = 4;
    }
    int aheadTile;
    if (left) {
      aheadTile = Game.tileAt(tileX - lookAhead, tileY);
    }
    else {
      aheadTile = Game.tileAt(tileX + lookAhead, tileY);
    }
    if (this.platform != null && this.platform.type == 4 && this.platform.getAnimation() == 58) {
      return;
    }
    this.updateSlope(aheadTile, tileX, tileY);
  }
  
  /**
   * With no slope set and a blocking tile ahead, finds the nearest blocking tile above and below
   * within two tiles, counting 3 if there is none. If the one above is nearer or at the same
   * distance, slopeDir becomes 2, else 1; blocked 1 above and free below gives 1 against 3, so 2.
   * A free tile ahead clears the slope.
   */
  private void updateSlope(final int aheadTile, final int tileX, final int tileY) {
    if (this.slopeDir == 0 && isBlocking(aheadTile)) {
      int upDistance = 3;
      for (int step = 1; step <= 2; ++step) {
        if (isBlocking(Game.tileAt(tileX, tileY - step))) {
          upDistance = step;
          break;
        }
      }
      int downDistance = 3;
      if (this.slopeDir == 0) {
        for (int step = 1; step <= 2; ++step) {
          if (isBlocking(Game.tileAt(tileX, tileY + step))) {
            downDistance = step;
            break;
          }
        }
      }
      if (upDistance <= downDistance) {
        this.slopeDir = 2;
        return;
      }
      if (upDistance > downDistance) {
        this.slopeDir = 1;
        return;
      }
      return;
    }
    if (!isBlocking(aheadTile)) {
      this.slopeDir = 0;
    }
  }
  
  /**
   * Directions 0 to 3 test the left, top, right and bottom edge. On a type 4 platform playing 58,
   * movement is allowed only while y lies within the platform's bounds. Otherwise the edge in
   * pixels must be inside moveLimits, and the neighbour tiles (1, 4 and 5 for up, 3, 6 and 7 for
   * down, tiles[direction] sideways) must not be 0, 2 or 3.
   */
  private boolean canMove(final int direction) {
    if (this.platform != null && this.platform.type == 4 && this.platform.getAnimation() == 58) {
      if (super.posY >= this.platform.bounds[1] && super.posY <= this.platform.bounds[3]) {
        return true;
      }
      return false;
    }
    switch (direction) {
      case 0: {
        if (super.body[0] >> 8 <= Player.moveLimits[0]) {
          return false;
        }
        break;
      }
      case 1: {
        if (super.bounds[1] >> 8 <= Player.moveLimits[1]) {
          return false;
        }
        break;
      }
      case 2: {
        if (super.body[2] >> 8 >= Player.moveLimits[2]) {
          return false;
        }
        break;
      }
      case 3: {
        if (super.body[3] >> 8 >= Player.moveLimits[3]) {
          return false;
        }
        break;
      }
    }
    if (direction == 1) {
      if (this.tiles[1] != 0 && this.tiles[1] != 2 && this.tiles[1] != 3 && this.tiles[4] != 0 && this.tiles[4] != 2 && this.tiles[4] != 3 && this.tiles[5] != 0 && this.tiles[5] != 2 && this.tiles[5] != 3) {
        return true;
      }
      return false;
    }
    if (direction == 3) {
      if (this.tiles[3] != 0 && this.tiles[3] != 2 && this.tiles[3] != 3 && this.tiles[6] != 0 && this.tiles[6] != 2 && this.tiles[6] != 3 && this.tiles[7] != 0 && this.tiles[7] != 2 && this.tiles[7] != 3) {
        return true;
      }
      return false;
    }
    if (this.tiles[direction] != 0 && this.tiles[direction] != 2 && this.tiles[direction] != 3) {
      return true;
    }
    return false;
  }
  
  /**
   * A type 19 entity with stats[0] of 24 on animation 0, and only while the player stands still.
   */
  private boolean isPickupTarget(final Entity entity) {
    return entity.type == 19 && entity.sprite != null && entity.stats[0] == 24 && entity.getAnimation() == 0 && this.velX == 0 && this.velY == 0;
  }
  
  /**
   * Melee reach is a Game.distanceBetween of 160 or less.
   */
  final boolean inMeleeRange(final Entity entity) {
    return Game.distanceBetween(entity, this) <= 160;
  }
  
  /**
   * A candidate must pass its type's filter and not be hidden. It must also be either in view
   * (facing it, free aiming, or state 43) or within 40. In free aim, distance is measured from the
   * screen centre, (camera + (160, 120)) << 8.
   */
  private boolean isTargetable(final Entity entity) {
    int distance;
    if (this.isFreeAiming()) {
      final int aimX = Game.viewX + 160 << 8;
      final int aimY = Game.viewY + 120 << 8;
      distance = Game.distance(entity.posX, entity.posY, aimX, aimY);
    }
    else {
      distance = Game.distanceBetween(entity, this);
    }
    return ((entity.type == 1 && Game.intersects(entity.bounds, Game.view) && entity.stats[35] != 2 && entity.state != 7 && (entity.getAnimation() == 100 || (entity.stats[19] != 34 && entity.state != 40)) && (entity.flags & 0x20) == 0x0) || this.isPickupTarget(entity) || (entity.type == 11 && entity.stats[23] == 1) || (entity.type == 22 && (Game.player.isFreeAiming() || !entity.isProtected() || entity.isExposed())) || (entity.type == 21 && (entity.state == 2 || entity.state == 3)) || entity.type == 12 || entity.type == 27 || entity.type == 28 || (entity.type == 31 && (Entity.isAttackState(entity.state) || Entity.isAlertState(entity.state)))) && !Entity.isHidden(entity) && (this.isFacingOrFree(entity) || this.inCloseRange(entity, distance));
  }
  
  /**
   * On foot, a shielded type 1 enemy never counts as close; riding ignores shields. Everything
   * else counts within 40.
   */
  private boolean inCloseRange(final Entity entity, final int distance) {
    if (entity.type == 1 && entity.isShielded() && !this.isRiding()) {
      return false;
    }
    return distance <= 40;
  }
  
  /**
   * Free aim and state 43 accept any entity; otherwise canSee decides.
   */
  private boolean isFacingOrFree(final Entity entity) {
    return this.isFreeAiming() || this.state == 43 || this.canSee(entity);
  }
  
  /**
   * Distance from the player, or from the screen centre in free aim. Returns -1 beyond range, and
   * outside free aim also when the angle of the last aimAngleTo vector is past toAngle(180).
   */
  private int targetDistance(final Entity entity, final int range) {
    int fromX = super.posX;
    int fromY = super.posY;
    if (this.isFreeAiming()) {
      fromX = Game.viewX + 160 << 8;
      fromY = Game.viewY + 120 << 8;
    }
    final int distance = Game.distance(entity.posX, entity.posY, fromX, fromY);
    if (distance > range) {
      return -1;
    }
    final int halfTurn = Engine.toAngle(180);
    if (!this.isFreeAiming() && Engine.atan2(Engine.abs(Player.aimDx), Engine.abs(Player.aimDy)) > halfTurn) {
      return -1;
    }
    return distance;
  }
  
  /**
   * Aims at the entity raised by a height that depends on its type: 30 px for type 4; 25 px up and
   * 45 px to the side for a type 1 in state 40; height * (100 - stats[11]) / 100 for a type 1 with
   * positive stats[11] other than 100, so 40 gives 60% of its height; 20 px for a type 22 that is
   * not exposed and for type 21; 16 px for type 12; half the box height for the pickup.
   */
  private int aimAngleTo(final Entity entity, final int fromX, final int fromY) {
    int heightOffset = 0;
    int sideOffset = 0;
    if (entity.type == 4) {
      heightOffset = 7680;
    }
    if (entity.type == 1) {
      if (entity.state == 40) {
        if (this.isFacingLeft()) {
          sideOffset = -11520;
        }
        else {
          sideOffset = 11520;
        }
        heightOffset = 6400;
      }
      else if (entity.stats[11] > 0 && entity.stats[11] != 100) {
        heightOffset = entity.height * (100 - entity.stats[11]) / 100;
      }
    }
    else if (entity.type == 22) {
      if (entity.isExposed()) {
        heightOffset = 0;
      }
      else {
        heightOffset = 5120;
      }
    }
    else if (entity.type == 21) {
      heightOffset = 5120;
    }
    else if (entity.type == 12) {
      heightOffset = 4096;
    }
    else if (entity.type == 19 && entity.stats[0] == 24) {
      heightOffset = entity.bounds[3] - entity.bounds[1] >> 1;
    }
    Player.aimDx = entity.posX + sideOffset - fromX;
    Player.aimDy = entity.posY - (fromY - heightOffset);
    return Engine.atan2(Player.aimDx, Player.aimDy);
  }
  
  /**
   * Free aim can always target. States 0, 8, 15, 18, 31, 32, 33, 47, 48 and 58 cannot, and neither
   * can the player while carrying a type 6 object.
   */
  private boolean canTarget() {
    if (this.isFreeAiming()) {
      return true;
    }
    if (this.state == 0 || this.state == 15 || this.state == 8 || this.state == 18 || this.state == 31 || this.state == 32 || this.state == 33 || this.state == 47 || this.state == 48 || this.state == 58) {
      return false;
    }
    return this.heldObject == null || this.heldObject.type != 6;
  }
  
  /**
   * Drops a target that has flag 0x8000, has run out of health, or is in a state that no longer
   * counts, then collects candidates within 240 (100 in free aim). The first qualifying type 28
   * entity becomes the grapple point and range shrinks to its distance, so later candidates,
   * including ordinary targets, must be nearer.
   */
  private void scanTargets() {
    if (this.canTarget()) {
      this.grappleTarget = null;
      if (this.target != null && ((this.target.flags & 0x8000) != 0x0 || (this.target.type == 1 && this.target.stats[9] <= 0) || (this.target.type == 11 && this.target.stats[1] <= 0) || (this.target.type == 21 && this.target.state != 2 && this.target.state != 3) || (this.target.type == 12 && (this.target.getAnimation() == 3 || this.target.getAnimation() == 4)))) {
        this.target = null;
      }
      for (int i = 0; i < this.nearby.length; ++i) {
        this.nearby[i] = null;
      }
      Player.nearbyCount = 0;
      int range = 240;
      if (this.isFreeAiming()) {
        range = 100;
      }
      for (int j = 0; j < Game.entityCount; ++j) {
        if (Game.entities[j] != null && this.isTargetable(Game.entities[j])) {
          int distance = this.targetDistance(Game.entities[j], range);
          // Type 28 entities are skipped while Entity.alertLevel is not 0.
          if (Game.entities[j].type == 28 && Entity.alertLevel != 0) {
            distance = -1;
          }
          // nearby keeps the first nearby.length candidates; later ones are left out.
          if (distance != -1) {
            if (this.grappleTarget == null && Game.entities[j].type == 28 && distance >= 60 && Game.entities[j].posY < super.posY && Game.entities[j].stats[1] != 2 && Game.entities[j].stats[1] != 3) {
              this.grappleTarget = Game.entities[j];
              range = distance;
            }
            else if (Game.entities[j].type != 28 && Player.nearbyCount < this.nearby.length) {
              this.nearby[Player.nearbyCount++] = Game.entities[j];
            }
          }
        }
      }
      this.pickTarget();
      return;
    }
    // When targeting is not allowed, the target is kept only in states 18, 31 and 32, and the
    // grapple point only in 47 and 48.
    if (this.state != 18 && this.state != 31 && this.state != 32) {
      this.target = null;
      if (this.state != 47 && this.state != 48) {
        this.grappleTarget = null;
      }
    }
  }
  
  /**
   * Keeps the current target while it stays in view and candidates exist. Free aim moves the
   * target to the candidate nearest the screen centre, preferring entities with stats[0] 24 and
   * stats[1] 0. Mask 524288 cycles to the nearest candidate that is no nearer than the current
   * one.
   */
  private void pickTarget() {
    if (this.target != null) {
      if (!this.isFacingOrFree(this.target)) {
        this.target = null;
      }
      if (Player.nearbyCount < 1) {
        this.target = null;
      }
      int index;
      if (this.isFreeAiming() && Player.nearbyCount > 0) {
        index = -1;
        final int aimX = Game.viewX + 160 << 8;
        final int aimY = Game.viewY + 120 << 8;
        int bestDistance = Game.distance(aimX, aimY, this.target.posX, this.target.posY);
        Entity best = this.target;
        for (int i = 0; i < Player.nearbyCount; ++i) {
          final int distance = Game.distance(aimX, aimY, this.nearby[i].posX, this.nearby[i].posY);
          if (this.nearby[i].stats[0] == 24 && this.nearby[i].stats[1] == 0) {
            if (best.stats[0] != 24 || best.stats[1] != 0) {
              bestDistance = distance;
              index = i;
              best = this.nearby[i];
              continue;
            }
            if (distance >= bestDistance) {
              continue;
            }
          }
          else if (distance >= bestDistance || (best.stats[0] == 24 && best.stats[1] == 0)) {
            continue;
          }
          bestDistance = distance;
          index = i;
          best = this.nearby[i];
        }
        if (index != -1) {
          this.target = this.nearby[index];
        }
      }
      else if (this.target != null && Player.nearbyCount > 1 && Game.isKeyPressed(524288)) {
        index = -1;
        int closest = 240;
        final int currentDistance = Game.distance(super.posX, super.posY, this.target.posX, this.target.posY);
        for (int i = 0; i < Player.nearbyCount; ++i) {
          int distance;
          if (this.nearby[i] != null && this.nearby[i].id != this.target.id && (distance = Game.distance(super.posX, super.posY, this.nearby[i].posX, this.nearby[i].posY)) >= currentDistance && closest > distance) {
            closest = distance;
            index = i;
          }
        }
        // If no such candidate exists, so closest is still 240, the pick falls back to the same
        // search used when there is no target.
        if (closest == 240) {
          int range = 240;
          for (int i = 0; i < Player.nearbyCount; ++i) {
            int distance;
            if (this.nearby[i] != null && this.isFacingOrFree(this.nearby[i]) && (distance = this.targetDistance(this.nearby[i], range)) != -1) {
              range = distance;
              index = i;
            }
          }
        }
        if (index == -1) {
          this.target = null;
        }
        else {
          this.target = this.nearby[index];
        }
      }
      if (this.target != null) {
        this.aimAngle = this.aimAngleTo(this.target, super.posX, super.posY);
      }
    }
    // With no target, each accepted candidate shrinks range to its distance, so a later entry wins
    // only when no farther.
    if (Player.nearbyCount != 0 && this.target == null) {
      int range = 240;
      int index = -1;
      for (int i = 0; i < Player.nearbyCount; ++i) {
        int distance;
        if (this.nearby[i] != null && this.isFacingOrFree(this.nearby[i]) && (distance = this.targetDistance(this.nearby[i], range)) != -1) {
          range = distance;
          index = i;
        }
      }
      if (index == -1) {
        this.target = null;
        return;
      }
      this.target = this.nearby[index];
      this.aimAngle = this.aimAngleTo(this.target, super.posX, super.posY);
    }
  }
  
  /**
   * Does nothing while canAct is false; otherwise enters melee state 39.
   */
  private void meleeAttack() {
    if (!this.canAct) {
      return;
    }
    this.setState(39);
  }
  
  /**
   * Enters shooting state 3 and sets savedState to returnState, except when chaining from state 3.
   * The weapon table's shot cost is passed as the animation's second argument and taken from the
   * clip.
   */
  private void fire(final int returnState) {
    if (Player.fireLocked) {
      return;
    }
    if (!this.canAct) {
      return;
    }
    this.state = 3;
    this.height = 12800;
    if (returnState != 3) {
      super.savedState = returnState;
    }
    int shotCost = 0;
    if (this.currentSlot != -1) {
      shotCost = Player.weaponTable[7 * this.currentSlot + 3];
    }
    // Without a target, a loaded clip is needed. The shot goes straight ahead at toAngle(0) or
    // toAngle(180), with animation 15 from state 4 and 11 from anywhere else.
    if (this.target == null) {
      if (this.stats[9] <= 0) {
        this.state = super.savedState;
        return;
      }
      if (super.savedState == 4) {
        this.setAnimation(15, shotCost);
      }
      else {
        this.setAnimation(11, shotCost);
      }
      this.aimAngle = Engine.toAngle(0);
      if ((super.flags & 0x1) != 0x0) {
        this.aimAngle = Engine.toAngle(180);
      }
    }
    else {
      final int distance = Game.distanceBetween(this.target, this);
      // The close attack replaces a shot when a type 1 target is within 40, is not downed, not
      // shielded and not in state 39 or 40, and has stats[11] of 100 or -1 (or the player's
      // stats[14] is between 1 and 99), and the saved state is 1, 2, 4, 36 or 37. The player turns
      // to face it, the target enters state 21 and levelStats[3] counts the attack.
      if (this.target.type == 1 && this.target.state != 39 && !this.target.isDowned() && !this.target.isShielded() && this.target.state != 40 && distance <= 40 && (this.target.stats[11] == 100 || this.target.stats[11] == -1 || (this.stats[14] > 0 && this.stats[14] < 100)) && (super.savedState == 1 || super.savedState == 2 || super.savedState == 4 || super.savedState == 37 || super.savedState == 36)) {
        this.velX = 0;
        this.velY = 0;
        if (!this.canSee(this.target)) {
          if (this.isFacingLeft()) {
            this.setFacing(false);
          }
          else {
            this.setFacing(true);
          }
        }
        int anim = 22;
        // With altMelee set and stats[16] of 1, an odd Engine.random(0, 100) picks 256; the crouch
        // states use 258. Any animation other than 22 plays sound 36.
        if (Game.altMelee && this.stats[16] == 1 && Engine.random(0, 100) % 2 == 1) {
          anim = 256;
        }
        if (super.savedState == 37 || super.savedState == 36) {
          anim = 258;
        }
        if (anim != 22) {
          Game.playSound(36);
        }
        this.setAnimation(anim, 1);
        this.state = 20;
        this.target.state = 21;
        ++Game.levelStats[3];
        return;
      }
      if (this.stats[9] <= 0) {
        this.state = super.savedState;
        return;
      }
      // 30-degree sectors: (degrees + 15) / 30 into the 13-entry tables, e.g. 100 degrees → 3 →
      // 80, or 21 when climbing.
      final int aimIndex = (Engine.toDegrees(this.aimAngle) + 15) / 30;
      if (super.savedState != 4 && super.savedState != 70) {
        this.setAnimation(Player.aimAnims[aimIndex], shotCost);
      }
      else {
        this.setAnimation(Player.climbAimAnims[aimIndex], shotCost);
      }
      // An aimed shot raises Entity.alertLevel to 2.
      Entity.alertLevel = 2;
      Player.targetInSight = true;
      if (!this.target.canSee(this)) {
        Player.targetInSight = false;
      }
    }
    this.shotAngle = this.aimAngle;
    this.stats[9] -= Player.weaponTable[7 * this.currentSlot + 3];
  }
  
  /**
   * With clip and reserve both empty, outside slot 1, ammo stays at 0 and no reload starts.
   * Otherwise an empty clip outside the listed states starts a reload: on foot the player stops,
   * saves state 4, 34 or 1 and enters state 17; while riding the clip refills at once. Both paths
   * show overlay animation 31 and load the reload time into stats[13].
   */
  private void checkReload() {
    if (!Game.weaponsDisabled && this.currentSlot != -1) {
      if (this.stats[10] <= 0 && this.stats[9] <= 0 && this.currentSlot != 1) {
        this.stats[9] = 0;
        this.stats[10] = 0;
        return;
      }
      if (this.state != 32 && this.state != 33 && this.state != 31) {
        if (this.stats[9] <= 0 && this.state != 0 && this.state != 17 && this.state != 3 && this.state != 20 && this.state != 19 && this.state != 11 && this.state != 53 && this.state != 58 && this.state != 59 && !this.isFreeAiming()) {
          Game.playSound(12);
          if (this.state != 41 && this.state != 43) {
            this.velX = 0;
            this.velY = 0;
            if (this.state == 4) {
              this.setAnimation(7, -1);
              super.savedState = 4;
            }
            else {
              this.setAnimation(0, -1);
              if (this.state != 34 && this.state != 35) {
                super.savedState = 1;
              }
              else {
                super.savedState = 34;
              }
            }
            this.setState(17);
          }
          else if (this.stats[10] <= Player.weaponTable[this.currentSlot * 7 + 0] - this.stats[9] && this.stats[10] != -1) {
            this.stats[9] += this.stats[10];
            this.stats[10] = 0;
          }
          else {
            if (this.stats[10] != -1) {
              this.stats[10] -= Player.weaponTable[this.currentSlot * 7 + 0] - this.stats[9];
            }
            this.stats[9] = Player.weaponTable[this.currentSlot * 7 + 0];
          }
          if (super.overlaySprite == null) {
            super.overlaySprite = new Animator(Game.spriteSlots[7], super.screenX, super.screenY);
          }
          else if (super.overlaySprite.sprite != Game.spriteSlots[7]) {
            super.overlaySprite.setImage(Game.spriteSlots[7]);
          }
          this.updateScreenPos();
          super.overlaySprite.setPosition(super.screenX, super.screenY);
          super.overlaySprite.play(31, 1);
          this.stats[13] = Player.weaponTable[7 * this.currentSlot + 2];
        }
        return;
      }
      return;
    }
  }
  
  /**
   * A negative savedState means idle, and a moving type 23 platform forces state 34. A saved 37
   * resumes as idle and drops the platform; a saved 1 drops a type 104 platform with stats[2] of
   * 10. savedState is cleared to -1 after use.
   */
  private void restoreState() {
    if (super.savedState < 0) {
      super.savedState = 1;
    }
    if (this.platform != null && this.platform.type == 23 && this.platform.velY != 0) {
      super.savedState = 34;
    }
    switch (super.savedState) {
      case 1: {
        this.setAnimation(0, -1);
        if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 10) {
          this.platform = null;
        }
        break;
      }
      case 4: {
        this.setAnimation(7, -1);
        break;
      }
      case 7: {
        this.setAnimation(54, -1);
        break;
      }
      case 34: {
        this.setAnimation(0, -1);
        break;
      }
      case 37: {
        this.setAnimation(0, -1);
        super.savedState = 1;
        this.platform = null;
        break;
      }
    }
    this.state = super.savedState;
    super.savedState = -1;
  }
  
  /**
   * In the listed states no projectile hurts. The scan stops at the first null slot. Kinds 1, 5,
   * 8, 9, 10 and 12 hit when their height is at most the player's and their sprite touches the
   * player's area; a projectile that hits is set to state 2, so it cannot hit a second time.
   */
  private void checkHazards() {
    if (Game.invulnerable) {
      return;
    }
    if (this.state != 9 && this.state != 19 && this.state != 20 && this.state != 39 && this.state != 40 && this.state != 48 && this.state != 47 && this.state != 24 && this.state != 18) {
      for (int i = 0; i < Game.projectileCount; ++i) {
        if (Game.projectiles[i] == null) {
          return;
        }
        if ((Game.projectiles[i].stats[0] == 1 || Game.projectiles[i].stats[0] == 8 || Game.projectiles[i].stats[0] == 9 || Game.projectiles[i].stats[0] == 5 || Game.projectiles[i].stats[0] == 10 || Game.projectiles[i].stats[0] == 12) && Game.projectiles[i].height <= this.height && Game.projectiles[i].state != 2 && Game.spriteHitsRect(Game.projectiles[i], this.area)) {
          final int hazardKind = Game.projectiles[i].stats[0];
          this.takeDamage(Game.projectiles[i], Entity.damageFor(hazardKind), 0);
          Game.projectiles[i].state = 2;
        }
      }
    }
  }
  
  /**
   * Below maximum health, heals 1 per update once regenDelay has run out. The post-decrement runs
   * only while health is below maximum, so a delay of 30 gives 31 updates without healing. At or
   * above maximum, health is clamped to the maximum.
   */
  private void regenerate() {
    if (this.stats[2] < this.stats[1] && Player.regenDelay-- < 0) {
      ++this.stats[2];
      return;
    }
    if (this.stats[2] >= this.stats[1]) {
      this.stats[2] = this.stats[1];
    }
  }
  
  /**
   * Ignored while invulnerable, immune, in states 9, 19, 47 or 48, in free aim, or in 18 unless a
   * type 20 object is held. Every hit calls shakeScreen and flashScreen and restarts the regen delay.
   */
  final void takeDamage(final Entity source, int damage, final int hitKind) {
    if (Game.invulnerable) {
      return;
    }
    if (this.immunityTimer > 0) {
      return;
    }
    if (this.state != 9 && this.state != 19 && this.state != 48 && this.state != 47 && (this.state != 18 || (Game.player.heldObject != null && Game.player.heldObject.type == 20)) && !this.isFreeAiming()) {
      Game.shakeScreen(5);
      Player.regenDelay = 30;
      Game.playSound(22);
      Game.flashScreen();
      // Carrying a type 6 object halves the damage, rounding down, so 7 becomes 3. hitKind 5
      // empties health whatever the damage.
      if (this.heldObject != null && this.heldObject.type == 6) {
        damage >>= 1;
      }
      this.stats[2] -= damage;
      if (hitKind == 5) {
        this.stats[2] = 0;
      }
      if (this.stats[2] <= 0) {
        this.stats[2] = 0;
        // At 0 health, a riding player enters state 46 and any other enters death state 19; the
        // HUD is refreshed.
        if (this.isRiding()) {
          this.setState(46);
        }
        else {
          this.setState(19);
        }
        Game.refreshHud();
        return;
      }
      // On a type 104 platform with stats[2] of 2, a hit causes no reaction.
      if (this.platform != null && this.platform.type == 104 && this.platform.stats[2] == 2) {
        return;
      }
      // Reactions are skipped in states 8, 11, 13, 17 and 18, and while riding, except for kind 9.
      if (this.state != 8 && this.state != 11 && this.state != 13 && this.state != 17 && (this.platform == null || this.platform.type != 26 || hitKind == 9) && this.state != 18) {
        switch (hitKind) {
          // Kinds 2, 7 and 8 play a hit animation in state 9; kind 2 also turns the player to face
          // the source.
          case 2: {
            if (source.posX < super.posX) {
              this.setFacing(true);
            }
            else {
              this.setFacing(false);
            }
            this.setAnimation(26, 1);
            this.state = 9;
            break;
          }
          // Kind 3 from a type 13 source bounces the player: with stats[1] of 0, velY turns to
          // 1280 the opposite way, otherwise velX turns to 3584 the opposite way and the facing
          // follows.
          case 3: {
            if (source.type == 13) {
              if (source.stats[1] == 0) {
                if (this.velY < 0) {
                  this.velY = 1280;
                }
                else if (this.velY > 0) {
                  this.velY = -1280;
                }
                else if (this.velY == 0) {
                  if (source.posY > super.posY) {
                    this.velY = -1280;
                  }
                  else {
                    this.velY = 1280;
                  }
                }
              }
              else if (this.velX < 0) {
                this.setFacing(true);
                this.velX = 3584;
              }
              else if (this.velX > 0) {
                this.setFacing(false);
                this.velX = -3584;
              }
              else if (this.velX == 0) {
                if ((super.flags & 0x1) != 0x0) {
                  this.velX = 3584;
                }
                else {
                  this.velX = -3584;
                }
              }
              else if (this.velY < 0) {
                this.setFacing(false);
                this.velX = -3584;
              }
              else if (this.velY > 0) {
                this.setFacing(true);
                this.velX = 3584;
              }
            }
            this.setAnimation(25, 1);
            this.state = 9;
            break;
          }
          case 7: {
            this.setAnimation(26, 1);
            this.state = 9;
            break;
          }
          case 8: {
            this.setAnimation(25, 1);
            this.state = 9;
            break;
          }
          // Kind 9 pushes the player 3584 per update vertically away from the source, if the tile
          // 30 px in that direction is not 0, 2 or 3.
          case 9: {
            final int pixelX = super.posX >> 8;
            final int pixelY = super.posY >> 8;
            if (source.posY > super.posY && source.type != 5) {
              final int tile;
              if ((tile = Game.tileAtPixel(pixelX, pixelY - 30)) != 0 && tile != 3 && tile != 2) {
                super.pushY = -3584;
              }
              break;
            }
            final int tile;
            if ((tile = Game.tileAtPixel(pixelX, pixelY + 30)) != 0 && tile != 3 && tile != 2) {
              super.pushY = 3584;
            }
            break;
          }
          default: {
            if (!Player.hitEffectStarted) {
              Player.hitEffectStarted = true;
              Player.hitEffectTimer = 6;
            }
            // Default kind: an idle player with no target flips its facing when a type 2 source's
            // stats[3] is negative while facing left, or positive while facing right.
            if (source != null && source.type == 2 && ((source.stats[3] < 0 && this.isFacingLeft()) || (source.stats[3] > 0 && !this.isFacingLeft())) && this.target == null && this.state == 1) {
              super.flags ^= 0x1;
            }
            break;
          }
        }
      }
      // A hit in state 18 grants 5 updates of immunity.
      if (this.state == 18) {
        Player.grantImmunity(5);
      }
      return;
    }
  }
  
  /**
   * A special needs specialEnabled, no free aim, no cutscene, a level other than 6, and no ride.
   */
  final boolean canUseSpecial() {
    return Player.specialEnabled && !this.isFreeAiming() && !Game.isCutscene() && Game.currentLevel != 6 && !this.isRiding();
  }
  
  /**
   * Stops motion and saves returnState unless it is 18. Return state 38 starts free aim. With
   * nothing held, an air strike needs stats[19] of 10 or more and empties it; holding a type 20
   * object calls a mode 1 strike.
   */
  final void startSpecial(final int returnState) {
    if (!this.canAct) {
      return;
    }
    this.velX = 0;
    this.velY = 0;
    if (returnState != 18) {
      super.savedState = returnState;
    }
    if (returnState == 38) {
      this.startFreeAim();
      return;
    }
    if (super.heldObject == null) {
      if (Player.specialEnabled && Game.player.stats[19] >= 10) {
        this.beginAirStrike(0);
        Game.player.stats[19] = 0;
        return;
      }
    }
    else if (super.heldObject.type == 20) {
      this.beginAirStrike(1);
    }
  }
  
  /**
   * Mode 1 drops one missile per 40 px between the held object and a point 40 px from the player
   * on the object's side. A player at x 1000 px with the object at 1400 px gives |1040 - 1400| /
   * 40 = 9. Mode 1 with nothing held gives 8.
   */
  private void beginAirStrike(final int mode) {
    this.subState = 0;
    this.setAnimation(57, 1);
    this.state = 18;
    this.spawnCount = 19;
    this.spawnMode = mode;
    if (mode == 1) {
      if (super.heldObject != null) {
        int offset = 10240;
        if (super.posX - super.heldObject.posX > 0) {
          offset = -10240;
        }
        this.spawnCount = (Engine.abs(super.posX + offset - super.heldObject.posX) >> 8) / 40;
        return;
      }
      this.spawnCount = 8;
    }
  }
  
  /**
   * Substates: 0 waits for the start animation, 4 plans the line and places a marker, 1 waits for
   * the marker's stats[0] to become 1 and launches the plane, and 2 drops one missile per update
   * once strikeIncoming is false. Substate 3 counts the timer down unless there is a held object
   * whose x in pixels is 266 or more away from Game.focusReturnMode (the saved camera mode).
   */
  private void updateAirStrike() {
    switch (this.subState) {
      case 0: {
        // Mode 1 goes to the countdown in substate 3. Mode 0 waits for the start animation, then
        // plans random points over the view and starts dropping at once.
        if (this.spawnMode == 1) {
          this.setAnimation(54, -1);
          this.subState = 3;
          return;
        }
        if (this.sprite.isFinished()) {
          this.setAnimation(54, -1);
          this.subState = 2;
          this.spawnIndex = 0;
          this.planStrikePoints();
          return;
        }
        break;
      }
      case 1: {
        if (this.target != null && this.target.stats[0] != 1) {
          break;
        }
        this.subState = 2;
        Game.strikeIncoming = true;
        if (Game.strikeFromLeft) {
          Game.planeX = 494;
        }
        else {
          Game.planeX = -94;
        }
        Game.planeY = 120;
        super.overlaySprite = null;
        this.target = null;
        this.strikeTicks = 0;
        return;
      }
      case 2: {
        // Drops wait until Game.strikeIncoming is false; in mode 1, music 2 starts with the first
        // drop.
        if (!Game.strikeIncoming) {
          if (super.heldObject != null) {
            Game.setCameraMode(1);
          }
          if (this.strikeTicks == 0 && this.spawnIndex == 0 && this.spawnMode == 1) {
            Game.playMusic(2);
          }
          ++this.strikeTicks;
          if (this.strikeTicks > 16) {
            Game.refreshHud();
          }
          // One missile per update falls from 5 px below the view top at its point's x; its
          // stats[15] and stats[16] keep the point it aims for.
          if (this.spawnIndex < this.spawnCount) {
            final int spawnY = Game.view[1] + 1280;
            final Entity missile = Game.spawnBullet(6, 64, this.spawnPoints[this.spawnIndex * 2], spawnY, 20, this.spawnPoints[this.spawnIndex * 2], spawnY, false, 0);
            this.strikeOriginX = this.spawnPoints[this.spawnIndex * 2];
            if (missile != null) {
              missile.stats[15] = this.spawnPoints[this.spawnIndex * 2];
              missile.stats[16] = this.spawnPoints[this.spawnIndex * 2 + 1];
            }
            ++this.spawnIndex;
            if (this.spawnIndex >= this.spawnCount) {
              this.strikeTicks = 0;
              return;
            }
            break;
          }
          // After the last drop, more than 16 updates pass before the held object is removed,
          // actionFlags becomes 64 and the saved state returns.
          if (this.strikeTicks > 16) {
            if (super.heldObject != null) {
              super.heldObject.remove();
              super.heldObject = null;
            }
            Game.actionFlags = 64;
            this.restoreState();
            return;
          }
        }
        break;
      }
      case 3: {
        if (super.heldObject != null && Engine.abs(Game.focusReturnMode - (super.heldObject.posX >> 8)) >= 266) {
          break;
        }
        if (super.heldObject != null) {
          this.strikeOriginX = super.heldObject.posX;
          this.strikeOriginY = super.heldObject.posY;
        }
        // strikeTimer counts down by the frame time; drawTimer shows it.
        this.strikeTimer -= Engine.frameTime;
        return;
      }
      // Plans the line around strikeOrigin and places a marker as the target that substate 1 waits
      // on.
      case 4: {
        this.spawnIndex = 0;
        this.strikeTimer = 0;
        this.subState = 1;
        this.planStrikeLine();
        this.target = createStrikeMarker();
        break;
      }
    }
  }
  
  /**
   * Points march right in 20 px steps from 20 px inside the view's left edge, with y at 120 px
   * below the view top plus Engine.random(0, 120), clamped to the view. With the view at 0, x runs
   * 20, 40 and so on up to 380 for 19 points.
   */
  private void planStrikePoints() {
    if (this.spawnCount > this.spawnPoints.length >> 1) {
      this.spawnPoints = null;
      this.spawnPoints = new int[this.spawnCount << 1];
    }
    final int baseX = (Game.view[0] >> 8) + 20;
    final int baseY = (Game.view[1] >> 8) + 120;
    for (int i = 0; i < this.spawnCount; ++i) {
      final int pointX = baseX + i * 20;
      final int pointY = baseY + Engine.random(0, 120);
      final int clampedX = Game.clamp(pointX, Game.view[0] >> 8, Game.view[2] >> 8);
      final int clampedY = Game.clamp(pointY, Game.view[1] >> 8, Game.view[3] >> 8);
      this.spawnPoints[i * 2] = clampedX << 8;
      this.spawnPoints[i * 2 + 1] = clampedY << 8;
    }
  }
  
  /**
   * Points start at strikeOriginX / strikeOriginY and step 20 px (40 in mode 1) left when strikeFromLeft is set,
   * else right; even indexes lie up to 40 px above, odd ones up to 40 px below. strikeFromLeft is
   * the facing, or in mode 1 whether the held object lies to the right. x is clamped to the level
   * limits and y to the view.
   */
  private void planStrikeLine() {
    if (this.spawnCount > this.spawnPoints.length >> 1) {
      this.spawnPoints = null;
      this.spawnPoints = new int[this.spawnCount << 1];
    }
    int spacing = 20;
    boolean towardsLeft = this.isFacingLeft();
    if (this.spawnMode == 1) {
      spacing = 40;
      if (super.heldObject != null) {
        towardsLeft = (super.heldObject.posX > super.posX);
      }
    }
    Game.strikeFromLeft = towardsLeft;
    for (int i = 0; i < this.spawnCount; ++i) {
      final int originX = this.strikeOriginX >> 8;
      final int originY = this.strikeOriginY >> 8;
      int pointX = originX + i * spacing;
      if (towardsLeft) {
        pointX = originX - i * spacing;
      }
      int pointY = originY + Engine.random(0, 40);
      if (i % 2 == 0) {
        pointY = originY - Engine.random(0, 40);
      }
      final int clampedX = Game.clamp(pointX, Player.moveLimits[0], Player.moveLimits[2]);
      int clampedY = Game.clamp(pointY, Game.view[1] >> 8, Game.view[3] >> 8);
      // In level 2 with strikeLowHalf set, points past the middle index are placed 20 px below the
      // view top.
      if (Game.currentLevel == 2 && Game.player.strikeLowHalf && i > this.spawnCount >> 1) {
        clampedY = (Game.view[1] >> 8) + 20;
      }
      this.spawnPoints[i * 2] = clampedX << 8;
      this.spawnPoints[i * 2 + 1] = clampedY << 8;
    }
  }
  
  /**
   * Shows strikeTimer as seconds and two decimals, e.g. 12345 → "12 . 34", 40 px above the look point;
   * anchor 17 is Graphics.HCENTER | Graphics.TOP.
   */
  final void drawTimer(final Graphics graphics) {
    final int seconds = this.strikeTimer / 1000;
    final int tenths = this.strikeTimer / 100 % 10;
    final int hundredths = this.strikeTimer / 10 % 10;
    final String text = new StringBuffer().append(seconds).append(" . ").append(tenths).append(hundredths).toString();
    final int screenX = Game.toScreenX(this.strikeOriginX);
    final int screenY = Game.toScreenY(this.strikeOriginY);
    Game.sprites[6].drawString(graphics, text, screenX, screenY - 40, 17);
  }
  
  /**
   * A type 18 entity built from the level record {type 18, id -1, x 0, y 0} with no values.
   */
  private static Entity createStrikeMarker() {
    final short[] markerData = new short[4];
    markerData[0] = 18;
    markerData[1] = -1;
    markerData[2] = 0;
    markerData[3] = 0;
    return Entity.create(18, markerData);
  }
  
  /**
   * Pans 5 px per update in free aim and 7 otherwise; opposite keys cancel each other.
   */
  private void readPanKeys() {
    final int speed = Game.player != null && Game.player.freeAim ? 5 : 7;
    this.panSpeedY = 0;
    this.panSpeedX = 0;
    if (Game.isKeyDown(4242)) {
      this.panSpeedX -= speed;
    }
    if (Game.isKeyDown(8776)) {
      this.panSpeedX += speed;
    }
    if (Game.isKeyDown(1038)) {
      this.panSpeedY -= speed;
    }
    if (Game.isKeyDown(2944)) {
      this.panSpeedY += speed;
    }
  }
  
  /**
   * Substates: 0 aims and shoots, 1 leaves free aim, 2 plays the shot recoil, 3 centres the view
   * on the target.
   */
  private void updateFreeAim() {
    switch (this.subState) {
      case 0: {
        // Releasing mask 1, or camera mode 8, leaves free aim on the next update.
        if (Game.isKeyReleased(1) || Game.currentCameraMode() == 8) {
          this.subState = 1;
          return;
        }
        if (Game.isKeyDown(16350)) {
          this.swayTicks = 0;
          this.swayDx = 0;
          this.swayDy = 0;
          this.readPanKeys();
        }
        else {
          if (this.swayTicks == 0) {
            // When idle, each cycle flips swayDy between 1 and −1, and swayDx to ±Engine.random(1,
            // 3). They are applied every 4th frame, and swayTicks wraps after 5.
            this.swayDy = ((this.swayDy <= 0) ? 1 : -1);
            this.swayDx = ((this.swayDx <= 0) ? 1 : -1);
            this.swayDx *= Engine.random(1, 3);
          }
          ++this.swayTicks;
          this.panSpeedX /= 2;
          this.panSpeedY /= 2;
        }
        Game.viewX += this.panSpeedX;
        Game.viewY += this.panSpeedY;
        if (Engine.frameCount % 4 == 0) {
          Game.viewY += this.swayDy;
          Game.viewX += this.swayDx;
          if (this.swayTicks > 5) {
            this.swayTicks = 0;
          }
        }
        // A shot lands at the screen centre in pixels, (camera + 160, camera + 120).
        if (Game.isKeyDown(16416)) {
          this.subState = 2;
          Game.playSound(9);
          this.crosshairX = Game.viewX + 160;
          this.crosshairY = Game.viewY + 120;
          int zone = 4;
          // zone holds the result for the last living type 1 actor tested, starting at 4, which
          // means a miss.
          for (int i = 0; i < Game.actorCount; ++i) {
            final Entity entity = Game.actors[i];
            if (entity.type == 10 && entity.stats[5] == 3 && Game.contains(this.crosshairX << 8, this.crosshairY << 8, entity.bounds)) {
              Player.switchTouched = true;
            }
            else if (entity.type == 1 && !Entity.isDead(entity)) {
              // Zones 0, 1 and 2 go to applyHit. A miss within 40 px of the enemy's box raises the
              // alert to 2.
              if ((zone = hitZone(entity, this.crosshairX, this.crosshairY)) != 4) {
                entity.applyHit(zone);
              }
              else {
                // widens the enemy's own box to detect near misses
                final int[] box = entity.bounds;
                box[0] = entity.bounds[0] - 10240;
                box[1] = entity.bounds[1] - 10240;
                box[2] = entity.bounds[2] + 10240;
                box[3] = entity.bounds[3] + 10240;
                if (Game.contains(this.crosshairX << 8, this.crosshairY << 8, box)) {
                  Entity.alertLevel = 2;
                }
              }
            }
            else if (entity.type == 19) {
              // A type 19 entity with stats[0] of 24 and stats[1] of 0 that is shot is removed,
              // spawns effect 11 carrying the player's facing bits, and counts as a rescue with a
              // bonus.
              if (entity.stats[0] == 24) {
                if (entity.stats[1] == 0 && Game.contains(this.crosshairX << 8, this.crosshairY << 8, entity.bounds)) {
                  entity.remove();
                  final Entity spawned;
                  if ((spawned = Game.spawnEffect(entity.posX, entity.posY, 6, 11)) != null) {
                    spawned.flags = (Game.player.flags & 0x3);
                    Game.onRescue();
                    Game.showBonus(10, 10, 16);
                  }
                }
              }
              else if ((entity.stats[0] == 38 || (entity.stats[0] == 43 && (entity.stats[1] == 6 || entity.stats[1] == 9))) && Game.contains(this.crosshairX << 8, this.crosshairY << 8, entity.bounds) && entity.stats[1] % 3 == 0) {
                // A type 19 entity with stats[0] of 38, or 43 with stats[1] of 6 or 9, that is hit
                // while stats[1] is a multiple of 3 advances stats[1] by one and plays that
                // animation.
                ++entity.stats[1];
                entity.sprite.play(entity.stats[1], 1);
              }
            }
          }
          // A miss on a non-zero tile spawns impact effect 14 at the crosshair; the tile is found
          // from the crosshair in pixels divided by 20.
          if (zone == 4 && Game.tileAt(this.crosshairX / 20, this.crosshairY / 20) != 0) {
            Game.spawnEffect(this.crosshairX << 8, this.crosshairY << 8, 10, 14);
          }
          // Recoil: the view moves up 5 px for three updates, then down 3 px for three more, and
          // aiming resumes on the seventh; mask 1 during recoil leaves free aim.
          this.swayDy = -5;
          this.swayTicks = 0;
          return;
        }
        break;
      }
      case 1: {
        this.endFreeAim();
        break;
      }
      case 2: {
        if (Game.isKeyPressed(1)) {
          this.subState = 1;
          return;
        }
        ++this.swayTicks;
        if (this.swayTicks > 3) {
          this.swayDy = 3;
        }
        if (this.swayTicks > 6) {
          this.subState = 0;
          return;
        }
        Game.viewY += this.swayDy;
        return;
      }
      // Moves the view 5 px per axis towards a point 20 px above a target with stats[0] 24 and
      // stats[1] 0, or 40 px above other targets, stopping an axis within 5 px. At a distance of 7
      // or less, aiming starts unless a lock-on is running.
      case 3: {
        final int aimX = Game.viewX + 160 << 8;
        final int aimY = Game.viewY + 120 << 8;
        int stepX = 5;
        int stepY = 5;
        if (this.target != null) {
          final int targetX = this.target.posX;
          final int targetY = this.target.posY;
          int focusY;
          if (this.target.stats[0] == 24 && this.target.stats[1] == 0) {
            focusY = targetY - 5120;
          }
          else {
            focusY = targetY - 10240;
          }
          final int distance = Game.distance(aimX, aimY, targetX, focusY);
          final int dx = aimX - targetX >> 8;
          final int dy = aimY - focusY >> 8;
          if (Engine.abs(dx) <= 5) {
            stepX = 0;
          }
          else if (dx > 0) {
            stepX = -5;
          }
          if (Engine.abs(dy) <= 5) {
            stepY = 0;
          }
          else if (dy > 0) {
            stepY = -5;
          }
          if (distance <= 7) {
            if (this.attackPhase == -1) {
              this.subState = 0;
            }
            return;
          }
          Game.viewX += stepX;
          Game.viewY += stepY;
          return;
        }
        if (this.attackPhase == -1) {
          this.subState = 0;
        }
        return;
      }
    }
  }
  
  /**
   * Camera mode 7 is skipped while currentCameraMode reports camera mode 8 (a focusOn pan). The saved
   * state returns, then the substate becomes -1 and freeAim clears.
   */
  final void endFreeAim() {
    if (Game.currentCameraMode() != 8) {
      Game.setCameraMode(7);
    }
    this.restoreState();
    this.subState = -1;
    this.freeAim = false;
  }
  
  /**
   * Splits the box by height: the top 30% gives 0, 30% to 60% gives 1, the rest gives 2, and a
   * point outside gives 4. In a 100 px box, a point 45 px down gives 1.
   */
  private static int hitZone(final Entity entity, final int pointX, final int pointY) {
    final int x = pointX << 8;
    final int y = pointY << 8;
    entity.updateBox(0);
    entity.updateBox(1);
    // extends the entity's own area down to its body
    final int[] box = entity.area;
    box[3] = entity.body[3];
    final int boxHeight = box[3] - box[1];
    final int headLimit = box[1] + boxHeight * 3 / 10;
    final int bodyLimit = box[1] + boxHeight * 6 / 10;
    final int legLimit = box[1] + boxHeight;
    if (Game.contains(x, y, box)) {
      if (y < headLimit) {
        return 0;
      }
      if (y >= headLimit && y <= bodyLimit) {
        return 1;
      }
      if (y > bodyLimit && y <= legLimit) {
        return 2;
      }
    }
    return 4;
  }
  
  /**
   * Phase 0 locks when the screen centre comes within 30 of the target in state 38 (15 elsewhere)
   * and unlocks beyond that distance. After 28 locked updates, pressing fire moves to phase 1; a
   * type 11 target also plays 2 and enters state 4 with stats[5] at 30.
   */
  private void updateLockOn() {
    switch (this.attackPhase) {
      case 0: {
        int lockRange = 30;
        if (this.state != 38) {
          lockRange = 15;
        }
        if (Player.lockedTarget != null) {
          this.crosshairX = Game.viewX + 160;
          this.crosshairY = Game.viewY + 120;
          if (Game.distance(this.crosshairX << 8, this.crosshairY << 8, Player.lockedTarget.posX, Player.lockedTarget.posY) > lockRange) {
            Player.lockedTarget = null;
            Player.lockTicks = 0;
          }
        }
        else if (this.target != null) {
          this.crosshairX = Game.viewX + 160;
          this.crosshairY = Game.viewY + 120;
          if (Game.distance(this.crosshairX << 8, this.crosshairY << 8, this.target.posX, this.target.posY) < lockRange) {
            Player.lockedTarget = this.target;
            Player.lockTicks = 0;
          }
        }
        if (Player.lockedTarget != null) {
          ++Player.lockTicks;
          if (Player.lockTicks >= 28) {
            Player.lockTicks = 28;
            if (Game.isKeyPressed(16416)) {
              this.attackPhase = 1;
              if (Player.lockedTarget.type == 11) {
                Player.lockedTarget.playSprite(2, 1);
                Player.lockedTarget.stats[5] = 30;
                Player.lockedTarget.state = 4;
                return;
              }
            }
          }
        }
        break;
      }
      case 1: {
        Player.lockTicks = 0;
        // The charge effect sits at screen point (400, 205) plus map layer 1's scroll, less 55 px
        // (14080) in x.
        int effectX = 400 + Animator.offsetX(1) << 8;
        int effectY = 205 + Animator.offsetY(1) << 8;
        this.chargeEffect = Game.spawnEffect(effectX - 14080, effectY, 6, 61);
        this.attackPhase = 2;
        this.chargeEffect.stats[3] = 200;
        return;
      }
      // The effect's stats[3] falls by 10 per update from 200 to 80, which takes 12 updates. When
      // its sprite ends, it is removed and an explosion hits the locked target.
      case 2: {
        if (this.chargeEffect.stats[3] > 80) {
          this.chargeEffect.stats[3] -= 10;
        }
        if (this.chargeEffect.sprite.isFinished()) {
          this.chargeEffect.remove();
          this.chargeEffect = null;
          Game.explode(Player.lockedTarget.posX, Player.lockedTarget.posY, -1, false, false, false, 55);
          this.attackPhase = 3;
          return;
        }
        break;
      }
      // Types 11 and 22 lose 1000 from stats[1]; going below 0 destroys the target, ends the lock,
      // and either leaves free aim or returns to idle. Otherwise locking starts over in phase 0.
      case 3: {
        boolean destroyed = false;
        if (Player.lockedTarget.type == 11) {
          Player.lockedTarget.stats[1] -= 1000;
          if (Player.lockedTarget.stats[1] < 0) {
            Player.lockedTarget.stats[1] = 0;
            destroyed = true;
          }
        }
        else if (Player.lockedTarget.type == 22) {
          Player.lockedTarget.stats[1] -= 1000;
          if (Player.lockedTarget.stats[1] < 0) {
            Player.lockedTarget.stats[1] = 0;
            destroyed = true;
          }
        }
        if (destroyed) {
          this.attackPhase = -1;
          if (Player.lockedTarget.type == 11) {
            Player.lockedTarget.playSprite(9, -1);
            Player.lockedTarget.state = 5;
          }
          Player.lockedTarget = null;
          super.savedState = -1;
          if (this.state == 38) {
            this.endFreeAim();
            return;
          }
          this.setState(1);
          return;
        }
        this.attackPhase = 0;
        break;
      }
    }
  }
  
  final boolean isGrabbed() {
    switch (this.state) {
      case 31:
      case 32:
      case 33: {
        return true;
      }
      default: {
        return false;
      }
    }
  }
  
  final boolean isCrouching() {
    return this.state == 36 || this.state == 37;
  }
  
  final boolean isDashing() {
    return this.state == 14;
  }
  
  final boolean isDropping() {
    return this.state == 63 || this.state == 62;
  }
  
  /**
   * True in state 38, and in state 18 while freeAim is set.
   */
  final boolean isFreeAiming() {
    return this.state == 38 || this.freeAim;
  }
  
  /**
   * Does not extend running immunity: a new value is set only after the old one has run out.
   */
  static void grantImmunity(final int ticks) {
    if (Game.player.immunityTimer <= 0 && ticks > 0) {
      Game.player.immunityTimer = ticks;
    }
  }
  
  /**
   * Enters state 18 with input mode 4 and camera mode 7. With a target it starts centring in
   * substate 3; without one it starts aiming in substate 0, unless a lock-on is running.
   */
  private void startFreeAim() {
    this.freeAim = true;
    Engine.setInputMode(4);
    Game.setCameraMode(7);
    if (this.target == null) {
      if (this.attackPhase == -1) {
        this.subState = 0;
      }
    }
    else {
      this.subState = 3;
    }
    this.state = 18;
  }
  
  /**
   * The rope tip advances reelSpeed per update along ropeAngle and snaps to the target when the next
   * step would reach it. When the animation ends, the player is at the rope start. ropeAngle is then
   * recomputed from target to player, which swingRope measures from.
   */
  private void updateGrapple() {
    // If the player moves while the rope flies, the start is re-read from the hand and the angle
    // re-aimed at the point.
    if (this.grappleTarget != null && (this.velX != 0 || this.velY != 0)) {
      this.moveMode = this.grappleTarget.stats[1];
      this.updateBox(2);
      this.startFx = this.weaponBox[0];
      this.startFy = this.weaponBox[1];
      this.ropeAngle = Engine.atan2(this.grappleTarget.posX - this.startFx, this.grappleTarget.posY - this.startFy);
    }
    this.moveProgress += this.reelSpeed;
    final int offsetX = this.moveProgress * Engine.cos(this.ropeAngle);
    final int offsetY = this.moveProgress * Engine.sin(this.ropeAngle);
    this.endFx = this.startFx + offsetX;
    this.endFy = this.startFy + offsetY;
    if (this.moveProgress + this.reelSpeed >= this.moveLength) {
      this.endFx = this.grappleTarget.posX;
      this.endFy = this.grappleTarget.posY;
      this.moveProgress = this.moveLength;
    }
    if (this.sprite.isFinished()) {
      super.posX = this.startFx;
      super.posY = this.startFy;
      this.endFx = this.grappleTarget.posX;
      this.endFy = this.grappleTarget.posY;
      this.moveProgress = this.moveLength;
      this.ropeAngle = Engine.atan2(super.posX - this.grappleTarget.posX, super.posY - this.grappleTarget.posY);
      // Modes 0, 1, 3 and 4 attach. stats[14] heads for the point's stats[2] over moveLength / 30
      // steps, at least 1, so a length of 300 and a change from 100 to 150 gives 5 per step. Mode
      // 3 with stats[0] of 5 stops climbing at a length of 80.
      if (this.grappleTarget != null && (this.grappleTarget.stats[1] == 0 || this.grappleTarget.stats[1] == 1 || this.grappleTarget.stats[1] == 3 || this.grappleTarget.stats[1] == 4)) {
        this.stat14Goal = this.grappleTarget.stats[2];
        int steps;
        if ((steps = this.moveLength / 30) <= 0) {
          steps = 1;
        }
        this.stat14Step = (this.stat14Goal - this.stats[14]) / steps;
        this.setState(48);
        this.swingStep = Engine.toAngle(8);
        this.ropeStopLength = 0;
        if (this.grappleTarget.stats[1] == 3 && this.grappleTarget.stats[0] == 5) {
          this.ropeStopLength = 80;
        }
      }
    }
  }
  
  /**
   * Drawn in the rope states and while the pointer's aim line is shown. In hanging states and for
   * the aim line, the start follows the hand whenever the weapon box has no zero value.
   */
  final void drawRope(final Graphics graphics) {
    if (this.state == 47 || this.state == 48 || this.state == 51 || this.state == 53 || this.state == 58 || this.state == 59 || (Game.pointer != null && Game.aimLineVisible)) {
      if (this.state == 53 || this.state == 58 || this.state == 59 || (Game.pointer != null && Game.aimLineVisible)) {
        this.updateBox(2);
        if (this.weaponBox[1] != 0 && this.weaponBox[3] != 0 && this.weaponBox[0] != 0 && this.weaponBox[2] != 0) {
          this.startFx = this.weaponBox[0];
          this.startFy = this.weaponBox[1];
        }
      }
      final int fromX = Game.toScreenX(this.startFx);
      final int fromY = Game.toScreenY(this.startFy);
      final int toX = Game.toScreenX(this.endFx);
      final int toY = Game.toScreenY(this.endFy);
      graphics.setColor(4735494);
      Engine.drawLine(fromX, fromY, toX, toY);
    }
  }
  
  /**
   * Raises reelSpeed by 5 up to 30, changes the rope length according to moveMode, steps
   * stats[14], turns ropeAngle, and then places the player at the end point plus the length along
   * the angle.
   */
  private void swingRope(final int targetProgress, final boolean swinging, final int swingRange) {
    this.reelSpeed += 5;
    if (this.reelSpeed >= 30) {
      this.reelSpeed = 30;
    }
    // Modes 0 and 4 shorten the rope to targetProgress, and on the final step set the facing from
    // the point's stats[0]. Mode 1 approaches targetProgress from either side and snaps within one
    // step. Mode 3 shortens the rope down to moveLength - 100.
    if (this.moveMode == 0 || this.moveMode == 4) {
      this.moveProgress -= this.reelSpeed;
      if (this.moveProgress < targetProgress) {
        this.moveProgress = targetProgress;
      }
      if (this.moveProgress - this.reelSpeed < targetProgress && (this.moveMode == 0 || this.moveMode == 4)) {
        if (this.grappleTarget.stats[0] == 0) {
          this.setFacing(false);
        }
        else if (this.grappleTarget.stats[0] == 1) {
          this.setFacing(true);
        }
      }
    }
    else if (this.moveMode == 1) {
      if (this.moveProgress > targetProgress) {
        this.moveProgress -= this.reelSpeed;
      }
      else if (this.moveProgress < targetProgress) {
        this.moveProgress += this.reelSpeed;
      }
      if (Engine.abs(this.moveProgress - targetProgress) <= this.reelSpeed) {
        this.moveProgress = targetProgress;
      }
    }
    else if (this.moveMode == 3) {
      this.moveProgress -= this.reelSpeed;
      if (this.moveProgress - this.reelSpeed < this.moveLength - 100) {
        this.moveProgress = this.moveLength - 100;
      }
    }
    // stats[14] moves by stat14Step and is clamped at stat14Goal from either side.
    this.stats[14] += this.stat14Step;
    if (this.stat14Step > 0) {
      if (this.stats[14] >= this.stat14Goal) {
        this.stats[14] = this.stat14Goal;
      }
    }
    else if (this.stat14Step < 0 && this.stats[14] <= this.stat14Goal) {
      this.stats[14] = this.stat14Goal;
    }
    if (swinging) {
      // Swinging reverses at 64 ± swingRange. Otherwise the angle eases to 64 by swingStep per
      // update, snapping once within one step.
      if (this.ropeAngle + this.swingStep >= 64 + swingRange) {
        this.swingStep = -Engine.toAngle(6);
        this.setFacing(false);
      }
      else if (this.ropeAngle + this.swingStep <= 64 - swingRange) {
        this.swingStep = Engine.toAngle(6);
        this.setFacing(true);
      }
      this.ropeAngle += this.swingStep;
    }
    else {
      if (Engine.abs(this.ropeAngle - 64) <= this.swingStep) {
        this.ropeAngle = 64;
      }
      else if (this.ropeAngle > 64) {
        this.ropeAngle -= this.swingStep;
      }
      else {
        this.ropeAngle += this.swingStep;
      }
    }
    final int offsetX = this.moveProgress * Engine.cos(this.ropeAngle);
    final int offsetY = this.moveProgress * Engine.sin(this.ropeAngle);
    this.startFx = this.endFx + offsetX;
    this.startFy = this.endFy + offsetY;
    super.posX = this.startFx;
    super.posY = this.startFy;
  }
  
  /**
   * Animation 151 lets go sideways at 2560; 152 and 153 also rise at 4096. The player then drops
   * from the bottom of its box into the fall state.
   */
  private void releaseRope() {
    if (this.getAnimation() == 151) {
      this.velX = 2560;
      if (this.isFacingLeft()) {
        this.velX = -2560;
      }
    }
    else if (this.getAnimation() == 153 || this.getAnimation() == 152) {
      this.velX = 2560;
      if (this.isFacingLeft()) {
        this.velX = -2560;
      }
      this.velY = -4096;
    }
    super.posY = super.bounds[3];
    this.setState(29);
  }
  
  /**
   * Facing left uses animation 94 on layer -6; otherwise 91 plays. State 26 continues the
   * sequence.
   */
  final void climbUp() {
    this.velX = 0;
    this.velY = 0;
    this.state = 26;
    if (this.isFacingLeft()) {
      this.setAnimation(94, 1);
      super.layer = -6;
      return;
    }
    this.setAnimation(91, 1);
  }
  
  final boolean isOnRope() {
    return this.state == 59 || this.state == 58 || this.state == 53;
  }
  
  public final boolean isRiding() {
    return this.platform != null && this.platform.type == 26;
  }
  
  /**
   * Needs ammo in the clip or the reserve. While reload overlay 31 plays, shooting waits; when it
   * ends, the overlay is cleared and shooting is allowed.
   */
  private boolean canShoot() {
    if (this.stats[9] <= 0 && this.stats[10] <= 0) {
      return false;
    }
    if (super.overlaySprite != null && super.overlaySprite.sprite == Game.spriteSlots[7] && super.overlaySprite.animation == 31) {
      if (super.overlaySprite.isFinished()) {
        super.overlaySprite = null;
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Within 40 of a type 1 target that is not downed, not in state 40 and has stats[11] of 100 or
   * -1, shows hint 124 and lets fire start stun attack 49.
   */
  private boolean tryGrab() {
    if (this.target != null) {
      final int distance = Game.distanceBetween(this.target, this);
      if (this.target.type == 1 && !this.target.isDowned() && this.target.state != 40 && distance <= 40 && (this.target.stats[11] == 100 || this.target.stats[11] == -1)) {
        if (this.checkHint(124, super.posX, super.posY)) {
          this.showHint();
        }
        if (Game.isKeyPressed(16416)) {
          this.setState(49);
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Covers the riding shot animations, including every rideAimAnims entry and 173 to 175.
   */
  private static boolean isShootAnimation(final int animation) {
    return animation >= 166 && animation <= 175;
  }
  
  static {
    // Runs after the declarations above it, so maxNearby is 8 before any Player is constructed.
    Player.maxNearby = 8;
    Player.nearbyCount = 0;
    Player.fireLocked = false;
    Player.aimDx = 0;
    Player.aimDy = 0;
    aimAnims = new int[] { 11, 12, 79, 80, 79, 12, 11, 13, 77, 78, 77, 13, 11 };
    climbAimAnims = new int[] { 15, 19, 20, 21, 20, 19, 15, 16, 17, 18, 17, 16, 15 };
    rideAimAnims = new int[] { 169, 170, 171, 170, 169, 168, 167, 168, 169 };
    meleeAnims = new int[] { 235, 236, 236, 235, 234, 234, 235 };
    Player.targetInSight = true;
    Player.regenDelay = 0;
    Player.hitEffectStarted = false;
    Player.hitEffectTimer = 0;
    Player.specialEnabled = true;
    Player.switchTouched = false;
    Player.lockedTarget = null;
    Player.lockTicks = 0;
  }

  // What the program's own code calls on the player. No Player code sets the state below; the
  // hint arrow's focusId is set by the entity the player targets (Entity.act) and hudLocked by Game;
  // the rest keep their initial values.
  static boolean hudLocked;
  int moveX, moveY;
  boolean removed, loaded;
  int targetIndex = -1, interactionId = -1, focusId = -1, interactTarget = -1;

  /**
   * isBusy and isOverlayMode both report free aiming, and cancelAction leaves it through
   * endFreeAim.
   */
  final boolean isBusy() { return isFreeAiming(); }
  final boolean isOverlayMode() { return isFreeAiming(); }
  final boolean isInRange(final Entity entity) { return inMeleeRange(entity); }
  final void cancelAction() { endFreeAim(); }
  /**
   * restore re-runs resetState, which re-reads the level limits and saves the current position.
   */
  final void restore() { resetState(); }
  final boolean canInteract() { return canAct; }
  final void unload() { loaded = false; }
  final boolean followsCamera() { return false; }
}
