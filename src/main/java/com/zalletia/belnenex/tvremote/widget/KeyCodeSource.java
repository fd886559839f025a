package com.zalletia.belnenex.tvremote.widget;

/** Something that stands for a key of the box's remote. */
public interface KeyCodeSource {
    int getKeyCode();
}
