/*
 * Holds the fixed English wording of menus, dialogs and match messages in one static array whose
 * position is the id. getText is a plain index into it, so callers that build a line, such as ids
 * 62 and 63 followed by a number, append to the returned text themselves. Nothing in the class
 * writes to the array after it is initialised.
 */
package app.game;

/**
 * The wording of the menus and of the in-game messages, by id. Ids that nothing shows hold an
 * empty string, so getText never returns null for ids 0 to 92.
 */
public final class TextTable {
    /**
     * Order is the contract: the entry at index n is the text for id n. Inserting or removing a
     * line shifts every later id, and callers that use the numbers would then show the wrong
     * words. The 93 entries cover ids 0 to 92, and unused slots stay as empty strings rather than
     * being dropped so that the numbering keeps its gaps.
     */
    private static final String[] texts = {
        "Quit the game?",               // 0 exit confirmation
        "",                             // 1
        "",                             // 2
        "Open the web page?",           // 3 go to URL
        "",                             // 4
        "",                             // 5
        "Guide 1",                      // 6 tutorial pages
        "Guide 2",                      // 7
        "Guide 3",                      // 8
        "Training 1",                   // 9 tutorial missions
        "Training 2",                   // 10
        "Training 3",                   // 11
        "Main menu",                    // 12
        "Retry",                        // 13
        "Quick match",                  // 14
        "Choose map",                   // 15
        "Connect",                      // 16
        "Rankings",                     // 17
        "",                             // 18
        "News",                         // 19
        "",                             // 20
        "Skirmish",                     // 21
        "",                             // 22
        "Options",                      // 23
        "Help",                         // 24
        "About",                        // 25
        "",                             // 26
        "No maps found.",               // 27
        "",                             // 28
        "Sound",                        // 29
        "On",                           // 30
        "Off",                          // 31
        "",                             // 32
        "",                             // 33
        "",                             // 34
        "Map",                          // 35 map name label
        "Size",                         // 36 label of the map's second line
        "Loading",                      // 37
        "Time",                         // 38
        "",                             // 39
        "",                             // 40
        "",                             // 41
        "",                             // 42
        "",                             // 43
        "",                             // 44
        "",                             // 45
        "Skirmish map",                 // 46
        "Waiting...",                   // 47
        "",                             // 48
        "",                             // 49
        "",                             // 50
        "",                             // 51
        "",                             // 52
        "",                             // 53
        "",                             // 54
        "",                             // 55
        "Mission over",                 // 56 end title when the script sets none
        "Victory by superweapon!",      // 57
        "Victory!",                     // 58
        "Defeat by superweapon!",       // 59
        "Defeat!",                      // 60
        "",                             // 61
        "Game time: ",                  // 62 followed by seconds
        "Waiting for opponent: ",       // 63 followed by seconds left
        "Opponent disconnected.",       // 64
        "Surrender?",                   // 65
        "Yes",                          // 66
        "No",                           // 67
        "Connection lost.",             // 68
        "Computer",                     // 69 opponent name
        "Player",                       // 70 player name
        "Leave the tutorial?",          // 71
        "",                             // 72
        "Easy",                         // 73
        "Hard",                         // 74
        "",                             // 75
        "",                             // 76
        "",                             // 77
        "",                             // 78
        "",                             // 79
        "",                             // 80
        "Campaign",                     // 81
        "Cancel",                       // 82
        "Friends",                      // 83
        "Reconnect",                    // 84
        "",                             // 85
        "",                             // 86
        "Normal",                       // 87
        "",                             // 88
        "Starting in",                  // 89 countdown caption
        "",                             // 90
        "Resume",                       // 91
        "Quit"                          // 92
    };

    /**
     * No bounds check is made, so an id below 0 or above 92 throws ArrayIndexOutOfBoundsException
     * from the array access. An unused id such as 1 returns the empty string, so a caller cannot
     * tell an unused id from text that happens to be empty.
     */
    public static String getText(final int id) {
        // Returns the table's own String instance. Java strings are immutable, so a caller cannot
        // alter the shared text, and the lookup is a single array read with no allocation.
        return TextTable.texts[id];
    }
}
