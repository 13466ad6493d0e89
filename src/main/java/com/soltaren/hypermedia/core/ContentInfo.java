/*
 * Plain holder of the open document's content size and orientation code; the engine fills the
 * public fields and callers read them through the getters.
 */
package com.soltaren.hypermedia.core;

/**
 * What the engine tells of the open document: its size in content pixels and its orientation
 * (0 landscape, 1 portrait, 2 follows the device). CoreLib.getContentInfo fills it.
 */
public class ContentInfo {
    public int width;
    public int height;
    public int orientation;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }
}
