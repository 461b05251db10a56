/*
 * LogManager subclass that keeps a reference to the action that created it.
 */
package teltabex.applib.api;

import java.util.logging.LogManager;

class CustomLogManager extends LogManager
{
    final LogManagerAction factory;

    CustomLogManager(LogManagerAction factory) {
        super();
        this.factory = factory;
    }
}
