/*
 * Hands messages from any thread to one worker thread, one at a time. sendMessage posts to a
 * handler on the pick thread, which copies each message into a shared list. The process thread
 * polls that list every 50 ms, removes its head and passes it to Processor, which does nothing
 * here. finish stops the processor, waits for it to exit, then quits the pick looper.
 */
package com.cyritro.haascloudfingerprintlock.msgqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class MsgQueue {
	private List<Message> msg_list = null;

	public MsgQueue() {
		msg_list = new LinkedList<Message>();

		pickMessageThread = new PickMessageThread();
		pickMessageThread.start();

		processMessageThread = new ProcessMessageThread();
		processMessageThread.start();
	}
	public void finish() {
		processMessageThread.finish();
		// Spins until the processor loop exits, which can take one 50 ms sleep plus the current
		// Processor call.
		while (!processMessageThread_stopped) {}
		processMessageThread = null;

		pickMessageThread.finish();
		pickMessageThread = null;

		msg_list = null;
	}

	public PickMessageThread pickMessageThread = null;
	private class PickMessageThread extends Thread {
		private static final String TAG = "MsgQueue.PickMessageThread";
		private Handler handler;

		public void finish() {
			if(null!=handler)
				handler.getLooper().quit();
		}
		public boolean sendMessage(Message msg) {
			// Returns false until run has created the handler, so a send right after construction
			// can fail.
			return ((null!=handler) ? handler.sendMessage(msg) : false );
		}
		@Override
		public void run() {
			Log.d(TAG, "started");

			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					synchronized (msg_list) {
						Message msg2 = new Message();
						// The Looper recycles msg once handleMessage returns, so a copy is stored
						// instead.
						msg2.copyFrom(msg);
						if(null!=msg_list)
							msg_list.add(msg2);
					}
				}
			};

			Looper.loop();
			Log.d(TAG, "finished");
		}
	}

	public ProcessMessageThread processMessageThread = null;
	private volatile boolean processMessageThread_stopped = false;
	private class ProcessMessageThread extends Thread {
		private static final String TAG = "MsgQueue.ProcessMessageThread";
		private volatile boolean running = true;
		private static final long SLEEP = 50;
		public void finish() {
			running = false;
		}
		@Override
		public void run() {
			Log.d(TAG, "started");
			Looper.prepare();

			Message process_msg = null;
			while (running) {
				synchronized (msg_list) {
					// At most one message is taken per pass, which caps delivery near 20 per
					// second at a 50 ms sleep.
					if(msg_list.size() > 0 && null == process_msg) {
						if (msg_list.size() > 0) {
							process_msg = new Message();
							process_msg.copyFrom(msg_list.get(0));
							msg_list.remove(0);
						}
					}
				}
				if (null!=process_msg) {
					// Called outside the lock, so the pick thread can keep queueing while a
					// message is processed.
					Processor(process_msg);
					process_msg = null; // 把对象移交给处理函数就应该让它消失
				}
				try {
					Thread.sleep(SLEEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			processMessageThread_stopped = true;
			Log.d(TAG, "finished");
		}
	}

	public boolean sendMessage(Message msg) {
		return ((null != pickMessageThread) ? pickMessageThread.sendMessage(msg) : false);
	}

	public void Processor(Message msg) {}
}
