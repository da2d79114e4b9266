package app.game;

import java.util.Vector;

/**
 * One campaign of the campaign index, filled by MenuScreen2.loadCampaignList. posX is the
 * campaign's place in the file, posY its mission count, imageName the name shown in the list, and
 * frames holds its MissionEntry objects in file order. loaded is set when the campaign is open.
 */
public final class SplashItem {
    public int posX;
    public int posY;
    public boolean loaded;
    public String imageName;
    public Vector frames = new Vector();

    public SplashItem(final MenuScreen2 owner) {
    }
}
