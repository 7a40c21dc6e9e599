/**
 * Keeps the player's position, facing, health and ammo as static state, plus a 48x48 grid of
 * 4-pixel tiles covering a 192x192-pixel world, and answers movement, collision and visibility
 * queries over that grid. tryMove, probeDistance and movePlayer test positions with isObstructed,
 * which checks world margins and then rectBlocked on the grid. tryMove reports its candidate in
 * probeX, probeY and probeDir, which callers copy only when it returns false. directionOf turns a
 * vector into one of eight directions (0 for negative dy, 2 for positive dx, 4 for positive dy, 6
 * for negative dx) and also records a squared distance in GameCanvas.lastDistSq.
 */
class TileMap {
    static int x;
    static int y;
    /**
     * Direction 0..7 requested for the player; any value outside that range means no movement this
     * tick.
     */
    static int moveDir = -1;
    /**
     * Counted down by drawPlayer; odd values tint the player while health is positive.
     */
    static int flashTimer;
    static int facing;
    /**
     * Walking animation counter; drawPlayer uses stepCount % 5.
     */
    static int stepCount;
    static int health = 100;
    /**
     * Index into ammo for the current weapon; shoot also uses it to choose the reload delay.
     */
    static int slot;
    static byte[] ammo = new byte[4];
    /**
     * Output of tryMove: the last tested position and the direction chosen for it.
     */
    static int probeX;
    static int probeY;
    static int probeDir;
    // Per 4x4 tile: bit 0 marks a blocked tile, the upper bits hold a 6-bit tile flag.
    static byte[][] tileFlags = new byte[48][48];

    /**
     * Tests a full step of speed pixels. If that is obstructed, it tries a half-speed sidestep:
     * sideways for vertical moves, vertically for horizontal moves, and for diagonals the vertical
     * part and then the horizontal part. Returns true only when the last candidate is still
     * obstructed. Example: speed 4 sidesteps 2 pixels, and speed 1 truncates to 0.
     */
    static final boolean tryMove(final int startX, final int startY, final int unitX, final int unitY, final int speed, final int dir, final boolean resolveOverlap) {
        probeX = startX + unitX * speed;
        probeY = startY + unitY * speed;
        probeDir = dir;
        boolean obstructed = isObstructed(probeX, probeY);
        if (obstructed) {
            int altStep = speed / 2;
            if (unitX == 0) {
                probeDir = unitY > 0 ? 3 : 1;
                boolean altLeft = false;
                if (resolveOverlap) {
                    // For enemy moves, the sidestep goes toward the side the player is on;
                    // otherwise it goes toward whichever side reaches free space sooner.
                    altLeft = x < startX;
                } else {
                    altLeft = probeDistance(startX, probeY, -1, 0, false) < probeDistance(startX, probeY, 1, 0, false);
                }
                if (altLeft) {
                    probeDir = 8 - probeDir;
                    altStep = -altStep;
                }
                probeX = startX + altStep;
                probeY = startY;
                obstructed = isObstructed(probeX, probeY);
            } else if (unitY == 0) {
                probeDir = unitX > 0 ? 3 : 5;
                boolean altUp = false;
                if (resolveOverlap) {
                    altUp = y < startY;
                } else {
                    altUp = probeDistance(probeX, startY, 0, -1, false) < probeDistance(probeX, startY, 0, 1, false);
                }
                if (altUp) {
                    probeDir = ((probeDir == 3) ? 1 : 7);
                    altStep = -altStep;
                }
                probeX = startX;
                probeY = startY + altStep;
                obstructed = isObstructed(probeX, probeY);
            } else {
                probeX = startX;
                probeY = startY + unitY * altStep;
                obstructed = isObstructed(probeX, probeY);
                if (obstructed) {
                    probeX = startX + unitX * altStep;
                    probeY = startY;
                    obstructed = isObstructed(probeX, probeY);
                }
            }
        }
        return obstructed;
    }

    public static final void movePlayer() {
        // scoutMode and an idle moveDir both reset the walk animation and leave the player in
        // place.
        if (moveDir < 0 || moveDir > 7 || GameCanvas.scoutMode) {
            stepCount = 0;
            return;
        }
        facing = moveDir;
        final byte unitX = GameCanvas.directions[moveDir][0];
        final byte unitY = GameCanvas.directions[moveDir][1];
        int stepSize = 4;
        boolean obstructed = false;
        // Enemy bodies of kinds 1..3 block the full 4-pixel step before any tile test.
        if (!overlapsEnemy(x + unitX * stepSize, y + unitY * stepSize)) {
            obstructed = tryMove(x, y, unitX, unitY, stepSize, facing, false);
        } else {
            obstructed = true;
        }
        if (!obstructed) {
            facing = probeDir;
            if (GameCanvas.screenState == GameCanvas.PLAYING) {
                GameCanvas.clampCamera();
            }
            x = probeX;
            y = probeY;
        }
        if (y < 0) {
            y = 0;
        }
        if (!GameCanvas.scoutMode) {
            ++stepCount;
        }
    }

    /**
     * A zero vector returns fallback unchanged.
     */
    public static final int directionOf(final int fallback, int dx, int dy, final boolean normalizeDiagonal) {
        int result = 16384;
        // Components smaller than a quarter of the total are dropped, so near-axis vectors snap to
        // the axis. Example: (10,2) gives a total of 13, and 8 < 13, so the result is direction 2;
        // (10,4) gives 16 ≥ 15, so it stays diagonal at 3. The distance stored first uses the
        // unsnapped values.
        if (normalizeDiagonal) {
            final int absDx = (dx >= 0) ? dx : (-dx);
            final int absDy = (dy >= 0) ? dy : (-dy);
            GameCanvas.lastDistSq = absDx * absDx + absDy * absDy + 1;
            final int total = absDx + absDy + 1;
            if (absDx << 2 < total) {
                dx = 0;
            }
            if (absDy << 2 < total) {
                dy = 0;
            }
        }
        if (dx > 0) {
            if (dy > 0) {
                result = 3;
            } else if (dy < 0) {
                result = 1;
            } else {
                result = 2;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                result = 5;
            } else if (dy < 0) {
                result = 7;
            } else {
                result = 6;
            }
        } else if (dy > 0) {
            result = 4;
        } else if (dy < 0) {
            result = 0;
        } else {
            result = fallback;
        }
        return result;
    }

    /**
     * Walks one pixel at a time within 0..191 and returns the absolute distance to the first
     * position that is obstructed (untilObstructed) or free (otherwise), or 16384 when there is
     * none. It steps along x when stepX is nonzero, else along y, so the step used must be
     * nonzero.
     */
    public static final int probeDistance(final int startX, final int startY, final int stepX, final int stepY, final boolean untilObstructed) {
        int result = 16384;
        if (stepX != 0) {
            for (int probe = startX; probe >= 0 && probe < 192; probe += stepX) {
                if (!untilObstructed && !isObstructed(probe, startY) || untilObstructed && isObstructed(probe, startY)) {
                    result = probe - startX;
                    break;
                }
            }
        } else {
            for (int probe = startY; probe >= 0 && probe < 192; probe += stepY) {
                if (!untilObstructed && !isObstructed(startX, probe) || untilObstructed && isObstructed(startX, probe)) {
                    result = probe - startY;
                    break;
                }
            }
        }
        if (result < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Compares 10x18 boxes at the given top-left corner against every enemy of kinds 1..3.
     */
    public static final boolean overlapsEnemy(final int targetLeft, final int targetTop) {
        for (int slot = 0; slot < GameCanvas.enemyTotal; ++slot) {
            final Monster enemy = GameCanvas.enemies[slot];
            if (enemy.kind >= 1 && enemy.kind <= 3 && targetLeft < enemy.x + 10 && targetLeft + 10 >= enemy.x && targetTop < enemy.y + 18 && targetTop + 18 >= enemy.y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows small margins past the world edges, then tests a 16x20 box starting 4 pixels below
     * the given point. Example: worldX 175 passes the right-edge check, while 176 gives 193 > 192
     * and is obstructed.
     */
    public static final boolean isObstructed(final int worldX, final int worldY) {
        if (worldX < -2) {
            return true;
        }
        if (worldY < -6) {
            return true;
        }
        if (worldX + 17 > 192) {
            return true;
        }
        if (worldY + 16 > 192) {
            return true;
        }
        return rectBlocked(worldX, worldY + 4, 16, 20);
    }

    /**
     * Uses the same layout as kind-1 enemies: a head strip with one cell per direction, plus a
     * 25-cell body strip at y+11 with 5 walking frames per direction.
     */
    public static final void drawPlayer() {
        final int screenX = x - GameCanvas.cameraX;
        final int screenY = y - GameCanvas.cameraY;
        int animStrip = facing;
        int transform = 0;
        if (facing > 4) {
            animStrip = 8 - facing;
            transform = 8192;
        }
        final int animFrame = animStrip * 5 + stepCount % 5;
        if ((flashTimer & 0x1) != 0x0 && health > 0) {
            GameCanvas.spriteTint = 3840;
        }
        GameCanvas.drawCell(GameCanvas.graphics, 2, screenX, screenY, animStrip, transform, 5);
        GameCanvas.drawCell(GameCanvas.graphics, 1, screenX, screenY + 11, animFrame, transform, 25);
        GameCanvas.spriteTint = 0;
        if (flashTimer > 0) {
            --flashTimer;
        }
    }

    /**
     * Does nothing until reloadUntilTick has passed and the current slot has ammo. With a focused
     * enemy, it turns toward that enemy's aim point and fires with |velX|+|velY| about 20.
     * Otherwise it fires 10 per axis along facing. Clearing the focus afterwards makes aimAtPlayer
     * choose again.
     */
    public static final void shoot() {
        if (GameCanvas.tickCount <= GameCanvas.reloadUntilTick) {
            return;
        }
        if (ammo[slot] == 0) {
            return;
        }
        if (GameCanvas.focusedEnemy != 255) {
            facing = directionOf(facing, GameCanvas.focusX - x - 8, GameCanvas.focusY - y - 9, true);
        }
        final int shotX = x + GameCanvas.muzzleX[0][facing];
        final int shotY = y + GameCanvas.muzzleY[0][facing];
        int velX;
        int velY;
        if (GameCanvas.focusedEnemy != 255 && (GameCanvas.focusX != shotX || GameCanvas.focusY != shotY)) {
            final int deltaX = GameCanvas.focusX - shotX;
            final int deltaY = GameCanvas.focusY - shotY;
            final int distance = ((deltaX >= 0) ? deltaX : (-deltaX)) + ((deltaY >= 0) ? deltaY : (-deltaY));
            velX = 20 * deltaX / distance;
            velY = 20 * deltaY / distance;
        } else {
            velX = GameCanvas.directions[facing][0] * 10;
            velY = GameCanvas.directions[facing][1] * 10;
        }
        // 255 as owner where enemies pass their ownerId.
        GameCanvas.addShot(shotX, shotY, y + 12 - shotY, velX, velY, 255);
        --ammo[slot];
        GameCanvas.reloadUntilTick = GameCanvas.tickCount + GameCanvas.shotDelays[GameCanvas.skillLevel][slot];
        GameCanvas.focusedEnemy = 255;
        GameCanvas.totalShots++;
    }

    public static final void clearTiles() {
        for (int row = 0; row < 48; ++row) {
            for (int col = 0; col < 48; ++col) {
                // 126 leaves bit 0 clear and sets tile flag 63, the same value tileFlag reports
                // off the grid.
                tileFlags[row][col] = 126;
            }
        }
    }

    /**
     * Converts a pixel rectangle to the inclusive tile range it touches, clamped to 0..47, and
     * sets bit 0 while keeping the flag bits. Example: x 10 and width 8 cover tiles 2..4.
     */
    public static final void markBlocked(final int x, final int y, final int width, final int height) {
        int startX = x >> 2;
        int startY = y >> 2;
        int endX = x + width - 1 >> 2;
        int endY = y + height - 1 >> 2;
        startX = ((startX < 0) ? 0 : ((startX >= 48) ? 47 : startX));
        startY = ((startY < 0) ? 0 : ((startY >= 48) ? 47 : startY));
        endX = ((endX < 0) ? 0 : ((endX >= 48) ? 47 : endX));
        endY = ((endY < 0) ? 0 : ((endY >= 48) ? 47 : endY));
        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                tileFlags[row][col] &= 0x7E;
                tileFlags[row][col] |= 0x1;
            }
        }
    }

    public static final void clearBlocked(final int x, final int y, final int width, final int height) {
        int startX = x >> 2;
        int startY = y >> 2;
        int endX = x + width - 1 >> 2;
        int endY = y + height - 1 >> 2;
        startX = ((startX < 0) ? 0 : ((startX >= 48) ? 47 : startX));
        startY = ((startY < 0) ? 0 : ((startY >= 48) ? 47 : startY));
        endX = ((endX < 0) ? 0 : ((endX >= 48) ? 47 : endX));
        endY = ((endY < 0) ? 0 : ((endY >= 48) ? 47 : endY));
        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                tileFlags[row][col] &= 0x7E;
            }
        }
    }

    /**
     * Rejects flags outside 0..62. The end tile uses x + width without subtracting 1, so x 0 and
     * width 8 cover tiles 0..2, where markBlocked covers 0..1.
     */
    public static final void setTileFlags(final int flag, final int x, final int y, final int width, final int height) {
        if (flag < 0 || flag > 62) {
            return;
        }
        int startX = x >> 2;
        int startY = y >> 2;
        int endX = x + width >> 2;
        int endY = y + height >> 2;
        startX = ((startX < 0) ? 0 : ((startX >= 48) ? 47 : startX));
        startY = ((startY < 0) ? 0 : ((startY >= 48) ? 47 : startY));
        endX = ((endX < 0) ? 0 : ((endX >= 48) ? 47 : endX));
        endY = ((endY < 0) ? 0 : ((endY >= 48) ? 47 : endY));
        final int flagBits = flag << 1;
        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                tileFlags[row][col] &= 0x1;
                tileFlags[row][col] |= flagBits;
            }
        }
    }

    /**
     * Samples the tile under the point offset by (8,6).
     */
    public static final int tileFlag(final int worldX, final int worldY) {
        final int tileX = worldX + 8 >> 2;
        final int tileY = worldY + 6 >> 2;
        if (tileX < 0 || tileX >= 48) {
            return 63;
        }
        if (tileY < 0 || tileY >= 48) {
            return 63;
        }
        return tileFlags[tileY][tileX] >>> 1;
    }

    /**
     * Positions off the grid count as blocked.
     */
    public static final boolean isBlocked(final int x, final int y) {
        final int tileX = x >> 2;
        final int tileY = y >> 2;
        if (tileX < 0 || tileX >= 48) {
            return true;
        }
        if (tileY < 0 || tileY >= 48) {
            return true;
        }
        return (tileFlags[tileY][tileX] & 0x1) != 0x0;
    }

    /**
     * Counts a tile only when the rectangle covers at least 2 of its 4 pixels on each edge, and an
     * out-of-grid corner counts as blocked. Example: x 6 and width 16 give tiles 2..4, since 6&3 =
     * 2 moves the start up and 21&3 = 1 moves the end down.
     */
    public static final boolean rectBlocked(final int x, final int y, final int width, final int height) {
        int startX = x >> 2;
        if ((x & 0x3) >= 2) {
            ++startX;
        }
        int startY = y >> 2;
        if ((y & 0x3) >= 2) {
            ++startY;
        }
        if (startX < 0 || startX >= 48) {
            return true;
        }
        if (startY < 0 || startY >= 48) {
            return true;
        }
        int endX = x + width - 1 >> 2;
        if ((x + width - 1 & 0x3) <= 1) {
            --endX;
        }
        int endY = y + height - 1 >> 2;
        if ((y + height - 1 & 0x3) <= 1) {
            --endY;
        }
        if (endX < 0 || endX >= 48) {
            return true;
        }
        if (endY < 0 || endY >= 48) {
            return true;
        }
        for (int row = startY; row <= endY; ++row) {
            for (int col = startX; col <= endX; ++col) {
                if ((tileFlags[row][col] & 0x1) != 0x0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the tiles between the two points with Bresenham's algorithm, using doubled offsets to
     * keep the error term integral. It checks each tile it steps into, including the target but
     * not the source. Both points must map into 0..47, because tileFlags is indexed without bounds
     * checks.
     */
    public static final boolean hasLineOfSight(final int sourceX, final int sourceY, final int targetX, final int targetY) {
        int x0 = sourceX >> 2;
        int y0 = sourceY >> 2;
        final int x2 = targetX >> 2;
        final int y2 = targetY >> 2;
        if (x0 == x2 && y0 == y2) {
            return true;
        }
        int yOffset = y2 - y0;
        int xOffset = x2 - x0;
        int ySign;
        if (yOffset < 0) {
            yOffset = -yOffset;
            ySign = -1;
        } else {
            ySign = 1;
        }
        int xSign;
        if (xOffset < 0) {
            xOffset = -xOffset;
            xSign = -1;
        } else {
            xSign = 1;
        }
        yOffset <<= 1;
        xOffset <<= 1;
        if (xOffset > yOffset) {
            int error = yOffset - (xOffset >> 1);
            while (x0 != x2) {
                if (error >= 0) {
                    y0 += ySign;
                    error -= xOffset;
                }
                x0 += xSign;
                error += yOffset;
                if ((tileFlags[y0][x0] & 0x1) != 0x0) {
                    return false;
                }
            }
        } else {
            int error = xOffset - (yOffset >> 1);
            while (y0 != y2) {
                if (error >= 0) {
                    x0 += xSign;
                    error -= yOffset;
                }
                y0 += ySign;
                error += xOffset;
                if ((tileFlags[y0][x0] & 0x1) != 0x0) {
                    return false;
                }
            }
        }
        return true;
    }
}
