/*
 * An empty LogManager subclass that TeltabexLogger installs as its own logger registry.
 */
package teltabex.applib.api;

import java.util.logging.LogManager;

public final class AppLogManager extends LogManager {

}
