/*
 * Sends one exported object to a destination using its export configuration.
 */
package com.drasatia.syndication.xml;

import neo.xredsys.api.IOObject;

public interface ExportWriter {
    public void writeObject(final IOObject pObject,
                            final ExportConfiguration pConfiguration);
}
