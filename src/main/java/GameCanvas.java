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

    static int screenState = MENU;
    static int skillLevel = 1;
    static int missionsWon;
    static Graphics graphics;
    static Image[] sprites = new Image[9];
    static int cameraX;
    static int cameraY;
    static int tickCount;
    static int frameCount;
    static boolean scoutMode;
    static boolean fireHeld;
    static boolean inputLocked;
    // 12-bit 0xRGB colour; while non-zero drawCell fills the cell with it (the hit flash).
    static int spriteTint;
    // Unit steps {dx, dy}: 0 = up, then clockwise.
    static final byte[][] directions = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

    static Monster[] enemies = new Monster[0];
    static int enemyTotal;
    // Patrol graph, one entry per node: position, ticks to wait there (0 = stay),
    // slot of the hostage standing there (255 = none), four neighbours (255 = none).
    static short[] spriteX = new short[0];
    static short[] spriteY = new short[0];
    static short[] spriteOffset = new short[0];
    static short[] spriteHealth = new short[0];
    static short[][] links = new short[4][0];
    // Bomb countdown per slot (0 = none armed).
    static int[] hostageTimer = new int[0];

    // Per skill: ticks between shots, columns 0..3 the player's weapon slots, 2 + kind an enemy kind 1..3.
    static final int[][] enemyAlerts = {{3, 1, 6, 12, 10, 8}, {3, 1, 6, 9, 7, 5}, {3, 1, 6, 6, 5, 3}};
    // Per skill: the square of an enemy's sight range, column 2 + kind + detectionPhase.
    static final int[][] enemyTimes = {
        {0, 0, 0, 2500, 3600, 4900, 6400},
        {0, 0, 0, 3600, 4900, 6400, 8100},
        {0, 0, 0, 4900, 6400, 8100, 10000}
    };
    // Muzzle x and y offsets from an actor's top-left, per facing; row 0 the player, 1..3 the enemy kinds.
    static final byte[] muzzleX = {8, 14, 16, 14, 8, 2, 0, 2};
    static final byte[] muzzleY = {0, 1, 8, 14, 16, 14, 8, 1};
    static final byte[][] spriteFrames = {muzzleX, muzzleX, muzzleX, muzzleX};
    static final byte[][] spriteOffsets = {muzzleY, muzzleY, muzzleY, muzzleY};
    static final byte[] startAmmo = {60, 120, 20, 30};

    static boolean detected;
    static int detectionLevel;
    static int detectionPhase;
    static int alertState;
    // Auto-aim, written by Monster.aimAtPlayer and read by TileMap.shoot.
    static int focusedEnemy = 255;
    static short hostageCount;
    static short guardCount;
    static int timeLeft;
    static int alertLevel;
    static int scoreTimer;
    // Scratch direction during play; the menu cursor outside it.
    static short menuSelection;
    static int targetIndex = -1;
    static int menuStartTick;
    static int totalShots;

    // Shots in flight: x, y (the muzzle), height above the ground point, velX, velY, owner slot (255 = player).
    static final int[][] shots = new int[16][6];
    static int shotTotal;
    static final String[] messageLines = new String[3];
    static int messageTimer;
    static Random random = new Random(r6Main.seed);

    // Walls as x, y, width, height: the border and two crossing walls with doorways make four rooms.
    static final short[] wallRects = {
        0, 0, 192, 4, 0, 188, 192, 4, 0, 4, 4, 184, 188, 4, 4, 184,
        92, 4, 4, 36, 92, 64, 4, 72, 92, 160, 4, 28,
        4, 92, 36, 4, 64, 92, 72, 4, 160, 92, 28, 4,
        48, 52, 16, 12, 120, 136, 12, 12
    };

    private Thread thread;

    GameCanvas() {
        setFullScreenMode(true);
        for (int sprite = 1; sprite <= 8; ++sprite) {
            try {
                sprites[sprite] = Image.createImage("/" + sprite + ".png");
            } catch (IOException e) {
            }
        }
    }

    final void refreshDisplay() {
        Display.getDisplay(r6Main.app).setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    final void requestRepaint() {
        if (screenState == PLAYING) {
            screenState = PAUSED;
        }
        repaint();
    }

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

    static final void startMission() {
        TileMap.clearTiles();
        for (int wall = 0; wall < wallRects.length; wall += 4) {
            TileMap.markBlocked(wallRects[wall], wallRects[wall + 1], wallRects[wall + 2], wallRects[wall + 3]);
        }
        TileMap.x = 20;
        TileMap.y = 20;
        TileMap.facing = 4;
        TileMap.moveDir = -1;
        TileMap.stepCount = 0;
        TileMap.flashTimer = 0;
        TileMap.flashLimit = 100;
        for (int slot = 0; slot < 4; ++slot) {
            TileMap.ammo[slot] = startAmmo[slot];
        }
        TileMap.slot = 0;
        shotTotal = 0;
        messageTimer = 0;
        totalShots = 0;
        menuStartTick = tickCount;
        focusedEnemy = 255;
        targetIndex = -1;
        scoutMode = false;
        fireHeld = false;
        clampCamera();
        screenState = PLAYING;
    }

    static final void tick() {
        ++tickCount;
        if (scoutMode && TileMap.moveDir >= 0) {
            cameraX = clampView(cameraX + (directions[TileMap.moveDir][0] << 2));
            cameraY = clampView(cameraY + (directions[TileMap.moveDir][1] << 2));
        }
        TileMap.movePlayer();
        if (fireHeld) {
            TileMap.shoot();
        }
        focusedEnemy = 255;
        timeLeft = Integer.MAX_VALUE;
        targetIndex = -1;
        for (int slot = 0; slot < enemyTotal; ++slot) {
            enemies[slot].updateTimers();
        }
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
    }

    // Moves a shot in four sub-steps; false when it ends on a blocked tile.
    static final boolean moveShot(final int[] shot) {
        for (int step = 1; step <= 4; ++step) {
            final int groundX = shot[0] + shot[3] * step / 4;
            final int groundY = shot[1] + shot[4] * step / 4 + shot[2];
            if (TileMap.isBlocked(groundX, groundY)) {
                return false;
            }
        }
        shot[0] += shot[3];
        shot[1] += shot[4];
        return true;
    }

    static final void drawSpriteCell(final int x, final int y, final int height, final int velX, final int velY, final int owner) {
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

    static final int findCell(final int node, final int exclude) {
        return exclude;
    }

    static final void removeCover(final int node) {
    }

    static final void triggerAlert() {
    }

    static final void showMessage(final String first, final String second, final String third) {
        messageLines[0] = first;
        messageLines[1] = second;
        messageLines[2] = third;
        messageTimer = 20;
    }

    static final void clampCamera() {
        cameraX = clampView(TileMap.x + 8 - 64);
        cameraY = clampView(TileMap.y + 12 - 64);
    }

    static final int clampView(final int offset) {
        return offset < 0 ? 0 : (offset > 64 ? 64 : offset);
    }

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

    protected final void paint(final Graphics g) {
        graphics = g;
        ++frameCount;
        final int lineHeight = g.getFont().getHeight();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (screenState == MENU) {
            final String[] items = {"Start", "Skill: " + skillNames[skillLevel], "Exit"};
            g.drawString("R6", 4, 4, Graphics.TOP | Graphics.LEFT);
            for (int item = 0; item < 3; ++item) {
                g.drawString((item == menuSelection ? "> " : "  ") + items[item], 4, 4 + (item + 2) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == PAUSED) {
            g.drawString("Paused", 4, 4, Graphics.TOP | Graphics.LEFT);
            g.drawString("Any key resumes", 4, 4 + lineHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x8C8C70);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0x303030);
            for (int row = cameraY >> 2; row < 48 && row <= cameraY + 128 >> 2; ++row) {
                for (int col = cameraX >> 2; col < 48 && col <= cameraX + 128 >> 2; ++col) {
                    if ((TileMap.tileFlags[row][col] & 0x1) != 0x0) {
                        g.fillRect((col << 2) - cameraX, (row << 2) - cameraY, 4, 4);
                    }
                }
            }
            for (int slot = 0; slot < enemyTotal; ++slot) {
                enemies[slot].draw();
            }
            TileMap.drawMuzzle();
            g.setColor(0xFFFF00);
            for (int shot = 0; shot < shotTotal; ++shot) {
                g.fillRect(shots[shot][0] - cameraX, shots[shot][1] - cameraY, 2, 2);
            }
            g.setColor(0xFFFFFF);
            for (int line = 0; line < 3 && messageTimer > 0; ++line) {
                if (messageLines[line] != null) {
                    g.drawString(messageLines[line], 2, 2 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawString("HP " + TileMap.flashLimit + "  W" + (TileMap.slot + 1) + " " + TileMap.ammo[TileMap.slot], 2, 130, Graphics.TOP | Graphics.LEFT);
            g.drawString("Shots " + totalShots + (scoutMode ? " SCOUT" : "") + (targetIndex != -1 || detected ? " !" : ""), 2, 130 + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(final int keyCode) {
        final int action = gameAction(keyCode);
        if (screenState == PAUSED) {
            screenState = PLAYING;
        } else if (screenState == PLAYING) {
            if (keyCode == KEY_NUM0) {
                scoutMode = !scoutMode;
                if (!scoutMode) {
                    clampCamera();
                }
            } else if (keyCode == KEY_POUND) {
                TileMap.slot = TileMap.slot + 1 & 0x3;
            } else if (action == FIRE) {
                fireHeld = true;
            } else if (directionKey(keyCode, action) >= 0) {
                TileMap.moveDir = directionKey(keyCode, action);
            }
        } else if (screenState == MENU) {
            if (action == UP || action == DOWN) {
                menuSelection = (short) ((menuSelection + (action == UP ? 2 : 1)) % 3);
            } else if (menuSelection == 1 && (action == FIRE || action == RIGHT)) {
                skillLevel = (skillLevel + 1) % 3;
            } else if (menuSelection == 1 && action == LEFT) {
                skillLevel = (skillLevel + 2) % 3;
            } else if (menuSelection == 0 && action == FIRE) {
                startMission();
            } else if (menuSelection == 2 && action == FIRE) {
                thread = null;
                r6Main.app.destroyApp(true);
            }
        } else if (action == FIRE) {
            screenState = MENU;
            menuSelection = 0;
        }
        repaint();
    }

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
