import java.io.IOException;

/**
 * The character menu's texts: the encyclopedia ("book", five lines an entry: title, three body
 * lines, description), the achievements ("achieve", two lines an entry: name, description) and the
 * forge material names.
 */
public final class MenuText {
    /** The sprite (GameConfig.spritePaths id) of each encyclopedia entry. */
    static final int[] entrySprites = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
        22, 23, 24, 31, 26, 32, 25, 54};
    /** The names of the forge materials, by item id - 16. */
    static String[] materialNames = new String[18];

    static {
        // Runs once, when MenuText is first used. Each text call reads the whole drug_name
        // resource again, so this reads it eighteen times.
        for (int i = 0; i < materialNames.length; i++) {
            materialNames[i] = text("drug_name", 16 + i);
        }
    }

    private MenuText() {
    }

    /** Encyclopedia entry 0-29. */
    static String[] lines(int entry) {
        return table("book", entry, 5);
    }

    /** Achievement 0-7. */
    static String[] achievementTexts(int i) {
        return table("achieve", i, 2);
    }

    private static String[] table(String name, int entry, int n) {
        String[] lines = new String[n];
        for (int i = 0; i < n; i++) {
            lines[i] = text(name, entry * n + i);
        }
        return lines;
    }

    /** Line n of a text table, "" when the table cannot be read. */
    static String text(String table, int line) {
        try {
            // A line past the end of the table still comes back as null, not "".
            return TextTable.getText(table, line);
        } catch (IOException e) {
            return "";
        }
    }
}
