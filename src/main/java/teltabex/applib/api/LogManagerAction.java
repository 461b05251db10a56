/*
 * Privileged action whose run creates a new CustomLogManager linked back to this action;
 * LoggerImpl runs it through AccessController.
 */
package teltabex.applib.api;

import java.security.PrivilegedAction;
import java.util.logging.LogManager;

final class LogManagerAction implements PrivilegedAction
{
    public LogManager newManager() {
        return new CustomLogManager(this);
    }

    @Override
    public Object run() {
        return newManager();
    }
}
