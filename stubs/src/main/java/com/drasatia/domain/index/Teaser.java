// Stand-in for the content engine's teaser: a content summary placed on a section page.
package com.drasatia.domain.index;

import com.drasatia.domain.ContentSummary;

import org.apache.commons.lang.Validate;

/**
 * A piece of content shown on a section page through its summary.
 */
public class Teaser extends Element {
	private static final Descriptor DESCRIPTOR = new NamedDescriptor("teaser");

	private final ContentSummary mSummary;

	/**
	 * @param pSummary the summary of the content, not null
	 */
	public Teaser(final ContentSummary pSummary) {
		Validate.notNull(pSummary, "summary may not be null");
		mSummary = pSummary;
	}

	/** @return the summary. */
	public ContentSummary getSummary() {
		return mSummary;
	}

	/** @return a descriptor named "teaser". */
	@Override
	public Descriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public String toString() {
		return "Teaser[" + mSummary.getContentLink().getHref() + "]";
	}
}
