package com.drasatia.syndication.xml.exporters;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.fields.FieldExporter;
import com.drasatia.syndication.xml.util.PropertyDescriptorToFieldConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IndexPage;
import neo.xredsys.api.ListPool;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Pool;
import neo.xredsys.api.Publication;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.Summary;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

/**
 * Exports a section page and all its sub objects.
 *
 */
public class SectionPageExporter extends PoolExporter<IndexPage> {

    public static final String ACTIVATION_DATE = "activatedate";
    private Map<Integer, FieldExporter> mFieldExporters;

    public SectionPageExporter() {
        super("frontpage", "frontpageDraft");
        mFieldExporters = new HashMap<Integer, FieldExporter>();
    }

    /**
     * Registering a second exporter for the same type replaces the first.
     */
    public void addFieldExporter(Integer pType, FieldExporter pFieldExporter) {
        mFieldExporters.put(pType, pFieldExporter);
    }

    /**
     * The returned view is read-only but backed by the live map, so later additions show through.
     */
    public Map<Integer, FieldExporter> getFieldExporters() {
        return Collections.unmodifiableMap(mFieldExporters);
    }

    /**
     * Rejects section page drafts unless staged objects should be exported;
     * otherwise defers to the inherited check.
     */
    @Override
    public boolean accepts(IOObject pIOObject, ExportConfiguration pConfiguration) {

        if (pIOObject instanceof IndexPage == false) {
            // nothing smart we can do...
            return super.accepts(pIOObject, pConfiguration);
        }

        // Only IndexPage drafts of type "frontpageDraft" are filtered; published pages always go
        // on to the inherited check.
        if (isDraft((Pool) pIOObject) && !pConfiguration.getExportStaged()) {
            // this object is a section page or section page draft. We want to
            // skip it if it is a draft and we should not export staged objects.
            return false;
        }

        return super.accepts(pIOObject, pConfiguration);
    }

    private boolean isDraft(Pool pPool) {
        return pPool instanceof IndexPage
                && "frontpageDraft".equals(pPool.getType().getName());
    }

    /**
     * Build the XML structure for the given section page.
     */
    @Override
    public Element build(IndexPage pIndexPage, ExportConfiguration pConfiguration) {

        Element root = createElement("section-page");
        addDefaultAttributes(root, pIndexPage);

        Group sectionPage = pIndexPage.getElements();
        root.addAttribute(new Attribute("layout-name", sectionPage
            .getDescriptor().getName()));

        // The activation date attribute is omitted, not written empty, when no date is set.
        if (pIndexPage.getActivateDate() != null) {
            root.addAttribute(new Attribute(ACTIVATION_DATE, pIndexPage
                .getActivateDate().toString()));
        }

        // section page options
        Map<String, Object> options = sectionPage.getOptions();
        MapPropertyDescriptor optionDescriptor = sectionPage.getDescriptor()
            .getOptionsDescriptor();
        handleOptionsMap(root, options, optionDescriptor, pConfiguration,
            pIndexPage);

        // Areas
        List<Area> list = sectionPage.getAreas();
        handleAreas(pIndexPage, root, list, pConfiguration);

        return root;
    }

    /**
     * Appends an options element with all options as fields within it.
     * 
     * @param pRoot
     *            the root
     * @param pOptions
     *            a HashMap with all options.
     * @param pMapPropertyDescriptor
     *            contains the options as PropertyDescriptors
     * @param pConfiguration
     *            the configuration
     * @param pIndexPage
     *            the section page
     */
    private void handleOptionsMap(Element pRoot,
            Map<String, Object> pOptions,
            MapPropertyDescriptor pMapPropertyDescriptor,
            ExportConfiguration pConfiguration,
            IndexPage pIndexPage) {

        // An empty map writes no options element at all. Null values are skipped, so a map holding
        // only nulls still writes an empty options element.
        if (pOptions.isEmpty() == false) {
            Element optionRoot = createElement("options");
            Set<Map.Entry<String, Object>> set = pOptions.entrySet();

            for (Map.Entry<String, Object> stringObjectEntry : set) {
                if (stringObjectEntry.getValue() == null) {
                    continue;
                }

                Element fieldElement = createFieldElement(
                    stringObjectEntry.getKey(),
                    stringObjectEntry.getValue(),
                    pConfiguration,
                    pMapPropertyDescriptor == null ? null : pMapPropertyDescriptor
                        .getChildPropertyDescriptor(stringObjectEntry.getKey()),
                    pIndexPage);

                optionRoot.appendChild(fieldElement);
            }
            pRoot.appendChild(optionRoot);
        }
    }

    /**
     * Handle the areas of the given section page. The list of {@link Area}
     * instances is most likely the list of areas in the section page, but can
     * be a subset. Each {@link com.drasatia.domain.index.Element} within the
     * area will also be handled.
     * 
     * @param pIndexPage
     *            the section page
     * @param pElement
     *            the parent element that {@link Area} elements will be appended
     *            to
     * @param pAreas
     *            the list of area instances to export
     * @param pConfiguration
     *            the export configuration that controls stage, publish etc.
     *            behaviour
     */
    private void handleAreas(IndexPage pIndexPage,
            Element pElement,
            List<Area> pAreas,
            ExportConfiguration pConfiguration) {

        for (Area area : pAreas) {
            Element areaElement = createElement("area");
            areaElement.addAttribute(new Attribute("name", area.getDescriptor()
                .getName()));

            // Area options are described by the option descriptor named "current" on the area
            // descriptor.
            handleOptionsMap(
                areaElement,
                area.getOptions(),
                area.getDescriptor().getOptionPropertyDescriptor("current"),
                pConfiguration,
                pIndexPage);

            // Each area is appended after all its elements are handled; groups recurse back into
            // handleAreas, so nesting follows the group structure.
            for (Property<com.drasatia.domain.index.Element> property : area) {
                handleProperty(pIndexPage, areaElement, property, pConfiguration);
            }

            pElement.appendChild(areaElement);
        }
    }

    /**
     * Creates a new {@link Element} that holds the options of a
     * {@link com.drasatia.domain.index.Element}.
     * 
     * <p>
     * Creates the {@link Element} with the {@link String} "options" and adds
     * individual options (fields) within it.
     * </p>
     * 
     * @param pContainerElement
     *            the container for the options
     * @param pArea
     *            the containing area, never null.
     * @param pProperty
     *            a property of the area that should get options, never null.
     *            The value of such a property will probably be a concrete type
     *            of {@link com.drasatia.domain.index.Element}.
     * @param pConfiguration
     *            the export configuration instance, never null.
     * @param pIndexPage
     *            the containing index page, never null.
     */
    private void handleOptions(Element pContainerElement,
            Area pArea,
            Property<com.drasatia.domain.index.Element> pProperty,
            ExportConfiguration pConfiguration,
            IndexPage pIndexPage) {

        AreaDescriptor areaDescriptor = pArea.getDescriptor();
        // When the area declares no options nothing is written, not even the options carried by
        // the property or by a group value.
        if (areaDescriptor.getOptionPropertyDescriptor() == null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format(
                    "AreaDescriptor: '%s' doesn't have any options",
                    areaDescriptor.getName()));
            }

            return;
        }

        // Property options go in first and group options are merged over them, so on a duplicate
        // key the group's value wins. The same holds for descriptors: a group descriptor replaces
        // the area's descriptor of the same name.
        Map<String, Object> options = new HashMap<String, Object>();

        if (pProperty.getOptions() != null) {
            options.putAll(pProperty.getOptions());
        }

        Element optionsElement = createElement("options");
        Map<String, PropertyDescriptor> optionalProperties = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor propertyDescriptor : areaDescriptor
            .getOptionPropertyDescriptor()) {
            optionalProperties.put(propertyDescriptor.getName(),
                propertyDescriptor);
        }

        if (pProperty.getValue() instanceof Group) {
            Map<String, Object> groupOptions = ((Group) pProperty.getValue())
                .getOptions();
            if (groupOptions != null) {
                options.putAll(groupOptions);
            }

            MapPropertyDescriptor groupOptionDescriptor = ((Group) pProperty
                .getValue()).getDescriptor().getOptionsDescriptor();
            if (groupOptionDescriptor != null) {
                for (PropertyDescriptor propertyDescriptor : groupOptionDescriptor) {
                    optionalProperties.put(propertyDescriptor.getName(),
                        propertyDescriptor);
                }
            }
        }

        handleOptionFields(
            optionsElement,
            optionalProperties,
            options,
            pConfiguration,
            pIndexPage);

        // An options element is appended only when at least one option had both a value and a
        // descriptor.
        if (optionsElement.getChildCount() > 0) {
            pContainerElement.appendChild(optionsElement);
        }
    }

    /**
     * Handles and creates fields for options.
     * 
     * <p>
     * Creates a field for each option that has a value and a matching
     * {@link PropertyDescriptor}.
     * </p>
     * 
     * @param pContainerElement
     *            the container for the options
     * @param pOptionPropertyDescriptorMap
     *            the {@link PropertyDescriptor} instances that describe how to
     *            create the {@link Field} instances for the options, keyed by
     *            option name.
     * @param pOptions
     *            box that holds the options that should be exported.
     * @param pConfiguration
     *            the export configuration instance .
     * @param pIndexPage
     *            the index page the include the exported object.
     */
    private void handleOptionFields(Element pContainerElement,
            Map<String, PropertyDescriptor> pOptionPropertyDescriptorMap,
            Map<String, Object> pOptions,
            ExportConfiguration pConfiguration,
            IndexPage pIndexPage) {

        // The loop runs over descriptors, not values. An option with no matching descriptor is
        // dropped, and a descriptor with no value is skipped, so names come out in HashMap order,
        // not declaration order.
        for (Map.Entry<String, PropertyDescriptor> propertyDescriptorEntry : pOptionPropertyDescriptorMap
            .entrySet()) {
            Object value = pOptions.get(propertyDescriptorEntry.getKey());
            if (value != null) {
                Element fieldElement = createFieldElement(
                    propertyDescriptorEntry.getKey(),
                    value,
                    pConfiguration,
                    propertyDescriptorEntry.getValue(),
                    pIndexPage);

                pContainerElement.appendChild(fieldElement);
            }
        }
    }

    /**
     * Creates a new field element.
     * 
     * <p>
     * If a configuration and a {@link PropertyDescriptor} are given, the field
     * is created by the field exporters; otherwise a plain field named pName
     * holding the value as a string is created.
     * </p>
     * 
     * @param pName
     *            the name of the field. Is ignored if a PropertyDescriptor is
     *            given.
     * @param pValue
     *            value of the field. Can not be null.
     * @param pConfiguration
     *            the export configuration instance
     * @param pPropertyDescriptor
     *            a descriptor for the given value.
     * @param pIndexPage
     *            the containing index page for the Element.
     * 
     * @return the created {@link Element}
     */
    private Element createFieldElement(final String pName,
            final Object pValue,
            final ExportConfiguration pConfiguration,
            final PropertyDescriptor pPropertyDescriptor,
            final IndexPage pIndexPage) {
        // Fails fast with the field name in the message; otherwise the plain-field branch would
        // throw later from toString() without saying which option was null.
        if (pValue == null) {
            throw new NullPointerException(String.format(
                "Value of attribute %s can not be null",
                pName));
        }

        // Without a configuration or a descriptor there is no field type to pick an exporter by,
        // so the value is written as text under pName. Option keys that the map descriptor does
        // not describe, or all of them when there is no map descriptor, come through here.
        if (pConfiguration == null || pPropertyDescriptor == null) {
            Element field = createElement("field");
            field.addAttribute(new Attribute("name", pName));
            field.appendChild(convertToString(pValue));
            return field;
        }

        // A new helper is built on every call; it is given the live exporter map, so exporters
        // added later through addFieldExporter are seen by later calls.
        FieldExporterHelper fieldHelper = new FieldExporterHelper(
            pIndexPage,
            pConfiguration,
            mFieldExporters);
        return fieldHelper.handleField(
            PropertyDescriptorToFieldConverter
                .createField(pPropertyDescriptor), pValue);
    }

    /**
     * Converts an {@link Object} to a {@link String}.
     * 
     * @param pValue
     *            Value to convert.
     * @return the converted value.
     */
    private String convertToString(Object pValue) {
        return pValue.toString();
    }

    /**
     * Handles a {@link com.drasatia.domain.Property} that contains an instance
     * of {@link com.drasatia.domain.index.Element} as its value.
     * 
     * @param pIndexPage
     *            the index page in which the {@link Area} that contains the
     *            property is located.
     * @param pAreaElement
     *            The {@link Area} element that should contain the result
     * @param pProperty
     *            the property that should be handles
     * @param pConfiguration
     *            the configuration
     */
    @SuppressWarnings({
        "MethodWithMultipleReturnPoints", "MethodWithMultipleLoops",
        "OverlyLongMethod" })
    private void handleProperty(IndexPage pIndexPage,
            Element pAreaElement,
            Property<com.drasatia.domain.index.Element> pProperty,
            ExportConfiguration pConfiguration) {

        Element element = null;

        // Group is tested before the teaser types; any value that is none of the three leaves
        // element null and is silently skipped.
        if (pProperty.getValue() instanceof Group) {
            element = createElement("group");
            Group group = (Group) pProperty.getValue();
            String label = group.getLabel();
            element.addAttribute(new Attribute("name", pProperty
                .getValue().getDescriptor().getName()));
            // A null or empty label is written as an empty attribute, so the label attribute is
            // always present on a group.
            element.addAttribute(new Attribute(
                "label",
                StringUtils.isNotEmpty(label) ? label : ""));

            handleAreas(pIndexPage, element, group.getAreas(), pConfiguration);

        } else if (pProperty.getValue() instanceof ListTeaser) {
            element = createElement("list-ref");
            ListTeaser listTeaser = (ListTeaser) pProperty.getValue();

            IOHashKey listKey = IOHashKey.valueOf(listTeaser.getListURI());
            // The loaded object is cast straight to ListPool, and a missing list is not caught
            // here, unlike a missing article below.
            ListPool list = (ListPool) getObjectLoader().getObject(listKey);
            // add additional attributes (only when cross-pub...)
            if (pIndexPage.getOwnerPublicationId() != list
                .getOwnerPublicationId()) {
                addPublicationNameAttribute(element, list
                    .getOwnerPublicationId());
            }

            addDefaultAttributes(element, list);
            // The item count is always written as "1", whatever the list holds.
            element.addAttribute(new Attribute("number-of-items", "1"));
        } else if (pProperty.getValue() instanceof Teaser) {
            element = createElement("content-ref");
            Teaser teaser = (Teaser) pProperty.getValue();
            ContentSummary summary = teaser.getSummary();

            IOHashKey hashKey = IOHashKey.valueOf(summary.getContentLink()
                .getHref());
            Article article = null;

            // A teaser whose article no longer exists is dropped entirely: nothing is appended and
            // no options are handled for it.
            try {
                article = (Article) getObjectLoader().getObject(hashKey);
            } catch (NoSuchObjectException e) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(
                        "Could not find the article, it will be ignored during the export.",
                        e);
                }

                return; // Do not append anything to the pAreaElement...
            }

            // add additional attributes (only when cross-pub...)
            if (pIndexPage.getOwnerPublicationId() != article
                .getOwnerPublicationId()) {
                addPublicationNameAttribute(element, article
                    .getOwnerPublicationId());
            }

            addDefaultAttributes(element, article);

            // Add the summary fields...
            FieldExporterHelper fieldHelper = new FieldExporterHelper(
                pIndexPage,
                pConfiguration,
                mFieldExporters);
            // Summary fields follow the article type's summary definition; a field missing from
            // the teaser summary is passed as null, and the helper may then return no element.
            Summary summaryDefinition = article.getArticleType().getSummary();

            if (summaryDefinition != null) {
                for (Field field : summaryDefinition.getFields()) {
                    Element fieldElement = fieldHelper.handleField(
                        field,
                        getField(summary, field));

                    if (fieldElement != null) {
                        element.appendChild(fieldElement);
                    }
                }
            }
        }

        // Options are taken from the element's parent area, then the element is appended, so
        // options appear inside the group, list-ref or content-ref element.
        if (element != null) {
            handleOptions(
                element,
                pProperty.getValue().getParent(),
                pProperty,
                pConfiguration,
                pIndexPage);

            pAreaElement.appendChild(element);
        }
    }

    /**
     * Extracts a field from a {@link ContentSummary} instance.
     * 
     * <p>
     * This method will use the given {@link ContentSummary} to extract the
     * field from. The field name used will be extracted from the
     * {@link Field#getName()} method.
     * </p>
     * 
     * @param pSummary
     *            the instance containing the field
     * @param pField
     *            the {@link Field} describing the field.
     */
    private Object getField(ContentSummary pSummary, Field pField) {
        // The descriptor is checked first so a field the summary type does not declare gives null
        // rather than a property lookup on an unknown name.
        PropertyDescriptor descriptor = pSummary.getDescriptor()
            .getPropertyDescriptor(pField.getName());

        if (descriptor != null) {
            return pSummary.getProperty(pField.getName());
        } else {
            // field doesn't exist in the summary instance...
            return null;
        }
    }

    /**
     * Adds the publication name to the given element.
     * 
     * @param pElement
     *            the element to which the publication name should be added.
     * @param pPublicationId
     *            the ID of the publication that should be resolved.
     */
    private void addPublicationNameAttribute(Element pElement,
            int pPublicationId) {
        
        Publication publication = getObjectLoader().getPublicationById(pPublicationId);
        pElement.addAttribute(new Attribute("publication-name", publication.getName()));
    }

    @Override
    protected void addDefaultAttributes(Element pElement, Pool pEntity) {
        super.addDefaultAttributes(pElement, pEntity);

        // Drafts are flagged with staged="true" on every element built through here: the page
        // itself, lists and articles.
        if (isDraft(pEntity)) {
            pElement.addAttribute(new Attribute("staged", String.valueOf(true)));
        }
    }
}
