package com.drasatia.syndication.xml.handler;

import com.drasatia.common.xml.sax.AbstractContentHandler;
import com.drasatia.syndication.xml.ImportMessageHandler;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.Section;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base class for most if not all ImportHandlers. Only contains common methods.
 */
public abstract class AbstractImportHandler extends AbstractContentHandler implements ImportHandler {

	protected final Logger mLogger = Logger.getLogger(getClass());

	/**
	 * Stores common state: One of NOT_STARTED, INPROGRESS, COMPLETED.
	 */
	private State mState;

	/**
	 * The import handler specification provider.
	 */
	protected final ImportHandlerSpi mProvider;

	/**
	 * The import configuration.
	 */
	protected final XMLImportConfiguration mImportConfiguration;

	/**
	 * The SAX configuration.
	 */
	protected final SAXConfiguration mSAXConfiguration;

	/**
	 * Our default section - may be null if none specified.
	 */
	protected Section mDefaultSection;

	/**
	 * Our default user - maybe null if none specified.
	 */
	protected Person mDefaultUser;

	/**
	 * The child handler that currently receives the parser events, or null if there is none.
	 */
	private ImportHandler mActiveChildHandler;

	/**
	 * Constructs a new AbstractImportHandler (without a parent).
	 * 
	 * @param pProvider The provider of this handler.
	 * @param pImportConfiguration import configuration.
	 * @param pSAXConfiguration sax parse configuration.
	 */
	public AbstractImportHandler(final ImportHandlerSpi pProvider,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration) {
		super();
		Validate.notNull(pProvider, "Provider may not be null");
		Validate.notNull(pImportConfiguration, "XMLImportConfiguration may not be null");
		Validate.notNull(pSAXConfiguration, "SAXConfiguration may not be null");
		mProvider = pProvider;
		mImportConfiguration = pImportConfiguration;
		mSAXConfiguration = pSAXConfiguration;
		mDefaultSection = initDefaultSection(pImportConfiguration.getDefaultSectionId());
		mDefaultUser = initDefaultUser(pImportConfiguration.getDefaultUserId());
		mState = State.NOT_STARTED;
	}

	private Section initDefaultSection(final int pSectionId) {
		Section section = null;
		// -1 means no default section is configured; a missing section only logs a warning and
		// leaves null.
		if (pSectionId != -1) {
			try {
				ObjectLoader ol = getAPI().getObjectLoader();
				section = ol.getSection(pSectionId);
			} catch (final NoSuchObjectException e) {
				mLogger.warn(getSystemId() + ": " + "Error getting default section with id=" +
						pSectionId + ": " + e.getMessage());
			}
		}
		return section;
	}

	/**
	 * @throws IllegalStateException getAPI() == null
	 */
	protected IOAPI getAPI() {
		final IOAPI api = IOAPI.getAPI();
		if (api != null) {
			return api;
		}
		throw new IllegalStateException("API is null, please check configuration");
	}

	private Person initDefaultUser(final int pPersonId) {
		Person person = null;
		// -1 means no default user is configured; the lookup is scoped to the configured
		// publication.
		if (pPersonId != -1) {
			try {
				ObjectLoader ol = getAPI().getObjectLoader();
				person = ol.getPerson(pPersonId, mImportConfiguration.getPublicationId());
			} catch (final NoSuchObjectException e) {
				mLogger.warn(getSystemId() + ": " + "Error getting default user with id=" + pPersonId);
			}
		}
		return person;
	}

	protected final String getSystemId() {
		String systemId = null;

		// The locator's system id is preferred because it names the document being parsed.
		if (mLocator != null && !StringUtils.isBlank(mLocator.getSystemId())) {
			systemId = mLocator.getSystemId();
		} else {
			// Without a usable locator, fall back to the configured system id.
			systemId = mSAXConfiguration.getSystemId();
		}

		return systemId;
	}

	/**
	 * Returns the state of this handler - One of NOT_STARTED, INPROGRESS, COMPLETED.
	 * 
	 * @return the state of this handler.
	 */
	public State getState() {
		return mState;
	}

	/**
	 * Set this importers state. Supported state transitions are from
	 * &lt;tt>NOT_STARTED&lt;/tt> to &lt;tt>INPROGRESS&lt;/tt> and from
	 * &lt;tt>INPROGRESS&lt;/tt> to &lt;tt>COMPLETED&lt;/tt>. In all other cases, an
	 * &lt;tt>IllegalStateException&lt;/tt> is thrown.
	 * 
	 * @param pState New state of this handler.
	 */
	protected void setState(final State pState) throws IllegalStateException {
		// The debug hint is logged at most on the first transition, while still NOT_STARTED.
		if (mState == State.NOT_STARTED && mLogger.isDebugEnabled()) {
			if (!subclassAcceptsChildElements()) {
				mLogger.debug(getClass().getName() + " is using old child elements code." +
						" Fix me.See AbstractImportHandler   ");
			}
		}

		// Only forward steps are allowed; a handler can never be restarted or completed twice.
		if ((mState == State.NOT_STARTED && pState == State.INPROGRESS) ||
				(mState == State.INPROGRESS && pState == State.COMPLETED)) {
			mState = pState;
		} else {
			throw new IllegalStateException(String.format(
					"%s: Setting state=%s from state=%s is not allowed", getClass().getName(), pState,
					mState));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void cleanup() {
		// nothing to do here, can be overridden in subclasses
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback() {
		// nothing to do here, can be overridden in subclasses
	}

	/**
	 * {@inheritDoc}
	 */
	public final void startElement(final String pNamespaceURI, final String pLocalName,
			final String pQName, final Attributes pAttributes) throws SAXException {
		startElement(pNamespaceURI, pLocalName, pAttributes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException {
		// While a child handler is in progress, it receives all start elements.
		if (mActiveChildHandler != null && mActiveChildHandler.getState() == State.INPROGRESS) {
			mActiveChildHandler.startElement(pNamespaceURI, pLocalName, pAttributes);
			return;
		}

		mLogger.debug(getSystemId() + ": " + getClass().getName() + ".startElement: " + pNamespaceURI +
				"." + pLocalName);

		// After an error only this handler's own elements are processed, so it can still reach its
		// end tag and roll back.
		if (isAborted() && !supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
			// If any error has occurred previously, then we don't want to process
			// any new (non-compensating) elements, unless they are explicitly ours.
			return;
		}

		// Is this start element supported by this particular handler?
		if (supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
			// Set into progress
			setState(State.INPROGRESS);

			handleStartElement(pNamespaceURI, pLocalName, pAttributes);

			mActiveChildHandler = null;
		} else if (getState() == State.INPROGRESS) {

			// Handlers are created anew on each unsupported start tag; only the first one
			// supporting the element gets it.
			final List<? extends ImportHandler> handlers = createChildHandlers();

			for (final ImportHandler handler : handlers) {
				if (!handler.supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
					continue;
				}

				// The child gets our locator so its messages carry the same position.
				handler.setDocumentLocator(getLocator());

				handler.startElement(pNamespaceURI, pLocalName, pAttributes);

				// A child that did not enter INPROGRESS is not kept, so later events stay with
				// this handler.
				if (handler.getState() == State.INPROGRESS) {
					mActiveChildHandler = handler;
				}

				break;
			}

			// Subclasses that accept child elements handle the tag themselves when no child took
			// it.
			if (hasNoChildHandlers() && subclassAcceptsChildElements()) {
				handleStartElement(pNamespaceURI, pLocalName, pAttributes);
			}
		}
	}

	/**
	 * Tells if handleStartElement should be executed instead of letting the subclass use {@link #createChildHandlers()}.
	 * 
	 * @return true if the start element contained in the parameter should be handled by this same class instead of
	 *         passing it through, returns false if the element start must be processed by the subclass's
	 *         {@link #createChildHandlers()}
	 */
	protected boolean subclassAcceptsChildElements() {
		return false;
	}

	/**
	 * Tells if no active child handler is set.
	 * 
	 * @return true if the ActiveChildHandler is not set.
	 */
	private boolean hasNoChildHandlers() {
		return mActiveChildHandler == null;
	}

	/**
	 * Handles a start element of this handler. Does nothing by default.
	 * 
	 * @param pNamespaceURI
	 * @param pLocalName
	 * @param pAttributes
	 * @throws SAXException
	 */
	protected void handleStartElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException {
		// nothing to do here, can be overridden in subclasses
	}

	/**
	 * Creates the child handlers that are offered the elements not supported by this handler.
	 * 
	 * @return a list with children handlers.
	 */
	protected List<? extends ImportHandler> createChildHandlers() {
		return Collections.emptyList();
	}

	/**
	 * Can the parser pass a bunch of characters in?. Only overridden in some import handlers.
	 */
	public boolean supportsCharacters() {
		// Character data will only be passed to our active child handler
		// if and only if we have one...
		return mActiveChildHandler != null && mActiveChildHandler.getState() == State.INPROGRESS &&
				mActiveChildHandler.supportsCharacters();
	}

	/**
	 * Accept a bunch of characters.
	 */
	public void characters(final char[] pChars, final int pStart, final int pLength)
			throws SAXException {
		if (isAborted()) {
			// If any error has occurred previously, then we don't want to process
			// any new (non-compensating) elements.
			return;
		}

		// Text goes to the child only if it is active and accepts characters; otherwise it must be
		// whitespace.
		if (mActiveChildHandler != null && mActiveChildHandler.getState() == State.INPROGRESS &&
				mActiveChildHandler.supportsCharacters()) {
			mActiveChildHandler.characters(pChars, pStart, pLength);
		} else {
			// Pass it to our own internal routine.
			handleCharacters(String.valueOf(pChars, pStart, pLength));
		}
	}

	protected void handleCharacters(final String pText) throws SAXException {
		// Only allow pText that consists only of whitespace and NL
		// (Intended to allow for human-readable XML dump only).
		if (!StringUtils.isBlank(pText)) {
			// Non-blank text outside any field aborts parsing; whitespace such as indentation is
			// allowed.
			throw new SAXException("Unexpected string literal: " + pText.trim());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void endElement(final String pNamespaceURI, final String pLocalName,
			final String pQName) throws SAXException {

		endElement(pNamespaceURI, pLocalName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void endElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException {
		mLogger.debug(getSystemId() + ": " + getClass().getName() + ".endElement: " + pNamespaceURI + "." +
				pLocalName);

		// The active child gets every end tag until it completes; completion is checked after each
		// one.
		if (mActiveChildHandler != null && mActiveChildHandler.getState() == State.INPROGRESS) {

			mActiveChildHandler.endElement(pNamespaceURI, pLocalName);

			// Need to check for completion, and mark that we no longer
			// have an active child handler when such completion is achieved...
			if (mActiveChildHandler.getState() == State.COMPLETED) {

				// The hook runs before the child is cleared, so subclasses can still read its
				// result.
				onChildHandlerCompleted(mActiveChildHandler, pNamespaceURI, pLocalName);

				mActiveChildHandler = null;
			}
			return;
		}

		if (isAborted()) {
			// If any error has occurred previously, then we don't want to process
			// any new (non-compensating) elements, unless they are explicitly ours.
			if (supportsElement(pNamespaceURI, pLocalName, null)) {
				// On abort our own end tag triggers a rollback, and the handler still completes so
				// the parent can continue.
				rollback();

				setState(State.COMPLETED);
			}
			return;
		}

		// Subclasses accepting child elements see every end tag, but only our own tag completes
		// the handler.
		if (subclassAcceptsChildElements()) {
			handleEndElement(pNamespaceURI, pLocalName);

			if (supportsElement(pNamespaceURI, pLocalName, null)) {
				// We finished, let's tell the parent we did it well
				setState(State.COMPLETED);
			}
		} else if (supportsElement(pNamespaceURI, pLocalName, null)) {
			// The element is supported by this handler.
			handleEndElement(pNamespaceURI, pLocalName);

			// We finished, let's tell the parent we did it well
			setState(State.COMPLETED);
		}
	}

	/**
	 * Hook called when the active child handler has completed, so subclasses can act on its
	 * result.
	 * 
	 * @param pHandler the child handler that has completed.
	 * @param pNamespaceURI
	 * @param pLocalName
	 */
	@SuppressWarnings("unused")
	protected void onChildHandlerCompleted(final ImportHandler pHandler, final String pNamespaceURI,
			final String pLocalName) {
		// to overwrite
	}

	/**
	 * Handles an end element of this handler. Does nothing by default.
	 * 
	 * @param pNamespaceURI
	 * @param pLocalName
	 * @throws SAXException
	 */
	@SuppressWarnings("unused")
	protected void handleEndElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException {
		// nothing to do here, can be overridden in subclasses
	}

	/**
	 * Converts date value to Timestamp.
	 * 
	 * @param pTimestamp Timestamp value in String format.
	 */
	protected Timestamp toTimestamp(final String pTimestamp) throws SAXException {
		String newDate;

		Timestamp stamp = null;
		int length = pTimestamp.length();
		// Short values are padded to full form, e.g. "2009-01-05" (10 chars) becomes "2009-01-05
		// 00:00:00.0" and "2009-01-05 10:30" (16 chars) becomes "2009-01-05 10:30:00.0".
		if (length < 19) {
			if (length < 16) {
				newDate = pTimestamp + " 00:00:00.0";
			} else {
				newDate = pTimestamp + ":00.0";
			}
		} else {
			newDate = pTimestamp;
		}

		try {
			// A malformed value is reported as a warning and null is returned, so callers must
			// handle null.
			stamp = Timestamp.valueOf(newDate);
		} catch (IllegalArgumentException e) {
			warning(pTimestamp + " is wrong format (yyyy-mm-dd hh:mm:ss.fffffffff)", e);
		}

		return stamp;
	}

	/**
	 * Returns <code>true</code> if an error has been reported to the message handler.
	 */
	protected boolean isAborted() {
		// Abort state lives in the shared message handler, so an error in any handler using it
		// aborts them all.
		return getMessageHandler().isError();
	}

	private Exception createExceptionIfNull(final String pMessage, final Exception pException) {
		Exception result = null;
		Validate.notNull(pMessage, "Message may not be null");
		if (pException == null) {
			// A missing exception is replaced by a SAXParseException carrying the current locator
			// position.
			result = new SAXParseException(pMessage, mLocator);
		} else {
			result = pException;
		}
		return result;
	}

	/**
	 * Logs an information. Forwards the datum to the wrapped message handler. If pException is
	 * null, creates a new exception instance. Validates its parameters.
	 * 
	 * @param pMessage information text.
	 * @param pException detail exception.
	 */
	protected final void info(final String pMessage, final Exception pException) {
		Validate.notNull(pMessage, "Message may not be null");
		final Exception exception = createExceptionIfNull(pMessage, pException);
		mLogger.info(pMessage, exception);
		getMessageHandler().info(pMessage, exception);
	}

	/**
	 * Logs a warning. Forwards the datum to the wrapped message handler. If pException is null,
	 * creates a new exception instance. Validates its parameters.
	 * 
	 * @param pMessage information text.
	 * @param pException detail exception.
	 */
	protected final void warning(final String pMessage, final Exception pException) {
		Validate.notNull(pMessage, "Message may not be null");
		final Exception exception = createExceptionIfNull(pMessage, pException);
		mLogger.warn(pMessage, exception);
		getMessageHandler().warning(pMessage, exception);
	}

	/**
	 * Logs an error. Forwards the datum to the wrapped message handler. If pException is null,
	 * creates a new exception instance. Validates its parameters.
	 * 
	 * @param pMessage information text.
	 * @param pException detail exception.
	 */
	protected final void error(final String pMessage, final Exception pException) {
		Validate.notNull(pMessage, "Message may not be null");
		final Exception exception = createExceptionIfNull(pMessage, pException);
		mLogger.error(pMessage, exception);
		getMessageHandler().error(pMessage, exception);
	}

	/**
	 * Logs a fatal error. Forwards the datum to the wrapped message handler. If pException is null,
	 * creates a new exception instance. Validates its parameters.
	 * 
	 * @param pMessage information text.
	 * @param pException detail exception.
	 * @throws org.xml.sax.SAXException
	 */
	protected final void fatalError(final String pMessage, final Exception pException)
			throws SAXException {
		Validate.notNull(pMessage, "Message may not be null");
		final Exception exception = createExceptionIfNull(pMessage, pException);
		mLogger.error(pMessage, exception);
		getMessageHandler().fatalError(pMessage, exception);
	}

	protected ImportMessageHandler getMessageHandler() {
		return mSAXConfiguration.getMessageHandler();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean supportsElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) {
		return mProvider.supportsElement(pNamespaceURI, pLocalName, pAttributes);
	}

	/**
	 * A useful abstract provider implementation.
	 */
	protected abstract static class ProviderStub extends ImportHandlerSpi {

		/**
		 * Creates a new ProviderStub implementation for built-in classes with the given version and
		 * description.
		 * 
		 * @param pVersion provider version.
		 * @param pDescription provider description.
		 */
		ProviderStub(final String pVersion, final String pDescription) {
			this("Example Vendor", pVersion, pDescription);
		}

		/**
		 * Creates a new ProviderStub implementation with the given vendor, version and description.
		 * 
		 * @param pVendor provider vendor name.
		 * @param pVersion provider version.
		 * @param pDescription provider description.
		 */
		protected ProviderStub(final String pVendor, final String pVersion, final String pDescription) {
			super(pVendor, pVersion, pDescription);
		}

		/**
		 * {@inheritDoc}
		 */
		public final ImportHandler createHandler(final XMLImportConfiguration pImportConfiguration,
				final SAXConfiguration pSAXConfiguration) {
			// Stubs only describe and match elements; they never create handlers.
			throw new UnsupportedOperationException(getClass().getName() + ".createHandler not implemented");
		}
	}
}
