/*
 * Turns the text of a link field element into a Link to a binary held in Storage. The start tag
 * reads the optional title attribute, the text is gathered into mFileURI, and the first end tag
 * after that resolves the text to a URI. It then stores the binary under that title, reads back
 * its mime type and builds the Link if the field's type allows it. mBinaryDataURI remembers the
 * stored binary so rollback can delete it and move a local source file into the error directory
 * under a timestamped name.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.Link;
import com.drasatia.storage.Storage;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.ImportHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neo.nursery.GlobalBus;
import neo.xredsys.content.type.Field;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class BinaryFieldImporter extends AbstractFieldImporter {

    /**
     * One formatter per importer; the pattern gives archive names timestamped down to the
     * millisecond.
     */
    private final SimpleDateFormat mArchivedFilesDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.SSS");
    private Storage mStorage;

    private Link                 mLink;
    private String               mTitle;
    private StringBuilder        mFileURI;
    /**
     * Set only once Storage has created the binary; rollback deletes nothing while it is null.
     */
    private URI                  mBinaryDataURI                  = null;
    /**
     * Groups 2, 4, 7, 10 and 12 give the scheme, authority, path, query
     * and fragment of the URI.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("((\\w*):)?(//(([^/:]*)?(:\\d*)?))?((/)?[^?]*)(\\?([^#]*))?(#(.*))?");

    /**
     * Initializes with the provided master handler and configurations.
     *
     * @param pFactory the factory to use when creating child import handler (if needed).
     * @param pField the field belonging to the current field importer.
     * @param pXMLImportConfiguration the {@link com.drasatia.syndication.xml.XMLImportConfiguration}.
     * @param pConfiguration the {@link com.drasatia.syndication.xml.SAXConfiguration}.
     */
    protected BinaryFieldImporter(
            FieldImporterFactory pFactory,
            Field pField,
            XMLImportConfiguration pXMLImportConfiguration,
            SAXConfiguration pConfiguration) {
        super(pFactory, pField, pXMLImportConfiguration, pConfiguration);
    }

    /** {@inheritDoc} */
    @Override
    public void startElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) throws SAXException {
        if ((getState() == ImportHandler.State.NOT_STARTED)
                && isFieldElement(pNamespaceURI, pLocalName)) {
            setState(ImportHandler.State.INPROGRESS);

            // Attributes.getValue returns null when title is absent, which endElement then
            // replaces with the file name.
            mTitle = pAttributes.getValue("title");
            mFileURI = new StringBuilder();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void endElement(String pNamespaceURI, String pLocalName) throws SAXException {
        // Any end tag while in progress completes the import; startElement ignores nested
        // elements, so none are expected.
        if (getState() == ImportHandler.State.INPROGRESS) {
            setState(ImportHandler.State.COMPLETED);

            try {
                if (StringUtils.isEmpty(mTitle)) {
                    // Defaults the title to the last path segment, so images/cat.jpg gives
                    // cat.jpg.
                    mTitle = new File(mFileURI.toString().trim()).getName();
                }
                mLink = getLinkValue(mFileURI.toString(), mTitle);

                if(mLogger.isInfoEnabled()) {
                    mLogger.info("Created link " + mLink);
                }
            } catch (Exception anyException) {
                // Failures from resolving, storing or reading the binary are caught here and
                // passed to error() with their cause.
                error("No valid link found in binary field: " + anyException, anyException);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
        if (getState() == ImportHandler.State.INPROGRESS) {
            mFileURI.append(pChars, pStart, pLength);
        }
    }

    private Link getLinkValue(final String pFileURI, final String pTitle) throws IOException {
        // Blank text yields a null link without touching Storage.
        if (StringUtils.isBlank(pFileURI)) {
            return null;
        }

        final URI fileURI = getBinaryURI(pFileURI.trim());

        if (mLogger.isInfoEnabled()) {
            mLogger.info("Will read binary URI " + fileURI);
        }

        try {
            // The returned URI is kept for rollback and for the Link; the title is passed as the
            // file-name header.
            mBinaryDataURI = getStorage().create(fileURI, Collections.singletonList(new Storage.Header("file-name", pTitle)));

            String storageMimeType = getStorageMimeType(mBinaryDataURI);

            // A disallowed mime type gives a null link, yet mBinaryDataURI is already set, so
            // rollback still deletes the stored binary.
            return validateMimeType(storageMimeType)
                           ? new Link(mBinaryDataURI, "com.drasatia.edit-media", storageMimeType, pTitle)
                           : null;
        } finally {
            // Runs whether storing succeeds or throws, and records the source URI, not the stored
            // one, with the message handler.
            getMessageHandler().setBinaryURI(fileURI);
        }
    }

    private String getStorageMimeType(URI pBinaryURI) throws IOException {
        Storage storage = getStorage();
        Storage.Resource resource = storage.get(pBinaryURI, null);
        List<Storage.Header> headers = resource.getMeta();

        // Returns the first mime-type header's value, or null when the stored resource has none.
        for (Storage.Header header : headers) {
            if ("mime-type".equals(header.getKey())) {
                return (String) header.getValue();
            }
        }

        return null;
    }

    private boolean validateMimeType(String pMimeType) {
        // The factory builds this importer only for LINK fields, so the field type is a content
        // Link here.
        neo.xredsys.content.type.Link link = (neo.xredsys.content.type.Link) getField().getType();

        if (link.isMimeTypeAllowed(pMimeType)) {
            return true;
        }

        error(String.format("Cannot import binary with wrong mime type, expected: %s but was %s", link.getAllowedMimeTypes(), pMimeType), null);

        return false;
    }

    private void moveBinaryFileToDirectory(File pBinaryFile, File pDestDirectory) {
        try {
            FileUtils.moveFile(pBinaryFile, new File(pDestDirectory, getTimestampedFilename(pBinaryFile.getAbsolutePath())));
        } catch (IOException ex) {
            warning(String.format("Unable to move %s to archive directory", pBinaryFile.getName()), ex);
        }
    }

    URI getBinaryURI(String pFileURI) {
        Matcher uriMatcher = URI_PATTERN.matcher(pFileURI.trim());
        URI fileURI = null;

        try {
            if (uriMatcher.matches()) {
                final String scheme = uriMatcher.group(2);
                final String authority = uriMatcher.group(4);
                final String path = uriMatcher.group(7);
                final String query = uriMatcher.group(10);
                final String fragment = uriMatcher.group(12);

                if (StringUtils.isBlank(scheme)) {
                    File file = new File(path);
                    if (!file.isAbsolute()) {
                        file = new File(getImportDirectory(), path);
                    }
                    fileURI = file.toURI();
                } else {
                    // The constructor quotes every '%' as %25, so escapes already in the text ("%20")
                    // are restored.
                    fileURI = new URI(new URI(scheme, authority, path, query, fragment).toString()
                            .replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
                }
            }
        } catch (URISyntaxException e) {
            // A syntax error is only printed, and null is returned.
            e.printStackTrace();
        }

        return fileURI;
    }

    /**
     * Resolves the same text as getBinaryURI but to a File; a scheme other than file gives null,
     * so rollback leaves remote sources alone.
     */
    File getBinaryFile(String pFilePath) {
        Validate.notNull(pFilePath, "File path may not be null");

        final String trimmedFilePath = pFilePath.trim();
        URI fileURI = getBinaryURI(trimmedFilePath);
        File file = null;

        // if fileURI is null it's not well formed, ergo local file. if it
        // isn't null, it might still be a local file if no scheme or if scheme == "file://"
        if (fileURI == null || isFile(fileURI)) {
            file = new File(trimmedFilePath);

            if (!file.isAbsolute()) {
                file = new File(getImportDirectory(), trimmedFilePath);
            }
        }

        return file;
    }

    private boolean isFile(URI pURI) {
        return pURI.getScheme() == null || "file".equals(pURI.getScheme());
    }



    @Override
    public void rollback() {
        super.rollback();

        // Only a binary that reached Storage is undone: the stored copy is deleted, then a local
        // source file is moved to the error directory.
        if (mBinaryDataURI != null) {
            try {
                // If delete throws, the source file is not moved, since the move follows it in the
                // same try.
                getStorage().delete(mBinaryDataURI, null);

                File binaryFile = getBinaryFile(mFileURI.toString());

                if(binaryFile != null) {
                    // Move failures are reported as warnings inside moveBinaryFileToDirectory and
                    // do not stop the rollback.
                    moveBinaryFileToDirectory(binaryFile, mImportConfiguration.getErrorDirectoryAsFile());
                }
            } catch (IOException ex) {
                warning("Unable to delete created binary data. URI: " + mBinaryDataURI.toString(), ex);
            }
        }
    }

    /**
     * Inserts the timestamp between base name and extension, so /in/cat.jpg becomes
     * cat-<timestamp>.jpg. A name without an extension gets no trailing dot, and the directory
     * part is dropped.
     */
    String getTimestampedFilename(String pFileName) {
        String extension = FilenameUtils.getExtension(pFileName);
        String baseName = FilenameUtils.getBaseName(pFileName);
        StringBuilder retFileName = new StringBuilder(String.format("%s-%s", baseName, getTimestamp()));

        if (!StringUtils.isBlank(extension)) {
            retFileName.append(".");
            retFileName.append(extension);
        }

        return retFileName.toString();
    }

    String getTimestamp() {
        return mArchivedFilesDateFormat.format(Calendar.getInstance().getTime());
    }

    private File getImportDirectory() {
        return mImportConfiguration.getImportDirectoryAsFile();
    }

    /** {@inheritDoc} */
    @Override
    public Object getFieldValue() {
        return mLink;
    }

    protected Storage getStorage() {
        if(mStorage == null) {
            // Looked up on first use and cached for the rest of this importer's life.
            mStorage = (Storage) GlobalBus.lookupSafe("/com/drasatia/storage/Storage");
        }

        return mStorage;
    }
}
