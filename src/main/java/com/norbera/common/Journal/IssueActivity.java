package com.norbera.common.Journal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * An issue of the journal (extras "volume" and "issue", its position in the journal manager): its
 * categories, each with its articles (items of the journal's mediaext table); a tap opens the
 * article.
 */
public class IssueActivity extends NorbeRaListActivity implements JournalManager.JournalManagerHandler
{
    private static final String TABLE = "mediaext";

    private int mVolume = 0;
    private int mIssue = 0;
    private final ArrayList<String> mCategories = new ArrayList<String>();
    private final ArrayList<ArrayList<String>> mArticles = new ArrayList<ArrayList<String>>();

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        mVolume = getIntent().getIntExtra("volume", 0);
        mIssue = getIntent().getIntExtra("issue", 0);
        title = mTitle;
        if (title.equals(""))
        {
            String[] issueTitle = new String[1];
            if (App.data().getJournalManager(this).GetIssue(mVolume, mIssue, issueTitle, new String[1], new String[1]))
            {
                title = issueTitle[0];
            }
        }
        LoadIssue();
        return true;
    }

    /** Reads the issue's categories and articles from the journal manager. */
    private void LoadIssue()
    {
        JournalManager journalManager = App.data().getJournalManager(this);
        mCategories.clear();
        mArticles.clear();
        for (int idx = 0; idx < journalManager.GetNumCategories(mVolume, mIssue); idx++)
        {
            String[] name = new String[1];
            if (journalManager.GetCategory(mVolume, mIssue, idx, name))
            {
                ArrayList<String> ids = new ArrayList<String>();
                journalManager.GetArticlesIdList(name[0], mVolume, mIssue, ids);
                mCategories.add(name[0]);
                mArticles.add(ids);
            }
        }
    }

    @Override
    protected DefinesView SetHandler(DefinesView definesView)
    {
        DefinesLinearView verLayout = new DefinesLinearView(false);
        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(title);
        verLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
        expListView = new DefinesExpListView();
        expListView.SetHandler(this);
        verLayout.AddDefinesView(expListView);
        return verLayout;
    }

    @Override
    protected int GetNumberOfSections()
    {
        return mCategories.size();
    }

    @Override
    protected int GetNumberOfRows(int section)
    {
        return mArticles.get(section).size();
    }

    @Override
    protected String GetSectionTitle(int section)
    {
        return mCategories.get(section);
    }

    /** The article's title. */
    @Override
    public View DefinesExpListViewItemView(View convertView, int groupPosition, int childPosition, boolean isLastChild)
    {
        TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(this);
        int pad = EPUtility.DP(10);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(17);
        row.setTextColor(Color.BLACK);
        MediaData article = new MediaData();
        MediaTable table = (MediaTable) App.data().getTable(TABLE);
        String id = mArticles.get(groupPosition).get(childPosition);
        row.setText((table != null && table.GetTableData(id, article)) ? article.GetName() : id);
        return row;
    }

    @Override
    public void DefinesExpListViewOnItemClick(View view, int groupPosition, int childPosition)
    {
        ArrayList<String> ids = mArticles.get(groupPosition);
        if (!NorbeRaLaunchFactory.LaunchDetailActivity(this, TABLE, ids.get(childPosition), ids, null))
        {
            Toast.makeText(this, EPLocal.getString(291), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void JournalManagerUpdate()
    {
        LoadIssue();
        GetExpListViewAdapter().notifyDataSetChanged();
        expListView.ExpandAll();
    }

    @Override
    public void JournalManagerFailed()
    {
        Toast.makeText(this, EPLocal.getString(149), Toast.LENGTH_LONG).show();
    }

    @Override
    public void JournalManagerAuthRequired()
    {
        Toast.makeText(this, EPLocal.getString(150), Toast.LENGTH_LONG).show();
    }
}
