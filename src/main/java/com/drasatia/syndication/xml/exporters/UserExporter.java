/*
 * Turns a Person into an XML element named "user" when it is a User and "person" otherwise, with
 * source, sourceid and exported-dbid attributes and one field element for each non-empty contact
 * property. accepts admits only Person objects, and only when the configuration enables the
 * "person" object type. The username field is always attempted for a User, but for a plain Person
 * only when the associated-user flag is set.
 */
package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;

import neo.xredsys.api.IOObject;
import neo.xredsys.api.Person;
import neo.xredsys.api.User;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

public class UserExporter extends AbstractExporter<Person> {
    /**
     * When true, a plain Person with a non-blank user name also gets a username field; it is false
     * unless the setter is called.
     */
    private boolean mExportUserAssociatedWithPerson;

    public boolean isExportUserAssociatedWithPerson() {
        return mExportUserAssociatedWithPerson;
    }

    public void setExportUserAssociatedWithPerson(
        boolean pExportUserAssociatedWithPerson) {
        this.mExportUserAssociatedWithPerson = pExportUserAssociatedWithPerson;
    }

    @Override
    public boolean accepts(IOObject pObjectToExport,
        ExportConfiguration pConfiguration) {
        return pObjectToExport instanceof Person
            && pConfiguration.shouldExportObjectType("person");
    }

    @Override
    public Element build(Person pPerson, ExportConfiguration pConfiguration) {
        Element rootElement = createElement(pPerson instanceof User ? "user"
            : "person");

        addCommonAttributes(rootElement, pPerson);
        addPersonFields(rootElement, pPerson);

        // For a User the user name is passed on even if blank; addField still drops a null or
        // empty one, so only a whitespace name would be written.
        if (pPerson instanceof User
            || (mExportUserAssociatedWithPerson == true && !StringUtils
                .isBlank(pPerson.getUserName()))) {
            addField(rootElement, "username", pPerson.getUserName());
        }

        return rootElement;
    }

    private void addCommonAttributes(Element pRootElement, Person pPerson) {
        // Source falls back to "drasatia" when blank; sourceid falls back to the database id, so
        // both attributes are always present.
        pRootElement.addAttribute(new Attribute("source", StringUtils
            .isBlank(pPerson.getSourceName()) ? DEFAULT_SOURCE : pPerson
            .getSourceName()));

        pRootElement
            .addAttribute(new Attribute(
                "sourceid",
                !StringUtils.isBlank(pPerson.getSourceId()) ? pPerson
                    .getSourceId() : String.valueOf(pPerson.getId())));

        // Always holds the database id, even when sourceid carries a real source id.
        pRootElement.addAttribute(new Attribute("exported-dbid", String
            .valueOf(pPerson.getId())));
    }

    /**
     * Fields appear in this order in the output; empty values are skipped, so a person with only a
     * first name yields one field.
     */
    private void addPersonFields(Element pRootElement, Person pPerson) {
        addField(pRootElement, "first-name", pPerson.getFirstName());
        addField(pRootElement, "last-name", pPerson.getSurName());
        addField(pRootElement, "description", pPerson.getDescription());
        addField(pRootElement, "occupation", pPerson.getOccupation());
        addField(pRootElement, "address", pPerson.getAddress());
        addField(pRootElement, "email-address", pPerson.getEmailAddress());
        addField(
            pRootElement, "phone-work-direct", pPerson.getPhoneWorkDirect());
        addField(pRootElement, "phone-mobile", pPerson.getPhoneMobile());
        addField(pRootElement, "phone-private", pPerson.getPhonePrivate());
    }

    private void
        addField(Element pRootElement, String pFieldName, String pFieldValue) {
        // isEmpty treats only null and "" as empty, so a whitespace-only value is still written,
        // unlike the blank checks used for the attributes.
        if (StringUtils.isEmpty(pFieldValue) == false) {
            Element fieldElement = createElement("field");
            fieldElement.addAttribute(new Attribute("name", pFieldName));
            fieldElement.appendChild(pFieldValue);
            pRootElement.appendChild(fieldElement);
        }
    }
}
