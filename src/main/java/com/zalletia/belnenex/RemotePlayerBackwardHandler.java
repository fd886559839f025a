/*
 * Applies the values PlaybackUpdater leaves on RemotePlayerBackward to its views, on the thread
 * whose looper this handler uses. Message 0 acts on position: positive values move the bar, and
 * negative codes trigger the next track, a stop or a delayed exit. Message 1 applies volume, and
 * message 2 applies a changed duration.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.jcast.client.R;

import java.io.File;
import java.util.Random;

class RemotePlayerBackwardHandler extends Handler {
    final RemotePlayerBackward player;

    RemotePlayerBackwardHandler(RemotePlayerBackward player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // Position 0 matches no branch, so the bar and the error clock are left as they are.
            if (this.player.position > 0) {
                this.player.progressSeekBar.setProgress(this.player.position);
                this.player.timeText = (TextView) this.player.findViewById(R.id.time_current);
                this.player.timeText.setText(this.player.formatTime(this.player.position));
                this.player.errorStartTime = -1;
            } else if (this.player.position == -2) {
                // Play mode 1 advances with playNext. Modes 0 and 2 replay the track at
                // currentIndex, and mode 2 first picks a random index.
                if (this.player.playMode == 1) {
                    this.player.playNext();
                } else if (this.player.playMode == 0 || this.player.playMode == 2) {
                    if (this.player.playMode == 2) {
                        // Requires a non-empty file list, since nextInt(0) throws.
                        this.player.currentIndex = new Random().nextInt(this.player.fileAdapter.files.size());
                    }
                    File current = (File) this.player.fileAdapter.getItem(this.player.currentIndex);
                    this.player.playFile(current);
                    this.player.titleText.setText(current.getName());
                    this.player.fileAdapter.notifyDataSetChanged();// 实现一个页面列表的刷新
                }
                this.player.errorStartTime = -1;
            } else if (this.player.position == -4) {
                this.player.onStopped();
                this.player.errorStartTime = -1;
            } else if (this.player.position == -3 || this.player.position == -1) {
                // errorStartTime marks the first of a run of -3 or -1 reports; the positive, -2
                // and -4 branches reset it to -1.
                if (this.player.errorStartTime == -1) {
                    this.player.errorStartTime = System.currentTimeMillis();
                }
                // The activity finishes once errors have lasted 10 s: a first report at 1000 ms
                // and one still at 11000 ms gives 10000 and finishes. Only -1 shows the checkout
                // toast first.
                if (System.currentTimeMillis() - this.player.errorStartTime >= 10000) {
                    if (this.player.position == -1) {
                        Toast.makeText(this.player.getApplicationContext(), this.player.getApplicationContext().getString(R.string.checkout), Toast.LENGTH_SHORT).show();
                    }
                    this.player.finish();
                }
            }
        } else if (msg.what == 1) {
            this.player.volumeSeekBar.setMax(this.player.maxVolume);
            this.player.volumeSeekBar.setProgress(this.player.volume);
        } else if (msg.what == 2 && this.player.lastDuration != this.player.mediaDuration && this.player.mediaDuration > 0) {
            this.player.progressSeekBar.setMax(this.player.mediaDuration);
            TextView dur = (TextView) this.player.findViewById(R.id.time);
            dur.setText(this.player.formatTime(this.player.mediaDuration));
        }
    }
}
