package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.XMLImportConfiguration;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Section;
import neo.xredsys.content.SectionUniqueMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.Attributes;

/**
 * A reference to a unique section. This import handler exists to isolate the
 * logic that says "lookup a unique section", since that functionality is shared
 * by various elements / import handlers.
 * 
 */
public class UniqueSectionReference {
	private static final String DBID = "dbid";
	private static final String SOURCE = "source";
	private static final String SOURCEID = "sourceid";
	private static final String ID_REF = "id-ref";
	private static final String UNIQUE_NAME = "unique-name";
	private static final String PUBLICATION_NAME = "publication-name";

	private final Section mSection;

	/**
	 * Create a unique reference to a section. Will throw NoSuchObjectException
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
	public UniqueSectionReference(ImportHandler pImportHandler, ObjectLoader pObjectLoader,
			XMLImportConfiguration pImportConfiguration, Attributes pAttributes)
					throws PersistentStoreException, NoSuchObjectException {
		this(pImportHandler, pObjectLoader, pImportConfiguration, pAttributes.getValue(DBID),
				pAttributes.getValue(SOURCE), pAttributes.getValue(SOURCEID), pAttributes.getValue(ID_REF),
				pAttributes.getValue(UNIQUE_NAME), null, pAttributes.getValue(PUBLICATION_NAME), true);
	}

	/**
	 * Create a unique reference to a section. Will throw NoSuchObjectException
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
	public UniqueSectionReference(ImportHandler pImportHandler, ObjectLoader pObjectLoader,
			XMLImportConfiguration pImportConfiguration, final String pDbid, final String pSource,
			final String pSourceId, final String pIdRef, final String pUniqueName, final String pName,
			final String pPublicationName, final boolean pFallbackMode) throws PersistentStoreException, NoSuchObjectException {
		int publicationID;
		// A blank publication name falls back to the configured publication; a non-blank unknown
		// name propagates NoSuchObjectException.
		if (!StringUtils.isBlank(pPublicationName)) {
			publicationID = IOAPI.getAPI().getObjectLoader().getPublication(pPublicationName).getId();
		} else {
			publicationID = pImportConfiguration.getPublicationId();
		}
		mSection = lookupSection(pObjectLoader, pImportConfiguration, pDbid, pSource, pSourceId, pIdRef, pUniqueName, pName,
				pFallbackMode, publicationID);
	}

	/**
	 * Identifiers are tried in order dbid, source/sourceid, unique-name, id-ref, name, and the
	 * first hit wins. With fallback mode off, the first failed lookup throws at once; with it on,
	 * the next kind is tried.
	 */
	private Section lookupSection(ObjectLoader pObjectLoader, XMLImportConfiguration pImportConfiguration,
			final String pDbid, final String pSource, final String pSourceId, final String pIdRef, final String pUniqueName,
			final String pName, final boolean pFallbackMode, int pPublicationID) {
		// 1. try resolve by dbid
		boolean weHaveDoneLookup = false;
		if (!(StringUtils.isBlank(pDbid))) {
			final int realId = NumberUtils.toInt(pDbid, -1);

			if (realId != -1) {
				try {
					weHaveDoneLookup = true;
					// The dbid lookup is not limited to pPublicationID, unlike source/sourceid and
					// unique-name.
					return pObjectLoader.getSection(realId);
				} catch (final NoSuchObjectException nsoe) {
					if (!pFallbackMode) {
						throw nsoe;
					}
				}
			}
		}

		// 2. try resolve by source/sourceid via ObjectLoader
		if (!(StringUtils.isBlank(pSource)) && !(StringUtils.isBlank(pSourceId))) {
			try {
				weHaveDoneLookup = true;
				return pObjectLoader.getSection(pPublicationID, pSource, pSourceId);
			} catch (final NoSuchObjectException nsoe) {
				if (!pFallbackMode) {
					throw nsoe;
				}
			}
		}

		// 3. try resolve by unique-name
		if (!(StringUtils.isBlank(pUniqueName))) {
			try {
				// The cached unique-name map is consulted first; a non-positive id means no entry,
				// so the loader's own unique-name lookup is used instead.
				int sectionID = getSectionIdFromSectionUniqueMap(pPublicationID, pUniqueName);
				weHaveDoneLookup = true;
				if (sectionID > 0) {
					return pObjectLoader.getSection(sectionID);
				}
				return pObjectLoader.getSectionByUniqueName(pPublicationID, pUniqueName);
			} catch (final NoSuchObjectException nsoe) {
				if (!pFallbackMode) {
					throw nsoe;
				}
			}
		}

		// 4. try resolve by id-ref.
		if (!(StringUtils.isBlank(pIdRef))) {
			final int realId = RootImportHandler.getRealId(pIdRef);

			if (realId != -1) {
				try {
					weHaveDoneLookup = true;
					return pObjectLoader.getSection(realId);
				} catch (final NoSuchObjectException nsoe) {
					if (!pFallbackMode) {
						throw nsoe;
					}
				}
			}
		}

		// 5. try resolve by name
		if (!(StringUtils.isBlank(pName)) && !weHaveDoneLookup) {
			try {
				return pObjectLoader.getSection(pPublicationID, pName);
			} catch (final NoSuchObjectException ex) {
				if (!pFallbackMode) {
					throw ex;
				}
			}
		}

		// Reached when no identifier resolved, including when all were blank.
		throw new NoSuchObjectException(
				String.format("No section defined with dbid=%s, source=%s, sourceid=%s, id-ref=%s, unique-name=%s in publication with id=%s",
						pDbid, pSource, pSourceId, pIdRef, pUniqueName, pPublicationID));
	}

	protected int getSectionIdFromSectionUniqueMap(int pPublicationId, String pUniqueName) {
		SectionUniqueMap map = SectionUniqueMap.getInstance();
		return map.getSectionID(pPublicationId, pUniqueName, true);
	}

	/**
	 * Get the section.
	 * 
	 * @return the section.
	 */
	public Section getSection() {
		return mSection;
	}

}
