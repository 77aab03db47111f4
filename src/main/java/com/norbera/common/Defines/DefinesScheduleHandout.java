/*
 * Schedule toggle button: it passes the "schedule" key and row id to the base handout button,
 * takes its accessibility text from localized string 98, and returns icon names that depend on
 * screen density.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

public class DefinesScheduleHandout extends DefinesHandoutButton implements DefinesHandoutButton.DefinesHandoutButtonInterface
{
	public DefinesScheduleHandout(DefinesHandoutButtonHandler theHandler, boolean will_show_text, int row_id)
	{
		super(theHandler, will_show_text, "schedule", row_id, false);
		talkBack = EPLocal.getString(98);
	}

	@Override
	public String GetIconEnabledName(int i)
	{
		// State 0 shows the add icon and every other state shows the remove icon; high-density
		// screens get the "_2x" assets.
		if(i==0)
			return EPUtility.useHighDensity() ? "ep_addtoschedulexml_2x" : "ep_addtoschedulexml";
		return EPUtility.useHighDensity() ? "ep_removefromschedulexml_2x" : "ep_removefromschedulexml";
	}

	@Override
	public String GetIconDisabledName(int i)
	{
		return EPUtility.useHighDensity() ? "ep_addtoschedule_dis_2x" : "ep_addtoschedule_dis";
	}

	@Override
	public String GetIconSelName(int i)
	{
		return EPUtility.useHighDensity() ? "ep_addtoschedule_sel_2x" : "ep_addtoschedule_sel";
	}
}
