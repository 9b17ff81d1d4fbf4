// Stand-in for the content engine's well-known content descriptors.
package com.drasatia.domain;

import java.util.Collections;

/**
 * Well-known content descriptors.
 */
public final class ContentDescriptorArchetypes {
	/**
	 * Descriptor of placeholder summaries whose target does not exist (yet); it declares no
	 * properties. Content type "com.drasatia.null".
	 */
	public static final ContentDescriptor NULL_DESCRIPTOR = createNullDescriptor();

	private ContentDescriptorArchetypes() {
	}

	private static ContentDescriptor createNullDescriptor() {
		ContentDescriptor descriptor = new ContentDescriptor("com.drasatia.null");
		descriptor.addPropertyGroup(ContentDescriptor.DEFAULT_PROPERTY_GROUP,
				Collections.<PropertyDescriptor> emptyList());
		return descriptor;
	}
}
