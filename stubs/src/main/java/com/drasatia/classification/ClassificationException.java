// Stand-in for the content engine's checked classification (tagging) exception.
package com.drasatia.classification;

/**
 * A failure in the tagging back end, e.g. creating a tag structure that already exists.
 */
public class ClassificationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage the message
	 */
	public ClassificationException(final String pMessage) {
		super(pMessage);
	}
}
