// Stand-in for the content engine's mime type value (type/subtype with wildcards).
package com.drasatia.domain;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * A mime type "type/subtype"; parameters (";charset=...") are ignored. Either part may be the
 * wildcard "*". Compared ignoring case.
 */
public final class MIMEType {
	private static final String TOKEN = "[A-Za-z0-9!#$%&'*+.^_`|~-]+";
	private static final Pattern PATTERN = Pattern.compile("\\s*(" + TOKEN + ")\\s*/\\s*(" + TOKEN + ")\\s*(;.*)?");
	private static final Pattern NON_TOKEN = Pattern.compile("[^A-Za-z0-9!#$&^_.+-]");

	/** Any image: "image/*". */
	public static final MIMEType IMAGE_ALL = new MIMEType("image", "*");

	private final String mType;
	private final String mSubtype;

	private MIMEType(final String pType, final String pSubtype) {
		mType = pType.toLowerCase(Locale.ROOT);
		mSubtype = pSubtype.toLowerCase(Locale.ROOT);
	}

	/**
	 * Parses a mime type.
	 *
	 * @param pMimeType e.g. "image/jpeg" or "text/html; charset=UTF-8"
	 * @return the mime type
	 * @throws IllegalArgumentException when the text is null or not of the form type/subtype
	 */
	public static MIMEType valueOf(final String pMimeType) {
		Validate.notNull(pMimeType, "mime type may not be null");
		Matcher matcher = PATTERN.matcher(pMimeType);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a mime type: " + pMimeType);
		}
		return new MIMEType(matcher.group(1), matcher.group(2));
	}

	/**
	 * The mime type of a link to content of the given content type: "x-drasatia/" followed by the
	 * content type (characters not allowed in a mime type replaced by '-').
	 *
	 * @param pContentType a content type from {@link ContentDescriptor#getContentType()}
	 * @return the mime type as text
	 */
	public static String getMIMEforContentType(final String pContentType) {
		Validate.notEmpty(pContentType, "content type may not be empty");
		return "x-drasatia/" + NON_TOKEN.matcher(pContentType.toLowerCase(Locale.ROOT)).replaceAll("-");
	}

	/**
	 * @param pOther another mime type, may be null
	 * @return true when this type (with its wildcards) covers the other one, e.g. image/* includes
	 *         image/png
	 */
	public boolean includes(final MIMEType pOther) {
		if (pOther == null) {
			return false;
		}
		boolean typeMatches = "*".equals(mType) || mType.equals(pOther.mType);
		boolean subtypeMatches = "*".equals(mSubtype) || mSubtype.equals(pOther.mSubtype);
		return typeMatches && subtypeMatches;
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof MIMEType && mType.equals(((MIMEType) pOther).mType)
				&& mSubtype.equals(((MIMEType) pOther).mSubtype);
	}

	@Override
	public int hashCode() {
		return mType.hashCode() * 31 + mSubtype.hashCode();
	}

	@Override
	public String toString() {
		return mType + "/" + mSubtype;
	}
}
