// Stand-in for the content engine's stored data: seeds the in-memory engine from a plain engine.xml.
package neo.nursery;

import java.io.File;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.log4j.Logger;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.GroupDescriptor;

import neo.xredsys.api.Publication;
import neo.xredsys.api.Repository;
import neo.xredsys.api.Section;
import neo.xredsys.content.layout.GridElementGroup;
import neo.xredsys.content.layout.GridLayout;
import neo.xredsys.content.layout.LayoutGroupDefinitionManager;
import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.content.layout.TemplateManager;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ComplexImpl;
import neo.xredsys.content.type.EnumerationImpl;
import neo.xredsys.content.type.FieldImpl;
import neo.xredsys.content.type.LinkImpl;
import neo.xredsys.content.type.OptionImpl;
import neo.xredsys.content.type.RelationType;
import neo.xredsys.content.type.Summary;
import neo.xredsys.content.type.TypeImpl;
import neo.xredsys.content.type.TypeManager;

/**
 * Reads <code>engine.xml</code>: <code>publication</code> elements (<code>staging="true"</code> for one
 * whose articles can have staged variants) with nested <code>section</code>
 * elements (one may be <code>default="true"</code>), <code>layout</code> elements (name, kind) and
 * <code>article-type</code> elements (<code>field</code> elements with a <code>type</code> code,
 * <code>summary</code>, <code>relation-type</code>), <code>page-layout</code> elements (section page
 * group layouts for the component <code>/neo/io/managers/LayoutGroupDefinitionManager</code>: name,
 * <code>root="false"</code> for a nested group type, <code>area</code> and <code>option</code>
 * elements) and <code>grid-layout</code> elements (name, id, <code>placement</code> elements naming
 * the area of a priority) and <code>user</code> elements owned by the publication; <code>user</code>
 * (owned by the first publication) and <code>role</code> elements.
 */
public final class EngineData {
    private static final String GROUPS = "/neo/io/managers/LayoutGroupDefinitionManager";
    private final Logger mLogger = Logger.getLogger(getClass());
    private final File mFile;

    /**
     * @param pFile the engine data file
     */
    public EngineData(File pFile) {
        mFile = pFile;
    }

    /**
     * Creates the objects the file describes in the engine.
     *
     * @throws Exception when the file can't be read
     */
    public void load() throws Exception {
        Element root = new Builder().build(mFile).getRootElement();
        Repository repository = Repository.getInstance();
        for (Element element : root.getChildElements()) {
            switch (element.getLocalName()) {
            case "publication":
                Publication publication = repository.createPublication(element.getAttributeValue("name"));
                repository.setStagingEnabled(publication.getId(), "true".equals(element.getAttributeValue("staging")));
                addSections(publication.getId(), publication.getRootSection().getId(), element.getChildElements("section"));
                for (Element layout : element.getChildElements("layout")) {
                    LayoutManager.getLayoutManager().addLayout(publication.getId(),
                            layout.getAttributeValue("name"), layout.getAttributeValue("kind"));
                }
                for (Element type : element.getChildElements("article-type")) {
                    TypeManager.getInstance().addArticleType(publication.getId(), createArticleType(type));
                }
                LayoutGroupDefinitionManager groups = (LayoutGroupDefinitionManager) GlobalBus.lookupSafe(GROUPS);
                for (Element layout : element.getChildElements("page-layout")) {
                    groups.addGroupDescriptor(publication.getId(), layout.getAttributeValue("name"),
                            createGroupDescriptor(layout));
                }
                for (Element layout : element.getChildElements("grid-layout")) {
                    TemplateManager.getTemplateManager().addGridLayout(publication.getId(), createGridLayout(layout));
                }
                for (Element user : element.getChildElements("user")) {
                    repository.createUser(user.getAttributeValue("username"), user.getAttributeValue("first-name"),
                            user.getAttributeValue("last-name"), publication.getId());
                }
                break;
            case "user":
                repository.createUser(element.getAttributeValue("username"),
                        element.getAttributeValue("first-name"), element.getAttributeValue("last-name"));
                break;
            case "role":
                repository.createRole(element.getAttributeValue("name"), element.getAttributeValue("context"));
                break;
            default:
                mLogger.warn("Unknown engine data element: " + element.getLocalName());
            }
        }
    }

    /**
     * A group layout: <code>area</code> elements (name, <code>groups</code>: the comma-separated
     * group layouts it allows, default all; <code>option</code> elements for the elements placed in
     * it, <code>area-option</code> elements for the area itself) and <code>option</code> elements.
     */
    private GroupDescriptor createGroupDescriptor(Element pElement) {
        GroupDescriptor group = new GroupDescriptor(pElement.getAttributeValue("name"),
                !"false".equals(pElement.getAttributeValue("root")));
        for (Element area : pElement.getChildElements("area")) {
            String groups = area.getAttributeValue("groups");
            group.addAreaDescriptor(new AreaDescriptor(area.getAttributeValue("name"),
                    createOptions(area.getChildElements("option")), createOptions(area.getChildElements("area-option")),
                    groups == null ? new String[0] : groups.split(",")));
        }
        group.setOptionsDescriptor(createOptions(pElement.getChildElements("option")));
        return group;
    }

    /**
     * Text options, one an element (name, <code>default</code>, <code>nullable</code>).
     *
     * @return the options, or null when there are none
     */
    private MapPropertyDescriptor createOptions(Elements pOptions) {
        MapPropertyDescriptor options = pOptions.size() == 0 ? null : new MapPropertyDescriptor("options");
        for (Element option : pOptions) {
            PropertyDescriptor descriptor = new PropertyDescriptor(option.getAttributeValue("name"), String.class);
            descriptor.setDefaultValue(option.getAttributeValue("default"));
            descriptor.setNullable(!"false".equals(option.getAttributeValue("nullable")));
            options.addChildPropertyDescriptor(descriptor);
        }
        return options;
    }

    private GridLayout createGridLayout(Element pElement) {
        GridLayout grid = new GridLayout(pElement.getAttributeValue("name"),
                Integer.parseInt(pElement.getAttributeValue("id")));
        for (Element placement : pElement.getChildElements("placement")) {
            grid.addElementGroup(Integer.parseInt(placement.getAttributeValue("priority")),
                    new GridElementGroup(placement.getAttributeValue("area")));
        }
        return grid;
    }

    private ArticleType createArticleType(Element pElement) {
        ArticleType type = new ArticleType(pElement.getAttributeValue("name"));
        for (Element field : pElement.getChildElements("field")) {
            type.addField(createField(field));
        }
        Element summaryElement = pElement.getFirstChildElement("summary");
        if (summaryElement != null) {
            Summary summary = new Summary();
            for (Element field : summaryElement.getChildElements("field")) {
                summary.addField(createField(field));
            }
            type.setSummary(summary);
        }
        for (Element relation : pElement.getChildElements("relation-type")) {
            type.addRelationType(new RelationType(relation.getAttributeValue("name")));
        }
        type.setBinaryField(pElement.getAttributeValue("binary-field"));
        return type;
    }

    /**
     * A field: <code>name</code>, <code>type</code> code (default 1), <code>array</code>,
     * <code>mimetype</code>; enumerations hold <code>option</code> elements and <code>multiple</code>,
     * complex fields their sub-<code>field</code>s, links <code>relation</code> and
     * <code>mime-types</code>; <code>option-field</code> elements are the field's options.
     */
    private FieldImpl createField(Element pElement) {
        FieldImpl field = new FieldImpl(pElement.getAttributeValue("name"));
        String code = pElement.getAttributeValue("type");
        switch (code == null ? TypeImpl.TEXT : Integer.parseInt(code)) {
        case TypeImpl.ENUMERATION:
            EnumerationImpl enumeration = new EnumerationImpl();
            enumeration.setMultiple("true".equals(pElement.getAttributeValue("multiple")));
            for (Element option : pElement.getChildElements("option")) {
                enumeration.addOption(new OptionImpl(option.getAttributeValue("value"), option.getAttributeValue("label")));
            }
            field.setType(enumeration);
            break;
        case TypeImpl.COMPLEX:
            ComplexImpl complex = new ComplexImpl();
            for (Element child : pElement.getChildElements("field")) {
                complex.addField(createField(child));
            }
            field.setType(complex);
            break;
        case TypeImpl.LINK:
            String mimeTypes = pElement.getAttributeValue("mime-types");
            field.setType(new LinkImpl(pElement.getAttributeValue("relation"),
                    mimeTypes == null ? new String[0] : mimeTypes.split(",")));
            break;
        default:
            field.setType(new TypeImpl(code == null ? TypeImpl.TEXT : Integer.parseInt(code)));
        }
        field.setArray("true".equals(pElement.getAttributeValue("array")));
        field.setMimetype(pElement.getAttributeValue("mimetype"));
        for (Element option : pElement.getChildElements("option-field")) {
            field.addOptionField(createField(option));
        }
        return field;
    }

    private void addSections(int pPublicationId, int pParentId, Elements pSections) {
        for (Element element : pSections) {
            Section section = Repository.getInstance().createSection(pPublicationId, pParentId,
                    element.getAttributeValue("name"), element.getAttributeValue("unique-name"));
            if ("true".equals(element.getAttributeValue("default"))) {
                Repository.getInstance().setDefaultSection(pPublicationId, section.getId());
            }
            addSections(pPublicationId, section.getId(), element.getChildElements("section"));
        }
    }
}
