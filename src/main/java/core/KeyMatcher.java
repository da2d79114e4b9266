package core;

/**
 * Both methods take the pressed-key mask as a byte, so only eight bits fit.
 */
public interface KeyMatcher {

    boolean keyMatches(byte key, byte keysDown);

    boolean keyCodeMatches(int keyCode, byte currentKeysDown);
}
