/*
 * Background poller for RemotePlayerBackward. It first drains the shared socket under a short
 * timeout and asks the server for its version, which picks between two sets of fetch calls. Then,
 * about once a second until the player's finishing flag is set, it fetches duration, position and
 * volume into fields on the player. It posts message codes 2, 0 and 1 to the player's handler,
 * which applies them to the views on its own thread.
 */
package com.zalletia.belnenex;

import java.net.SocketException;

class PlaybackUpdater implements Runnable {
    final RemotePlayerBackward player;

    PlaybackUpdater(RemotePlayerBackward player) {
        this.player = player;
    }

    @Override
    public void run() {
        // This timeout is restored later if getSoTimeout is never reached or throws.
        int old = 3000;
        if (this.player.app.getSocket() != null) {
            try {
                old = this.player.app.getSocket().getSoTimeout();
                // A 500 ms read timeout keeps drainSocket from blocking long on leftover data; the
                // previous timeout is put back before polling starts.
                this.player.app.getSocket().setSoTimeout(500);
                this.player.drainSocket();
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
        }
        int version = this.player.fetchServerVersion();
        // Versions above 22 use the newer fetch calls: 23 selects fetchMediaDuration and
        // fetchPositionAndVolume, while 22 selects fetchDuration and fetchCurrentPos.
        this.player.newProtocol = version > 22;
        if (this.player.app.getSocket() != null) {
            try {
                this.player.app.getSocket().setSoTimeout(old);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        while (!this.player.finishing) {
            try {
                // An interrupt skips this round's polls but does not end the loop; only the
                // finishing flag ends it.
                Thread.sleep(950);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                continue;
            }
            try {
                if (this.player.newProtocol) {
                    this.player.mediaDuration = this.player.fetchMediaDuration();
                    this.player.handler.sendEmptyMessage(2);
                } else {
                    this.player.mediaDuration = this.player.fetchDuration();
                    this.player.handler.sendEmptyMessage(2);
                }
            } catch (Exception e3) {
                // a failed poll is retried on the next round
            }
            // Position polling pauses while BackwardScrubListener has cleared pollPosition.
            if (this.player.pollPosition) {
                try {
                    if (this.player.newProtocol) {
                        this.player.position = this.player.fetchPositionAndVolume();
                        this.player.handler.sendEmptyMessage(0);
                    } else {
                        this.player.position = this.player.fetchCurrentPos();
                        this.player.handler.sendEmptyMessage(0);
                    }
                } catch (Exception e3) {
                    // a failed poll is retried on the next round
                }
            }
            // Volume is fetched while the bar's max is still below 10 or a refresh was requested,
            // and needsRefresh is cleared only after the reply parses.
            if (this.player.volumeSeekBar.getMax() < 10 || this.player.needsRefresh) {
                try {
                    if (this.player.newProtocol) {
                        String status = this.player.fetchCurrentVolume();
                        // Both branches expect "current/max", so "7/15" gives volume 7 and
                        // maxVolume 15. A reply without a slash or with non-numbers throws, and
                        // the catch below leaves the values for the next round.
                        String[] values = status.split("/");
                        this.player.volume = Integer.valueOf(values[0]);
                        this.player.maxVolume = Integer.valueOf(values[1]);
                        this.player.handler.sendEmptyMessage(1);
                        this.player.needsRefresh = false;
                    } else {
                        String vol = this.player.fetchVolume();
                        String[] vols = vol.split("/");
                        this.player.volume = Integer.valueOf(vols[0]);
                        this.player.maxVolume = Integer.valueOf(vols[1]);
                        this.player.handler.sendEmptyMessage(1);
                        this.player.needsRefresh = false;
                    }
                } catch (Exception e3) {
                    // a failed poll is retried on the next round
                }
            }
        }
    }
}
