// Stand-in for the content engine's tag structure (a scheme holding a tree of tags, in memory).
package com.drasatia.classification;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * A tag structure identified by a scheme URI such as "tag:topics". Its tags are identified by
 * "&lt;scheme&gt;:&lt;term&gt;" where the scheme is {@link #getScheme()} ("topics" for
 * "tag:topics"). Tags are kept by identifier; a created tag is found at once.
 */
public class TagStructure {
	private static final Logger LOGGER = Logger.getLogger(TagStructure.class);

	private final URI mSchemeURI;
	private final String mName;
	private final String mDescription;
	private final Map<URI, Tag> mTags = new LinkedHashMap<URI, Tag>();

	/**
	 * Created by {@link TaggingBackend#createTagStructure(URI, String, String)}.
	 *
	 * @param pSchemeURI the scheme URI, e.g. "tag:topics"
	 * @param pName the name
	 * @param pDescription the description
	 */
	public TagStructure(final URI pSchemeURI, final String pName, final String pDescription) {
		Validate.notNull(pSchemeURI, "scheme URI may not be null");
		mSchemeURI = pSchemeURI;
		mName = pName;
		mDescription = pDescription;
	}

	/** @return the scheme URI, e.g. "tag:topics". */
	public URI getSchemeURI() {
		return mSchemeURI;
	}

	/**
	 * @return the plain scheme that prefixes tag identifiers: the part after "tag:" for a "tag:"
	 *         URI ("topics" for "tag:topics"), otherwise the whole scheme URI
	 */
	public String getScheme() {
		if ("tag".equals(mSchemeURI.getScheme()) && mSchemeURI.getSchemeSpecificPart() != null) {
			return mSchemeURI.getSchemeSpecificPart();
		}
		return mSchemeURI.toString();
	}

	/** @return the name. */
	public String getName() {
		return mName;
	}

	/** @return the description. */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param pURI a tag identifier
	 * @return the tag, or null when the structure has none with that identifier
	 */
	public Tag getTag(final URI pURI) {
		return pURI == null ? null : mTags.get(pURI);
	}

	/** @return every tag of the structure in creation order, read-only. */
	public Collection<Tag> getTags() {
		return Collections.unmodifiableCollection(mTags.values());
	}

	/**
	 * Creates a top-level tag.
	 *
	 * @param pURI the identifier, e.g. "topics:sport"
	 * @param pLabel the label
	 * @param pDescription the description
	 * @param pAliases alternative names, copied; may be null
	 * @return the new tag
	 * @throws IllegalStateException when a tag with that identifier exists
	 */
	public Tag createTagWithAliases(final String pURI, final String pLabel, final String pDescription,
			final List<String> pAliases) {
		Validate.notEmpty(pURI, "tag URI may not be empty");
		Tag tag = register(null, URI.create(pURI), pLabel, pDescription, pAliases);
		return tag;
	}

	synchronized Tag register(final Tag pParent, final URI pURI, final String pLabel, final String pDescription,
			final List<String> pAliases) {
		if (mTags.containsKey(pURI)) {
			throw new IllegalStateException("Tag " + pURI + " already exists in structure " + mSchemeURI);
		}
		Tag tag = new Tag(this, pParent, pURI, pLabel, pDescription, pAliases);
		mTags.put(pURI, tag);
		LOGGER.info(String.format("created tag %s \"%s\" in %s%s", pURI, pLabel, mSchemeURI,
				pParent == null ? "" : " under " + pParent.getIdentifier()));
		return tag;
	}

	@Override
	public String toString() {
		return "TagStructure[" + mSchemeURI + ", " + mName + ", " + mTags.size() + " tags]";
	}
}
