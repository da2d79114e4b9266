package actor;

/**
 * The owner of a match session, kept by GameState as its host.
 */
public interface GameHost
{
}
