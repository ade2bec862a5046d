/*
 * Drives the gallery activity's private-album flows through its dialog fragments: first-time
 * password set-up, entry, opening from the camera broadcast, restore after the process dies, and a
 * forgotten password with a matching account. Each test first prepares the album and a bound
 * crypto service. It seeds encrypted user info and photos through TestEnv. It then waits with
 * idleUntil, because dialogs, decryption and thumbnails arrive asynchronously. readUserinfo
 * decrypts stored records through the profile task to check what a flow wrote.
 */
package com.galdador.muse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.muse.R;
import com.galdador.muse.TestEnv;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.ui.PasswordEnteringFragment;
import com.galdador.muse.ui.PasswordSettingFragment;
import com.galdador.muse.ui.PrivateFinishFragment;
import com.galdador.muse.ui.PrivateStepOneFragment;
import com.galdador.muse.ui.PrivateStepTwoFragment;
import com.galdador.muse.util.CryptoServiceManager;
import com.galdador.muse.util.PrivateProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * The restore choice recorded when no account is used; with this value stored, the
     * forgotten-password link stays hidden.
     */
    private static final String MANUAL = "Restore the password by hand";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    private GalleryActivity mActivity;

    @Before
    public void setUp() {
        TestEnv.setUp();
        mApp = RuntimeEnvironment.getApplication();
        // The list of sent message codes is not checked in these tests.
        TestEnv.bindCryptoService(mApp, new ArrayList<Integer>());
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    private GalleryActivity start(Intent intent) {
        mActivity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        return mActivity;
    }

    /** Waits for the dialog of that class and returns its view. */
    private View dialog(final Class<? extends DialogFragment> type) throws Exception {
        // Both conditions are needed because a fragment can be added before onCreateView has given
        // it a view. All the flow's dialogs share the tag private_dialog, so only the class tells
        // them apart.
        TestEnv.idleUntil(() -> type.isInstance(mActivity.getFragmentManager().findFragmentByTag("private_dialog"))
                && mActivity.getFragmentManager().findFragmentByTag("private_dialog").getView() != null);
        return mActivity.getFragmentManager().findFragmentByTag("private_dialog").getView();
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String hex(String s) {
        // Uses the platform default charset to get the bytes.
        return CryptoServiceManager.toHexString(s.getBytes());
    }

    /** Stores user info as the set-up leaves it: encrypted files named by the hex of the labels. */
    private void storeUserinfo(String gmail, String password) throws Exception {
        // The account entry is stored as is and the password as hex. Each goes in a file named by
        // the hex of its label, as the set-up leaves them.
        String[][] infos = {{"UserGmail", gmail}, {"UserPassword", hex(password)}};
        for (String[] info : infos) {
            // The plain copy lives in the temporary folder; only the encrypted file goes into the
            // album.
            File plain = mTemp.newFile(info[0]);
            Files.write(plain.toPath(), info[1].getBytes());
            TestEnv.encrypt(plain, new File(TestEnv.ALBUM, hex(info[0])));
        }
    }

    private String readUserinfo(int type) throws Exception {
        // Type 1 reads the restore choice and type 2 the hex password, as the set-up test shows.
        final PrivateProfileManager.DecryptProfileAsyncTask task = new PrivateProfileManager.DecryptProfileAsyncTask(type);
        task.execute();
        // execute runs in the background, so the looper is pumped until the task is FINISHED
        // before getProfile is read.
        TestEnv.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task.getProfile();
    }

    private void addPhoto(String name) throws Exception {
        File original = TestEnv.writeJpeg(mTemp.newFile(name), 320, 240, 0);
        File encrypted = TestEnv.encrypt(original, new File(TestEnv.ALBUM, hex(name)));
        // The encrypted copy is registered with its original, which the manager records and then
        // deletes.
        PrivateItemManager.getInstance(mApp).addPrivateItemFromCamera(encrypted.getPath(), original.getPath());
    }

    private void enter(String password) throws Exception {
        View entering = dialog(PasswordEnteringFragment.class);
        type(entering, R.id.editText_private_password, password);
        entering.findViewById(R.id.private_password_ok_button).performClick();
    }

    /** Waits for the full photo over the grid and returns its width. */
    private int shownPhotoWidth() throws Exception {
        final ImageView photo = (ImageView) mActivity.findViewById(R.id.photo_view);
        TestEnv.idleUntil(() -> photo.getVisibility() == View.VISIBLE);
        // The width tells the full photo (320) apart from a grid thumbnail (200).
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void cameraSetUpStoresPasswordAndRestoreChoice() throws Exception {
        // The first two entries differ, so the OK click only shows the tips toast and step one
        // stays up; the click after correcting the second field moves on.
        start(new Intent().putExtra("isCameraIntent", true).putExtra("initialUserinfo", true));
        View stepOne = dialog(PrivateStepOneFragment.class);
        type(stepOne, R.id.editText_private_password, "1234");
        type(stepOne, R.id.editText_private_password_2, "1235");
        stepOne.findViewById(R.id.private_password_ok_button).performClick();
        assertEquals(mApp.getString(R.string.private_password_tips), ShadowToast.getTextOfLatestToast());
        type(stepOne, R.id.editText_private_password_2, "1234");
        stepOne.findViewById(R.id.private_password_ok_button).performClick();

        dialog(PrivateStepTwoFragment.class).findViewById(R.id.private_password_ok_button).performClick();
        dialog(PrivateFinishFragment.class).findViewById(R.id.private_password_ok_button).performClick();
        // Confirming the finish step closes the activity.
        assertTrue(mActivity.isFinishing());

        assertTrue(new PrivateProfileManager(mApp).userinfoExists());
        // With no account chosen, the set-up records the manual restore text and the password 1234
        // as hex.
        assertEquals(MANUAL, readUserinfo(1));
        assertEquals(hex("1234"), readUserinfo(2));
    }

    @Test
    public void cancelOnASetUpStepFinishes() throws Exception {
        // No user info is stored, so an empty intent opens set-up at step one.
        start(new Intent());
        dialog(PrivateStepOneFragment.class).findViewById(R.id.cancel_button).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void entryTakesTheRightPasswordAndShowsTheAlbum() throws Exception {
        storeUserinfo(MANUAL, "1234");
        addPhoto("a.jpg");
        addPhoto("b.jpg");
        start(new Intent().putExtra("isCameraIntent", true).putExtra("enterPrivateAlbum", true)
                .putExtra("privateId", 1));

        View entering = dialog(PasswordEnteringFragment.class);
        // The manual restore choice hides the forgotten-password link.
        assertEquals(View.GONE, entering.findViewById(R.id.textView_forgot_password).getVisibility());
        enter("9999");
        // A wrong password only shows a toast and leaves the entering dialog up for the next try.
        TestEnv.idleUntil(() -> mApp.getString(R.string.wrong_private_password).equals(ShadowToast.getTextOfLatestToast()));
        enter("1234");

        final GridView grid = (GridView) mActivity.findViewById(R.id.album_grid);
        TestEnv.idleUntil(() -> grid.getAdapter() != null);
        // Cell views are built straight from the adapter, and their thumbnails load
        // asynchronously, hence the wait on both drawables.
        assertEquals(2, grid.getAdapter().getCount());
        final ImageView[] cells = new ImageView[2];
        for (int i = 0; i < 2; i++) cells[i] = (ImageView) grid.getAdapter().getView(i, null, grid);
        TestEnv.idleUntil(() -> cells[0].getDrawable() != null && cells[1].getDrawable() != null);
        // Grid cells are 200 wide although the photos are 320, while privateId 1 opens the second
        // photo full size over the grid.
        assertEquals(200, ((BitmapDrawable) cells[1].getDrawable()).getBitmap().getWidth());
        assertEquals(320, shownPhotoWidth());
    }

    @Test
    public void eachEntryFromTheCameraAsksForThePassword() throws Exception {
        storeUserinfo(MANUAL, "1234");
        addPhoto("a.jpg");
        for (int entry = 0; entry < 2; entry++) {
            // Each pass starts from the broadcast and takes the activity it launched. It must show
            // the entering dialog again, so an earlier entry never lets the next one skip the
            // password.
            mApp.sendBroadcast(new Intent("android.intent.action.ACER_GALLERY_PRIVATE_ALBUM")
                    .putExtra("private_option", "enterPrivateAlbum"));
            // Idling delivers the broadcast, whose receiver starts the activity picked up next.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ActivityController<GalleryActivity> controller = Robolectric.buildActivity(
                    GalleryActivity.class, Shadows.shadowOf(mApp).getNextStartedActivity()).setup();
            mActivity = controller.get();
            enter("1234");
            assertEquals(320, shownPhotoWidth());
            mActivity.finish();
            // Driving the controller through destroy ends this activity before the next pass
            // builds a new one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aDialogShownWhenTheProcessDiesIsAskedAgainAfterRestore() throws Exception {
        storeUserinfo(MANUAL, "1234");
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        mActivity = controller.get();
        dialog(PasswordEnteringFragment.class);
        Bundle state = new Bundle();
        // Saving state between pause and stop, then destroying, mimics the process being killed
        // while the dialog is up. The activity restored from that bundle must ask for the password
        // again and then show the album.
        controller.pause().saveInstanceState(state).stop().destroy();
        mActivity = Robolectric.buildActivity(GalleryActivity.class).setup(state).get();
        enter("1234");
        final GridView grid = (GridView) mActivity.findViewById(R.id.album_grid);
        TestEnv.idleUntil(() -> grid.getAdapter() != null);
    }

    @Test
    public void forgotPasswordResetsItForAPresentAccount() throws Exception {
        // An account matching the stored one is what makes the forgotten-password link visible.
        Shadows.shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@gmail.com", "com.google"));
        storeUserinfo("me@gmail.com", "1234");
        start(new Intent());

        View entering = dialog(PasswordEnteringFragment.class);
        View forgot = entering.findViewById(R.id.textView_forgot_password);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        View setting = dialog(PasswordSettingFragment.class);
        type(setting, R.id.editText_private_password, "abcd");
        type(setting, R.id.editText_private_password_2, "abcd");
        setting.findViewById(R.id.private_password_ok_button).performClick();

        final GridView grid = (GridView) mActivity.findViewById(R.id.album_grid);
        // Besides the adapter, the wait needs the latest alert dialog to have closed;
        // getLatestAlertDialog must not be null by then.
        TestEnv.idleUntil(() -> grid.getAdapter() != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(mActivity.isFinishing());
        // The new password replaces the old one in the stored record, as hex.
        assertEquals(hex("abcd"), readUserinfo(2));
        assertNotNull(grid.getAdapter());
    }
}
