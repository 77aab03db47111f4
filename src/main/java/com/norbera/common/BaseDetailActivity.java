package com.norbera.common;

/**
 * Base of the screens that show one item of a table (a session, a media file): the subclass
 * names the item's table and id, and MarkViewed counts a view of it in the user profile.
 */
public abstract class BaseDetailActivity extends NorbeRaDefinesActivity
{
    /** The table of the item shown, e.g. "agenda" or "media". */
    protected abstract String GetTable();

    /** The id of the item shown; "" when there is none yet. */
    protected abstract String GetUid();

    /**
     * Counts a view of the item ("viewed" tracking item of its table and id).
     */
    protected void MarkViewed()
    {
        String uid = GetUid();
        if (uid != null && uid.length() > 0)
        {
            UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", GetTable(), uid);
        }
    }
}
