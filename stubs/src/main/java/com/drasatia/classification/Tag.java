// Stand-in for the content engine's classification tag (in memory).
package com.drasatia.classification;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * A tag of a {@link TagStructure}: identifier URI, label, description, aliases, parent and
 * children.
 */
public class Tag {
	private final TagStructure mStructure;
	private final URI mIdentifier;
	private final Tag mParent;
	private String mLabel;
	private String mDescription;
	private final List<String> mAliases = new ArrayList<String>();

	/**
	 * Created through {@link TagStructure#createTagWithAliases} and
	 * {@link #addChildWithAliases}.
	 */
	Tag(final TagStructure pStructure, final Tag pParent, final URI pIdentifier, final String pLabel,
			final String pDescription, final List<String> pAliases) {
		mStructure = pStructure;
		mParent = pParent;
		mIdentifier = pIdentifier;
		mLabel = pLabel;
		mDescription = pDescription;
		if (pAliases != null) {
			mAliases.addAll(pAliases);
		}
	}

	/**
	 * Creates a child tag under this one; it is registered in the structure at once.
	 *
	 * @param pURI the identifier of the new tag, e.g. "topics:football"
	 * @param pLabel the label
	 * @param pDescription the description
	 * @param pAliases alternative names, copied; may be null
	 * @return the new tag
	 * @throws IllegalStateException when the structure already has a tag with that identifier
	 */
	public Tag addChildWithAliases(final String pURI, final String pLabel, final String pDescription,
			final List<String> pAliases) {
		Validate.notEmpty(pURI, "tag URI may not be empty");
		Tag child = mStructure.register(this, URI.create(pURI), pLabel, pDescription, pAliases);
		return child;
	}

	/** @return the identifier URI. */
	public URI getIdentifier() {
		return mIdentifier;
	}

	/** @return the parent tag, null for a top-level tag. */
	public Tag getParent() {
		return mParent;
	}

	/** @return the label. */
	public String getLabel() {
		return mLabel;
	}

	/** @return the description. */
	public String getDescription() {
		return mDescription;
	}

	/** @return the aliases, read-only. */
	public List<String> getAliases() {
		return Collections.unmodifiableList(mAliases);
	}

	@Override
	public String toString() {
		return "Tag[" + mIdentifier + ", " + mLabel + "]";
	}
}
