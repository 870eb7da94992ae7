import javax.microedition.lcdui.Graphics;

/**
 * An object of the game world or of a menu screen: the hero, enemies, trigger objects and the
 * animated UI pieces GameScreen places itself.
 *
 * A level record is {type, id, x, y, kind, link, width, height, status, data}. Types: 0 hero,
 * 1 enemy, 2 stronger enemy, 3 goal (kind = end condition, data = time limit in seconds; the hero
 * standing on it reaches it), 4 trigger (data = the state select opens while the hero stands on
 * it), 5 talk (select opens the dialog of lines status..data in text mode kind, once; a kind-2
 * dialog then starts track link), 16 and 20 the two objects of the choice (state 40). "Standing
 * on" an object means the hero's feet are within width / 2 and height / 2 of its (x, y).
 */
final class GameObject {
    static Graphics graphics;
    // The active hero (0..2): picks per-hero animations and stats.
    static int heroIndex;
    // Arena (mode 9) waves: kills in this wave, kills the wave needs, and the frames left to the
    // next new enemy (spawnInterval frames apart).
    static int stageIndex;
    static int progress;
    static int target;
    static boolean completed;
    static int spawnTimer;
    static int spawnInterval;
    static GameObject pending;
    static GameObject lastSpawned;
    static GameObject cameraTarget;
    static GameObject specialTarget;
    static GameObject trackedObject;
    static boolean cheatMode;
    static boolean centerCamera;
    static int debugLevel;
    static int debugNumber;
    // Enemy HP by type.
    static int[] defaultMaxHp = {100, 100, 250, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    static int[] rewards = new int[4];
    static boolean bonusActive;
    static long bonusStart;
    static int savedValue;
    static int[] counters = new int[8];
    static boolean frameFlag;
    static boolean active;
    // The "/2" sprite of each object type, -1 for none.
    static int[] spriteIndexByType = {0, 1, 2, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, 10};

    // Arrows or 2/4/6/8, select or 5, the 1 and 0 keys.
    private static final int LEFT = 4112, RIGHT = 8256, UP = 16388, DOWN = 33024, FIRE = 65568, KEY1 = 2, KEY0 = 1;
    private static final int GOAL = 3, TRIGGER = 4, TALK = 5;
    // Each hero's idle and win animations; walk, attack, hurt and die follow the idle one. Enemies
    // use the same order from 0.
    private static final int[] IDLE = {0, 28, 53};
    private static final int[] WIN = {26, 51, 75};
    private static final int WALK = 1, ATTACK = 2, HURT = 3, DIE = 4;

    int type;
    int id;
    int x;
    int y;
    Sprite sprite;
    int action = -1;
    int frame;
    int flags;
    int status;
    int state;
    int subState;
    int cooldown;
    int saveSlot = -98;
    boolean enabled = true;
    int hp;
    int maxHp;
    int kind;
    int link = -1;
    int width;
    int height;
    int data;
    int[] box = new int[4];
    int[] bounds;
    int[] viewOffset;
    int cameraMode;
    boolean facingLeft;
    boolean lookingUp;
    boolean lookingDown;
    int speedX;
    int speedY;
    int anchorX;
    int[] popupValues = new int[5];
    int[] popupFrames = new int[5];
    GameObject attachment;
    GameObject overlay;
    GameObject underlay;
    private int originX;
    private int originY;
    private boolean originSet;

    GameObject() {
    }

    // Enemies add to the stage's kill target and a goal sets the stage's end condition and timer,
    // so loading a level sets its goal.
    GameObject(short[] props) {
        type = props[0];
        id = props[1];
        x = props[2];
        y = props[3];
        kind = props[4];
        link = props[5];
        width = props[6];
        height = props[7];
        status = props[8];
        data = props[9];
        if (type < spriteIndexByType.length && spriteIndexByType[type] >= 0) {
            sprite = GameScreen.getSprite(spriteIndexByType[type]);
        }
        if (type == 1 || type == 2) {
            hp = maxHp = defaultMaxHp[type];
            GameScreen.killTarget++;
        } else if (type == GOAL) {
            // Only a goal the hero reaches is shown.
            enabled = kind < 2;
            GameScreen.endCondition = kind;
            if (data > 0) {
                GameScreen.timeLimitMs = GameScreen.timeLeftMs = data * 1000;
            }
        }
        play(0);
        refresh();
    }

    static void reset() {
        progress = 0;
        completed = false;
        lastSpawned = null;
        cameraTarget = null;
        specialTarget = null;
        trackedObject = null;
        GameScreen.endCondition = 0;
        GameScreen.killCount = 0;
        GameScreen.killTarget = 0;
        GameScreen.timeLimitMs = -1;
        GameScreen.timeLeftMs = -1;
        GameScreen.pendingTrack = -1;
        GameScreen.choiceAnswer = 0;
        GameScreen.choseSecondAnswer = false;
    }

    static boolean isScreenBlank() {
        return false;
    }

    void play(int anim) {
        if (anim != action) {
            action = anim;
            frame = 0;
        }
    }

    private void restart(int anim) {
        play(anim);
        frame = 0;
    }

    private int length() {
        return sprite == null || action < 0 || action >= sprite.frameCounts.length ? 0 : sprite.frameCounts[action] & 0xff;
    }

    boolean isActionDone() {
        return frame >= length();
    }

    void setOffset(int ox, int oy) {
        originX = ox;
        originY = oy;
        originSet = true;
    }

    // Draws the current frame (the last one once the animation is done), then advances.
    void draw() {
        int n = length();
        if (n == 0) {
            return;
        }
        sprite.drawAnimation(graphics, action, frame < n ? frame : n - 1, x - (originSet ? originX : GameScreen.camX),
                y - (originSet ? originY : GameScreen.camY), facingLeft ? 1 : 0, 0, 0);
        if (frame < n) {
            frame++;
        }
    }

    void update() {
        if (this == GameScreen.hero) {
            updateHero();
        } else if (type == 1 || type == 2) {
            updateEnemy();
        }
        if (overlay != null && overlay.isActionDone()) {
            overlay = null;
        }
    }

    private void updateHero() {
        int idle = IDLE[heroIndex];
        if (action == WIN[heroIndex]) {
            if (isActionDone()) {
                int gm = GameScreen.gameMode;
                if (gm > 1 && gm < 8) {
                    GameScreen.completed[gm - 2] = 1;
                }
                // The choice's second answer (101) ends the end dialog in the wave fade.
                GameScreen.choseSecondAnswer = GameScreen.choiceAnswer == 101;
                // The scripts' stage-end command: the mode's end dialog, else stage clear.
                GameScreen.runSpriteCommand(3, 0, -1, 2);
            }
            return;
        }
        if (GameScreen.currentHp <= 0) {
            play(idle + DIE);
            if (isActionDone()) {
                GameScreen.setState(13);
            }
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (GameScreen.gameMode == 9) {
            updateArena();
        }
        if ((action == idle + ATTACK || action == idle + HURT) && !isActionDone()) {
            return;
        }
        GameObject on = null;
        for (int i = 0; i < GameScreen.objectCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o != null && o.type > 2 && (o.flags & 0x80) == 0 && Math.abs(o.x - x) <= o.width / 2
                    && Math.abs(o.y - y) <= o.height / 2) {
                on = o;
            }
        }
        if (on != null && on.type == GOAL && GameScreen.endCondition < 2) {
            GameScreen.checkStageEnd(true);
            return;
        }
        if (GameScreen.isJustPressed(KEY1)) {
            int slot = GameScreen.quickFlatHealItem != 6 ? GameScreen.quickFlatHealItem : GameScreen.quickPercentHealItem;
            if (slot != 6) {
                GameScreen.useItem(slot);
            }
        }
        if (GameScreen.isJustPressed(KEY0) && GameScreen.specialCharge == 60 && GameScreen.energy[heroIndex] >= 90
                && (heroIndex == 0 ? GameScreen.hero0SpecialLearned : heroIndex == 1 ? GameScreen.hero1SpecialLearned : GameScreen.hero2SpecialLearned)) {
            // The special: hits every enemy on screen and shows the hero's cut-in.
            GameScreen.energy[heroIndex] -= 90;
            hitEnemies(GameScreen.viewRect[0], GameScreen.viewRect[2], 320, GameScreen.attackPower[heroIndex] * 3);
            GameScreen.specialCutIn = new GameObject();
            GameScreen.specialCutIn.sprite = sprite;
            GameScreen.specialCutIn.x = 120;
            GameScreen.specialCutIn.y = 180;
            GameScreen.specialCutIn.play(idle + ATTACK);
            GameScreen.setState(44);
            return;
        }
        if (GameScreen.isJustPressed(FIRE)) {
            if (on != null && on.type == TRIGGER) {
                open(on.data);
            } else if (on != null && on.type == TALK) {
                on.flags |= 0x80;
                GameScreen.pendingTrack = on.link;
                GameScreen.layoutText(on.kind, 1, on.status, on.data);
                GameScreen.setState(21);
            } else if (on != null && (on.type == 16 || on.type == 20) && (on.flags & 0xb0) == 0) {
                open(40);
            } else {
                restart(idle + ATTACK);
                hitEnemies(facingLeft ? x - 40 : x, facingLeft ? x : x + 40, 12, GameScreen.attackPower[heroIndex]);
            }
            return;
        }
        int dx = (GameScreen.isHeld(RIGHT) ? 4 : 0) - (GameScreen.isHeld(LEFT) ? 4 : 0);
        int dy = (GameScreen.isHeld(DOWN) ? 2 : 0) - (GameScreen.isHeld(UP) ? 2 : 0);
        walk(dx, dy, idle);
        lookingUp = speedY < 0;
        lookingDown = speedY > 0;
    }

    // Opens a screen from play. The character menu the training and skill screens return to
    // needs its animated object, which only the menu key creates otherwise.
    private void open(int screen) {
        if (GameScreen.menuObject == null) {
            GameScreen.menuObject = new GameObject();
            GameScreen.menuObject.sprite = GameScreen.uiObject.sprite;
            GameScreen.menuObject.x = 120;
            GameScreen.menuObject.y = 160;
        }
        GameScreen.menuCursor = heroIndex;
        GameScreen.setState(screen);
    }

    // New enemies come in at a view edge, at most 4 at a time, until the wave has its kills.
    private void updateArena() {
        GameScreen.killCount = progress;
        GameScreen.killTarget = target;
        if (completed || --spawnTimer > 0) {
            return;
        }
        spawnTimer = spawnInterval;
        int alive = 0;
        for (int i = 0; i < GameScreen.objectCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o != null && (o.type == 1 || o.type == 2) && o.hp > 0) {
                alive++;
            }
        }
        int left = GameScreen.viewRect[0] + 10 - x;
        int right = GameScreen.viewRect[2] - 10 - x;
        int dx = alive % 2 == 0 ? left : right;
        // Where that edge is wall, the new enemy comes in at the other one.
        if (GameScreen.tileAt((x + dx) / 20, y / 20) == 20) {
            dx = left + right - dx;
        }
        if (alive < 4 && progress + alive < target && GameScreen.tileAt((x + dx) / 20, y / 20) != 20) {
            spawn(dx, 1, 0, 0);
            GameScreen.addObject(lastSpawned);
        }
    }

    // Enemies whose feet are in left..right and within depth of the hero's take damage.
    private void hitEnemies(int left, int right, int depth, int damage) {
        for (int i = 0; i < GameScreen.objectCount; i++) {
            GameObject o = GameScreen.objects[i];
            if (o != null && (o.type == 1 || o.type == 2) && o.hp > 0 && o.x >= left && o.x <= right
                    && Math.abs(o.y - y) <= depth) {
                o.hurt(damage);
            }
        }
    }

    private void hurt(int damage) {
        GameScreen.lastHitEnemy = this;
        GameScreen.comboHits++;
        GameScreen.comboChanged = 1;
        GameScreen.lastHitTime = GameScreen.frameStartMs;
        hp -= damage;
        if (hp > 0) {
            restart(HURT);
            return;
        }
        hp = 0;
        restart(DIE);
        GameScreen.killCount++;
        GameScreen.playerExp += maxHp / 5;
        // The reward: gold and a potion for training.
        GameScreen.useItem(6);
        GameScreen.potionCount++;
        if (GameScreen.playerExpNeeded > 0 && GameScreen.playerExp >= GameScreen.playerExpNeeded) {
            GameScreen.levelUp();
        }
        if (GameScreen.gameMode == 9 && ++progress >= target && !completed) {
            completed = true;
            GameScreen.setState(43);
        }
    }

    private void updateEnemy() {
        if (hp <= 0) {
            if (isActionDone()) {
                GameScreen.removeObject(this);
            }
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if ((action == ATTACK || action == HURT) && !isActionDone()) {
            return;
        }
        GameObject h = GameScreen.hero;
        boolean inRange = Math.abs(h.x - x) <= 36 && Math.abs(h.y - y) <= 8;
        if (action == ATTACK && inRange) {
            hitHero(h);
        }
        int[] v = GameScreen.viewRect;
        if (x < v[0] - 60 || x > v[2] + 60 || y < v[1] - 60 || y > v[3] + 60) {
            play(0);
            return;
        }
        facingLeft = h.x < x;
        if (inRange && cooldown == 0) {
            cooldown = 20;
            restart(ATTACK);
            return;
        }
        walk(Math.max(-2, Math.min(2, h.x + (facingLeft ? 30 : -30) - x)), Math.max(-1, Math.min(1, h.y - y)), 0);
    }

    private void hitHero(GameObject h) {
        if (h.cooldown > 0 || GameScreen.currentHp <= 0 || h.action == WIN[heroIndex]) {
            return;
        }
        GameScreen.currentHp -= Math.max(1, 30 - GameScreen.defense / 5);
        h.cooldown = 12;
        h.restart(IDLE[heroIndex] + HURT);
    }

    // Moves axis by axis, never onto a solid tile (20), and loops the walk or idle animation.
    private void walk(int dx, int dy, int idle) {
        speedX = step(dx, 0) ? dx : 0;
        speedY = step(0, dy) ? dy : 0;
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        play(speedX != 0 || speedY != 0 ? idle + WALK : idle);
        if (isActionDone()) {
            frame = 0;
        }
        refresh();
    }

    private boolean step(int dx, int dy) {
        int nx = x + dx;
        int ny = y + dy;
        if ((dx == 0 && dy == 0) || nx < 0 || ny < 0 || GameScreen.tileAt(nx / 20, ny / 20) == 20) {
            return false;
        }
        x = nx;
        y = ny;
        return true;
    }

    void refresh() {
        box[0] = x - 12;
        box[1] = y - 60;
        box[2] = x + 12;
        box[3] = y;
        anchorX = x;
    }

    boolean isVisible() {
        int[] v = GameScreen.viewRect;
        return enabled && (flags & 0x80) == 0 && sprite != null && box[2] >= v[0] && box[0] <= v[2] && box[3] >= v[1]
                && box[1] <= v[3];
    }

    void release() {
        sprite = null;
        attachment = null;
        overlay = null;
        underlay = null;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        refresh();
    }

    // A one-shot animation of this object's sprite at a world point, drawn over this object.
    void playEffect(int anim, int x, int y) {
        overlay = new GameObject();
        overlay.sprite = sprite;
        overlay.play(anim);
        overlay.setPosition(x, y);
    }

    // Leaves a new object of the given type at (x + dx, y + dy) in lastSpawned.
    void spawn(int dx, int type, int dy, int unused) {
        lastSpawned = new GameObject(new short[] {(short) type, -1, (short) (x + dx), (short) (y + dy), 0, -1, 0, 0, 0, 0});
    }
}
