/*
 * Drives onTick and onFinish from one main-looper Handler that re-posts a single message after
 * each tick. start sets an absolute deadline, and every tick measures the time left against that
 * deadline rather than counting ticks, so late delivery never stretches the total. The handler
 * takes the same object lock as start, cancel and restart, so a tick and those calls never
 * interleave.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 倒计时: counts down millisInFuture in steps of countDownInterval, like android.os.CountDownTimer.
 * onTick and onFinish run on the main thread. The same object can be started again after it
 * finished or was cancelled.
 */
public abstract class AllTimeCountDown {

    private static final int MSG = 1;

    private final long millisInFuture;

    private final long countDownInterval;

    /**
     * Absolute deadline on the elapsedRealtime clock, which does not jump with wall-clock changes;
     * only start sets it.
     */
    private long stopTimeInFuture;

    /**
     * Checked by the handler before and after onTick, so a cancel, even one made inside onTick,
     * stops further messages.
     */
    private boolean cancelled = false;

    public AllTimeCountDown(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts the full countdown from now. A countdown already running is replaced, so calling it
     * again also starts over.
     */
    public synchronized final void start() {
        cancelled = false;
        handler.removeMessages(MSG);
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
    }

    /**
     * Stops the countdown; no onTick or onFinish follows.
     */
    public synchronized final void cancel() {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    /**
     * 重新开始倒计时: cancels and starts again with the full time.
     */
    public synchronized final void restart() {
        cancel();
        start();
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (AllTimeCountDown.this) {
                if (cancelled) {
                    return;
                }
                long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    // Marked cancelled before onFinish, so a stray message cannot run onFinish
                    // twice; onFinish may still call start again.
                    cancelled = true;
                    onFinish();
                    return;
                }
                long tickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                if (cancelled) {
                    return;
                }
                long delay;
                // Final partial step: with an interval of 1000 and 500 ms left, the next message
                // is posted after exactly 500 ms, lands on the deadline and runs onFinish instead
                // of onTick.
                if (millisLeft < countDownInterval) {
                    delay = millisLeft;
                } else {
                    // The time onTick took is taken off the wait, so ticks keep their spacing.
                    delay = countDownInterval - (SystemClock.elapsedRealtime() - tickStart);
                    // If onTick ran longer than an interval, whole intervals are skipped: an
                    // interval of 1000 and a 2300 ms onTick give -1300, then -300, then a wait of
                    // 700.
                    while (delay < 0) {
                        delay += countDownInterval;
                    }
                }
                sendMessageDelayed(obtainMessage(MSG), delay);
            }
        }
    };
}
