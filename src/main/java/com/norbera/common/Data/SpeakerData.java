package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A person of the speakers or members table: personid, firstname, lastname, title (job title),
 * org, description, url, email, image. Scanned contacts fill one through Set with the same keys
 * and "idx" for their id.
 */
public class SpeakerData extends TableData {
    private static final String[] vals =
        { "personid", "firstname", "lastname", "title", "org", "description", "url", "email", "image" };

    public SpeakerData() {
        super();
    }

    public boolean Init(final Cursor cursor) {
        tableMap.clear();
        if (cursor == null) {
            return false;
        }
        InitHelper(cursor, vals, new String[0]);
        return GetId().length() > 0;
    }

    private String str(final String key) {
        final String val = tableMap.get(key);
        return val == null ? "" : val;
    }

    /** The personid, or a contact's idx. */
    public String GetId() { return str("personid").length() > 0 ? str("personid") : str("idx"); }

    public String GetTitle() { return str("title"); }

    public String GetDesc() { return str("description"); }

    public String GetFirstName() { return str("firstname"); }

    public String GetLastName() { return str("lastname"); }

    /** "First Last". */
    public String GetName() { return (GetFirstName() + " " + GetLastName()).trim(); }

    public String GetURL() { return str("url"); }

    public String GetEmail() { return str("email"); }

    public String GetImage() { return str("image"); }
}
