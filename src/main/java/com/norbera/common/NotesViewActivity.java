package com.norbera.common;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

/**
 * The user's note on an item (extras "table", "uid", and "idx": "0" for the whole item, else a
 * slide's number), kept in the user profile as (table, "note", uid, idx). Done or leaving the
 * screen saves it; an empty note is removed.
 */
public class NotesViewActivity extends NorbeRaDefinesActivity
{
    private static final String DONE_TAG = "results:done";

    private String mTable = "";
    private String mTid = "";
    private String mIdx = "0";
    private EditText mEdit = null;

    /**
     * @return the note stored for the item, "" when there is none
     */
    public static String GetNote(String table, String type, String tid, String idx)
    {
        UserProfileItem item = App.data().getUserProfile().GetItem(table, type, tid, idx);
        return (item != null) ? item.GetVal() : "";
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString("table") == null || extras.getString("uid") == null)
        {
            return false;
        }
        mTable = extras.getString("table");
        mTid = extras.getString("uid");
        if (extras.getString("idx") != null)
        {
            mIdx = extras.getString("idx");
        }
        if (mTitle.equals(""))
        {
            mTitle = EPLocal.getString(145);
        }
        return true;
    }

    @Override
    protected boolean HasHandler()
    {
        return false;
    }

    @Override
    protected DefinesView SetHandler(DefinesView definesView)
    {
        return null;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(mTitle);
        mDefinesTitleButtonHeaderView.SetButtonTxt(DONE_TAG, EPLocal.getString(26),
                DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
        layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

        mEdit = new EditText(this);
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        int pad = EPUtility.DP(10);
        mEdit.setPadding(pad, pad, pad, pad);
        mEdit.setText(GetNote(mTable, "note", mTid, mIdx));
        layout.addView(mEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        setContentView(layout);
        return true;
    }

    /** Stores the note, or removes it when it is empty; nothing when it is unchanged. */
    private void SaveNote()
    {
        if (mEdit == null)
        {
            return;
        }
        String note = mEdit.getText().toString().trim();
        if (note.equals(GetNote(mTable, "note", mTid, mIdx)))
        {
            return;
        }
        UserProfile up = App.data().getUserProfile();
        if (note.length() == 0)
        {
            up.Remove(mTable, "note", mTid, mIdx);
        }
        else
        {
            up.Add(mTable, "note", mTid, mIdx, "store", note);
        }
    }

    @Override
    protected void onPause()
    {
        SaveNote();
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        if (DONE_TAG.equals(v.getTag()))
        {
            SaveNote();
            finish();
        }
        else
        {
            super.onClick(v);
        }
    }
}
