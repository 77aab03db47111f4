package com.norbera.common;

/**
 * The schedule's calendar sync (the user's registered sessions, read by RemoteScheduleManager):
 * a screen that shows the schedule implements IcsManagerHandler to hear when a sync ends.
 */
public class IcsManager
{
    public interface IcsManagerHandler
    {
        /**
         * A sync ended; bUpdated is true when it changed the user's schedule.
         */
        void IcsManagerUpdated(boolean bUpdated);
    }
}
