/*
 * Stand-in for the Radaee PDF library's Page (a PDF renderer, not served): one page of a
 * Document, drawn by Android's PdfRenderer; its link annotations carry their URI. Without a
 * platform renderer the page is a blank US Letter page with its number.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageLinkContent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Page {
    /** A link on a page: where it is (in page points) and what it opens. */
    public static class Annotation {
        private final RectF mRect;
        private final String mUri;

        Annotation(RectF rect, String uri) {
            mRect = rect;
            mUri = uri;
        }

        public String GetURI() {
            return mUri;
        }
    }

    private final PdfRenderer.Page mPage;
    private final int mPageNo;

    Page(PdfRenderer.Page page, int pageno) {
        mPage = page;
        mPageNo = pageno;
    }

    /** Width in points. */
    public int GetWidth() {
        return mPage == null ? 612 : mPage.getWidth();
    }

    /** Height in points. */
    public int GetHeight() {
        return mPage == null ? 792 : mPage.getHeight();
    }

    /**
     * Draws the whole page scaled to the bitmap.
     */
    public void RenderToBmp(Bitmap bmp) {
        if (mPage == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(bmp.getWidth() / 20f);
            paint.setTextAlign(Paint.Align.CENTER);
            new Canvas(bmp).drawText("" + (mPageNo + 1), bmp.getWidth() / 2f, bmp.getHeight() / 2f, paint);
            return;
        }
        Matrix m = new Matrix();
        m.setScale((float) bmp.getWidth() / mPage.getWidth(), (float) bmp.getHeight() / mPage.getHeight());
        mPage.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    /**
     * The page's links (read from the document since Android 15).
     */
    public List<Annotation> GetLinks() {
        List<Annotation> links = new ArrayList<>();
        // Before SDK 35 this gives no links, because PdfRenderer offers none there; Radaee reads
        // links on any version.
        if (mPage != null && Build.VERSION.SDK_INT >= 35) {
            for (PdfPageLinkContent link : mPage.getLinkContents()) {
                for (RectF r : link.getBounds()) {
                    links.add(new Annotation(r, link.getUri().toString()));
                }
            }
        }
        return links;
    }

    /**
     * The link at a point of the page (in points), or null.
     */
    public static Annotation LinkAt(List<Annotation> links, float x, float y) {
        for (Annotation a : links) {
            if (a.mRect.contains(x, y)) {
                return a;
            }
        }
        return null;
    }

    public void Close() {
        if (mPage != null) {
            mPage.close();
        }
    }
}
