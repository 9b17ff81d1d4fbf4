package com.drasatia.syndication.xml.filter;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import neo.util.sax.DOMBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * XML SAXParser FilterChain filter that filters on the DOM-level. Useful when
 * access to a full XML document (i.e. the root) is needed during the filtering
 * process.
 * 
 * The document filter builds a DOM document of the incoming SAX stream, then
 * invokes the documentIsFinished() method that allows subclasses to implement
 * actual filtering. Finally, the document is fed to the attached sink, using a
 * SAX2 adapter. 
 */
public class DOMFilter implements SAXFilter {

    /**
     * Named after the runtime class, so subclass output is logged under the subclass.
     */
    protected final Logger mLogger = Logger.getLogger(this.getClass());

    
    // ---------------------------------------------------------------- Variables
    private ContentHandler mNextContentHandler;
    private Document mDocument;
    private DocumentBuilder mDocumentBuilder;


    // ---------------------------------------------------------------- Constructors

    /**
     * Creates a new DOMFilter. Creates a new DOM implementation instance,
     * ergo if creation is expensive, reuse of the same instance might 
     * be preferable.
     */
    public DOMFilter() throws ParserConfigurationException
    {
        /*
         * Initialize factory. Will use the default platform implementation of 
         * the DocumentBuilder.
         */
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // One builder is kept per filter instance; DocumentBuilder is not required to be thread
        // safe, so one instance should not serve parallel parses.
        mDocumentBuilder = factory.newDocumentBuilder();
    }


    // ---------------------------------------------------------------- Implementation of SaxFilter.

    /**
     * Initialized the filter
     */
    public ContentHandler filter(ContentHandler pNextHandler,
            Map<Object,Object> pParameters)
    {
        if (mLogger.isDebugEnabled())
            mLogger.debug("Initializing ...");

        // Unreachable through the constructor, which throws instead of leaving the builder null;
        // the check lets a subclass run without one and pass events straight through.
        if(mDocumentBuilder == null) {
            mLogger.error("No DOM Factory, ignoring filter.");
            return pNextHandler;
        }
        // A fresh document per call, so a reused filter does not mix nodes from an earlier parse.
        this.mDocument = mDocumentBuilder.newDocument();
        this.setNextContentHandler(pNextHandler);
        // The builder is an inner class and reads getDocument() and getNextContentHandler()
        // through this filter, so both must be set before parsing starts.
        DOMBuilder builder = new NotifyingDOMBuilder(getDocument());
        if (mLogger.isInfoEnabled())
            mLogger.info("Finished initializing.  Returning "
                    + builder);    
        return builder;
    }


    // ---------------------------------------------------------------- Methods

    /**
     * The document is finished, and the user can access the complete document
     * via the getDocument() method.
     * 
     * The default document filter does nothing at this stage, the method is
     * overridden by subclasses to implement filtering functionality. It is
     * invoked from NotifyingDOMBuilder.endDocument(), after which the document
     * is fed to the next sink.
     * 
     * @throws SAXException
     */
    protected void documentIsFinished() throws SAXException {
    }

    /**
     * Feeds the entire document to SAX's next sink in chain.
     * 
     */
    private void feedDocumentToSink() throws SAXException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // An identity transformer replays the whole DOM, as SAX events, into the next handler,
            // including any changes made by documentIsFinished().
            transformer.transform(new DOMSource(this.getDocument()), new SAXResult(getNextContentHandler()));
        } catch (TransformerException te) {
            mLogger.warn("Fatal Error while feeding the " +
                    "document along the Filter chain. XML Import aborted: " + te);
            mLogger.debug("Stack Trace: ", te);

            // A SAXException from the next handler is rethrown unwrapped, so callers see the same
            // exception as without this filter.
            if (te.getException() instanceof SAXException) {
                throw (SAXException) te.getException();
            } else if (te.getException() instanceof Exception) {
                throw new SAXException(te.getMessage(),
                        (Exception)te.getException());
            } else {
                throw new SAXException(te);
            }
        }
    }	

	public String getRevision() {
		return "$ID 234 $";
	}


    /**
     * Returns the current DOM Document.
     */
    protected Document getDocument() {
        return this.mDocument;
    }

    /**
     * Sets the current DOM Document.
     */
    protected void setDocument(Document pDocument) {
        this.mDocument = pDocument;
    }

    /**
     * Returns the current next content handler. Used internally
     */
    protected ContentHandler getNextContentHandler() {
        return this.mNextContentHandler;
    }

    /**
     * Sets the next SAX filter in chain - used internally
     */
    protected void setNextContentHandler(ContentHandler pNextContentHandler) {
        this.mNextContentHandler = pNextContentHandler;
    }

    // ================================================================ NotifyingDOMBuilder
    /**
     * Inner class that notifies the owning DOMFilter the
     * document is finished.
     */
    public class NotifyingDOMBuilder extends DOMBuilder {

        /**
         * Simply constructor, requires the document to work on.
         *
         * @param pDocument the document to build.
         */
        public NotifyingDOMBuilder(Document pDocument) {
            super(pDocument);
        }

        /**
         * Notifies the parent filter
         */
        @Override
		public void endDocument() throws SAXException
        {
            if (mLogger.isDebugEnabled())
                mLogger.debug("End of document reached.");

            // The superclass must finish building first, or subclasses would see an incomplete
            // document.
            super.endDocument();

            if (mLogger.isDebugEnabled())
                mLogger.debug("Notifying subclasses.");
            try {
                // A SAXException from a subclass aborts the import before anything reaches the
                // sink.
                documentIsFinished();
            } catch(SAXException se) {
                throw se;
            } catch (Exception e) {
                /*
                 * Exceptions other than SAXException thrown from the subclass
                 * are only logged, so the document is still fed to the next
                 * sink.
                 */
                mLogger.warn("Unhandled exception thrown by filter: " + e);
                // Give some debug info on where the exception originated
                mLogger.debug("Stack Trace: ", e);
            }

            if (mLogger.isDebugEnabled())
                mLogger.debug("Feeding to sink.");
            // Everything arrives at the next handler only here, after the whole input has been
            // read, so memory use grows with document size.
            feedDocumentToSink();
        }    
    }
}
