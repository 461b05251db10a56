/*
 * Holds a log record's parameter map, never null, together with the RequestContext of the thread
 * that built the record.
 */
package teltabex.applib.api;

import java.util.Collections;
import java.util.Map;

class LogParams {
    final RequestContext context;
    final Map params;

    LogParams(Map params) {
        this(params, RequestContext.current());
        ApiLogger.idGenerator.getId();
    }

    LogParams(Map params, RequestContext context) {
        // A null map becomes the shared immutable empty map.
        this.params = (params != null ? params : Collections.emptyMap());
        this.context = context;
    }
}
