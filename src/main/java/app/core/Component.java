package app.core;

/**
 * A part of the app that a ComponentSource hands out.
 */
public interface Component {
}
