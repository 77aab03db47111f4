/*
 * Maps a table name to a new EPTable subclass bound to the manifest's database, so callers get
 * table objects by name rather than by class. getTable checks the name and the database first,
 * then picks one branch per name. The media extension table can be bound to a different database,
 * and the data index table gets a second connection for auto-complete. The user table is taken
 * from the user profile instead of being built. Every failure path returns null.
 */
package com.norbera.common.Table;

import com.norbera.common.App;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.LogUtil;

public class EPTableFactory {
	private static final String TAG = "EPTableFactory";

	/**
	 * These are the table names getTable recognises, and each is also passed to the chosen
	 * constructor as the table's name. Some values differ from their constant names; for example,
	 * ATTENDEE is "members".
	 */
	public static final String USER = "user";
	public static final String AGENDA = "agenda";
	public static final String SPEAKER = "speakers";
	public static final String ATTENDEE = "members";
	public static final String EXHIBITOR = "exhibitors";
	public static final String MAPS = "maps";
	public static final String MAPFILES = "mapfiles";
	public static final String VENUES = "venues";
	public static final String MEDIA = "media";
	public static final String MEDIAEXT = "mediaext";
	public static final String TEMPLATES = "templates";
	public static final String WIDGETS = "widgets";
	public static final String CUSTOM = "custom";
	public static final String BLOCKS = "blocks";
	public static final String CATEGORIES = "categories";
	public static final String DATAINDEX = "dataindex";
	public static final String TIMEBLOCK = "timeblock";
	public static final String DEFINES = "defines";
	public static final String FEEDS = "feeds";

	/**
	 * The constructor is private because the class only offers static members.
	 */
	private EPTableFactory() {
	}

	/**
	 * Returns null for a null name, when the manifest has no database, or when no branch matches
	 * the name. Otherwise it returns a new table on each call, except for USER.
	 */
	public static EPTable getTable(String name){

		EPTable epTable = null;

		if(name == null){

			return epTable;
		}

		NorbeRaDatabase database = App.getManifest().getDatabase();
		if(database == null){
			LogUtil.e(TAG, "GetTable(" + name + "): Failed to get database");
			return epTable;
		}


		if(name.equals(AGENDA)){
			epTable = new AgendaTable(database, name);
		}else
		if(name.equals(SPEAKER)){
			epTable = new SpeakerTable(database, name);
		}else
		if(name.equals(ATTENDEE)){
			epTable =  new MemberTable(database, name);
		}else
		if(name.equals(EXHIBITOR)){
			epTable = new ExhibitorTable(database, name);
		}else
		if(name.equals(MAPS)){
			epTable = new MapsTable(database, name);
		}else
		if(name.equals(MAPFILES)){
			epTable = new MapFilesTable(database, name);
		}else
		if(name.equals(VENUES)){
			epTable = new VenuesTable(database, name);
		}else
		if(name.equals(MEDIAEXT)){
			// When the EP_JOURNAL_SOURCE define is "External", the media extension table reads
			// from the journal manager's database instead of the main one.
			if(App.data().getDefine("EP_JOURNAL_SOURCE").equals("External")) {
				database = App.data().getJournalManager(null).getJournalDatabase();
			}
			epTable = new MediaExtTable(database, name);
		}else
		if(name.equals(MEDIA)){
			epTable = new MediaTable(database, name);
		}else
		if(name.equals(CUSTOM)){
			epTable = new CustomTable(database, name);
		}else
		if(name.equals(USER)){
			// USER is not constructed here. The instance held by the user profile is returned, so
			// repeated calls share it.
			epTable = App.data().getUserProfile().GetTable();
		}else
		if(name.equals(BLOCKS)){
			epTable = new BlocksTable(database, name);
		}else
		if(name.equals(CATEGORIES)){
			epTable = new CategoriesTable(database, name);
		}else
		if(name.equals(DATAINDEX)) {
			DataIndexTable dindexTable = new DataIndexTable(database, name);
			epTable = dindexTable;
			String dbPathName = database.GetDBPathName();
			// A second connection to the same file, opened under the "dataindex" name, backs
			// auto-complete. If opening it fails, the table is still returned, just without it.
			NorbeRaDatabase acDatabase = new NorbeRaDatabase(dbPathName, "dataindex", true);
			if ( acDatabase.openDatabase(true, dbPathName) ) {
				dindexTable.SetAutoCompleteDatabase(acDatabase);
			}
		}else
		if(name.equals(TIMEBLOCK)) {
			epTable = new TimeBlockTable(database, name);
		}else
		if(name.equals(TEMPLATES)) {
			// Templates and widgets reuse MediaTable and differ only in the name passed in.
			epTable = new MediaTable(database, name);
		}else
		if(name.equals(WIDGETS)) {
			epTable = new MediaTable(database, name);
		}else
		if(name.equals(DEFINES)) {
			epTable = new DefinesTable(database, name);
		}else {
			// Any name without a branch, FEEDS among them, ends up here, and the method returns
			// null.
			LogUtil.i(TAG, "Invalid table name, unable to create: " + name);
		}

		return epTable;
	}

}
