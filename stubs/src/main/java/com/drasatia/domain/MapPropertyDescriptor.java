// Stand-in for the content engine's descriptor of a map of named properties.
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Describes a map value: a named set of child properties, iterated in the order they were added.
 */
public class MapPropertyDescriptor extends PropertyDescriptor implements Iterable<PropertyDescriptor> {
	private final List<PropertyDescriptor> mChildren = new ArrayList<PropertyDescriptor>();

	/**
	 * @param pName the name of the map property
	 */
	public MapPropertyDescriptor(final String pName) {
		super(pName, Map.class);
	}

	/**
	 * Adds a child descriptor; a child of the same name is replaced in place.
	 *
	 * @param pDescriptor the child, not null
	 */
	public void addChildPropertyDescriptor(final PropertyDescriptor pDescriptor) {
		Validate.notNull(pDescriptor, "descriptor may not be null");
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.get(i).getName().equals(pDescriptor.getName())) {
				mChildren.set(i, pDescriptor);
				return;
			}
		}
		mChildren.add(pDescriptor);
	}

	/** @return the child descriptors, read-only, in order. */
	public List<PropertyDescriptor> getChildPropertyDescriptors() {
		return Collections.unmodifiableList(mChildren);
	}

	/**
	 * @param pKey a child name; an exact match wins, otherwise the name is matched ignoring case
	 * @return the child descriptor, or null when the map does not describe that key
	 */
	public PropertyDescriptor getChildPropertyDescriptor(final String pKey) {
		if (pKey == null) {
			return null;
		}
		for (PropertyDescriptor child : mChildren) {
			if (child.getName().equals(pKey)) {
				return child;
			}
		}
		for (PropertyDescriptor child : mChildren) {
			if (child.getName().equalsIgnoreCase(pKey)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public Iterator<PropertyDescriptor> iterator() {
		return getChildPropertyDescriptors().iterator();
	}
}
