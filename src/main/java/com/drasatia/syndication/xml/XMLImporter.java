package com.drasatia.syndication.xml;

import com.drasatia.syndication.xml.filter.ContentWriterFilter;
import com.drasatia.syndication.xml.filter.ReportConfiguration;
import com.drasatia.syndication.xml.filter.SAXFilter;
import com.drasatia.syndication.xml.filter.StreamFilter;
import com.drasatia.syndication.xml.handler.ImportHandler;
import com.drasatia.syndication.xml.handler.RootImportHandler;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;
import com.google.common.io.Files;
import com.twelvemonkeys.util.service.ServiceRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.EventManager;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Person;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *         Facade for doing an import from XML to Engine. It sets up the chain of
 *         SAXFilters, SAXHandlers, and Importers
 */
public class XMLImporter {
  /**
   * Outcome of an import.
   */
  public enum Result {
    SUCCESS,   // The file was processed without any errors
    DEFERRED,   // The file needs additional processing
    WARNING,   // The file was processed with warnings
    FAILURE // The file could not be processed
  }

  final protected Logger mLogger = Logger.getLogger(getClass());
  /**
   * The gateway for import messages into this process. All the XML parsing
   * components have a reference to this feedback instance that they use to
   * report back.
   */
  private final ImportMessageHandlerFeedback mImportFeedback = new ImportMessageHandlerFeedback();
  /** Root handler of the parsed content */
  private ImportHandler mContentHandler;
  /** The format that will be appended to the timestamped filename */
  private final SimpleDateFormat mArchivedFilesDateFormat = new SimpleDateFormat(
      "yyyy-MM-dd-HH-mm-ss.SSS");

  private ContentWriterFilter mContentWriterFilter;

  public XMLImporter() {
    super();
  }

  /**
   * @return a string representing the revision of this code.
   */
  public String getRevision() {
    return "$Revision: #3 $";
  }

  /**
   * @return feedback object that was used during the last importData(...) call.
   */
  public ImportFeedback getImportFeedback() {
    return mImportFeedback;
  }

  protected int getPublicationId(XMLImportConfiguration pConfiguration) {
    // A negative id means unset; the id found by name is cached back into the configuration, so
    // later calls skip the lookup. If no publication matches, the negative id is returned.
    if (pConfiguration.getPublicationId() < 0) {
      Publication pub = getAPI().getObjectLoader().getPublication(
          pConfiguration.getPublicationName());
      if (pub != null) {
        pConfiguration.setPublicationId(pub.getId());
      }
    }
    return pConfiguration.getPublicationId();
  }

  /**
   * Returns the neo.xredsys.api.IOAPI used by this importer; can be overridden
   * to supply a different one.
   *
   * @return neo.xredsys.api.IOAPI
   */
  IOAPI getAPI() {
    return IOAPI.getAPI();
  }

  protected int getDefaultSectionId(XMLImportConfiguration pConfiguration) {
    // only look up the section when no id is set and a section name is given
    if (pConfiguration.getDefaultSectionId() < 0
        && pConfiguration.getDefaultSectionName() != null) {

      ObjectLoader ol = getAPI().getObjectLoader();
      Section s = null;

      try {
        s = ol.getSectionByUniqueName(getPublicationId(pConfiguration),
            pConfiguration.getDefaultSectionName());
      } catch (NoSuchObjectException e) {
        mLogger.debug(e.getMessage(), e);
      }
      try {
        s = ol.getSection(getPublicationId(pConfiguration),
            pConfiguration.getDefaultSectionName());
      } catch (NoSuchObjectException e) {
        mLogger.debug(e.getMessage(), e);
      }
      if (s != null) {
        // The unique-name lookup result is always replaced by the plain getSection lookup; if that
        // second lookup throws, s keeps the unique-name result, and if both fail the id stays
        // unset.
        pConfiguration.setDefaultSectionId(s.getId());
      }
    }
    return pConfiguration.getDefaultSectionId();
  }

  public int getDefaultUserId(XMLImportConfiguration pConfiguration) {
    // As with the section, the user is looked up only when no id is set and a name is given; a
    // failed lookup leaves the negative id.
    if (pConfiguration.getDefaultUserId() < 0
        && pConfiguration.getDefaultUserName() != null) {
      ObjectLoader ol = getAPI().getObjectLoader();
      Person user = null;

      try {
        user = ol.getUser(pConfiguration.getDefaultUserName(),
            getPublicationId(pConfiguration));
      } catch (NoSuchObjectException e) {
        mLogger.debug(e.getMessage(), e);
      }
      if (user != null) {
        pConfiguration.setDefaultUserId(user.getId());
      }
    }

    return pConfiguration.getDefaultUserId();
  }

  /**
   * Performs the actual import.
   *
   * @param pSource  stream delivering the actual XML file.
   * @param pSystemId The system Id of the input source, usually a filename.
   * @param pConfig the import configuration.
   * @throws IOException if reading the document fails.
   * @throws SAXException if parsing the document fails.
   */
  public void importData(InputStream pSource, URI pSystemId,
      XMLImportConfiguration pConfig) throws SAXException, IOException {
    Validate.notNull(pSource, "InputSource may not be null");
    Validate.notNull(pSystemId, "SystemId may not be null");

    String systemId = pSystemId.toString();

    ImportMessageHandler messageHandler = null;
    InputStream input = null;

    try {
      // No content writer of an earlier import is left to manage or clean up this one's files.
      mContentWriterFilter = null;
      final Map<Object, Object> parameters = new HashMap<Object, Object>();
      // The event source marks events raised during the import; it is reset to null in finally so
      // the thread does not keep the marker.
      EventManager.eventSource.set("import");

      mImportFeedback.started();

      parameters.put("systemId", systemId);

      ImportReporter importReporter = pConfig.getImportReporter();
      if (importReporter != null && importReporter.isEnabled()) {
        for (Result possibleResult : Result.values()) {
          final ReportConfiguration reportConfiguration = importReporter.getReportConfiguration(possibleResult);
          if (reportConfiguration != null) {
            // Report configurations reach the SAX filters through the shared parameters map under
            // keys like "report.WARNING".
            parameters.put("report." + possibleResult.name(), reportConfiguration);
          }
        }
      }

      ImportContext context = new ImportContext(systemId, ImportContext.GLOBAL, null);
      messageHandler = new ImportMessageHandler(context, null);

      // Register the message handler with the global feedback object:
      mImportFeedback.addHandler(messageHandler);

      SAXConfiguration saxConfiguration = new SAXConfiguration(systemId,
          messageHandler);
      mContentHandler = new RootImportHandler(getImportHandlers(), pConfig,
          saxConfiguration, mImportFeedback);

      String extension = FilenameUtils.getExtension(systemId);

      // Both stream prefilters and SAX filters are picked by the file extension, falling back to
      // the "default" list when none is configured for it.
      input = applyPrefilters(extension, pSource, pConfig);

      ContentHandler next = applySAXFilters(extension, parameters,
          mContentHandler, pConfig);

      // The content writer is wrapped around the other SAX filters, so it receives events before
      // any of them.
      if (!StringUtils.isBlank(pConfig.getContentDirectory())) {
        mContentWriterFilter = new ContentWriterFilter(pConfig);
        next = mContentWriterFilter.filter(next, parameters);
        if (mLogger.isDebugEnabled()) {
          mLogger.debug(String.format("Applying SAXFilter: %s for filetype %s",
              "ContentWriterFilter", extension));
        }
      }
      if (mLogger.isInfoEnabled()) {
        mLogger.info("Starting to parse: ");
        mLogger.info("Content:           " + pSource);
        mLogger.info("Next:              " + next);
      }

      InputSource source = new InputSource(systemId);
      // The system id is kept on the source so relative references and parse errors resolve
      // against the original file.
      source.setByteStream(input);

      SAXReaderPool.getInstance().parseSAX(source, next, messageHandler);
    } finally {
      IOUtils.closeQuietly(input);

      // Cleanup runs whether or not parsing succeeded; the feedback's finished() and clearing the
      // event source come last so the per-file handler and content writer report first.
      if (mContentHandler != null) {
        mContentHandler.cleanup();
      }
      if (messageHandler != null) {
        messageHandler.finished();
      }
      if (mContentWriterFilter != null) {
        // Content files are managed before cleanup so the filter can still use the messages
        // gathered during this import.
        mContentWriterFilter.manageContentFiles(mImportFeedback);
        mContentWriterFilter.cleanup();
      }
      this.mImportFeedback.finished();
      EventManager.eventSource.set(null);
    }
  }

  private InputStream applyPrefilters(String pExtension, InputStream pSource,
      XMLImportConfiguration pConfig) {
    List<StreamFilter> preFilters = pConfig.getPreFiltersAsList(pExtension);
    // A null list for the extension means "use the default list"; an empty list means no
    // filtering.
    if (preFilters == null) {
      preFilters = pConfig
          .getPreFiltersAsList("default");
    }

    InputStream stream = pSource;
    if (stream == null) {
      throw new NullPointerException("Input is null");
    }
    for (StreamFilter preFilter : preFilters) {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(String.format("Applying PreFilter: %s for filetype %s",
            preFilter, pExtension));
      }
      stream = preFilter.filter(stream);
      if (stream == null) {
        throw new NullPointerException("PreFilter returned null: " + preFilter);
      }
    }
    return stream;
  }

  private ContentHandler applySAXFilters(String pExtension,
      Map<Object, Object> pParameters, ImportHandler pImportHandler,
      XMLImportConfiguration pConfig) {
    List<SAXFilter> saxFilters = pConfig.getSAXFiltersAsList(pExtension);
    if (saxFilters == null) {
      saxFilters = pConfig
          .getSAXFiltersAsList("default");
    }
    ContentHandler next = pImportHandler;
    // Filters are wrapped from last to first so the first filter in the list is outermost and sees
    // SAX events before the others; the import handler always sits innermost.
    for (int i = saxFilters.size() - 1; i >= 0; i--) {
      SAXFilter saxFilter = saxFilters.get(i);
      if (mLogger.isDebugEnabled()) {
        mLogger.debug(String.format("Applying SAXFilter: %s for filetype %s",
            saxFilter, pExtension));
      }
      next = saxFilter.filter(next, pParameters);
      if (next == null) {
        throw new NullPointerException("SAXFilter returned null: " + saxFilter);
      }
    }
    return next;
  }

  private InputStream createDocumentFromLocalFile(File pFile)
      throws IOException {
    Validate.notNull(pFile, "Cannot create InputSource (file == null).");

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Creating an input stream from file '" + pFile + "'");
    }

    return FileUtils.openInputStream(pFile);
  }

  public void importData(File pFile, XMLImportConfiguration pConfig) {
    String errorMessage = null;
    Result result = Result.SUCCESS;

    // The reporter is given the feedback before the import so it can read messages when sending
    // the report.
    if (pConfig.getImportReporter() != null && pConfig.getImportReporter().isEnabled()) {
      pConfig.getImportReporter().setFeedback(mImportFeedback);
      if (!pConfig.getImportReporter().isConfigurationSane()) {
        mLogger.error("E-mail Reports will be disabled for this import.");
      }
    }

    InputStream inputStream = null;

    try {
      inputStream = createDocumentFromLocalFile(pFile);

      importData(inputStream, pFile.toURI(), pConfig);

      ImportMessage.Type messageType =
          mImportFeedback.getMostSignificantMessageType();

      // The worst message decides the result: FATAL or ERROR gives FAILURE, WARNING gives WARNING,
      // anything else gives SUCCESS.
      switch (messageType) {
        case FATAL:
        case ERROR:
          result = Result.FAILURE;
          break;

        case WARNING:
          result = Result.WARNING;
          break;

        default:
          result = Result.SUCCESS;
          break;
      }

      StringBuilder builder = new StringBuilder();

      // All messages are joined with ", " into one string that is passed to the reporter.
      for (ImportMessage message : mImportFeedback.getMessages()) {
        if (builder.length() > 0) {
          builder.append(", ");
        }
        builder.append(message.getFormattedMessage());
      }
      errorMessage = builder.toString();
    } catch (FileNotFoundException ioe) {
      // they moved the file before we had a chance to read it?
      if (mLogger.isInfoEnabled()) {
        mLogger.info(pFile + ": " + ioe);
      }
      errorMessage = "File Not Found: " + ioe.getMessage();
      result = Result.FAILURE;
    } catch (SAXParseException spe) {
      result = Result.FAILURE;
      mLogger.error(pFile + ": " + spe.toString(), spe);

      if (spe.getException() != null) {
        mLogger.error(spe.getException().getMessage(), spe.getException());

      }
      errorMessage = spe.getMessage();
    } catch (Exception | Error e) {
      // An Error (e.g. a stream filter's InstantiationError) fails the file like an exception.
      result = Result.FAILURE;
      mLogger.warn(pFile + ": " + e.toString(), e);
      errorMessage = "Unhandled error";
      if (e.getMessage() != null) {
        errorMessage = errorMessage + " (" + e.getMessage() + ")";

      } else {
        errorMessage = errorMessage + " (" + e.toString() + ")";

      }
    } finally {
      IOUtils.closeQuietly(inputStream);

      // Log the outcome of the import:
      if (result == Result.FAILURE) {
        mLogger.debug(
            String.format("Import failed due to %s ", errorMessage));
      } else if (result == Result.WARNING) {
        mLogger.debug(
            String.format("Import succeeded with warings %s ", errorMessage));
      }

      // Runs in finally so the file is moved to the error or archive directory even when the
      // import threw; the reporter then gets the moved location.
      File destFile = moveImportedFile(pConfig, mImportFeedback, result, pFile);

      if (pConfig.getImportReporter() != null && pConfig.getImportReporter().isEnabled()) {
        mLogger.info("Import service is going to send email");
        pConfig.getImportReporter().sendReport(result, errorMessage, destFile);
      }
    }
  }

  private File moveImportedFile(XMLImportConfiguration pConfig,
      ImportMessageHandlerFeedback pImportFeedback, Result pResult, File pFile) {
    File directory = null;
    // Failed imports go to the error directory; both SUCCESS and WARNING go to the archive
    // directory.
    if (pResult == Result.FAILURE) {
      directory = pConfig.getErrorDirectoryAsFile();
    } else {
      directory = pConfig.getArchiveDirectoryAsFile();
    }

    String fileName = addTimestampToFilename(pFile.getName());
    File file = new File(directory, fileName);

    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Moving file " + pFile.getAbsolutePath() + " to " + file.getAbsolutePath());
    }

    try {
      FileUtils.moveFile(pFile, file);
    } catch (IOException e) {
      mLogger.warn("Unable to move file," + pFile.getAbsolutePath() + " to " + file.getAbsolutePath(), e);
      // The file stays where it was, and that is the location reported.
      file = pFile;
    }

    List<ImportMessageHandler> handlers = pImportFeedback.getHandlers();
    for (ImportMessageHandler handler : handlers) {
      URI binaryURI = handler.getBinaryURI();
      if (binaryURI != null) {
        // Only local binaries (no scheme or a file scheme) are moved along with the imported file.
        if (binaryURI.getScheme() == null || "file".equals(binaryURI.getScheme())) {
          moveFileToDirectory(directory, binaryURI);
        }
      }
    }
    return file;
  }

  /**
   * This is a helper method for {@link #moveImportedFile(XMLImportConfiguration, ImportMessageHandlerFeedback,
   * XMLImporter.Result, File) moveImportedFile}. It will try 10 times to move the file, and if the file exist it will be
   * given an unique name. If it fails or the file does not exist, the method will return nothing.
   */
  private void moveFileToDirectory(File pDirectory, URI pBinaryURI) {
    File binaryFile;
    try {
      binaryFile = new File(pBinaryURI);
    } catch (IllegalArgumentException e) {
      // A file URI with a host names no local file; the other binaries are still moved.
      mLogger.warn("Unable to move " + pBinaryURI + ", it names no local file", e);
      return;
    }
    if (binaryFile.exists()) {
      int numberOfRetries = 1;
      File destination = new File(pDirectory, binaryFile.getName());
      // A destination name clash renames to name_1.ext, name_2.ext and so on; any other
      // IOException retries the same destination. The loop stops after at most 10 attempts.
      while (true) {
        try {
          FileUtils.moveFile(binaryFile, destination);
          break;
        } catch (FileExistsException e) {

          StringBuilder builder = new StringBuilder(
              Files.getNameWithoutExtension(binaryFile.getName()));
          builder.append("_").append(numberOfRetries);

          String extension = Files.getFileExtension(binaryFile.getName());
          if (StringUtils.isNotBlank(extension)) {
            builder.append(".").append(extension);
          }
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("File " + destination
                + " already exist. Will try to rename the file to " + builder
                + " instead");
          }
          destination = new File(pDirectory, builder.toString());
        } catch (IOException e) {
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("Unable to move binary file, " + binaryFile + ", to "
                + pDirectory);
          }
        }
        numberOfRetries++;

        if (numberOfRetries > 10) {
          break;
        }
      }
      // A file still present after the loop means every attempt failed; numberOfRetries then reads
      // 11.
      if (binaryFile.exists()) {
        mLogger.error("Tried " + numberOfRetries + " times, but " + binaryFile
            + " could not be moved to " + pDirectory
            + ". The file need to be moved manually.");
      }
    } else {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("Unable to find binary file, " + binaryFile + ", to move to " + pDirectory);
      }
    }
  }


  /**
   * Helper method for {@link XMLImporter#moveImportedFile(XMLImportConfiguration, com.drasatia.syndication.xml.ImportMessageHandlerFeedback, Result, File) moveImportedFile}.
   * It inserts a timestamp in the form yyyy-MM-dd-HH-mm-ss.SSS before the last extension of the file name. A filename
   * like "metadata.xml" would be converted to "metadata-2009-06-01-17-04-05.345.xml"; a name without extension just
   * gets the timestamp appended.
   *
   * @param pFileName the original file name
   * @return the file name with a timestamp
   */
  String addTimestampToFilename(String pFileName) {

    int extIndex = pFileName.lastIndexOf(".");
    String dest = pFileName;

    // A leading dot such as ".hidden" gives index 0 and is treated as having no extension, so the
    // timestamp is appended at the end.
    if (extIndex > 0) {
      dest = pFileName.substring(0, extIndex) + "-"
          + mArchivedFilesDateFormat.format(new Date(System.currentTimeMillis()))
          + pFileName.substring(extIndex);
    } else {
      dest = pFileName + "-"
          + mArchivedFilesDateFormat.format(new Date(System.currentTimeMillis()));
    }
    return dest;
  }

  static class ImportHandlerRegistry extends ServiceRegistry
      implements Iterable<ImportHandlerSpi> {
    public ImportHandlerRegistry() {
      // Only ImportHandlerSpi providers found on the application classpath are registered.
      super(Collections.singletonList(ImportHandlerSpi.class).iterator());
      registerApplicationClasspathSPIs();
    }

    public Iterator<ImportHandlerSpi> iterator() {
      return providers(ImportHandlerSpi.class);
    }

  }

  Iterable<ImportHandlerSpi> getImportHandlers() {
    // A new registry is built on every call, so providers are rescanned for each import.
    return new ImportHandlerRegistry();
  }

}
