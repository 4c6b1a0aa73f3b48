package com.photoselector.ui;

/**
 * The picker's grid adapter type that PhotoItemHolder keeps a reference to; the grid itself is
 * served by PhotoSelectorRvAdapter.
 */
public class PhotoSelectorAdapter {
}
