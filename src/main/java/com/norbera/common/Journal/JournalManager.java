package com.norbera.common.Journal;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Manifest.JournalXml;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Manifest.NorbeRaXml;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The journal of the event: volumes and their issues from journal.xml (EP_JOURNAL_URL), and for
 * each issue its categories of articles (ids of the table given, e.g. mediaext) from the issue's
 * own xml. All files come through the journal DownloadLibrary; formats in formats.md.
 */
public class JournalManager implements JournalXmlData.JournalXmlDataHandler, DownloadLibraryItem.DownloadLibraryHandler {
    private static final String TAG = "JournalManager";

    public interface JournalManagerHandler {
        public void JournalManagerUpdate();

        public void JournalManagerFailed();

        public void JournalManagerAuthRequired();
    }

    private static class Issue {
        String title;
        String url;
        String image;
        String icons;
        /** Category name to article ids, in file order. */
        LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<String, ArrayList<String>>();
    }

    private static class Volume {
        String title;
        String year;
        ArrayList<Issue> issues = new ArrayList<Issue>();
    }

    private final String mTable;
    private final DownloadLibrary mLibrary;
    private JournalManagerHandler mHandler = null;
    private JournalXmlData mJournalXmlData = null;
    private NorbeRaDatabase mDatabase = null;
    private ArrayList<Volume> mVolumes = new ArrayList<Volume>();

    /** table: the table that holds the journal's articles. */
    public JournalManager(String table) {
        mTable = table;
        mLibrary = new DownloadLibrary(App.data().getCurrentConfid(), "journal", "xml");
    }

    /** The screen told about changes; null (readers that don't listen) keeps the current one. */
    public void SetHandler(JournalManagerHandler handler) {
        if (handler != null) {
            mHandler = handler;
        }
    }

    /** Loads the stored journal and fetches it when missing. */
    public void OnStartup() {
        mLibrary.Register(this);
        mJournalXmlData = new JournalXmlData(this);
        Load();
    }

    /** Fetches journal.xml again (JournalXmlData reports when it is in). */
    public void OnResume() {
        if (mJournalXmlData == null) {
            OnStartup();
        }
        mJournalXmlData.OnResume();
    }

    public DownloadLibrary getJournalLibrary() {
        return mLibrary;
    }

    /**
     * The database of the articles: journal.jet beside journal.xml once downloaded (and holding the
     * articles' table), else the event's database.
     */
    public synchronized NorbeRaDatabase getJournalDatabase() {
        if (mDatabase == null) {
            String url = DatabaseUrl();
            DownloadLibraryItem item = mLibrary.GetItem(url);
            if (item == null) {
                mLibrary.AddItem(url);
            } else if (item.Local()) {
                NorbeRaDatabase db = new NorbeRaDatabase(null, "journal.jet", false);
                if (db.OpenFile(item.GetFilePath()) && db.GetValue(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{mTable}).length() > 0) {
                    mDatabase = db;
                } else {
                    LogUtil.e(TAG, "journal.jet has no table " + mTable);
                }
            }
        }
        return (mDatabase != null) ? mDatabase : App.getManifest().getDatabase();
    }

    private static String DatabaseUrl() {
        String url = App.data().getDefine("EP_JOURNAL_URL");
        int slash = url.lastIndexOf('/');
        return (slash < 0) ? "" : url.substring(0, slash + 1) + "journal.jet";
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Reading
    ////////////////////////////////////////////////////////////////////////////////////

    /** Rebuilds the volumes and issues from journal.xml and the issue files that are in. */
    private void Load() {
        ArrayList<Volume> volumes = new ArrayList<Volume>();
        JournalXml xml = mJournalXmlData.GetJournalXml();
        for (int v = 0; v < xml.getNumSubItems(0); v++) {
            NorbeRaElement ve = xml.GetElement(0, v);
            Volume volume = new Volume();
            volume.title = ve.GetAttribute("title");
            volume.year = ve.GetAttribute("year");
            NodeList issues = ve.GetElement().getElementsByTagName("issue");
            for (int i = 0; i < issues.getLength(); i++) {
                NorbeRaElement ie = new NorbeRaElement((Element) issues.item(i));
                Issue issue = new Issue();
                issue.title = ie.GetAttribute("title");
                issue.url = ie.GetAttribute("url");
                issue.image = ie.GetAttribute("image");
                issue.icons = ie.GetAttribute("icons");
                LoadIssue(issue);
                volume.issues.add(issue);
            }
            volumes.add(volume);
        }
        synchronized (this) {
            mVolumes = volumes;
        }
    }

    /** Reads the issue's categories when its file is in; else queues the file. */
    private void LoadIssue(Issue issue) {
        if (!EPUtility.IsHTTP(issue.url)) {
            return;
        }
        DownloadLibraryItem item = mLibrary.GetItem(issue.url);
        if (item == null) {
            mLibrary.AddItem(issue.url);
            return;
        }
        if (!item.Local()) {
            return;
        }
        if (!XsdValidation.ValidateIssue(item.GetFilePath())) {
            LogUtil.e(TAG, "Not an issue file: " + issue.url);
            return;
        }
        NorbeRaXml xml = new NorbeRaXml(item.GetFilePath(), "issue", Arrays.asList("category"), true);
        if (!xml.OpenFile(item.GetFilePath())) {
            return;
        }
        for (int c = 0; c < xml.getNumSubItems(0); c++) {
            NorbeRaElement ce = xml.GetElement(0, c);
            ArrayList<String> ids = new ArrayList<String>();
            NodeList articles = ce.GetElement().getElementsByTagName("article");
            for (int a = 0; a < articles.getLength(); a++) {
                String id = ((Element) articles.item(a)).getAttribute("id");
                if (id.length() > 0) {
                    ids.add(id);
                }
            }
            issue.categories.put(ce.GetAttribute("name"), ids);
        }
    }

    private synchronized Volume GetVolume(int volume) {
        return (volume >= 0 && volume < mVolumes.size()) ? mVolumes.get(volume) : null;
    }

    private Issue GetIssue(int volume, int issue) {
        Volume v = GetVolume(volume);
        return (v != null && issue >= 0 && issue < v.issues.size()) ? v.issues.get(issue) : null;
    }

    public synchronized int GetNumVolumes() {
        return mVolumes.size();
    }

    public boolean GetVolumes(int volume, String[] title, String[] year) {
        Volume v = GetVolume(volume);
        if (v == null) {
            return false;
        }
        title[0] = v.title;
        year[0] = v.year;
        return true;
    }

    public int GetNumIssues(int volume) {
        Volume v = GetVolume(volume);
        return (v == null) ? 0 : v.issues.size();
    }

    public boolean GetIssue(int volume, int issue, String[] title, String[] url, String[] image) {
        return GetIssue(volume, issue, title, url, image, new String[1]);
    }

    /** feedIcons: "0" when the issue can't be opened. */
    public boolean GetIssue(int volume, int issue, String[] title, String[] url, String[] image, String[] feedIcons) {
        Issue i = GetIssue(volume, issue);
        if (i == null) {
            return false;
        }
        title[0] = i.title;
        url[0] = i.url;
        image[0] = i.image;
        feedIcons[0] = i.icons;
        return true;
    }

    public int GetNumCategories(int volume, int issue) {
        Issue i = GetIssue(volume, issue);
        return (i == null) ? 0 : i.categories.size();
    }

    public boolean GetCategory(int volume, int issue, int category, String[] name) {
        Issue i = GetIssue(volume, issue);
        if (i == null || category < 0 || category >= i.categories.size()) {
            return false;
        }
        name[0] = new ArrayList<String>(i.categories.keySet()).get(category);
        return true;
    }

    /** Appends the article ids of category in the issue; returns how many. */
    public int GetArticlesIdList(String category, int volume, int issue, ArrayList<String> ids) {
        Issue i = GetIssue(volume, issue);
        ArrayList<String> found = (i == null) ? null : i.categories.get(category);
        if (found == null) {
            return 0;
        }
        ids.addAll(found);
        return found.size();
    }

    /** Puts id -> issue url for every id that is an article of an issue. */
    public synchronized void FindIssuesWithIds(ArrayList<String> ids, Map<String, String> issueUrls) {
        for (String id : ids) {
            for (Volume v : mVolumes) {
                for (Issue i : v.issues) {
                    for (ArrayList<String> articles : i.categories.values()) {
                        if (articles.contains(id)) {
                            issueUrls.put(id, i.url);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // JournalXmlData and DownloadLibrary callbacks (main thread)
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void JournalXmlDataUpdate() {
        Load();
        if (mHandler != null) {
            mHandler.JournalManagerUpdate();
        }
    }

    @Override
    public void JournalXmlDataFailed() {
        if (mHandler != null) {
            mHandler.JournalManagerFailed();
        }
    }

    @Override
    public void JournalXmlDataAuthRequired() {
        if (mHandler != null) {
            mHandler.JournalManagerAuthRequired();
        }
    }

    private static boolean IsJournalUrl(String url) {
        return url.equals(App.data().getDefine("EP_JOURNAL_URL"));
    }

    @Override
    public void DownloadLibraryUpdate(String url) {
        // journal.xml itself is reported through JournalXmlData
        if (!IsJournalUrl(url)) {
            JournalXmlDataUpdate();
        }
    }

    @Override
    public void DownloadLibraryUpdatePercent(String url, int percent) {
    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace) {
        if (IsJournalUrl(url)) {
            JournalXmlDataFailed();
        }
    }

    @Override
    public void DownloadLibraryAuthenticationError(String url) {
        JournalXmlDataAuthRequired();
    }

    @Override
    public void DownloadLibraryPermissionError(String url) {
        JournalXmlDataAuthRequired();
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String url) {
        if (IsJournalUrl(url)) {
            JournalXmlDataFailed();
        }
    }
}
