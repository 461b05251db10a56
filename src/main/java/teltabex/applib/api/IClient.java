package teltabex.applib.api;

/**
 * A client of the mail system's admin API.
 */
public interface IClient {
}
