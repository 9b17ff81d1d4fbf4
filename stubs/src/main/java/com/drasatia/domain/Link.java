// Stand-in for the content engine's link value (href, relation, mime type, title).
package com.drasatia.domain;

import java.net.URI;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;

/**
 * An immutable link: where it points, its relation ("edit", "com.drasatia.edit-media", ...), the
 * mime type of the target and a title.
 */
public class Link {
	private final URI mHref;
	private final String mRel;
	private final String mMimeType;
	private final String mTitle;

	/**
	 * Creates a link.
	 *
	 * @param pHref the target, not null
	 * @param pRel the relation, may be null
	 * @param pMimeType the mime type of the target, may be null
	 * @param pTitle the title, may be null
	 */
	public Link(final URI pHref, final String pRel, final String pMimeType, final String pTitle) {
		Validate.notNull(pHref, "href may not be null");
		mHref = pHref;
		mRel = pRel;
		mMimeType = pMimeType;
		mTitle = pTitle;
	}

	/** @return the target of the link, never null. */
	public URI getHref() {
		return mHref;
	}

	/** @return the mime type of the target. */
	public String getMimeType() {
		return mMimeType;
	}

	/** @return the title (for stored binaries: the file name). */
	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean equals(final Object pOther) {
		if (this == pOther) {
			return true;
		}
		if (!(pOther instanceof Link)) {
			return false;
		}
		Link other = (Link) pOther;
		return mHref.equals(other.mHref) && ObjectUtils.equals(mRel, other.mRel)
				&& ObjectUtils.equals(mMimeType, other.mMimeType) && ObjectUtils.equals(mTitle, other.mTitle);
	}

	@Override
	public int hashCode() {
		return mHref.hashCode() * 31 + ObjectUtils.hashCode(mRel);
	}

	@Override
	public String toString() {
		return String.format("Link[href=%s, rel=%s, type=%s, title=%s]", mHref, mRel, mMimeType, mTitle);
	}
}
