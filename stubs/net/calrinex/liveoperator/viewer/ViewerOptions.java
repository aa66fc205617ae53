package net.calrinex.liveoperator.viewer;

/**
 * Stand-in for the remote-desktop viewer's colour models (the viewer itself is not available).
 */
public enum ViewerOptions {
    C64(64);

    private final int value;

    ViewerOptions(int value) {
        this.value = value;
    }

    /** The number of colours of the model. */
    public int getValue() {
        return value;
    }
}
