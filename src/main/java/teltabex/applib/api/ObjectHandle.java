package teltabex.applib.api;

import java.io.IOException;

public interface ObjectHandle {

  Object getValue();

  /**
   * By default every chunk is accepted and the lifecycle callbacks do nothing.
   */
  default boolean accepts(Object chunk) {
    return true;
  }

  default void onStart(Object params) {
  }

  default void onEvent(Object chunk) {
  }

  default void onStop(Object params) throws IOException {
  }

}
