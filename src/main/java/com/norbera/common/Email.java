package com.norbera.common;

import android.text.TextUtils;

/**
 * Builds the HTML of the notes e-mail: a title, then one table per section. Each item is a
 * header row followed by a content cell that the Push/Break calls fill; the cell is opened on
 * demand and closed by EndColumn, the next header, or the end of the table. Callers pass text
 * that is already HTML.
 */
public class Email {
    private StringBuilder mHtml = new StringBuilder();
    private boolean bTableOpen = false;
    private boolean bCellOpen = false;

    public void InitEmail(String title) {
        mHtml.setLength(0);
        bTableOpen = false;
        bCellOpen = false;
        mHtml.append("<html><head><meta charset=\"utf-8\"/></head><body>\n<h2>").append(title).append("</h2>\n");
    }

    /**
     * Starts a section; a section still open is finished first.
     */
    public void InitTable(String title) {
        FinishTable();
        mHtml.append("<h3>").append(title).append("</h3>\n<table width=\"100%\" cellpadding=\"4\">\n");
        bTableOpen = true;
    }

    public void PushTableHeader(String left, String middle, String right) {
        EndColumn();
        mHtml.append("<tr><td><b>").append(left).append("</b></td><td>").append(middle)
                .append("</td><td>").append(right).append("</td></tr>\n");
    }

    public void PushRow(String text) {
        openCell();
        mHtml.append(text);
    }

    /**
     * Adds a line with an optional link: left, the link (or just its title when there is no url),
     * middle and right, in bold when asked.
     */
    public void PushTableRow(String left, String url, String middle, String urlTitle, String right, boolean bold) {
        openCell();
        if (bold) {
            mHtml.append("<b>");
        }
        mHtml.append(left);
        if (url.length() > 0) {
            mHtml.append("<a href=\"").append(url).append("\">").append(urlTitle).append("</a>");
        } else {
            mHtml.append(urlTitle);
        }
        mHtml.append(middle).append(right);
        if (bold) {
            mHtml.append("</b>");
        }
    }

    /**
     * Adds a scanned contact's details, one per line; the values are plain text.
     */
    public void PushTableContact(String org, String title, String mail, String phone, String site, String note) {
        openCell();
        boolean first = true;
        String[] lines = new String[] {
                TextUtils.htmlEncode(nonNull(title)),
                TextUtils.htmlEncode(nonNull(org)),
                nonNull(mail).length() > 0 ? link("mailto:" + mail, mail) : "",
                TextUtils.htmlEncode(nonNull(phone)),
                nonNull(site).length() > 0 ? link(site, site) : "",
                TextUtils.htmlEncode(nonNull(note)).replace("\n", "<br/>")
        };
        for (String line : lines) {
            if (line.length() > 0) {
                if (!first) {
                    mHtml.append("<br/>");
                }
                mHtml.append(line);
                first = false;
            }
        }
    }

    public void StartColumn() {
        EndColumn();
        openCell();
    }

    public void PushColumnString(String text) {
        openCell();
        mHtml.append(text);
    }

    public void EndColumn() {
        if (bCellOpen) {
            mHtml.append("</td></tr>\n");
            bCellOpen = false;
        }
    }

    public void Break() {
        openCell();
        mHtml.append("<br/>");
    }

    public void BreakWithLine() {
        EndColumn();
        mHtml.append("<tr><td colspan=\"3\"><hr/></td></tr>\n");
    }

    public void FinishTable() {
        EndColumn();
        if (bTableOpen) {
            mHtml.append("</table>\n");
            bTableOpen = false;
        }
    }

    public void FinishEmail() {
        FinishTable();
        mHtml.append("</body></html>\n");
    }

    public String GetEmail() {
        return mHtml.toString();
    }

    private void openCell() {
        if (!bCellOpen) {
            mHtml.append("<tr><td colspan=\"3\">");
            bCellOpen = true;
        }
    }

    private static String link(String url, String title) {
        return "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(title) + "</a>";
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
