// Stand-in for the content engine's editable relation between content and a tag.
package com.drasatia.classification;

/**
 * A {@link TagRelation} whose relevance can be changed, as handed out by an article transaction.
 */
public class MutableTagRelation extends TagRelation {

	/**
	 * @param pTag the tag, not null
	 * @param pRelevance the relevance
	 */
	public MutableTagRelation(final Tag pTag, final double pRelevance) {
		super(pTag, pRelevance);
	}

	/**
	 * @param pRelevance the new relevance
	 */
	public void setRelevance(final double pRelevance) {
		mRelevance = pRelevance;
	}
}
