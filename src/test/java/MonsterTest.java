/*
 * Tests monster behaviour by driving the static game through GameCanvas.startMission and tick:
 * patrolling, spotting and shooting the player, taking hits, arming a bomb, executing a hostage,
 * and winning by killing and rescuing. missionWith starts a Normal mission on an empty map and
 * retires every unlisted monster. The tests share static state, so each starts a new mission
 * first, and player placement comes from PlayerTest.placePlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterTest {
    // The mission with only the monsters in the given slots left, on an empty map.
    static void missionWith(final int... keep) {
        GameCanvas.skillLevel = 1;
        GameCanvas.startMission();
        TileMap.clearTiles();
        for (int slot = 0; slot < GameCanvas.enemyTotal; ++slot) {
            boolean kept = false;
            for (int i = 0; i < keep.length; ++i) {
                kept |= keep[i] == slot;
            }
            if (!kept) {
                // Kind 101 is neither counted as standing nor hit by shots, so a retired monster
                // cannot affect the result.
                GameCanvas.enemies[slot].kind = 101;
            }
        }
    }

    // Moves a monster that stands at its own node, and the node with it.
    static Monster place(final int slot, final int x, final int y, final int facing) {
        final Monster monster = GameCanvas.enemies[slot];
        monster.x = (short) x;
        monster.y = (short) y;
        monster.facing = (short) facing;
        GameCanvas.nodeX[monster.lastNode] = (short) x;
        GameCanvas.nodeY[monster.lastNode] = (short) y;
        return monster;
    }

    static void ticks(final int count) {
        // Stops early once the mission leaves PLAYING, so later asserts see the end state.
        for (int i = 0; i < count && GameCanvas.screenState == GameCanvas.PLAYING; ++i) {
            GameCanvas.tick();
        }
    }

    /**
     * Node 0 to node 1 is 56 px at moveSpeed 2, 28 ticks, so after 29 the patroller waits at node
     * 1 in state 3. Node 1 waits 10 ticks, and its only neighbour besides node 0 is node 2, so it
     * then walks down.
     */
    @Test
    public void patrollerWalksToItsNodeWaitsAndGoesOn() {
        GameCanvas.startMission();
        final Monster patroller = GameCanvas.enemies[0];
        ticks(29);
        assertEquals(164, patroller.x);
        assertEquals(12, patroller.y);
        assertEquals(3, patroller.state);
        ticks(9);
        assertEquals(12, patroller.y);
        ticks(3);
        assertEquals(1, patroller.lastNode);
        assertEquals(2, patroller.nextNode);
        assertTrue(patroller.y > 12);
    }

    /**
     * Enemy and player are 40 and 30 px apart, 2500 squared, inside Normal's 4900 for kind 2, and
     * facing 5 points down-left toward the player. One hit costs the player 10 of 100 health.
     */
    @Test
    public void enemySeeingThePlayerTurnsFiresAndRaisesTheAlarm() {
        missionWith(2);
        final Monster enemy = place(2, 60, 20, 4);
        PlayerTest.placePlayer(20, 50, 0);
        GameCanvas.tick();
        assertEquals(2, GameCanvas.spotterSlot);
        assertEquals(5, enemy.facing);
        for (int i = 0; i < 30 && GameCanvas.shotTotal == 0; ++i) {
            GameCanvas.tick();
        }
        assertEquals(1, GameCanvas.shotTotal);
        assertEquals(2, GameCanvas.shots[0][5]);
        assertTrue(GameCanvas.detected);
        assertEquals(1, GameCanvas.detectionPhase);
        assertEquals(1, GameCanvas.alertState);
        ticks(5);
        assertEquals(90, TileMap.health);
        assertEquals(GameCanvas.PLAYING, GameCanvas.screenState);
    }

    /**
     * Kind 2 takes 2 hits; slots 3 and 5 stay so the mission keeps running after it dies. After
     * the hit it turns to facing 6, toward the player on its left.
     */
    @Test
    public void hitEnemyFlashesAndTurnsSecondHitKillsIt() {
        missionWith(2, 3, 5);
        final Monster enemy = place(2, 60, 20, 2);
        PlayerTest.placePlayer(20, 20, 2);
        GameCanvas.fireHeld = true;
        for (int i = 0; i < 10 && enemy.hitsLeft == 2; ++i) {
            GameCanvas.tick();
        }
        assertEquals(1, enemy.hitsLeft);
        assertEquals(4, enemy.state);
        assertTrue(enemy.hurtTimer > 0);
        GameCanvas.tick();
        assertEquals(6, enemy.facing);
        for (int i = 0; i < 10 && enemy.kind == 2; ++i) {
            GameCanvas.tick();
        }
        assertEquals(100, enemy.kind);
        assertEquals(GameCanvas.PLAYING, GameCanvas.screenState);

        // An aimed-at enemy whose centre is at the muzzle is shot straight ahead.
        final Monster close = place(3, 28, 16, 6);
        GameCanvas.fireHeld = false;
        ticks(3);
        GameCanvas.fireHeld = true;
        GameCanvas.tick();
        assertEquals(2, close.hitsLeft);
    }

    /**
     * At 10 damage per hit, 100 health needs 10 enemy hits, and 400 ticks give the kind 3 enemy
     * time for them.
     */
    @Test
    public void enoughHitsKillThePlayerAndLoseTheMission() {
        missionWith(3);
        place(3, 60, 20, 6);
        PlayerTest.placePlayer(20, 20, 2);
        ticks(400);
        assertTrue(TileMap.health <= 0);
        assertEquals(GameCanvas.RESULT, GameCanvas.screenState);
        assertEquals("You were killed", GameCanvas.failReason);
    }

    /**
     * One tick with the player near the guard arms the hostage's 108-tick bomb and cuts nodes 6
     * and 7 apart. With the player moved away, 107 more ticks leave the hostage standing, and the
     * next one detonates it.
     */
    @Test
    public void guardArmsTheBombAndItsCountdownLosesTheMission() {
        missionWith(4, 5);
        PlayerTest.placePlayer(170, 150, 6);
        GameCanvas.tick();
        assertEquals(108, GameCanvas.hostageTimer[5]);
        assertEquals(255, GameCanvas.links[0][6]);
        assertEquals(255, GameCanvas.links[0][7]);
        PlayerTest.placePlayer(20, 20, 4);
        ticks(107);
        assertEquals(4, GameCanvas.enemies[5].kind);
        ticks(1);
        assertEquals(100, GameCanvas.enemies[5].kind);
        assertEquals(GameCanvas.RESULT, GameCanvas.screenState);
        assertEquals("Bomb exploded", GameCanvas.failReason);
    }

    /**
     * Without a bomb the guard kills the hostage by shooting; totalShots stays 0, so the fatal
     * shot was not the player's.
     */
    @Test
    public void guardExecutesAnUnguardedHostage() {
        missionWith(6, 7);
        PlayerTest.placePlayer(50, 150, 6);
        ticks(50);
        assertEquals(100, GameCanvas.enemies[7].kind);
        assertEquals(0, GameCanvas.totalShots);
        assertEquals(GameCanvas.RESULT, GameCanvas.screenState);
        assertEquals("Hostage killed", GameCanvas.failReason);
    }

    /**
     * The player at (140, 150) is 10 px across and 10 px up from the hostage at (150, 160), close
     * enough to rescue it. The rescue also clears the set countdown, and with no enemy left the
     * mission is won in that tick, adding one win.
     */
    @Test
    public void killingTheEnemiesAndRescuingTheHostagesWinsTheMission() {
        missionWith(2, 5);
        final Monster enemy = place(2, 60, 20, 2);
        PlayerTest.placePlayer(20, 20, 2);
        GameCanvas.fireHeld = true;
        ticks(20);
        assertEquals(100, enemy.kind);
        GameCanvas.fireHeld = false;
        GameCanvas.hostageTimer[5] = 50;
        final int won = GameCanvas.missionsWon;
        PlayerTest.placePlayer(140, 150, 2);
        GameCanvas.tick();
        assertEquals(101, GameCanvas.enemies[5].kind);
        assertEquals(0, GameCanvas.hostageTimer[5]);
        assertEquals(255, GameCanvas.links[0][6]);
        assertEquals(GameCanvas.RESULT, GameCanvas.screenState);
        assertNull(GameCanvas.failReason);
        assertEquals(won + 1, GameCanvas.missionsWon);
    }
}
