// Stand-in for the content engine's layout group descriptor (a section page layout or a nested group).
package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Describes a group: its name, whether it is a root group (a section page layout), its areas and
 * its options. Equal when name, root flag and area names are equal.
 */
public class GroupDescriptor implements Element.Descriptor {
	private final String mName;
	private final boolean mRoot;
	private final List<AreaDescriptor> mAreaDescriptors = new ArrayList<AreaDescriptor>();
	private MapPropertyDescriptor mOptionsDescriptor;

	/**
	 * @param pName the group (layout) name, not blank
	 * @param pRoot whether this is a root group
	 */
	public GroupDescriptor(final String pName, final boolean pRoot) {
		Validate.notEmpty(pName, "name may not be empty");
		mName = pName;
		mRoot = pRoot;
	}

	@Override
	public String getName() {
		return mName;
	}

	/** @return whether this is a root group. */
	public boolean isRoot() {
		return mRoot;
	}

	/**
	 * @param pDescriptor an area to append
	 */
	public void addAreaDescriptor(final AreaDescriptor pDescriptor) {
		Validate.notNull(pDescriptor, "area descriptor may not be null");
		mAreaDescriptors.add(pDescriptor);
	}

	/** @return the area descriptors in order, read-only. */
	public List<AreaDescriptor> getAreaDescriptors() {
		return Collections.unmodifiableList(mAreaDescriptors);
	}

	/** @return the options of the group, or null when none were set. */
	public MapPropertyDescriptor getOptionsDescriptor() {
		return mOptionsDescriptor;
	}

	/** @param pOptionsDescriptor the options of the group. */
	public void setOptionsDescriptor(final MapPropertyDescriptor pOptionsDescriptor) {
		mOptionsDescriptor = pOptionsDescriptor;
	}

	private List<String> getAreaNames() {
		List<String> names = new ArrayList<String>();
		for (AreaDescriptor area : mAreaDescriptors) {
			names.add(area.getName());
		}
		return names;
	}

	@Override
	public boolean equals(final Object pOther) {
		if (this == pOther) {
			return true;
		}
		if (!(pOther instanceof GroupDescriptor)) {
			return false;
		}
		GroupDescriptor other = (GroupDescriptor) pOther;
		return mName.equals(other.mName) && mRoot == other.mRoot && getAreaNames().equals(other.getAreaNames());
	}

	@Override
	public int hashCode() {
		return mName.hashCode() * 2 + (mRoot ? 1 : 0);
	}

	@Override
	public String toString() {
		return "GroupDescriptor[" + mName + (mRoot ? ", root" : "") + ", areas=" + getAreaNames() + "]";
	}
}
