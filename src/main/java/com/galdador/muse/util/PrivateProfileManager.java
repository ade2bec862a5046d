/*
 * Manages a private album folder and an encrypted user profile kept there as two files named by
 * hex-encoded keys. The constructor picks the folder, sets static state (path, variant, crypto
 * service manager) and builds a handler. That static state must exist before userinfoExists,
 * setUserinfo or DecryptProfileAsyncTask run. setUserinfo writes plain text, asks the crypto
 * service to encrypt it in place and shows a dialog that the handler later dismisses.
 * DecryptProfileAsyncTask reads one entry back through the same service.
 */
package com.galdador.muse.util;

import android.util.Log;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galdador.muse.app.AbstractGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrivateProfileManager {
    private static final String TAG = "Gallery/PrivateProfileManager";

    private final Context mActivity;
    private static AlertDialog mAlertDialog;

    
    private static CryptoServiceManager mCryptoServiceManager;
    private static String HEX_USER_GMAIL = CryptoServiceManager.toHexString("UserGmail".getBytes());
    private static String HEX_USER_PASSWORD = CryptoServiceManager.toHexString("UserPassword".getBytes());
    /**
     * Null until a constructor runs; userinfoExists then falls to its last branch and returns
     * false.
     */
    private static Version currentVersion = null;

    private static String PRIVATE_PATH = null;
    public static int mHashCode;
    public static DecryptProfileAsyncTask mDecryptProfileAsyncTask;

    private Handler mHandler;
    
    /**
     * Background read of one decrypted profile entry; callers read the text from getProfile after
     * the task finishes.
     */
    public static class DecryptProfileAsyncTask extends AsyncTask<Void, Void, Void> {

        private int mType;
        private String tempUserinfo = null;
        
        /**
         * Type 1 selects the gmail entry, 2 the password entry; any other value registers no file
         * before the read.
         */
        public DecryptProfileAsyncTask(int type) {
            mType = type;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Bound here and released in the finally block, so the service is unbound even when
            // reading throws.
            mCryptoServiceManager.bindService();
            
            switch(mType) {
            case 1:
                // hashCode() here is the task instance's own, so this registration and the
                // getDecryptedUserInfo lookup below share one key.
                mCryptoServiceManager.updateDecryptTable(hashCode(), PRIVATE_PATH + "/" + HEX_USER_GMAIL);
                break;
            case 2:
                mCryptoServiceManager.updateDecryptTable(hashCode(), PRIVATE_PATH + "/" + HEX_USER_PASSWORD);
                break;
            default:
                break;
            }            
            
            try {
                InputStream inputStream = mCryptoServiceManager.getDecryptedUserInfo(hashCode()); 
                StringBuilder builder = new StringBuilder();
                byte oneByte[] = new byte[1];
                // Reads one byte per call until read returns -1, turning each byte into a String
                // with the platform charset.
                while(inputStream.read(oneByte) != -1) {
                    builder.append(new String(oneByte));
                }
                inputStream.close();
                // Assigned only after a full read; on any exception it stays null.
                tempUserinfo = builder.toString();
            } catch (IOException e) {
                Log.e(TAG, "DecryptProfileAsyncTask : IOException.", e);
            } catch (Exception e) {
                Log.e(TAG, "DecryptProfileAsyncTask : Exception.", e);
            } finally {
                mCryptoServiceManager.unbindService();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
        
        public String getProfile() {
            return tempUserinfo;
        }
        
    }

    
    private static enum Version {
        ACER, APPSTORE
    }
    
    /**
     * Only an AbstractGalleryActivity supplies a crypto manager; because the field is static,
     * other contexts keep the one an earlier instance stored.
     */
    public PrivateProfileManager(Context context) {
        mActivity = context;
        if (context instanceof AbstractGalleryActivity) {
            mCryptoServiceManager = ((AbstractGalleryActivity) context).getCryptoServiceManager();
        } else {
            Log.d(TAG, "new PrivateProfileManager for userinfoExists()");
        }
        
        File acerFolder = new File("/data/extra");
        // The /data/extra location is used only if it exists and is readable, writable and
        // executable; otherwise the app's internal files directory is used.
        if (acerFolder.exists() && acerFolder.canWrite() && acerFolder.canRead() && acerFolder.canExecute()) {
            currentVersion = Version.ACER;
            PRIVATE_PATH = "/data/extra/private_album";
        } else {
            currentVersion = Version.APPSTORE;
            try {
                PRIVATE_PATH = mActivity.getFilesDir().getCanonicalPath()+"/private_album";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Static, so each new instance overwrites it with its own hash code.
        mHashCode = hashCode();
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one. setUserinfo passes this handler to the crypto
        // service.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case 1:
                    // Closes the dialog from setUserinfo; mAlertDialog is static, so this is the
                    // most recently shown one.
                    mAlertDialog.dismiss();
                    break;
                case 5: //CLEAR_FILE:
                    // Uses msg.obj's string form as a path and ignores it if no file exists there.
                    if (msg.obj != null) {
                        String filePath = msg.obj.toString();
                        File file = new File(filePath);
                        if(file.exists()){
                            file.delete();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    
    /**
     * Both entry files must exist. Only the ACER layout creates the folder when they are missing.
     */
    public boolean userinfoExists() {
        if (currentVersion == Version.ACER) {
            if (new File(PRIVATE_PATH + "/" + HEX_USER_GMAIL).exists() && new File(PRIVATE_PATH + "/" + HEX_USER_PASSWORD).exists()) {
                return true;
            } else {
                mkdirPrivateAlbum();
                return false;
            }
        } else if (currentVersion == Version.APPSTORE) {
            if (new File(PRIVATE_PATH + "/" + HEX_USER_GMAIL).exists() && new File(PRIVATE_PATH + "/" + HEX_USER_PASSWORD).exists()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }
    
    /**
     * Plain text is written first, then encrypted in place, since source and target paths are the
     * same. The dialog stays up until the handler receives message 1.
     */
    public void setUserinfo(String infoName, String infoContent) {
        mkdirPrivateAlbum(); // the app-store layout has no folder until now
        File file = new File(PRIVATE_PATH, infoName);

        try {
            // A write failure is only printed; encryption is still requested.
            FileOutputStream out = new FileOutputStream(file);
            out.write(infoContent.getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
        
        mCryptoServiceManager.setDialogHandler(mHandler, null);
        mCryptoServiceManager.bindService();
        mCryptoServiceManager.setFileAmountAndTask(1, 0);
        mCryptoServiceManager.encryptProfile(PRIVATE_PATH + "/" + infoName ,PRIVATE_PATH + "/" + infoName);
        
        mAlertDialog = new AlertDialog.Builder(mActivity)
        .setMessage(2131689783).setCancelable(false).show();       
    }

    
    // Returns true only when the folder was missing and could not be created
    private boolean mkdirPrivateAlbum(){
        File folder = new File(PRIVATE_PATH);
        boolean result = true;
        if(!folder.exists()){
            // These setters run before the folder exists, so they act on a missing path.
            folder.setReadable(true, true);//(Boolean readable, Boolean ownerOnly);
            folder.setWritable(true, true);
            folder.setExecutable(true, true);
            // mkdir creates only the last path level, so the parent directory must already exist.
            result = folder.mkdir();
        }       
        return !result;
    }


}
