// Stand-in for the content engine's tagging back end that stores tag structures (in memory).
package com.drasatia.classification;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the tag structures by scheme URI. Registered on the bus as
 * "/com/drasatia/classification/database/DatabaseBackend"; the {@link TaggingRegistry} serves the
 * structures kept here.
 */
public class TaggingBackend {
	private static final Logger LOGGER = Logger.getLogger(TaggingBackend.class);

	private final Map<URI, TagStructure> mStructures = new LinkedHashMap<URI, TagStructure>();

	/** Creates an empty back end. */
	public TaggingBackend() {
	}

	/**
	 * Creates and keeps a tag structure.
	 *
	 * @param pScheme the scheme URI, e.g. "tag:topics"
	 * @param pName the name
	 * @param pDescription the description
	 * @return the new structure
	 * @throws URISyntaxException when the scheme is null or not an absolute URI
	 * @throws ClassificationException when a structure with that scheme exists already
	 */
	public synchronized TagStructure createTagStructure(final URI pScheme, final String pName,
			final String pDescription) throws URISyntaxException, ClassificationException {
		if (pScheme == null) {
			throw new URISyntaxException("null", "tag structure scheme may not be null");
		}
		if (!pScheme.isAbsolute() || pScheme.getSchemeSpecificPart() == null
				|| pScheme.getSchemeSpecificPart().isEmpty()) {
			throw new URISyntaxException(pScheme.toString(), "tag structure scheme must be an absolute URI");
		}
		if (mStructures.containsKey(pScheme)) {
			throw new ClassificationException("Tag structure " + pScheme + " already exists");
		}
		TagStructure structure = new TagStructure(pScheme, pName, pDescription);
		mStructures.put(pScheme, structure);
		LOGGER.info(String.format("created tag structure %s \"%s\"", pScheme, pName));
		return structure;
	}

	/**
	 * @param pScheme a scheme URI
	 * @return the structure, or null
	 */
	public synchronized TagStructure getTagStructure(final URI pScheme) {
		return pScheme == null ? null : mStructures.get(pScheme);
	}

	/** @return a snapshot of all structures. */
	public synchronized Collection<TagStructure> getTagStructures() {
		return Collections.unmodifiableCollection(new ArrayList<TagStructure>(mStructures.values()));
	}
}
