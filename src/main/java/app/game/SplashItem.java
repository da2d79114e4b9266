package app.game;

import java.util.Vector;

/**
 * One campaign of the campaign index, filled by MenuScreen2.loadCampaignList. index is the
 * campaign's place in the file, missionCount its mission count, name the name shown in the list,
 * and missions holds its MissionEntry objects in file order. unlocked is set when the campaign is
 * open.
 */
public final class SplashItem {
    public int index;
    public int missionCount;
    public boolean unlocked;
    public String name;
    public Vector missions = new Vector();

    public SplashItem(final MenuScreen2 owner) {
    }
}
