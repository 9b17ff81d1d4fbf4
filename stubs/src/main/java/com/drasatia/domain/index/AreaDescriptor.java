// Stand-in for the content engine's description of a section page area.
package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Describes an area: its name, the options of the elements placed in it, the options of the area
 * itself ("current") and the groups it may contain.
 */
public class AreaDescriptor {
	/** Key of the area's own option descriptor. */
	public static final String CURRENT = "current";

	private final String mName;
	private MapPropertyDescriptor mOptionPropertyDescriptor;
	private MapPropertyDescriptor mCurrentOptionPropertyDescriptor;
	private final Set<String> mAllowedGroups = new LinkedHashSet<String>();

	/**
	 * @param pName the area name, not blank
	 */
	public AreaDescriptor(final String pName) {
		Validate.notEmpty(pName, "name may not be empty");
		mName = pName;
	}

	/** @return the name. */
	public String getName() {
		return mName;
	}

	/** @return the options of elements placed in this area, may be null. */
	public MapPropertyDescriptor getOptionPropertyDescriptor() {
		return mOptionPropertyDescriptor;
	}

	/** @param pDescriptor the options of elements placed in this area. */
	public void setOptionPropertyDescriptor(final MapPropertyDescriptor pDescriptor) {
		mOptionPropertyDescriptor = pDescriptor;
	}

	/**
	 * @param pKey "current" for the area's own options; any other key gives the element options
	 *            ({@link #getOptionPropertyDescriptor()})
	 * @return the option descriptor, may be null
	 */
	public MapPropertyDescriptor getOptionPropertyDescriptor(final String pKey) {
		if (CURRENT.equals(pKey)) {
			return mCurrentOptionPropertyDescriptor;
		}
		return mOptionPropertyDescriptor;
	}

	/**
	 * @param pKey "current" for the area's own options, anything else for the element options
	 * @param pDescriptor the option descriptor
	 */
	public void setOptionPropertyDescriptor(final String pKey, final MapPropertyDescriptor pDescriptor) {
		if (CURRENT.equals(pKey)) {
			mCurrentOptionPropertyDescriptor = pDescriptor;
		} else {
			mOptionPropertyDescriptor = pDescriptor;
		}
	}

	/** @param pDescriptor the area's own options (key "current"). */
	public void setCurrentOptionPropertyDescriptor(final MapPropertyDescriptor pDescriptor) {
		mCurrentOptionPropertyDescriptor = pDescriptor;
	}

	/**
	 * Allows groups of the named group descriptor. While no group is allowed explicitly, every group
	 * is allowed.
	 *
	 * @param pGroupName a group descriptor name
	 */
	public void addAllowedGroup(final String pGroupName) {
		Validate.notEmpty(pGroupName, "group name may not be empty");
		mAllowedGroups.add(pGroupName);
	}

	/** @return the names of the allowed group descriptors, read-only; empty means any. */
	public Set<String> getAllowedGroups() {
		return Collections.unmodifiableSet(mAllowedGroups);
	}

	/**
	 * @param pGroup a group
	 * @return true when nothing is restricted or the group's descriptor name is allowed; false for
	 *         a group without descriptor in a restricted area
	 */
	public boolean canContain(final Group pGroup) {
		if (mAllowedGroups.isEmpty()) {
			return true;
		}
		return pGroup != null && pGroup.getDescriptor() != null
				&& mAllowedGroups.contains(pGroup.getDescriptor().getName());
	}

	@Override
	public String toString() {
		return "AreaDescriptor[" + mName + "]";
	}
}
