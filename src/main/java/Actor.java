public final class Actor {

  // ---- spawn offset tables, indexed by facing direction 0..11 ----
  public static final byte[] offsetX = { 0, 8, 13, 16, 14, 8, 0, -8, -14, -16, -13, -8 };
  /**
   * Entry i pairs with offsetX[i] to give the spawn point of a straight shot for angle i.
   * updateAttack adds both to posX/posY, so angle 3 spawns at (posX + 16, posY + 1).
   */
  public static final byte[] offsetY = { -10, -9, -7, 1, 9, 12, 13, 12, 9, 1, -7, -9 };
  /**
   * Left barrel of the two-barrel pattern. Used by kind 0 at firepowerLevel 1 and above, and for
   * the side shot of kind 14.
   */
  public static final byte[] altOffsetX = { -3, 6, 12, 16, 15, 10, 3, -6, -13, -16, -14, -10 };
  public static final byte[] altOffsetY = { -10, -10, -9, -2, 7, 11, 13, 13, 11, 4, -5, -7 };
  /**
   * Right barrel of the two-barrel pattern, paired with altOffsetX/altOffsetY and indexed by the
   * same angle.
   */
  public static final byte[] altOffsetX2 = { 3, 10, 14, 16, 13, 6, -3, -10, -15, -16, -12, -6 };
  public static final byte[] altOffsetY2 = { -10, -8, -5, 4, 11, 11, 13, 11, 7, -2, -9, -10 };
  /**
   * Spawn offsets read only by kind 11 in updateAttack.
   */
  public static final byte[] hitOffsetX = { 1, 9, 10, 12, 11, 7, 1, -7, -11, -12, -10, -9 };
  public static final byte[] hitOffsetY = { -8, -8, -5, 0, 6, 9, 10, 9, 6, 0, -5, -8 };
  /**
   * Spawn offsets read only by kind 30 in updateAttack.
   */
  public static final byte[] tailOffsetX = { 1, 8, 14, 15, 13, 7, 1, -7, -13, -15, -14, -8 };
  public static final byte[] tailOffsetY = { -16, -14, -11, -3, 1, 6, 8, 6, 1, -3, -11, -14 };
  // ---- end offset tables ----

  public static final short[] scratch = new short[2];

  /**
   * Starting health for actors built with the first constructor, and the cap that changeHealth
   * applies when kind 0 is healed.
   */
  public static short maxHealth = 800;
  public static short initialHealth = 160;
  /**
   * Starting health of kind 10, and the cap that changeHealth applies when kind 10 is healed.
   */
  public static short maxHealthEnemy = 500;

  /**
   * collides scans GameScreen.actors outward from index - 1 and index + 1, so this value is
   * treated as this actor's own slot in that array.
   */
  public short index;
  public byte kind;
  /**
   * Selects the layout used for update and draw. 1 uses body slot 1 plus turret slot 4; 2 is the
   * single-piece kind 20; 3 is kind 30; 4 is the static objects from the third constructor.
   */
  public byte mode;

  /**
   * Changed only through setState, which also resets tick. update and draw both switch on it, and
   * -1 and 9 do nothing in either.
   */
  public byte state;
  public short posX;
  public short posY;
  /**
   * left, top, right and bottom form the world-pixel hit box set by updateBounds. updateMove
   * shifts it together with posX/posY, so it stays in step with the position between refreshes.
   */
  public int left;
  public int top;
  public int right;
  public int bottom;
  /**
   * Pickup type spawned when the death animation ends, with -1 for none. updateEffect sets it back
   * to -1 after spawning, so the drop happens once.
   */
  public byte bonus;

  /**
   * Body facing in cells 0..11. Only 0, 3, 6 and 9 move the actor in updateMove and get a
   * leading-edge check in collides.
   */
  public short direction;
  /**
   * Turret facing, and the index into the spawn offset tables and the frameSeq tables.
   */
  public short angle;
  /**
   * Set by setCommand. It is the cell a turn stops at, and the direction updateMove travels in.
   */
  public short targetDir;
  public short health;
  /**
   * Tenths of a pixel per update. updateMove adds it to accum and moves one pixel for every 10
   * gathered.
   */
  public byte speed;

  /**
   * Leftover tenths carried between updateMove calls. Its largest value is 9 + 36 = 45, which fits
   * in a byte.
   */
  public byte accum;
  /**
   * Counts updates since the last setState. updateWobble and the state-4 idle rule read it.
   */
  public byte tick;
  /**
   * Animation id per slot, with -1 meaning none. By use, slot 0 is the death effect, 1 the body, 2
   * the remains, 3 the attack and 4 the turret.
   */
  public short[] frames;
  /**
   * frameIndex and frameStep hold each slot's current cell and step. They are advanced together
   * through LevelData.stepCell, which writes the new pair into scratch.
   */
  public short[] frameIndex;
  public short[] frameStep;
  /**
   * Per-slot value passed as 1 or 0 to drawFrameFlipped and getHitBox.
   */
  public boolean[] flags;
  /**
   * When false, other actors' collides scans skip this actor.
   */
  public boolean collidable;
  public boolean idle;
  /**
   * Last command from setCommand. 3 and 4 choose the turret's stepping direction, and 5 selects
   * the heavy shot for kind 0.
   */
  public short command;

  /**
   * Also resets the shared grenadeTicks and firepowerLevel to 0 whenever an actor is built with
   * this overload.
   */
  public Actor(short idx, byte type, short x, short y, short dir) {
    // These resets and the later setState(-1) leave a new actor inert until a command arrives.
    accum = 0;
    idle = false;
    collidable = false;

    index = idx;
    kind = type;
    posX = x;
    posY = y;
    // Five-slot layout for mode 1: death effect, body, remains, attack (chosen later by
    // selectSprite) and turret.
    frames = new short[] { 0, 57, 1, 66, 58 };
    // Must follow the frames assignment, because the parallel arrays are sized from frames.length.
    allocate();
    health = maxHealth;
    speed = 30;
    bonus = -1;
    direction = dir;
    angle = direction;
    mode = 1;
    tick = 0;
    // Starting the body and turret cells at the given facing makes the first drawn cells and the
    // hit box match it.
    frameIndex[4] = angle;
    frameIndex[1] = direction;
    updateBounds((short) 1);
    GameScreen.grenadeTicks = 0;
    GameScreen.firepowerLevel = 0;
    setState((byte) -1);
  }

  /**
   * Builds a typed unit or object whose health, speed, frame set and mode come from type, and
   * which drops bonusType on death.
   */
  public Actor(short idx, byte type, short x, short y, short dir, byte bonusType) {
    accum = 0;
    idle = false;
    collidable = false;

    index = idx;
    kind = type;
    posX = x;
    posY = y;
    direction = dir;
    angle = direction;
    bonus = bonusType;
    switch (type) {
      // Kind 20 is the only mode-2 type here. It has four slots and dies from a single point of
      // damage.
      case 20:
        health = 1;
        speed = 12;
        frames = new short[] { 80, 78, 86, 81 };
        mode = 2;
        break;
      case 14:
        health = 100;
        speed = 36;
        mode = 1;
        frames = new short[] { 0, 105, 1, 115, 114 };
        break;
      case 13:
        health = 50;
        speed = 30;
        mode = 1;
        frames = new short[] { 0, 105, 1, 106, 104 };
        break;
      case 12:
        health = 25;
        speed = 15;
        mode = 1;
        frames = new short[] { 0, 88, 1, 97, 96 };
        break;
      case 11:
        health = 15;
        speed = 18;
        mode = 1;
        frames = new short[] { 0, 88, 1, 89, 87 };
        break;
      case 10:
        health = maxHealthEnemy;
        speed = 30;
        mode = 1;
        frames = new short[] { 0, 57, 1, -1, 113 };
        break;
      case 30:
        health = 25;
        speed = 0;
        // Slot 1 is -1 because kind 30 has no body. Its bounds and drawing use turret slot 4
        // instead.
        frames = new short[] { 49, -1, 48, 50, 47 };
        mode = 3;
        break;
    }
    allocate();
    // Aligns the body and turret cells with the facing, as the first constructor does.
    if (mode == 1) {
      frameIndex[4] = angle;
      frameIndex[1] = direction;
    }
    // Mode 2 picks its body frame from direction in reset before the bounds are computed.
    if (mode == 2) {
      reset();
      updateBounds((short) 1);
    } else if (type == 30) {
      // Uses slot 4 for the bounds, because slot 1 of kind 30 is -1.
      updateBounds((short) 4);
      frameIndex[4] = angle;
    } else {
      updateBounds((short) 1);
    }
    setState((byte) -1);
  }

  /**
   * Builds a static mode-4 object with no speed. Only kinds 52 and 50 get a frame set.
   */
  public Actor(short idx, byte type, short x, short y, byte bonusType) {
    accum = 0;
    idle = false;
    collidable = false;

    index = idx;
    kind = type;
    posX = x;
    posY = y;
    speed = 0;
    health = 1;
    bonus = bonusType;
    mode = 4;
    // Kind 52 takes 40 points of damage. Kind 50 keeps health 1, so any damage of at least 1
    // destroys it.
    switch (type) {
      case 52:
        frames = new short[] { 123, 122, 124 };
        health = 40;
        break;
      case 50:
        // Only two slots. updateEffect sends kind 50 to state 9 instead of 8, so the missing
        // remains slot 2 is never read.
        frames = new short[] { 74, 73 };
        break;
    }
    allocate();
    updateBounds((short) 1);
    setState((byte) -1);
  }

  /**
   * Allocates zeroed cell, step and flag arrays, one entry per slot of frames.
   */
  private void allocate() {
    frameIndex = new short[frames.length];
    frameStep = new short[frames.length];
    flags = new boolean[frames.length];
  }

  private void reset() {
    // Direction 0 gives 78, 6 gives 77, and both 3 and 9 give 79. Setting flags[1] only for 9 is
    // what tells 3 and 9 apart.
    frames[1] = (direction == 0) ? 78 : ((direction == 6) ? (short) 77 : (short) 79);
    flags[1] = (direction == 9);
    frameStep[1] = 0;
    frameIndex[1] = 0;
    updateBounds((short) 1);
  }

  /**
   * Adds delta to health. Negative totals start death; positive ones are capped for kinds 0 and
   * 10.
   */
  public final void changeHealth(short delta) {
    // Damage and healing are ignored once the actor is dying (7) or showing remains (8).
    if (state == 7 || state == 8) {
      return;
    }
    // The sum is cast to short, so it wraps past 32767.
    health = (short) (health + delta);
    // Any health change moves an actor out of state 0 into state 1.
    if (state == 0) {
      setState((byte) 1);
    }
    if (delta < 0) {
      // At 0 or below, restarts the death animation in slot 0 and enters state 7. Step -1 is the
      // same start position selectSprite uses for a fresh attack.
      if (health <= 0) {
        frameIndex[0] = 0;
        frameStep[0] = -1;
        setState((byte) 7);
        // Counts the kill per kind in the GameScreen counters. Kinds 0, 10, 50 and 52 are not
        // counted.
        switch (kind) {
          case 20:
            GameScreen.bonusCount0++;
            break;
          case 30:
            GameScreen.bonusCount2++;
            break;
          case 11:
            GameScreen.bonusCount1++;
            break;
          case 12:
            GameScreen.bonusCount3++;
            break;
          case 13:
            GameScreen.bonusCount4++;
            break;
          case 14:
            GameScreen.bonusCount5++;
            break;
        }
        return;
      }
    } else {
      int maxHp;
      // Healing is capped only for kinds 0 and 10; other kinds return uncapped. Example: kind 0 at
      // 790 healed by 50 reaches 840 and is cut to 800.
      switch (kind) {
        case 0:
          maxHp = maxHealth;
          break;
        case 10:
          maxHp = maxHealthEnemy;
          break;
        default:
          return;
      }
      if (health > maxHp) {
        health = (short) maxHp;
      }
    }
  }

  /**
   * Resets tick, sets idle and collidable for the new state, then stores the state.
   */
  public final void setState(byte s) {
    tick = 0;
    switch (s) {
      case -1:
        idle = false;
        collidable = true;
        break;
      case 0:
        idle = false;
        collidable = true;
        break;
      case 1:
        accum = 0;
        idle = true;
        collidable = true;
        break;
      case 2:
        idle = false;
        collidable = true;
        break;
      case 3:
        idle = false;
        collidable = true;
        break;
      case 4:
        idle = true;
        collidable = true;
        break;
      case 5:
        idle = false;
        collidable = true;
        break;
      case 7:
        // While dying, only kind 30 stays collidable and keeps blocking movement.
        idle = false;
        collidable = (kind == 30);
        // Dying mode 4 actors call playSound only while GameScreen.state is 4.
        if (mode == 4 && GameScreen.state == 4) {
          LevelData.playSound((byte) 4, false, LevelData.blastPriority);
        }
        if (kind == 0) {
          Sound.onPlayerDeath();
        }
        break;
      case 8:
        idle = false;
        collidable = (kind == 30);
        break;
      // Final state: not collidable, and both update and draw skip it.
      case 9:
        idle = false;
        collidable = false;
        break;
      case 10:
        idle = false;
        collidable = true;
        break;
    }
    state = s;
  }

  /**
   * Advances one step of the behaviour chosen by state. States -1, 0, 1 and 9 do nothing.
   */
  public final void update() {
    switch (state) {
      case -1:
      case 0:
        return;
      case 1:
        return;
      case 2:
        updateBodyTurn();
        return;
      case 3:
        updateTurretTurn();
        return;
      case 4:
        // The player counts as idle for the whole move; other kinds only from their fifth move
        // tick on.
        idle = (kind == 0 || tick >= 5);
        updateMove();
        tick = (byte) (tick + 1);
        return;
      case 5:
        updateAttack();
        return;
      case 7:
        updateEffect();
        return;
      case 8:
        updateOverlay();
        // fall through
      case 9:
        return;
      case 10:
        updateWobble();
        break;

    }
  }

  /**
   * Bump shown when a turn is blocked. Ticks 0 and 1 step body and turret toward targetDir, ticks
   * 2 and 3 step them back, and tick 3 returns to state 1, so the cells end where they began.
   */
  private void updateWobble() {
    if (mode == 1) {
      // True means stepping toward lower cells, with wrap. Direction 3 to 0 gives true, 3 to 6
      // gives false, and 0 to 9 gives true (0 to 11, 10, 9).
      boolean forward = (targetDir <= direction || targetDir >= direction + 6) && targetDir >= direction - 6;
      if (tick < 2) {
        LevelData.stepCell(frames[1], frameIndex[1], frameStep[1], forward, scratch);
        frameIndex[1] = scratch[0];
        frameStep[1] = scratch[1];
        LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], forward, scratch);
        frameIndex[4] = scratch[0];
        frameStep[4] = scratch[1];
      } else {
        LevelData.stepCell(frames[1], frameIndex[1], frameStep[1], !forward, scratch);
        frameIndex[1] = scratch[0];
        frameStep[1] = scratch[1];
        LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], !forward, scratch);
        frameIndex[4] = scratch[0];
        frameStep[4] = scratch[1];
        if (tick == 3) {
          setState((byte) 1);
        }
      }
    }
    tick += 1;
  }

  /**
   * Turns body and turret together, one step per update, until the body cell reaches targetDir.
   */
  private void updateBodyTurn() {
    boolean forward = (targetDir <= direction || targetDir >= direction + 6) && targetDir >= direction - 6;
    if (mode == 1) {
      LevelData.stepCell(frames[1], frameIndex[1], frameStep[1], forward, scratch);
      frameIndex[1] = scratch[0];
      frameStep[1] = scratch[1];
      LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], forward, scratch);
      frameIndex[4] = scratch[0];
      frameStep[4] = scratch[1];
      // The body never rests on cells 1, 5, 7 or 11. It keeps stepping past them in the same call.
      while (frameIndex[1] == 1 || frameIndex[1] == 5 || frameIndex[1] == 7 || frameIndex[1] == 11) {
        LevelData.stepCell(frames[1], frameIndex[1], frameStep[1], forward, scratch);
        frameIndex[1] = scratch[0];
        frameStep[1] = scratch[1];
        LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], forward, scratch);
        frameIndex[4] = scratch[0];
        frameStep[4] = scratch[1];
      }
      // Recomputes the bounds from the new body cell so collisions see the turned shape.
      updateBounds((short) 1);
      if (frameIndex[1] != targetDir) return; // keep stepping

      // The turret turned alongside the body, so angle is taken from its current cell.
      direction = targetDir;
      angle = frameIndex[4];
      // The player stops after turning; other kinds go straight on to moving.
      if (kind == 0) {
        setState((byte) 1);
      } else {
        setState((byte) 4);
      }

    } else {
      // Actors other than mode 1 turn instantly and refresh their body frame through reset.
      direction = targetDir;
      angle = targetDir;
      reset();
      setState((byte) 4);
      return;
    }

  }

  /**
   * Rotates turret slot 4 one step per update. Command 3 steps one way and command 4 the other,
   * until the cell equals targetDir.
   */
  private void updateTurretTurn() {
    if (mode == 1 || kind == 30) {
      if (command == 3) {
        LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], false, scratch);
        frameIndex[4] = scratch[0];
        frameStep[4] = scratch[1];
      } else if (command == 4) {
        LevelData.stepCell(frames[4], frameIndex[4], frameStep[4], true, scratch);
        frameIndex[4] = scratch[0];
        frameStep[4] = scratch[1];
      }
      if (frameIndex[4] != targetDir) return; // keep stepping

      angle = targetDir;
      setState((byte) 1);
    }
  }

  private void updateMove() {
    // Mode-1 actors do not animate their body slot while moving; the others advance it each move
    // tick.
    if (mode != 1) {
      LevelData.stepCell(frames[1], frameIndex[1], frameStep[1], false, scratch);
      frameIndex[1] = scratch[0];
      frameStep[1] = scratch[1];
    }

    // Converts speed into whole pixels. At speed 15 the first call moves 1 pixel and keeps 5; the
    // second has 20 and moves 2.
    accum += speed;
    byte step = 0;
    while (accum >= 10) {
      accum -= 10;
      step++;
    }

    // The start position is kept so the back-off loop below knows when it has returned there.
    GameScreen.moveStartX = posX;
    GameScreen.moveStartY = posY;
    if (step > 0) {
      // Only the four cardinal directions move; any other targetDir leaves the position unchanged.
      switch (targetDir) {
        case 0:
          top -= step;
          bottom -= step;
          posY -= step;
          break;
        case 3:
          left += step;
          right += step;
          posX += step;
          break;
        case 6:
          top += step;
          bottom += step;
          posY += step;
          break;
        case 9:
          left -= step;
          right -= step;
          posX -= step;
          break;
      }

      // Backs off one pixel at a time while the box collides. Moving 3 pixels north into a wall 1
      // pixel away backs off 2. Once back at the start, the loop ends without another check.
      do {
        if (!collides(targetDir, left, top, right, bottom)) break;
        switch (targetDir) {
          case 0:
            top += 1;
            bottom += 1;
            posY += 1;
            break;
          case 3:
            left -= 1;
            right -= 1;
            posX -= 1;
            break;
          case 6:
            top -= 1;
            bottom -= 1;
            posY -= 1;
            break;
          case 9:
            left += 1;
            right += 1;
            posX += 1;
            break;
        }
      } while (posX != GameScreen.moveStartX || posY != GameScreen.moveStartY);
    }
  }

  /**
   * Plays the attack in slot 3 and fires at a set cell. When it ends, the actor returns to state
   * 1, except kind 20, which stays in state 5.
   */
  private void updateAttack() {
    if (LevelData.isAtEnd(frames[3], frameIndex[3], frameStep[3])) {
      idle = true;
      if (kind != 20) {
        setState((byte) 1);
      }
      return;
    }
    LevelData.stepCell(frames[3], frameIndex[3], frameStep[3], false, scratch);
    frameIndex[3] = scratch[0];
    frameStep[3] = scratch[1];
    switch (kind) {
      case 0:
        // The player fires only when cell 3 has just begun (step 0).
        if (frameIndex[3] != 3 || frameStep[3] != 0) break; // break to `tick += 1` at end

        // command 5 fires a type 1 shot and resets the grenade wait to 100, 60 or 30 ticks for
        // firepowerLevel 0, 1 or 2; other levels leave it as is.
        if (command == 5) {
          GameScreen.spawnProjectile((byte) 1, posX + offsetX[angle], posY + offsetY[angle], angle, false);
          switch (GameScreen.firepowerLevel) {
            case 0:
              GameScreen.grenadeTicks = 100;
              break;
            case 1:
              GameScreen.grenadeTicks = 60;
              break;
            case 2:
              GameScreen.grenadeTicks = 30;
              break;
          }
          GameScreen.restartGrenadeBar();
        } else {
          // Level 0 fires one straight shot. Level 1 fires two parallel shots from the barrel
          // tables. Higher levels add two type-2 shots angled one cell to each side.
          if (GameScreen.firepowerLevel == 0) {
            GameScreen.spawnProjectile((byte) 0, posX + offsetX[angle], posY + offsetY[angle], angle, false);
          } else if (GameScreen.firepowerLevel == 1) {
            GameScreen.spawnProjectile((byte) 0, posX + altOffsetX[angle], posY + altOffsetY[angle], angle, false);
            GameScreen.spawnProjectile((byte) 0, posX + altOffsetX2[angle], posY + altOffsetY2[angle], angle, false);
          } else {
            // Wraps the side angles: 11 + 1 becomes 0, and 0 - 1 becomes 11.
            int sideAngle = (angle == 11) ? 0 : angle + 1;
            GameScreen.spawnProjectile((byte) 2, posX + altOffsetX2[angle], posY + altOffsetY2[angle], (short) sideAngle, false);
            sideAngle = (angle == 0) ? 11 : angle - 1;
            GameScreen.spawnProjectile((byte) 2, posX + altOffsetX[angle], posY + altOffsetY[angle], (short) sideAngle, false);
            GameScreen.spawnProjectile((byte) 0, posX + altOffsetX[angle], posY + altOffsetY[angle], angle, false);
            GameScreen.spawnProjectile((byte) 0, posX + altOffsetX2[angle], posY + altOffsetY2[angle], angle, false);
          }
        }
        break;

      case 11:
        // Enemy kinds fire at cell 2, step 0, and pass true as the last argument, where the player
        // passes false.
        if (frameIndex[3] == 2 && frameStep[3] == 0) {
          GameScreen.spawnProjectile((byte) 2, posX + hitOffsetX[angle], posY + hitOffsetY[angle], angle, true);
        }
        break;
      case 12:
        if (frameIndex[3] == 2 && frameStep[3] == 0) {
          GameScreen.spawnProjectile((byte) 5, posX + offsetX[angle], posY + offsetY[angle], angle, true);
        }
        break;
      case 13:
        if (frameIndex[3] == 2 && frameStep[3] == 0) {
          GameScreen.spawnProjectile((byte) 4, posX + offsetX[angle], posY + offsetY[angle], angle, true);
        }
        break;

      case 14:
        if (frameIndex[3] == 2 && frameStep[3] == 0) {
          GameScreen.spawnProjectile((byte) 5, posX + offsetX[angle], posY + offsetY[angle], angle, true);

          // Kind 14 fires a three-way spread: one straight shot plus one shot angled one cell to
          // each side.
          int sideAngle = (angle == 11) ? 0 : angle + 1;
          GameScreen.spawnProjectile((byte) 5, posX + altOffsetX2[angle], posY + altOffsetY2[angle], (short) sideAngle, true);
          sideAngle = (angle == 0) ? 11 : angle - 1;
          GameScreen.spawnProjectile((byte) 5, posX + altOffsetX[angle], posY + altOffsetY[angle], (short) sideAngle, true);
        }
        break;

      case 30:
        if (frameIndex[3] == 2 && frameStep[3] == 0) {
          GameScreen.spawnProjectile((byte) 3, posX + tailOffsetX[angle], posY + tailOffsetY[angle], angle, true);
        }
        break;

    }
    tick += 1;
  }

  /**
   * Returns true if the box (x1, y1)-(x2, y2) moving in dir leaves the map, touches a solid tile
   * or runs into a nearby collidable actor.
   */
  public final boolean collides(short dir, int x1, int y1, int x2, int y2) {
    // Tiles per map row for the current mission, used to turn a tile row into an offset in
    // collisionMap.
    int collisionMapWidth = LevelData.slotWidths[LevelData.missionSlot[GameScreen.missionIndex]];

    // top-left corner is tested when moving N(0) or W(9)
    int checkTopLeft = (dir == 0 || dir == 9) ? 1 : 0;
    // top-right corner is tested when moving N(0) or E(3)
    int checkTopRight = (dir == 0 || dir == 3) ? 1 : 0;
    // bottom-left corner is tested when moving S(6) or W(9)
    int checkBottomLeft = (dir == 6 || dir == 9) ? 1 : 0;
    // bottom-right corner is tested when moving S(6) or E(3)
    int checkBottomRight = (dir == 6 || dir == 3) ? 1 : 0;

    // tile row offset of the top edge, clamped to >=0
    int topRow = Math.max(y1, 0) / 16 * collisionMapWidth;
    // tile row offset of the bottom edge
    int bottomRow = y2 / 16 * collisionMapWidth;
    // tile column of the left edge, clamped to >=0
    int leftCol = Math.max(x1, 0) / 16;
    // tile column of the right edge
    int rightCol = x2 / 16;

    // Map bounds check for each tested corner
    if (checkTopLeft != 0 && (x1 < 0 || y1 < 0)) return true;
    if (checkTopRight != 0 && (x2 >= GameScreen.mapPixelWidth || y1 < 0)) return true;
    if (checkBottomLeft != 0 && (x1 < 0 || y2 >= GameScreen.mapPixelHeight)) return true;
    if (checkBottomRight != 0 && (x2 >= GameScreen.mapPixelWidth || y2 >= GameScreen.mapPixelHeight)) return true;

    // Tile collision check for each tested corner
    if (checkTopLeft != 0 && GameScreen.collisionMap[topRow + leftCol] != 0) return true;
    if (checkTopRight != 0 && GameScreen.collisionMap[topRow + rightCol] != 0) return true;
    if (checkBottomLeft != 0 && GameScreen.collisionMap[bottomRow + leftCol] != 0) return true;
    if (checkBottomRight != 0 && GameScreen.collisionMap[bottomRow + rightCol] != 0) return true;

    // Check the tile at the middle of the leading edge
    switch (dir) {
      case 0: // N
        // Middle column of the leading edge. leftCol 2 and rightCol 5 give (7 >> 1) = 3.
        if (GameScreen.collisionMap[topRow + (leftCol + rightCol >> 1)] != 0) return true;
        break;
      case 3: { // E
        // Tile row under the vertical midpoint of the box.
        int midRow = (y1 + y2 >> 1) / 16 * collisionMapWidth;
        if (GameScreen.collisionMap[midRow + rightCol] != 0) return true;
        break;
      }
      case 6: // S
        if (GameScreen.collisionMap[bottomRow + (leftCol + rightCol >> 1)] != 0) return true;
        break;
      case 9: { // W
        int midRow = (y1 + y2 >> 1) / 16 * collisionMapWidth;
        if (GameScreen.collisionMap[midRow + leftCol] != 0) return true;
        break;
      }
    }

    // Check actors stored before this one, until one is 50 or more pixels away vertically
    for (int i = index - 1; i >= 0; i--) {
      boolean blocked = false;
      // Stops at the first actor 50 or more pixels away vertically, so earlier entries past it are
      // not checked.
      if (Math.abs(posY - GameScreen.actors[i].posY) >= 50) break;
      if (!GameScreen.actors[i].collidable) continue;
      if (!GameScreen.rectsOverlap(x1, y1, x2, y2, GameScreen.actors[i].left, GameScreen.actors[i].top, GameScreen.actors[i].right, GameScreen.actors[i].bottom))
        continue;

      // Earlier entries block north moves and sideways moves toward them, but never south moves.
      if (dir == 0) blocked = true;
      else if (dir == 3 && posX < GameScreen.actors[i].posX) blocked = true;
      else if (dir == 9 && posX > GameScreen.actors[i].posX) blocked = true;

      // The player or kind 10 pushing into a kind 20 deals it 1 damage and sets its flags 0 and 2
      // by which side it was pushed from. It does not block, and the scan continues.
      if (blocked && (kind == 0 || kind == 10) && GameScreen.actors[i].kind == 20) {
        GameScreen.actors[i].changeHealth((short) -1);
        GameScreen.actors[i].flags[0] = posX < GameScreen.actors[i].posX;
        GameScreen.actors[i].flags[2] = GameScreen.actors[i].flags[0];
        continue;
      }

      // Returns even when blocked is false, so the first overlapping collidable actor decides the
      // result.
      return blocked;
    }

    // Check actors stored after this one, until one is 50 or more pixels away vertically
    for (int i = index + 1; i < GameScreen.actors.length; i++) {
      boolean blocked = false;
      if (Math.abs(posY - GameScreen.actors[i].posY) >= 50) break;
      if (!GameScreen.actors[i].collidable) continue;
      if (!GameScreen.rectsOverlap(x1, y1, x2, y2, GameScreen.actors[i].left, GameScreen.actors[i].top, GameScreen.actors[i].right, GameScreen.actors[i].bottom))
        continue;

      // Later entries block south moves and sideways moves toward them, but never north moves.
      if (dir == 6) blocked = true;
      else if (dir == 3 && (posX - GameScreen.actors[i].posX) < 0) blocked = true;
      else if (dir == 9 && (posX - GameScreen.actors[i].posX) > 0) blocked = true;

      if (blocked && (kind == 0 || kind == 10) && GameScreen.actors[i].kind == 20) {
        GameScreen.actors[i].changeHealth((short) -1);
        GameScreen.actors[i].flags[0] = posX < GameScreen.actors[i].posX;
        GameScreen.actors[i].flags[2] = GameScreen.actors[i].flags[0];
        continue;
      }

      return blocked;
    }

    // No collision found
    return false;
  }

  /**
   * Sets the hit box from the given slot's current cell at the current position.
   */
  private void updateBounds(short frameSetIdx) {
    int[] hb = LevelData.getHitBox(frames[frameSetIdx], frameIndex[frameSetIdx], 0, posX, posY, flags[frameSetIdx] ? 1 : 0);
    left = hb[0];
    top = hb[1];
    right = hb[2];
    bottom = hb[3];
  }

  /**
   * Records the command and its argument, then picks the state that will carry it out.
   */
  public final void setCommand(short cmd, short arg) {
    command = cmd;
    targetDir = arg;
    switch (command) {
      case -1:
        setState((byte) 1);
        return;
      case 1:
        if (direction != targetDir) {
          if (mode == 1) {
            // True for a straight reversal, such as 0 and 6, or 3 and 9. The actor then moves
            // straight away in state 4 without turning.
            boolean opposite = (targetDir == 0 || direction == 0) && (targetDir == 6 || direction == 6)
                || (targetDir == 3 || direction == 3) && (targetDir == 9 || direction == 9);
            if (opposite) {
              setState((byte) 4);
              return;
            } else {
              // Tests the box the body would have at the target cell. If clear, the actor turns
              // (state 2); if blocked, it plays the wobble (state 10).
              int[] hb = LevelData.getHitBox(frames[1], targetDir, 0, posX, posY, flags[1] ? 1 : 0);
              if (!collides(targetDir, hb[0], hb[1], hb[2], hb[3])) {
                setState((byte) 2);
                return;
              } else {
                setState((byte) 10);
                return;
              }
            }
          } else {
            setState((byte) 2);
            return;
          }
        } else {
          tick = 0;
          setState((byte) 4);
          return;
        }
      case 3:
      case 4:
        tick = 0;
        setState((byte) 3);
        return;
      case 2:
      // Commands 2 and 5 both attack. The animation is chosen before state 5 starts stepping it.
      case 5:
        selectSprite();
        tick = 0;
        setState((byte) 5);

    }
  }

  /**
   * Picks the slot-3 attack animation from the frameSeq tables. Kind 20 uses targetDir; mode 1 and
   * kind 30 use angle.
   */
  private void selectSprite() {
    if (mode != 1 && kind != 30) {
      if (kind == 20) {
        flags[3] = targetDir > 6;
        frames[3] = LevelData.frameSeqG[targetDir];
      }
    } else {
      // Angles 7 to 11 set the slot-3 flag.
      flags[3] = angle > 6;
      switch (kind) {
        case 0:
          // Command 5 uses its own sequence, matching the heavy shot in updateAttack.
          if (command == 5) {
            frames[3] = LevelData.frameSeqB[angle];
          } else {
            frames[3] = LevelData.frameSeqA[angle];
          }
          break;
        case 11:
          frames[3] = LevelData.frameSeqC[angle];
          break;
        case 12:
          frames[3] = LevelData.frameSeqD[angle];
          break;
        case 13:
          frames[3] = LevelData.frameSeqE[angle];
          break;
        case 14:
          frames[3] = LevelData.frameSeqF[angle];
          break;
        case 30:
          frames[3] = LevelData.frameSeqH[angle];
          break;
      }
    }
    // Restarts the chosen animation from its first position.
    frameIndex[3] = 0;
    frameStep[3] = -1;
  }

  /**
   * Plays the death animation in slot 0. When it is absent or finished, the actor goes to remains
   * (8) or gone (9) and drops its pickup once.
   */
  private void updateEffect() {
    // -1 means there is no death animation, so the actor skips straight to the end.
    if (frames[0] == -1) {
      if (mode == 4) {
        setState((byte) 9);
      } else {
        setState((byte) 8);
      }
      if (bonus != -1) {
        GameScreen.spawnPickup(bonus, posX, posY);
        bonus = -1;
      }
    } else if (LevelData.isAtEnd(frames[0], frameIndex[0], frameStep[0])) {
      // Kind 52 is mode 4 but still goes to state 8, so its remains slot 2 is shown.
      if (mode == 4 && kind != 52) {
        setState((byte) 9);
      } else {
        setState((byte) 8);
      }
      if (bonus != -1) {
        GameScreen.spawnPickup(bonus, posX, posY);
        bonus = -1;
      }
    } else {
      LevelData.stepCell(frames[0], frameIndex[0], frameStep[0], false, scratch);
      frameIndex[0] = scratch[0];
      frameStep[0] = scratch[1];
      // During GameScreen.state 4, kinds other than 0, 10, 20 and mode 4 call playSound when
      // frame 0 reaches step 10.
      if (GameScreen.state == 4 && mode != 4 && kind != 20 && kind != 0 && kind != 10 && frameIndex[0] == 0 && frameStep[0] == 10) {
        LevelData.playSound((byte) 4, false, LevelData.blastPriority);
      }
    }
  }

  /**
   * Steps the remains in slot 2. Kinds 52 and 30 loop it without end; others leave for state 9
   * when it finishes.
   */
  private void updateOverlay() {
    if (frames[2] == -1) {
      setState((byte) 9);
    } else {
      if (kind == 52 || kind == 30 || !LevelData.isAtEnd(frames[2], frameIndex[2], frameStep[2])) {
        LevelData.stepCell(frames[2], frameIndex[2], frameStep[2], false, scratch);
        frameIndex[2] = scratch[0];
        frameStep[2] = scratch[1];
        return;
      } else {
        setState((byte) 9);
      }
    }
  }

  /**
   * Converts the world position to screen space by subtracting the camera, then draws the layer
   * set for the current state.
   */
  public final void draw(GameGraphics g, int camX, int camY) {
    int screenX = posX - camX;
    int screenY = posY - camY;
    switch (state) {
      case -1:
        return;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 10:
        drawBody(g, screenX, screenY);
        return;
      case 5:
        drawParts(g, screenX, screenY);
        return;
      case 7:
        drawEffect(g, screenX, screenY);
        return;
      case 8:
        drawOverlay(g, screenX, screenY);

    }
  }

  private void drawBody(GameGraphics g, int x, int y) {
    if (mode == 1) {
      // While moving, the body is drawn 1 pixel lower when countdown is 1 to 4, and the turret
      // when countdown is below 3. At countdown 4 only the body shifts; at 2 both do.
      int drawY = (LevelData.countdown < 5 && LevelData.countdown > 0 && state == 4) ? y + 1 : y;
      LevelData.drawFrameFlipped(g, frames[1], frameIndex[1], x, drawY, 0);
      drawY = (LevelData.countdown < 3 && state == 4) ? y + 1 : y;
      LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, drawY, 0);
    } else if (mode == 4) {
      LevelData.drawFrameFlipped(g, frames[1], frameIndex[1], x, y, 0);
    } else if (kind == 20) {
      // Kind 20 passes flags[1], which reset set for direction 9.
      LevelData.drawFrameFlipped(g, frames[1], frameIndex[1], x, y, flags[1] ? 1 : 0);
    } else if (kind == 30) {
      // Kind 30 has no body, so only its turret slot is drawn.
      LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, y, 0);
    }
  }

  /**
   * Draws during an attack: mode 1 shows body plus attack, kind 30 shows turret plus attack, and
   * others show only the attack.
   */
  private void drawParts(GameGraphics g, int x, int y) {
    if (mode == 1) {
      LevelData.drawFrameFlipped(g, frames[1], frameIndex[1], x, y, flags[1] ? 1 : 0);
      LevelData.drawFrameFlipped(g, frames[3], frameIndex[3], x, y, flags[3] ? 1 : 0);
    } else if (kind == 30) {
      // For angles 2 to 9 the turret is drawn under the attack layer; for 0, 1, 10 and 11 it is
      // drawn over it.
      if (angle > 1 && angle < 10) {
        LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, y, flags[4] ? 1 : 0);
        LevelData.drawFrameFlipped(g, frames[3], frameIndex[3], x, y, flags[3] ? 1 : 0);
      } else {
        LevelData.drawFrameFlipped(g, frames[3], frameIndex[3], x, y, flags[3] ? 1 : 0);
        LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, y, flags[4] ? 1 : 0);
      }
    } else {
      LevelData.drawFrameFlipped(g, frames[3], frameIndex[3], x, y, flags[3] ? 1 : 0);
    }
  }

  private void drawEffect(GameGraphics g, int x, int y) {
    if (frames[0] != -1) {
      // Body and turret show under the effect on odd steps of cell 0 and through cells 1 to 4;
      // even steps of cell 0 hide them. Mode 2 and mode 4 never draw them here.
      if (frameIndex[0] == 0 && (frameStep[0] & 1) > 0 || (frameIndex[0] > 0 && frameIndex[0] < 5)) {
        if (mode == 1) {
          LevelData.drawFrameFlipped(g, frames[1], frameIndex[1], x, y, flags[1] ? 1 : 0);
          LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, y, flags[4] ? 1 : 0);
        }
        if (mode == 3) {
          LevelData.drawFrameFlipped(g, frames[4], frameIndex[4], x, y, flags[4] ? 1 : 0);
        }
      }
      LevelData.drawFrameFlipped(g, frames[0], frameIndex[0], x, y, flags[0] ? 1 : 0);
    }
  }

  /**
   * Draws the remains in slot 2 unless the slot is -1.
   */
  private void drawOverlay(GameGraphics g, int x, int y) {
    if (frames[2] != -1) {
      LevelData.drawFrameFlipped(g, frames[2], frameIndex[2], x, y, flags[2] ? 1 : 0);
    }
  }

}
