// Stand-in for the content engine's description of a section page area.
package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;

import java.util.Arrays;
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
	private final MapPropertyDescriptor mOptionPropertyDescriptor;
	private final MapPropertyDescriptor mCurrentOptionPropertyDescriptor;
	private final Set<String> mAllowedGroups;

	/**
	 * @param pName the area name, not blank
	 * @param pOptions the options of elements placed in the area, may be null
	 * @param pCurrentOptions the options of the area itself, may be null
	 * @param pAllowedGroups the names of the group layouts the area may contain; none allows every group
	 */
	public AreaDescriptor(final String pName, final MapPropertyDescriptor pOptions,
			final MapPropertyDescriptor pCurrentOptions, final String... pAllowedGroups) {
		Validate.notEmpty(pName, "name may not be empty");
		mName = pName;
		mOptionPropertyDescriptor = pOptions;
		mCurrentOptionPropertyDescriptor = pCurrentOptions;
		mAllowedGroups = new LinkedHashSet<String>(Arrays.asList(pAllowedGroups));
	}

	/** @return the name. */
	public String getName() {
		return mName;
	}

	/** @return the options of elements placed in this area, may be null. */
	public MapPropertyDescriptor getOptionPropertyDescriptor() {
		return mOptionPropertyDescriptor;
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
