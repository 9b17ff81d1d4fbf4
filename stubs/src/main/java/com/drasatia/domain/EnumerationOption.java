// Stand-in for the content engine's enumeration option (value, label, description).
package com.drasatia.domain;

/**
 * One option of a selection property descriptor.
 */
public class EnumerationOption {
	private final Object mValue;
	private final String mLabel;
	private final String mDescription;

	/**
	 * @param pValue the stored value
	 * @param pLabel the label shown to users
	 * @param pDescription a description, may be null
	 */
	public EnumerationOption(final Object pValue, final String pLabel, final String pDescription) {
		mValue = pValue;
		mLabel = pLabel;
		mDescription = pDescription;
	}

	/** @return the stored value. */
	public Object getValue() {
		return mValue;
	}

	/** @return the label. */
	public String getLabel() {
		return mLabel;
	}

	/** @return the description. */
	public String getDescription() {
		return mDescription;
	}
}
