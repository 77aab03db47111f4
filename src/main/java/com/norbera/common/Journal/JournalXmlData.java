package com.norbera.common.Journal;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Manifest.JournalXml;
import com.norbera.common.Utils.LogUtil;

/**
 * Loads the journal XML from the journal download library and asks the library to fetch it again
 * when it is missing or fails the check.
 */
public class JournalXmlData implements DownloadLibraryItem.DownloadLibraryHandler
{
	String journalUrl = "";
	String err = "";
	String path = "";
	JournalXmlDataHandler handler = null;
	JournalXml journalXml = null;
	
	public interface JournalXmlDataHandler
	{
		public void JournalXmlDataAuthRequired();
		public void JournalXmlDataUpdate();
		public void JournalXmlDataFailed();
	}
	
	public JournalXmlData(JournalXmlDataHandler ppHandler)
	{
		handler = ppHandler;
		// When no valid local copy exists, the constructor starts a download; the handler hears
		// about it only through DownloadLibraryUpdate.
		if (OpenJournalXml() == false)
		{
			Request();
		}
	}
	
	public boolean OpenJournalXml()
	{
		boolean ret = false;

		// get local path
		journalUrl = App.data().getDefine("EP_JOURNAL_URL");
		// get the download library from journal manager
		DownloadLibrary journalLibrary = App.data().getJournalManager(null).getJournalLibrary();
		DownloadLibraryItem journal = null;
		if (journalLibrary != null)
		{
			// look up the journal item
			journal = journalLibrary.GetItem(journalUrl);
		}
		else
		{
			// error
			LogUtil.e("JournalXmlData", "Unable to retrieve journal library");
		}
		
		if (journal != null)
		{
			// file exists ... check validity
			path = journal.GetFilePath();
			LogUtil.i("JournalXmlData", "Found journal.xml at:"+path);
			if (XsdValidation.ValidateJournal(path))
			{
				// now parse the file
				int errLine = 0;
				// This local shadows the field, but GetJournalXml also sets the field, so both
				// refer to the same object.
				JournalXml journalXml= GetJournalXml();
				if (journalXml.OpenFile(path))
				{
					// successfully read
					ret = true;
				}
				else
				{
					LogUtil.i("JournalXmlData", "Unable to parse journal error line:"+path+ errLine);
				}
			}
			else
			{
				// redownload	
				LogUtil.i("JournalXmlData", "%s file failed to validate with:" + path +"xsd/journal.xsd");
				// mark the journal as not local so it gets downloaded again
				if (journalLibrary != null)
				{
					// The item is read again from the library before being marked non-local so the
					// next Request downloads it again.
					journal = journalLibrary.GetItem(journalUrl);
					if (journal != null)
					{
						journal.SetLocal(false);
					}
				}
			}
		}
		else
		{
			LogUtil.i("JournalXmlData", "journal.xml does not exist at expected location, redownloading " + path);
		}

		return ret;
	}

	public JournalXml GetJournalXml()
	{
		if (journalXml == null)
		{
			// Built once from the path known at first call; later path changes are passed only
			// through OpenFile.
			journalXml = new JournalXml(path);
		}
		return journalXml;
	}

	public void Request()
	{
		// get local journal url
		journalUrl = App.data().getDefine("EP_JOURNAL_URL");
		// get the download library and add the item
		DownloadLibrary journalLibrary = App.data().getJournalManager(null).getJournalLibrary();
		// Registering before AddItem means completion callbacks reach this object even if the
		// download finishes right away.
		journalLibrary.Register(this);
		// add item and if it is already in the library call download
		if (journalLibrary.AddItem(journalUrl) == false)
		{
			// item already in
			DownloadLibraryItem journal = journalLibrary.GetItem(journalUrl);
			if (journal != null)
			{
				// download it
				journal.Download();
			}
		}
	}

	public void OnResume()
	{
		Request();
	}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryUpdate(String url)
	{
		// The library reports every item it manages; only the journal URL is handled here. The
		// handler is called only when the reopened file parses.
		if (journalUrl.equals(url) == true)
		{
			if (OpenJournalXml())
			{
				if (handler != null)
				{
					handler.JournalXmlDataUpdate();
				}
			}
		}
	}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryUpdatePercent(String url, int percent)
	{}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryUpdateFailed(String url, boolean isSpaceError)
	{
	}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryAuthenticationError(String url)
	{}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryPermissionError(String url)
	{}

	// journal url event, called by downloadLibrary
	public void DownloadLibraryFileNotFoundError(String url)
	{}
}
