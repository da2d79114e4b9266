package core;

/**
 * Both methods take the state id as a byte.
 */
public interface KeyMatcher {

    boolean handleEvent(byte event, byte state);

    boolean handleKeys(int keyEvent, byte state);
}
