/*
 * Builds a horizontal bar of two equal-width buttons that call straight into VideoManager's static
 * state: the first toggles playback and the second stops the video and tells the engine.
 * VideoManager calls update after it changes the play state, which refreshes the play button's
 * label. positionController places the bar from VideoManager's frame.
 */
package com.soltaren.hypermedia.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The bar over the bottom of the shown video: play/pause and stop.
 */
public class VideoControllerView extends LinearLayout {
    private final Button mPlayButton;

    public VideoControllerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0x99000000);

        mPlayButton = new Button(context);
        mPlayButton.setTextColor(Color.WHITE);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoManager.togglePlay();
            }
        });
        // Width 0 with weight 1 splits the bar evenly between the two buttons.
        addView(mPlayButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button stopButton = new Button(context);
        stopButton.setText("Stop");
        stopButton.setTextColor(Color.WHITE);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoManager.deactivate();
            }
        });
        addView(stopButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Sets the first label from the current state, which reads Play before any video starts.
        update();
    }

    /**
     * Shows what the play button will do next.
     */
    void update() {
        mPlayButton.setText(VideoManager.isPlaying() ? "Pause" : "Play");
    }

    /**
     * Lays the bar over the bottom of the video's frame, as wide as the video. With no video it
     * stays where it is, hidden.
     */
    public void positionController() {
        if (VideoManager.isActive()) {
            // The bar is 48 dp high; at density 2.0 that is 96 px, placed so its bottom meets the
            // video's bottom edge.
            int barHeight = (int) (48 * getResources().getDisplayMetrics().density);
            MTopLayout.positionView(this, VideoManager.getX(),
                    VideoManager.getY() + VideoManager.getVideoHeight() - barHeight,
                    VideoManager.getVideoWidth(), barHeight);
        }
    }
}
