/*
 * Mutable record with public fields for an app object's frame, clip and visibility. clone copies
 * every field, which is a full copy because all fields are primitives. The static equals compares
 * every field, so callers can tell whether a placement changed.
 */
package com.soltaren.hypermedia.core;

/**
 * Where the engine places an app object, in content coordinates: its frame, the part of it that
 * shows (the clip rectangle) and whether it is visible.
 */
public class AppObjectInfo implements Cloneable {
    public int x;
    public int y;
    public int width;
    public int height;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean visible;

    @Override
    public AppObjectInfo clone() {
        try {
            return (AppObjectInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * True when both give the same frame, clip rectangle and visibility.
     */
    public static boolean equals(AppObjectInfo a, AppObjectInfo b) {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height
                && a.clipX == b.clipX && a.clipY == b.clipY && a.clipWidth == b.clipWidth
                && a.clipHeight == b.clipHeight && a.visible == b.visible;
    }
}
