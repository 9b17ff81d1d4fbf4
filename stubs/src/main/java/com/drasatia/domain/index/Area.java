// Stand-in for the content engine's section page area: an ordered list of elements with options.
package com.drasatia.domain.index;

import com.drasatia.domain.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * An area of a group: the elements placed in it (each with its options) and the area's own
 * options. Adding an element makes this area its parent.
 */
public class Area implements Iterable<Property<Element>> {
	private final AreaDescriptor mDescriptor;
	private final List<Property<Element>> mProperties = new ArrayList<Property<Element>>();
	private final Map<String, Object> mOptions = new HashMap<String, Object>();

	/**
	 * @param pDescriptor the area's descriptor, not null
	 */
	public Area(final AreaDescriptor pDescriptor) {
		Validate.notNull(pDescriptor, "descriptor may not be null");
		mDescriptor = pDescriptor;
	}

	/** @return the descriptor. */
	public AreaDescriptor getDescriptor() {
		return mDescriptor;
	}

	/**
	 * Appends an element.
	 *
	 * @param pProperty the element with its options, not null
	 */
	@SuppressWarnings("unchecked")
	public void add(final Property<? extends Element> pProperty) {
		Validate.notNull(pProperty, "property may not be null");
		if (pProperty.getValue() != null) {
			pProperty.getValue().setParent(this);
		}
		mProperties.add((Property<Element>) pProperty);
	}

	/** Removes every element. */
	public void clear() {
		mProperties.clear();
	}

	/** @return the elements with their options, read-only. */
	public List<Property<Element>> getProperties() {
		return Collections.unmodifiableList(mProperties);
	}

	/** @return the area's own options: live and mutable. */
	public Map<String, Object> getOptions() {
		return mOptions;
	}

	@Override
	public Iterator<Property<Element>> iterator() {
		return getProperties().iterator();
	}

	@Override
	public String toString() {
		return "Area[" + mDescriptor.getName() + ", " + mProperties.size() + " elements, options=" + mOptions + "]";
	}
}
