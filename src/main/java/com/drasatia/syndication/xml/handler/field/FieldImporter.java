package com.drasatia.syndication.xml.handler.field;

import com.drasatia.syndication.xml.handler.ImportHandler;

import neo.xredsys.content.type.Field;

/**
 * Every field within <code>FieldsHandler</code> shall be represented by this importer. Apart from
 * supporting all operations of {@link ImportHandler}, an importer shall hold the field being
 * imported and the value of the field.
 * 
 */
public interface FieldImporter extends ImportHandler {

    /**
     * Get the field value.
     * 
     * @return field value.
     */
    public Object getFieldValue();

    /**
     * Get the <code>Field</code> being imported.
     * 
     * @return a reference to the <code>Field</code> object.
     */
    Field getField();

}
