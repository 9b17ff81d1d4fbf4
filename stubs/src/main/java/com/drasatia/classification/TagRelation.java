// Stand-in for the content engine's relation between content and a tag, with a relevance.
package com.drasatia.classification;

import org.apache.commons.lang.Validate;

/**
 * A tag as related to a piece of content, with a relevance (0 = not given).
 */
public class TagRelation {
	private final Tag mTag;
	protected double mRelevance;

	/**
	 * @param pTag the tag, not null
	 * @param pRelevance the relevance
	 */
	public TagRelation(final Tag pTag, final double pRelevance) {
		Validate.notNull(pTag, "tag may not be null");
		mTag = pTag;
		mRelevance = pRelevance;
	}

	/** @return the tag. */
	public Tag getTag() {
		return mTag;
	}

	/** @return the relevance, 0 when not given. */
	public double getRelevance() {
		return mRelevance;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + mTag.getIdentifier() + ", " + mRelevance + "]";
	}
}
