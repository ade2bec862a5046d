/*
 * Encrypts files into a private album directory and decrypts them back into a recovery folder on
 * external storage, reporting progress in a foreground notification and through a Messenger. A
 * start intent carrying "file_path" encrypts one camera file and broadcasts the result, while
 * bound clients send messages that CryptoServiceHandler turns into startEncrypt, startDecrypt,
 * decryptAll or decryptToView calls. Progress lives in mFileAmountList and mFileCurrentIndexList,
 * keyed by request, and updateProgress needs both entries, so a count message must come before a
 * batch's file messages. mClient counts starts and binds, and the service stops when it falls to
 * zero. For viewing, mTaskList maps client ids to encrypted paths and must be filled before a view
 * request arrives.
 */
package com.galdador.muse.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galdador.muse.R;
import com.security.crypto.Crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * All work runs on the thread that owns mHandler, so files are processed one message at a time,
 * each in full before the next message is handled.
 */
public class CryptoService extends Service {

    private static final String TAG = "Gallery/CryptoService";

    // keys of the progress maps
    private static final int SERVICE_IMPORT_HM_KEY = 0;
    private static final int SERVICE_CAMERA_HM_KEY = 0;
    private static final int SERVICE_DECRYPT_HM_KEY = 14;

    // messages exchanged with the bound client
    static final int REQUEST_START_PROGRESS_MONITOR = 0;
    static final int REQUEST_END_ONE_IMPORT = 1;
    static final int REQUEST_IMPORT_GET_MEDIA_COUNT = 2;
    static final int RETURN_ONE_DATA = 3;
    static final int IMPORT_MEDIA_STORE_PROFILE = 4;
    static final int REQUEST_START_PROGRESS_MONITOR_EXPORT = 14;
    static final int REQUEST_START_PROGRESS_MONITOR_VIEW = 15;
    static final int START_DECRYPTANDVIEW_END = 16;
    static final int REQUEST_END_ONE_EXPORT = 17;
    static final int REQUEST_EXPORT_GET_MEDIA_COUNT = 18;
    static final int PUT_DECRYPTANDVIEW_PATH_BYID = 19;
    static final int REMOVE_DECRYPTANDVIEW_PATH_BYID = 20;
    static final int DECRYPTANDVIEW_PATH_NOT_FOUND = 21;
    static final int IMPORT_GET_FILE_PATH_THUMBNAIL_VIEW = 22;
    static final int UNMAP_MEMORY_FILE = 98;
    static final int REQUEST_DECRYPT_ALL = 99;

    /**
     * Read chunk for decryptToView: each read takes at most 5,000,000 decrypted bytes.
     */
    private final int DECRYPT_BUFFER_SIZE = 5 * 1000 * 1000;
    /**
     * Replaced by the replyTo of each message that needs an answer, so every reply goes to
     * whichever client sent the latest such message.
     */
    private Messenger mClientMessenger;
    /**
     * Chooses which reply codes and bundle fields updateProgress uses, and is reset to false when
     * a batch ends.
     */
    private static boolean mDecrypt = false;
    /**
     * Total files per request key, set by the count messages or by decryptAll.
     */
    private HashMap<Integer, Integer> mFileAmountList = new HashMap<Integer, Integer>();
    /**
     * Files handled so far per request key, advanced by startEncrypt, startDecrypt and decryptAll
     * before each progress report.
     */
    private HashMap<Integer, Integer> mFileCurrentIndexList = new HashMap<Integer, Integer>();
    /**
     * While true, startEncrypt appends ".jpg" to the encrypted file's name.
     */
    private static boolean isCameraRequested = false;
    private String mPhotoPath;
    private Crypto mCipher;
    /**
     * Computed once when the class loads, from the external storage root.
     */
    private static final String RECOVERY_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/recovery/";
    private NotificationManager mNotifyManager = null;
    private Notification.Builder mBuilder;
    /**
     * Holds the latest decrypted image until UNMAP_MEMORY_FILE closes it; each view request
     * replaces the reference.
     */
    private MemoryFile mMemoryFile;
    /**
     * Client id to encrypted file path, filled by PUT_DECRYPTANDVIEW_PATH_BYID and consumed by
     * decryptToView.
     */
    private HashMap<Integer, String> mTaskList = new HashMap<Integer, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate CryptoService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The foreground notification is cancelled by the same id that init posted it under.
        mFileCurrentIndexList.clear();
        mFileAmountList.clear();
        if (mNotifyManager != null) {
            mNotifyManager.cancel(CRYPTO_NOTIFICATION);
        }
        mBuilder = null;
        mNotifyManager = null;
        mCipher = null;

        Log.d(TAG, "Destroy CryptoService");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() executed, tasks coming in, startId: " + startId);

        // Set before startEncrypt so the name gets ".jpg"; nothing resets it in between, so the
        // branch below always runs.
        isCameraRequested = true;
        mPhotoPath = intent.getStringExtra("file_path");
        // A new Crypto and a fresh foreground notification for every start command.
        mCipher = new Crypto();
        init();

        // The start counts as a client until the broadcast is sent, so the service stops here only
        // when no bound client remains.
        mClient++;
        // Null when encryption failed, and the broadcast then carries a null encrypted path.
        String encryptedFilePath = startEncrypt(mPhotoPath);

        if(isCameraRequested) {
            isCameraRequested = false;
            Intent it = new Intent(
                    "android.intent.action.ACER_GALLERY_PRIVATE_ALBUM");
            it.putExtra("private_option", "encryptDone");
            it.putExtra("encrypted_file_path", encryptedFilePath);
            it.putExtra("origin_path", mPhotoPath);
            sendBroadcast(it);


            mClient--;
            if(mClient<=0) {
                stopForeground(true);

                // no more tasks,stop service
                stopSelf();
            }
        }

        // Drops the counter that startEncrypt advanced, so the next camera start counts from 1
        // again.
        mFileCurrentIndexList.remove(SERVICE_CAMERA_HM_KEY);

        // If the process dies before stopSelf, the system delivers the same intent again.
        return Service.START_REDELIVER_INTENT;
    }

    private class CryptoServiceHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Encrypts one import file; arg1 is the client's id and goes back as arg2 of
                // RETURN_ONE_DATA.
                case REQUEST_START_PROGRESS_MONITOR:
                    mDecrypt = false;

                    mClientMessenger = msg.replyTo;
                    String filePath = msg.getData().getCharSequence("filePath").toString();
                    String dataPath = msg.getData().getCharSequence("dataPath").toString();
                    int id = msg.arg1;

                    String destPath = startEncrypt(filePath);

                    updateProgress(destPath, dataPath, false, SERVICE_IMPORT_HM_KEY, id);
                    break;
                case IMPORT_MEDIA_STORE_PROFILE:
                    /* Encrypts a profile picture */
                    mDecrypt = false;

                    mClientMessenger = msg.replyTo;
                    String src = msg.getData().getCharSequence("filePath").toString();
                    String des = msg.getData().getCharSequence("dataPath").toString();

                    String path = startEncrypt(src);
                    // Profile pictures report isProfile as 1 and an id of -1.
                    updateProgress(path, des, true, SERVICE_IMPORT_HM_KEY, -1);

                    break;
                case REQUEST_IMPORT_GET_MEDIA_COUNT:
                    // Counts below 1 become 0. Example: arg1 = 3 stores total 3 and index 0, and
                    // the third reported file makes index 3, which ends the batch.
                    int total = msg.arg1 >= 1 ? msg.arg1 : 0;
                    mFileAmountList.put(SERVICE_IMPORT_HM_KEY, total);
                    mFileCurrentIndexList.put(SERVICE_IMPORT_HM_KEY, 0);

                    // Reposting under the same notification id replaces the shown notification
                    // instead of adding another.
                    mBuilder.setContentTitle(getString(2131690051));
                    mNotifyManager.notify(CRYPTO_NOTIFICATION, mBuilder.build());
                    break;
                case REQUEST_EXPORT_GET_MEDIA_COUNT:
                    int total_ = msg.arg1 >= 1 ? msg.arg1 : 0;
                    mFileAmountList.put(SERVICE_DECRYPT_HM_KEY, total_);
                    mFileCurrentIndexList.put(SERVICE_DECRYPT_HM_KEY, 0);

                    mBuilder.setContentTitle(getString(2131690052));
                    mNotifyManager.notify(CRYPTO_NOTIFICATION, mBuilder.build());
                    break;
                // Exports one file; it needs REQUEST_EXPORT_GET_MEDIA_COUNT first, because
                // startDecrypt unboxes the decrypt index.
                case REQUEST_START_PROGRESS_MONITOR_EXPORT:
                    mClientMessenger = msg.replyTo;

                    mDecrypt = true;

                    filePath = msg.getData().getCharSequence("filePath").toString();
                    dataPath = msg.getData().getCharSequence("dataPath").toString();

                    // startDecrypt returns the source path, which is never null, so updateProgress
                    // always reports dataPath for exports.
                    destPath = startDecrypt(filePath);

                    updateProgress(destPath, dataPath, false, SERVICE_DECRYPT_HM_KEY, -1);
                    break;

                case REQUEST_START_PROGRESS_MONITOR_VIEW:
                    mClientMessenger = msg.replyTo;
                    mDecrypt = true;
                    decryptToView(msg.arg1);
                    break;

                // The index restarts at 0, and decryptAll sets the total from the directory
                // listing itself.
                case REQUEST_DECRYPT_ALL: {
                    mClientMessenger = msg.replyTo;

                    mDecrypt = true;

                    mFileCurrentIndexList.put(SERVICE_DECRYPT_HM_KEY, 0);
                    mBuilder.setContentTitle("Removing images from private album")
                            .setTicker("Remove images from private album")
                            .setContentText("Decrypting ...");

                    decryptAll();
                }
                    break;

                case IMPORT_GET_FILE_PATH_THUMBNAIL_VIEW: {
                    mClientMessenger = msg.replyTo;

                    mDecrypt = true;

                    decryptToView(msg.arg1);
                }
                    break;
                // Registers the encrypted path that a later view request for this id will decrypt.
                case PUT_DECRYPTANDVIEW_PATH_BYID:
                {
                    mTaskList.put(msg.arg1, msg.getData().getCharSequence("filePath").toString());
                }
                    break;
                case REMOVE_DECRYPTANDVIEW_PATH_BYID:
                {
                    mTaskList.remove(msg.arg1);
                }
                    break;
                case UNMAP_MEMORY_FILE: {
                    mMemoryFile.close();
                }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Created with the service, so the handler uses the main thread's Looper and every client
     * binds to the same Messenger.
     */
    private CryptoServiceHandler mHandler = new CryptoServiceHandler();
    private Messenger mMessenger = new Messenger(mHandler);
    private int mClient = 0;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind CryptoService");
        mClient++;

        // Each bind recreates the cipher and reposts the foreground notification through init.
        mCipher = new Crypto();
        init();
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind CryptoService");
        mClient--;
        if (mClient <= 0) {
            Log.d(TAG, "there's no more connected client, terminate service...");
            stopSelf();
        }
        // Returning true makes the system call onRebind instead of onBind for later binds.
        return true;
    }

    /**
     * Shared by startForeground, every notify call and the cancel in onDestroy.
     */
    private static final int CRYPTO_NOTIFICATION = 5835;

    /**
     * Sets mNotifyManager and mBuilder, which every handler case and updateProgress use, so it
     * must run before any message is handled.
     */
    private void init() {
        Log.d(TAG, "Init CryptoService");
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, CryptoService.class),
                0);

        mBuilder = new Notification.Builder(this);

        Notification notification = mBuilder
                .setSmallIcon(R.drawable.ic_note_private)
                .setTicker(getString(R.string.private_dir_name))
                .setContentIntent(intent)
                .setOngoing(true).build();

        startForeground(CRYPTO_NOTIFICATION, notification);
    }

    /**
     * Decrypts every file in the private directory into the recovery folder and deletes each
     * source once its plain copy is written. Each entry, skipped or failed, advances the index and
     * calls updateProgress once. Example: 3 entries move the index 1, 2, 3, and the third call
     * sends REQUEST_END_ONE_EXPORT.
     */
    private void decryptAll() {
        File delFile = new File(getAvailableDirectory());
        String[] delList = delFile.list();
        int totalCount = delList.length;

        mFileAmountList.put(SERVICE_DECRYPT_HM_KEY, totalCount);

        Log.e(TAG, "file amount: " + totalCount);

        File scanFile = new File(RECOVERY_FOLDER);
        try {
            scanFile.mkdirs();
        } catch (Exception ex) {
            Log.e(TAG, "decrypt recovery directory open error", ex);
        }

        int index = mFileCurrentIndexList.get(SERVICE_DECRYPT_HM_KEY);
        // Walks the listing from its last entry to its first.
        for (int i = totalCount - 1; i >= 0; i--) {

            index++;

            mFileCurrentIndexList.put(SERVICE_DECRYPT_HM_KEY, index);

            String fileName = delList[i];

            // Both the plain "User" prefix and its toHexString form are checked, because stored
            // names are hex-encoded.
            if (fileName.startsWith(CryptoServiceManager.toHexString("User".getBytes()))
                    || fileName.startsWith("User")
                    || fileName.startsWith("cache")) {
                // user and cache files are not decrypted
                updateProgress(null, null, false, SERVICE_DECRYPT_HM_KEY, -1);
                continue;
            }

            File file = new File(delFile.getAbsolutePath() + "/" + fileName);

            try {
                InputStream bis = new BufferedInputStream(new FileInputStream(file));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(
                        RECOVERY_FOLDER + CryptoServiceManager.fromHexString(fileName)));
                mCipher.decrypt(bis, os, "PASSWORD_PLACEHOLDER");

                if (bis != null)
                    bis.close();
                if (os != null)
                    os.close();
                file.delete(); // only once its plain copy is written
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                // The media scan and progress update run even when decryption throws, so the batch
                // still reaches its total.
                Uri filePath = Uri.parse("file://" + RECOVERY_FOLDER
                        + CryptoServiceManager.fromHexString(fileName));
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePath));

                updateProgress(null, null, false, SERVICE_DECRYPT_HM_KEY, -1);
            }
        }
    }

    /**
     * Sends the decrypted image of a registered id to the client as a shared-memory descriptor in
     * START_DECRYPTANDVIEW_END with arg1 = id; an unregistered id gets
     * DECRYPTANDVIEW_PATH_NOT_FOUND instead.
     */
    private void decryptToView(int id) {
        if (!mTaskList.containsKey(id)) {
            Message msg = Message.obtain();
            msg.what = DECRYPTANDVIEW_PATH_NOT_FOUND;
            msg.arg1 = id;
            try {
                mClientMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        File file = new File(mTaskList.get(id));
        InputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // When this returns null, no reply is sent and the id stays registered.
            InputStream os = mCipher.decryptAndView(bis, "PASSWORD_PLACEHOLDER");

            if (os != null) {
                Message msg = Message.obtain();

            	int count=0;
            	int fileLength = 0;
            	byte[] oBuffer;
                byte[] tmp = null;
                oBuffer=new byte[DECRYPT_BUFFER_SIZE];
                // Each chunk is appended by allocating a larger array. Example: reads of 5,000,000
                // and 1,200,000 bytes leave tmp and fileLength at 6,200,000.
                while ((count = os.read(oBuffer))!= -1){
                    fileLength += count;

                    if (tmp == null) {
                        tmp = new byte[count];
                        System.arraycopy(oBuffer, 0, tmp, 0, count);
                    } else {
                        byte[] tmp2 = new byte[tmp.length + count];
                        System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
                        System.arraycopy(oBuffer, 0, tmp2, tmp.length, count);

                        tmp = new byte[tmp2.length];
                        System.arraycopy(tmp2, 0, tmp, 0, tmp2.length);
                    }
                }
                // Sized exactly to the decrypted length so the single write of tmp fills it.
                mMemoryFile = new MemoryFile(
                        "private_file", fileLength);

                ParcelFileDescriptor imageSharedMem;

                OutputStream outputStream = mMemoryFile.getOutputStream();
                outputStream.write(tmp);
                outputStream.flush();
                outputStream.close();

                // The duplicated descriptor is what gets parceled to the client, while mMemoryFile
                // stays open until UNMAP_MEMORY_FILE.
                imageSharedMem = ParcelFileDescriptor.dup(mMemoryFile
                        .getFileDescriptor());

                // Consumed here, so asking to view the same id again answers not found until it is
                // registered again.
                mTaskList.remove(id);

                msg.getData().putParcelable("ParcelFileDescriptor", imageSharedMem);
                msg.what = START_DECRYPTANDVIEW_END;
                msg.arg1 = id;
                mClientMessenger.send(msg);

                os.close();

                stopForeground(true);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            mTaskList.remove(id);
            decryptToView(id); // answered as not found, so the client stops waiting
        }
    }

    /**
     * Advances the decrypt index, then writes the plain copy into the recovery folder under the
     * name that fromHexString gives for the stored name, and asks the media scanner to index it.
     * The source file is kept, and its path is returned even when decryption failed.
     */
    private String startDecrypt(String src) {
        File file = new File(src);
        String destFileName = file.getName();

        // Requires the entry set by REQUEST_EXPORT_GET_MEDIA_COUNT, since unboxing a missing entry
        // throws.
        int index = mFileCurrentIndexList.get(SERVICE_DECRYPT_HM_KEY);
        index++;
        mFileCurrentIndexList.put(SERVICE_DECRYPT_HM_KEY, index);

        {
            try {
                File scanFile = new File(RECOVERY_FOLDER);
                scanFile.mkdirs();
            } catch (Exception ex) {
                Log.e(TAG, "decrypt recovery directory open error", ex);
                return null;
            }
        }

        try {
            InputStream bis = new BufferedInputStream(new FileInputStream(file));
            OutputStream os = new BufferedOutputStream(new FileOutputStream(RECOVERY_FOLDER
                    + CryptoServiceManager.fromHexString(destFileName)));
            mCipher.decrypt(bis, os, "PASSWORD_PLACEHOLDER");
            if (bis != null)
                bis.close();
            if (os != null)
                os.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            Uri filePath = Uri.parse("file://" + RECOVERY_FOLDER
                    + CryptoServiceManager.fromHexString(destFileName));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePath));
        }

        return file.getAbsolutePath();
    }

    /**
     * Encrypts the file into the private album directory.
     *
     * @param src path of the file to encrypt
     * @return enFile.getAbsolutePath(), or null when the file could not be encrypted
     */
    private String startEncrypt(String src) {
        // Example: a camera file named IMG_1 is stored under the toHexString form of "IMG_1.jpg",
        // and fromHexString maps that name back on decryption.
        File file = new File(src);

        String destFileName = null;
        if (isCameraRequested) {
            destFileName = file.getName() + ".jpg";
        } else {
            destFileName = file.getName();
        }

        // getBytes uses the platform default charset.
        destFileName = CryptoServiceManager.toHexString(destFileName.getBytes());

        File cacheFolder = new File(getAvailableDirectory());
        cacheFolder.mkdirs();

        File enFile = new File(getAvailableDirectory() + "/" + destFileName);

        int index = 0;

        // A missing entry counts as 0, so camera starts work without any count message.
        if (mFileCurrentIndexList.get(SERVICE_IMPORT_HM_KEY) == null) {
            index = 0;
        } else {
            index = mFileCurrentIndexList.get(SERVICE_IMPORT_HM_KEY);
        }

        // Counted before the attempt, so a failed file still advances the progress and the batch
        // can still reach its total.
        index++;
        mFileCurrentIndexList.put(SERVICE_IMPORT_HM_KEY, index);

        try {
            InputStream bis = new BufferedInputStream(new FileInputStream(file));
            OutputStream os = new BufferedOutputStream(new FileOutputStream(enFile));
            mCipher.encrypt(bis, os, "PASSWORD_PLACEHOLDER");

            if (bis != null)
                bis.close();
            if (os != null)
                os.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }

        return enFile.getAbsolutePath();
    }

    /**
     * Shows index out of total in the notification and reports the file to the client when a path
     * was given. When index equals total, it sends the end message, finishes the notification, and
     * removes both map entries for the request. Both entries must exist when it is called.
     */
    private void updateProgress(String encryptedFilePath, String originalFilePath, boolean isProfile,
            int request, int id) {

        if (encryptedFilePath == null) {
            originalFilePath = null; // nothing done to report; the count and the end still follow
        }

        int totalCount = mFileAmountList.get(request);
        int index = mFileCurrentIndexList.get(request);

        mBuilder.setProgress(totalCount, index, false).
                setContentInfo(index + "/" + totalCount);
        mNotifyManager.notify(CRYPTO_NOTIFICATION, mBuilder.build());

        if (originalFilePath != null) { // report the processed file back to
                                        // the client
            try {
                Message msg = Message.obtain();

                Bundle b = new Bundle();
                b.putCharSequence("dataPath", originalFilePath);
                msg.what = RETURN_ONE_DATA;
                // arg1 carries the running index, so the client can track position within the
                // batch.
                msg.arg1 = index;

                // Export replies carry only dataPath, while import replies add the encrypted path,
                // isProfile as 1 or 0, and the client id in arg2.
                if (mDecrypt) {
                    msg.setData(b);
                    mClientMessenger.send(msg);
                } else {
                    b.putCharSequence("encryptedFilePath", encryptedFilePath);
                    b.putShort("isProfile", isProfile ? (short) 1 : (short) 0);

                    msg.arg2 = id;
                    msg.setData(b);
                    mClientMessenger.send(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only exact equality ends a batch. If more files arrive than were counted, the index
        // passes the total and no end message is sent.
        if (totalCount == index) {
            try {
                Message msg = Message.obtain();
                msg.arg1 = index;
                if (mDecrypt) {
                    msg.what = REQUEST_END_ONE_EXPORT;
                } else {
                    msg.what = REQUEST_END_ONE_IMPORT;
                }

                mClientMessenger.send(msg);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The notification is finished even when sending the end message throws.
                mBuilder
                .setContentText(
                        mDecrypt ? getString(R.string.removing_private_complete)
                                : getString(R.string.adding_private_complete))
                                .setOngoing(false)
                                .setProgress(0,0,false)
                                .setAutoCancel(true)
                                .setContentInfo(null);

                mNotifyManager.notify(CRYPTO_NOTIFICATION, mBuilder.build());

                stopForeground(true);

                // With the entries removed, the next batch needs a new count message before
                // updateProgress can run.
                mFileAmountList.remove(request);
                mFileCurrentIndexList.remove(request);

                mDecrypt = false; // finish one batch, reset variable
            }
        }
    }

    /**
     * Uses /data/extra/private_album when /data/extra is readable, writable and executable;
     * otherwise both remaining branches give the app's files/private_album path.
     */
    public static String getAvailableDirectory() {
        String path;

        // if partition is exist
        File file = new File("/data/extra");
        if (file.exists() && file.canWrite() && file.canRead()
                && file.canExecute()) {
                path = "/data/extra/private_album";
        } else {
            file = new File("/data/data/com.galdador.muse/files/private_album");
            if ((file.exists() && file.canWrite() && file.canRead()
                    && file.canExecute())) {
                path = file.getPath();
            } else {
                path = "/data/data/com.galdador.muse/files/private_album";
            }
        }
        return path;
    }
}
