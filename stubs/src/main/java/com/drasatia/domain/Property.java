// Stand-in for the content engine's property: a value with its options.
package com.drasatia.domain;

import java.util.Map;

/**
 * A value together with its options map (e.g. an element of a section page area and its area
 * options). The options map given to the constructor is kept as is, not copied.
 *
 * @param <T> the value type
 */
public class Property<T> {
	private final T mValue;
	private final Map<String, Object> mOptions;

	/**
	 * @param pValue the value
	 */
	public Property(final T pValue) {
		this(pValue, null);
	}

	/**
	 * @param pValue the value
	 * @param pOptions the options, kept (not copied); may be null
	 */
	public Property(final T pValue, final Map<String, Object> pOptions) {
		mValue = pValue;
		mOptions = pOptions;
	}

	/** @return the value. */
	public T getValue() {
		return mValue;
	}

	/** @return the options map as given, may be null. */
	public Map<String, Object> getOptions() {
		return mOptions;
	}

	@Override
	public String toString() {
		return "Property[" + mValue + ", options=" + mOptions + "]";
	}
}
