/*
 * Polls a remote player for the shared VideoPlayerActivity. It first drains pending socket input
 * under a 500 ms read timeout, chooses the query set by server version, then reads duration,
 * position and volume in separate try blocks, posting message 2, 0 or 1 to uiHandler after each
 * success. It ends only when the activity's stopped flag is set.
 */
package com.zalletia.belnenex;

import java.net.SocketException;

class VideoStatusUpdater implements Runnable {
	final VideoPlayerActivity videoActivity;

	VideoStatusUpdater(VideoPlayerActivity activity) {
		this.videoActivity = activity;
	}

	@Override
	public void run() {
		// Fallback restored below when there is no socket or getSoTimeout fails.
		int timeout = 3000;
		
		if (this.videoActivity.app.getSocket() != null) {
			try {
				timeout = this.videoActivity.app.getSocket().getSoTimeout();
				this.videoActivity.app.getSocket().setSoTimeout(500);
				this.videoActivity.drainSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// Version 23 and above use the query calls such as queryMediaDuration; 22 and below use
		// getDuration and its siblings.
		this.videoActivity.newProtocol = this.videoActivity.getServerVersion() > 22;
		if (this.videoActivity.app.getSocket() != null) {
			try {
				this.videoActivity.app.getSocket().setSoTimeout(timeout);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// Poll the player state about once a second until stopped.
		while (!this.videoActivity.stopped) {
			try {
				Thread.sleep(950L);

				try {
					if (this.videoActivity.newProtocol) {
						this.videoActivity.mediaDuration = this.videoActivity.queryMediaDuration();
					} else {
						this.videoActivity.mediaDuration = this.videoActivity.getDuration();
					}

					this.videoActivity.uiHandler.sendEmptyMessage(2);
				} catch (Exception e) {
				}

				try {
					if (this.videoActivity.pollPosition) {
						if (this.videoActivity.newProtocol) {
							this.videoActivity.currentPosition = this.videoActivity.queryCurrentPosition();
						} else {
							this.videoActivity.currentPosition = this.videoActivity.getCurrentPos();
						}

						this.videoActivity.uiHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
				}

				try {
					if (this.videoActivity.trackPending) {
						String[] parts;
						if (this.videoActivity.newProtocol) {
							// Volume arrives as current/max, e.g. 7/15 gives 7 and 15;
							// trackPending clears only after a successful parse, so a failed read
							// retries next pass.
							parts = this.videoActivity.queryCurrentVolume().split("/");
							this.videoActivity.currentVolume = Integer.valueOf(parts[0]);
							this.videoActivity.maxVolume = Integer.valueOf(parts[1]);
							this.videoActivity.uiHandler.sendEmptyMessage(1);
						} else {
							parts = this.videoActivity.getVolumeInfo().split("/");
							this.videoActivity.currentVolume = Integer.valueOf(parts[0]);
							this.videoActivity.maxVolume = Integer.valueOf(parts[1]);
							this.videoActivity.uiHandler.sendEmptyMessage(1);
						}

						this.videoActivity.trackPending = false;
					}
				} catch (Exception e) {
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
