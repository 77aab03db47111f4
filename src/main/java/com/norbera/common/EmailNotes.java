/*
 * Builds a user's likes and notes into either an HTML email report or JSON dictionaries keyed by
 * table and item id. The constructor settles the section titles. email() clears and refills the
 * parallel id, like and note lists from the user profile. It then writes sessions, speakers,
 * members, exhibitors, journal articles, slides and contacts into the shared Email builder, which
 * GetEmail reads afterwards. On the JSON side, the public Build*JSON methods describe which tables
 * and value types to export. BuildTableJSONWithIdList walks that description and fills one
 * dictionary per item through the two item helpers. BuildURN wraps a finished JSON string into a
 * post URN.
 */
package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Journal.JournalManager;
import com.norbera.common.Manifest.LayoutXml;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailNotes {
	String uid = "";
	/**
	 * Shared report builder: email() restarts it with InitEmail on every call, and GetEmail only
	 * returns something meaningful after email() has run.
	 */
	Email email = new Email();
    /**
     * Starts false and becomes true only when the constructor finds a layout tab whose activity is
     * "Journal"; it alone decides whether email() writes the journal section.
     */
    private boolean toggleJournal = false;
    /**
     * Localized defaults; the constructor may replace any of these titles, so read them only after
     * construction.
     */
    private String sessionsTitle = EPLocal.getString(107);
    private String speakersTitle = EPLocal.getString(115);
    private String exhibitorsTitle = EPLocal.getString(45);
    private String slidesTitle = EPLocal.getString(59);
    private String contactsTitle = EPLocal.getString(17);
    private String membersTitle = EPLocal.getString(60);
    private String journalTitle = EPLocal.getString(333);

	/**
	 * The lists are parallel per table: index i of the id list, the like list and the note list
	 * all describe the same item. For slides, slidesIndexList also holds one comma-separated index
	 * string per item. email() clears them all before refilling them.
	 */
	private ArrayList<String> sessionList = new ArrayList<String>();
	private ArrayList<String> sessionLikeList = new ArrayList<String>();
	private ArrayList<String> sessionNoteList = new ArrayList<String>();
	private ArrayList<String> speakerList = new ArrayList<String>();
	private ArrayList<String> speakerLikeList = new ArrayList<String>();
	private ArrayList<String> speakerNoteList = new ArrayList<String>();
	private ArrayList<String> memberList = new ArrayList<String>();
	private ArrayList<String> memberLikeList = new ArrayList<String>();
	private ArrayList<String> memberNoteList = new ArrayList<String>();
	private ArrayList<String> exhibitorList = new ArrayList<String>();
	private ArrayList<String> exhibitorLikeList = new ArrayList<String>();
	private ArrayList<String> exhibitorNoteList = new ArrayList<String>();
	private ArrayList<String> slidesList = new ArrayList<String>();
	private ArrayList<String> slidesLikeList = new ArrayList<String>();
	private ArrayList<String> slidesNoteList = new ArrayList<String>();
	private ArrayList<String> slidesIndexList = new ArrayList<String>();
	
	/**
	 * Titles are resolved in order: the sessions caption override first, then any matching layout
	 * tab title (the last matching tab wins), then defines for media, members, expo and speakers.
	 * When the manifest has no layout, the localized defaults and the caption override stay in
	 * place.
	 */
	public EmailNotes() {
        sessionsTitle = EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", sessionsTitle);

		LayoutXml lXml = App.getManifest().getLayoutXml();
		if( lXml != null ) {
			DefinesLayout lXmlLayout = lXml.GetLayout(); 
			int tabIdx = 0;
		    int totalTabs = lXmlLayout.GetNumLayoutItems();
			while( tabIdx < totalTabs ) {
				String activityStr = lXmlLayout.GetLayoutActivity(tabIdx);
				if( activityStr.equals("AgendaCategories") ) {
					sessionsTitle = lXmlLayout.GetLayoutTitle(tabIdx);
                } else if ( activityStr.equals("Contacts")) {
                    contactsTitle = lXmlLayout.GetLayoutTitle(tabIdx);
                } else if ( activityStr.equals("Journal")) {
                    toggleJournal = true;
                    journalTitle = lXmlLayout.GetLayoutTitle(tabIdx);
                }
				tabIdx++;
			}
			// These four titles come from defines whether or not a matching tab exists, but only
			// on the branch where a layout is present.
			slidesTitle = App.data().defines().getActivityTitle("Media");
			membersTitle = App.data().defines().getActivityTitle("Members");
			exhibitorsTitle = App.data().defines().getActivityTitle("Expo");
			speakersTitle = App.data().defines().getActivityTitle("Speakers");
		}
    }

    /**
     * Builds the full HTML report into email. Each section is written only when it has data, and
     * each one opens a table, pushes one header plus rows or columns per item, and closes. Items
     * whose id no longer resolves in their table are skipped, but the loop index still advances,
     * so the like and note lists stay aligned.
     */
    public void email() {

		// Clear any previous data
		sessionList.clear();
		sessionLikeList.clear();
		sessionNoteList.clear();
		speakerList.clear();
		speakerLikeList.clear();
		speakerNoteList.clear();
		memberList.clear();
		memberLikeList.clear();
		memberNoteList.clear();
		exhibitorList.clear();
		exhibitorLikeList.clear();
		exhibitorNoteList.clear();
		slidesList.clear();
		slidesLikeList.clear();
		slidesNoteList.clear();
		slidesIndexList.clear();

		// Get Tables and fill up lists with data
		UserProfile up = App.data().getUserProfile();
		// Only the media call passes an index list; the other tables get null, so no per-item
		// index strings are collected for them.
		up.GetLikesAndNotes("agenda", sessionList, sessionLikeList, sessionNoteList, null);
		up.GetLikesAndNotes("speakers", speakerList, speakerLikeList, speakerNoteList, null);
		up.GetLikesAndNotes("members", memberList, memberLikeList, memberNoteList, null);
		up.GetLikesAndNotes("exhibitors", exhibitorList, exhibitorLikeList, exhibitorNoteList, null);
		up.GetLikesAndNotes("media", slidesList, slidesLikeList, slidesNoteList, slidesIndexList);
		
		// Log debug info
		LogUtil.i("EmailNotesActivity", "Session   Notes: " + sessionList.size());		
		LogUtil.i("EmailNotesActivity", "Speaker   Notes: " + speakerList.size());		
		LogUtil.i("EmailNotesActivity", "Member    Notes: " + memberList.size());		
		LogUtil.i("EmailNotesActivity", "Exhibitor Notes: " + exhibitorList.size());
		LogUtil.i("EmailNotesActivity", "Slide     Notes: " + slidesList.size());
		// Reads slidesIndexList at the same position as slidesList, which relies on
		// GetLikesAndNotes keeping both lists the same length.
		for( int i = 0; i < slidesList.size(); i++ ) {
			LogUtil.i("EmailNotesActivity", "Slide     Index: " + slidesIndexList.get(i));
		}

		// The subject is the report title define followed by ": ".
		email.InitEmail(App.data().getDefine("EP_EMAIL_REPORT_TITLE") + ": ");
		// N and i are reused by every section below.
		int N, i;

		if( sessionList.size() > 0 ) {
			email.InitTable(sessionsTitle);
			N = sessionList.size();
			for( i = 0; i < N; i++ ) {
				String uid = sessionList.get(i);
				// Index "0" asks for the note on the whole item; only slides below ask for notes
				// by per-page index.
				String note = NotesViewActivity.GetNote("agenda", "note", uid, "0");
				
				AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");
				AgendaData agendaData = new AgendaData();
			
				if( agendaTable.GetTableData(uid, agendaData) ) {
					String leftText = agendaData.GetTitle();
				
					// The like entry can be null, so it is checked before comparing with "like". A
					// liked item gets " &#9733" (a star entity) appended to its title.
					if( sessionLikeList.get(i) != null ) {
						if( sessionLikeList.get(i).equals("like") ) {
							leftText += " ";
							leftText += "&#9733";
						}
					}
					String rightText = "";
                    // The speaker list is pre-filled with one empty SpeakerData per speaker id so
                    // that GetListFromIds can fill those objects in place. The right column is
                    // each name followed by a space; for example, two speakers give "A B ".
                    int numSpeakers = agendaData.GetNumSpeaker();

					SpeakerTable speakerTable = (SpeakerTable)App.data().getTable("speakers");
					ArrayList<TableData> listOfSpeakers = new ArrayList<TableData>();
					for( int j = 0; j < numSpeakers; j++ ) {
						listOfSpeakers.add(new SpeakerData());
					}
					speakerTable.GetListFromIds(agendaData.GetSpeaker(), listOfSpeakers, false);
					for( int j = 0; j < listOfSpeakers.size(); j++ ) {
						SpeakerData s = (SpeakerData)listOfSpeakers.get(j);
						rightText += s.GetName();
						rightText += " ";
					}
	
					// A session becomes a header of title (plus a star if liked) and speaker
					// names, then one row holding the escaped note.
					email.PushTableHeader(leftText, "", rightText);
					email.PushRow(Replacer(note));
				}
			}
			email.FinishTable();
		}
			
		if( speakerList.size() > 0 ) {
			email.InitTable(speakersTitle);
			String root_domain = App.data().getDefine("ROOT_DOMAIN");
			if( root_domain.equals("http://localhost:8888/") ) {
				root_domain = "http://10.0.2.2:8888/";
			}			
			N = speakerList.size();
			for( i = 0; i < N; i++ ) {
				String uid = speakerList.get(i);

				String note = NotesViewActivity.GetNote("speakers", "note", uid, "0");
				SpeakerTable speakerTable = (SpeakerTable)App.data().getTable("speakers");
				if( speakerTable == null ) {
					continue;
				}
			
				SpeakerData speakerData = new SpeakerData();
				if( speakerTable.GetTableData(uid, speakerData) ) {
					String leftText = "";
					leftText += speakerData.GetFirstName();
					leftText += " ";
					leftText += speakerData.GetLastName();
					
					String rightText = speakerData.GetTitle();
					
					String url = speakerData.GetURL();
					String mail = speakerData.GetEmail();
					
					String file = "";
					if( speakerData.GetImage().equals("") ) {
						file = root_domain + "doc/common/images/tab_contacts_sta_b.png";
					}
					
					if( speakerLikeList.get(i) != null ) {
						if( speakerLikeList.get(i).equals("like") ) {
							leftText += " ";
							leftText += "&#9733";
						}
					}
					
					// Layout per person: the header, an optional URL row, an optional mail row led
					// by a line break and a localized label, then a column holding the note.
					// StartColumn and EndColumn are called even when the note is empty, so every
					// listed item closes its own column.
					email.PushTableHeader(leftText, "", rightText);
					if( !url.equals("") ) {
						String val = "URL: <a href=\"";
						val += url;
						val += "\">";
						val += url;
						val += "</a>";
						
						email.PushRow(val);
					}
					if( !mail.equals("") ) {
						String val = "<br/>\n";
						val += EPLocal.getString(35);
						val += ": <a href=\"mailto:";
						val += mail;
						val += "\">";
						val += mail;
						val += "</a>";
					
						email.PushRow(val);
					}
					
					email.StartColumn();
					if( !note.equals("") ) {
						String tmp = "<br/>" + Replacer(note);
						email.PushColumnString(tmp);
					}
					email.EndColumn();
				}
			}
			email.FinishTable();
		}

		if( memberList.size() > 0 ) {
			email.InitTable(membersTitle);
			String root_domain = App.data().getDefine("ROOT_DOMAIN");
			if( root_domain.equals("http://localhost:8888/") ) {
				root_domain = "http://10.0.2.2:8888/";
			}			

			N = memberList.size();
			for( i = 0; i < N; i++ ) {
				String uid = memberList.get(i);
				String note = NotesViewActivity.GetNote("members", "note", uid, "0");
				// The members table is read through SpeakerTable and SpeakerData, so members get
				// exactly the same layout as speakers.
				SpeakerTable memberTable = (SpeakerTable)App.data().getTable("members");
				if( memberTable == null ) {
					continue;
				}
			
				SpeakerData memberData = new SpeakerData();
				if( memberTable.GetTableData(uid, memberData) ) {
					String leftText = "";
					leftText += memberData.GetFirstName();
					leftText += " ";
					leftText += memberData.GetLastName();
					
					String rightText = memberData.GetTitle();
					
					String url = memberData.GetURL();
					String mail = memberData.GetEmail();

					String file = memberData.GetImage();
					if( file.equals("") ) {
						file = root_domain + "doc/common/images/tab_contacts_sta_b.png";
					}
					
					if( memberLikeList.get(i) != null ) {
						if( memberLikeList.get(i).equals("like") ) {
							leftText += " ";
							leftText += "&#9733";
						}
					}

                    email.PushTableHeader(leftText, "", rightText);
					if( !url.equals("") ) {
						String val = "URL: <a href=\"";
						val += url;
						val += "\">";
						val += url;
						val += "</a>";
						
						email.PushRow(val);
					}
					if( !mail.equals("") ) {
						String val = "<br/>\n";
						val += EPLocal.getString(35);
						val += ": <a href=\"mailto:";
						val += mail;
						val += "\">";
						val += mail;
						val += "</a>";
					
						email.PushRow(val);
					}
					
					email.StartColumn();
					if( !note.equals("") ) {
						String tmp = "<br/>" + Replacer(note);
						email.PushColumnString(tmp);
					}
					email.EndColumn();
				}
			}
			email.FinishTable();
		}

		if( exhibitorList.size() > 0 ) {
			email.InitTable(exhibitorsTitle);
			N = exhibitorList.size();
			for( i = 0; i < N; i++ ) { 
				String uid = exhibitorList.get(i);
				String note = NotesViewActivity.GetNote("exhibitors", "note", uid, "0");
				ExhibitorTable exhibitorsTable = (ExhibitorTable)App.data().getTable("exhibitors");
				if( exhibitorsTable == null ) {
					continue;
				}
			
				ExhibitorData exhibitorData = new ExhibitorData();
				if( exhibitorsTable.GetTableData(uid, exhibitorData) ) {
					String leftText = exhibitorData.GetTitle();
					
					String url = exhibitorData.GetURL();
					String mail = exhibitorData.GetEmail();
					
					if( exhibitorLikeList.get(i) != null ) {
						if( exhibitorLikeList.get(i).equals("like") ) {
							leftText += " ";
							leftText += "&#9733";
						}
					}
					
					// Exhibitors have no right-hand text; URL, mail and note follow the same
					// pattern as speakers.
					email.PushTableHeader(leftText, "", "");
					if( !url.equals("") ) {
						String val = "URL: <a href=\"";
						val += url;
						val += "\">";
						val += url;
						val += "</a>";
						
						email.PushRow(val);
					}
					if( !mail.equals("") ) {
						String val = "<br/>\n";
						val += EPLocal.getString(35);
						val += ": <a href=\"mailto:";
						val += mail;
						val += "\">";
						val += mail;
						val += "</a>";
					
						email.PushRow(val);
					}
					
					email.StartColumn();
					if( !note.equals("") ) {
						String tmp = "<br/>" + Replacer(note);
						email.PushColumnString(tmp);
					}
					email.EndColumn();
				}
			}	
		}

        // Journal articles come from JournalManager (volume, then issue, then category, then
        // article) rather than from the lists above. An article is listed when it is liked or has
        // a note in "mediaext". The table title is opened lazily at the first listed article, and
        // each issue header is written once, before that issue's first listed article. For
        // example, if issue 1 has no matches, issue 2 one liked article and issue 3 one note, the
        // output is: title, issue 2 header, article, a rule line, issue 3 header, article.
        if( toggleJournal ) {
            boolean bJournalTitle = false;
            boolean bFirstIssueInJournal = true;
            JournalManager jMgr = App.data().getJournalManager(null);
            MediaTable mediaTable = (MediaTable) App.data().getTable("mediaext");
            MediaData mediaData = new MediaData();
            for( int vIdx = 0; vIdx < jMgr.GetNumVolumes(); vIdx++ ) {
                for( int iIdx = 0; iIdx < jMgr.GetNumIssues(vIdx); iIdx++ ) {
                    int aIdx;
                    boolean bIssue = false;
                    String[] iTitle = new String[1];
                    String[] url = new String[1];
                    String[] img = new String[1];
                    // GetIssue returns its title, url and image through these one-element arrays.
                    if( jMgr.GetIssue(vIdx, iIdx, iTitle, url, img) ) {
                        for( int cIdx = 0; cIdx < jMgr.GetNumCategories(vIdx, iIdx); cIdx++ ) {
                            String[] category = new String[1];
                            if( jMgr.GetCategory(vIdx, iIdx, cIdx, category) ) {
                                ArrayList<String> idList = new ArrayList<String>();
                                // Fills idList and returns how many ids it added; that count
                                // bounds the loop.
                                int numArt = jMgr.GetArticlesIdList(category[0], vIdx, iIdx, idList);
                                for( aIdx = 0; aIdx < numArt; aIdx++) {
                                    // One MediaData object is reused for every article, and
                                    // GetTableData overwrites its fields each time.
                                    mediaTable.GetTableData(idList.get(aIdx), mediaData);
                                    boolean bLike = App.data().getUserProfile().ItemExists("mediaext", "like", idList.get(aIdx));
                                    String note = NotesViewActivity.GetNote("mediaext", "note", idList.get(aIdx), "0");
                                    if( bLike == true || note.length() > 0 ) {

                                        if( !bJournalTitle ) {
                                            email.InitTable(journalTitle);
                                            bJournalTitle = true;
                                        }
                                        if( !bIssue ) {
                                            if( !bFirstIssueInJournal ) {
                                                email.BreakWithLine();
                                            }
                                            bFirstIssueInJournal = false;
                                            email.PushTableHeader(iTitle[0], "", "");
                                            bIssue = true;
                                        }
                                        String aTitle = mediaData.GetName();
                                        String authors = mediaData.GetMetaId3();
                                        if( bLike ) {
                                            // Here the star is put before the title, while the
                                            // other sections add it after a space.
                                            aTitle = "&#9733" + aTitle;
                                        }
                                        // Authors taken from GetMetaId3 are shown in italics above
                                        // the note, in the header's right-hand text.
                                        if( authors.length() > 0 ) {
                                            note = "<i>" + authors + "</i><br><br>" + note;
                                        }
                                        email.PushTableHeader(aTitle, "", note);
                                        email.Break();
                                        email.EndColumn();
                                    }
                                }
                            }
                        }
                    }
                    // Closes the issue's column only if a header was written for that issue.
                    if( bIssue ) {
                        email.EndColumn();
                    }
                }
            }
            // FinishTable runs only when at least one article opened the journal table.
            if( bJournalTitle ) {
                email.FinishTable();
            }
        }

		if( slidesList.size() > 0 ) {
			MediaData mediaData = new MediaData();
        	MediaTable mediaTable = (MediaTable)App.data().getTable("media");
			email.InitTable(slidesTitle);
			N = slidesList.size();
			for( i = 0; i < N; i++ ) {
				String uid = slidesList.get(i);
		        if( mediaTable.GetTableData(uid, mediaData ) ) {
		        	String leftText = mediaData.GetName();
		        	if( slidesLikeList.get(i) != null ) {
						if( slidesLikeList.get(i).equals("like") ) {
							leftText += " ";
							leftText += "&#9733";
						}
		        	}
		        	String desc = mediaData.GetDesc();
		        	// A description that contains "<html>" is replaced by an empty string before
		        	// it goes into the header.
		        	if( desc.contains("<html>") ) {
		        		desc = "";
		        	}
					email.PushTableHeader(leftText, "", desc);
		
					// A null index string becomes {"0"}, so the whole-item note is read. A string
					// such as "2,5" reads two notes, with indexes "2" and "5". A string made only
					// of commas also splits to an empty array and falls back to "0".
					String[] slidesIndexes = new String[]{};
					if( slidesIndexList.get(i) != null ) {
						slidesIndexes = slidesIndexList.get(i).split(",");
					}
					if( slidesIndexes.length == 0 ) {
						slidesIndexes = new String[]{"0"};
					}
					for( int ii = 0; ii < slidesIndexes.length; ii++ ) {
						String note = NotesViewActivity.GetNote("media", "note", uid, slidesIndexes[ii]);
		
						String tmpName, tmpLink;
						tmpName = tmpLink = "";
						String s, s1;
						s = s1 = "";
						// For "xpub" media each index is parsed as an int and turned into a page
						// link; for example, "3" gives URL + "/index.php?page=3". A non-numeric
						// index makes parseInt throw NumberFormatException.
						if( mediaData.GetType().equals("xpub") ) {
							int ni = Integer.parseInt(slidesIndexes[ii]);							
							tmpLink = mediaData.GetURL() + "/index.php?page=" + ni;
							tmpName = EPLocal.getString(391) + " " + EPLocal.getString(478);
							tmpName = tmpName + "";
							s1 += "<br>";
							s += "<br/>";
						}
						// A "pdf" gets a link to its URL with no page number. Other types get no
						// link or name, and their note row has no leading break.
						if( mediaData.GetType().equals("pdf") ) {
							tmpLink = mediaData.GetURL();
							tmpName = EPLocal.getString(391) + " " + EPLocal.getString(478);
							tmpName = tmpName + "";
							s1 += "<br>";
							s += "<br/>";
						}
						s += Replacer(note);
						// s1 and s carry the break prefixes set above, and s ends with the escaped
						// note.
						email.PushTableRow(s1, tmpLink, "", tmpName, s, false);
					}
		        }
				// The column is closed once per slide, even when the media lookup fails.
				email.EndColumn();
			}
		}

        ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();
        // Each contact map's "val" is an encoded card that MECard decodes into the fields shown in
        // the row.
        App.data().getUserProfile().GetContacts(mapDataList);
        int numContacts = mapDataList.size();
        if( numContacts > 0 ) {
            email.InitTable(contactsTitle);
            for (i = 0; i < numContacts; i++) {
                MECard meCard = new MECard();
                meCard.Decode(mapDataList.get(i).get("val"));
                String first = meCard.GetFirstName();
                String last = meCard.GetLastName();
                String org = meCard.GetOrg();
                String title = meCard.GetTitle();
                String phone = meCard.GetPhone();
                String mail = meCard.GetEmail();
                String site = meCard.GetURL();
                String note = meCard.GetNote();

                email.PushTableHeader(first + " " + last, "", "");
                email.PushTableContact(org, title, mail, phone, site, note);
            }
            // A single EndColumn follows all the contacts, unlike the other sections, which close
            // one column per item.
            email.EndColumn();
        }

		// Runs whether or not any section was written, and is followed by FinishEmail, which
		// completes the report.
		email.FinishTable();
		email.FinishEmail();
	}

    /**
     * Puts "contact" -> {idx: {"val": raw card}} into dictionary, keeping only entries whose card
     * decodes. It returns true whenever the profile has any contacts, even if a JSONException
     * stops the build. When there are none, no "contact" key is added.
     */
    boolean BuildContactsJSON( JSONObject dictionary ) {
        boolean bRet = false;
        ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();
        UserProfile up = App.data().getUserProfile();
        int numItems = up.GetContacts(mapDataList);
        if( numItems > 0 ) {
            bRet = true;
            try {
                JSONObject tableDict = new JSONObject();
                for( int idx = 0; idx < mapDataList.size(); idx++ ) {
                    JSONObject itemDict = new JSONObject();
                    MECard meCard = new MECard();
                    if (true == meCard.Decode(mapDataList.get(idx).get("val"))) {
                            itemDict.put("val", mapDataList.get(idx).get("val"));
                            tableDict.put(mapDataList.get(idx).get("idx"), itemDict);
                    }
                }
                dictionary.put("contact", tableDict);
            } catch (JSONException e) {
                LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
            }
        }
        return bRet;
    }

    /**
     * Runs BuildTableJSON with a map holding only "contact", which sends the work to the
     * single-argument overload, and logs the resulting string.
     */
    boolean BuildContactsJSON( JSONObject dictionary, String[] err ) {
        boolean bRet = false;
        JSONObject jsonDict = new JSONObject();
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        ArrayList<String> contactTypes = new ArrayList<String>();
        map.put("contact", contactTypes);
        BuildTableJSON(jsonDict, map);
        String jsonString = jsonDict.toString();
        if( null != jsonString && !jsonString.isEmpty() ) {
            bRet = true;
            LogUtil.i("EmailNotes", jsonString);
        } else {
            err[0] = "ConvertToJSON failed";
        }
        return bRet;
    }

    /**
     * Exports one value type for one item from the profile's last record. The record is used only
     * if its oper is "store" and its val is non-empty. Notes in ATIV format are decoded; like,
     * credit and schedule become "true"; any other type is copied raw. For example, a stored like
     * record gives "like":"true". Returns true only when a value was put into itemDict.
     */
    boolean GetItemAndAddToDictionary(UserProfile up, JSONObject itemDict, String table, String type, String idStr, String[] err ) {
        boolean bRet = false;
        ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();
        int numItems = up.GetLastItem(table, type, idStr, mapDataList);
        if( numItems > 0 && mapDataList.get(0).get("oper").equals("store") ) {
            if( !mapDataList.get(0).get("val").isEmpty() ) {
                try {
                    if (type.equals("note")) {
                        String note = new String();
                        if (ATIVNoteFormat.IsATIVNote(mapDataList.get(0).get("val"))) {
                            note = ATIVNoteFormat.ReadNote(mapDataList.get(0).get("val"));
                        } else {
                            note = mapDataList.get(0).get("val");
                        }
                        itemDict.put("note", note);
                    } else {
                        String val = mapDataList.get(0).get("val");
                        if (type.equals("like")) {
                            val = "true";
                        } else if (type.equals("credit")) {
                            val = "true";
                        } else if (type.equals("schedule")) {
                            val = "true";
                        }
                        itemDict.put(type, val);
                    }
                    bRet = true;
                } catch (JSONException e) {
                    LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
                }
            }
        } else {
            err[0] += "GetItemsOrderByIdx failed: " + err[0];
        }
        return bRet;
    }

    /**
     * For xpub media, a value is kept per page index rather than one per item. Every stored,
     * non-empty record is merged into the sub-dictionary named by its idx. For example, a note and
     * a like on idx "4" give {"4":{"note":...,"like":...}}. Types other than note and like still
     * add an idx entry with no fields. Returns false only when GetItemsOrderByIdx fails.
     */
    boolean GetXpubItemAndAddToDictionary(UserProfile up, JSONObject itemDict, String table, String type, String idStr, String[] err ) {
        boolean bRet = true;
        ArrayList<UserProfileItem> items = new ArrayList<UserProfileItem>();
        if( up.GetItemsOrderByIdx( table, type, idStr, items, err) ) {
            for( int idx = 0; idx < items.size(); idx++ ) {
                if( !items.get(idx).GetVal().isEmpty() ) {
                    if( items.get(idx).GetOper().equals("store") ) {
                        try {
                            JSONObject slideDict;
                            if( itemDict.has(items.get(idx).GetIdx()) ) {
                                slideDict =  (JSONObject)itemDict.get(items.get(idx).GetIdx());
                            } else {
                                slideDict = new JSONObject();
                            }
                            if( type.equals("note") ) {
                                String note = new String();
                                if( ATIVNoteFormat.IsATIVNote(items.get(idx).GetVal()) ) {
                                    note = ATIVNoteFormat.ReadNote(items.get(idx).GetVal());
                                } else {
                                    note = items.get(idx).GetVal();
                                }
                                slideDict.put("note", note );
                            } else if( type.equals("like") ) {
                                slideDict.put("like", items.get(idx).GetVal());
                            }
                            itemDict.put(items.get(idx).GetIdx(), slideDict );
                        } catch( JSONException e ) {
                            LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
                        }
                    }
                }
            }
        } else {
            bRet = false;
            err[0] += "GetItemsOrderByIdx failed: " + err[0];
        }
        return bRet;
    }

    /**
     * An empty id map means no filtering, so every id found in each table is exported.
     */
    boolean BuildTableJSON( JSONObject dictionary, HashMap<String, ArrayList<String>> tableTypeList ) {
        HashMap<String, ArrayList<String>> idMap = new HashMap<String, ArrayList<String>>();
        return BuildTableJSONWithIdList( dictionary, tableTypeList, idMap );
    }
    /**
     * Exports each table in tableTypeList. "contact" goes to BuildContactsJSON. Every other table
     * gets its distinct ids from the profile, ordered by timestamp, and one dictionary of type
     * values per id. An id map entry that is null or empty allows all ids; otherwise only the ids
     * it lists are kept. Always returns true; per-item failures are only logged, and a table with
     * no ids adds no key.
     */
    boolean BuildTableJSONWithIdList( JSONObject dictionary, HashMap<String, ArrayList<String>> tableTypeList, HashMap<String, ArrayList<String>> idMap ) {
        MediaTable mediaTable = (MediaTable)App.data().getTable("media");
        Iterator<Map.Entry<String, ArrayList<String>>> it = tableTypeList.entrySet().iterator();
        while( it.hasNext() ) {
            Map.Entry<String, ArrayList<String>> pairs = it.next();
            String table = pairs.getKey();
            if( table.equals("contact") ) {
                BuildContactsJSON(dictionary);
                continue;
            }
            ArrayList<String> idVector = idMap.get(table);
            ArrayList<String> idList = new ArrayList<String>();
            ArrayList<String> xpubIdList = new ArrayList<String>();
            ArrayList<String> tsList = new ArrayList<String>();
            UserProfile up = App.data().getUserProfile();
            ArrayList<String> typeList = pairs.getValue();
            up.GetDistinctFieldArrayFromTypesOrderedByTs( table, typeList, idList, tsList );
            if( idList.size() > 0 )  {
                try {
                    if (table.equals("media")) {
                        ArrayList<String> mediaIdList = new ArrayList<String>();
                        String tmpType = "xpub";
                        int numXpub = mediaTable.GetIdsFromIdsWhereType( tmpType, idList, xpubIdList );
                        int numMedia = mediaTable.GetIdsFromIdsWhereNotType( tmpType, idList, mediaIdList );
                        // Media ids are split so that xpub ids take the per-index path and the
                        // rest take the per-item path, and each id is handled only once.
                        idList = mediaIdList;
                    } else {
                        // Only media can have xpub ids, so for every other table the xpub loop
                        // below does nothing.
                        xpubIdList.clear();
                    }
                    JSONObject tableDict = new JSONObject();
                    for( int idx = 0; idx < xpubIdList.size(); idx++ ) {
                        if( idVector != null && idVector.size() > 0 && !idVector.contains(xpubIdList.get(idx)) ) {
                            continue;
                        }
                        JSONObject itemDict = new JSONObject();
                        for( int typeIdx = 0; typeIdx < typeList.size(); typeIdx++ ) {
                            String[] err = new String[1];
                            boolean bStatus = GetXpubItemAndAddToDictionary( up, itemDict, table, typeList.get(typeIdx), xpubIdList.get(idx), err );
                            if( bStatus == false ) {
                                LogUtil.i("EmailNotes", "GetItemAndAddToDictionary failed: " + err[0]);
                            }
                        }
                        tableDict.put(xpubIdList.get(idx), itemDict);
                    }
                    for( int idx = 0; idx < idList.size(); idx++ ) {
                        if( idVector != null && idVector.size() > 0 && !idVector.contains(idList.get(idx)) ) {
                            continue;
                        }
                        JSONObject itemDict = new JSONObject();
                        for( int typeIdx = 0; typeIdx < typeList.size(); typeIdx++ ) {
                            String[] err = new String[1];
                            boolean bStatus = GetItemAndAddToDictionary( up, itemDict, table, typeList.get(typeIdx), idList.get(idx), err );
                            if( bStatus == false ) {
                                LogUtil.e("EmailNotes", "GetItemAndAddToDictionary failed: " + err[0]);
                            }
                        }
                        tableDict.put(idList.get(idx), itemDict);
                    }
                    dictionary.put(table, tableDict);
                } catch (JSONException e) {
                    LogUtil.e("EmailNotes", "JSONException: " + e.getLocalizedMessage());
                }
            }
        }
        return true;
    }

    /**
     * Exports only the agenda table, with like, note, credit and schedule values, and returns the
     * JSON string through json[0].
     */
    public boolean BuildAgendaJSON(String[] json, String[] err ) {
        boolean bRet = false;

        JSONObject jsonDict = new JSONObject();
        HashMap<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();
        ArrayList<String> agendaTypes = new ArrayList<String>();
        agendaTypes.add("like");
        agendaTypes.add("note");
        agendaTypes.add("credit");
        agendaTypes.add("schedule");
        map.put("agenda", agendaTypes);
        JSONObject jsonObject = new JSONObject();
        if( BuildTableJSON( jsonObject, map ) == true ) {
            String jsonString = jsonObject.toString();
            if (null != jsonString && !jsonString.isEmpty()) {
                bRet = true;
                json[0] = jsonString;
                LogUtil.i("EmailNotes", jsonString);
            } else {
                err[0] = "BuildAllJSON";
            }
        } else {
            err[0] = "ConvertToJSON failed";
        }
        return bRet;
    }
    /**
     * Same as the agenda export, but for contacts only, which are built from decoded cards rather
     * than from a list of types.
     */
    public boolean BuildContactsJSON( String[] json, String[] err ) {
        boolean bRet = false;

        JSONObject jsonDict = new JSONObject();
        HashMap<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();
        ArrayList<String> contactTypes = new ArrayList<String>();
        map.put("contact", contactTypes);
        JSONObject jsonObject = new JSONObject();
        if( BuildTableJSON( jsonObject, map ) == true ) {
            String jsonString = jsonObject.toString();
            if (null != jsonString && !jsonString.isEmpty()) {
                bRet = true;
                json[0] = jsonString;
                LogUtil.i("EmailNotes", jsonString);
            } else {
                err[0] = "BuildAllJSON";
            }
        } else {
            err[0] = "ConvertToJSON failed";
        }
        return bRet;
    }
    /**
     * Limits the media export to the single id in idStr, with current, like and note values. If
     * that id is xpub, its values are keyed by page index. If the id is not found, the result has
     * no "media" key.
     */
    public boolean BuildXpubJSON( String idStr, String[] json, String[] err ) {
        boolean bRet = false;

        JSONObject jsonDict = new JSONObject();
        HashMap<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();
        ArrayList<String> mediaTypes = new ArrayList<String>();
        mediaTypes.add("current");
        mediaTypes.add("like");
        mediaTypes.add("note");
        map.put("media", mediaTypes);
        HashMap<String, ArrayList<String> > idMap = new HashMap<String, ArrayList<String> >();
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(idStr);
        idMap.put( "media", ids );
        JSONObject jsonObject = new JSONObject();
        if( BuildTableJSONWithIdList( jsonObject, map, idMap ) == true ) {
            String jsonString = jsonObject.toString();
            if (null != jsonString && !jsonString.isEmpty()) {
                bRet = true;
                json[0] = jsonString;
                LogUtil.i("EmailNotes", jsonString);
            } else {
                err[0] = "BuildAllJSON";
            }
        } else {
            err[0] = "ConvertToJSON failed";
        }
        return bRet;
    }

    /**
     * Exports agenda, speakers, members, exhibitors, media and contacts together. The "mecard"
     * type listed for contacts is not read, because "contact" is always routed to
     * BuildContactsJSON.
     */
    public boolean BuildAllJSON( String[] json, String[] err ) {
        boolean bRet = false;

        HashMap<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();

        ArrayList<String> agendaTypes = new ArrayList<String>();
        agendaTypes.add("like");
        agendaTypes.add("note");
        agendaTypes.add("credit");
        agendaTypes.add("schedule");
        map.put("agenda", agendaTypes);

        ArrayList<String> speakerTypes = new ArrayList<String>();
        speakerTypes.add("like");
        speakerTypes.add("note");
        map.put("speakers", speakerTypes);

        ArrayList<String> memberTypes = new ArrayList<String>();
        memberTypes.add("like");
        memberTypes.add("note");
        map.put("members", memberTypes);

        ArrayList<String> exhibitorTypes = new ArrayList<String>();
        exhibitorTypes.add("like");
        exhibitorTypes.add("note");
        map.put("exhibitors", exhibitorTypes);

        ArrayList<String> mediaTypes = new ArrayList<String>();
        mediaTypes.add("like");
        mediaTypes.add("note");
        map.put("media", mediaTypes);

        ArrayList<String> contactTypes = new ArrayList<String>();
        contactTypes.add("mecard");
        map.put("contact", contactTypes);

        JSONObject jsonObject = new JSONObject();
        if( BuildTableJSON( jsonObject, map ) == true ) {
            String jsonString = jsonObject.toString();
            if( null != jsonString && !jsonString.isEmpty() ) {
                bRet = true;
                json[0] = jsonString;
                LogUtil.i("EmailNotes", jsonString);
            } else {
                err[0] = "BuildAllJSON";
            }
        } else {
            err[0] = "ConvertToJSON failed";
        }
        return bRet;
    }

    /**
     * Strips the scheme from the root domain and builds the page URL
     * "host/web/page.php?page=<interfaceStr>&project=<confid>&title=<title>&nav=false" by filling
     * in its placeholders. That URL, the json wrapped as a sub-value, the confid and, for a
     * logged-in user, a "++USERNAME++" placeholder become URN values. urlencode chooses the
     * URL-form URN over the plain one. Always returns true.
     */
    public boolean BuildURN( String interfaceStr, String title, String json, String[] urn, String[] err, boolean urlencode ) {
        String confid = App.data().getCurrentConfid();
        String root_domain = App.data().getDefine("ROOT_DOMAIN");
        if( root_domain.equals("http://localhost:8888/") ) {
            root_domain = "http://10.0.2.2:8888/";
        }
        String[] tokens = null;
        String url = null;
        url = root_domain.replace("https://", "");
        url = url.replace("http://", "");
        tokens = new String[]{url};
        url = tokens[0];
        url = url + "web/page.php?page=";
        url = url + interfaceStr;
        url = url + "&project=##CONFID##&title=##TITLE##&nav=false";
        tokens = new String[]{url};
        url = tokens[0];
        url = url.replace("##TITLE##", title);
        url = url.replace("##CONFID##", App.data().getCurrentConfid());

        ArrayList<String> valueList = new ArrayList<String>();
            valueList.add(EPUtility.CreateURNValue("url", url));
            valueList.add(EPUtility.CreateURNValue("data", EPUtility.CreateURNSubValue(new ArrayList<String>(Arrays.asList(new String[]{json})))));
            valueList.add(EPUtility.CreateURNValue("confid", confid));
            if( App.data().getUserProfile().IsLoggedIn() ) {
                valueList.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
            }
            if( urlencode ) {
                urn[0] = EPUtility.CreateURNAsURL("html", "post", valueList);
            } else {
                urn[0] = EPUtility.CreateURN("html", "post", valueList);
            }
            return true;
    }
	
	/**
	 * Returns whatever the last email() call built.
	 */
	String GetEmail() {
		return email.GetEmail();
	}
	
	/**
	 * Escapes <, > and ' and turns newlines into <br/>. For example, "a<b\nc" becomes
	 * "a&lt;b<br/>c". The & character is not escaped.
	 */
	String Replacer(String note) {
		// None of the replacement texts contains a later target character, so running the
		// replacements in this order never escapes the same text twice.
		return note.replace("<", "&lt;").replace(">", "&gt;").replace("'","&apos;").replace("\n", "<br/>");
	}
}
