/**
 * Holds one enemy or map object and runs its per-tick behaviour and drawing. updateTimers is the
 * per-tick entry point. Kinds 100, 101 and 4 only animate or idle, while other kinds call think
 * when guarding and act otherwise, and then the timer advances. think and act both call
 * aimAtPlayer, which tests screen bounds, TileMap line of sight, sight range and facing, and as a
 * side effect updates GameCanvas focus and detection fields. The state field selects behaviour,
 * and its values mean different things in think and act. Shots go through fireShot to
 * GameCanvas.addShot.
 */
class Monster {
    /**
     * Start values for timer, indexed by skillLevel + detectionPhase, so that sum must stay in
     * 0..5; the timer counts up and a shot fires only once it passes the per-kind delay, so the
     * negative entries add ticks before the first shot.
     */
    static final byte[] aimTimerStarts = {-3, -2, -1, -1, 0, 1};

    short spriteSet;
    /**
     * Identifies this enemy as the owner of its shots and as GameCanvas.focusedEnemy or
     * spotterSlot.
     */
    short ownerId;
    /**
     * Top-left pixel position; collision tests use a 10x18 box from here, and aiming uses the
     * point offset by (8,12).
     */
    short x;
    short y;
    /**
     * Per-axis unit step of -1, 0 or 1 used for the last move.
     */
    byte stepX;
    byte stepY;
    short kind;
    /**
     * Indices into the GameCanvas node arrays: the node just left and the node being approached or
     * waited at.
     */
    short lastNode;
    short nextNode;
    short animFrame;
    /**
     * Direction 0..7 as produced by TileMap.directionOf; it also indexes GameCanvas.directions and
     * the muzzle tables.
     */
    short facing;
    /**
     * Direction that state 1 in think rotates toward one step at a time.
     */
    short targetDir;
    short turnFlag;
    /**
     * Squared distance to nextNode from the previous walking tick; walking continues only while
     * the distance shrinks, and 40000 is loaded so the first comparison always passes.
     */
    int distSq;
    short moveSpeed;
    int seenX;
    int seenY;
    int timer;
    /**
     * 0 when idle; once set positive it counts up each tick and returns to 0 on reaching 8.
     */
    int hurtTimer;
    short state;
    byte hitsLeft;
    boolean guarding;

    public final void draw() {
        // Bit 1 of hurtTimer gives the tint in two-tick bursts: values 2, 3, 6 and 7 are tinted.
        if ((this.hurtTimer >> 1 & 0x1) != 0x0) {
            GameCanvas.spriteTint = 160;
        }
        final int screenX = this.x - GameCanvas.cameraX;
        final int screenY = this.y - GameCanvas.cameraY;
        int spriteId = -1;
        int cellCount = 0;
        int transform = 0;
        int cellIndex = 0;
        switch (this.kind) {
            // Kind 1 first draws a 25-cell strip at y+11 with 5 cells per direction: cell 0 while
            // turning and cells 1..4 while walking. It then falls through to draw the next sprite
            // with one cell per direction. Example: facing 6 gives dirIndex 2 with transform 8192,
            // and animFrame 5 gives cell 2*5+1+1 = 12.
            case 1: {
                spriteId = 3;
                cellCount = 25;
                int dirIndex;
                // Directions 5..7 reuse the cells of 3..1 with transform 8192 applied.
                if (this.facing <= 4) {
                    dirIndex = this.facing;
                } else {
                    dirIndex = 8 - this.facing;
                    transform = 8192;
                }
                if (this.turnFlag == 0) {
                    cellIndex = dirIndex * 5 + 1 + (this.animFrame & 0x3);
                } else {
                    cellIndex = dirIndex * 5;
                }
                GameCanvas.drawCell(GameCanvas.graphics, spriteId, screenX, screenY + 11, cellIndex, transform, cellCount);
                ++spriteId;
                cellCount = 5;
                cellIndex = dirIndex;
                break;
            }
            case 2: {
                spriteId = 5;
                cellCount = 5;
                if (this.facing <= 4) {
                    cellIndex = this.facing;
                    break;
                }
                cellIndex = 8 - this.facing;
                transform = 8192;
                break;
            }
            case 3: {
                spriteId = 6;
                cellCount = 5;
                if (this.facing <= 4) {
                    cellIndex = this.facing;
                    break;
                }
                cellIndex = 8 - this.facing;
                transform = 8192;
                break;
            }
            case 4: {
                spriteId = 7;
                cellCount = 1;
                cellIndex = 0;
                break;
            }
            case 100: {
                // Kind 100 stays hidden while timer is non-negative; after that animFrame runs
                // 0..5, so the half-rate index plays cells 0..2.
                if (this.timer >= 0) {
                    return;
                }
                spriteId = 8;
                cellCount = 4;
                cellIndex = this.animFrame >>> 1;
                break;
            }
        }
        // Kinds not listed in the switch, such as 101, leave spriteId at -1 and draw nothing.
        if (spriteId > 0) {
            GameCanvas.drawCell(GameCanvas.graphics, spriteId, screenX, screenY, cellIndex, transform, cellCount);
        }
        // Reset so that the hurt tint does not carry over into later draws.
        GameCanvas.spriteTint = 0;
    }

    /**
     * Returns the direction 0..7 from this enemy to the player when the player is on screen,
     * unobstructed, within range and in front, and 255 otherwise. The focus update happens before
     * the range and facing checks, so it does not depend on this enemy seeing the player.
     */
    public final int aimAtPlayer() {
        final int playerCenterX = TileMap.x + 8;
        final int playerCenterY = TileMap.y + 8;
        final int centerX = this.x + 8;
        final int centerY = this.y + 12;
        // An enemy whose origin lies outside -15..128 pixels of the camera can neither see nor be
        // targeted.
        if (this.x - GameCanvas.cameraX >= 128) {
            return 255;
        }
        if (this.x - GameCanvas.cameraX <= -15) {
            return 255;
        }
        if (this.y - GameCanvas.cameraY <= -15) {
            return 255;
        }
        if (this.y - GameCanvas.cameraY >= 128) {
            return 255;
        }
        if (!TileMap.hasLineOfSight(playerCenterX, playerCenterY, centerX, centerY)) {
            return 255;
        }
        final int rayDx = playerCenterX - centerX;
        final int rayDy = playerCenterY - centerY;
        // directionOf also stores the squared distance + 1 in GameCanvas.lastDistSq, which the
        // focus and range checks below read.
        GameCanvas.lastDirection = (short) TileMap.directionOf(GameCanvas.lastDirection, rayDx, rayDy, true);
        // Compares the player's facing with the reverse of the ray: the result is 1 when the
        // player faces straight at this enemy and 0 or 2 when off by one step. Example: ray
        // direction 2 and player facing 6 give (16+6-6+1)&7 = 1.
        final byte relative = (byte)(16 + TileMap.facing - (GameCanvas.lastDirection + 4) + 1 & 0x7);
        if (relative <= 2) {
            // Keeps the nearest such enemy as the focus that TileMap.shoot aims at.
            if (GameCanvas.lastDistSq < GameCanvas.focusDistSq) {
                GameCanvas.focusedEnemy = this.ownerId;
                GameCanvas.focusDistSq = GameCanvas.lastDistSq;
                GameCanvas.focusX = (short)centerX;
                GameCanvas.focusY = (short)centerY;
                GameCanvas.focusBearing = relative;
            }
        }
        if (GameCanvas.lastDistSq > GameCanvas.sightRangesSq[GameCanvas.skillLevel][2 + this.kind + GameCanvas.detectionPhase]) {
            return 255;
        }
        // A negative dot product with the facing unit vector means the player is behind this
        // enemy.
        if (rayDx * GameCanvas.directions[this.facing][0] + rayDy * GameCanvas.directions[this.facing][1] < 0) {
            return 255;
        }
        // Detection refreshes detectionLevel to 40; before detection, only the first enemy to see
        // the player records itself in spotterSlot.
        if (GameCanvas.detected) {
            GameCanvas.detectionLevel = 40;
        } else if (GameCanvas.spotterSlot == -1) {
            GameCanvas.spotterSlot = this.ownerId;
        }
        return GameCanvas.lastDirection;
    }

    public final void updateTimers() {
        switch (this.kind) {
            case 101: {
                break;
            }
            case 100: {
                // Caps animFrame at 5, which keeps draw within cells 0..2.
                if (this.animFrame <= 4) {
                    this.animFrame++;
                }
                break;
            }
            case 4: {
                break;
            }
            default: {
                if (this.guarding) {
                    this.think();
                    break;
                }
                this.act();
                break;
            }
        }
        ++this.timer;
        if (this.hurtTimer > 0) {
            ++this.hurtTimer;
            if (this.hurtTimer >= 8) {
                this.hurtTimer = 0;
            }
        }
    }

    /**
     * Fires from the muzzle offset for this kind and facing, toward the player or toward the
     * centre of nextNode. Velocity is scaled so that |velX|+|velY| is about 10 (player) or 20
     * (node). Example: delta (30,-10) gives distance 40 and velocity (7,-2) after truncation
     * toward zero.
     */
    public final void fireShot(final boolean targetsPlayer) {
        final int gunX = this.x + 8;
        final int gunY = this.y + 9;
        int velX;
        int velY;
        if (targetsPlayer) {
            final int deltaX = TileMap.x + 8 - gunX;
            final int deltaY = TileMap.y + 9 - gunY;
            final int distance = ((deltaX >= 0) ? deltaX : (-deltaX)) + ((deltaY >= 0) ? deltaY : (-deltaY));
            velX = 10 * deltaX / ((distance != 0) ? distance : 1);
            velY = 10 * deltaY / ((distance != 0) ? distance : 1);
        } else {
            final int deltaX = GameCanvas.nodeX[this.nextNode] + 8 - gunX;
            final int deltaY = GameCanvas.nodeY[this.nextNode] + 9 - gunY;
            final int distance = ((deltaX >= 0) ? deltaX : (-deltaX)) + ((deltaY >= 0) ? deltaY : (-deltaY));
            velX = 20 * deltaX / distance;
            velY = 20 * deltaY / distance;
        }
        final int shotX = this.x + GameCanvas.muzzleX[this.kind][this.facing];
        final int shotY = this.y + GameCanvas.muzzleY[this.kind][this.facing];
        // Also passes the vertical gap between the aim height and the muzzle, plus ownerId so that
        // the shot is tagged with this enemy.
        GameCanvas.addShot(shotX, shotY, gunY - shotY, velX, velY, this.ownerId);
        GameCanvas.triggerAlert();
    }

    /**
     * Behaviour for guarding enemies. When lastNode has no linked neighbour, the guard stays in
     * place, turning and shooting. When it has one, the guard faces that node and reacts to the
     * player at it.
     */
    public final void think() {
        final int neighbourNode = GameCanvas.pickNeighbour(this.lastNode, 255);
        this.nextNode = (short)neighbourNode;
        // pickNeighbour returns 255 when there is no neighbour to pick.
        if (neighbourNode == 255) {
            if (this.state != 4) {
                if (GameCanvas.detected) {
                    this.facing = (short)TileMap.directionOf(this.facing, TileMap.x - this.x, TileMap.y - this.y, true);
                }
                final int targetDir = this.aimAtPlayer();
                if (targetDir != 255) {
                    this.facing = (short)targetDir;
                    // Only the first entry into state 3 loads the start timer; staying in 3 lets
                    // it keep counting toward the shot delay.
                    if (this.state < 3) {
                        this.timer = Monster.aimTimerStarts[GameCanvas.skillLevel + GameCanvas.detectionPhase];
                        this.state = 3;
                    }
                } else if (this.state == 3) {
                    // When sight is lost while very close, the guard keeps the last direction;
                    // lastDistSq holds whatever the most recent directionOf call stored.
                    if (GameCanvas.lastDistSq < 10) {
                        if (GameCanvas.lastDirection != 255) {
                            this.facing = GameCanvas.lastDirection;
                        }
                    } else {
                        this.state = 2;
                    }
                }
            }
            switch (this.state) {
                case 1: {
                    // Every 10 ticks the guard turns one step toward targetDir, clockwise when the
                    // clockwise gap is 4 or less. Example: facing 6 and target 1 give a gap of 3,
                    // so the guard turns through 7 and 0 to 1, then returns to state 0.
                    if (this.timer % 10 == 0) {
                        if ((8 + this.targetDir - this.facing & 0x7) <= 4) {
                            this.facing = (short)(this.facing + 1 & 0x7);
                            this.turnFlag = 0;
                        } else {
                            this.facing = (short)(this.facing + 7 & 0x7);
                            this.turnFlag = 2;
                        }
                        if (this.facing == this.targetDir) {
                            this.state = 0;
                        }
                        this.timer = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.timer > GameCanvas.shotDelays[GameCanvas.skillLevel][2 + this.kind]) {
                        this.fireShot(true);
                        this.timer = 0;
                    }
                    this.turnFlag = 0;
                    break;
                }
                case 4: {
                    // State 4 snaps facing toward the player and starts aiming in state 3 on the
                    // same tick.
                    this.facing = (short)TileMap.directionOf(this.facing, TileMap.x - this.x, TileMap.y - this.y, true);
                    this.state = 3;
                    this.timer = Monster.aimTimerStarts[GameCanvas.skillLevel + GameCanvas.detectionPhase];
                    break;
                }
            }
            return;
        }
        // The +8,+9 offset matches the point fireShot aims at on a node.
        this.facing = (short)TileMap.directionOf(this.facing, GameCanvas.nodeX[neighbourNode] + 8 - this.x, GameCanvas.nodeY[neighbourNode] + 9 - this.y, true);
        if (this.aimAtPlayer() != 255 || this.state == 4) {
            if (this.state != 3) {
                this.timer = Monster.aimTimerStarts[GameCanvas.skillLevel + GameCanvas.detectionPhase];
                this.state = 3;
            }
            // nodeHostage holds a hostage slot, or 255 when the node has none.
            final int hostageSlot = GameCanvas.nodeHostage[neighbourNode];
            if (hostageSlot != 255) {
                GameCanvas.hostageTimer[hostageSlot] = 109;
                GameCanvas.inputLocked = false;
                GameCanvas.unlinkNode(this.lastNode);
                this.facing = (short)TileMap.directionOf(this.facing, TileMap.x - this.x, TileMap.y - this.y, true);
                GameCanvas.showMessage("Bomb armed", null, null);
            } else if (this.timer > GameCanvas.shotDelays[GameCanvas.skillLevel][2 + this.kind]) {
                this.fireShot(false);
                this.timer = 0;
            } else {
                GameCanvas.showMessage("Detected hostage", "execution", null);
            }
        }
    }

    /**
     * Behaviour for patrolling enemies. The player check first picks the state: 1 chases when the
     * player is seen more than 30 pixels away, 2 holds when closer. Then the switch walks to
     * nextNode (0), chases and shoots (1, 2) or waits at a node (3). State 5 keeps its current
     * state without reacting to the player's position.
     */
    public final void act() {
        final int deltaX = TileMap.x - this.x;
        final int deltaY = TileMap.y - this.y;
        // State 4, or detection in any state other than 5, turns the enemy toward the player;
        // outside detection this is state 4, so the shot timer is also reloaded.
        if (this.state == 4 || (this.state != 5 && GameCanvas.detected)) {
            this.facing = (short)TileMap.directionOf(this.facing, deltaX, deltaY, true);
            if (!GameCanvas.detected) {
                this.timer = Monster.aimTimerStarts[GameCanvas.skillLevel + GameCanvas.detectionPhase];
            }
        }
        final int alignedDir = this.aimAtPlayer();
        if (this.state != 5) {
            // Records the player's position every tick outside state 5.
            this.seenX = TileMap.x;
            this.seenY = TileMap.y;
            if (alignedDir != 255) {
                // 900 is 30 pixels squared. Only the first switch into state 1 reloads the timer,
                // and chasing speed rises with alertState.
                if (deltaX * deltaX + deltaY * deltaY > 900) {
                    if (this.state != 1) {
                        this.state = 1;
                        this.timer = Monster.aimTimerStarts[GameCanvas.skillLevel + GameCanvas.detectionPhase];
                    }
                    this.turnFlag = 0;
                    this.moveSpeed = (short)(3 + GameCanvas.alertState);
                } else {
                    this.state = 2;
                    this.turnFlag = 0;
                }
            }
        }
        switch (this.state) {
            case 0: {
                final int homeDeltaX = GameCanvas.nodeX[this.nextNode] - this.x;
                final int homeDeltaY = GameCanvas.nodeY[this.nextNode] - this.y;
                final int homeDist = homeDeltaX * homeDeltaX + homeDeltaY * homeDeltaY;
                // Walks one step per tick while the squared distance shrinks. When it stops
                // shrinking, the enemy snaps onto the node and waits in state 3. Example: from x 0
                // toward node x 5 at speed 2, distances 25, 9 and 1 move it to 2, 4 and 6; then 1
                // is not below 1, so it snaps to 5.
                if (homeDist != 0 && homeDist < this.distSq) {
                    this.stepY = (this.stepX = 0);
                    if (homeDeltaX > 0) {
                        this.stepX = 1;
                    } else if (homeDeltaX < 0) {
                        this.stepX = -1;
                    }
                    if (homeDeltaY > 0) {
                        this.stepY = 1;
                    } else if (homeDeltaY < 0) {
                        this.stepY = -1;
                    }
                    this.facing = (short)TileMap.directionOf(this.facing, this.stepX, this.stepY, false);
                    final int homeNextX = this.x + this.stepX * this.moveSpeed;
                    final int homeNextY = this.y + this.stepY * this.moveSpeed;
                    if (TileMap.x < homeNextX + 10 && TileMap.x + 10 >= homeNextX && TileMap.y < homeNextY + 18 && TileMap.y + 18 >= homeNextY) {
                        // The next step would overlap the player; stay put.
                    } else if (this.state == 0 || this.state == 3) {
                        this.x = (short)homeNextX;
                        this.y = (short)homeNextY;
                    } else if (!TileMap.tryMove(this.x, this.y, this.stepX, this.stepY, this.moveSpeed, this.facing, true)) {
                        this.x = (short)TileMap.probeX;
                        this.y = (short)TileMap.probeY;
                        this.facing = (short)TileMap.probeDir;
                    }
                    // At speed 2 or less the animation advances only on odd frameCount values.
                    if (this.moveSpeed <= 2) {
                        this.animFrame += GameCanvas.frameCount & 0x1;
                    } else {
                        ++this.animFrame;
                    }
                } else {
                    final short homeX = GameCanvas.nodeX[this.nextNode];
                    final short homeY = GameCanvas.nodeY[this.nextNode];
                    // The snap is skipped if the node position would overlap the player, but the
                    // state still changes.
                    if (TileMap.x >= homeX + 10 || TileMap.x + 10 < homeX || TileMap.y >= homeY + 18 || TileMap.y + 18 < homeY) {
                        this.x = homeX;
                        this.y = homeY;
                    }
                    this.state = 3;
                    this.timer = 0;
                }
                this.distSq = homeDist;
                break;
            }
            case 1:
            case 2: {
                final int chaseDir = this.aimAtPlayer();
                if (chaseDir != 255) {
                    this.facing = (short)chaseDir;
                    if (this.timer > GameCanvas.shotDelays[GameCanvas.skillLevel][2 + this.kind]) {
                        this.fireShot(true);
                        this.timer = 0;
                    }
                }
                // After 75 ticks without a shot resetting the timer, the enemy builds a detour.
                // nextNode moves to the current position and is linked, through link 0 only, with
                // one neighbour. That neighbour is placed at the end of the longest open run found
                // up, down, left or right, and the enemy walks there at speed 2.
                if (this.timer > 75) {
                    GameCanvas.nodeX[this.nextNode] = this.x;
                    GameCanvas.nodeY[this.nextNode] = this.y;
                    final int detourNode = GameCanvas.pickNeighbour(this.nextNode, this.lastNode);
                    for (int link = 0; link < 4; ++link) {
                        GameCanvas.links[link][this.nextNode] = 255;
                        GameCanvas.links[link][detourNode] = 255;
                    }
                    GameCanvas.links[0][this.nextNode] = (short)detourNode;
                    GameCanvas.links[0][detourNode] = this.nextNode;
                    // probeDistance returns the distance to the first obstructed pixel, so
                    // subtracting 1 stops one pixel short; 16384 - 1 = 16383 marks that no
                    // obstruction was found.
                    final int upProbe = TileMap.probeDistance(this.x, this.y, 0, -1, true) - 1;
                    final int downProbe = TileMap.probeDistance(this.x, this.y, 0, 1, true) - 1;
                    final int leftProbe = TileMap.probeDistance(this.x, this.y, -1, 0, true) - 1;
                    final int rightProbe = TileMap.probeDistance(this.x, this.y, 1, 0, true) - 1;
                    int newY = this.y;
                    int newX = this.x;
                    int bestDistance = 0;
                    // Ties keep the earlier direction in the order up, down, left, right. Example:
                    // runs of 20, 35, 10 and -1 select down, so newY = y + 35.
                    if (upProbe != 16383) {
                        bestDistance = upProbe;
                        newY = this.y - upProbe;
                    }
                    if (downProbe != 16383 && bestDistance < downProbe) {
                        bestDistance = downProbe;
                        newY = this.y + downProbe;
                    }
                    if (leftProbe != 16383 && bestDistance < leftProbe) {
                        bestDistance = leftProbe;
                        newX = this.x - leftProbe;
                        newY = this.y;
                    }
                    if (rightProbe != 16383 && bestDistance < rightProbe) {
                        newX = this.x + rightProbe;
                        newY = this.y;
                    }
                    GameCanvas.nodeX[detourNode] = (short)newX;
                    GameCanvas.nodeY[detourNode] = (short)newY;
                    this.moveSpeed = 2;
                    this.state = 0;
                    this.lastNode = this.nextNode;
                    this.nextNode = (short)detourNode;
                    this.distSq = 40000;
                    break;
                }
                // Only state 1 moves; state 2 holds position and only turns and shoots.
                if (this.state == 2) {
                    break;
                }
                if (chaseDir == 255) {
                    break;
                }
                if (this.timer > 75) {
                    break;
                }
                // The step follows facing, which was just aimed at the player.
                this.stepX = GameCanvas.directions[this.facing][0];
                this.stepY = GameCanvas.directions[this.facing][1];
                final int nextX = this.x + this.stepX * this.moveSpeed;
                final int nextY = this.y + this.stepY * this.moveSpeed;
                if (TileMap.x < nextX + 10 && TileMap.x + 10 >= nextX && TileMap.y < nextY + 18 && TileMap.y + 18 >= nextY) {
                    break;
                }
                // tryMove returns true when both the full step and its sidestep are blocked; on
                // success its probe position and direction are taken.
                final boolean wasBlocked = TileMap.tryMove(this.x, this.y, this.stepX, this.stepY, this.moveSpeed, this.facing, true);
                if (!wasBlocked) {
                    this.x = (short)TileMap.probeX;
                    this.y = (short)TileMap.probeY;
                    this.facing = (short)TileMap.probeDir;
                }
                if (!wasBlocked) {
                    if (this.moveSpeed <= 2) {
                        this.animFrame += GameCanvas.frameCount & 0x1;
                    } else {
                        ++this.animFrame;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // A nodeWait of 0 keeps the enemy waiting at the node indefinitely.
                if (GameCanvas.nodeWait[this.nextNode] == 0) {
                    break;
                }
                if (this.timer < GameCanvas.nodeWait[this.nextNode]) {
                    break;
                }
                // If no other neighbour exists, nextNode stays the same; state 0 then finds a
                // distance of 0 and returns to state 3 with the timer cleared.
                final int pickedNode = GameCanvas.pickNeighbour(this.nextNode, this.lastNode);
                if (pickedNode != 255) {
                    this.lastNode = this.nextNode;
                    this.nextNode = (short)pickedNode;
                    // 40000 exceeds any squared distance under 200 pixels, so the first walking
                    // comparison passes.
                    this.distSq = 40000;
                }
                this.state = 0;
                break;
            }
        }
    }
}
