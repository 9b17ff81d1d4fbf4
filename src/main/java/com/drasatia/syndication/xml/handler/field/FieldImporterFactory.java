package com.drasatia.syndication.xml.handler.field;

import neo.xredsys.content.type.Field;

/**
 * Implementations of <code>FieldImporterFactory</code> shall provide methods to create field
 * importers. A field importer shall handle one or many <code>FieldType</code>.
 * 
 */
public interface FieldImporterFactory {

    /**
     * Create a field type importer for the specified field.
     * 
     * @param pField the Drasatia Syndication object type representing the field.
     * 
     * @return a specialized field type importer for the field.
     */
    FieldImporter createFieldTypeImporter(Field pField);

    /**
     * Create a field type importer for the specified field.
     * 
     * @param pField the Drasatia Syndication object type representing the field.
     * 
     * @param pSuppressArrayTypeImporter - if this is set to <tt>true</tt> no array importer is
     *        created, even for an array field.
     * 
     * @return a specialized field type importer for the field.
     */
    FieldImporter createFieldTypeImporter(Field pField, boolean pSuppressArrayTypeImporter);
}
