/*
 * Stand-in for the Radaee PDF library's Global (a PDF renderer, not served): Init sets up the
 * folder for the temporary copies of documents opened from memory; RemoveTmp empties it.
 */
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    static File tmpDir;

    public static void Init(Context context) {
        tmpDir = new File(context.getCacheDir(), "pdf_tmp");
        tmpDir.mkdirs();
    }

    public static void RemoveTmp() {
        if (tmpDir == null) {
            return;
        }
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
