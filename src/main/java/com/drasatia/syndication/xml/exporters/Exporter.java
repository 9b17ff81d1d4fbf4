package com.drasatia.syndication.xml.exporters;

/**
 * Exporter is used to build Nodes from IOObjects during export.
 */
public interface Exporter<A, O extends A, C, R> {

    /**
     * 
     * @param pObjectToExport
     * @param pConfiguration
     *            the configuration is passed as a generic type since Exporters
     *            can have many configurations
     * @return a boolean that indicates whether this instance can export a
     *         particular object
     * @throws Exception
     */
    boolean accepts(A pObjectToExport, C pConfiguration) throws Exception;

    /**
     * Creates an organizational structural representation of the object.
     * 
     * @param pObjectToExport
     *            the object to export.
     * @param pConfiguration
     *            the configuration is passed as a generic type since Exporters
     *            can have many configurations
     * @return a representation of the conent.
     * @throws Exception
     */
    R build(final O pObjectToExport, final C pConfiguration) throws Exception;
}
