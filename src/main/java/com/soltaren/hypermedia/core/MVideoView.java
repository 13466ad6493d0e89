/*
 * Overrides measurement so the view takes the size its parent offers in both directions, instead
 * of VideoView's own sizing to the video.
 */
package com.soltaren.hypermedia.core;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video player's view. It takes exactly the frame VideoManager gives it (VideoManager has
 * already fitted that frame to the video), where a plain VideoView would shrink to the video's
 * proportions at the frame's top-left corner.
 */
public class MVideoView extends VideoView {

    public MVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize answers the spec's size for EXACTLY and AT_MOST, and 0 when the spec is
        // unspecified.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
