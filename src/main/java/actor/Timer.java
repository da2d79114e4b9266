package actor;

/**
 * Folder of the static data files under /res: GameData reads "/res" + dataFolder + "ua.dat" and
 * "bdg.dat".
 */
public final class Timer
{
    public static String dataFolder = "/";
}
