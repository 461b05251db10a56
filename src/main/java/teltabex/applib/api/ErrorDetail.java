package teltabex.applib.api;

/**
 * Typed detail of a service error code.
 */
public interface ErrorDetail {

    String getText();
}
