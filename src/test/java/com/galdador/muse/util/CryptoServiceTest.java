/*
 * Exercises the private album's encryption paths under Robolectric: the broadcast and service
 * start that encrypt a camera photo, a CryptoServiceManager talking to a bound CryptoService
 * through Messengers, export to the recovery folder, decode-for-view jobs, profile storage and the
 * decrypt-all request. Each test is bracketed by TestEnv.setUp and TestEnv.tearDown. Results are
 * checked by decrypting album files with Crypto, by reading the recovery folder found through
 * reflection, and by the codes gathered in mSent and mDialog. Work queued on the main looper runs
 * only when a test calls idle or TestEnv.idleUntil, so every request is followed by one of them
 * before its assertions.
 */
package com.galdador.muse.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapRegionDecoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galdador.muse.TestEnv;
import com.galdador.muse.app.AbstractGalleryActivity;
import com.galdador.muse.app.GalleryActivity;
import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.data.PrivateImage;
import com.galdador.muse.data.PrivateItemManager;
import com.security.crypto.Crypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CryptoServiceTest {
    /**
     * Passed to Crypto.decrypt in decrypt(File), so the byte comparisons check what the service
     * wrote against what this key recovers.
     */
    private static final String KEY = "PASSWORD_PLACEHOLDER"; // the key CryptoService uses

    /**
     * Gives each test its own folder for source photos, removed after the test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    /**
     * Returned by TestEnv.bindCryptoService and null until bindCryptoService runs; the decrypt-all
     * test sends a raw request through it.
     */
    private Messenger mServiceMessenger;
    /** What the clients sent the bound service. */
    private final List<Integer> mSent = new ArrayList<Integer>();
    /** What the managers sent the dialog handler. */
    private final List<Object> mDialog = new ArrayList<Object>();
    /**
     * Bound to the main looper, so replies reach handleMessage only when the looper is idled.
     */
    private final Handler mDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Code 5 carries an item path in obj, so it is stored as text to let assertions see
            // which item was reported; for example what 5 with obj "/local/image/item/1" becomes
            // "5:/local/image/item/1". Every other code is stored as the bare Integer.
            mDialog.add(msg.what == 5 ? "5:" + msg.obj : msg.what);
        }
    };

    @Before
    public void setUp() {
        TestEnv.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    /**
     * TestEnv fills mSent as client messages reach the service, so tests that talk to
     * CryptoService call this before building a manager or sending anything.
     */
    private void bindCryptoService() {
        mServiceMessenger = TestEnv.bindCryptoService(mApp, mSent);
    }

    /**
     * Runs every message and runnable due on the main looper, where service work and handler
     * replies are queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the call on another thread while the main looper turns, as on a device. */
    private static <T> T callInBackground(final Callable<T> call) throws Exception {
        // Slot 0 takes the result and slot 1 any throwable; an array lets the lambda write them,
        // since a captured local must be effectively final.
        final Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        thread.start();
        // Turning the main looper while waiting lets anything the worker posts to the main thread
        // run; a plain join would leave it unprocessed.
        TestEnv.idleUntil(() -> !thread.isAlive());
        // A failure on the worker thread fails the test with the original throwable as the cause.
        if (result[1] != null) throw new AssertionError((Throwable) result[1]);
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** CryptoService's recovery folder, fixed when the class was first loaded. */
    private static File recovered(String name) throws Exception {
        // RECOVERY_FOLDER is private and static, hence setAccessible and get(null).
        Field folder = CryptoService.class.getDeclaredField("RECOVERY_FOLDER");
        folder.setAccessible(true);
        return new File((String) folder.get(null), name);
    }

    private static byte[] decrypt(File file) throws Exception {
        // The whole plaintext is gathered in memory; try-with-resources closes the file even if
        // Crypto throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            new Crypto().decrypt(in, out, KEY);
        }
        return out.toByteArray();
    }

    private File encryptIntoAlbum(File plain) throws Exception {
        // Names the album file by the hex form of the plain file's name bytes, the naming the
        // tests also use to find files the service writes.
        return TestEnv.encrypt(plain, new File(TestEnv.ALBUM,
                CryptoServiceManager.toHexString(plain.getName().getBytes())));
    }

    /** A photo in the private album, as the camera leaves it: encrypted file and record. */
    private PrivateImage privatePhoto(String name) throws Exception {
        // A 320x240 JPEG, the size the view test checks on the decoder.
        File original = TestEnv.writeJpeg(mTemp.newFile(name), 320, 240, 0);
        // The copy is what gets encrypted while the original's path goes into the record, so the
        // encrypted file carries the name ending in ".copy" that the export test expects in
        // recovery.
        File copy = mTemp.newFile(name + ".copy");
        Files.copy(original.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File encrypted = encryptIntoAlbum(copy);
        GalleryApp app = (GalleryApp) mApp;
        PrivateItemManager items = app.getPrivateItemManager();
        // Records the encrypted path together with the original's path.
        items.addPrivateItemFromCamera(encrypted.getPath(), original.getPath());
        // getId returns the id just assigned, so the first photo of a test resolves to
        // "/private/image/item/0".
        return (PrivateImage) app.getDataManager().getMediaObject("/private/image/item/" + items.getId());
    }

    @Test
    public void cameraPhotoIsEncryptedAndRecorded() throws Exception {
        File photo = TestEnv.writeJpeg(mTemp.newFile("IMG_7"), 320, 240, 0);
        byte[] plain = Files.readAllBytes(photo.toPath());
        // The receiver only starts CryptoService; Robolectric does not run started services.
        mApp.sendBroadcast(new Intent("android.intent.action.ACER_GALLERY_PRIVATE_ALBUM")
                .putExtra("private_option", "encryptPhoto").putExtra("file_path", photo.getPath()));
        idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(CryptoService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the captured intent and runs onStartCommand by hand.
        Robolectric.buildService(CryptoService.class, started).create().startCommand(0, 1);
        idle();

        // Expected under the hex form of "IMG_7.jpg" although the source file is named "IMG_7".
        File encrypted = new File(TestEnv.ALBUM, CryptoServiceManager.toHexString("IMG_7.jpg".getBytes()));
        assertArrayEquals(plain, decrypt(encrypted));
        // The plain photo is deleted once it is encrypted.
        assertFalse(photo.exists());
        PrivateItemManager items = PrivateItemManager.getInstance(mApp);
        // The record's fields are joined by "#;#": the encrypted path first, then the name
        // "IMG_7".
        assertTrue(items.getPrivateItem(items.getId()).startsWith(encrypted.getPath() + "#;#IMG_7#;#"));
        boolean done = false;
        // Passes if any sent broadcast has the camera action with encryptDone true; the loop ORs
        // over all of them.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            done |= "android.intent.action.ACER_CAMERA_PRIVATE_MODE".equals(sent.getAction())
                    && sent.getBooleanExtra("encryptDone", false);
        }
        assertTrue(done);

        // a photo the album can't take (a folder stands at its name) stays, with no record
        File kept = TestEnv.writeJpeg(mTemp.newFile("IMG_8"), 320, 240, 0);
        // A directory at the target name keeps the encrypted file from being written.
        new File(TestEnv.ALBUM, CryptoServiceManager.toHexString("IMG_8.jpg".getBytes())).mkdirs();
        // Taken before the attempt so the test can show no record was added.
        int id = items.getId();
        // Started with an explicit intent carrying only file_path.
        Robolectric.buildService(CryptoService.class, new Intent(mApp, CryptoService.class)
                .putExtra("file_path", kept.getPath())).create().startCommand(0, 1);
        idle();
        assertTrue(kept.exists());
        assertEquals(id, items.getId());
    }

    @Test
    public void importEncryptsEachFileAndReportsToCallbackAndDialog() throws Exception {
        // Binds first so mSent is wired before the manager binds.
        bindCryptoService();
        File a = mTemp.newFile("a.jpg");
        File b = mTemp.newFile("b.jpg");
        Files.write(a.toPath(), "first".getBytes());
        Files.write(b.toPath(), "second".getBytes());
        final List<String> encrypted = new ArrayList<String>();
        CryptoServiceManager manager = new CryptoServiceManager((GalleryApp) mApp);
        manager.setDialogHandler(mDialogHandler, null);
        manager.bindService();
        // Announces three files for task 0, the task used for importing here; export below uses 1.
        manager.setFileAmountAndTask(3, 0);
        // The callback receives the album path written and the item path passed in, joined here
        // with "|" for the assertion.
        manager.encrypt(a.getPath(), "/local/image/item/1", false, 1, (path, data) -> encrypted.add(path + "|" + data));
        manager.encrypt(b.getPath(), "/local/image/item/2", false, 2, (path, data) -> encrypted.add(path + "|" + data));
        // a file that can't be read is not reported as encrypted, and the batch still ends
        manager.encrypt(new File(mTemp.getRoot(), "gone.jpg").getPath(), "/local/image/item/3", false, 3,
                (path, data) -> encrypted.add(path + "|" + data));
        // One idle runs all three requests and the end of the batch.
        idle();

        String hexA = TestEnv.ALBUM + "/" + CryptoServiceManager.toHexString("a.jpg".getBytes());
        String hexB = TestEnv.ALBUM + "/" + CryptoServiceManager.toHexString("b.jpg".getBytes());
        // Only the two readable files are reported, in the order they were sent.
        assertEquals(List.of(hexA + "|/local/image/item/1", hexB + "|/local/image/item/2"), encrypted);
        assertArrayEquals("second".getBytes(), decrypt(new File(hexB)));
        // Each encrypted file sends 2 and then 5 with its item path; the batch then ends with 1
        // and 6, and the unreadable third file adds nothing.
        assertEquals(List.of(2, "5:/local/image/item/1", 2, "5:/local/image/item/2", 1, 6), mDialog);
        // The manager unbinds once the batch ends, which Robolectric records as an unbound
        // connection.
        assertFalse(shadowOf(mApp).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void exportWritesThePlainCopyToRecovery() throws Exception {
        bindCryptoService();
        PrivateImage image = privatePhoto("IMG_8.jpg");
        CryptoServiceManager manager = new CryptoServiceManager((GalleryApp) mApp);
        manager.setDialogHandler(mDialogHandler, null);
        // One file, task 1; with task 1 the batch ends with 7 rather than 6.
        manager.setFileAmountAndTask(1, 1);
        // Asks the manager to write the plain copy of this private image.
        image.decrypt(manager);
        idle();

        // Named after the copy that privatePhoto encrypted.
        File recovered = recovered("IMG_8.jpg.copy");
        // The recovered bytes must equal what the album file decrypts to with KEY.
        assertArrayEquals(decrypt(new File(image.filePath)), Files.readAllBytes(recovered.toPath()));
        assertEquals(List.of(2, "5:/private/image/item/0", 1, 7), mDialog);
        // The last broadcast asks the media scanner to index the recovered file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(mApp).getBroadcastIntents()
                .get(shadowOf(mApp).getBroadcastIntents().size() - 1).getAction());
        // RECOVERY_FOLDER is fixed at class load rather than per test, so the file is removed
        // here.
        recovered.delete();
    }

    @Test
    public void viewDecodesTheDecryptedPhotoAndUnknownJobsGiveNull() throws Exception {
        bindCryptoService();
        final PrivateImage image = privatePhoto("IMG_9.jpg");
        final CryptoServiceManager manager = new CryptoServiceManager((GalleryApp) mApp);
        final ThreadPool pool = ((GalleryApp) mApp).getThreadPool();
        // requestLargeImage gives a job that the app's ThreadPool runs; get() blocks, so it runs
        // through callInBackground to keep the main looper turning.
        BitmapRegionDecoder decoder = callInBackground(
                () -> pool.submit(image.requestLargeImage(manager), null).get());
        // The decoder reports the 320x240 size privatePhoto wrote.
        assertEquals(320, decoder.getWidth());
        assertEquals(240, decoder.getHeight());

        // A job id the service has never seen is answered with null.
        assertNull(callInBackground(() -> manager.decryptAndView(null, 12345)));
        // a file that can't be decrypted is answered as not found too
        final PrivateImage damaged = privatePhoto("IMG_13.jpg");
        // Overwriting with bytes that are not encrypted data makes decryption fail.
        Files.write(new File(damaged.filePath).toPath(), "damaged".getBytes());
        assertNull(callInBackground(() -> pool.submit(damaged.requestLargeImage(manager), null).get()));
    }

    @Test
    public void cancellingAViewJobTellsTheService() throws Exception {
        bindCryptoService();
        PrivateImage image = privatePhoto("IMG_10.jpg");
        CryptoServiceManager manager = new CryptoServiceManager((GalleryApp) mApp);
        // mDecryptHandler is private and static, hence reflection with get(null).
        Field queueField = CryptoServiceManager.class.getDeclaredField("mDecryptHandler");
        queueField.setAccessible(true);
        CryptoHandler queue = (CryptoHandler) queueField.get(null);
        Future<BitmapRegionDecoder> future = ((GalleryApp) mApp).getThreadPool()
                .submit(image.requestLargeImage(manager), null);
        long deadline = System.currentTimeMillis() + 10000;
        while (queue.mMessageQueue.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        future.cancel();
        // A cancelled job's get() returns null rather than throwing.
        assertNull(callInBackground(() -> future.get()));
        // The service must see codes 19 and 15 for the view job, followed by 20 once the job is
        // cancelled.
        assertEquals(List.of(19, 15, 20), mSent.subList(0, 3));
    }

    @Test
    public void profileIsStoredEncryptedAndReadBack() throws Exception {
        bindCryptoService();
        // PrivateProfileManager needs a real activity, built and brought through setup.
        AbstractGalleryActivity activity = Robolectric.buildActivity(AbstractGalleryActivity.class).setup().get();
        PrivateProfileManager profile = new PrivateProfileManager(activity);
        assertFalse(profile.userinfoExists());
        // Stores the address; the idle below lets the queued save finish.
        profile.setUserinfo("UserGmail", "someone@gmail.com");
        idle();
        // The save creates a dialog, which must be closed once the looper has run.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        profile.setUserinfo("UserPassword", "31323334");
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertTrue(profile.userinfoExists());
        // Neither entry is stored under its plain name in the album.
        assertFalse(new File(TestEnv.ALBUM, "UserGmail").exists());
        assertFalse(new File(TestEnv.ALBUM, "UserPassword").exists());
        // Type 1 reads the address back and type 2 the password, as the assertion below checks.
        for (int type = 1; type <= 2; type++) {
            final PrivateProfileManager.DecryptProfileAsyncTask task = new PrivateProfileManager.DecryptProfileAsyncTask(type);
            task.execute();
            // The AsyncTask works off the main thread, so the looper is turned until it reports
            // FINISHED.
            TestEnv.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(type == 1 ? "someone@gmail.com" : "31323334", task.getProfile());
        }
    }

    @Test
    public void profileIsWrittenIntoANewFolderInTheAppStoreLayout() throws Exception {
        TestEnv.tearDown(); // no /data/extra: the profile goes under the app's files
        AbstractGalleryActivity activity = Robolectric.buildActivity(AbstractGalleryActivity.class).setup().get();
        new PrivateProfileManager(activity).setUserinfo("UserGmail", "someone@gmail.com");
        // Checked before idling, so the file exists as soon as setUserinfo returns; the idle
        // afterwards lets the rest of the queued work run.
        assertTrue(new File(activity.getFilesDir(), "private_album/UserGmail").exists());
        idle();
    }

    @Test
    public void decryptAllRecoversPhotosButNotUserOrCacheFiles() throws Exception {
        bindCryptoService();
        File plain = mTemp.newFile("IMG_11.jpg");
        Files.write(plain.toPath(), "photo".getBytes());
        File encrypted = encryptIntoAlbum(plain);
        // A profile entry stored under the hex form of its name, which decrypt-all must leave in
        // place.
        File user = new File(TestEnv.ALBUM, CryptoServiceManager.toHexString("UserGmail".getBytes()));
        Files.write(user.toPath(), "x".getBytes());
        // The cache folder must survive decrypt-all as well.
        new File(TestEnv.ALBUM, "cache").mkdirs();
        // Text that was never encrypted, so decrypting it fails.
        File damaged = new File(TestEnv.ALBUM, CryptoServiceManager.toHexString("IMG_12.jpg".getBytes()));
        Files.write(damaged.toPath(), "damaged".getBytes());
        Message msg = Message.obtain();
        msg.what = CryptoService.REQUEST_DECRYPT_ALL;
        // Replies go to mDialogHandler, so they are recorded in mDialog.
        msg.replyTo = new Messenger(mDialogHandler);
        // Sent straight to the service, with no CryptoServiceManager involved.
        mServiceMessenger.send(msg);
        idle();

        File recovered = recovered("IMG_11.jpg");
        assertArrayEquals("photo".getBytes(), Files.readAllBytes(recovered.toPath()));
        // The album file is removed once its photo is recovered.
        assertFalse(encrypted.exists());
        assertTrue(user.exists());
        assertTrue(new File(TestEnv.ALBUM, "cache").exists());
        assertTrue(damaged.exists()); // kept when it can't be decrypted
        // Only the end-of-batch code 17 comes back, with no progress codes.
        assertEquals(List.of(17), mDialog); // the end of the batch
        recovered.delete();
        // Any recovery entry made for the damaged file is removed too, since RECOVERY_FOLDER
        // outlives the test.
        recovered("IMG_12.jpg").delete();
    }

    @Test
    public void receiverStartsGalleryForSetUpAndEntryOnly() throws Exception {
        Intent check = new Intent("android.intent.action.ACER_GALLERY_PRIVATE_ALBUM").putExtra("private_option", "checkUserInfo");
        mApp.sendBroadcast(check);
        idle();
        // With no profile files in the album, checkUserInfo opens GalleryActivity with
        // initialUserinfo set.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("initialUserinfo", false));

        // Empty files under the hex names are enough for the receiver to treat the profile as set
        // up.
        for (String name : new String[] {"UserGmail", "UserPassword"}) {
            new File(TestEnv.ALBUM, CryptoServiceManager.toHexString(name.getBytes())).createNewFile();
        }
        mApp.sendBroadcast(check);
        mApp.sendBroadcast(new Intent(check).putExtra("private_option", "unknown"));
        idle();
        // Neither a set-up profile nor an unknown option opens an activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // The first private photo of this test gets id 0.
        privatePhoto("IMG_12.jpg");
        mApp.sendBroadcast(new Intent(check).putExtra("private_option", "enterPrivateAlbum"));
        idle();
        started = shadowOf(mApp).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("enterPrivateAlbum", false));
        // The entry intent carries the id of the private item just added.
        assertEquals(0, started.getIntExtra("privateId", -1));
    }
}
