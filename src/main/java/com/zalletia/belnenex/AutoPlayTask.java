/*
 * Runs a slideshow loop on its own thread. While control.playing is set, it sends "play", posts
 * message 2 to control's handler and waits five seconds. A pinch, a changed selection or a
 * position reply that does not match the current file posts message 1 and clears playing.
 */
package com.zalletia.belnenex;

import java.io.File;

/**
 * 
 *自动播放功能
 */
class AutoPlayTask implements Runnable {
  final ImageControl control;
  
  AutoPlayTask(ImageControl control) {
    this.control = control;
  }

  @Override
  public void run() {
    while (control.playing) {
      try {
        if (control.gallery.pinching || control.selectionChanged) {
          control.handler.sendEmptyMessage(1);
          control.playing = false;
          break;
        }
        control.sendCommand("play");
        control.handler.sendEmptyMessage(2);
        Thread.sleep(5000);
        if (!control.finished) {
          String name = ((File)control.adapter.getItem(control.currentIndex)).getName();
          // The reported position must contain the current file's name and end in "$". A null
          // position or anything else ends the loop.
          if (control.currentPosition == null || (!control.currentPosition.contains(name) || !control.currentPosition.endsWith("$"))) {
            control.handler.sendEmptyMessage(1);
            control.playing = false;
          } 
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
