/*
 * Drives the private album through chained dialogs, all shown under one fragment tag. On first
 * use, or when the intent asks, step one stores a password, step two a Google account, and a
 * finish dialog follows. Otherwise, and after that finish, the stored profile is decrypted on a
 * background task and the password dialog is shown. An entered password is checked against the
 * decrypted profile: a match opens the album, a miss shows a toast and asks again, and any cancel
 * finishes the activity. The grid loads thumbnails on the app's thread pool, and a tap decodes the
 * full photo through the crypto service.
 */
package com.galdador.muse.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.muse.R;
import com.galdador.muse.data.MediaItem;
import com.galdador.muse.data.PrivateAlbum;
import com.galdador.muse.data.PrivateImage;
import com.galdador.muse.ui.PasswordEnteringFragment;
import com.galdador.muse.ui.PasswordSettingFragment;
import com.galdador.muse.ui.PrivateFinishFragment;
import com.galdador.muse.ui.PrivateStepOneFragment;
import com.galdador.muse.ui.PrivateStepTwoFragment;
import com.galdador.muse.util.Future;
import com.galdador.muse.util.FutureListener;
import com.galdador.muse.util.PrivateProfileManager;
import com.galdador.muse.util.ThreadPool;

import java.util.ArrayList;

/**
 * The private album's screen: sets up the password and restore choice the first time, asks for
 * the password on entry, then shows the album's thumbnails and, on a tap, the photo.
 */
public class GalleryActivity extends AbstractGalleryActivity implements
        PrivateStepOneFragment.StepOneFragmentListener,
        PrivateStepTwoFragment.StepTwoFragmentListener,
        PrivateFinishFragment.PrivateFinishFragmentListener,
        PasswordEnteringFragment.PasswordEnteringFragmentListener,
        PasswordSettingFragment.PasswordSettingFragmentListener {
    /**
     * Every dialog is shown under this tag, which is how onForgetPasswordPressed finds the open
     * one to dismiss.
     */
    private static final String TAG_DIALOG = "private_dialog";

    private PrivateProfileManager mProfileManager;
    private boolean mIsCameraIntent;
    /**
     * Kept in a field so the decrypt task's onPostExecute can compare it after the background
     * work.
     */
    private String mEnteredPassword;
    private GridView mGrid;
    private ImageView mPhotoView;
    /**
     * Replaced wholesale by openAlbum; the adapter and click listener read this field, so they see
     * the new list.
     */
    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No dialog is handed back from saved state: they are built with their listener and
        // texts, which the system can't re-create, and each start below shows the right one.
        super.onCreate(null);
        setContentView(R.layout.gallery_activity);
        mGrid = (GridView) findViewById(R.id.album_grid);
        mPhotoView = (ImageView) findViewById(R.id.photo_view);
        // Tapping the full photo hides it and shows the grid again.
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoView.setVisibility(View.GONE);
            }
        });

        Intent intent = getIntent();
        // A camera-launched activity finishes after first-time setup instead of asking for the
        // password.
        mIsCameraIntent = intent.getBooleanExtra("isCameraIntent", false);
        mProfileManager = new PrivateProfileManager(this);
        // The initialUserinfo extra forces setup even when a profile is stored.
        if (intent.getBooleanExtra("initialUserinfo", false) || !mProfileManager.userinfoExists()) {
            PrivateStepOneFragment stepOne = new PrivateStepOneFragment(this);
            stepOne.setStepOneFragmentListener(this);
            stepOne.show(getFragmentManager(), TAG_DIALOG);
        } else {
            askForPassword();
        }
    }

    /** Reads the restore choice back, then asks for the password. */
    private void askForPassword() {
        new PrivateProfileManager.DecryptProfileAsyncTask(1) {
            @Override
            protected void onPostExecute(Void result) {
                // The task may end after the activity started finishing; showing a dialog then is
                // skipped.
                if (isFinishing()) return;
                // The last argument is true when no Google account on the device is named by the
                // decrypted profile.
                PasswordEnteringFragment entering = new PasswordEnteringFragment(
                        GalleryActivity.this, R.string.enter_private_password,
                        !hasGoogleAccount(getProfile()));
                entering.setPasswordEnteringFragmentListener(GalleryActivity.this);
                entering.show(getFragmentManager(), TAG_DIALOG);
            }
        }.execute();
    }

    private boolean hasGoogleAccount(String name) {
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            // Names are compared exactly, and a null name matches no account.
            if (account.name.equals(name)) return true;
        }
        return false;
    }

    @Override
    public void onStepOneFragmentPasswordGotten(String password) {
        // Stored before step two opens; cancelling later finishes without undoing it.
        mProfileManager.setUserinfo("UserPassword", password);
        PrivateStepTwoFragment stepTwo = new PrivateStepTwoFragment(this);
        stepTwo.setStepTwoFragmentListener(this);
        stepTwo.show(getFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onStepTwoFragmentOk(String selectedGoogleAccount) {
        mProfileManager.setUserinfo("UserGmail", selectedGoogleAccount);
        PrivateFinishFragment finish = new PrivateFinishFragment(this, false);
        finish.setPrivateFinishFragmentListener(this);
        finish.show(getFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onPrivateFinishFragmentOk() {
        if (mIsCameraIntent) {
            finish();
        } else {
            askForPassword();
        }
    }

    @Override
    public void onGetEnteredPassword(String userPassword) {
        mEnteredPassword = userPassword;
        new PrivateProfileManager.DecryptProfileAsyncTask(2) {
            @Override
            protected void onPostExecute(Void result) {
                if (isFinishing()) return;
                // Compared with equals, so the entered password must match the decrypted profile
                // exactly; a miss loops back to askForPassword, which decrypts again.
                if (mEnteredPassword.equals(getProfile())) {
                    openAlbum();
                } else {
                    Toast.makeText(GalleryActivity.this, R.string.wrong_private_password,
                            Toast.LENGTH_SHORT).show();
                    askForPassword();
                }
            }
        }.execute();
    }

    @Override
    public void onForgetPasswordPressed() {
        ((DialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG)).dismiss();
        PasswordSettingFragment setting = new PasswordSettingFragment(this,
                R.string.reset_private_password);
        setting.setPasswordSettingFragmentListener(this);
        setting.show(getFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onGetUserPassword(String userPassword) {
        // The new password replaces the stored one and the album opens directly, without the
        // entering dialog.
        mProfileManager.setUserinfo("UserPassword", userPassword);
        openAlbum();
    }

    @Override
    public void onStepOneFragmentCanceled() {
        finish();
    }

    @Override
    public void onStepTwoFragmentCanceled() {
        finish();
    }

    @Override
    public void onPrivateFinishFragmentCanceled() {
        finish();
    }

    @Override
    public void onPasswordEnteringFragmentCanceled() {
        finish();
    }

    @Override
    public void onPasswordSettingFragmentCanceled() {
        finish();
    }

    private void openAlbum() {
        GalleryApp app = (GalleryApp) getApplication();
        // The "/private/album" path must resolve to a PrivateAlbum, or the cast throws.
        mItems = ((PrivateAlbum) app.getDataManager().getMediaObject("/private/album")).getMediaItems();
        mGrid.setAdapter(new ThumbnailAdapter());
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPhoto(mItems.get(position));
            }
        });
        // privateId picks a photo to open at once, compared against each PrivateImage's id; -1 is
        // used when the extra is absent.
        int privateId = getIntent().getIntExtra("privateId", -1);
        for (MediaItem item : mItems) {
            // Every item is cast to PrivateImage, so the album must hold only those.
            if (((PrivateImage) item).id == privateId) showPhoto(item);
        }
    }

    /** Decodes the whole photo through the crypto service and shows it over the grid. */
    private void showPhoto(MediaItem item) {
        // The large-image job is given the activity's crypto service manager to read the photo
        // through.
        ThreadPool.Job<BitmapRegionDecoder> job = item.requestLargeImage(getCryptoServiceManager());
        ((GalleryApp) getApplication()).getThreadPool().submit(job,
                new FutureListener<BitmapRegionDecoder>() {
                    @Override
                    public void onFutureDone(Future<BitmapRegionDecoder> future) {
                        BitmapRegionDecoder decoder = future.get();
                        // Unbound right after the result is read, whether or not a decoder came
                        // back.
                        getCryptoServiceManager().unbindService();
                        if (decoder == null) return;
                        // The whole image is decoded as one region at full size, and the decoder
                        // is recycled straight after.
                        final Bitmap bitmap = decoder.decodeRegion(
                                new Rect(0, 0, decoder.getWidth(), decoder.getHeight()),
                                new BitmapFactory.Options());
                        decoder.recycle();
                        // The view is changed only on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPhotoView.setImageBitmap(bitmap);
                                mPhotoView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; the tag marks which item the view currently shows.
            final ImageView view = convertView != null ? (ImageView) convertView
                    : new ImageView(GalleryActivity.this);
            final MediaItem item = mItems.get(position);
            view.setTag(item);
            // Cleared so a recycled view doesn't keep the previous item's thumbnail while the new
            // one loads.
            view.setImageDrawable(null);
            ((GalleryApp) getApplication()).getThreadPool().submit(
                    item.requestImage(MediaItem.TYPE_MICROTHUMBNAIL), new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(final Future<Bitmap> future) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A recycled view may have been given to another item before
                                    // this job ended; the tag check keeps a late thumbnail from
                                    // landing on the wrong cell.
                                    if (view.getTag() == item) view.setImageBitmap(future.get());
                                }
                            });
                        }
                    });
            return view;
        }
    }
}
