package com.drasatia.syndication.xml.filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XSLFilter is a filter that loads a list of XSL stylesheets and chains them as SAX transformers in front of a
 * {@link ContentHandler}.
 */
public class XSLFilter implements SAXFilter {

    /** Log4J instance of the class. */
    protected final Logger mLogger = Logger.getLogger(getClass());

    /** An array of the URI or File IDs of XSL stylesheets. */
    private String[] mFilters;

    /** An list of the Templates based on the {@link #mFilters}'s property. */
    private final List<Templates> mStylesheets = new ArrayList<Templates>();

    /** The factory used to build the XSLFilter's templates. */
    private SAXTransformerFactory mFactory;

    /** A flag that determines if the filter should cache its state. */
    private boolean mCacheFilter = true;

    /** Reference to Resolver that can be used to resolve filters (uri resolver for example) */
    private EntityResolver mEntityResolver;

    /** Constructor which default the factory to the default provider. */
    public XSLFilter() {
        // The SAX-specific handler API is only usable when both the SAXSource and SAXResult
        // features are present; otherwise mFactory stays null and the filter passes input through
        // unchanged.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        if (transformerFactory.getFeature(SAXSource.FEATURE) && transformerFactory.getFeature(SAXResult.FEATURE)) {
            mFactory = (SAXTransformerFactory) transformerFactory;
        } else {
            mLogger.warn("The TransformerFactory does not support the features SAXResult.FEATURE and SAXSource.FEATURE.");
            mLogger.warn("The TransformerFactory has not been set!");
        }
    }

    /**
     * Sets the filter ids to be used.
     * 
     * @param pFilter
     *            An array of the URI or File IDs of XSL stylesheets.
     */
    public void setFilter(final String[] pFilter) throws TransformerConfigurationException {
        // Loading happens immediately, so a bad stylesheet id fails here at configuration time
        // rather than on first use.
        mFilters = pFilter;
        loadFilters();
    }

    /**
     * Gets the defined filter ids.
     * 
     * @return An array of the URI or File IDs of XSL stylesheets.
     */
    public String[] getFilter() {
        return mFilters;
    }

    /**
     * Flag that determines if the filter should cache its state.
     * 
     * @return True if the filter should cache its results and false otherwise.
     */
    public final boolean isCacheFilter() {
        return mCacheFilter;
    }

    /**
     * Sets the flag that determines if the filter should cache its state.
     * 
     * @param pCacheFilter
     *            True if the filter should cache its results and false otherwise.
     */
    public final void setCacheFilter(final boolean pCacheFilter) {
        mCacheFilter = pCacheFilter;
    }

    /**
     * Gets the entity resolver set on this filter
     * 
     * @return the configured entity resolver
     */
    public EntityResolver getEntityResolver() {
        return mEntityResolver;
    }

    /**
     * Sets the entity resolver to use
     * 
     * @param pEntityResolver
     *            the resolver used to look up the configured filters
     */
    public void setEntityResolver(final EntityResolver pEntityResolver) {
        mEntityResolver = pEntityResolver;
    }

    /**
     * Gets the loaded stylesheet templates
     * 
     * @return The loaded stylesheet templates
     */
    List<Templates> getStylesheets() {
        return mStylesheets;
    }

    /**
     * Loads the set of XSL filters based on the {@link #mFilters} property.
     */
    private void loadFilters() throws TransformerConfigurationException {
        if (mFactory == null) {
            return;
        }
        // Templates are collected in a local list first, so a failure part way through leaves the
        // previously loaded stylesheets in place.
        List<Templates> stylesheets = new ArrayList<>(mFilters.length);
        for (String filter : mFilters) {
            // Blank ids are skipped with a log entry instead of failing, so a trailing empty entry
            // in configuration is tolerated.
            if (StringUtils.isBlank(filter)) {
                mLogger.info("Filter configured with blank entry.");
            } else {
                Source source = getFilterSource(filter);
                Templates stylesheet = mFactory.newTemplates(source);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Load filter: " + filter);
                }
                if (stylesheet == null) {
                    throw new TransformerConfigurationException("Filter configured incorrectly.  " + filter
                            + " unable to load");
                } else {
                    stylesheets.add(stylesheet);
                }
            }
        }
        // Replaced only after every entry loaded; the order of mFilters becomes the order of the
        // transformer chain.
        mStylesheets.clear();
        mStylesheets.addAll(stylesheets);
    }

    private Source getFilterSource(final String pFilter) throws TransformerConfigurationException {
        Source source = null;
        // The resolver is tried first; a plain file path is the fallback when no resolver is set
        // or it returns null.
        if (mEntityResolver != null) {
            InputSource inputSource = resolveEntity(pFilter);
            if (inputSource != null) {
                source = new SAXSource(inputSource);
            }
        }
        if (source == null) {
            File file = new File(pFilter);
            if (file.exists()) {
                source = new StreamSource(file);
            }
        }
        // Check if filter has been successfully loaded
        if (source == null) {
            // Neither the resolver nor the file system produced a source, so loading stops here.
            throw new TransformerConfigurationException("Filter configured incorrectly. " + pFilter + " unable to load");
        }

        return source;
    }

    /**
     * Resolve a entity using the set {@link #mEntityResolver}
     * 
     * @param pFilter
     *            the system id of the filter to resolve
     * @return the resolved input source, or null if it could not be resolved
     */
    private InputSource resolveEntity(final String pFilter) {
        try {
            // A null public id is passed; the filter string is treated as the system id.
            return mEntityResolver.resolveEntity(null, pFilter);
        } catch (SAXException saxException) {
            mLogger.warn("Couldn't resolve entity " + pFilter);
        } catch (IOException exception) {
            mLogger.warn("Couldn't resolve entity " + pFilter);
        }
        return null;
    }

    /**
     * @see com.drasatia.syndication.xml.filter.SAXFilter#filter(org.xml.sax.ContentHandler, java.util.Map)
     */
    @Override
    public ContentHandler filter(final ContentHandler pContentHandler, final Map<Object, Object> pParameters) {
        // With no stylesheets or no SAX-capable factory, the caller's handler is returned as is.
        if (mStylesheets.isEmpty() || mFactory == null) {
            return pContentHandler;
        } else {
            List<TransformerHandler> handlers = new ArrayList<>(mStylesheets.size());
            try {
                // With caching off, stylesheets are reloaded on every call so edits to the files
                // take effect without a restart.
                if (!isCacheFilter()) {
                    loadFilters();
                }
                for (Templates stylesheet : mStylesheets) {
                    // A new handler per call is needed because a TransformerHandler holds
                    // per-document state, unlike the shared Templates.
                    final TransformerHandler handler = mFactory.newTransformerHandler(stylesheet);
                    handlers.add(handler);
                    // Set the parameters on the transformer
                    if (pParameters != null) {
                        for (final Map.Entry<Object, Object> entry : pParameters.entrySet()) {
                            // If either is null then nothing is created in the handler.
                            if ((entry.getKey() != null) && (entry.getValue() != null)) {
                                // Keys are cast to String, so a non-String key raises
                                // ClassCastException here.
                                handler.getTransformer().setParameter((String) entry.getKey(), entry.getValue());
                            } else {
                                if (entry.getKey() == null) {
                                    mLogger.warn("The key was null, unable to set parameter");
                                }
                                if (entry.getValue() == null) {
                                    mLogger.warn("The value was null, unable to set parameter");
                                }
                            }
                        }
                    }
                }
            } catch (TransformerConfigurationException te) {
                mLogger.warn("Error while setting filters: " + te);
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("", te);
                }
                // On configuration failure the untransformed handler is returned, so output
                // continues without the stylesheets.
                return pContentHandler;
            }

            // Set the chain of transformers
            for (int i = 0; i < (handlers.size() - 1); i++) {
                handlers.get(i).setResult(new SAXResult(handlers.get(i + 1)));
            }
            // The last stylesheet writes into the caller's handler; handlers is non-empty since
            // mStylesheets was non-empty.
            handlers.get(handlers.size() - 1).setResult(new SAXResult(pContentHandler));

            // Events must enter at the first stylesheet so all transformations run in configured
            // order.
            return handlers.get(0);
        }
    }
}
