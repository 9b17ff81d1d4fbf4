package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.IOObject;

import nu.xom.Element;

import org.apache.log4j.Logger;

/**
 * This class can be used as base class for implementing Exporters.
 * @param <O> the object to export
 */
public abstract class AbstractExporter<O extends IOObject> extends AbstractNurseryService implements Exporter<IOObject, O, ExportConfiguration, Element> {

	/**
	 * Namespace given to every element made through the one-argument createElement, and to
	 * elements rewritten into relations.
	 */
	static final String DEFAULT_NAMESPACE = "http://xmlns.drasatia.com/2009/import";
	/**
	 * Fallback "source" attribute value used when the exported object has a blank source.
	 */
	static final String DEFAULT_SOURCE = "drasatia";
	
	/**
	 * The class' logger.
	 */
	protected final Logger mLogger = Logger.getLogger(this.getClass());
	
	/**
	 * Wrapper for {@link Element#Element(String, String)}.
	 * @return the newly created element
	 */
	protected Element createElement(String pName) {
		// Elements built here always carry DEFAULT_NAMESPACE; pass a namespace explicitly to
		// override it.
		return createElement(pName, DEFAULT_NAMESPACE);
	}
	
	/**
	 * Wrapper for {@link Element#Element(String, String)}.
	 * @return the newly created element
	 */
	protected Element createElement(String pName,String pNamespace) {
		return new Element(pName, pNamespace);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void startService() throws Exception {
	}

	/**
	 * {@inheritDoc}
	 */
	protected void stopService() throws Exception {
	}

}
