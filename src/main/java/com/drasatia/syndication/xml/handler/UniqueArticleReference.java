package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.XMLImportConfiguration;

import neo.xredsys.api.Article;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.Attributes;

/**
 * A reference to a unique article. This import handler exists to isolate the
 * logic that says "lookup a unique article", since that functionality is shared
 * by various elements / import handlers.
 * 
 */
class UniqueArticleReference {
	private static final String DBID = "dbid";
	private static final String SOURCE = "source";
	private static final String SOURCEID = "sourceid";
	private static final String ID_REF = "id-ref";

	private Article mArticle;

	private static final String PUBLICATION_NAME = "publication-name";

	/**
	 * Create a unique reference to an article. Will throw NoSuchObjectException
	 * if no such reference can be made.
	 * 
	 * @param pImportHandler
	 *            the raw import handler.
	 * @param pObjectLoader
	 *            object loader interface.
	 * @param pImportConfiguration
	 *            import configuration.
	 * @param pAttributes
	 *            attributes possibly containing "dbid", "id-ref", "source" and
	 *            "sourceid".
	 * @throws neo.xredsys.api.PersistentStoreException
	 * @throws NoSuchObjectException
	 */
	public UniqueArticleReference(ImportHandler pImportHandler, ObjectLoader pObjectLoader,
			XMLImportConfiguration pImportConfiguration, Attributes pAttributes)
					throws PersistentStoreException, NoSuchObjectException {
		this(pImportHandler, pObjectLoader, pImportConfiguration, pAttributes.getValue(DBID),
				pAttributes.getValue(SOURCE), pAttributes.getValue(SOURCEID), pAttributes.getValue(ID_REF),
				pAttributes.getValue(PUBLICATION_NAME));
	}

	/**
	 * Create a unique reference to an article. Will throw NoSuchObjectException
	 * if no such reference can be made.
	 * 
	 * @param pImportHandler
	 *            the raw import handler.
	 * @param pObjectLoader
	 *            object loader interface.
	 * @param pImportConfiguration
	 *            import configuration.
	 * @param pDbid
	 *            dbid.
	 * @param pSource
	 *            source.
	 * @param pSourceId
	 *            sourceid.
	 * @param pIdRef
	 *            idref.
	 */
	public UniqueArticleReference(ImportHandler pImportHandler, ObjectLoader pObjectLoader,
			XMLImportConfiguration pImportConfiguration, final String pDbid, final String pSource,
			final String pSourceId, final String pIdRef, final String pPubName) {
		int pubID;
		// An explicit publication-name takes precedence over the publication configured for the
		// import; an unknown name fails the whole reference.
		if (!StringUtils.isEmpty(pPubName)) {
			try {
				pubID = pObjectLoader.getPublication(pPubName).getId();
			} catch (NoSuchObjectException e) {
				throw new NoSuchObjectException(String.format("No publication found with publication-name=%s", pPubName));
			}
		} else {
			pubID = pImportConfiguration.getPublicationId();
		}
		// 1. try resolve by dbid
		if (!(StringUtils.isBlank(pDbid))) {
			// A dbid that is not a number, such as "abc", becomes -1 and the dbid lookup is
			// skipped.
			int realId = NumberUtils.toInt(pDbid, -1);
			if (realId != -1) {
				try {
					mArticle = pObjectLoader.getArticle(realId, pubID);
				} catch (final NoSuchObjectException nsoe) {
					// NOP
				}
			}
		}

		// 2. try resolve by source/sourceid via ObjectLoader
		if (mArticle == null && !(StringUtils.isBlank(pSource)) && !(StringUtils.isBlank(pSourceId))) {
			try {
				mArticle = pObjectLoader.getArticle(pSource, pSourceId, pubID);
			} catch (final NoSuchObjectException nsoe) {
				// NOP
			}
		}

		// try resolve by id-ref.
		if (mArticle == null && !(StringUtils.isBlank(pIdRef))) {
			// An id-ref is mapped to a database id; -1 means it could not be mapped.
			final int realId = RootImportHandler.getRealId(pIdRef);

			if (realId != -1) {
				try {
					mArticle = pObjectLoader.getArticle(realId, pubID);
				} catch (final NoSuchObjectException nsoe) {
					// NOP
				}
			}
		}

		// Every lookup is scoped to pubID, so an article that exists in another publication is
		// still reported as missing.
		if (mArticle == null) {
			throw new NoSuchObjectException(
					String.format("No article defined with dbid=%s, source=%s, sourceid=%s, id-ref=%s in publication with id=%s", pDbid,
							pSource, pSourceId, pIdRef, pubID));
		}
	}

	/**
	 * Get the article.
	 * 
	 * @return the article.
	 */
	public Article getArticle() {
		return mArticle;
	}
}
