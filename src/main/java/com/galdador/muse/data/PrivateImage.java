/*
 * Models one private-album item as a media item whose metadata comes from one delimited text
 * record held by the private item manager. The constructor fetches that record by id and splits it
 * into path, caption, size, time, MIME type and rotation, and later calls read those fields.
 * Bitmap requests decode bytes held by the private thumbnail manager under the same id and the
 * requested type. Large-image requests go through the crypto service, which decrypts the file into
 * a stream for a region decoder. Deleting removes the stored record and its thumbnail first, then
 * the file on disk.
 */
package com.galdador.muse.data;

import android.util.Log;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.common.BitmapUtils;
import com.galdador.muse.util.CryptoServiceManager;
import com.galdador.muse.util.ThreadPool;
import com.galdador.muse.videothumbnail.AbstractVideoPlayer;
import com.galdador.muse.videothumbnail.OrdinaryVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class PrivateImage extends LocalMediaItem {
    private final GalleryApp mApplication;
    private PrivateItemManager mPrivateItemManager;
    /**
     * Root for item paths; PrivateSource appends the numeric id as a child when it maps a content
     * URI back to an item.
     */
    public static final Path ITEM_PATH = Path
            .fromString("/private/image/item");

    /**
     * Parsed from the last field of the stored record and returned as is by getRotation.
     */
    public int rotation;
    public PrivateImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        mApplication = application;
        mPrivateItemManager = application
                .getPrivateItemManager();
        // The id must have a stored record: getPrivateItem returns null for an unknown id, and
        // split on null then throws. The id field is assigned only after parsing succeeds.
        loadImageInfo(mPrivateItemManager.getPrivateItem(id));
        this.id = id;
    }

    // Stored item format: filePath#;#caption#;#fileSize#;#dateModifiedInSec#;#mimeType#;#rotation
    private void loadImageInfo(String data) {
        String LINK = "#;#";
        // String.split takes a regex, but "#;#" has no special characters, so it splits on the
        // literal text. A record like "/p/a.jpg#;#a#;#100#;#100#;#image/jpeg#;#90" yields six
        // fields, and a record with fewer fields throws ArrayIndexOutOfBoundsException here.
        String[] img = data.split(LINK);
        filePath = img[0];
        caption = img[1];
        // Long.decode parses the decimal text the writers store; a non-numeric field throws
        // NumberFormatException out of the constructor.
        fileSize = Long.decode(img[2]);
        dateModifiedInSec = Long.decode(img[3]);
        mimeType = img[4];
        rotation = Integer.decode(img[5]);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        // Returning false reports that nothing changed; these fields come only from the stored
        // record.
        return false;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        // Both overloads build the same job; the crypto service is not passed because this job
        // reads bytes already held by the thumbnail manager.
        return new PrivateImageRequest(type, filePath, mApplication, id);
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type, CryptoServiceManager cryptoService) {
        return new PrivateImageRequest(type, filePath, mApplication, id);
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return null;
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage(CryptoServiceManager cryptoService) {
        // Unlike the bitmap path, this job needs the crypto service, because it decrypts the file
        // at filePath into a stream.
        return new LocalLargeImageRequest(cryptoService, this.filePath, id);
    }

    @Override
    protected void initThumbnailPlayType() {
        thumbnailPlayType = TPT_NO_PLAY;
    }

    @Override
    protected void initVideoGenerator() {
    }

    public static class PrivateImageRequest implements ThreadPool.Job<Bitmap> {
        private String mLocalFilePath;
        private int mType;
        private GalleryApp mApplication;
        private int mImageId;

        PrivateImageRequest(int type, String localFilePath,
                GalleryApp application, int imageId) {
            mLocalFilePath = localFilePath;
            mType = type;
            mApplication = application;
            mImageId = imageId;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            return onDecodeOriginal(jc, mType, mImageId);
        }

        /**
         * Fetches the stored bytes by item id and requested type, so each type has its own stored
         * bitmap. Cancellation is checked after the fetch and before decoding, and returns null.
         */
        public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type, int imageId) {
            byte[] data = mApplication.getPrivateThumbnailManager().getPrivateItem(
                    imageId, type);
            Bitmap bitmap = null;
            if (jc.isCancelled())
                return null;
            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks for full-colour decoding; null data skips decoding and yields a null
                // bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = DecodeUtils.decode(jc, data, options);
            }
            return bitmap;
        }
    }

    public static class LocalLargeImageRequest implements
            ThreadPool.Job<BitmapRegionDecoder> {
        int mHashCode;
        CryptoServiceManager mCryptoServiceManager;
        String mLocalFilePath;
        int mImageId;

        public LocalLargeImageRequest(CryptoServiceManager cryptoService,
                String filePath, int imageId) {
            mLocalFilePath = filePath;
            mCryptoServiceManager = cryptoService;
            mImageId = imageId;
            // The class does not override hashCode, so this is the identity hash of the job
            // object. It serves as the key in the service's decrypt table and for the canceller,
            // giving each job instance its own entry.
            mHashCode = hashCode();
        }

        @Override
        public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
            BitmapRegionDecoder region = null;
            // Order matters: bind the service, register the file under this job's code, then
            // install the cancel listener, so a cancel from then on can ask the service to stop
            // the job by that code.
            mCryptoServiceManager.bindService();
            mCryptoServiceManager.updateDecryptTable(mHashCode, mLocalFilePath);
            jc.setCancelListener(new DecryptCanceller(mCryptoServiceManager,
                    mHashCode));
            if (!jc.isCancelled()) {
                InputStream inputStream = mCryptoServiceManager
                        .decryptAndView(jc, mHashCode);
                // If the job was cancelled after the stream arrived, or no stream came back, any
                // stream is closed and null is returned; only a live stream reaches the region
                // decoder.
                if (jc.isCancelled() || inputStream == null) {
                    if(inputStream != null  ) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("Gallery/PrivateImage", "inputstream is unable to close");
                        }
                    }
                } else {
                    region = DecodeUtils.createBitmapRegionDecoder(jc,
                            inputStream, false);
                }
            }
            return region;
        }
    }

    @Override
    public int getSupportedOperations() {
        // The base set of operation flags is fixed; one more bit, 0x40, is added only when the
        // region decoder can handle this MIME type.
        int operation = 525313;
        if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
            operation |= 0x40;
        }
        return operation;
    }

    @Override
    public void delete() {
        // The record and its thumbnail are removed first, then the file; the result of File.delete
        // is ignored.
        mPrivateItemManager.deleteItem(id);
        File deleteTarget = new File(filePath);
        deleteTarget.delete();
    }

    @Override
    public void decrypt(CryptoServiceManager cryptoservice) {
        cryptoservice.bindService();
        // Binds the service, then passes it the stored file path and this item's path as text.
        cryptoservice.decrypt(filePath, mPath.toString());
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = new MediaDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        DateFormat formatter = DateFormat.getDateTimeInstance();
        // Zero or negative values count as unknown and are left out. Seconds are multiplied by
        // 1000 because Date takes milliseconds, so 100 becomes 100000 ms.
        if (dateModifiedInSec > 0) {
            details.addDetail(MediaDetails.INDEX_DATETIME,
                    formatter.format(new Date(dateModifiedInSec * 1000)));
        }
        if (fileSize > 0) {
            details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        }
        return details;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    /**
     * Installed as the job's cancel listener; it forwards cancellation to the service using the
     * same code that the job put in the decrypt table.
     */
    private static class DecryptCanceller implements ThreadPool.CancelListener {
        CryptoServiceManager mCryptoServiceManager;
        int mJobCode;

        public DecryptCanceller(CryptoServiceManager cryptoService, int jobCode) {
            mCryptoServiceManager = cryptoService;
            mJobCode = jobCode;
        }

        @Override
        public void onCancel() {
            mCryptoServiceManager.cancelDecryptJob(mJobCode);
        }
    }

    @Override
    public Uri getContentUri() {
        // Parses the raw file path, so the result is a URI without a scheme rather than a content:
        // URI.
        return Uri.parse(filePath);
    }

    @Override
    public AbstractVideoPlayer getVideoPlayer() {
        return new OrdinaryVideoPlayer();
    }
}
