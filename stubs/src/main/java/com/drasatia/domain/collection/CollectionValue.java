// Stand-in for the content engine's collection field value (origin, value, title).
package com.drasatia.domain.collection;

import java.net.URI;

import org.apache.commons.lang.ObjectUtils;

/**
 * The value of a collection field: where the collection comes from (e.g. a section URI), the
 * collection value itself and a title.
 */
public class CollectionValue {
	private URI mOrigin;
	private String mValue;
	private String mTitle;

	/** Creates an empty value. */
	public CollectionValue() {
	}

	/** @return the origin, may be null. */
	public URI getOrigin() {
		return mOrigin;
	}

	/** @param pOrigin the origin. */
	public void setOrigin(final URI pOrigin) {
		mOrigin = pOrigin;
	}

	/** @return the value, may be null. */
	public String getValue() {
		return mValue;
	}

	/** @param pValue the value. */
	public void setValue(final String pValue) {
		mValue = pValue;
	}

	/** @return the title, may be null. */
	public String getTitle() {
		return mTitle;
	}

	/** @param pTitle the title. */
	public void setTitle(final String pTitle) {
		mTitle = pTitle;
	}

	@Override
	public boolean equals(final Object pOther) {
		if (!(pOther instanceof CollectionValue)) {
			return false;
		}
		CollectionValue other = (CollectionValue) pOther;
		return ObjectUtils.equals(mOrigin, other.mOrigin) && ObjectUtils.equals(mValue, other.mValue)
				&& ObjectUtils.equals(mTitle, other.mTitle);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(mOrigin) * 31 * 31 + ObjectUtils.hashCode(mValue) * 31 + ObjectUtils.hashCode(mTitle);
	}

	@Override
	public String toString() {
		return String.format("CollectionValue[origin=%s, value=%s, title=%s]", mOrigin, mValue, mTitle);
	}
}
