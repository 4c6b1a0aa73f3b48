/*
 * Lets a holder be told to clear its own selection.
 */
package com.photoselector.ui;

public interface PhotoItemObj {
    public void unselect();
}
