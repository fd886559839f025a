/*
 * Updates RemotePlayer's views from fields set on it elsewhere. For message 0, a non-negative
 * position refreshes volume, progress, times and title, while negative codes trigger the play-mode
 * step, a stop or a delayed finish. Message 2 shows the play or the pause button according to the
 * playing flag.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.util.Random;

class RemotePlayerHandler extends Handler {
    final RemotePlayer player;

    RemotePlayerHandler(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            if (this.player.position >= 0) {
                // Bars the user is holding are not overwritten, so a poll does not pull a drag
                // back.
                if (!this.player.volumeSeek.isPressed()) {
                    this.player.volumeSeek.setMax(this.player.maxVolume);
                    this.player.volumeSeek.setProgress(this.player.volume);
                }
                if (!this.player.progressSeek.isPressed()) {
                    this.player.progressSeek.setProgress(this.player.position);
                    this.player.progressSeek.setMax(this.player.duration);
                    this.player.currentTimeText.setText(this.player.formatTime(this.player.position));
                    this.player.totalTimeText.setText(this.player.formatTime(this.player.duration));
                }
                this.player.titleText.setText(((File) this.player.adapter.getItem(this.player.currentIndex)).getName());
                this.player.errorStartTime = -1;
            } else if (this.player.position == -2) {
                // onPlaybackComplete runs before the next track is chosen by play mode: 1 calls
                // playNext, 0 replays currentIndex, and 2 picks a random index and also calls
                // updateCurrentTrack.
                this.player.onPlaybackComplete();
                if (this.player.playMode == 1) {
                    this.player.playNext();
                } else if (this.player.playMode == 0) {
                    File current = (File) this.player.adapter.getItem(this.player.currentIndex);
                    this.player.playFile(current);
                    this.player.adapter.notifyDataSetChanged();
                } else if (this.player.playMode == 2) {
                    // Needs a non-empty file list, since nextInt(0) throws.
                    this.player.currentIndex = new Random().nextInt(this.player.adapter.files.size());
                    File current = (File) this.player.adapter.getItem(this.player.currentIndex);
                    this.player.playFile(current);
                    this.player.updateCurrentTrack();
                    this.player.adapter.notifyDataSetChanged();
                }
                this.player.errorStartTime = -1;
            } else if (this.player.position == -4) {
                this.player.onStopped();
                this.player.errorStartTime = -1;
            } else if (this.player.position == -3 || this.player.position == -1) {
                // The error clock starts at the first -3 or -1 and is reset by the other position
                // branches. After 10000 ms of such reports the activity finishes, with no toast in
                // this handler.
                if (this.player.errorStartTime == -1) {
                    this.player.errorStartTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - this.player.errorStartTime >= 10000) {
                    this.player.finish();
                }
            }
        }
        // This is not an else-if, but the codes differ, so at most one block runs per message.
        if (msg.what == 2) {
            if (this.player.playing) {
                this.player.playButton.setVisibility(View.GONE);
                this.player.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.player.playButton.setVisibility(View.VISIBLE);
            this.player.pauseButton.setVisibility(View.GONE);
        }
    }
}
