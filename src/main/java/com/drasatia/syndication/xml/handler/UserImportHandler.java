/*
 * Imports a person or user element into a PersonTransaction, spread over several SAX events. The
 * start tag decides whether to update an existing object or create a new one, and locks it. Each
 * nested field element's name attribute and text are collected and copied onto the transaction
 * when that field ends. The end tag of the person or user element updates or creates the object,
 * releases the lock and registers its real id. The element name sets the mode, which picks user or
 * person lookups and factory methods and decides whether a password field is accepted. The
 * transaction, text buffer and field name are instance state shared across these callbacks, so a
 * field is only applied after its person or user start tag has been seen.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectFactory;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.Type;
import neo.xredsys.api.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserImportHandler extends AbstractImportHandler {

    /**
     * Loader and factory come from the IOAPI given to the protected constructor.
     */
    private ObjectLoader mObjectLoader;
    private ObjectFactory mObjectFactory;
    /**
     * The locked person or user being built. It is null after a failed lookup, which makes
     * handleEndElement ignore the rest of that element.
     */
    private PersonTransaction mTransaction;
    private Type mUserType;
    private Type mPersonType;
    private boolean mIsUpdate;
    private String mCurrentFieldName;
    /**
     * Collects the text of the current field element; characters only appends while it is
     * non-null, so text outside a field is dropped.
     */
    private StringBuffer mBuffer;
    /**
     * Set to INPROGRESS on a person or user start tag and to COMPLETED after each end tag handled,
     * field end tags included; getLocalState returns it.
     */
    private ImportHandler.State mLocalState;
    /**
     * UNDEFINED until the first person or user tag; any mode other than USER takes the person
     * branches.
     */
    private Mode mMode = Mode.UNDEFINED;

    public UserImportHandler(ImportHandlerSpi pProvider, XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration) {
        // Uses the global API; the protected constructor lets a subclass supply another IOAPI.
        this(IOAPI.getAPI(), pProvider, pImportConfiguration, pSAXConfiguration);
    }

    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {
        try {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(getSystemId() + ": " + "startElement: " + pLocalName);
            }
            if (supportsElement(pNamespaceURI, pLocalName, pAttributes)) {
                mLocalState = ImportHandler.State.INPROGRESS;
                handleStartElementInternal(pNamespaceURI, pLocalName, pAttributes);
            } else {
                // Any other start element is treated as a field: its name attribute picks the
                // setter, and a fresh buffer starts collecting its text.
                mCurrentFieldName = pAttributes.getValue("name");
                // collects the field's text for the characters part
                mBuffer = new StringBuffer();
            }
        } catch (IllegalOperationException e) {
            fatalError("Unable to lock user ", e);
        } catch (UserNotFoundException e) {
            warning(e.getMessage(), e);
        }
    }

    private void handleStartElementInternal(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException, IllegalOperationException {
        // Clears state left by the previous element before a new transaction is started.
        resetMemberVariables();
        findMode(pLocalName);
        String idStr = pAttributes.getValue("dbid");
        String source = pAttributes.getValue("source");
        String sourceID = pAttributes.getValue("sourceid");
        String username = pAttributes.getValue("username");
        try {
            // && binds tighter than ||, so this is three alternatives tried in order: a positive
            // dbid that resolves, then a non-empty source and sourceid that resolve, then a
            // non-empty username that resolves. For example dbid="0" with username="editor" is an
            // update only if that username exists.
            mIsUpdate = isValidDbId(idStr) && userOrPersonExists(idStr) || isValidSourceAndSourceId(source, sourceID)
                    && userExists(source, sourceID) || isValidUserName(username) && userExists(username);
        } catch (NoSuchObjectException e) {
            mIsUpdate = false;
        }

        Person personOrUser;
        if (mIsUpdate) {
            // getPersonOrUser repeats the checks in the same order to fetch the object that
            // matched.
            personOrUser = getPersonOrUser(idStr, source, sourceID, username);
        } else {
            personOrUser = createPersonOrUser();
        }
        // we need to lock the user or person
        mTransaction = (PersonTransaction) personOrUser.lock();

        // Only new objects get the configured owner publication and the identifying attributes
        // from the start tag. An update keeps its stored values unless field elements change them.
        if (!mIsUpdate) {
            mTransaction.setOwnerPublicationId(mImportConfiguration.getPublicationId());
            if (isValidSourceAndSourceId(source, sourceID)) {
                mTransaction.setSourceName(source);
                mTransaction.setSourceId(sourceID);
            }
            if (isValidUserName(username)) {
                mTransaction.setUserName(username);
            }
        }
    }

    protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
        try {
            if (mTransaction == null) {
                // user import failed
                return;
            }
            // End tags carry no attributes, so null is passed. The end of the person or user
            // element commits it, while end tags of fields in the import namespace apply the
            // collected text.
            if (supportsElement(pNamespaceURI, pLocalName, null)) {
                handleEndElementInternal(pNamespaceURI, pLocalName);
            } else if ("http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)) {
                handleUserAttribute(pNamespaceURI, pLocalName);
            }
        } catch (IllegalOperationException e) {
            fatalError("while handling " + pNamespaceURI + pLocalName, e);
        }
        mLocalState = ImportHandler.State.COMPLETED;
    }

    private boolean isValidUserName(String pUserName) {
        return pUserName != null && pUserName.length() != 0;
    }

    private boolean isValidSourceAndSourceId(String pSource, String pSourceID) {
        return pSource != null && pSource.length() != 0 && pSourceID != null && pSourceID.length() != 0;
    }

    /**
     * Accepts only positive integers: "42" is valid, while "0", "-3", "abc" and null are not.
     */
    private boolean isValidDbId(String pIdStr) {
        try {
            return pIdStr != null && Integer.parseInt(pIdStr) > 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Any other element name leaves the previous mode in place.
     */
    private void findMode(String pLocalName) {
        if (pLocalName.equals("person")) {
            mMode = Mode.PERSON;
        } else if (pLocalName.equals("user")) {
            mMode = Mode.USER;
        }
    }

    private void resetMemberVariables() {
        mIsUpdate = false;
        mTransaction = null;
        mBuffer = null;
    }

    protected boolean subclassAcceptsChildElements() {
        return true;
    }

    private void handleUserAttribute(String pNamespaceURI, String pLocalName) throws SAXException {
        if (pLocalName.equals("field")) {
            handleFieldTag();
        }
    }

    /**
     * Dispatches on the field's name attribute. Password is honoured only in user mode, so a
     * password field inside a person element falls through to the warning, as does an unrecognised
     * or missing name. The collected text is applied as is, with no trimming.
     */
    private void handleFieldTag() throws SAXException {
        if ("first-name".equals(currentAttributeName())) {
            mTransaction.setFirstName(currentBuffer());
        } else if ("last-name".equals(currentAttributeName())) {
            mTransaction.setSurName(currentBuffer());
        } else if ("occupation".equals(currentAttributeName())) {
            mTransaction.setOccupation(currentBuffer());
        } else if ("address".equals(currentAttributeName())) {
            mTransaction.setAddress(currentBuffer());
        } else if ("post-number".equals(currentAttributeName())) {
            mTransaction.setPostNumber(currentBuffer());
        } else if ("post-place".equals(currentAttributeName())) {
            mTransaction.setPostPlace(currentBuffer());
        } else if ("phone-work-direct".equals(currentAttributeName())) {
            mTransaction.setPhoneWorkDirect(currentBuffer());
        } else if ("phone-private".equals(currentAttributeName())) {
            mTransaction.setPhonePrivate(currentBuffer());
        } else if ("phone-mobile".equals(currentAttributeName())) {
            mTransaction.setPhoneMobile(currentBuffer());
        } else if ("email-address".equals(currentAttributeName())) {
            mTransaction.setEmailAddress(currentBuffer());
        } else if ("description".equals(currentAttributeName())) {
            mTransaction.setDescription(currentBuffer());
        } else if ("source".equals(currentAttributeName())) {
            mTransaction.setSourceName(currentBuffer());
        } else if ("sourceid".equals(currentAttributeName())) {
            mTransaction.setSourceId(currentBuffer());
        } else if ("username".equals(currentAttributeName())) {
            mTransaction.setUserName(currentBuffer());
        } else if (isUserMode() && "password".equals(currentAttributeName())) {
            mTransaction.setPassword(currentBuffer());
        } else {
            warning("Ignoring unknown attribute:" + currentAttributeName(), null);
        }
    }

    /**
     * Create or update runs while the lock is held; the real id is registered with
     * RootImportHandler after the lock is released.
     */
    private void handleEndElementInternal(String pNamespaceURI, String pLocalName)
            throws IllegalOperationException {
        if (mIsUpdate) {
            mTransaction.update();
        } else {
            mTransaction.create();
        }
        releaseUserOrPersonTransaction(mTransaction);
        RootImportHandler.addRealId(mTransaction);
    }

    private String currentAttributeName() {
        return mCurrentFieldName;
    }

    /**
     * Relies on the buffer created when the field's start tag arrived; handleFieldTag is its only
     * caller.
     */
    private String currentBuffer() {
        return mBuffer.toString();
    }

    /**
     * Frees the lock on a transaction that is still open when the import is abandoned.
     */
    public void rollback() {
        releaseUserOrPersonTransaction(mTransaction);
    }

    /**
     * Release failures are logged at debug level and not rethrown.
     */
    protected void releaseUserOrPersonTransaction(PersonTransaction pUserTransaction) {
        if ((pUserTransaction != null) && pUserTransaction.isLocked()) {
            try {
                pUserTransaction.release();
            } catch (IllegalOperationException e) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Error releasing transaction", e);
                }
            }
        }
    }

    private Person createPersonOrUser() {
        if (isUserMode()) {
            return mObjectFactory.createUser();
        } else {
            return mObjectFactory.createPerson();
        }
    }

    /**
     * Tries dbid, then source and sourceid, then username, the same order used to set mIsUpdate. A
     * null or non-numeric dbid counts as no match because userOrPersonExists catches
     * NumberFormatException. The username branch loads a User whatever the mode.
     */
    protected Person getPersonOrUser(String pIdStr, String pSource, String pSourceID, String pUsername) {
        if (userOrPersonExists(pIdStr)) {
            return getUserOrPerson(pIdStr);
        } else if (userExists(pSource, pSourceID)) {
            return getUserOrPerson(pSource, pSourceID);
        } else if (userExists(pUsername)) {
            return getUser(pUsername);
        } else {
            throw new UserNotFoundException("No user found for db id=" + pIdStr + ",or source/sourceId=" + pSource
                    + "/" + pSourceID + ", or username=" + pUsername);
        }
    }

    private boolean userExists(String pUsername) {
        return getUser(pUsername) != null;
    }

    private User getUser(String pUsername) {
        return mObjectLoader.getUser(pUsername);
    }

    private Person getUserOrPerson(String pIdStr) {
        return getUserOrPerson(Integer.parseInt(pIdStr));
    }

    /**
     * Both lookups are limited to the configured publication.
     */
    private Person getUserOrPerson(int pId) {
        if (isUserMode()) {
            return mObjectLoader.getUser(pId, mImportConfiguration.getPublicationId());
        } else {
            return mObjectLoader.getPerson(pId, mImportConfiguration.getPublicationId());
        }
    }

    private boolean userOrPersonExists(String pIdStr) {
        try {
            return getUserOrPerson(Integer.parseInt(pIdStr)) != null;
        } catch (NumberFormatException | NoSuchObjectException e) {
            return false;
        }
    }

    private boolean userExists(String pSource, String pSourceId) {
        try {
            return getUserOrPerson(pSource, pSourceId) != null;
        } catch (NoSuchObjectException nsoe) {
            return false;
        }
    }

    private Person getUserOrPerson(String pSource, String pSourceId) {
        if (isUserMode()) {
            return mObjectLoader.getUserBySourceAndSourceId(pSource, pSourceId, mImportConfiguration.getPublicationId());
        } else {
            return mObjectLoader.getPersonBySourceAndSourceId(pSource, pSourceId,
                    mImportConfiguration.getPublicationId());
        }
    }

    /**
     * SAX may deliver one field's text in several chunks, so the chunks are appended until the
     * field ends.
     */
    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
        if (mBuffer != null) {
            mBuffer.append(pChars, pStart, pLength);
        }
    }

    protected ImportHandler.State getLocalState() {
        return mLocalState;
    }

    private class UserNotFoundException extends RuntimeException {
        public UserNotFoundException(String message) {
            super(message);
        }
    }

    public class InvalidUserNameException extends RuntimeException {
        public InvalidUserNameException(String message) {
            super(message);
        }
    }

    protected UserImportHandler(IOAPI pAPI, ImportHandlerSpi pProvider,
            XMLImportConfiguration pImportConfiguration, SAXConfiguration pSAXConfiguration) {

        super(pProvider, pImportConfiguration, pSAXConfiguration);
        mObjectLoader = pAPI.getObjectLoader();
        mObjectFactory = pAPI.getObjectFactory();
        mPersonType = pAPI.getTypeManager().getType(Type.EntityType, "Person");
        mUserType = pAPI.getTypeManager().getType(Type.EntityType, "User");
    }

    public boolean isUserMode() {
        return mMode.equals(Mode.USER);
    }

    public enum Mode {
        USER, PERSON, UNDEFINED;
    }
}
