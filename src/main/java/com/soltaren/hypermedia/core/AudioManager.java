/*
 * Tracks sounds in one static list shared by all callers, with one entry per id holding its path,
 * a MediaPlayer while loaded, and a saved position and playing flag. saveAllAudio and loadAllAudio
 * work as a pair: save records each player's position and state and frees the player, and load
 * makes new players only for sounds that were still playing. stopAllAudio frees everything and
 * empties the list.
 */
package com.soltaren.hypermedia.core;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;

/**
 * The sounds the engine plays from content. A pause saves where each sound is and frees its
 * player; a resume loads them again and carries on from there.
 */
public class AudioManager {

    private static class Audio {
        long id;
        String path;
        MediaPlayer player;
        int position;
        boolean playing;
    }

    private static final ArrayList<Audio> mAudios = new ArrayList<Audio>();

    /**
     * Called by the engine: plays a file of the content folder under the given id, in place of a
     * sound already playing under that id.
     */
    public static void play(long id, String file) {
        // Loops over a copy so entries can be removed from mAudios inside the loop without a
        // ConcurrentModificationException.
        for (Audio audio : new ArrayList<Audio>(mAudios)) {
            if (audio.id == id) {
                release(audio);
                mAudios.remove(audio);
            }
        }
        Audio audio = new Audio();
        audio.id = id;
        audio.path = MTopLayout.getContentDir() + "/" + file;
        audio.playing = true;
        mAudios.add(audio);
        load(audio);
    }

    public static void saveAllAudio() {
        for (Audio audio : mAudios) {
            if (audio.player != null) {
                audio.position = audio.player.getCurrentPosition();
                audio.playing = audio.player.isPlaying();
                release(audio);
            }
        }
    }

    public static void loadAllAudio() {
        for (Audio audio : mAudios) {
            // Sounds that finished or failed keep their entry but are not reloaded; completion
            // already reset their position to 0.
            if (audio.player == null && audio.playing) {
                load(audio);
            }
        }
    }

    public static void stopAllAudio() {
        for (Audio audio : mAudios) {
            release(audio);
        }
        mAudios.clear();
    }

    private static void load(final Audio audio) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(audio.path);
            player.prepare();
            // The position is 0 for a new sound, or where saveAllAudio left off when resuming.
            player.seekTo(audio.position);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audio.playing = false;
                    audio.position = 0;
                }
            });
            player.start();
            audio.player = player;
        } catch (Exception e) {
            Log.i("DBPlayer", "Couldn't play audio: " + audio.path + ". " + e.getMessage());
            player.release();
            audio.playing = false;
        }
    }

    private static void release(Audio audio) {
        if (audio.player != null) {
            audio.player.release();
            audio.player = null;
        }
    }
}
