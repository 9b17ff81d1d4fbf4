// Stand-in for the content engine's descriptor of a list of values of one kind.
package com.drasatia.domain;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Describes a list value whose elements are all described by one element descriptor.
 */
public class ListPropertyDescriptor extends PropertyDescriptor {
	private final PropertyDescriptor mElementDescriptor;

	/**
	 * @param pName the name of the list property
	 * @param pElementDescriptor describes each element, not null
	 */
	public ListPropertyDescriptor(final String pName, final PropertyDescriptor pElementDescriptor) {
		super(pName, List.class);
		Validate.notNull(pElementDescriptor, "element descriptor may not be null");
		mElementDescriptor = pElementDescriptor;
	}

	/** @return the descriptor of the list elements. */
	public PropertyDescriptor getElementDescriptor() {
		return mElementDescriptor;
	}
}
