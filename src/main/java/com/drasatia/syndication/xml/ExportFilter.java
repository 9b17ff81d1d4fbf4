package com.drasatia.syndication.xml;

import neo.xredsys.api.IOEvent;

/**
 * Filter that makes it possible to filter IO events that the XML exporter
 * should export.
 *
 */
public interface ExportFilter
{

    /**
     * Implement this to specify the exact segments of desk activity that the
     * XML exporter should act on.
     *
     * Should return a boolean indicating whether the event should be passed
     * along to the XML exporter for further processing, or not.
     *
     * @param pEvent
     *            An IO event indicating some desk activity.
     * @return A boolean indicating whether the event should be passed along to
     *         the XML exporter for further processing.
     */
    public boolean filterEvent(IOEvent pEvent);

}
