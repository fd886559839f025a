package com.zalletia.escreen.net;

/** Wakes a frame loop; cmd 0 means a new frame may be there. */
public interface CommandListener {
	void onCommand(int cmd);
}
