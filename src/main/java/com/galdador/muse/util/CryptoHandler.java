/*
 * A FIFO queue of messages guarded by the object's lock: pushMessage appends at the tail, and
 * pollMessage takes from the head.
 */
package com.galdador.muse.util;

import android.os.Message;

import java.util.LinkedList;

/**
 * Holds the messages for the crypto service until it is connected.
 */
public class CryptoHandler {
	protected final LinkedList<Message> mMessageQueue = new LinkedList<Message>();

	public synchronized void pushMessage(Message msg) {
		mMessageQueue.add(msg);
	}

	/**
	 * Returns the oldest waiting message, or null when none waits.
	 */
	public synchronized Message pollMessage() {
		return mMessageQueue.poll();
	}
}
