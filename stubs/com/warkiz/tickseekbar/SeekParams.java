/*
 * Replacement for TickSeekBar's change report (com.warkiz.tickseekbar, not served).
 */
package com.warkiz.tickseekbar;

public class SeekParams {

    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
