package com.zalletia.escreen.net;

/** Ends a live session, when the box finishes it or the Wi-Fi goes. */
public interface ExitListener {
	void onExit();
}
