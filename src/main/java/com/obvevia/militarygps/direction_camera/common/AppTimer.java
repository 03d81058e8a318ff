package com.obvevia.militarygps.direction_camera.common;

import android.os.CountDownTimer;

/**
 * CountDownTimer whose owner marks it paused when it cancels it. A new timer counts as paused until
 * it is first started.
 */
public class AppTimer extends CountDownTimer {
    public boolean paused = true;

    public AppTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
