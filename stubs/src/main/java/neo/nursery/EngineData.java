// Stand-in for the content engine's stored data: seeds the in-memory engine from a plain engine.xml.
package neo.nursery;

import java.io.File;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.log4j.Logger;

import neo.xredsys.api.Publication;
import neo.xredsys.api.Repository;
import neo.xredsys.api.Section;

/**
 * Reads <code>engine.xml</code>: <code>publication</code> elements with nested <code>section</code>
 * elements (one may be <code>default="true"</code>), <code>user</code> and <code>role</code>
 * elements.
 */
public final class EngineData {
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
                addSections(publication.getId(), publication.getRootSection().getId(), element.getChildElements("section"));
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
