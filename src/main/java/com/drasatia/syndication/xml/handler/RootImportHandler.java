package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.ImportContext;
import com.drasatia.syndication.xml.ImportMessageHandler;
import com.drasatia.syndication.xml.ImportMessageHandlerFeedback;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.util.HashMap;
import java.util.Map;

import neo.xredsys.api.IOObject;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is responsible for initiating and managing lower level
 * {@link ImportHandler} instances. It also handles namespaces.
 * 
 */
public class RootImportHandler extends AbstractImportHandler {
	/**
	 * The name of the root element of the import format.
	 */
	public static final String ROOT = "drasatia";

	private final XMLImportConfiguration mImportConfiguration;

	private final ImportMessageHandlerFeedback mImportFeedback;

	private ImportMessageHandler mMessageHandler;

	private ImportHandler mCurrentHandler = null;

	private String mLastElementName = null;

	private final Iterable<ImportHandlerSpi> mHandlers;

	private boolean mLegacyMode;

	private boolean mInRootElement;

	/**
	 * Local id from the "id" attribute of the top-level element being imported, kept per thread so
	 * the static addRealId calls made during that import can find it.
	 */
	private static ThreadLocal<String> mLocalId = new ThreadLocal<String>();

	/**
	 * Per-thread map from local ids to repository ids, so id-ref lookups see only objects imported
	 * on the same thread. It is cleared in cleanup.
	 */
	private static ThreadLocal<Map<String, Integer>> mIdMapper = new ThreadLocal<Map<String, Integer>>() {
		@Override
		protected Map<String, Integer> initialValue() {
			return new HashMap<String, Integer>();
		}
	};

	public RootImportHandler(
			final Iterable<ImportHandlerSpi> pHandlers,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration,
			final ImportMessageHandlerFeedback pImportFeedback) {
		// The root handler accepts only the namespaced root element. Legacy "io" roots are
		// recognised separately in handleRoot.
		super(new AbstractImportHandler.ProviderStub("2.0",
			"Root import handler") {
			/**
			 * Accepts only the root element in the import namespace.
			 */
			@Override
			public boolean supportsElement(final String pNamespaceURI,
					final String pElement, final Attributes pAttributes) {
				return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
					&& ROOT.equals(pElement);

			}
		}, pImportConfiguration, pSAXConfiguration);
		mHandlers = pHandlers;
		mImportFeedback = pImportFeedback;
		mImportConfiguration = pImportConfiguration;
	}

	public ImportHandler getCurrentHandler() {
		return mCurrentHandler;
	}

	@Override
	public void cleanup() {
		if (mCurrentHandler != null) {
			mCurrentHandler.cleanup();
			setCurrentHandler(null);
		}

		if (mMessageHandler != null) {
			mMessageHandler.finished();
		}

		// Clears the id mappings so that local ids from one import can never resolve in a later
		// import on the same thread.
		mIdMapper.get().clear();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
		throws SAXException {
		if (mCurrentHandler != null) {
			if (mLogger.isTraceEnabled()) {
				mLogger.trace(String.format("handler=%s, characters=%s",
					mCurrentHandler.getClass().getName(), new String(ch, start,
						length)));
			}

			try {
				mCurrentHandler.characters(ch, start, length);
			} catch (Exception e) {
				abortAll(e);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {

		// Feedback is told the import finished before any pending handler is rolled back.
		mImportFeedback.finished();

		if (mCurrentHandler != null) {
			// Roll back a handler that didn't complete.
			if (mCurrentHandler.getState() != State.COMPLETED) {
				mCurrentHandler.rollback();
			}

			// Lets a following document start with no handler left over from this one.
			setCurrentHandler(null);
		}

		// In case we start another import, we need to make sure these values are
		// kept up-to-date.
		mLegacyMode = false;
		mInRootElement = false;
	}

	@Override
	public void endElement(String namespaceURI, final String localName)
		throws SAXException {
		namespaceURI = getDefaultNamespaceIfMissing(namespaceURI);

		if (mCurrentHandler != null) {
			if (mLogger.isTraceEnabled()) {
				mLogger.trace(String.format(
					"handler=%s, namespace=%s, element=%s", mCurrentHandler
						.getClass().getName(), namespaceURI, localName));
			}

			try {
				// The child sees its own closing element first, so it can commit before the check
				// below decides whether to release it.
				mCurrentHandler.endElement(namespaceURI, localName);
			} catch (Exception e) {
				abortAll(e);
			}

			/*
			 * Detect if this element closes the current import handler. If so,
			 * we release the handler, so we're ready to handle the next
			 * import.
			 */
			if (mCurrentHandler.supportsElement(namespaceURI, localName, null)) {
				final ImportMessageHandler messageHandler = getMessageHandler();
				messageHandler.finished();

				// Roll back a handler that didn't complete.
				if (mCurrentHandler.getState() != State.COMPLETED) {
					mCurrentHandler.rollback();
				}

				setCurrentHandler(null);
				// Later messages outside any element go to the root's own handler, not this one.
				mMessageHandler = null;

				// A user stop is honoured only between top-level elements, after the current one
				// is closed and rolled back if incomplete.
				if (mImportFeedback.isStopped()) {
					throw new SAXParseException(
						"Operation aborted by user!", getLocator());
				}
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, final String localName,
			final Attributes atts) throws SAXException {
		try {
			// We check if we're working on the root-level, in which case we'll
			// handle it ourselves and it doesn't count as an element.
			if (handleRoot(namespaceURI, localName, atts)) {
				return;
			}

			// The root element is checked against its raw namespace. The legacy default applies
			// only to elements below it.
			namespaceURI = getDefaultNamespaceIfMissing(namespaceURI);

			if (mCurrentHandler == null) {
				configureHandlerForElement(namespaceURI, localName, atts);

				if (mCurrentHandler == null) {
					final String message = "No handler for element: \""
						+ localName + "\" in namespace \"" + namespaceURI + "\"";

					// Unclaimed elements in a foreign namespace, and in legacy mode also unclaimed
					// import elements, are skipped with a warning. Only an unclaimed import
					// element outside legacy mode fails the parse.
					if (!"http://xmlns.drasatia.com/2009/import".equals(namespaceURI)) {
						mLogger.warn(message
							+ " ignoring foreign markup.");
						return;
					} else if (mLegacyMode) {
						mLogger.warn("LEGACY MODE: " + message + " ignoring.");
						return;
					} else {
						throw new SAXParseException(message, getLocator());
					}
				}
			}

			mLogger.debug("Handling type: " + localName);

			if (mLogger.isTraceEnabled()) {
				mLogger.trace(String.format(
					"handler=%s, namespace=%s, element=%s\nattributes=%s",
					mCurrentHandler.getClass().getName(), namespaceURI,
					localName, attributesToString(atts)));
			}

			// The localName is passed as the qName too, so child handlers never see a prefix.
			mCurrentHandler.startElement(namespaceURI, localName, localName,
				atts);
		} catch (final Exception exception) {
			abortAll(exception);
		}
	}

	/*
	 * Formats the attributes for trace logging.
	 */
	private String attributesToString(final Attributes atts) {
		if (atts == null || atts.getLength() == 0) {
			return "none";
		}

		final StringBuilder builder = new StringBuilder();

		for (int i = 0; i < atts.getLength(); i++) {
			if (builder.length() > 0) {
				builder.append(",");
			}

			builder.append(atts.getQName(i)).append("=").append(
				atts.getValue(i));
		}

		return builder.toString();
	}

	private void configureHandlerForElement(
			final String pNamespaceURI,
			final String pLocalName,
			final Attributes pAttributes) {
		// Providers are asked in iteration order, and the first one that supports the element
		// wins.
		for (final ImportHandlerSpi provider : mHandlers) {
			if (provider.supportsElement(pNamespaceURI, pLocalName,
				pAttributes)) {
				// The attributes are copied because SAX parsers may reuse the Attributes object
				// after startElement returns.
				final Attributes attributes = new AttributesImpl(pAttributes);
				final ImportContext context = new ImportContext(getSystemId(),
						pLocalName, attributes);
				mMessageHandler = new ImportMessageHandler(context,
					getLocator());

				mImportFeedback.addHandler(mMessageHandler);

				final SAXConfiguration saxConfiguration = new SAXConfiguration(
					"dummy", mMessageHandler);
				final ImportHandler importHandler = provider.createHandler(
					mImportConfiguration, saxConfiguration);
				setCurrentHandler(importHandler);

				mLastElementName = pLocalName;
				// A missing "id" stores null, and addRealId then records nothing.
				mLocalId.set(pAttributes.getValue("id"));
				mCurrentHandler.setDocumentLocator(getLocator());
				break;
			}
		}
	}

	/**
	 * Use this method to report to this class what IOObject id was added to the
	 * db after import. This repo-id will be mapped to the local id used in the
	 * import file so that callers can use id-ref instead of the id value to
	 * reference the - in this case - just imported object.
	 * 
	 * @param pObject
	 *            The imported object, whose ID will be added (repo-id).
	 */
	public static void addRealId(final IOObject pObject) {
		addRealId(pObject.getId());
	}

	public static void addRealId(final int pId) {
		// Blank local ids are not mapped, so id-ref cannot point at objects imported without an
		// id.
		if (!StringUtils.isBlank(mLocalId.get())) {
			mIdMapper.get().put(mLocalId.get(), pId);
		}
	}

	public static int getRealId(final String pLocalId) {
		final Integer id = mIdMapper.get().get(pLocalId);

		if (id == null) {
			// -1 means no object was imported under this local id on this thread.
			return -1;
		}

		return id;
	}

	static void setLocalId(final String pLocalId) {
		mLocalId.set(pLocalId);
	}

	/**
	 * If we're in "legacy mode", we force a null (i.e. blank) namespace to the
	 * import namespace.
	 * 
	 * @param pNamespaceURI
	 *            The namespace given to the SAX parser.
	 * @return The import namespace if the pNamespaceURI is blank in legacy
	 *         mode, otherwise the value of pNamespaceURI.
	 */
	private String getDefaultNamespaceIfMissing(final String pNamespaceURI) {
		// The import namespace is substituted only when both legacy mode is on and the namespace
		// is blank.
		if (!mLegacyMode || !StringUtils.isBlank(pNamespaceURI)) {
			return pNamespaceURI;
		} else {
			return "http://xmlns.drasatia.com/2009/import";
		}
	}

	private boolean handleRoot(
			final String namespaceURI,
			final String localName,
			final Attributes atts) throws SAXParseException {
		if (mInRootElement) {
			return false;
		}

		mImportFeedback.setLocator(getLocator());

		// This is set before validation, so a second root-level element is never re-checked even
		// when this one throws.
		mInRootElement = true;

		/*
		 * Legacy import is detected by an "io" root element. In that case
		 * blank namespaces of the elements below root are treated as the
		 * import namespace.
		 */
		mLegacyMode = false;

		// A root named "drasatia" with no namespace is rejected outright, not treated as legacy.
		if (StringUtils.isBlank(namespaceURI) && ROOT.equals(localName)) {
			throw new SAXParseException(
				("Missing namespace detected on root element: " + localName),
				getLocator());
		} else if ("http://xmlns.drasatia.com/2009/import".equals(namespaceURI) && ROOT.equals(localName)) {
			final String version = atts.getValue("version");

			// Version 1.0 is accepted with a warning. Any other value, including a missing
			// attribute, fails.
			if ("1.0".equals(version)) {
				mLogger
					.warn("Old import format detected. Please upgrade import format to the"
						+ " new <drasatia version=\"2.0\"> format.");
			} else if ("2.0".equals(version)) {
				/*
				 * All is well, do nothing.
				 */
			} else {
				throw new SAXParseException(
					"Unknown version for root element: " + localName,
					getLocator());
			}

			return true;
		} else if ("io".equals(localName)) {
			mLegacyMode = true;
			mLogger
				.warn("Legacy import detected. Please upgrade import format to the"
					+ " new <drasatia version=\"2.0\"> format.");

			return true;
		}

		throw new SAXParseException("No handler for element: \"" + localName
			+ "\" in namespace \"" + namespaceURI + "\"", getLocator());
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri)
		throws SAXException {

	}

	private void setCurrentHandler(final ImportHandler pHandler) {
		mCurrentHandler = pHandler;
	}

	@Override
	protected ImportMessageHandler getMessageHandler() {
		// Falls back to the inherited message handler while no top-level element is open.
		return (mMessageHandler != null) ? mMessageHandler : super
			.getMessageHandler();
	}

	private void abortAll(final Exception pException) throws SAXException {
		if (mCurrentHandler != null) {
			// Rolls back before reporting, because fatalError may throw and end the parse.
			mCurrentHandler.rollback();
		}

		final String message = "Unhandled exception parsing "
			+ mLastElementName + ": " + pException.getMessage();
		mLogger.error(message, pException);
		getMessageHandler().fatalError(message, pException);
	}
}
