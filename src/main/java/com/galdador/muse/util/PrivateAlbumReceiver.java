/*
 * Handles broadcasts whose "private_option" extra selects an action: opening the private album in
 * GalleryActivity, asking for initial user info when none exists, starting CryptoService to
 * encrypt a photo file, or recording an encrypted camera photo and broadcasting completion.
 * Gallery launches add FLAG_ACTIVITY_NEW_TASK, which Android requires when a receiver starts an
 * activity, and FLAG_ACTIVITY_CLEAR_TASK, so the gallery opens in a fresh task.
 */
package com.galdador.muse.util;

import android.util.Log;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdador.muse.app.GalleryActivity;
import com.galdador.muse.data.PrivateItemManager;

public class PrivateAlbumReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String cameraOption = intent.getStringExtra("private_option");
		PrivateItemManager privateItemManager = PrivateItemManager.getInstance(context);
		
		if (cameraOption.equals("enterPrivateAlbum")) {
			Intent privateIntent = new Intent();
			privateIntent.putExtra("isCameraIntent", true);
			privateIntent.putExtra("enterPrivateAlbum", true);
			// The gallery gets the current private id from PrivateItemManager so that it opens
			// that album.
			privateIntent.putExtra("privateId", privateItemManager.getId());
			privateIntent.setClass(context, GalleryActivity.class);
			privateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			privateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(privateIntent);
		} else if (cameraOption.equals("checkUserInfo")) {
			PrivateProfileManager privateProfileManager = new PrivateProfileManager(context);
			
			// The user-info screen is launched only when no user info is stored yet; otherwise
			// this option does nothing.
			if (!privateProfileManager.userinfoExists()) {
				Intent privateIntent = new Intent();
				privateIntent.putExtra("isCameraIntent", true);
				privateIntent.putExtra("initialUserinfo", true);
				privateIntent.setClass(context, GalleryActivity.class);
				privateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				privateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(privateIntent);
			}
		} else if (cameraOption.equals("encryptPhoto")) {
			String pictureFilePath = intent.getStringExtra("file_path");
			
			Intent cryptoServiceIntent = new Intent(context, CryptoService.class);
			cryptoServiceIntent.putExtra("file_path", pictureFilePath);
			// The photo path is handed to CryptoService through startService rather than a
			// binding.
			context.startService(cryptoServiceIntent);
		} else if (cameraOption.equals("encryptDone")) {
			String encryptedFilePath = intent.getStringExtra("encrypted_file_path");
			String originFilePath = intent.getStringExtra("origin_path");
			if (encryptedFilePath != null) // else encryption failed and the photo stays where it is
				privateItemManager.addPrivateItemFromCamera(encryptedFilePath, originFilePath);
			// The completion broadcast is sent even when encryption failed, so the sender is told
			// the job ended either way.
			Intent encryptDoneIntent = new Intent("android.intent.action.ACER_CAMERA_PRIVATE_MODE");
			encryptDoneIntent.putExtra("encryptDone", true);
			context.sendBroadcast(encryptDoneIntent);
		} else {
			Log.e(TAG, "#### invalid camera_option.");
		}
	}
	
	private static final String TAG = "Gallery/PrivateAlbumReceiver";
}
