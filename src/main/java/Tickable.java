/**
 * The game's data tables. GameScreen implements this interface and reads them by name; the
 * arrays are constants as references, but their contents may be written (skillCounts is).
 */
interface Tickable {
    // Per-tree counts of learned kind 0/1/2 skills, one row per hero and a spare row.
    // GameScreen keeps this very array as its skillKindCounts.
    int[][] skillCounts = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    // Values copied into skillCounts when a game is loaded.
    int[][] baseSkillCounts = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

    // Upgrade rows: level label, unused, price. Row 9 is the top level and is never bought.
    int[][] weaponTable = {{1, 0, 100}, {2, 0, 200}, {3, 0, 300}, {4, 0, 400}, {5, 0, 500},
            {6, 0, 600}, {7, 0, 700}, {8, 0, 800}, {9, 0, 900}, {10, 0, 0}};
    int[][] armorTable = {{1, 0, 80}, {2, 0, 160}, {3, 0, 240}, {4, 0, 320}, {5, 0, 400},
            {6, 0, 480}, {7, 0, 560}, {8, 0, 640}, {9, 0, 720}, {10, 0, 0}};
    int[][] accessoryTable = {{1, 0, 120}, {2, 0, 240}, {3, 0, 360}, {4, 0, 480}, {5, 0, 600},
            {6, 0, 720}, {7, 0, 840}, {8, 0, 960}, {9, 0, 1080}, {10, 0, 0}};

    // Shop rows: item id, description string id, price. The item id equals the row for rows 0..5.
    int[][] shopItems = {{0, 75, 50}, {1, 76, 100}, {2, 77, 150}, {3, 78, 200}, {4, 79, 300},
            {5, 80, 500}, {0, 75, 50}, {1, 76, 100}, {2, 77, 150}, {3, 78, 200}, {4, 79, 300},
            {5, 80, 500}, {0, 75, 50}, {1, 76, 100}, {2, 77, 150}, {3, 78, 200}};

    // Rows of the list on state 39: unused, name string id, number shown.
    int[][] stageTable = {{75, 97, 100}, {76, 98, 300}, {77, 99, 500}, {78, 100, 800}, {79, 101, 30},
            {80, 102, 50}, {81, 103, 100}, {82, 104, 1}, {83, 105, 20}, {84, 106, 3}};

    // Arena (mode 9): enemies to defeat in each wave, and the hero each wave after the first
    // switches to (0..2).
    int[] STAGE_TARGETS = {3, 3, 3, 3};
    int[] STAGE_HEROES = {0, 1, 2, 0};

    // The mode that follows each mode; [0] is the first mode of a new game (the tutorial). The
    // secret mission (7) leads on through 15 and 16 to the last stage (8).
    int[] NEXT_MODE = {1, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 16, 8, 0};

    // One 4x5 level map per mode; the 2 marks where the mode stands.
    int[][][] levelGrids = {
            {{2, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 2, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 2, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 2, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 2}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 2, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 2}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 2, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 2}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {2, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 2, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 2, 0, 0}}};
    // Where each row of the level map starts on the panel.
    int[][] levelGridOffsets = {{20, 10}, {20, 50}, {20, 90}, {20, 130}};

    // The mode "continue" resumes for each saved chapter (a byte): always the town.
    int[] chapterModes = new int[128];
}
