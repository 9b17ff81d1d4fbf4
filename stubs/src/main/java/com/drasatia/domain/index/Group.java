// Stand-in for the content engine's group of areas (the root of a section page or a nested group).
package com.drasatia.domain.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group built from a {@link GroupDescriptor}: one {@link Area} per area descriptor, a label and
 * options.
 */
public class Group extends Element {
	private final GroupDescriptor mDescriptor;
	private final List<Area> mAreas = new ArrayList<Area>();
	private final Map<String, Object> mOptions = new HashMap<String, Object>();
	private String mLabel;

	/**
	 * Creates the group with one empty area per area descriptor.
	 *
	 * @param pDescriptor the descriptor; null gives a group without areas
	 */
	public Group(final GroupDescriptor pDescriptor) {
		mDescriptor = pDescriptor;
		if (pDescriptor != null) {
			for (AreaDescriptor areaDescriptor : pDescriptor.getAreaDescriptors()) {
				mAreas.add(new Area(areaDescriptor));
			}
		}
	}

	/** @return the descriptor, may be null when the group was built without one. */
	@Override
	public GroupDescriptor getDescriptor() {
		return mDescriptor;
	}

	/** @return the label, may be null. */
	public String getLabel() {
		return mLabel;
	}

	/** @param pLabel the label. */
	public void setLabel(final String pLabel) {
		mLabel = pLabel;
	}

	/** @return the options: live and mutable, never null. */
	public Map<String, Object> getOptions() {
		return mOptions;
	}

	/** @return the areas in descriptor order, read-only. */
	public List<Area> getAreas() {
		return Collections.unmodifiableList(mAreas);
	}

	/**
	 * @param pName an area name
	 * @return the first area of that name, or null
	 */
	public Area getArea(final String pName) {
		for (Area area : mAreas) {
			if (area.getDescriptor().getName().equals(pName)) {
				return area;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Group[" + (mDescriptor == null ? null : mDescriptor.getName()) + ", label=" + mLabel + ", areas="
				+ mAreas + "]";
	}
}
