/*
 * Turns a list-ref element into list teasers in the parent area. At the start it resolves a
 * section, finds the list with the given name among that section's lists, and creates a ListTeaser
 * pointing at the list's hash key URI. The element's options are collected by the child option
 * handler. At the end the teaser is added to the area as many times as number-of-items asks, and
 * the per-element state is then cleared.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import neo.xredsys.api.ListPool;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Section;

import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An import handler for adding list teasers referencing the hashkey of a list object to an area.
 */
class ListReferenceImportHandler extends AbstractElementImportHandler<ListTeaser> {
    /**
     * Number of copies added at end element. It defaults to 1 when the attribute is missing or
     * non-numeric; "3" adds three, and "0" or a negative value adds none.
     */
    private int mNumberOfItems = 0;

    /**
     * Creates a new instance of this class.
     * 
     * @param pParentImportHandler
     *            the parent ImportHandler.
     * @param pImportConfiguration
     *            the XMLImportConfiguration.
     * @param pSAXConfiguration
     *            the current SAXConfiguration.
     * @param pParentArea
     *            the parent Area.
     */
    public ListReferenceImportHandler(ImportHandler pParentImportHandler, XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration, final Area pParentArea) {
        super(pParentImportHandler, new AbstractImportHandler.ProviderStub("Example Vendor", "1.0",
                "Import's list reference") {
            @Override
            public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
                return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                        && "list-ref".equals(pLocalName);
            }
        }, pImportConfiguration, pSAXConfiguration, pParentArea);
    }

    @Override
    protected ListTeaser createElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException {
        Section section;

        try {
            section = new UniqueSectionReference(this, getAPI().getObjectLoader(), mImportConfiguration,
                    pAttributes).getSection();

        } catch (NoSuchObjectException e) {
            error("Section is not found", e);
            return null;
        } catch (Exception e) {
            throw new SAXException("Error in retrieving section", e);
        }

        String name = pAttributes.getValue("name");
        String numberOfItems = pAttributes.getValue("number-of-items");

        Collection<ListPool> lists = section.getLists();

        ListPool list = null;

        // The loop does not stop at a match, so if several lists share the name, the last one in
        // the collection is used.
        for (ListPool listPool : lists) {
            if (listPool.getName().equals(name)) {
                list = listPool;
            }
        }

        if (list == null) {
            error(String.format("List with name \"%s\" is not found in section with id \"%s\"", name,
                    section.getId()), null);
            return null;
        }

        mNumberOfItems = NumberUtils.toInt(numberOfItems, 1);

        return new ListTeaser(list.getHashKey().toURI());
    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        // Option children are parsed only when a teaser was created, so options of an unresolved
        // list-ref are not handled.
        if (mElement == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(createOptionImportHandler());
        }
    }

    @Override
    protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
        if (mElement != null) {
            for (int i = 0; i < mNumberOfItems; i++) {
                // Every copy shares the same teaser object and the same options.
                mParentArea.add(new Property(mElement, mOptions));
            }
            // Clearing the state keeps a later list-ref from reusing this teaser, its options or
            // its count.
            mElement = null;
            mOptions = null;
            mNumberOfItems = 0;
        }
    }

}
