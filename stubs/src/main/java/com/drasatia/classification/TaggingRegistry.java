// Stand-in for the content engine's tagging registry: looks up tag structures and tags.
package com.drasatia.classification;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import neo.nursery.GlobalBus;

/**
 * Read side of classification: tag structures by scheme URI and tags by identifier, served from a
 * {@link TaggingBackend}. The back end is the one registered on the bus under
 * {@link #BACKEND_PATH}, looked up on every call.
 */
public class TaggingRegistry {
	/** Bus path of the default back end. */
	public static final String BACKEND_PATH = "/com/drasatia/classification/database/DatabaseBackend";

	private TaggingBackend mBackend;

	/** Creates a registry using the back end on the bus. */
	public TaggingRegistry() {
	}

	/** @return the back end in use, or null when none is set or registered. */
	public TaggingBackend getBackend() {
		if (mBackend != null) {
			return mBackend;
		}
		Object component = GlobalBus.lookupSafe(BACKEND_PATH);
		return component instanceof TaggingBackend ? (TaggingBackend) component : null;
	}

	/** @return a snapshot of the scheme URIs of all structures. */
	public Set<URI> getTagSchemes() {
		TaggingBackend backend = getBackend();
		if (backend == null) {
			return Collections.emptySet();
		}
		Set<URI> schemes = new LinkedHashSet<URI>();
		for (TagStructure structure : backend.getTagStructures()) {
			schemes.add(structure.getSchemeURI());
		}
		return schemes;
	}

	/**
	 * @param pScheme a scheme URI, e.g. "tag:topics"
	 * @return the structure, or null
	 */
	public TagStructure getTagStructure(final URI pScheme) {
		TaggingBackend backend = getBackend();
		return backend == null ? null : backend.getTagStructure(pScheme);
	}

	/**
	 * @param pIdentifier a tag identifier, e.g. "topics:sport"
	 * @return the tag from whichever structure has it, or null
	 */
	public Tag getTag(final URI pIdentifier) {
		TaggingBackend backend = getBackend();
		if (backend == null || pIdentifier == null) {
			return null;
		}
		for (TagStructure structure : backend.getTagStructures()) {
			Tag tag = structure.getTag(pIdentifier);
			if (tag != null) {
				return tag;
			}
		}
		return null;
	}
}
