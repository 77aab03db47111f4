/*
 * Reads and writes iCalendar text for a user's session schedule. The writers build an ICS string
 * in the order header, one VEVENT per session, footer, where each UID line joins org name,
 * conference code, session id and user code with underscores before '@'. CreateICS_FromSchedule
 * builds that text from the profile's "agenda"/"schedule" list and the agenda table. ValidICS and
 * ReadICS scan the UID lines and take the session id from the third underscore part; ValidICS
 * counts them and ReadICS adds them to the profile.
 */
package com.norbera.common;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

public class iCal
{
	/**
	 *	Returns the index of the session.
	 *
	 *	@param	sessionIdList	The list of registered sessionId
	 *	@param	sessionId		The sessionId of the session
	 *	@return	the index of the sessionId, or -1 if not found
	 */
	public int GetSessionIndex(ArrayList<String> sessionIdList, String sessionId)
	{
		int nResult = -1;
		
		int nCount = sessionIdList.size();
		
		// A linear scan that returns the first match, so for duplicate ids the lowest index is
		// returned.
		for(int i=0; i<nCount; i++)
		{
			if(sessionIdList.get(i).equals(sessionId))
			{
				nResult = i;
				break;
			}
		}
		
		return(nResult);
	}
	
	/**
	 *	Returns the number of four-part "UID:" entries in the file.
	 *
	 *	@param	data	The ICS file
	 *	@return	the count of four-part "UID:" entries in the ICS file
	 */
	public int ValidICS(String data)
	{
		int nResult = 0;
		int nStartPos = 0;
		int nPos = data.indexOf("UID:", nStartPos);
		int nPrevPos = 0;
		
		// The loop stops when a search returns the same position as the previous one: either -1
		// twice in a row, or a "UID:" with no '@' after it, which leaves nStartPos unchanged.
		while(nPos != nPrevPos)
		{
			if(nPos != -1)
			{
				int nEndPos = data.indexOf("@", nPos);
				
				if(nEndPos != -1)
				{
					if(nPos < nEndPos)
					{
						LogUtil.i("iCal", "endPos: " + nEndPos);
						// The token runs from "UID:" up to the '@', e.g. "UID:Org_C1_S42_U7"
						// splits into four parts with "S42" at index 2; an underscore inside a
						// code adds parts, and such entries are not counted here.
						String token = data.substring(nPos, nEndPos);
						String[] uid_array = token.split("_");
						
						if(uid_array.length == 4)
						{
							String sessionId = uid_array[2];
							
							LogUtil.i("iCal", "ValidICS: " + sessionId);
							
							nResult += 1;
						}
						
						// The next search starts at the '@', so the same UID is never counted
						// twice.
						nStartPos = nEndPos;
					}
				}
			}
			
			nPrevPos = nPos;
			nPos = data.indexOf("UID:", nStartPos);
		}
		
		return(nResult);
	}
	
	/**
	 *	Reads the ICS file.
	 *
	 *	@param	data			The ICS file
	 *	@param	userProfile		The user profile
	 *	@param	agendaTable		The agenda table
	 *	@param	sessionIdMap	Map from which read session ids are removed, may be null
	 *	@return	true if successful, otherwise false
	 */
	public boolean ReadICS(String data, UserProfile userProfile, AgendaTable agendaTable, Map<String, String> sessionIdMap)
	{
		boolean bResult = false;
		
		// Text must begin with BEGIN:VCALENDAR or false is returned; a valid header with no UID
		// entries still returns true.
		if(data.startsWith("BEGIN:VCALENDAR"))
		{
			bResult = true;
		
			int nStartPos = 0;
			int nPos = data.indexOf("UID:", nStartPos);
			int nPrevPos = 0;
			
			while(nPos != nPrevPos)
			{
				if(nPos != -1)
				{
					int nEndPos = data.indexOf("@", nPos);
					
					if(nEndPos != -1)
					{
						if(nPos < nEndPos)
						{
							String token = data.substring(nPos, nEndPos);
							String[] uid_array = token.split("_");
							
							// Unlike ValidICS, four or more parts are accepted, and the session id
							// is still taken from index 2.
							if(uid_array.length >= 4)
							{
								String sessionId = uid_array[2];
								
								boolean bAdded = false;
								
								// A session already in the schedule is not added again and is
								// logged as unable to add, just as a failed Add is.
								if(!userProfile.ItemExists("agenda", "schedule", sessionId))
								{
									if(userProfile.Add("agenda", "schedule", sessionId, "0", "store", sessionId))
									{
										bAdded = true;
									}
								}
								
								// Removal happens whether or not anything was added, so the map
								// ends up holding only the ids absent from the file.
								if(sessionIdMap != null)
								{
									sessionIdMap.remove(sessionId);
								}
								
								if(bAdded)
								{
									LogUtil.i("iCal", "Added session: " + sessionId);
								}
								else
								{
									LogUtil.i("iCal", "Unable to add session: " + sessionId);
								}
							}
							
							nStartPos = nEndPos;
						}
					}
				}
				
				nPrevPos = nPos;
				nPos = data.indexOf("UID:", nStartPos);
			}
		}
		else
		{
			LogUtil.e("iCal", "Invalid ICS file received: " + data);
		}
		
		return(bResult);
	}
	
	public String WriteICS_Header(String version, String orgName)
	{
		// VERSION is written as 2.0 and PRODID carries the org name.
		String result = "BEGIN:VCALENDAR\n";
		result += "VERSION:2.0\n";
		result += "PRODID:-//" + orgName + "/NORBERA//EN\n";
		
		return(result);
	}
	
	public String WriteICS_Entry(String orgName, String sessionId, String confCode, String userCode, String timeStamp, String timeStart, String timeEnd,
									String speakerName, String speakerEmail, String title, String location, String description)
	{
		String result = "BEGIN:VEVENT\n";
		// The UID packs the four codes so that ReadICS can recover the session id from index 2
		// after splitting on '_'.
		result += "UID:" + orgName + "_" + confCode + "_" + sessionId + "_" + userCode + "@ics-host.example\n";
		
		// Each optional line is written only for a non-empty value; the timestamp also brings
		// CATEGORIES and STATUS, and the description also brings CLASS:PRIVATE.
		if(!timeStamp.equals(""))
		{
			result += "CATEGORIES:MEETING\n";
			result += "STATUS:CONFIRMED\n";
			result += "DTSTAMP:" + timeStamp + "\n";
		}
		
		if(!speakerName.equals(""))
		{
			String organizer = "ORGANIZER;CN=" + speakerName;
			organizer += ":MAILTO:" + speakerEmail + "\n";
			
			result += organizer;
		}
		
		if(!timeStart.equals(""))
		{
			result += "DTSTART:" + timeStart + "\n";
		}
		
		if(!timeEnd.equals(""))
		{
			result += "DTEND:" + timeEnd + "\n";
		}
		
		if(!title.equals(""))
		{
			result += "SUMMARY:" + title + "\n";
		}
		
		if(!location.equals(""))
		{
			result += "LOCATION:" + location + "\n";
		}
		
		if(!description.equals(""))
		{
			// Line breaks become the two-character escape so that the description stays on one
			// content line.
			String desc = description.replace("\n", "\\n");
			
			result += "DESCRIPTION:" + desc + "\n";
			result += "CLASS:PRIVATE\n";
		}
		
		result += "END:VEVENT\n";
		
		return(result);
	}
	
	public String WriteICS_Footer()
	{
		// Written without a trailing newline, so it must come last.
		return("END:VCALENDAR");
	}
	
	public String CreateICS_FromSchedule(UserProfile userProfile, AgendaTable agendaTable, String userCode, String orgName, String confCode, boolean bVerbose)
	{
		String result;
		ArrayList<String> sessionIdList = new ArrayList<String>();
		int nSessionCount = userProfile.GetFieldArrayFromType("agenda", "schedule", sessionIdList);
		
		// An empty schedule yields an empty string, with no header or footer.
		if(nSessionCount == 0)
		{
			result = "";
		}
		else
		{
			result = WriteICS_Header("2", orgName);
			
			for(int i=0; i<nSessionCount; i++)
			{
				AgendaData agendaData = new AgendaData();
				String sessionId;
				String timeStart;
				String timeEnd;
				String date;
				String speakerId;
				String location;
				String timeStamp;
				String gmtTimeStamp;
				String gmtTimeStart;
				String gmtTimeEnd;
				
				sessionId = sessionIdList.get(i);
				
				// In verbose mode only sessions found in the agenda table get an entry; in the
				// other mode every session gets a UID-only entry with all other fields blank.
				if(bVerbose)
				{
					if(agendaTable.GetTableData(sessionId, agendaData))
					{
						date = agendaData.GetDate();
						// Start and end are the session date plus a 24-hour time from the stored
						// start and stop values; these and the current conference-local time are
						// converted to UTC.
						timeStart = date + " " + EPUtility.TsiTo24HourTimeNoSec(agendaData.GetStartInt());
						timeEnd = date + " " + EPUtility.TsiTo24HourTimeNoSec(agendaData.GetStopInt());
						speakerId = agendaData.GetSpeaker(0);
						location = agendaData.GetLocation();
						timeStamp = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM);
						gmtTimeStamp = EPUtility.GetUTCFromDateTime2(timeStamp);
						gmtTimeStart = EPUtility.GetUTCFromDateTime2(timeStart);
						gmtTimeEnd = EPUtility.GetUTCFromDateTime2(timeEnd);
						
						// The first speaker id is passed as the organizer name and the email is
						// left blank.
						result += WriteICS_Entry(orgName, sessionId, confCode, userCode, gmtTimeStamp, gmtTimeStart, gmtTimeEnd, speakerId, "", agendaData.GetTitle(), location, agendaData.GetDesc());
					}
				}
				else
				{
					result += WriteICS_Entry(orgName, sessionId, confCode, userCode, "", "", "", "", "", "", "", "");
				}
			}
			
			result += WriteICS_Footer();
			
			LogUtil.i("iCal", result);
		}
		
		return(result);
	}
}
