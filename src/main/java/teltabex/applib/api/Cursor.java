/*
 * Extends Iterator with moveNext to advance, plus key and value to read the current entry.
 */
package teltabex.applib.api;

import java.util.Iterator;

public interface Cursor extends Iterator {

    boolean moveNext();

    String key();

    AbstractNode value();

    @Override
    void remove();

}
