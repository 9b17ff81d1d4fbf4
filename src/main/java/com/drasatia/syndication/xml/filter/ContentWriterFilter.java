/*
 * Writes parsed content XML to files while parsing, then files each written item by its import
 * outcome. filter() creates the FileXOMWriter held in mXOMWriter and wraps the next handler in an
 * XOMBuilder that uses it. After the import, manageContentFiles takes each feedback handler in
 * turn. For each, it appends the handler's messages as an XML comment, moves the file from the
 * content directory into a success, warning or error folder, and copies any local binary beside
 * it. Copies with the same name in the other outcome folders are deleted first. cleanup() and
 * addMessage() rely on filter() having set the writer.
 */
package com.drasatia.syndication.xml.filter;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.syndication.xml.FileXOMWriter;
import com.drasatia.syndication.xml.ImportContext;
import com.drasatia.syndication.xml.ImportMessage;
import com.drasatia.syndication.xml.ImportMessageHandler;
import com.drasatia.syndication.xml.ImportMessageHandlerFeedback;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.XOMWriter;
import com.drasatia.syndication.xml.handler.XOMBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import nu.xom.Comment;
import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Filter to write the content XML to file, optionally with feedback information.
 * 
 */
public class ContentWriterFilter implements SAXFilter {

    /**
     * Logger 
     */
    protected final Logger mLogger = Logger.getLogger( getClass());

    /**
     * The XML import module configuration.
     */
	private final XMLImportConfiguration mXMLImportConfiguration;
	
	/**
	 * An instance of the handler which performs the writing.
	 */
	private XOMWriter mXOMWriter;

	/**
	 * Simple constructor accepting the configuration.
	 * 
	 * @param pXMLImportConfiguration
	 */
	public ContentWriterFilter(XMLImportConfiguration pXMLImportConfiguration) {
		mXMLImportConfiguration = pXMLImportConfiguration;
	}
	

	/**
	 * Ensure that the contentfiles are moved to the correct folders.
	 * 
	 * @param pImportFeedback
	 */
	public void manageContentFiles(ImportMessageHandlerFeedback pImportFeedback) {
		// Each handler is processed on its own; IO and argument failures are caught and logged
		// inside manageContentFile, so one bad item does not stop the others.
		List<ImportMessageHandler> handlers = pImportFeedback.getHandlers();
		for (ImportMessageHandler importMessageHandler : handlers) {
			manageContentFile(importMessageHandler);
		}
	}
	
	public void cleanup() {
		// Null when filter() was never called on this instance.
		if (mXOMWriter != null) {
			mXOMWriter.cleanup();
		}
	}
	
	private void manageContentFile(ImportMessageHandler pHandler) {
		ImportContext context = pHandler.getContext();
		Attributes attributes = context.getAttributes();
		if (attributes != null) {
			// The UID locates the file at <content directory>/<uid>.xml; without it the item is
			// only logged at debug level.
			String uid = FileXOMWriter.getContentUID(attributes);
			if (uid != null) {
				File file = new File(mXMLImportConfiguration.getContentDirectoryAsFile(), uid + ".xml");
				try {
					// The feedback comment is added before the move, so the filed copy carries it.
					addMessage(file, pHandler);
					// The folder follows the most significant message type, e.g. WARNING gives
					// <warning directory>/<context type>.
					File resultantDirectory = getResultantDirectoryForContentFile(mXMLImportConfiguration, pHandler.getMostSignificantMessageType(), context);
					String contentFileName = getContentFileName(context);
					if (contentFileName != null) {
						File target = new File(resultantDirectory, contentFileName);
						// Canonical check on a name built from attributes; e.g. source "../a" with
						// sourceid "1" gives "../a_1.xml", which resolves outside, so an
						// IOException is logged and the file stays where it is.
						if (!isWithinDirectory(resultantDirectory, target)) {
							throw new IOException(String.format("Content filename %s resolves outside of directory %s", contentFileName, resultantDirectory.getAbsolutePath()));
						}
						// Removes any same-named copy from all three outcome folders, so an item
						// that moved from error to success leaves no stale copy; commons-io
						// moveFile also refuses an existing destination.
						deletePreviousContentFile(contentFileName, context);
						FileUtils.moveFile(file, target);
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("Moving content file, " + file.getAbsolutePath() + " , to " + target.getAbsolutePath());
						}
						URI uri = pHandler.getBinaryURI();
						// Only scheme-less or file: URIs are copied; other schemes are skipped.
						if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
							File source = new File(uri);
							deletePreviousContentFile(source.getName(), context);
							// Existing same-named binaries are removed first; false means the copy
							// does not keep the source's modification date.
							FileUtils.copyFileToDirectory(source, resultantDirectory, false);
						}
					} else {
						mLogger.warn("Unable to generate content filename due to lack of unique reference (source/sourceid, unique-name)");
					}
				} catch (IOException | IllegalArgumentException e) {
					// new File(uri) refuses a relative URI or one with a host; then only this binary is not copied.
					mLogger.error("Unable to move content file to appropriate directory", e);
				}
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("UID missing!!!!");
				}
			}
		} else {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Attributes missing for " + context.getType());
			}
		}
	}

	/**
	 * Does nothing without a writer or with a blank message; otherwise it parses the file and adds
	 * the comment as the last child of the root element before passing the document to the writer.
	 */
	private void addMessage(File pFile, ImportMessageHandler pHandler) throws IOException {
		if (mXOMWriter == null) {
			mLogger.warn("XOMWriter is null; will not add message.");
			return;
		} else {
			String message = getMessage(pHandler);
			if (StringUtils.isBlank(message)) {
				mLogger.debug("Message is blank; will not add message.");
				return;
			}
			Document doc = getDocument(pFile);
			doc.getRootElement().appendChild(new Comment(message));
			mXOMWriter.write(doc);
		}
	}

	/**
	 * Joins every message of every type; e.g. messages "a" and "b" give "\n  a\n  b\n", while no
	 * messages give "", which addMessage treats as blank.
	 */
	private String getMessage(ImportMessageHandler pHandler) {
		StringBuilder messages = new StringBuilder();
		for (List<ImportMessage> msgList : pHandler.getMessages().values()) {
			for (ImportMessage msg : msgList) {
				messages.append("  ").append(msg.getFormattedMessage()).append("\n");
			}
		}
		if (messages.length() > 0) {
			messages.insert(0, "\n");
		}
		return messages.toString();
	}

	private Document getDocument(File pFile) throws IOException {
		Document result = null;
		try {
			result = XOMUtilities.build(pFile);
		} catch (ParsingException e) {
			// Wrapped so that manageContentFile's IOException handler logs parse failures too.
			throw new IOException(e);
		}
		return result;
	}

	private void deletePreviousContentFile(String pFileName, ImportContext pContext) throws IOException {
		// Each lookup creates its folder if needed and throws when a type has no configured
		// directory, which aborts the whole move for this item.
		File[] locations = new File[]{
				getResultantDirectoryForContentFile(mXMLImportConfiguration, ImportMessage.Type.ERROR, pContext),
				getResultantDirectoryForContentFile(mXMLImportConfiguration, ImportMessage.Type.WARNING, pContext),
				getResultantDirectoryForContentFile(mXMLImportConfiguration, ImportMessage.Type.NONE, pContext)
		};
		for (File path : locations) {
			if (path != null && path.exists() && path.isDirectory()) {
				File file = new File(path, pFileName);
				// Guards against a file name that climbs out of the folder, such as a binary name
				// taken from a URI.
				if (isWithinDirectory(path, file) && file.exists()) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("Deleting existing content file, " + file.getAbsolutePath());
					}
					FileUtils.deleteQuietly(file);
				}
			}
		}
	}

	/**
	 * INFO and NONE map to the success directory, WARNING to the warning directory, and FATAL and
	 * ERROR to the error directory. Any other type finds no directory and ends in
	 * FileNotFoundException. The subfolder is the context type; for "content" or "article" a
	 * non-blank type attribute is appended, e.g. "article" with type "news" gives
	 * <dir>/article_news.
	 */
	private File getResultantDirectoryForContentFile(XMLImportConfiguration pXMLImportConfiguration, ImportMessage.Type pType, ImportContext pContext) throws IOException {
		File file = null;
		switch (pType) {
		case INFO :
		case NONE :
			file = pXMLImportConfiguration.getContentSuccessDirectoryAsFile();
			break;
		case WARNING :
			file = pXMLImportConfiguration.getContentWarningDirectoryAsFile();
			break;
		case FATAL :
		case ERROR :
			file = pXMLImportConfiguration.getContentErrorDirectoryAsFile();
			break;
		default :
			break;
		}
		if (file != null) {
			String type = pContext.getType();
			if ("content".equals(type) || "article".equals(type)) {
				Attributes attributes = pContext.getAttributes();
				String subType = attributes != null ? attributes.getValue("type") : null;
				if (StringUtils.isNotBlank(subType)) {
					type += ("_" + subType);
				}
			}
			File directory = new File(file, type);
			// The type attribute comes from the input, so the subfolder name is checked the same
			// way as file names.
			if (!isWithinDirectory(file, directory)) {
				throw new IOException(String.format("Content type %s resolves outside of directory %s", type, file.getAbsolutePath()));
			}
			file = directory;
			// Short-circuits: mkdirs runs only when the folder is missing, and a failure to create
			// it throws.
			if ((file.exists() || file.mkdirs()) == false) {
				throw new IOException(String.format("Unable to create directory: %s", file.getAbsolutePath()));
			}
		} else {
			throw new FileNotFoundException(String.format("Directory not found for feedback message of type - %s", pType.name()));
		}
		return file;
	}
	
	private static boolean isWithinDirectory(File pDirectory, File pFile) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing.
		String base = pDirectory.getCanonicalPath();
		// The trailing separator keeps "/out/ok" from matching "/out/okay/x"; the directory itself
		// also fails the test.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return pFile.getCanonicalPath().startsWith(base);
	}

	/**
	 * Assemble the filename which will be used to store the content file
	 * @param pContext
	 * @return
	 */
	private static String getContentFileName(ImportContext pContext) {
		Validate.notNull(pContext, "Context may not be null");
		String result = null;
		Attributes attributes = pContext.getAttributes();
		// Priority is source plus sourceid when both are non-blank, then unique-name, uniquename
		// and uniqueName; e.g. source "ntb" with sourceid "42" gives "ntb_42.xml", and no usable
		// attribute gives null.
		if (attributes != null && attributes.getLength() >= 1) {
			String reference = null;
			if (!StringUtils.isBlank(attributes.getValue("source")) && !StringUtils.isBlank(attributes.getValue("sourceid"))) {
				reference = attributes.getValue("source") + "_" + attributes.getValue("sourceid");
				
			} else if (!StringUtils.isBlank(attributes.getValue("unique-name"))) {
				reference = attributes.getValue("unique-name");
				
			} else if (!StringUtils.isBlank(attributes.getValue("uniquename"))) {
				reference = attributes.getValue("uniquename");
				
			} else {
				if (!StringUtils.isBlank(attributes.getValue("uniqueName"))) {
					reference = attributes.getValue("uniqueName");
				} else {
					return null;
				}
			}
			result = reference + ".xml";
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drasatia.syndication.xml.filter.SAXFilter#filter(org.xml.sax.ContentHandler, java.util.Map)
	 */
	public ContentHandler filter(ContentHandler pHandler, Map<Object,Object> pParameters) {
		Validate.notNull(pHandler, "ContentHandler may not be null");
		// Each call replaces the writer, so addMessage and cleanup use the latest one.
		mXOMWriter = new FileXOMWriter(mXMLImportConfiguration);
		return new XOMBuilder(pHandler, mXOMWriter);
	}

}
