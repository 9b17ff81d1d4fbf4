// Stand-in for the content engine's content descriptor (content type with groups of property descriptors).
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Describes a kind of content: its content type, its properties in named groups and the
 * descriptor of its summary. Two descriptors are equal when their content types are equal.
 */
public class ContentDescriptor implements Iterable<PropertyDescriptor> {
	/** Name of the property group that holds the default properties. */
	public static final String DEFAULT_PROPERTY_GROUP = "COM.DRASATIA.DEFAULT";

	private final String mContentType;
	private final Map<String, PropertyGroup> mGroups = new LinkedHashMap<String, PropertyGroup>();
	private ContentDescriptor mSummaryDescriptor;

	/**
	 * A named, ordered group of property descriptors.
	 */
	public static class PropertyGroup {
		private final String mName;
		private final List<PropertyDescriptor> mDescriptors;

		/**
		 * @param pName the group name
		 * @param pDescriptors the descriptors, copied
		 */
		public PropertyGroup(final String pName, final List<PropertyDescriptor> pDescriptors) {
			mName = pName;
			mDescriptors = Collections.unmodifiableList(new ArrayList<PropertyDescriptor>(pDescriptors));
		}

		/** @return the group name. */
		public String getName() {
			return mName;
		}

		/** @return the descriptors of the group, read-only. */
		public List<PropertyDescriptor> getPropertyDescriptors() {
			return mDescriptors;
		}
	}

	/**
	 * @param pContentType the content type, e.g. "com.drasatia.article.news", not blank
	 */
	public ContentDescriptor(final String pContentType) {
		Validate.notEmpty(pContentType, "content type may not be empty");
		mContentType = pContentType;
	}

	/** @return the content type. */
	public String getContentType() {
		return mContentType;
	}

	/**
	 * Adds (or replaces) a property group.
	 *
	 * @param pName the group name, e.g. {@link #DEFAULT_PROPERTY_GROUP}
	 * @param pDescriptors the descriptors of the group
	 */
	public void addPropertyGroup(final String pName, final List<PropertyDescriptor> pDescriptors) {
		Validate.notEmpty(pName, "group name may not be empty");
		Validate.notNull(pDescriptors, "descriptors may not be null");
		mGroups.put(pName, new PropertyGroup(pName, pDescriptors));
	}

	/**
	 * @param pName a group name, matched ignoring case
	 * @return the group, or null when the descriptor has no such group
	 */
	public PropertyGroup getPropertyGroup(final String pName) {
		PropertyGroup group = mGroups.get(pName);
		if (group == null && pName != null) {
			for (PropertyGroup candidate : mGroups.values()) {
				if (candidate.getName().equalsIgnoreCase(pName)) {
					return candidate;
				}
			}
		}
		return group;
	}

	/**
	 * @param pName a property name; an exact match wins, otherwise the name is matched ignoring case
	 * @return the descriptor from any group, or null when this descriptor does not declare it
	 */
	public PropertyDescriptor getPropertyDescriptor(final String pName) {
		if (pName == null) {
			return null;
		}
		for (PropertyDescriptor descriptor : this) {
			if (descriptor.getName().equals(pName)) {
				return descriptor;
			}
		}
		for (PropertyDescriptor descriptor : this) {
			if (descriptor.getName().equalsIgnoreCase(pName)) {
				return descriptor;
			}
		}
		return null;
	}

	/** @return the descriptor of this content's summary, may be null. */
	public ContentDescriptor getSummaryDescriptor() {
		return mSummaryDescriptor;
	}

	/** @param pSummaryDescriptor the descriptor of this content's summary. */
	public void setSummaryDescriptor(final ContentDescriptor pSummaryDescriptor) {
		mSummaryDescriptor = pSummaryDescriptor;
	}

	/**
	 * Iterates over the property descriptors of all groups, group by group.
	 */
	@Override
	public Iterator<PropertyDescriptor> iterator() {
		List<PropertyDescriptor> all = new ArrayList<PropertyDescriptor>();
		for (PropertyGroup group : mGroups.values()) {
			all.addAll(group.getPropertyDescriptors());
		}
		return Collections.unmodifiableList(all).iterator();
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof ContentDescriptor
				&& mContentType.equals(((ContentDescriptor) pOther).mContentType);
	}

	@Override
	public int hashCode() {
		return mContentType.hashCode();
	}

	@Override
	public String toString() {
		return "ContentDescriptor[" + mContentType + "]";
	}
}
