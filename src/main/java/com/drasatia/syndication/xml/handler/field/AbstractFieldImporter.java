package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.AbstractImportHandler;

import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;

/**
 * Base for importers of one import-namespace "field" element. Each instance is bound to a single
 * Field.
 */
abstract class AbstractFieldImporter extends AbstractImportHandler implements FieldImporter {

    private static final AbstractImportHandler.ProviderStub PROVIDER = new ProviderStub("Drasatia AS", "1.0", "Import's field elements") {
        @Override
        public boolean supportsElement(
                String pNamespaceURI,
                String pLocalName,
                Attributes pAttributes) {
            return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI) && "field".equals(pLocalName);
        }
    };
    private final Field          mField;

    protected final FieldImporterFactory mFactory;

    /**
     * Initializes with the provided master handler and configurations.
     *
     * @param pFactory the factory to use when creating child import handler (if needed).
     * @param pField the field belonging to the current field importer.
     * @param pXMLImportConfiguration the {@link com.drasatia.syndication.xml.XMLImportConfiguration}.
     * @param pConfiguration the {@link SAXConfiguration}.
     */
    protected AbstractFieldImporter(
            FieldImporterFactory pFactory,
            Field pField,
            XMLImportConfiguration pXMLImportConfiguration,
            SAXConfiguration pConfiguration) {

        super(PROVIDER, pXMLImportConfiguration, pConfiguration);

        mFactory = pFactory;

        // A null field is refused with IllegalArgumentException.
        Validate.notNull(pField, "Field may not be null.");

        mField = pField;
    }

    /** {@inheritDoc} */
    @Override
    public final Field getField() {
        return mField;
    }

    /**
     * Writes a start tag into pBuffer, and a null buffer makes this a no-op. Only the local name
     * is written, so any prefix is dropped. For example ("p", no namespace, class="a&b", pEmpty
     * false) gives <p class="a&amp;b">.
     */
    protected final void insertStartElement(
            StringBuilder pBuffer,
            String pNamespaceURI,
            String pLocalName,
            Attributes pAttributes,
            boolean pEmpty) {
        // nothing to do here
        if (pBuffer == null) {
            return;
        }

        pBuffer.append("<");
        pBuffer.append(pLocalName);

        // The import namespace itself is never declared. Any other non-blank namespace becomes a
        // default xmlns declaration on this tag.
        if (!StringUtils.isBlank(pNamespaceURI)
                && !"http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)) {
            pBuffer.append(" xmlns=\"");
            pBuffer.append(pNamespaceURI);
            pBuffer.append("\"");
        }

        if (pAttributes != null) {
            for (int i = 0; i < pAttributes.getLength(); i++) {
                pBuffer.append(" ");
                // Attribute names go out as given; only the values are escaped.
                pBuffer.append(pAttributes.getQName(i));
                pBuffer.append("=\"");
                final String value = pAttributes.getValue(i);
                pBuffer.append(StringEscapeUtils.escapeXml(value));
                pBuffer.append("\"");
            }
        }

        if (pEmpty) {
            pBuffer.append("/");
        }

        pBuffer.append(">");
    }

    /**
     * Checks that provided parameters match a field element.
     *
     * @param pNamespaceURI the namespace URI of an element.
     * @param pLocalName the name (local) of an element.
     * @return <code>true</code> if the element matches a field element, otherwise this method returns <code>false</code>.
     */
    protected boolean isFieldElement(String pNamespaceURI, String pLocalName) {
        // pLocalName must not be null.
        return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
               && pLocalName.equals("field");
    }



}
