/*
 * Tests the player's side: movement against walls, scout-mode camera panning, firing with ammo and
 * shot delay, and TileMap's sight, blocking and flag queries. Before each test a Normal mission
 * starts, enemyTotal is set to 0 and the map is cleared, so only the walls a test marks exist.
 * placePlayer also recentres the camera, and MonsterTest reuses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {
    @Before
    public void emptyMap() {
        GameCanvas.skillLevel = 1;
        GameCanvas.startMission();
        GameCanvas.enemyTotal = 0;
        TileMap.clearTiles();
    }

    static void placePlayer(final int x, final int y, final int facing) {
        TileMap.x = x;
        TileMap.y = y;
        TileMap.facing = facing;
        GameCanvas.clampCamera();
    }

    /**
     * A free step right moves 4 px. At (44, 38) the 16-px box ends at x 59, beside the wall at 60,
     * so it stays. Moving up at (88, 98) first slides 2 px left along the wall at (100, 100), then
     * moves up 4 px.
     */
    @Test
    public void stepMovesWallStopsCornerSlides() {
        TileMap.markBlocked(60, 0, 4, 192);
        TileMap.markBlocked(0, 60, 64, 4);
        TileMap.markBlocked(100, 100, 20, 4);
        placePlayer(140, 140, 4);
        TileMap.moveDir = 2;
        GameCanvas.tick();
        assertEquals(144, TileMap.x);
        assertEquals(140, TileMap.y);

        placePlayer(44, 38, 2);
        GameCanvas.tick();
        assertEquals(44, TileMap.x);
        assertEquals(38, TileMap.y);

        placePlayer(88, 98, 0);
        TileMap.moveDir = 0;
        GameCanvas.tick();
        assertEquals(86, TileMap.x);
        assertEquals(98, TileMap.y);
        GameCanvas.tick();
        assertEquals(86, TileMap.x);
        assertEquals(94, TileMap.y);
    }

    /**
     * Diagonal moveDir 3 pans 4 px per axis each tick; after 21 ticks both offsets are held at the
     * 64 limit.
     */
    @Test
    public void scoutModePansTheCameraNotThePlayer() {
        assertEquals(0, GameCanvas.cameraX);
        GameCanvas.scoutMode = true;
        TileMap.moveDir = 3;
        GameCanvas.tick();
        assertEquals(4, GameCanvas.cameraX);
        assertEquals(4, GameCanvas.cameraY);
        assertEquals(20, TileMap.x);
        assertEquals(20, TileMap.y);
        for (int i = 0; i < 20; ++i) {
            GameCanvas.tick();
        }
        assertEquals(64, GameCanvas.cameraX);
        assertEquals(64, GameCanvas.cameraY);
    }

    /**
     * On Normal one shot leaves in the first four ticks and the second on the fifth, while the
     * first is still flying; the wall at x 100 removes both within ten ticks. With slot 2 empty,
     * fire does nothing and totalShots stays 2.
     */
    @Test
    public void fireSpendsAmmoKeepsTheDelayAndTheShotEndsOnAWall() {
        TileMap.markBlocked(100, 0, 4, 192);
        placePlayer(20, 80, 2);
        GameCanvas.fireHeld = true;
        for (int i = 0; i < 4; ++i) {
            GameCanvas.tick();
        }
        assertEquals(59, TileMap.ammo[0]);
        assertEquals(1, GameCanvas.totalShots);
        GameCanvas.tick();
        assertEquals(58, TileMap.ammo[0]);
        assertEquals(2, GameCanvas.shotTotal);

        GameCanvas.fireHeld = false;
        for (int i = 0; i < 10 && GameCanvas.shotTotal > 0; ++i) {
            assertTrue(GameCanvas.shots[0][0] < 100);
            GameCanvas.tick();
        }
        assertEquals(0, GameCanvas.shotTotal);

        TileMap.slot = 2;
        TileMap.ammo[2] = 0;
        GameCanvas.fireHeld = true;
        GameCanvas.tick();
        assertEquals(0, GameCanvas.shotTotal);
        assertEquals(2, GameCanvas.totalShots);
    }

    /**
     * The wall tiles at x 40 to 43 cut the horizontal sight line but not the one from (10, 50) to
     * (30, 90). Clearing the top 96 px reopens the line at y 50, while y 100 stays blocked.
     * Setting flags to 63 again leaves the tile marked earlier blocked.
     */
    @Test
    public void tileMapSightBlockedRectanglesAndFlags() {
        TileMap.markBlocked(40, 0, 4, 192);
        assertFalse(TileMap.hasLineOfSight(10, 50, 80, 50));
        assertTrue(TileMap.hasLineOfSight(10, 50, 30, 90));
        assertTrue(TileMap.isBlocked(41, 10));
        assertFalse(TileMap.rectBlocked(26, 10, 16, 8));
        assertTrue(TileMap.rectBlocked(28, 10, 16, 8));
        TileMap.clearBlocked(40, 0, 4, 96);
        assertFalse(TileMap.isBlocked(41, 10));
        assertTrue(TileMap.isBlocked(41, 100));
        assertTrue(TileMap.hasLineOfSight(10, 50, 80, 50));

        assertEquals(63, TileMap.tileFlag(20, 20));
        TileMap.setTileFlags(5, 0, 0, 8, 8);
        TileMap.markBlocked(0, 0, 4, 4);
        TileMap.setTileFlags(63, 0, 0, 8, 8);
        assertEquals(5, TileMap.tileFlag(-8, -6));
        assertTrue(TileMap.isBlocked(0, 0));
        assertEquals(63, TileMap.tileFlag(200, 0));
    }
}
