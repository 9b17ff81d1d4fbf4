/*
 * Builds a layout Group from a "group" element nested in a parent area. The "name" attribute
 * selects a GroupDescriptor from the layout group definitions of the configured publication, and
 * an optional "label" is applied. The group is rejected unless the parent area's descriptor can
 * contain it. Child handlers then read option fields into mOptions and nested areas into the
 * group. The option fields come from both the area's option descriptor and the group's options
 * descriptor. When the element ends, the collected options are copied into the group, and keys
 * that belong to the group are taken out of mOptions before the superclass finishes the element.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.FieldImporterFactory;
import com.drasatia.syndication.xml.handler.field.SummaryFieldImporterFactory;
import com.drasatia.syndication.xml.util.PropertyDescriptorToFieldConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GroupImportHandler extends AbstractElementImportHandler<Group> {
    public GroupImportHandler(ImportHandler pParentImportHandler, XMLImportConfiguration pImportConfiguration,
                              SAXConfiguration pSAXConfiguration, Area pParentArea) {
        // The stub accepts only the local name "group" in DEFAULT_NAMESPACE.
        super(pParentImportHandler, new ProviderStub("Drasatia AS", "1.0", "Import's group") {

            @Override
            public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
                return ImportHandler.DEFAULT_NAMESPACE.equals(pNamespaceURI) &&
                        "group".equals(pLocalName);
            }
        }, pImportConfiguration, pSAXConfiguration, pParentArea);
        // The check runs after the superclass constructor has already received the area, because
        // Java requires the super call to come first.
        Validate.notNull(pParentArea, "Parent area may not be null");
    }

    @Override
    protected Group createElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException {
        String groupName = pAttributes.getValue("name");
        String groupLabel = pAttributes.getValue("label");
        // isBlank rejects null, empty and whitespace-only names alike.
        if (StringUtils.isBlank(groupName)) {
            throw new SAXException("Group name may not be null");
        }
        LayoutGroupDefinitionManager layoutGroupDefinitionManager = mImportConfiguration.getLayoutGroupDefinitionManager();
        Map<String, GroupDescriptor> groupDescriptors = layoutGroupDefinitionManager.getLayoutGroupDescriptors(mImportConfiguration.getPublicationId());
        // For a name that the publication does not define, get returns null, and that null is
        // passed to the Group constructor.
        GroupDescriptor groupDescriptor = groupDescriptors.get(groupName);

        Group group = new Group(groupDescriptor);
        if (StringUtils.isNotEmpty(groupLabel)) {
            group.setLabel(groupLabel);
        }

        // The containment check runs after the label is set. A failure aborts the element with a
        // message such as "Group 'teaser' is not allowed inside 'main' area".
        if (mParentArea.getDescriptor().canContain(group) == false) {
            throw new SAXException(String.format("Group '%s' is not allowed inside '%s' area",
                    groupName, mParentArea.getDescriptor().getName()));
        }

        return group;
    }

    /**
     * Returns null when no group was created. Otherwise the field list holds the area's option
     * fields first and then the group's, each in descriptor iteration order. A missing descriptor
     * adds no fields.
     */
    private ImportHandler createGroupOptionImportHandler() {
        if (mElement == null) {
            return null;
        }

        AreaDescriptor areaDescriptor = mParentArea.getDescriptor();
        MapPropertyDescriptor areaOptionPropDesc = areaDescriptor.getOptionPropertyDescriptor();
        List<Field> fields = new LinkedList<Field>();
        if (areaOptionPropDesc != null) {
            for (PropertyDescriptor propertyDescriptor : areaOptionPropDesc) {
                fields.add(PropertyDescriptorToFieldConverter.createField(propertyDescriptor));
            }
        }

        MapPropertyDescriptor groupOptionPropDesc = mElement.getDescriptor().getOptionsDescriptor();
        if (groupOptionPropDesc != null) {
            for (PropertyDescriptor propertyDescriptor : groupOptionPropDesc) {
                fields.add(PropertyDescriptorToFieldConverter.createField(propertyDescriptor));
            }
        }

        FieldImporterFactory factory = new SummaryFieldImporterFactory(mImportConfiguration, mSAXConfiguration);
        // The option handler is given mOptions, which handleEndElement reads later.
        return new OptionFieldImportHandler(mImportConfiguration, mSAXConfiguration, mOptions, fields, factory);

    }
    
    @Override
    protected void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {
        // Option values may be defined on the parent or on the group;
        // they are all forced into the group:
        mElement.getOptions().putAll(mOptions);
        
        // Get the option keys for the current group and get out the keys on the parent (a group
        // type without options has no options descriptor):
        if (mElement != null && mElement.getDescriptor().getOptionsDescriptor() != null) {
            // putAll has already copied every option, so this loop mainly strips group keys from
            // mOptions. For example, if mOptions is {a=1, g=2} and the group descriptor defines g,
            // the group ends up with a and g, and mOptions is left as {a=1}.
            for (PropertyDescriptor propertyDescriptor : mElement.getDescriptor().getOptionsDescriptor()) {
                final Object optValue = mOptions.get(propertyDescriptor.getName());
                if (optValue != null) {
                    mElement.getOptions().put(propertyDescriptor.getName(), optValue);
                    // Removing from mOptions is safe here because the loop iterates the
                    // descriptor, not the map.
                    mOptions.remove(propertyDescriptor.getName());
                }
            }
        }
        // The superclass completes the element only after the options have been settled.
        super.handleEndElement(pNamespaceURI, pLocalName);
    }

    
    
    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        if (mElement == null)
            return Collections.emptyList();

        ImportHandler importHandler = new AreaImportHandler(this, mImportConfiguration, mSAXConfiguration, mElement);
        // createGroupOptionImportHandler returns null only when mElement is null, which was ruled
        // out above, so this list holds no null. The option handler comes before the area handler.
        return Arrays.asList(createGroupOptionImportHandler(), importHandler);
    }

}
