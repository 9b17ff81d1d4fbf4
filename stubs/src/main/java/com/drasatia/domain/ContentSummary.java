// Stand-in for the content engine's content summary (a link to content plus some of its properties).
package com.drasatia.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.Validate;

/**
 * A summary of a piece of content as kept in a relation or teaser: the descriptor of the summary,
 * the link to the content and property values keyed by upper-cased property names. Each summary
 * has a synthetic id (a {@link Long} from a counter unless given). {@link #equals(Object)} compares
 * descriptor and content link only; the synthetic id and the property values are ignored.
 */
public class ContentSummary {
	private static final AtomicLong SYNTHETIC_IDS = new AtomicLong();

	private final ContentDescriptor mDescriptor;
	private final Link mContentLink;
	private final Object mSyntheticID;
	private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();

	/**
	 * Creates a summary with a new synthetic id.
	 *
	 * @param pDescriptor the summary descriptor, not null
	 * @param pContentLink the link to the content, not null
	 */
	public ContentSummary(final ContentDescriptor pDescriptor, final Link pContentLink) {
		this(pDescriptor, pContentLink, Long.valueOf(SYNTHETIC_IDS.incrementAndGet()));
	}

	/**
	 * Creates a summary with the given synthetic id (as returned by {@link #getSyntheticID()}).
	 *
	 * @param pDescriptor the summary descriptor, not null
	 * @param pContentLink the link to the content, not null
	 * @param pSyntheticID the synthetic id; null gets a new one
	 */
	public ContentSummary(final ContentDescriptor pDescriptor, final Link pContentLink, final Object pSyntheticID) {
		Validate.notNull(pDescriptor, "descriptor may not be null");
		Validate.notNull(pContentLink, "content link may not be null");
		mDescriptor = pDescriptor;
		mContentLink = pContentLink;
		mSyntheticID = pSyntheticID == null ? Long.valueOf(SYNTHETIC_IDS.incrementAndGet()) : pSyntheticID;
	}

	/** @return the summary descriptor. */
	public ContentDescriptor getDescriptor() {
		return mDescriptor;
	}

	/** @return the link to the content. */
	public Link getContentLink() {
		return mContentLink;
	}

	/** @return the synthetic id, never null. */
	public Object getSyntheticID() {
		return mSyntheticID;
	}

	/**
	 * @param pName a property name, stored upper-cased
	 * @param pValue the value; null removes the property
	 */
	public void setProperty(final String pName, final Object pValue) {
		Validate.notNull(pName, "name may not be null");
		String key = pName.toUpperCase();
		if (pValue == null) {
			mProperties.remove(key);
		} else {
			mProperties.put(key, pValue);
		}
	}

	/**
	 * @param pDescriptor the descriptor whose name (upper-cased) is the key
	 * @param pValue the value; null removes the property
	 */
	public void setProperty(final PropertyDescriptor pDescriptor, final Object pValue) {
		Validate.notNull(pDescriptor, "descriptor may not be null");
		setProperty(pDescriptor.getName(), pValue);
	}

	/**
	 * @param pName a property name, looked up upper-cased
	 * @return the value or null
	 */
	public Object getProperty(final String pName) {
		return pName == null ? null : mProperties.get(pName.toUpperCase());
	}

	/**
	 * @param pDescriptor the descriptor whose name is looked up
	 * @return the value or null
	 */
	public Object getProperty(final PropertyDescriptor pDescriptor) {
		return pDescriptor == null ? null : getProperty(pDescriptor.getName());
	}

	@Override
	public boolean equals(final Object pOther) {
		if (this == pOther) {
			return true;
		}
		if (!(pOther instanceof ContentSummary)) {
			return false;
		}
		ContentSummary other = (ContentSummary) pOther;
		return mDescriptor.equals(other.mDescriptor) && mContentLink.equals(other.mContentLink);
	}

	@Override
	public int hashCode() {
		return mDescriptor.hashCode() * 31 + mContentLink.hashCode();
	}

	@Override
	public String toString() {
		return String.format("ContentSummary[id=%s, type=%s, href=%s, properties=%s]", mSyntheticID,
				mDescriptor.getContentType(), mContentLink.getHref(), mProperties);
	}
}
