/*
 * Plain holder for a saved video's file, name, directory and folder name.
 */
package com.galdador.muse.util;

import java.io.File;

public class SaveVideoFileInfo {
    public File mFile = null;
    public String mFileName = null;
    public File mDirectory = null;
    public String mFolderName = null;
}
