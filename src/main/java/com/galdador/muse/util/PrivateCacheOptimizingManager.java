/*
 * Picks a private album cache directory, then either asks BlobCacheOptimizer whether its thumbnail
 * cache file is fragmented or starts BlobCacheOptimizingService on the whole directory.
 */
package com.galdador.muse.util;

import android.content.Intent;
import android.util.Log;

import com.galdador.muse.app.AbstractGalleryActivity;

import java.io.File;
import java.io.IOException;

public class PrivateCacheOptimizingManager {
	public PrivateCacheOptimizingManager(AbstractGalleryActivity activity) {
		mActivity = activity;
		File file = new File("/data/extra");
		
		// /data/extra is used only if it exists with read, write and execute access; otherwise the
		// cache lives under the app's own files directory.
		if (file.exists() && file.canWrite() && file.canRead() && file.canExecute())
			path = "/data/extra/private_album/cache";
		else
			path = "/data/data/com.galdador.muse/files/private_album/cache";
	}
	
	public boolean estimateFragmentation() {
		boolean isOptimizable = false;
		try {
			BlobCacheOptimizer blobCacheOptimizer = new BlobCacheOptimizer(path + "/privatethumbcache", mActivity);
            isOptimizable = blobCacheOptimizer.estimate();
        } catch (IOException e) {
            Log.e(TAG, "BlobCacheOptimizer fails", e);
        }
        
        return isOptimizable; 
	}
	
	public void optimizeCacheFile() {
        Intent intent = new Intent(mActivity, BlobCacheOptimizingService.class);
        // The service receives the cache directory, not the privatethumbcache file.
        intent.putExtra("filePath", path);
        
        mActivity.startService(intent);
	}

	private static final String TAG = "Gallery/PrivateCacheOptimizingManager";
	private String path;
	protected AbstractGalleryActivity mActivity;	
}
