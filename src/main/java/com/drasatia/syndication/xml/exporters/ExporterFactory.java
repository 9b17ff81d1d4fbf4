package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.IOObject;

import nu.xom.Element;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * ExporterFactory is used to build Nodes from IOObjects
 * during Export, and is used as a glorified Map for
 * keeping type and Exporter relations.
 */
public class ExporterFactory extends AbstractNurseryService {

    /**
     * Kept in insertion order; the first exporter that accepts an object wins.
     */
    private List<NamedExporter> mExporters = new LinkedList<NamedExporter>();

    /**
     * Add a new Exporter to this ExporterFactory
     * 
     * @param pName
     *          the name of the Exporter.
     * @param pExporter
     *          the Exporter to be added.
     */
    public void addExporter(final String pName, final Exporter<IOObject, IOObject, ExportConfiguration, Element> pExporter) {
        mExporters.add(new NamedExporter(pName, pExporter));
    }

    /**
     * Get an Exporter for an object with a specific configuration
     * @param pIOObject
     *          the object to match.
     * @param pConfiguration
     *          the configuration for exporting this object.
     * @return
     *          an Exporter that is capable of transforming the
     *          object and its configuration.
     * @throws Exception
     *          on error.
     */
    public Exporter<IOObject, IOObject, ExportConfiguration, Element> getExporterFor(IOObject pIOObject, ExportConfiguration pConfiguration) throws Exception {
        // Order of registration matters because more general exporters registered earlier hide
        // later ones.
        for (NamedExporter exporter : mExporters) {
            if (exporter.mExporter.accepts(pIOObject, pConfiguration)) {
                return exporter.mExporter;
            }
        }
        // Null means no registered exporter accepts the object; callers must handle that.
        return null;
    }

    public List getExporters() {
    	// Returns the NamedExporter wrappers, read-only.
    	return Collections.unmodifiableList(mExporters);
    }

    protected void startService() throws Exception {
    	// At least one exporter must be registered before the service starts.
    	Validate.isTrue(getExporters().size() > 0, "No exporters defined");
    }

    protected void stopService() throws Exception {
    }

    /**
     * Serves as a wrapper for naming Exporters.
     */
    class NamedExporter {
    	/**
    	 * The name of the Exporter.
    	 */
        private String mName;
        /**
         * The Exporter.
         */
        private Exporter<IOObject, IOObject, ExportConfiguration, Element> mExporter;

        /**
         * Constructor.
         *
         * @param pName
         *          the name of the Exporter.
         * @param pExporter
         *          the Exporter.
         */
        NamedExporter(String pName, Exporter<IOObject, IOObject, ExportConfiguration, Element> pExporter) {
            mName = pName;
            mExporter = pExporter;
        }

        public String toString() {
            return new ToStringBuilder(this)
                    .append("name", mName)
                    .append("exporter", mExporter)
                    .toString();
        }
    }
}
