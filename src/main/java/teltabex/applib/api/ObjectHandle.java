package teltabex.applib.api;

import java.io.IOException;

public interface ObjectHandle {

  Object makeObject();

  /**
   * By default every object is valid and the lifecycle callbacks do nothing.
   */
  default boolean validateObject(Object obj) {
    return true;
  }

  default void activateObject(Object obj) {
  }

  default void passivateObject(Object obj) {
  }

  default void destroyObject(Object obj) throws IOException {
  }

}
