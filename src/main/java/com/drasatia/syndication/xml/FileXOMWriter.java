package com.drasatia.syndication.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Serializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Writes imported documents to the configured content directory and remembers every file written
 * so cleanup can delete them.
 */
public class FileXOMWriter 
        implements XOMWriter {

    // Constants -----------------------------------------------------------------------------------
    protected static final Logger mLogger = Logger.getLogger(FileXOMWriter.class);

    // Attributes ----------------------------------------------------------------------------------
    private final XMLImportConfiguration  mXMLImportConfiguration;
    /**
     * Set only after a successful write; stays null if the last document had no unique reference
     * or the write failed.
     */
    private File mContentFile;
    /**
     * Grows for the life of this writer; cleanup deletes the files but does not clear the list.
     */
    private final List<File> mContentFiles = new ArrayList<File>();

    // Constructors --------------------------------------------------------------------------------

    /**
     * Public constructor
     *
     * @param pXMLImportConfiguration a not <code>null<code> XML config object.
     */
    public FileXOMWriter(final XMLImportConfiguration pXMLImportConfiguration) {
        super();
        mXMLImportConfiguration = pXMLImportConfiguration;
    }

    // Public --------------------------------------------------------------------------------------

    /**
     * Writes the document to a file in the content directory, named after its unique reference.
     *
     * @param pDocument the document to write
     * @throws IOException if the file cannot be written
     * @pre pDocument != null
     */
    public void write(final Document pDocument) throws IOException{
        Validate.notNull(pDocument, "Document may not be null");

        // Clear the reference to the previously written file
        mContentFile = null;

        // Lets construct a file from the  document, lets get its unique reference
        final String uniqueReference = getDocumentUniqueReference(pDocument);

        // Documents without a uid on their first child element are not stored; only a
        // debug-guarded log records it.
        if (uniqueReference != null) {
            final File contentDirectory = mXMLImportConfiguration.getContentDirectoryAsFile();
            final File file = new File(contentDirectory, uniqueReference + ".xml");

            // The uid comes from the document, so values with path segments such as "../" could
            // escape the directory; canonical paths are compared to refuse them.
            if (!isWithinDirectory(contentDirectory, file)) {
                throw new IOException(
                    "Content file " + file.getPath() + " is outside the content directory");
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(
                    "Writing following content in " + file.getAbsolutePath() +
                    " \n" + pDocument.toXML());
            }

            // Write file
            final OutputStream outputStream = FileUtils.openOutputStream(file);
            // The stream is closed even when serialisation fails, and then the file is neither
            // recorded nor returned.
            try {
                write(pDocument, outputStream);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
            mContentFile = file;
            addContentFile(file);

        } else if (mLogger.isDebugEnabled()) {
            // Logged at warn level but only when debug is enabled, so with debug off the skipped
            // document leaves no trace.
            mLogger.warn(
                    "Unable to store following content to a file due to lack of unique " +
                    "references(i.e source/sourceid, unique name) \n" + pDocument.toXML());
        }
    }

    /**
     * Cleans the content directory. The content directory is read from XMLConfiguration's
     * getContentDirectory(). In more detail, it deletes all the content files which got newly
     * created during this import.
     */
    public void cleanup() {
        final File contentDirectory = mXMLImportConfiguration.getContentDirectoryAsFile();

        // If the directory is missing, no file is deleted even if some were recorded.
        if (contentDirectory != null &&
            contentDirectory.exists() &&
            contentDirectory.isDirectory()) {

            for (final File file : mContentFiles) {
                if (file != null) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug(

                                "Deleting content file - " + file.getAbsolutePath() +
                                ", form content directory - " + contentDirectory.getAbsolutePath());
                    }
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    // Private -------------------------------------------------------------------------------------

    /**
     * Returns <code>true</code> if the file resolves to a location inside the directory.
     */
    private static boolean isWithinDirectory(final File pDirectory, final File pFile)
            throws IOException {
        // A null directory is treated as the current working directory.
        final File directory = (pDirectory == null) ? new File("") : pDirectory;
        String basePath = directory.getCanonicalPath();
        // The trailing separator stops a sibling like "/data/content2" matching a base of
        // "/data/content".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." and symbolic links before comparing, and may throw
        // IOException.
        return pFile.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns key info about the <code>Document</code> . The implementation works on the first
     * <code>Element</code>.
     *
     * @param pDocument
     * @pre pDocument != null
     */
    private String getDocumentUniqueReference(final Document pDocument){
        Validate.notNull(pDocument, "Document may not be null");

        Element firstEle = null;

        Element rootElement = pDocument.getRootElement();
        // getChildElements holds only elements, so a root with text and no child elements has no
        // reference.
        if (rootElement != null && rootElement.getChildElements().size() > 0) {
            Elements childElements = rootElement.getChildElements();
            firstEle = childElements.get(0);
            return getContentUID(firstEle);
        }
        return null;
    }

    /**
     * Returns the content UID built from the <code>uid</code> attribute of the Object. The
     * Object should be either <code>Element</code> or <code>Attributes</code> type. Following
     * format of the UID is used
     * <pre>
     *   content_[uid-id]
     *   where, [uid-id] is the value of the uid attribute.
     * </pre>
     *
     * @param pObject Either <code>Element</code> or <code>Attributes</code> type.
     * @return the content UID, or <code>null</code> if pObject has no non-blank uid attribute.
     */
    public static String getContentUID(final Object pObject) {
        // Any other object type yields null rather than an error.
        Validate.notNull(pObject, "pObject may not be null");

        String uidStr = null;

        if (pObject instanceof Element) {
            uidStr = ((Element) pObject).getAttributeValue("uid");
        } else if (pObject instanceof Attributes) {
            uidStr = ((Attributes) pObject).getValue("uid");
        }

        if (StringUtils.isBlank(uidStr)) {
            return null;
        }


        // For uid "42" this gives "content_42", later used as the file name.
        return "content_".concat(uidStr);
    }

    /**
     * Serializes the document as UTF-8 to the given stream.
     *
     * @param pDocument
     * @throws IOException if writing fails
     */
    private void write(final Document pDocument, final OutputStream pOutputStream)
            throws IOException{
        // The serializer declares and writes UTF-8, whatever the platform default.
        final Serializer serializer =
                new Serializer(pOutputStream, "UTF-8");
        serializer.write(pDocument);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Writing XML \n" + pDocument.toXML());
        }
    }

    // Getters ---------------------------------------------------------------------------

    /**
     * Returns the <code>File</code> which contains the Document written last.
     */
    public File getContentFile() {
        return (mContentFile);
    }

    // Adders ----------------------------------------------------------------------------

    /**
     * Adds a <code>File</code> into the collections of content <code>Files</code>.
     * @param pFile not <code>null</code> file object.
     * @pre pFile != null
     */
    private void addContentFile(final File pFile) {
        Validate.notNull(pFile, "File may not be null");

        mContentFiles.add(pFile);
    }
}
