/*
 * Stand-in for the Radaee PDF library's PDFVPage (a PDF renderer, not served): a page as laid out
 * in the reader view.
 */
package com.radaee.view;

public class PDFVPage {
    private final int mPageNo;

    public PDFVPage(int pageno) {
        mPageNo = pageno;
    }

    public int GetPageNo() {
        return mPageNo;
    }
}
