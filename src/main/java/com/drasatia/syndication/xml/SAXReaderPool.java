package com.drasatia.syndication.xml;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;

import neo.util.SimpleQueue;
import neo.util.xml.ClasspathEntityResolver;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Maintains a pool of SAX parsers and provides access to them.
 * <p/>
 * The pool is initialized during service start up with the number of parsers as
 * defined by the {@link #setQueueSize(int)}
 * <p/>
 * Client classes wishing to use a SAX parser would have to do the following:
 * <p/>
 * <pre class="code">
 * XMLReader parser = (XMLReader) pool.checkOutXMLReader();
 * try {
 *      // .... do processing
 * } finally {
 *      pool.checkInXMLReader(parser);
 * }
 * </pre>
 * <p/>
 * <p>This service provides short cut method
 * {@link #parseSAX(org.xml.sax.InputSource, org.xml.sax.ContentHandler, org.xml.sax.ErrorHandler)}
 * for clients wishing to parse a single document and is a more elegant way than the above snippet</p>
 */
public class SAXReaderPool{
    private static final String DEFAULT_SAXPARSER = "org.apache.xerces.parsers.SAXParser";
    private static SAXReaderPool sInstance = null;
	private final SimpleQueue mSAXParserQueue = new SimpleQueue();
	private int mQueueSize = 2;
    protected final Logger mLogger = Logger.getLogger(getClass());

    // Singleton
    private SAXReaderPool() {
    }

    public static synchronized SAXReaderPool getInstance() {
        if (sInstance == null) {
            sInstance = new SAXReaderPool();
        }

        return sInstance;
    }

	/**
	 * Fills the queue with a set of available SAX parsers
	 */
	public void doStartService() {
		// Locking the queue keeps two concurrent start calls from filling it at the same time;
		// getCurrentSize and checkOutXMLReader do not take this lock.
		synchronized(mSAXParserQueue) {
			// The queue stays for the pool's life, so threads waiting in checkOutXMLReader get the
			// new readers; it is filled up to mQueueSize, and readers checked out at a restart come
			// back to it on top. A reader that cannot be created is skipped, so the pool can end up
			// smaller than mQueueSize, and a size of zero or less leaves it empty, where
			// checkOutXMLReader may wait indefinitely.
			for(int i=mSAXParserQueue.getSize(); i<mQueueSize;++i) {
				XMLReader xmlReader = createXMLReader();

				if (xmlReader != null) {
					try {
						xmlReader.
								setFeature(
										"http://apache.org/xml/features/continue-after-fatal-error",
										false);
					} catch (SAXException e) {
						mLogger.info("Problem while setting SAX parser features. " +
								"Some features have been ignored: " + e.toString());
						mLogger.debug("Exception details", e);
					}

					mSAXParserQueue.enqueue(xmlReader);
				}
			}

			if(mLogger.isInfoEnabled()) {
				mLogger.info("Finished initializing.");
			}
		}
	}

	public void setQueueSize(int pQueueSize) {
		mQueueSize = pQueueSize;
	}

	public int getQueueSize() {
		return mQueueSize;
	}

	public int getCurrentSize() {
		return mSAXParserQueue.getSize();
	}

	public int getWaitingThreads() {
		return mSAXParserQueue.getWaitingThreads();
	}

	private XMLReader createXMLReader() {
		XMLReader xmlReader = null;

		try{
			xmlReader = XMLReaderFactory.createXMLReader();
		}catch (SAXException ignored) {
			try{
				xmlReader = XMLReaderFactory.createXMLReader(DEFAULT_SAXPARSER);
			}catch (SAXException e) {
				mLogger.error("No SAX parsers found.", e);
			}
		}

        //make sure our ClasspathEntityResolver is used!
        //entities not found on the classpath resolve to empty content
        if(xmlReader != null){
            // Entities the classpath resolver does not handle fall through to an empty source, so
            // an unknown DTD or external entity becomes empty content instead of failing the
            // parse.
            xmlReader.setEntityResolver(new ClasspathEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String pPublicId, String pSystemId) {
                    return new InputSource(new StringReader(""));
                }
            }));
        }

		return xmlReader;
	}

	public void parseSAX(InputSource pSource,
                              ContentHandler pHandler,
                              ErrorHandler pError) throws IOException, SAXException {
        // Nothing to parse
        if (pSource == null) {
            return;
        }

		XMLReader parser = null;
		try{
			parser = checkOutXMLReader();
			if(parser != null) {
                parser.setContentHandler(pHandler);
                // Set even when null, so no handler of an earlier borrower carries over.
                parser.setErrorHandler(pError);

                parser.parse(pSource);
            } else {
                throw new InterruptedIOException("Interrupted while waiting for a SAX reader");
            }
		}finally{
			// The reader is always returned, even when parsing throws; a null reader from an
			// interrupted checkout is ignored by checkInXMLReader.
			checkInXMLReader(parser);
		}
	}

	/**
	 * Blocks until a reader is free; if the wait is interrupted it returns null and the interrupt
	 * status is restored.
	 */
	public XMLReader checkOutXMLReader() {
        XMLReader reader = null;
        try{
            reader = (XMLReader)mSAXParserQueue.dequeue();
        }catch(InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        return reader;
	}

	public void checkInXMLReader(XMLReader pReader) {
		if(pReader != null) {
			mSAXParserQueue.enqueue(pReader);
		}
	}
}
