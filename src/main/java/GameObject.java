import javax.microedition.lcdui.Graphics;

/**
 * An object of the game world or of a menu screen: the hero, enemies, trigger objects and the
 * animated UI pieces GameScreen places itself.
 */
final class GameObject {
    static Graphics graphics;
    // The active hero (0..2): picks per-hero animations and stats.
    static int style;
    // Arena (mode 9) waves.
    static int stageIndex;
    static int progress;
    static int target;
    static boolean completed;
    static int timer;
    static int waveCount;
    static GameObject pending;
    static GameObject lastSpawned;
    static GameObject cameraTarget;
    static GameObject specialTarget;
    static GameObject trackedObject;
    static boolean cheatMode;
    static boolean centerCamera;
    static int debugLevel;
    static int debugNumber;
    static int[] defaultMaxHp = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    static int[] rewards = new int[4];
    static boolean bonusActive;
    static long bonusStart;
    static int savedValue;
    static int[] counters = new int[8];
    static boolean frameFlag;
    static boolean active;
    // The "/2" sprite of each object type, -1 for none.
    static int[] spriteIndexByType = {0};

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
    int counter;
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

    GameObject(short[] props) {
        type = props[0];
    }

    static void reset() {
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

    boolean isActionDone() {
        return sprite == null || action < 0 || action >= sprite.frameCounts.length
                || frame >= (sprite.frameCounts[action] & 0xff);
    }

    void setOffset(int ox, int oy) {
        originX = ox;
        originY = oy;
        originSet = true;
    }

    void draw() {
    }

    void update() {
    }

    void refresh() {
    }

    boolean isVisible() {
        return enabled && (flags & 0x80) == 0 && sprite != null;
    }

    void release() {
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        refresh();
    }

    void playEffect(int anim, int x, int y) {
    }

    void spawn(int a, int resourceId, int c, int d) {
        lastSpawned = new GameObject();
    }
}
