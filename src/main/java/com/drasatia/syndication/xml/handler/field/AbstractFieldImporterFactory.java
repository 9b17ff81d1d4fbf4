/*
 * Chooses and creates the FieldImporter that parses one field element, based on whether the Field
 * is an array and on its type code. Each call returns a new importer built with this factory and
 * the two stored configurations. Importers that need children therefore create them through the
 * same factory: ArrayFieldImporter passes true for the suppress flag to get the importer for a
 * single element of the array.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.TypeImpl;

import org.apache.log4j.Logger;

/**
 * Holds the creation of the specific {@link FieldImporter} types.
 */
class AbstractFieldImporterFactory implements FieldImporterFactory {
    protected final Logger                 mLogger = Logger.getLogger(getClass());

    protected XMLImportConfiguration mXMLImportConfiguration;
    protected SAXConfiguration mSAXConfiguration;

    /**
     * Initializes with the specified configurations.
     *
     * @param pXMLImportConfiguration the {@link com.drasatia.syndication.xml.XMLImportConfiguration}.
     * @param pSAXConfiguration the {@link SAXConfiguration}.
     */
    public AbstractFieldImporterFactory(XMLImportConfiguration pXMLImportConfiguration, SAXConfiguration pSAXConfiguration) {
        mXMLImportConfiguration = pXMLImportConfiguration;
        mSAXConfiguration = pSAXConfiguration;
    }

    /** {@inheritDoc} */
    @Override
    public FieldImporter createFieldTypeImporter(final Field pField, boolean pSuppressArrayTypeImporter) {
        FieldImporter fieldImporter = null;


        // Array fields go to ArrayFieldImporter unless suppressed. With suppression the same array
        // Field falls through to its element type, so ArrayFieldImporter does not create another
        // ArrayFieldImporter for each value.
        if(!pSuppressArrayTypeImporter && pField.isArray()) {
            fieldImporter = new ArrayFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
        } else {
            final int type = pField.getType().getType();
            switch (type) {
                // Text goes through createBasicFieldImporter so a subclass can substitute its own
                // text importer.
                case TypeImpl.TEXT:
                    fieldImporter = createBasicFieldImporter(pField);
                    break;
                case TypeImpl.NUMBER:
                    fieldImporter = new NumberFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.DATE:
                    fieldImporter = new DateFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.BOOLEAN:
                    fieldImporter = new BooleanFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.ENUMERATION:
                    fieldImporter = new EnumerationFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.SCHEDULE:
                    fieldImporter = new ScheduleFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.COMPLEX:
                    fieldImporter = new ComplexFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.URI:
                    fieldImporter = new URIFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                // LINK fields are read by BinaryFieldImporter, which relies on this mapping when
                // it casts the field type to a content Link to check mime types.
                case TypeImpl.LINK:
                    fieldImporter = new BinaryFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                case TypeImpl.COLLECTION:
                    fieldImporter = new CollectionFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
                    break;
                // Any type code not listed fails the import of this field instead of returning a
                // null importer.
                default:
                    throw new UnsupportedOperationException("Unsupported field type.");
            }
        }

        return fieldImporter;
    }

    /** {@inheritDoc} */
    @Override
    public FieldImporter createFieldTypeImporter(Field pField) {
        // Same as passing false, so array fields get an ArrayFieldImporter.
        return createFieldTypeImporter(pField, false);
    }

    protected FieldImporter createBasicFieldImporter(final Field pField) {
        return new BasicFieldImporter(this, pField, mXMLImportConfiguration, mSAXConfiguration);
    }
}
