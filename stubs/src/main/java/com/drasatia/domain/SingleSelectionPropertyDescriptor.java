// Stand-in for the content engine's descriptor of one value chosen from a list of options.
package com.drasatia.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes a property whose value is one value chosen from a fixed list of options.
 */
public class SingleSelectionPropertyDescriptor extends PropertyDescriptor {
	private final List<EnumerationOption> mOptions = new ArrayList<EnumerationOption>();

	/**
	 * @param pName the property name
	 * @param pType the type of the option values (String for text options)
	 * @param pOptions the options, may be null (none yet)
	 */
	public SingleSelectionPropertyDescriptor(final String pName, final Class<?> pType,
			final List<EnumerationOption> pOptions) {
		super(pName, pType);
		if (pOptions != null) {
			mOptions.addAll(pOptions);
		}
	}

	/** @return the options, read-only, in order. */
	public List<EnumerationOption> getOptions() {
		return Collections.unmodifiableList(mOptions);
	}
}
