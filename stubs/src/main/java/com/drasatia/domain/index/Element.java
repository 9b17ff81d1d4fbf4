// Stand-in for the content engine's element of a section page (group, teaser or list teaser).
package com.drasatia.domain.index;

/**
 * Something placed in an {@link Area} of a section page. Once added to an area the element knows
 * that area as its parent.
 */
public abstract class Element {
	private Area mParent;

	/**
	 * What describes an element; all that is asked of it is a name.
	 */
	public interface Descriptor {
		/** @return the name of the descriptor. */
		String getName();
	}

	/** @return the descriptor of this element (a group built without descriptor gives null). */
	public abstract Descriptor getDescriptor();

	/** @return the area this element was last added to, or null. */
	public Area getParent() {
		return mParent;
	}

	/**
	 * Called by {@link Area} when the element is added.
	 *
	 * @param pParent the containing area
	 */
	void setParent(final Area pParent) {
		mParent = pParent;
	}

	/**
	 * A fixed descriptor that only carries a name.
	 */
	static final class NamedDescriptor implements Descriptor {
		private final String mName;

		NamedDescriptor(final String pName) {
			mName = pName;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
}
