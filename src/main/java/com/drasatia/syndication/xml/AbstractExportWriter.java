/*
 * Builds an XML export of one repository object and writes it to a stream that a subclass
 * supplies. writeObject asks the exporter factory for an Exporter that turns the object into an
 * element, and puts it under a "drasatia" root with version 2.0, optionally after elements for
 * objects an Article refers to. The configured transformer may then write the document; otherwise
 * it is serialized as UTF-8. Media files linked from articles are copied from storage into a
 * per-article directory when the export URI is a file URI. startService checks that the
 * collaborators are set before the startWriter hook runs, and stopService calls stopWriter.
 */
package com.drasatia.syndication.xml;

import com.drasatia.domain.ContentSummary;
import com.drasatia.storage.Storage;
import com.drasatia.syndication.xml.exporters.Exporter;
import com.drasatia.syndication.xml.exporters.ExporterFactory;
import com.drasatia.syndication.xml.exporters.IOObjectExporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.Article;
import neo.xredsys.api.ExternalId;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.TypeManager;
import neo.xredsys.api.transformer.TransformerFactory;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.Link;
import neo.xredsys.content.type.TypeImpl;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * Subclasses supply getOutputStream and may override the startWriter, stopWriter and postExport
 * hooks; startService and stopService are final.
 */
public abstract class AbstractExportWriter extends AbstractNurseryService implements ExportWriter {
    private ObjectLoader mObjectLoader;
    private Storage mStorage;
    /**
     * Stays null until first read, when getTransformerFactory fills it with the library default.
     */
    private TransformerFactory mTransformerFactory = null;
    private TypeManager mTypeManager;
    private ExporterFactory mExporterFactory;

    /**
     * Nothing is opened or written when no exporter handles the object, since build then returns
     * null.
     */
    public void writeObject(IOObject pObject, ExportConfiguration pConfiguration) {
        Element node = build(pObject, pConfiguration);

        if (node != null) {
            OutputStream writerOutput = null;

            try {
                writerOutput = getOutputStream(pObject,
                                               pConfiguration.getExportURI());

                Document document = createDocument();

                // Related objects are appended first, so the root holds them in front of the
                // exported object itself; this call can also copy media files before the document
                // is written.
                exportRelatedEntities(pConfiguration, pObject, document);
                document.getRootElement().appendChild(node);

                boolean wasTransformed = false;

                ExportTransformer transformer = pConfiguration.getTransformer();

                if (transformer != null) {
                    wasTransformed = transformer.transform(pConfiguration,
                                                           pObject, document,
                                                           writerOutput);
                }

                // A transformer that returns false, or none at all, falls back to plain UTF-8
                // serialization of the same document.
                if (!wasTransformed) {
                    getSerializer(writerOutput, "UTF-8").write(document);
                }

                // postExport runs only after the document is written, and before the stream is
                // closed in finally.
                postExport();
            } catch (IOException ioe) {
                mLogger.warn("Error while getting outputstream: " + ioe);
                // An IOException from opening the stream, copying media or writing is logged and
                // rethrown as ExportException carrying the object id.
                throw new ExportException(ioe.getMessage(), pObject.getId());
            } finally {
                IOUtils.closeQuietly(writerOutput);
            }
        }
    }

    /**
     * Any exception from exporter lookup or building is logged and turned into null, so a failing
     * related object is left out instead of aborting the whole document.
     */
    protected Element build(IOObject pObject, ExportConfiguration pConfiguration) {
        try {
            Exporter<IOObject, IOObject, ExportConfiguration, Element> exporter = getExporterFactory().getExporterFor(
                    pObject, pConfiguration);

            if (exporter == null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("No exporter found for object '" + pObject +
                                  "' and configuration '" + pConfiguration +
                                  "'");
                }

                return null;
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Exporting object using exporter '" + exporter +
                              "'");
            }

            return exporter.build(pObject, pConfiguration);
        } catch (Exception pException) {
            mLogger.error("Could not export '" + pObject + "'", pException);

            return null;
        }
    }

    private Document createDocument() {
        Element element = IOObjectExporter.createElement("drasatia");

        element.addAttribute(new Attribute("version", "2.0"));

        return new Document(element);
    }

    /**
     * Does nothing unless referred objects are requested and the object is an Article. It first
     * appends each object on the right side of the referred-entity relations, then each internal
     * article behind the content summaries, skipping external links and summary targets already
     * built.
     */
    private void exportRelatedEntities(ExportConfiguration pConfiguration,
                                       IOObject pObject, Document pDocument)
            throws IOException {

        if (!pConfiguration.isIncludeReferredObjects() ||
            !(pObject instanceof Article)) {
            // do nothing if we aren't supposed to export references, or if the
            // object isn't an Article.
            return;
        }

        Article article = (Article) pObject;
        IORelation[] entities = article.getReferredEntities();

        if (entities != null) {
            for (IORelation relation : entities) {
                IOObject object = mObjectLoader.getObject(relation.getRight());

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Exporting related object with id=" +
                                  object.getId());
                }

                Element child = build(object, pConfiguration);

                if (child != null) {
                    pDocument.getRootElement().appendChild(child);
                }
            }
        }

        // Tracks ids only within the summary loop, so an article linked by several summaries is
        // built once.
        Set<Integer> alreadyExported = new HashSet<Integer>();

        for (Collection<ContentSummary> summaries : article.getContentSummaries()
                .values()) {

            for (ContentSummary summary : summaries) {
                URI summaryRelativeURI = summary.getContentLink().getHref();

                if (ExternalId.isValidExternalLink(summaryRelativeURI)) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("'" + summaryRelativeURI +
                              "' points to an external resource and won't be exported");
                    }

                    continue;
                }

                IOHashKey key = IOHashKey.valueOf(summaryRelativeURI);

                try {
                	// The loaded object is cast to Article because exportBinary needs its article
                	// type.
                	Article related = (Article) mObjectLoader.getObject(key);
                	
                    if (!alreadyExported.contains(related.getId())) {
                        Element node = build(related, pConfiguration);
                        
                        if (node != null) {
                            pDocument.getRootElement().appendChild(node);
                            // Media of a related article are copied only when its element was
                            // built and referred files are requested.
                            if (pConfiguration.isIncludeReferredFiles())
                            	exportBinary(pConfiguration, related);
                        }
                        
                        alreadyExported.add(related.getId());
                    }
                } catch (NoSuchObjectException pNoSuchObjectException) {
                	// A dangling summary link is logged and skipped; the remaining summaries still
                	// export.
                	mLogger.warn("Article with id " + article.getId() + " has a reference to article with id " + key.getObjectId() + ", but the referred article do not exist. The referred article will not be exported");
                }
            }
        }

        // The main article's own media are copied whenever this point is reached, whether or not
        // isIncludeReferredFiles is set.
        exportBinary(pConfiguration, article);
    }

	/**
	 * Skips computing the target path when the article type defines no media link fields.
	 */
	private void exportBinary(ExportConfiguration pConfiguration, Article pArticle)
			throws IOException {
		List<Field> binaryFields = findBinaryFields(pArticle);
        
        if (!binaryFields.isEmpty())
        	copyMediaFiles(pArticle, binaryFields, getExportPath(pArticle, pConfiguration));
	}

    /**
     * A file URI becomes a subdirectory named by the article id, so id 42 under export directory
     * /out gives /out/42. Other schemes use URI resolution, which replaces the last path segment:
     * a base ending in /export/ gives .../export/42, but one ending in /export gives .../42.
     */
    protected URI getExportPath(Article pArticle, ExportConfiguration pConfiguration) 
    		throws IOException {
    	
    	if ("file".equals(pConfiguration.getExportURI().getScheme())) {
			File dir = new File(pConfiguration.getExportURI());
			return new File(dir, String.valueOf(pArticle.getId())).toURI();
    	}
    		
    	return pConfiguration.getExportURI().resolve(String.valueOf(pArticle.getId()));
    }

	/**
	 * Selects link fields of the article type whose relation is "com.drasatia.edit-media", in the
	 * type's field order.
	 */
	protected List<Field> findBinaryFields(Article pObject) {
		List<Field> binaryFields = new ArrayList<Field>();
        for (Field field : pObject.getArticleType().getFields()) {
        	if (field.getType().getType() == TypeImpl.LINK)  {
        		Link link = (Link) field.getType();
        		if ("com.drasatia.edit-media".equals(link.getRelation())) {
        			binaryFields.add(field);
        		}
        	}
        }
		return binaryFields;
	}

    /**
     * Copies only for file URIs; for other schemes no media are written and nothing is logged.
     * Each media field's link href is looked up in storage, and the data is written to a file
     * named by the link title inside the target directory.
     */
    private void copyMediaFiles(Article pObject, List<Field> pBinaryFields, URI pTarget) throws IOException {
    	if ("file".equals(pTarget.getScheme())) {
    		File to = new File(pTarget);
        	if (mLogger.isDebugEnabled())
        		mLogger.debug("Copy file for related object with id=" + pObject.getId() + " to " + to + ".");
        	
        	for (Field field : pBinaryFields) {
        		com.drasatia.domain.Link value = (com.drasatia.domain.Link) pObject.getFieldValue(field.getName());
        		Storage.Resource resource = mStorage.get(value.getHref(), null);
        		OutputStream outputStream = null;
        		
        		try {
        			// A href that storage does not return is skipped without a log entry.
        			if (resource != null) {
        				File target = new File(to, value.getTitle());
        				// A title such as "../x" that would land outside the article directory is
        				// logged and skipped.
        				if (isWithinDirectory(to, target)) {
        					// openOutputStream creates the target directory and any missing
        					// parents before opening the file.
        					outputStream = FileUtils.openOutputStream(target);
        					IOUtils.copy(resource.getData(), outputStream);
        				} else {
        					mLogger.warn("File '" + value.getTitle() + "' for object with id=" + pObject.getId() + " resolves outside " + to + " and will not be copied.");
        				}
        			}
        		} finally {
        			if (resource != null) IOUtils.closeQuietly(resource.getData());
        			IOUtils.closeQuietly(outputStream);
        		}
        	}
    	}
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The separator is appended
     * so that base /out/42 gives prefix /out/42/, which accepts /out/42/a but rejects /out/420/a;
     * the directory itself does not count as within.
     */
    private static boolean isWithinDirectory(File pDirectory, File pFile) throws IOException {
        String base = pDirectory.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return pFile.getCanonicalPath().startsWith(prefix);
    }

    protected abstract OutputStream getOutputStream(IOObject pObject,
                                                    URI pExportURI)
            throws IOException;

    protected void postExport() throws IOException {
    }

    public ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }

    public TypeManager getTypeManager() {
        return mTypeManager;
    }

    public void setObjectLoader(ObjectLoader pObjectLoader) {
        mObjectLoader = pObjectLoader;
    }

    public void setTypeManager(TypeManager pTypeManager) {
        mTypeManager = pTypeManager;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public void setStorage(Storage pStorage) {
        mStorage = pStorage;
    }

    public void setTransformerFactory(TransformerFactory pFactory) {
        mTransformerFactory = pFactory;
    }

    /**
     * Falls back to TransformerFactory.getTransformerFactory() when none was injected, so the null
     * check in startService only fails if that default is null.
     */
    public TransformerFactory getTransformerFactory() {
        if (mTransformerFactory == null) {
            mTransformerFactory = TransformerFactory.getTransformerFactory();
        }

        return mTransformerFactory;
    }

    public ExporterFactory getExporterFactory() {
        return mExporterFactory;
    }

    public void setExporterFactory(ExporterFactory pExporterFactory) {
        mExporterFactory = pExporterFactory;
    }

    /**
     * Any construction failure, such as an unsupported encoding, is logged at debug level only and
     * returns null.
     */
    protected Serializer getSerializer(OutputStream pOutputStream,
                                       String pEncoding) {
        try {
            return new Serializer(pOutputStream, pEncoding);
        } catch (Exception e) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Unable to create serializatrion instance : " +
                              e.getMessage());
            }

            return null;
        }
    }

    /**
     * Validate throws IllegalArgumentException if any of the five collaborators is missing, so
     * startWriter never runs without them.
     */
    protected final void startService()
            throws IllegalStateException, IllegalArgumentException, Exception {
        Validate.notNull(getObjectLoader(), "ObjectLoader may not be null");
        Validate.notNull(getTypeManager(), "TypeManager may not be null");
        Validate.notNull(getStorage(), "Storage may not be null");
        Validate.notNull(getExporterFactory(),
                         "ExportFactory may not be null");
        Validate.notNull(getTransformerFactory(),
                         "TransformerFactory may not be null");

        startWriter();
    }

    protected void startWriter()
            throws IllegalStateException, IllegalArgumentException, Exception {
    }

    protected void stopWriter() throws IllegalStateException, Exception {
    }

    protected final void stopService() throws IllegalStateException, Exception {
        stopWriter();
    }
}
