// Stand-in for the content engine's property descriptor (name, type, label, defaults).
package com.drasatia.domain;

import org.apache.commons.lang.Validate;

/**
 * Describes one property (field or option): its name, value type, label, description, mime type,
 * default value and whether it may be null.
 */
public class PropertyDescriptor {
	private final String mName;
	private final Class<?> mType;
	private String mLabel;
	private String mDescription;
	private String mMimetype;
	private Object mDefaultValue;
	private boolean mNullable = true;

	/**
	 * @param pName the property name, not blank
	 * @param pType the value type (String, Boolean, java.util.Date, BigDecimal, URI, Link,
	 *            CollectionValue, ...), may be null
	 */
	public PropertyDescriptor(final String pName, final Class<?> pType) {
		Validate.notEmpty(pName, "name may not be empty");
		mName = pName;
		mType = pType;
	}

	/** @return the name. */
	public String getName() {
		return mName;
	}

	/** @return the value type. */
	public Class<?> getType() {
		return mType;
	}

	/** @return the label. */
	public String getLabel() {
		return mLabel;
	}

	/** @param pLabel the label. */
	public void setLabel(final String pLabel) {
		mLabel = pLabel;
	}

	/** @return the description. */
	public String getDescription() {
		return mDescription;
	}

	/** @param pDescription the description. */
	public void setDescription(final String pDescription) {
		mDescription = pDescription;
	}

	/** @return the mime type of text values, e.g. "application/xhtml+xml"; may be null. */
	public String getMimetype() {
		return mMimetype;
	}

	/** @param pMimetype the mime type of text values. */
	public void setMimetype(final String pMimetype) {
		mMimetype = pMimetype;
	}

	/** @return the default value, may be null. */
	public Object getDefaultValue() {
		return mDefaultValue;
	}

	/** @param pDefaultValue the default value. */
	public void setDefaultValue(final Object pDefaultValue) {
		mDefaultValue = pDefaultValue;
	}

	/** @return whether the value may be null (true unless set otherwise). */
	public boolean isNullable() {
		return mNullable;
	}

	/** @param pNullable whether the value may be null. */
	public void setNullable(final boolean pNullable) {
		mNullable = pNullable;
	}

	@Override
	public String toString() {
		return String.format("%s[%s, %s]", getClass().getSimpleName(), mName,
				mType == null ? null : mType.getSimpleName());
	}
}
