/*
 * Runs a top-down mission on a 128-pixel view of a 192-pixel map, where the player must kill every
 * enemy and rescue every hostage. A thread ticks the game and repaints every 100 ms while
 * screenState is PLAYING. startMission copies the constant mission tables into the mutable patrol
 * graph and builds a fresh Monster per slot. Each tick moves the player, fires, updates every
 * monster, advances shots, runs bomb countdowns and rescues, then ends the mission on a fail
 * reason or when nothing stands. State lives in static fields that TileMap and Monster read and
 * write directly; key events switch screens, set the held direction and fire flag, and pick the
 * skill.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
    static final int MENU = 0;
    static final int PLAYING = 6;
    static final int PAUSED = 7;
    static final int RESULT = 8;
    static final String[] skillNames = {"Easy", "Normal", "Hard"};

    /**
     * One of MENU, PLAYING, PAUSED or RESULT; only PLAYING lets run call tick, and keyPressed
     * routes each key by it.
     */
    static int screenState = MENU;
    static int skillLevel = 1;
    static int missionsWon;
    static Graphics graphics;
    /**
     * Index 0 stays unused: the constructor loads slots 1..8, and an image that fails to load
     * stays null, which drawCell skips.
     */
    static final Image[] sprites = new Image[9];
    static int cameraX;
    static int cameraY;
    /**
     * tickCount advances only in tick, so it stops while paused; frameCount advances on every
     * paint, whatever the screen.
     */
    static int tickCount;
    static int frameCount;
    /**
     * While set, the held direction pans the camera 4 px a tick; key 0 toggles it.
     */
    static boolean scoutMode;
    static boolean fireHeld;
    static boolean inputLocked;
    // 12-bit 0xRGB colour; while non-zero drawCell fills the cell with it (the hit flash).
    static int spriteTint;
    // Unit steps {dx, dy}: 0 = up, then clockwise.
    static final byte[][] directions = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

    // The mission's patrol graph: x, y, ticks to wait there (0 = stay), slot of the hostage standing
    // there (255 = none), four neighbours (255 = none).
    static final short[][] missionNodes = {
        {108, 12, 30, 255, 1, 3, 255, 255},
        {164, 12, 10, 255, 0, 2, 255, 255},
        {164, 60, 30, 255, 1, 3, 255, 255},
        {108, 60, 10, 255, 2, 0, 255, 255},
        {66, 160, 0, 255, 255, 255, 255, 255},
        {170, 104, 0, 255, 255, 255, 255, 255},
        {150, 120, 0, 255, 7, 255, 255, 255},
        {150, 160, 0, 5, 6, 255, 255, 255},
        {20, 136, 0, 255, 9, 255, 255, 255},
        {20, 164, 0, 255, 8, 255, 255, 255}
    };
    // The mission's monsters: kind, x, y, facing, lastNode, nextNode,
    // hits it takes, 1 for a guard. Two patrollers, kinds 2 and 3 on watch, a guard beside a hostage
    // carrying a bomb and a guard beside a hostage without one.
    static final short[][] missionMonsters = {
        {1, 108, 12, 2, 0, 1, 1, 0},
        {1, 164, 60, 6, 2, 3, 1, 0},
        {2, 66, 160, 2, 4, 4, 2, 0},
        {3, 170, 104, 6, 5, 5, 3, 0},
        {1, 150, 120, 4, 6, 7, 1, 1},
        {4, 150, 160, 0, 7, 7, 1, 0},
        {1, 20, 136, 4, 8, 9, 1, 1},
        {4, 20, 164, 0, 9, 9, 1, 0}
    };

    /**
     * Rebuilt at each mission start; every loop over it stops at enemyTotal, so setting that to 0
     * leaves no monster in play.
     */
    static final Monster[] enemies = new Monster[missionMonsters.length];
    static int enemyTotal;
    // Patrol graph, copied from missionNodes at every mission start: play changes it.
    static final short[] nodeX = new short[missionNodes.length];
    static final short[] nodeY = new short[missionNodes.length];
    static final short[] nodeWait = new short[missionNodes.length];
    static final short[] nodeHostage = new short[missionNodes.length];
    static final short[][] links = new short[4][missionNodes.length];
    // Bomb countdown per slot (0 = none armed).
    static final int[] hostageTimer = new int[missionMonsters.length];

    // Per skill: ticks between shots, columns 0..3 the player's weapon slots, 2 + kind an enemy kind 1..3.
    static final int[][] shotDelays = {{3, 1, 6, 12, 10, 8}, {3, 1, 6, 9, 7, 5}, {3, 1, 6, 6, 5, 3}};
    // Per skill: the square of an enemy's sight range, column 2 + kind + detectionPhase.
    static final int[][] sightRangesSq = {
        {0, 0, 0, 2500, 3600, 4900, 6400},
        {0, 0, 0, 3600, 4900, 6400, 8100},
        {0, 0, 0, 4900, 6400, 8100, 10000}
    };
    // Muzzle x and y offsets from an actor's top-left, per facing; row 0 the player, 1..3 the enemy kinds.
    static final byte[] soldierMuzzleX = {8, 14, 16, 14, 8, 2, 0, 2};
    static final byte[] soldierMuzzleY = {0, 1, 8, 14, 16, 14, 8, 1};
    static final byte[][] muzzleX = {soldierMuzzleX, soldierMuzzleX, soldierMuzzleX, soldierMuzzleX};
    static final byte[][] muzzleY = {soldierMuzzleY, soldierMuzzleY, soldierMuzzleY, soldierMuzzleY};
    static final byte[] startAmmo = {60, 120, 20, 30};

    /**
     * triggerAlert sets it with a 40-tick detectionLevel; tick counts the level down and clears
     * detected when it reaches 0.
     */
    static boolean detected;
    static int detectionLevel;
    static int detectionPhase;
    static int alertState;
    // Auto-aim, written by Monster.aimAtPlayer and read by TileMap.shoot.
    static int focusedEnemy = 255;
    static short focusX;
    static short focusY;
    static int focusDistSq;
    static int focusBearing;
    static int lastDistSq;
    // The last direction from an enemy to the player that aimAtPlayer found.
    static short lastDirection;
    /**
     * 0 Start, 1 Skill, 2 Exit, in the order paint lists them.
     */
    static int menuSelection;
    /**
     * tick resets it to -1 before the monsters update, so it names a spotter only for the current
     * tick.
     */
    static int spotterSlot = -1;
    static int reloadUntilTick;
    /**
     * Shown on the status line and the result screen.
     */
    static int totalShots;

    // Shots in flight: x, y (from the muzzle), height (the ground point is x, y + height), velX, velY,
    // owner slot (255 = the player).
    static final int[][] shots = new int[16][6];
    /**
     * The first shotTotal rows are live; the rows past it are spare arrays that addShot reuses.
     */
    static int shotTotal;
    /**
     * Shown while messageTimer > 0; a null line leaves a blank row.
     */
    static final String[] messageLines = new String[3];
    static int messageTimer;
    // Why the mission was lost; null while it is not.
    static String failReason;
    static Random random;

    // Walls as x, y, width, height: the border and two crossing walls with doorways make four rooms;
    // two crates.
    static final short[] wallRects = {
        0, 0, 192, 4, 0, 188, 192, 4, 0, 4, 4, 184, 188, 4, 4, 184,
        92, 4, 4, 36, 92, 64, 4, 72, 92, 160, 4, 28,
        4, 92, 36, 4, 64, 92, 72, 4, 160, 92, 28, 4,
        48, 52, 16, 12, 120, 136, 12, 12
    };

    /**
     * run loops while this is non-null; Exit clears it to end the loop.
     */
    private Thread thread;

    /**
     * A sprite whose image fails to load is left null.
     */
    GameCanvas() {
        setFullScreenMode(true);
        for (int sprite = 1; sprite <= 8; ++sprite) {
            try {
                sprites[sprite] = Image.createImage("/" + sprite + ".png");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts the game thread on the first call only; later calls just bring the canvas back.
     */
    final void refreshDisplay() {
        Display.getDisplay(r6Main.app).setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only a running mission becomes PAUSED; on other screens this just repaints.
     */
    final void pause() {
        if (screenState == PLAYING) {
            screenState = PAUSED;
        }
        repaint();
    }

    /**
     * Sleeps a fixed 100 ms after each tick and repaint, so a frame takes that long plus the work
     * done.
     */
    public final void run() {
        while (thread != null) {
            if (screenState == PLAYING) {
                tick();
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Walls go in after clearTiles, and clampCamera runs after the player position is set, so the
     * view starts on the player.
     */
    static final void startMission() {
        TileMap.clearTiles();
        for (int wall = 0; wall < wallRects.length; wall += 4) {
            TileMap.markBlocked(wallRects[wall], wallRects[wall + 1], wallRects[wall + 2], wallRects[wall + 3]);
        }
        // The player starts at (20, 20) facing down, with no direction held.
        TileMap.x = 20;
        TileMap.y = 20;
        TileMap.facing = 4;
        TileMap.moveDir = -1;
        TileMap.stepCount = 0;
        TileMap.flashTimer = 0;
        TileMap.health = 100;
        for (int slot = 0; slot < 4; ++slot) {
            TileMap.ammo[slot] = startAmmo[slot];
        }
        TileMap.slot = 0;
        for (int node = 0; node < missionNodes.length; ++node) {
            final short[] data = missionNodes[node];
            nodeX[node] = data[0];
            nodeY[node] = data[1];
            nodeWait[node] = data[2];
            nodeHostage[node] = data[3];
            for (int link = 0; link < 4; ++link) {
                links[link][node] = data[4 + link];
            }
        }
        // Every slot gets a new Monster, and its bomb countdown is cleared.
        enemyTotal = missionMonsters.length;
        for (int slot = 0; slot < enemyTotal; ++slot) {
            final short[] data = missionMonsters[slot];
            final Monster monster = new Monster();
            monster.ownerId = (short) slot;
            monster.kind = data[0];
            monster.x = data[1];
            monster.y = data[2];
            monster.facing = data[3];
            monster.lastNode = data[4];
            monster.nextNode = data[5];
            monster.hitsLeft = (byte) data[6];
            monster.guarding = data[7] == 1;
            monster.moveSpeed = 2;
            monster.distSq = 40000;
            enemies[slot] = monster;
            hostageTimer[slot] = 0;
        }
        // Seeded with r6Main.seed at every start, so missions that make the same calls draw the
        // same neighbour picks.
        random = new Random(r6Main.seed);
        detected = false;
        detectionLevel = 0;
        detectionPhase = 0;
        alertState = 0;
        failReason = null;
        shotTotal = 0;
        messageTimer = 0;
        totalShots = 0;
        reloadUntilTick = tickCount;
        focusedEnemy = 255;
        lastDirection = 0;
        spotterSlot = -1;
        scoutMode = false;
        fireHeld = false;
        // Player at (20, 20): 20 + 8 - 64 = -36 on each axis, clamped to 0.
        clampCamera();
        screenState = PLAYING;
    }

    /**
     * TileMap.shoot runs before focusedEnemy is reset, so it aims with the focus the monsters left
     * in the previous tick. The win check counts after the rescue step, so rescuing the last
     * hostage wins in that same tick.
     */
    static final void tick() {
        ++tickCount;
        if (scoutMode && TileMap.moveDir >= 0) {
            // Diagonals move both axes; from 0, sixteen ticks reach the 64 limit.
            cameraX = clampView(cameraX + (directions[TileMap.moveDir][0] << 2));
            cameraY = clampView(cameraY + (directions[TileMap.moveDir][1] << 2));
        }
        TileMap.movePlayer();
        if (fireHeld) {
            TileMap.shoot();
        }
        focusedEnemy = 255;
        focusDistSq = Integer.MAX_VALUE;
        spotterSlot = -1;
        for (int slot = 0; slot < enemyTotal; ++slot) {
            enemies[slot].updateTimers();
        }
        // A finished shot is replaced by the last live one, and its array is parked at the end for
        // reuse. The index is not advanced then, so the moved-in shot is still processed in this
        // pass; shot order is not kept.
        for (int shot = 0; shot < shotTotal;) {
            if (moveShot(shots[shot])) {
                ++shot;
            } else {
                final int[] done = shots[shot];
                shots[shot] = shots[--shotTotal];
                shots[shotTotal] = done;
            }
        }
        if (messageTimer > 0) {
            --messageTimer;
        }
        int standing = 0;
        for (int slot = 0; slot < enemyTotal; ++slot) {
            final Monster monster = enemies[slot];
            // The && chain decrements only running countdowns. When one reaches zero and the slot
            // still holds a hostage (kind 4), the bomb kills it and fails the mission.
            if (hostageTimer[slot] > 0 && --hostageTimer[slot] == 0 && monster.kind == 4) {
                killMonster(monster, "Bomb exploded");
            }
            // Rescue needs the player's top-left within 15 px across and 23 px down or up of the
            // hostage's. The hostage becomes kind 101 and its node is unlinked, cutting any patrol
            // link into it.
            if (monster.kind == 4 && Math.abs(TileMap.x - monster.x) < 16 && Math.abs(TileMap.y - monster.y) < 24) {
                monster.kind = 101;
                hostageTimer[slot] = 0;
                unlinkNode(monster.lastNode);
                showMessage("Hostage rescued", null, null);
            }
            // Kinds 1..4 are enemies and hostages still in play; 100 (dying) and 101 (gone) are
            // not counted, so winning needs every enemy dead and every hostage rescued.
            if (monster.kind >= 1 && monster.kind <= 4) {
                ++standing;
            }
        }
        if (detectionLevel > 0 && --detectionLevel == 0) {
            detected = false;
        }
        if (TileMap.health <= 0) {
            failReason = "You were killed";
        }
        // A fail reason outranks a cleared map: killing the last hostage also makes standing 0,
        // but its fail reason is checked first.
        if (failReason != null) {
            screenState = RESULT;
        } else if (standing == 0) {
            ++missionsWon;
            // Stores the skill and the new win count.
            saveProgress(true);
            screenState = RESULT;
        }
    }

    // Moves a shot in four sub-steps; false when it ends on a blocked tile or an actor.
    static final boolean moveShot(final int[] shot) {
        // Sub-step offsets use integer division: velX 10 gives 2, 5, 7, 10. Walls and boxes are
        // tested at the ground point, y plus height, not at the drawn point.
        for (int step = 1; step <= 4; ++step) {
            final int groundX = shot[0] + shot[3] * step / 4;
            final int groundY = shot[1] + shot[4] * step / 4 + shot[2];
            if (TileMap.isBlocked(groundX, groundY) || hitActor(groundX, groundY, shot[5])) {
                return false;
            }
        }
        // The position advances only after all four sub-steps pass.
        shot[0] += shot[3];
        shot[1] += shot[4];
        return true;
    }

    // Hits the first actor other than the shot's owner whose 16x24 box holds the ground point.
    static final boolean hitActor(final int groundX, final int groundY, final int owner) {
        // Enemy shots (owner not 255) test the player first: 10 damage and an 8-tick flash. Player
        // shots skip this, and no slot equals 255, so they can hit any monster.
        if (owner != 255 && inBox(groundX, groundY, TileMap.x, TileMap.y)) {
            TileMap.health -= 10;
            TileMap.flashTimer = 8;
            return true;
        }
        for (int slot = 0; slot < enemyTotal; ++slot) {
            final Monster monster = enemies[slot];
            // A shot never hits its own shooter's slot, but an enemy shot can hit another enemy or
            // a hostage. Dying and gone monsters are not targets.
            if (slot != owner && monster.kind >= 1 && monster.kind <= 4 && inBox(groundX, groundY, monster.x, monster.y)) {
                if (monster.kind == 4) {
                    killMonster(monster, "Hostage killed");
                } else if (--monster.hitsLeft > 0) {
                    // A kind 2 enemy starts with 2 hits: the first leaves 1 and sets the hurt
                    // state 4, the second kills it.
                    monster.hurtTimer = 1;
                    monster.state = 4;
                } else {
                    killMonster(monster, null);
                }
                return true;
            }
        }
        return false;
    }

    static final boolean inBox(final int pointX, final int pointY, final int boxX, final int boxY) {
        // Half-open: x from boxX to boxX + 15 and y from boxY to boxY + 23.
        return pointX >= boxX && pointX < boxX + 16 && pointY >= boxY && pointY < boxY + 24;
    }

    // A monster dies: its death frames, then it is gone; a hostage's death loses the mission.
    static final void killMonster(final Monster monster, final String reason) {
        monster.kind = 100;
        monster.animFrame = 0;
        monster.timer = -8;
        // A null reason, used for a killed enemy, leaves the mission running.
        if (reason != null) {
            failReason = reason;
            showMessage(reason, null, null);
        }
    }

    static final void addShot(final int x, final int y, final int height, final int velX, final int velY, final int owner) {
        // With 16 shots already in flight, the new one is dropped.
        if (shotTotal >= 16) {
            return;
        }
        final int[] shot = shots[shotTotal++];
        shot[0] = x;
        shot[1] = y;
        shot[2] = height;
        shot[3] = velX;
        shot[4] = velY;
        shot[5] = owner;
    }

    // A neighbour of node other than exclude, picked at random; exclude where there is none.
    static final int pickNeighbour(final int node, final int exclude) {
        // Node 1 links {0, 2} with exclude 0: count 1, pick 0, returns 2. At a dead end exclude
        // comes back, so a walker turns round; a linkless node asked with exclude equal to itself
        // returns itself.
        int count = 0;
        for (int link = 0; link < 4; ++link) {
            if (links[link][node] != 255 && links[link][node] != exclude) {
                ++count;
            }
        }
        if (count == 0) {
            return exclude;
        }
        // The second pass walks the same qualifying links in the same order and returns the
        // pick-th one, counting from 0.
        int pick = random.nextInt(count);
        for (int link = 0; link < 4; ++link) {
            if (links[link][node] != 255 && links[link][node] != exclude && pick-- == 0) {
                return links[link][node];
            }
        }
        return exclude;
    }

    // Unlinks node from all its neighbours, both ways.
    static final void unlinkNode(final int node) {
        // Each back link is cleared while next still names the neighbour. Unlinking node 7 clears
        // node 6's link 0, which pointed at 7.
        for (int link = 0; link < 4; ++link) {
            final int next = links[link][node];
            if (next != 255) {
                for (int back = 0; back < 4; ++back) {
                    if (links[back][next] == node) {
                        links[back][next] = 255;
                    }
                }
                links[link][node] = 255;
            }
        }
    }

    static final void triggerAlert() {
        // Phase 1 moves every enemy's sight range one column on in sightRangesSq: kind 1 on Normal
        // goes from 3600 to 4900.
        detected = true;
        detectionLevel = 40;
        detectionPhase = 1;
        alertState = 1;
    }

    static final void showMessage(final String first, final String second, final String third) {
        messageLines[0] = first;
        messageLines[1] = second;
        messageLines[2] = third;
        // Lasts 20 ticks; a new message replaces all three lines.
        messageTimer = 20;
    }

    static final void clampCamera() {
        // 8 and 12 are half the 16x24 actor box and 64 half the view, so the player sits in the
        // middle unless clamped.
        cameraX = clampView(TileMap.x + 8 - 64);
        cameraY = clampView(TileMap.y + 12 - 64);
    }

    static final int clampView(final int offset) {
        // 64 is the 192-pixel map less the 128-pixel view, so the view never leaves the map.
        return offset < 0 ? 0 : (offset > 64 ? 64 : offset);
    }

    /**
     * save true writes skill and wins, adding the first record when the store is empty. save false
     * loads them from record 1 and does nothing on an empty store. Wins take one byte, read back
     * unsigned, so they range 0..255.
     */
    static final void saveProgress(final boolean save) {
        try {
            final RecordStore store = RecordStore.openRecordStore("r6", true);
            final byte[] data = {(byte) skillLevel, (byte) missionsWon};
            if (store.getNumRecords() == 0) {
                if (save) {
                    store.addRecord(data, 0, 2);
                }
            } else if (save) {
                store.setRecord(1, data, 0, 2);
            } else {
                final byte[] saved = store.getRecord(1);
                skillLevel = saved[0];
                missionsWon = saved[1] & 0xFF;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The image is a strip of cellCount equal-width cells, and cell picks one by its x offset. A
     * non-zero spriteTint fills the cell's rectangle instead: each 4-bit channel is multiplied by
     * 0x11, so 0xF80 becomes 0xFF8800. transform 8192 mirrors the cell; any other value draws it
     * as is.
     */
    static final void drawCell(final Graphics g, final int sprite, final int x, final int y, final int cell, final int transform, final int cellCount) {
        final Image image = sprites[sprite];
        if (image == null) {
            return;
        }
        final int width = image.getWidth() / cellCount;
        final int height = image.getHeight();
        if (spriteTint != 0) {
            g.setColor((spriteTint >> 8 & 0xF) * 0x110000 | (spriteTint >> 4 & 0xF) * 0x1100 | (spriteTint & 0xF) * 0x11);
            g.fillRect(x, y, width, height);
        } else {
            g.drawRegion(image, cell * width, 0, width, height, transform == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The whole screen is cleared each frame. The mission view is clipped to the top-left 128x128,
     * and the two status lines sit below it from y 130.
     */
    protected final void paint(final Graphics g) {
        // Kept in a static for the draw calls below that take no Graphics argument.
        graphics = g;
        ++frameCount;
        final int lineHeight = g.getFont().getHeight();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (screenState == MENU) {
            drawLines(g, new String[] {"R6", null, (menuSelection == 0 ? "> " : "  ") + "Start",
                (menuSelection == 1 ? "> " : "  ") + "Skill: " + skillNames[skillLevel],
                (menuSelection == 2 ? "> " : "  ") + "Exit", null, "Missions won: " + missionsWon});
        } else if (screenState == PAUSED) {
            drawLines(g, new String[] {"Paused", "Any key resumes"});
        } else if (screenState == RESULT) {
            drawLines(g, new String[] {failReason == null ? "Mission complete" : "Mission failed",
                failReason == null ? "Hostages rescued" : failReason,
                "Shots fired: " + totalShots, null, "Fire: menu"});
        } else {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x8C8C70);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0x303030);
            // Tiles are 4 px on a 48x48 grid, and only those inside the view are visited. The
            // shift applies to cameraY + 128: cameraY 64 gives rows 16 through 47 after the cap.
            for (int row = cameraY >> 2; row < 48 && row <= cameraY + 128 >> 2; ++row) {
                for (int col = cameraX >> 2; col < 48 && col <= cameraX + 128 >> 2; ++col) {
                    if ((TileMap.tileFlags[row][col] & 0x1) != 0x0) {
                        g.fillRect((col << 2) - cameraX, (row << 2) - cameraY, 4, 4);
                    }
                }
            }
            // Monsters are drawn under the player, and shots over both.
            for (int slot = 0; slot < enemyTotal; ++slot) {
                enemies[slot].draw();
            }
            TileMap.drawPlayer();
            g.setColor(0xFFFF00);
            for (int shot = 0; shot < shotTotal; ++shot) {
                g.fillRect(shots[shot][0] - cameraX, shots[shot][1] - cameraY, 2, 2);
            }
            g.setColor(0xFFFFFF);
            if (messageTimer > 0) {
                drawLines(g, messageLines);
            }
            // The clip is widened so the status lines below the view are visible.
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawString("HP " + TileMap.health + "  W" + (TileMap.slot + 1) + " " + TileMap.ammo[TileMap.slot], 2, 130, Graphics.TOP | Graphics.LEFT);
            // The "!" shows while a monster spotted the player this tick or the alert is still
            // running.
            g.drawString("Shots " + totalShots + (scoutMode ? " SCOUT" : "") + (spotterSlot != -1 || detected ? " !" : ""), 2, 130 + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A null entry draws nothing but still takes its row.
     */
    static final void drawLines(final Graphics g, final String[] lines) {
        for (int line = 0; line < lines.length; ++line) {
            if (lines[line] != null) {
                g.drawString(lines[line], 4, 4 + line * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * On the pause screen any key only resumes; the key itself is not acted on.
     */
    protected final void keyPressed(final int keyCode) {
        final int action = gameAction(keyCode);
        final int direction = directionKey(keyCode, action);
        if (screenState == PAUSED) {
            screenState = PLAYING;
        } else if (screenState == PLAYING) {
            if (keyCode == KEY_NUM0) {
                scoutMode = !scoutMode;
                if (!scoutMode) {
                    clampCamera();
                }
            } else if (keyCode == KEY_POUND) {
                // # cycles the weapon slot 0, 1, 2, 3, 0.
                TileMap.slot = TileMap.slot + 1 & 0x3;
            } else if (action == FIRE) {
                // Fire only sets fireHeld; tick keeps shooting until keyReleased clears it.
                fireHeld = true;
            } else if (direction >= 0) {
                TileMap.moveDir = direction;
            }
        } else if (screenState == MENU) {
            if (action == UP || action == DOWN) {
                // Adding 2 mod 3 steps back one: UP from Start (0) goes to Exit (2), and DOWN from
                // Exit wraps to Start.
                menuSelection = (menuSelection + (action == UP ? 2 : 1)) % 3;
            } else if (menuSelection == 1 && (action == FIRE || action == RIGHT)) {
                // RIGHT or FIRE raises the skill with wrap-around, and LEFT lowers it by adding 2
                // mod 3.
                skillLevel = (skillLevel + 1) % 3;
            } else if (menuSelection == 1 && action == LEFT) {
                skillLevel = (skillLevel + 2) % 3;
            } else if (menuSelection == 0 && action == FIRE) {
                startMission();
            } else if (menuSelection == 2 && action == FIRE) {
                // run's loop ends after its current sleep.
                thread = null;
                r6Main.app.destroyApp(true);
            }
        } else if (action == FIRE) {
            // The one screen left is RESULT, where only fire returns to the menu.
            screenState = MENU;
        }
        repaint();
    }

    /**
     * A released direction stops movement only if it is the one held: press right, press down,
     * release right, and moveDir stays 4, down.
     */
    protected final void keyReleased(final int keyCode) {
        final int action = gameAction(keyCode);
        if (action == FIRE) {
            fireHeld = false;
        } else if (directionKey(keyCode, action) == TileMap.moveDir) {
            TileMap.moveDir = -1;
        }
    }

    // The d-pad gives game actions; keys 2/4/6/8/5 stand for them where the phone does not map them.
    final int gameAction(final int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
        }
        return getGameAction(keyCode);
    }

    // Keys 1/3/7/9 give the diagonals, the d-pad (or 2/4/6/8) the four straight directions.
    static final int directionKey(final int keyCode, final int action) {
        // The results index directions: key 1 gives 7 (up-left), 3 gives 1 (up-right), 9 gives 3
        // (down-right) and 7 gives 5 (down-left); anything else gives -1.
        switch (keyCode) {
            case KEY_NUM1:
                return 7;
            case KEY_NUM3:
                return 1;
            case KEY_NUM7:
                return 5;
            case KEY_NUM9:
                return 3;
        }
        switch (action) {
            case UP:
                return 0;
            case RIGHT:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 6;
        }
        return -1;
    }
}
