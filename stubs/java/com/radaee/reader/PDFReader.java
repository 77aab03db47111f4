/*
 * Stand-in for the Radaee PDF library's reader view (a PDF renderer, not served): a list of the
 * Document's pages, each drawn at the view's width by Document/Page (Android's PdfRenderer) when it
 * scrolls into view. It reports the first page as shown and hands a tapped link to the listener.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.List;

public class PDFReader extends ListView {

    public interface PDFReaderListener {
        void OnPageModified(int pageno);

        void OnPageChanged(int pageno);

        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

        void OnSelectEnd(String text);

        void OnOpenURI(String uri);

        void OnOpenAttachment(String path);

        void OnOpenSound(int[] rect, String path);

        void OnOpenMovie(String path);

        void OnOpen3D(String path);
    }

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the document's pages. bAsync is accepted as the library's callers pass it; each page
     * is drawn when it is shown.
     */
    public void PDFOpen(final Document doc, boolean bAsync, final PDFReaderListener listener) {
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return doc.GetPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ImageView iv = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(getContext());
                iv.setAdjustViewBounds(true);
                int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;

                Page page = doc.GetPage(position);
                final float scale = (float) width / page.GetWidth();
                Bitmap bmp = Bitmap.createBitmap(width, Math.max(1, (int) (page.GetHeight() * scale)),
                        Bitmap.Config.ARGB_8888);
                bmp.eraseColor(0xFFFFFFFF);
                page.RenderToBmp(bmp);
                final List<Page.Annotation> links = page.GetLinks();
                page.Close();
                iv.setImageBitmap(bmp);

                iv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                            Page.Annotation annot = Page.LinkAt(links, event.getX() / scale, event.getY() / scale);
                            if (annot != null) {
                                listener.OnAnnotClicked(new PDFVPage(position), annot);
                                return true;
                            }
                        }
                        return false;
                    }
                });
                return iv;
            }
        });
        // Only page 0 is reported, once, when the document opens; the Radaee reader also reports
        // each later page change as the view scrolls.
        if (listener != null && doc.GetPageCount() > 0) {
            listener.OnPageChanged(0);
        }
    }

    public void PDFClose() {
        setAdapter(null);
    }
}
