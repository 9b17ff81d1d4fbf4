package com.drasatia.syndication.xml;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;

/**
 * Defines the context in which {@link com.drasatia.syndication.xml.ImportFeedback} messages can
 * exist.
 */
public class ImportContext {
    /**
     * Context type name for messages not tied to a particular element.
     */
    public static final String GLOBAL = "global";

    /**
     * The ID used by the system to identify this context.
     */
    private final String mSystemId;

    /**
     * The type of this context.
     */
    private final String mType;

    /**
     * The XML attributes associated with this context.
     */
    private final Attributes mAttributes;

    /**
     * System id and type are required; attributes may be null.
     */
    public ImportContext(final String pSystemId,
                         final String pType,
                         final Attributes pAttributes) {
        super();

        Validate.notNull(pSystemId, "SystemId may not be null");
        Validate.notNull(pType, "Type may not be null");

        mSystemId = pSystemId;
        mType = pType;
        mAttributes = pAttributes;
    }

    public String getSystemId() {
        return mSystemId;
    }

    public String getType() {
        return mType;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }
}
