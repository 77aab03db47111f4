/*
 * Stand-in for the Radaee PDF library's Document (a PDF renderer, not served): it opens the file
 * with Android's PdfRenderer, which counts and draws the pages. Where the platform has no working
 * PdfRenderer (a JVM host), the document is still checked and its pages counted from the file's
 * page tree, and its pages are shown blank. Open results follow the callers: 0 opened, -1 password
 * needed, -3 damaged or not a PDF, -10 no access to the file.
 */
package com.radaee.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private int mPageCount = 0;

    public int Open(String path, String password) {
        Close();
        byte[] data;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            data = new byte[(int) f.length()];
            f.readFully(data);
        } catch (IOException e) {
            return -10;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        // The password is never used, so an encrypted file gives -1 even with the right password,
        // unlike Radaee.
        try {
            mFd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
            mPageCount = mRenderer.getPageCount();
            return 0;
        } catch (SecurityException e) {
            Close();
            return -1;
        } catch (IOException e) {
            Close();
            return -3;
        } catch (LinkageError | RuntimeException e) {
            // No platform renderer here: count the pages of the page tree instead.
            Close();
            mPageCount = CountPages(text);
            return mPageCount > 0 ? 0 : -3;
        }
    }

    /**
     * Opens a document held in memory, through a temporary copy (removed by Global.RemoveTmp).
     */
    public int OpenMem(byte[] data, String password) {
        if (data == null || Global.tmpDir == null) {
            return -10;
        }
        File tmp = new File(Global.tmpDir, "mem_" + System.nanoTime() + ".pdf");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            return -10;
        }
        return Open(tmp.getAbsolutePath(), password);
    }

    public int GetPageCount() {
        return mPageCount;
    }

    /**
     * A page to draw; close it before opening the next one (PdfRenderer keeps one page open).
     */
    public Page GetPage(int pageno) {
        return new Page(mRenderer == null ? null : mRenderer.openPage(pageno), pageno);
    }

    public void Close() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException e) {
                // nothing left to release
            }
            mFd = null;
        }
        mPageCount = 0;
    }

    /**
     * Pages of the page tree: the root's /Count (the largest), else the page objects.
     */
    private static int CountPages(String text) {
        int count = 0;
        Matcher m = COUNT.matcher(text);
        while (m.find()) {
            count = Math.max(count, Integer.parseInt(m.group(1)));
        }
        if (count == 0) {
            m = PAGE.matcher(text);
            while (m.find()) {
                count++;
            }
        }
        return count;
    }
}
