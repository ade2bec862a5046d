/*
 * Sends encryption and decryption requests to CryptoService over a Messenger and routes its
 * replies back to the gallery. Until the service connects, requests are parked through pushMessage
 * on the EncryptHandler and DecryptHandler singletons, and onServiceConnected drains them with
 * pollMessage. Replies reach IncomingMessageHandler, which posts progress to the dialog handler,
 * runs encryption callbacks and unbinds once an import or export ends. decryptAndView blocks on
 * this manager's monitor until the handler records a state and a stream for the job id. The
 * binding flags, the service messenger and both queues are static, so every instance shares one
 * connection.
 */
package com.galdador.muse.util;

import android.util.Log;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.data.LocalImage;
import com.galdador.muse.ui.MenuExecutor;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoServiceManager {

	private static final String TAG = "Gallery/CryptoServiceManager";
	/**
	 * Static, so shared by all instances; isConnected decides whether a request is queued or sent
	 * at once.
	 */
	private static boolean isBound = false;
	private static boolean isConnected = false;
	private static Messenger mServiceMessenger;
	private Messenger mMessenger;
	private Context mContext;

	private IncomingMessageHandler mHandler;

	private HashMap<Integer, LocalImage.ImageEncryptedCallback> mEncryptedCallback;
	private static LinkedList mTaskQueue = new LinkedList();
	private CryptoService mService = null;

	private static int mCurrentDecryptedImageId = -1;
	private static DecryptHandler mDecryptHandler;
	private static EncryptHandler mEncryptHandler;
	private Handler mDialogHandler;
	private MenuExecutor.ProgressListener mDialogListener;
	/**
	 * Streams built by the reply handler, keyed by job id, waiting to be taken by the matching
	 * decryptAndView call.
	 */
	private ConcurrentHashMap<Integer, InputStream> mDecryptedList;
	/**
	 * Per-job state written by the reply handler and read by decryptAndView under this manager's
	 * monitor.
	 */
	private ConcurrentHashMap<Integer, Integer> mDecryptedStateList;
	private static int mTotal;

	/**
	 * onServiceDisconnected only logs, so isConnected stays true until doUnbindService resets it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG,
					"********************* Encrypt service disconnected");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,
					"********************* Encrypt service connected");
			isConnected = true;
			// Replies are handled on the looper of the thread running this callback, which Android
			// makes the main thread. decryptAndView must therefore run on another thread, or its
			// wait would keep the reply from ever being handled.
			mHandler = new IncomingMessageHandler(Looper.myLooper());
			mServiceMessenger = new Messenger(service);
			mMessenger = new Messenger(mHandler);
			// send all waited task
			Message msg;

			// Queued decrypt messages go out before queued encrypt messages, and both get replyTo
			// set by the send methods.
			while ((msg = mDecryptHandler.pollMessage()) != null)
				sendDecryptMessage(msg);

			while ((msg = mEncryptHandler.pollMessage()) != null)
				sendEncryptMessage(msg);
		}
	};

	/**
	 * Writes each byte as two lower-case hex digits, negative bytes included, so {0x0A, (byte)
	 * 0xFF} gives "0aff".
	 */
	public static String toHexString(byte[] ba) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < ba.length; i++) {
			str.append(String.format("%02x", ba[i]));
		}
		return str.toString();
	}

	/**
	 * Turns each pair of hex digits into one char, so "4142" gives "AB"; an odd length makes
	 * substring throw on the last pair.
	 */
	public static String fromHexString(String hex) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			str.append((char) Long.parseLong(hex.substring(i, i + 2), 16));
		}
		return str.toString();
	}

	/**
	 * Only prepares the maps and fetches the shared queues; nothing is bound until bindService is
	 * called.
	 */
	public CryptoServiceManager(GalleryApp app) {
		Log.d(TAG, "CryptoServiceManager constructor");
		mEncryptedCallback = new HashMap<Integer, LocalImage.ImageEncryptedCallback>();
		mDecryptedList = new ConcurrentHashMap<Integer, InputStream>();
		mDecryptedStateList = new ConcurrentHashMap<Integer, Integer>();

		mContext = app.getAndroidContext();

		mEncryptHandler = EncryptHandler.getInstance();
		mDecryptHandler = DecryptHandler.getInstance();

	}

	/**
	 * Task 0 sends an import count through the encrypt queue and task 1 sends an export count
	 * through the decrypt queue. Any other task value sends nothing, though mTotal is still
	 * updated.
	 */
	public void setFileAmountAndTask(int fileAmount, int task) {
		mTotal = fileAmount;
		Message msg = Message.obtain();

		switch (task) {
		case 0:
			msg.what = CryptoService.REQUEST_IMPORT_GET_MEDIA_COUNT;
			msg.arg1 = mTotal;
			if (!isConnected)
				mEncryptHandler.pushMessage(msg);
			else
				sendSetFileAmountMessage(msg);
			break;
		case 1:
			msg.what = CryptoService.REQUEST_EXPORT_GET_MEDIA_COUNT;
			msg.arg1 = mTotal;
			if (!isConnected)
				mDecryptHandler.pushMessage(msg);
			else
				sendSetFileAmountMessage(msg);
			break;
		}
	}

	public void unbindService() {
		doUnbindService();
	}

	/**
	 * isBound takes bindService's result, so a failed bind leaves it false and a later call tries
	 * again.
	 */
	public void bindService() {
		if (!isBound) {
			Intent intentCryptoService = new Intent(mContext,
					CryptoService.class);
			isBound = mContext.bindService(intentCryptoService,
					mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Null paths are left out of the bundle rather than stored as null.
	 */
	public void decrypt(String filePath, String dataPath) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();

		if (filePath != null)
			b.putCharSequence("filePath", filePath);
		if (dataPath != null)
			b.putCharSequence("dataPath", dataPath);

		msg.setData(b);
		msg.what = CryptoService.REQUEST_START_PROGRESS_MONITOR_EXPORT;
		if (!isConnected) {
			if (mDecryptHandler == null)
				mDecryptHandler = DecryptHandler.getInstance();
			mDecryptHandler.pushMessage(msg);
		} else
			sendDecryptMessage(msg);
	}

	/**
	 * The callback is stored under localImageId and later looked up by the reply's arg2. Profile
	 * requests carry no id in arg1.
	 */
	public void encrypt(String filePath, String dataPath, boolean isProfile,
			int localImageId, LocalImage.ImageEncryptedCallback cb) {
		if (cb != null)
			mEncryptedCallback.put(localImageId, cb);

		Message msg = Message.obtain();
		Bundle b = new Bundle();

		if (filePath != null)
			b.putCharSequence("filePath", filePath);
		if (dataPath != null)
			b.putCharSequence("dataPath", dataPath);

		msg.setData(b);
		if (isProfile) {
			msg.what = CryptoService.IMPORT_MEDIA_STORE_PROFILE;
		} else {
			msg.what = CryptoService.REQUEST_START_PROGRESS_MONITOR;
			msg.arg1 = localImageId;
		}
		if (!isConnected) {
			if (mEncryptHandler == null)
				mEncryptHandler = EncryptHandler.getInstance();

			mEncryptHandler.pushMessage(msg);
		} else
			sendEncryptMessage(msg);
	}

	public void encryptProfile(String filePath, String dataPath) {
		encrypt(filePath, dataPath, true, -1, null);
	}

	/**
	 * Unlike the other send paths, no replyTo is set here; counts that were queued before the
	 * connection get one when they are flushed.
	 */
	private void sendSetFileAmountMessage(Message msg) {
		try {
			mServiceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Registers the file path for a view job id with the service, queued if the service is not yet
	 * connected.
	 */
	public void updateDecryptTable(int jobId, String localFilePath) {
		Message msg = Message.obtain();
		msg.what = CryptoService.PUT_DECRYPTANDVIEW_PATH_BYID;
		Bundle bundle = new Bundle();
		bundle.putCharSequence("filePath", localFilePath);
		msg.arg1 = jobId;
		msg.setData(bundle);
		if (!isConnected)
			mDecryptHandler.pushMessage(msg);
		else
			sendDecryptMessage(msg);
	}

	public void cancelDecryptJob(int jobId) {
		Message msg = Message.obtain();
		msg.what = CryptoService.REMOVE_DECRYPTANDVIEW_PATH_BYID;
		msg.arg1 = jobId;
		if (!isConnected)
			mDecryptHandler.pushMessage(msg);
		else
			sendDecryptMessage(msg);
	}

	/**
	 * Returns the stream for jobId, or null if jc is cancelled before the request or after the
	 * result arrives. The stream is removed from the map, so each result is handed over only once.
	 */
	public InputStream decryptAndView(ThreadPool.JobContext jc, int jobId) {
		if (jc != null && jc.isCancelled())
			return null;

		// 0: decrypting, 1: decrypted, 2: interrupted
		mDecryptedStateList.put(jobId, 0);

		// The state was set to 0 before the request goes out, so a fast reply cannot be
		// overwritten by it.
		Message msg = Message.obtain();
		msg.what = CryptoService.REQUEST_START_PROGRESS_MONITOR_VIEW;
		msg.arg1 = jobId;

		if (!isConnected)
			mDecryptHandler.pushMessage(msg);
		else
			sendDecryptMessage(msg);

		// block until the incoming handler reports a result for this job; the state is read again
		// under the lock it notifies with, so a result that came in between is not missed
		while (mDecryptedStateList.get(jobId).intValue() == 0) {
			try {
				synchronized (this) {
					if (mDecryptedStateList.get(jobId).intValue() == 0) wait();
				}
			} catch (Exception ex) {
				Log.w(TAG, "ignore exception", ex);
			}
		}
		// Cleared whether the job succeeded (1) or was not found (2); on 2 no stream was stored,
		// so the final remove returns null.
		mDecryptedStateList.remove(jobId);

		if (jc != null && jc.isCancelled()) {
			mDecryptedList.remove(jobId);
			return null;
		}

		return mDecryptedList.remove(jobId);
	}

	/**
	 * Passes no job context, so this wait cannot be cancelled.
	 */
	public InputStream getDecryptedUserInfo(int jobId) {
		return decryptAndView(null, jobId);
	}

	/**
	 * The reply handler uses both without null checks and doUnbindService clears them, so they
	 * must be set again before each session that reports progress.
	 */
	public void setDialogHandler(Handler cryptoServiceDlgHandler,
			MenuExecutor.ProgressListener localImageDlgListener) {
		mDialogHandler = cryptoServiceDlgHandler;
		mDialogListener = localImageDlgListener;
	}

	private void sendDecryptMessage(Message msg) {
		msg.replyTo = mMessenger;

		try {
			mServiceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendEncryptMessage(Message msg) {
		msg.replyTo = mMessenger;

		try {
			mServiceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The unbind call is skipped unless the manager is both bound and connected, but all state is
	 * reset anyway, so later requests are queued again until the next connection.
	 */
	private void doUnbindService() {
		if (isBound && mServiceMessenger != null) {
			mContext.unbindService(mConnection);
		}
		isBound = false;
		mServiceMessenger = null;
		isConnected = false;
		mMessenger = null;
		mHandler = null;
		mDialogHandler = null;
		mDialogListener = null;
	}

	/**
	 * Holds encrypt-side messages until a connection exists; a single instance is created eagerly
	 * and shared process-wide.
	 */
	private static class EncryptHandler extends CryptoHandler {
		private static EncryptHandler mEncryptHandler = new EncryptHandler();

		public static EncryptHandler getInstance() {
			return mEncryptHandler;
		}

		private EncryptHandler() {
			// mMessageQueue is inherited from CryptoHandler and is emptied when the single
			// instance is created.
			mMessageQueue.clear();
		}
	}

	private static class DecryptHandler extends CryptoHandler {
		private static DecryptHandler mDecryptHandler = new DecryptHandler();

		public static DecryptHandler getInstance() {
			return mDecryptHandler;
		}

		private DecryptHandler() {
			mMessageQueue.clear();
		}
	}

	private class IncomingMessageHandler extends Handler {

		public IncomingMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ParcelFileDescriptor memFileDes;
			BufferedInputStream is;

			switch (msg.what) {
			// Import finished: posts dialog code 1 with arg1, resets mTotal, posts code 6, then
			// unbinds, so the next request needs a new binding.
			case CryptoService.REQUEST_END_ONE_IMPORT: {
				mDialogHandler
						.sendMessage(mDialogHandler.obtainMessage(
								1, msg.arg1, 0,
								mDialogListener));
				mTotal = 0;
				mDialogHandler.sendMessage(mDialogHandler.obtainMessage(
						6, mDialogListener));
				doUnbindService();
			}
				break;
			// Posts dialog code 2 with arg1 for each item. With a bundle, the callback stored
			// under arg2 runs only for non-profile replies that carry an encrypted path, and code
			// 5 carries dataPath.
			case CryptoService.RETURN_ONE_DATA: {
				mDialogHandler
						.sendMessage(mDialogHandler.obtainMessage(
								2, msg.arg1, 0,
								mDialogListener));
				if (msg.getData() != null) {
					String dataPath;
					CharSequence encryptedFilePath;

					dataPath = msg.getData()
							.getCharSequence("dataPath")
							.toString();
					encryptedFilePath = msg
							.getData()
							.getCharSequence("encryptedFilePath");

					if (msg.getData().getShort("isProfile") == 0
							&& encryptedFilePath != null)
						mEncryptedCallback.get(msg.arg2).onImageEncrypted(
								encryptedFilePath.toString(), dataPath);

					mDialogHandler.sendMessage(mDialogHandler.obtainMessage(
							5, dataPath));
				}
			}
				break;
			// Marks the job interrupted and wakes every waiter; each waiter rechecks the state of
			// its own job.
			case CryptoService.DECRYPTANDVIEW_PATH_NOT_FOUND:
				synchronized (CryptoServiceManager.this) {
					mDecryptedStateList.put(msg.arg1, 2);
					CryptoServiceManager.this.notifyAll();
				}
				break;
			// Export finished: same as the import end, but it posts code 7 and keeps mTotal.
			case CryptoService.REQUEST_END_ONE_EXPORT: {
				mDialogHandler
						.sendMessage(mDialogHandler.obtainMessage(
								1, msg.arg1, 0,
								mDialogListener));
				mDialogHandler.sendMessage(mDialogHandler.obtainMessage(
						7, mDialogListener));
				doUnbindService();
			}
				break;
			case CryptoService.START_DECRYPTANDVIEW_END:
				// The bundle needs this class loader to unparcel the ParcelFileDescriptor.
				msg.getData().setClassLoader(
						ParcelFileDescriptor.class.getClassLoader());
				memFileDes = msg.getData().getParcelable(
						"ParcelFileDescriptor");

				// Without a readable stream the job ends as not found, so its caller stops waiting.
				if (memFileDes == null) {
					Log.i(TAG, "Failed to get memory file descriptor.");
					// Posted to this same handler, so the job is marked not found on a later pass
					// and its waiter wakes.
					sendMessage(obtainMessage(CryptoService.DECRYPTANDVIEW_PATH_NOT_FOUND, msg.arg1, 0));
					break;
				}

				// The stream is stored before the state turns to 1, and both happen under the
				// monitor, so a woken waiter always finds the stream.
				synchronized (CryptoServiceManager.this) {
					try {
						FileDescriptor fileDes = memFileDes.getFileDescriptor();
						if (fileDes == null) {
							Log.i(TAG, "Failed to get memory file descriptor.");
							sendMessage(obtainMessage(CryptoService.DECRYPTANDVIEW_PATH_NOT_FOUND, msg.arg1, 0));
							break;
						}

						is = new BufferedInputStream(new FileInputStream(
								fileDes));
						if (is != null) {
							mDecryptedList.put(msg.arg1, is);
							mDecryptedStateList.put(msg.arg1, 1);
							CryptoServiceManager.this.notifyAll();
							// After the descriptor is wrapped, the service is told to unmap its
							// memory file; this message carries no replyTo.
							Message closePfdMsg = Message.obtain();
							closePfdMsg.what = CryptoService.UNMAP_MEMORY_FILE;
							try {
								mServiceMessenger.send(closePfdMsg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to get memory file.");
						e.printStackTrace();
						sendMessage(obtainMessage(CryptoService.DECRYPTANDVIEW_PATH_NOT_FOUND, msg.arg1, 0));
					}
				}
				break;
			}
			// Called for every message, handled or not.
			super.handleMessage(msg);
		}
	}

}
