package app.di;

import app.inject.Provider;

/**
 * Marker type that adds nothing to Provider.
 */
public interface ScopedProvider extends Provider {
}
