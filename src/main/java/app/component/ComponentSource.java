/*
 * Declares a single getter that returns an app.core Component.
 */
package app.component;

import app.core.Component;

public interface ComponentSource {
    Component getComponent();
}
