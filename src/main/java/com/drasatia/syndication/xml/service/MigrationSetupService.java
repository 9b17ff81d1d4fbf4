package com.drasatia.syndication.xml.service;

import com.drasatia.syndication.xml.ImportReporter;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.XMLImportService;
import com.drasatia.syndication.xml.filter.SAXFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.naming.NameNotFoundException;

import neo.nursery.GlobalBus;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Publication;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Instantiates a import configuration pr publication. The publication name will
 * be tagged by _admin and used as the default user, and the section id of the
 * default section will be used as the defaultSectionId property for the
 * importconfiguration.
 */
public class MigrationSetupService
{
	/** The logger. */
	protected static final Logger LOGGER = Logger.getLogger(MigrationSetupService.class);

	/**
	 * The common startup path under which all created importers will be
	 * available.
	 */
	private static final String MIGRATION_PATH = "/com/drasatia/migration/";

	/** The constant directory name. */
	private static final String ARCHIVE_DIRECTORY = "/archive";

	/** The constant directory name. */
	private static final String ERROR_DIRECTORY = "/error";

	/** The constant directory name. */
	private static final String CONTENT_DIRECTORY = "/content";

	/** The resource with default configuration properties. */
	private static final String XMLIMPORT_CONFIGURATION_RESOURCE = "/META-INF/migration/XMLImportConfiguration.properties";

	/** The name of the file in which to write all import configurations. */
	private static final String MIGRATION_CONFIGS_FILENAME = "migration-import-configurations.jar";

	// import configuration template tags
	/** The import directory tag. */
	private static final String IMPORT_DIRECTORY_TAG = "${importDirectory}";

	/** The archive directory tag. */
	private static final String ARCHIVE_DIRECTORY_TAG = "${archiveDirectory}";

	/** The error directory tag. */
	private static final String ERROR_DIRECTORY_TAG = "${errorDirectory}";

	/** The content directory tag. */
	private static final String CONTENT_DIRECTORY_TAG = "${contentDirectory}";

	/** The publication id tag. */
	private static final String PUBLICATION_ID_TAG = "${publicationId}";

	/** The default user name tag. */
	private static final String DEFAULT_USER_NAME_TAG = "${defaultUserName}";

	/** The default section id tag. */
	private static final String DEFAULT_SECTION_ID_TAG = "${defaultSectionId}";

	/** Filter tag. */
	private static final String FILTER_TAG = "${filters}";

	/** Import reporter tag. */
	private static final String IMPORT_REPORTER_TAG = "${importReporter}";

	/**
	 * The object loader used to find, and optionally create the import
	 * configurations.
	 */
	private ObjectLoader mObjectLoader;

	/**
	 * The root directory under which inbox directories and associated exchange
	 * directories will be created.
	 */
	private File mMigrationDirectory;

	/** A list of filters applied to all created import configurations. */
	private Map<String, SAXFilter> mFilters = new TreeMap<String, SAXFilter>();

	/**
	 * The import reporter set on every created import configuration.
	 */
	private ImportReporter mImportReporter;

	/** The service to use to import documents. */
	private XMLImportService mImportService;

	/**
	 * The content of {@value #XMLIMPORT_CONFIGURATION_RESOURCE} resource.
	 */
	private final String mTemplate;

	/**
	 * List of publications, identified by their IDs for which import
	 * configurations have already been created;
	 */
	private final List<Integer> mCreatedConfigurations = new ArrayList<Integer>();

	/**
	 * Constructor.
	 */
	public MigrationSetupService()
	{
		try (InputStream template = getClass().getResourceAsStream(XMLIMPORT_CONFIGURATION_RESOURCE))
		{
			// Read as ISO-8859-1, the encoding Java properties files use. If the template cannot
			// be read, the service cannot be constructed at all.
			mTemplate = IOUtils.toString(template, "ISO-8859-1");
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Failed to read migration import configuration template.", e);
		}
	}

	/**
	 * Called when the service starts. Create and configures
	 * {@link XMLImportConfiguration}s for all publications.
	 */
	public synchronized void doStartService()
	{
		// Without a root directory, no import paths can be built, so startup only logs a warning
		// and creates nothing.
		if (mMigrationDirectory == null)
		{
			LOGGER.warn("Migration directory is not set. Will not create import configurations.");
			return;
		}

		Publication[] publications;
		try
		{
			publications = mObjectLoader.getPublications();
			for (Publication publication : publications)
			{
				// Skips publications already handled, so a repeated start never registers a second
				// configuration for the same publication.
				if (mCreatedConfigurations.contains(publication.getId())) continue;

				// Directories are created before the configuration is registered, so the importer
				// never starts against missing folders.
				createDirectoryStructure(publication);
				XMLImportConfiguration configuration = loadOrCreateXmlImportConfigurations(publication);
				// Resolves the default user name into the id the handlers read.
				configuration.doStartService();
				mImportService.addImportConfigurations(configuration);
				// The publication is recorded only after every step has succeeded. If a step
				// throws, the publication stays unrecorded and the next start tries it again.
				mCreatedConfigurations.add(publication.getId());
			}
		}
		catch (PersistentStoreException pse)
		{
			// Only a NameNotFoundException cause is treated as "no publications". Any other store
			// failure is rethrown.
			if (!(pse.getCause() instanceof NameNotFoundException)) throw pse;

			LOGGER
					.warn("Attempting to retrieve publications caused LDAP error - assuming there are no publications defined. (enable debug to see details if this is not the case)");
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieving publicitons threw expection:", pse);
		}
	}

	/**
	 * Create or load {@link XMLImportConfiguration} for the passed publication.
	 * The import directory will be mMigrationDirectory/publicationName, and the
	 * default user name will be publicationName_admin, and the default section
	 * id will be set to the default section id of the publication.
	 * 
	 * If a component with the name /com/drasatia/migration/&lt;publication name
	 * /&gt; of type {@link XMLImportConfiguration} exists in the
	 * component bus, this instance will be used, if not a new instance will be
	 * created
	 * 
	 * @param pPublication
	 *            the publication to load/create import configuration for.
	 * @return the {@link XMLImportConfiguration} for the passed publication.
	 */
	public XMLImportConfiguration loadOrCreateXmlImportConfigurations(Publication pPublication)
	{
		// Normalises separators so the paths match the template output, for example C:\mig becomes
		// C:/mig, giving an import directory of C:/mig/news and an archive directory of
		// C:/mig/news/archive.
		String migrationDirectory = FilenameUtils.separatorsToUnix(getMigrationDirectory());
		String importDirectory = migrationDirectory + "/" + pPublication.getName();
		String archiveDirectory = importDirectory + ARCHIVE_DIRECTORY;
		String errorDirectory = importDirectory + ERROR_DIRECTORY;
		String contentDirectory = importDirectory + CONTENT_DIRECTORY;

		// A component already configured under /com/drasatia/migration/<publication name> takes
		// precedence over a generated one. A null result means no such component exists.
		XMLImportConfiguration importConfiguration = (XMLImportConfiguration) GlobalBus
				.lookupSafe(MIGRATION_PATH + pPublication.getName());
		if (importConfiguration == null)
		{
			importConfiguration = createXMLImportConfiguration(pPublication, importDirectory, archiveDirectory,
					errorDirectory, contentDirectory);
		}

		return importConfiguration;
	}

	/**
	 * Create {@link XMLImportConfiguration} for the passed publication. The
	 * import directory will be mMigrationDirectory/publicationName, and the
	 * default user name will be publicationName_admin.
	 * 
	 * @param pPublication
	 *            the publication to create import configuration for.
	 * @return the {@link XMLImportConfiguration} for the passed publication.
	 */
	private XMLImportConfiguration createXMLImportConfiguration(Publication pPublication, String pImportDirectory,
			String pArchiveDirectory, String pErrorDirectory, String pContentDirectory)
	{
		XMLImportConfiguration importConfiguration = new XMLImportConfiguration();
		importConfiguration.setPublicationId(pPublication.getId());
		// The default user is the publication name followed by "_admin", for example news_admin.
		importConfiguration.setDefaultUserName(pPublication.getName() + "_admin");
		importConfiguration.setImportDirectory(pImportDirectory);
		importConfiguration.setArchiveDirectory(pArchiveDirectory);
		importConfiguration.setErrorDirectory(pErrorDirectory);
		importConfiguration.setContentDirectory(pContentDirectory);
		importConfiguration.setFileNames("*.xml");
		importConfiguration.setDefaultSectionId(pPublication.getDefaultSection().getId());
		importConfiguration.setImportReporter(mImportReporter);
		importConfiguration.setIgnoreUndefinedFields(true);
		// Filters are passed in TreeMap key order, that is the order of the index keys given to
		// addFilter.
		if (!mFilters.isEmpty())
		{
			importConfiguration.setSAXFilters("xml", mFilters.values().toArray(new SAXFilter[0]));
		}

		return importConfiguration;
	}

	/**
	 * Write the import configurations for all publications in the system to
	 * the {@value #MIGRATION_CONFIGS_FILENAME} file in the migration directory.
	 * 
	 * @throws IOException
	 *             if creating/writing the target file failed.
	 */
	public void writeImportConfigurationsToDisk() throws IOException
	{
		Publication[] publications = mObjectLoader.getPublications();

		// The jar is written into the migration directory itself, replacing any previous file with
		// that name.
		File outputZipFile = new File(getMigrationDirectory(), MIGRATION_CONFIGS_FILENAME);
		JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(outputZipFile));
		for (Publication publication : publications)
		{
			ByteArrayOutputStream tempStream;
			try
			{
				tempStream = new ByteArrayOutputStream();
				createImportConfigurationPropertiesFiles(publication, tempStream);
				// A publication that produced no bytes gets no jar entry.
				if (tempStream.toByteArray().length <= 0) continue;

				// The leading slash is dropped because zip entry names are relative, for example
				// com/drasatia/migration/news.properties.
				jarStream.putNextEntry(new ZipEntry(MIGRATION_PATH.substring(1) + publication.getName()
						+ ".properties"));
				jarStream.write(tempStream.toByteArray());
				jarStream.closeEntry();
			}
			catch (IOException ex)
			{
				LOGGER.error(String.format("Unable to export migration import configuration for %s publication",
						publication.getName()), ex);
			}
		}
		// Writes the zip central directory. Without it, the jar cannot be read.
		jarStream.finish();
		IOUtils.closeQuietly(jarStream);
	}

	/**
	 * Create file with import configuration for the passed publication in the
	 * passed output stream. The import directory will be
	 * mMigrationDirectory/publicationName, and the default user name will be
	 * publicationName_admin.
	 * 
	 * @param pPublication
	 *            the publication to create import configuration for.
	 * @param pOutputStream
	 *            the stream to write the import configuration to.
	 */
	private void createImportConfigurationPropertiesFiles(Publication pPublication, OutputStream pOutputStream)
			throws IOException
	{
		String migrationDirectory = FilenameUtils.separatorsToUnix(getMigrationDirectory());
		String importDirectory = migrationDirectory + "/" + pPublication.getName();
		String archiveDirectory = importDirectory + ARCHIVE_DIRECTORY;
		String errorDirectory = importDirectory + ERROR_DIRECTORY;
		String contentDirectory = importDirectory + CONTENT_DIRECTORY;
		// Written as ISO-8859-1, as the template was read and as properties files are loaded.
		IOUtils.write(getConfigurationTemplate(pPublication, importDirectory, archiveDirectory, errorDirectory,
				contentDirectory).getBytes("ISO-8859-1"), pOutputStream);
	}

	/**
	 * Create import configuration properties for the passed publication.
	 * 
	 * @param pPublication
	 *            the publication to get import configuration properties for.
	 * @return the import configuration properties.
	 */
	private String getConfigurationTemplate(Publication pPublication, String pImportDirectory,
			String pArchiveDirectory, String pErrorDirectory, String pContentDirectory)
	{
		String modifiedTemplate;
		// String.replace substitutes every literal occurrence of a tag. Tags missing from the
		// template are simply left out.
		modifiedTemplate = mTemplate.replace(PUBLICATION_ID_TAG, String.valueOf(pPublication.getId()));
		modifiedTemplate = modifiedTemplate.replace(DEFAULT_USER_NAME_TAG, pPublication.getName() + "_admin");
		modifiedTemplate = modifiedTemplate.replace(DEFAULT_SECTION_ID_TAG, String.valueOf(pPublication
				.getDefaultSection().getId()));
		modifiedTemplate = modifiedTemplate.replace(IMPORT_DIRECTORY_TAG, pImportDirectory);
		modifiedTemplate = modifiedTemplate.replace(ARCHIVE_DIRECTORY_TAG, pArchiveDirectory);
		modifiedTemplate = modifiedTemplate.replace(ERROR_DIRECTORY_TAG, pErrorDirectory);
		modifiedTemplate = modifiedTemplate.replace(CONTENT_DIRECTORY_TAG, pContentDirectory);
		modifiedTemplate = modifiedTemplate.replace(FILTER_TAG, getFilterNames());
		modifiedTemplate = modifiedTemplate.replace(IMPORT_REPORTER_TAG, getImportReporterName());

		return modifiedTemplate;
	}

	/**
	 * Get the name under which the filters can be looked up in the
	 * {@link GlobalBus} for use in a comma separated string.
	 * 
	 * @return the filter names.
	 */
	private String getFilterNames()
	{
		// Builds a comma-separated list of bus names in filter key order, for example
		// "/a/F1,/a/F2". The result is empty when there are no filters.
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, SAXFilter> entry : mFilters.entrySet())
		{
			builder.append(GlobalBus.getComponentNameFor(entry.getValue()));
			builder.append(",");
		}
		// drop the trailing separator, if any
		if (builder.length() > 0)
		{
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * Get the name under which the import reporter can be looked up in the
	 * {@link GlobalBus}.
	 * 
	 * @return the name of the import reporter.
	 */
	private String getImportReporterName()
	{
		return GlobalBus.getComponentNameFor(getImportReporter());
	}

	/**
	 * Create the required directories for an import of the passed publication.
	 * 
	 * @param pPublication
	 *            the publication to create import directories for.
	 * @throws RuntimeException
	 *             if any of the directories could not be created.
	 */
	private void createDirectoryStructure(Publication pPublication)
	{
		// Creates the layout <root>/<publication>/{archive,error,content}, plus success, error and
		// warning folders under content.
		File publicationDirectory = createDirectory(getMigrationDirectory() + "/" + pPublication.getName());
		createDirectory(publicationDirectory.getAbsolutePath() + ARCHIVE_DIRECTORY);
		createDirectory(publicationDirectory.getAbsolutePath() + ERROR_DIRECTORY);
		createDirectory(publicationDirectory.getAbsolutePath() + CONTENT_DIRECTORY);

		createDirectory(publicationDirectory.getAbsolutePath() + CONTENT_DIRECTORY + "/" + "success");
		createDirectory(publicationDirectory.getAbsolutePath() + CONTENT_DIRECTORY + "/" + "error");
		createDirectory(publicationDirectory.getAbsolutePath() + CONTENT_DIRECTORY + "/" + "warning");
	}

	/**
	 * Create the passed directory.
	 * 
	 * @param pDirectoryPath
	 *            the absolute path of the directory to create. This path
	 *            <b>should be</b> as created by calling
	 *            {@link File#getAbsolutePath()}
	 * @return a <code>File</code> object representing the created directory.
	 * @throws RuntimeException
	 *             if the passed directory could not be created.
	 */
	private File createDirectory(String pDirectoryPath)
	{
		File directory = new File(pDirectoryPath);
		// An existing directory is accepted as it is. Otherwise mkdirs must succeed, or an
		// IllegalArgumentException is thrown.
		Validate.isTrue(directory.exists() || directory.mkdirs(), pDirectoryPath + " directory couldn't be created");

		return directory;
	}

	public synchronized void doStopService()
	{
	}

	/** @return the object loader. */
	public ObjectLoader getObjectLoader()
	{
		return mObjectLoader;
	}

	/**
	 * Set the object loader to use to ensure an import configuration exists.
	 * 
	 * @param pObjectLoader
	 *            the object loader to set.
	 */
	public void setObjectLoader(ObjectLoader pObjectLoader)
	{
		mObjectLoader = pObjectLoader;
	}

	/** @return the migrationDirectory. */
	public String getMigrationDirectory()
	{
		// Returns null until setMigrationDirectory has been called. Callers that build paths
		// depend on it having been set.
		if (mMigrationDirectory != null) return mMigrationDirectory.getAbsolutePath();

		return null;
	}

	/**
	 * Sets the root migrationDirectory. Every inbox will have an associated
	 * exchange directory under this directory.
	 * 
	 * @param pMigrationDirectory
	 *            The migrationDirectory value to set.
	 */
	public void setMigrationDirectory(String pMigrationDirectory)
	{
		Validate.notNull(pMigrationDirectory, "Migration directory may not be null");
		File directory = new File(pMigrationDirectory);
		// An existing path that is a plain file is rejected. A missing path is created below.
		Validate
				.isTrue(!directory.exists() || directory.isDirectory(), "migrationDirectory has to be a directory");
		if (!directory.exists())
		{
			boolean created = directory.mkdirs();
			if (!created) throw new IllegalArgumentException("Unable to create migrationDirectory");
		}

		mMigrationDirectory = directory;
	}

	/** @return the importService. */
	public XMLImportService getImportService()
	{
		return mImportService;
	}

	/**
	 * Set the service to use to import documents.
	 * 
	 * @param pImportService
	 *            the importService to set.
	 */
	public void setImportService(XMLImportService pImportService)
	{
		mImportService = pImportService;
	}

	/** @return the importReporter. */
	public ImportReporter getImportReporter()
	{
		return mImportReporter;
	}

	/**
	 * Set the import reporter to use when using
	 * {@link #writeImportConfigurationsToDisk()}.
	 * 
	 * @param pImportReporter
	 *            the importReporter to set.
	 */
	public void setImportReporter(ImportReporter pImportReporter)
	{
		mImportReporter = pImportReporter;
	}

	/**
	 * Set the SAX filter to use when using
	 * {@link #writeImportConfigurationsToDisk()}.
	 * 
	 * @param pIndex
	 *            a index key for the filter (to give a consistent export order
	 *            in {@link #writeImportConfigurationsToDisk()})
	 * @param pFilter
	 *            the filter to add.
	 */
	public void addFilter(String pIndex, SAXFilter pFilter)
	{
		// Adding a filter under an existing index replaces the earlier filter.
		mFilters.put(pIndex, pFilter);
	}
}
