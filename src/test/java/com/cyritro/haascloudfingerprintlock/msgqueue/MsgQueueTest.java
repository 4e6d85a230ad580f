/*
 * Tests that a message posted to MsgQueue reaches Processor, which runs on the queue's own thread,
 * so a latch carries the result back.
 */
package com.cyritro.haascloudfingerprintlock.msgqueue;

import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MsgQueueTest {

    @Test
    public void aSentMessageReachesTheProcessor() throws Exception {
        final CountDownLatch processed = new CountDownLatch(1);
        MsgQueue queue = new MsgQueue() {
            @Override
            public void Processor(Message msg) {
                if (msg.what == 5) {
                    processed.countDown();
                }
            }
        };
        // Refused until the pick thread has its handler.
        for (int i = 0; i < 100 && !queue.sendMessage(Message.obtain(null, 5)); i++) {
            Thread.sleep(20);
        }
        assertTrue(processed.await(5, TimeUnit.SECONDS));
        // Stops the queue's thread so it does not outlive the test.
        queue.finish();
    }
}
