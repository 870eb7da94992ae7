/*
 * Tests drive GameScreen the way a running device would: one shared screen is booted once, keys
 * are pressed and released around paint calls, and each paint advances play by one frame. Helpers
 * load a mode's stage through the loading screen, put the hero on objects, kill enemies, and die
 * and retry. The tests then check states, counters and positions. GameScreen and GameObject keep
 * their state in statics, so each stage test begins with load, which resets progress and clears
 * the objects before building the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The play as GameScreen runs it: generated levels, the emulator's key codes, paint frames. */
@RunWith(InEmulator.class)
public class GameObjectTest {
    /**
     * Static because JUnit makes a new instance for each test method; the boot below must run only
     * once across all of them.
     */
    private static GameScreen screen;
    /**
     * The off-screen 240x320 target every frame paints into; the shake test reads its pixels back.
     */
    private static Image image;

    // Boots once: state 0's first frame, then what the logo screen loads (its images are found only
    // from a running MIDlet).
    @Before
    public void boot() throws Exception {
        // Later tests inherit whatever state the previous test left, so each one sets up the state
        // it depends on.
        if (screen == null) {
            image = Image.createImage(240, 320);
            screen = new GameScreen(null);
            frame();
            Private.call("loadSinTable");
            Private.call("loadStringTable", 1);
            Private.call("loadStringTable", 0);
            // What the title's loadSplash gives the dialogs opened in play to draw the scene into.
            GameScreen.backBuffer = Image.createImage(240, 320).getGraphics();
        }
    }

    /**
     * Play advances only here: movement, animations, timers and state changes each move on by one
     * step per call.
     */
    private static void frame() {
        screen.paint(image.getGraphics());
    }

    // A key pressed for one frame and released, as the emulator sends it (-5 select, -6 left soft).
    private static void tap(int key) {
        // The key is down for one frame and up for the next, so it is up again before the next tap
        // presses it.
        screen.keyPressed(key);
        frame();
        screen.keyReleased(key);
        frame();
    }

    // A new game's stage of the given mode, through the loading screen and its "press 5", and its
    // opening dialog skipped by the right soft key.
    private static void load(int mode) {
        // The stage is built fresh from the mode's data, whatever the previous test left behind.
        GameScreen.resetProgress();
        GameScreen.clearObjects();
        GameScreen.gameMode = mode;
        GameScreen.setState(9);
        while (GameScreen.state == 9) {
            tap(-5);
        }
        if (GameScreen.state == 21) {
            tap(-7);
        }
        assertEquals(8, GameScreen.state);
    }

    // The hero stands on the object and presses select.
    private static void select(GameObject o) {
        // Any object's (x, y) is within width / 2 and height / 2 of itself, so updateHero finds
        // the hero standing on it, provided its 0x80 flag is clear.
        GameScreen.hero.setPosition(o.x, o.y);
        tap(-5);
    }

    // Opens the stage's choice and gives answer 0 or 1 (down moves the choice's cursor).
    private static void answer(int a) {
        // updateHero opens state 40 from a choice object only while its flags & 0xb0 is 0. With
        // two answers, a single down tap reaches the other one.
        select(find(16));
        assertEquals(40, GameScreen.state);
        if (GameScreen.choice != a) {
            tap(-2);
        }
        tap(-5);
        assertEquals(8, GameScreen.state);
    }

    // The hero stands on the goal and plays the win pose until the stage ends.
    private static void win() {
        // When the goal's end condition is below 2, the first frame on it calls checkStageEnd. The
        // loop then waits out the win pose, up to 100 frames.
        GameScreen.hero.setPosition(find(3).x, find(3).y);
        for (int i = 0; i < 100 && GameScreen.state == 8; i++) {
            frame();
        }
    }

    // The first object of the type; for type 1, the first enemy (type 1 or 2) still standing.
    private static GameObject find(int type) {
        // Type 1 also matches type 2 and skips enemies at 0 HP, because updateEnemy keeps a dying
        // enemy in the list until its die animation ends.
        for (int i = 0; i < GameScreen.objectCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o != null && (type == 1 ? (o.type == 1 || o.type == 2) && o.hp > 0 : o.type == type)) {
                return o;
            }
        }
        return null;
    }

    // The hero's HP runs out, "mission failed" shows, and the left soft key retries the stage.
    private static void dieAndRetry() {
        // With HP at 0, updateHero plays the die animation and moves to state 13 once it is done.
        GameScreen.currentHp = 0;
        for (int i = 0; i < 100 && GameScreen.state == 8; i++) {
            frame();
        }
        assertEquals(13, GameScreen.state);
        tap(-6);
        assertEquals(8, GameScreen.state);
    }

    // Puts the hero beside the enemy, facing it, and attacks until it is down.
    private static void kill(GameObject enemy) {
        // Twenty pixels left of the enemy and facing right, the hero's attack span x..x+40 covers
        // the enemy's x, and the equal y is within the depth of 12. The hero is repositioned on
        // every try because the enemy walks. Taps made while the attack or hurt animation runs are
        // ignored, so up to 20 tries are allowed.
        GameObject hero = GameScreen.hero;
        for (int i = 0; i < 20 && enemy.hp > 0; i++) {
            hero.setPosition(enemy.x - 20, enemy.y);
            hero.facingLeft = false;
            tap(-5);
        }
        assertEquals(0, enemy.hp);
    }

    @Test
    public void theHeroWalksUntilASolidTile() {
        load(3);
        GameObject hero = GameScreen.hero;
        int y0 = hero.y;
        // Down moves 2 pixels a frame, and step refuses any move whose new (x, y) lies in tile 20.
        // The last assertion repeats that exact check for the next step down.
        screen.keyPressed(-2);
        for (int i = 0; i < 80; i++) {
            frame();
        }
        int y = hero.y;
        frame();
        screen.keyReleased(-2);
        assertTrue(y > y0);
        assertEquals(y, hero.y);
        assertEquals(20, GameScreen.tileAt(hero.x / 20, (hero.y + 2) / 20));
    }

    // A stage script's shake (command 104) moves the view 3 pixels above the map for a frame: the
    // map is still drawn, down to its bottom row at the foot of the screen.
    @Test
    public void aShakeAtTheTopOfTheMapStillDrawsItsBottomRow() {
        // Thirty frames let the stage settle before the ground colour at (5, 310) is sampled.
        load(1);
        for (int i = 0; i < 30; i++) {
            frame();
        }
        int[] ground = new int[1];
        image.getRGB(ground, 0, 1, 5, 310, 1, 1);
        GameScreen.shake(3);
        frame();
        assertEquals(-3, GameScreen.camY);
        Graphics g = image.getGraphics();
        // Any pixel the next frame leaves undrawn would read back as magenta, so equality with the
        // ground colour shows the bottom rows were painted.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 320);
        frame();
        int[] px = new int[1];
        image.getRGB(px, 0, 1, 5, 305, 1, 1);
        assertEquals(ground[0], px[0]);
    }

    @Test
    public void anAttackKillsAnEnemyForAKillExperienceGoldAndAPotion() {
        load(3);
        GameObject enemy = find(1);
        kill(enemy);
        assertEquals(1, GameScreen.killCount);
        // For a type 1 enemy this is 100 / 5 = 20; for type 2 it is 250 / 5 = 50.
        assertEquals(enemy.maxHp / 5, GameScreen.playerExp);
        assertTrue(GameScreen.bankGold >= 510 && GameScreen.bankGold <= 599);
        assertEquals(1, GameScreen.potionCount);
        // Five frames let the die animation finish so that updateEnemy removes the enemy; find
        // then returns another enemy or null.
        frame();
        frame();
        frame();
        frame();
        frame();
        assertTrue(find(1) != enemy);
    }

    @Test
    public void enoughExperienceLevelsUpThroughTick() {
        load(3);
        // Any kill adds at least 100 / 5 = 20, so experience reaches the amount needed and hurt
        // calls levelUp.
        GameScreen.playerExp = GameScreen.playerExpNeeded - 1;
        kill(find(1));
        assertEquals(2, GameScreen.playerLevel);
        assertEquals(0, GameScreen.playerExp);
        assertEquals(GameScreen.playerExpTable[2], GameScreen.playerExpNeeded);
        assertEquals(GameScreen.playerMaxHp, GameScreen.currentHp);
    }

    @Test
    public void reachingTheGoalEndsInTheClearState() {
        load(2);
        GameObject goal = find(3);
        // The hero starts width / 2 + 8 left of the goal. Holding right moves 4 a frame: after two
        // frames the distance is width / 2, and the third frame's check finds the hero on the
        // goal.
        GameScreen.hero.setPosition(goal.x - goal.width / 2 - 8, goal.y);
        screen.keyPressed(-4);
        for (int i = 0; i < 20 && GameScreen.state == 8; i++) {
            frame();
        }
        screen.keyReleased(-4);
        assertEquals(15, GameScreen.state);
    }

    @Test
    public void deathEndsInState13AndRetryReloads() {
        load(3);
        GameObject hero = GameScreen.hero;
        GameObject enemy = find(1);
        // Each enemy hit removes max(1, 30 - defense / 5), at least 1, so a single hit ends the
        // hero.
        GameScreen.currentHp = 1;
        hero.setPosition(enemy.x - 20, enemy.y);
        for (int i = 0; i < 100 && GameScreen.state == 8; i++) {
            frame();
        }
        assertEquals(13, GameScreen.state);
        tap(-6);
        assertEquals(8, GameScreen.state);
        assertNotSame(hero, GameScreen.hero);
        assertEquals(GameScreen.playerMaxHp, GameScreen.currentHp);
    }

    // Mode 3's goal is to defeat every enemy. One defeated before the death stays gone in the
    // retry, and defeating the others still wins.
    @Test
    public void aRetryLeavesTheDefeatedEnemyGoneAndTheStageWinnable() {
        load(3);
        GameObject defeated = find(1);
        kill(defeated);
        // The test waits until updateEnemy has removed the defeated enemy before dying.
        for (int i = 0; i < 50 && Arrays.asList(GameScreen.objects).contains(defeated); i++) {
            frame();
        }
        dieAndRetry();
        for (int i = 0; i < GameScreen.objectCount; i++) {
            assertTrue(GameScreen.objects[i] == null || GameScreen.objects[i].saveSlot != defeated.saveSlot);
        }
        while (find(1) != null) {
            // HP is refilled before each kill so that enemy hits cannot end the stage first.
            GameScreen.currentHp = GameScreen.playerMaxHp;
            kill(find(1));
        }
        for (int i = 0; i < 100 && GameScreen.state == 8; i++) {
            frame();
        }
        assertEquals(15, GameScreen.state);
    }

    @Test
    public void theTownOpensTheArenaWhoseWaveEndsInTheNextWavePrompt() throws Exception {
        load(0);
        // The town's /word.png is found only from a running MIDlet.
        Private.field("bgImage").set(null, Image.createImage(240, 320));
        tap(-1);
        tap(-5);
        assertEquals(43, GameScreen.state);
        while (GameScreen.state != 8) {
            tap(-5);
        }
        assertEquals(9, GameScreen.gameMode);
        // updateArena brings in at most 4 enemies at a time, spawnInterval frames apart. hurt
        // counts each kill in progress and opens state 43 once progress reaches the wave's target.
        for (int i = 0; i < 300 && GameScreen.state == 8; i++) {
            GameObject enemy = find(1);
            if (enemy != null) {
                kill(enemy);
            }
            frame();
        }
        assertEquals(43, GameScreen.state);
        assertEquals(Tickable.STAGE_TARGETS[0], GameObject.progress);
        tap(-6);
        assertEquals(8, GameScreen.state);
        assertEquals(1, GameObject.stageIndex);
    }

    @Test
    public void keys1005OnTheMainMenuOpenTheLevelListWhoseEntryStartsItsMode() throws Exception {
        GameScreen.setState(2);
        Private.field("splashImage").set(null, Image.createImage(240, 320));
        frame();
        // The characters serve directly as key codes here.
        for (char key : "1005".toCharArray()) {
            tap(key);
        }
        assertEquals(2, Private.field("menuPage").getInt(null));
        tap(-2);
        tap(-5);
        assertEquals(9, GameScreen.state);
        assertEquals(1, GameScreen.gameMode);
        while (GameScreen.state == 9) {
            tap(-5);
        }
        assertEquals(8, GameScreen.state);
        assertTrue(GameScreen.hero != null && GameScreen.currentHp > 0);
    }

    @Test
    public void cancellingTheMissionBoardsSecondConfirmationKeepsThePickedMission() throws Exception {
        load(0);
        Private.field("bgImage").set(null, Image.createImage(240, 320));
        tap(-2);
        tap(-5);
        assertEquals(37, GameScreen.state);
        tap(-2);
        tap(-2);
        tap(-2);
        tap(-5);
        tap(-5);
        tap(-7);
        frame();
        assertEquals(3, GameScreen.menuCursor);
        tap(-5);
        tap(-6);
        frame();
        assertEquals(5, GameScreen.gameMode);
    }

    @Test
    public void aRetriedArenaWaveCountsItsKillsAgain() {
        load(9);
        // hurt counts arena kills in progress; the retry must start the wave from 0.
        kill(find(1));
        assertEquals(1, GameObject.progress);
        dieAndRetry();
        assertEquals(0, GameObject.progress);
    }

    @Test
    public void theSkillTreeOpensOnScreenAndScrollsToItsRightSide() throws Exception {
        load(2);
        // Select here opens the skill tree, state 34, and the test scrolls it.
        GameScreen.hero.setPosition(160, 270);
        tap(-5);
        assertEquals(34, GameScreen.state);
        Field skillScrollX = Private.field("skillScrollX");
        assertEquals(0, skillScrollX.getInt(null));
        for (int i = 0; i < 14; i++) {
            tap(-4);
        }
        frame();
        int x = GameScreen.hero0SkillTree[14][1] - skillScrollX.getInt(null);
        assertTrue(skillScrollX.getInt(null) > 0);
        // Entry 14 lies past the 240-pixel screen width unscrolled; the scroll has to bring all
        // five pixels of it on screen.
        assertTrue(GameScreen.hero0SkillTree[14][1] + 5 > 240 && x >= 0 && x + 5 <= 240);
        tap(-2);
        assertEquals(17, GameScreen.skillCursor);
        assertEquals(GameScreen.hero0SkillTree[14][1], GameScreen.hero0SkillTree[17][1]);
        assertTrue(GameScreen.hero0SkillTree[17][2] > GameScreen.hero0SkillTree[14][2]);
    }

    @Test
    public void theSpecialNeedsItsLearnedSkillAndPlaysTheCutIn() {
        load(3);
        // These meet every condition updateHero checks except the learned skill, which is toggled
        // between the two taps.
        GameScreen.specialCharge = 60;
        GameScreen.energy[0] = 90;
        GameScreen.hero0SpecialLearned = false;
        tap('0');
        assertEquals(8, GameScreen.state);
        GameScreen.hero0SpecialLearned = true;
        tap('0');
        assertEquals(44, GameScreen.state);
        // The special takes 90 energy, so 90 drops to 0.
        assertTrue(GameScreen.energy[0] < 90);
        for (int i = 0; i < 100 && GameScreen.state == 44; i++) {
            frame();
        }
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void theTalkBoxOfMode15ShowsItsTextThenItsScriptMovesTheCameraAndAnEnemy() {
        load(15);
        GameObject enemy = GameScreen.findObjectById(12);
        // Select sets the talk object's 0x80 flag, which keeps it from being opened again, and
        // sets the object's link as the pending track that starts when the dialog ends.
        select(find(5));
        assertEquals(21, GameScreen.state);
        assertEquals(2, GameScreen.textLineCount);
        tap(-6);
        tap(-6);
        int farthest = 0;
        for (int i = 0; i < 100 && GameScreen.isAnyTrackActive(); i++) {
            farthest = Math.max(farthest, GameScreen.camX);
            frame();
        }
        assertEquals(8, GameScreen.state);
        assertFalse(GameScreen.isAnyTrackActive());
        assertEquals(240, farthest);
        assertEquals(300, enemy.x);
        assertEquals(0x80, find(5).flags & 0x80);
    }

    @Test
    public void theFirstAnswerLeadsToMode8WhoseTalkBoxEndsInTheStaffRollAndTheTitle() {
        load(16);
        // Answer 0 sets no second-answer flag, so after the end dialog the game follows
        // NEXT_MODE[16], which is 8.
        answer(0);
        win();
        assertEquals(21, GameScreen.state);
        tap(-7);
        for (int i = 0; i < 200 && GameScreen.state != 8; i++) {
            tap(-5);
        }
        assertEquals(8, GameScreen.gameMode);
        select(find(5));
        tap(-7);
        assertEquals(52, GameScreen.state);
        tap(-6);
        assertEquals(53, GameScreen.state);
        tap(-6);
        tap(-6);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void theSecondAnswerEndsMode16InTheWaveFadeAndTheTitle() {
        load(16);
        // Answer 1 makes choiceAnswer 101, so the end dialog closes into state 24 instead of the
        // next mode.
        answer(1);
        win();
        assertEquals(21, GameScreen.state);
        tap(-7);
        assertEquals(24, GameScreen.state);
        for (int i = 0; i < 100 && GameScreen.state == 24; i++) {
            frame();
        }
        frame();
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void playDoesNotRestartTheRunningAnimation() {
        GameObject o = new GameObject();
        o.sprite = SpriteTest.sheet();
        GameObject.graphics = image.getGraphics();
        // draw shows frame 0 and then advances to 1; the second play(0) keeps the running action
        // and does not reset the frame. The isActionDone check holds only while the sheet's
        // animation 0 has more than one frame.
        o.play(0);
        o.draw();
        o.play(0);
        assertEquals(1, o.frame);
        assertFalse(o.isActionDone());
    }
}
