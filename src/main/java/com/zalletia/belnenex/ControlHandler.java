/*
 * Handles three message codes for an ImageControl on the thread the handler was built on. Code 3
 * reopens the current file. Code 2 steps to the next file, wrapping around, then refreshes the
 * neighbour paths, the title and the list. Code 1 swaps the stop button for the play button.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

/**
 * 
 *ImageControl的Handler
 */
class ControlHandler extends Handler {
    final ImageControl control;

    ControlHandler(ImageControl imageControl) {
        control = imageControl;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 3: {
            File f = (File) control.adapter.getItem(control.currentIndex);
            control.titleView.setText(f.getName());
            control.openFile(f);
            break;
        }
        case 2:
            // Example with three files: index 2 wraps to 0, and index 0 or 1 steps up by one. An
            // index outside the list is left unchanged.
            if (control.currentIndex == control.adapter.files.size() - 1) {
                control.currentIndex = 0;
            } else if (control.currentIndex < control.adapter.files.size() - 1
                    && control.currentIndex >= 0) {
                control.currentIndex++;
            }
            // previousPath and nextPath hold the neighbours' absolute paths, or an empty string at
            // either end of the list. No wrap-around is applied to them.
            if (control.currentIndex > 0) {
                File f = (File) control.adapter.getItem(control.currentIndex - 1);
                control.previousPath = f.getAbsolutePath();
            } else {
                control.previousPath = "";
            }
            if (control.currentIndex < control.adapter.files.size() - 1) {
                File f = (File) control.adapter.getItem(control.currentIndex + 1);
                control.nextPath = f.getAbsolutePath();
            } else {
                control.nextPath = "";
            }
            File f = (File) control.adapter.getItem(control.currentIndex);
            control.titleView.setText(f.getName());
            control.openFile(f);
            control.adapter.notifyDataSetChanged();
            break;
        case 1:
            control.stopButton.setVisibility(View.GONE);
            control.playButton.setVisibility(View.VISIBLE);
            break;
        }
    }

}
