package app.game;

/**
 * One mission of a campaign, filled by MenuScreen2.loadCampaignList. index is its place within
 * the campaign. The map and script names are files in the index's folder, faction1 and faction2
 * the player's and the opponent's faction (1 or 2), and factionName the briefing title.
 */
public final class MissionEntry {
    public int index;
    public boolean unlocked;
    public String name;
    public String beginText = "";
    public String endText = "";
    public String easyMap;
    public String easyScript;
    public String hardMap;
    public String hardScript;
    public int faction1;
    public int faction2;
    public String factionName;

    public MissionEntry(final MenuScreen2 owner) {
    }
}
