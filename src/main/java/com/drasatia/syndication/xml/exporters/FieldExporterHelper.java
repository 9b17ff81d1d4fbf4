package com.drasatia.syndication.xml.exporters;

import com.drasatia.syndication.xml.ExportConfiguration;
import com.drasatia.syndication.xml.exporters.fields.BasicFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.CollectionFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.DateFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.EnumerationFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.FieldExporter;
import com.drasatia.syndication.xml.exporters.fields.LinkFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.MultiNodeFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.ScheduleFieldExporter;
import com.drasatia.syndication.xml.exporters.fields.TextFieldExporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.IOObject;
import neo.xredsys.content.type.Complex;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.TypeImpl;

import nu.xom.Element;
import nu.xom.Node;

import org.apache.commons.lang.Validate;

/** Helper class for exporting fields of the {@link Field} type. */
class FieldExporterHelper
{
   /** The {@link IOObject} of which fields are exported. */
   private final IOObject mObject;

   /** The {@link ExportConfiguration} to use. */
   private final ExportConfiguration mConfiguration;

   /** FieldExporter to use for complex fields. */
   private final FieldExporter mComplexFieldExporter;

   /** Custom FieldExporters to be used individually for a field's datatype. */
   private final Map<Integer, FieldExporter> mCustomFieldExporters;

   /**
    * The FieldExporters to be used individually for a field's datatype,
    * keyed by the numeric datatype id.
    */
   @SuppressWarnings("serial")
   private static Map<Integer, FieldExporter> sFieldExporters =
      new HashMap<Integer, FieldExporter>()
      {
         {
            // NUMBER, BOOLEAN and URI each get their own TextFieldExporter instance; COMPLEX is
            // absent here because complex fields are resolved per helper instance.
            put(TypeImpl.TEXT, new BasicFieldExporter());
            put(TypeImpl.NUMBER, new TextFieldExporter());
            put(TypeImpl.URI, new TextFieldExporter());
            put(TypeImpl.BOOLEAN, new TextFieldExporter());
            put(TypeImpl.DATE, new DateFieldExporter());
            put(TypeImpl.LINK, new LinkFieldExporter());
            put(TypeImpl.ENUMERATION, new EnumerationFieldExporter());
            put(TypeImpl.SCHEDULE, new ScheduleFieldExporter());
            put(TypeImpl.COLLECTION, new CollectionFieldExporter());
         }
      };

   public FieldExporterHelper(IOObject pObject,
                              ExportConfiguration pConfiguration)
   {
      // With an empty map, every non-complex field uses the shared defaults.
      this(pObject, pConfiguration, Collections.<Integer, FieldExporter>emptyMap());
   }

   public FieldExporterHelper(IOObject pObject,
                              ExportConfiguration pConfiguration,
                              Map<Integer, FieldExporter> pCustomFieldExporters)
   {
      // Only the object is checked; the configuration may be null and is passed on to the field
      // exporters as is.
      Validate.notNull(pObject, "pObject may not be null");

      mObject = pObject;
      mConfiguration = pConfiguration;
      // Created per helper because the inner class calls back into handleField, so nested fields
      // reuse this helper's object, configuration and custom exporters.
      mComplexFieldExporter = new ComplexFieldExporter();
      // Stored as given, not copied; the map must be non-null, since the lookup below calls
      // containsKey on it.
      mCustomFieldExporters = pCustomFieldExporters;
   }

   /** {@link Field} exporter for complex fields contained in many others. */
   class ComplexFieldExporter extends MultiNodeFieldExporter<Map<String, Object>>
   {
      @Override
      protected void exportNodes(Field pField,
                                 Map<String, Object> pValue,
                                 IOObject pObject,
                                 ExportConfiguration pConfiguration,
                                 List<Node> pNodes)
      {
         // The cast holds because this exporter is only chosen for datatype 9.
         Complex complex = (Complex) pField.getType();

         for (Field field : complex.getFields())
         {
            // A subfield missing from the value map gives null, and handleField then returns null,
            // so the subfield is left out.
            Object value = pValue.get(field.getName());
            Element element = handleField(field, value);
            if (element != null)
            {
               pNodes.add(element);
            }
         }
      }
   }

   /**
    * Handle a field and create the appropriate xml element for it.
    * 
    * @param pField The field to handle
    * @param pValue The field's value
    * @return The xml element.
    */
   public Element handleField(Field pField, Object pValue)
   {
      // A null field or value produces no element, and neither does a datatype with no exporter.
      if (pField != null && pValue != null)
      {
         FieldExporter exporter = getFieldExporterFor(pField);

         return exporter == null ? null : exporter.export(pField,
                                                          pValue,
                                                          mObject,
                                                          mConfiguration);
      }
      else
      {
         return null;
      }
   }

   /**
    * Get the {@link FieldExporter} for the specified {@link Field}.
    * 
    * @param pField The field to handle
    * @return The {@link FieldExporter} for <code>pField</code>, null if not
    * found.
    */
   private FieldExporter getFieldExporterFor(Field pField)
   {
      // Datatype 9 is checked first, so a custom exporter registered under 9 is never used;
      // complex fields always go to the inner exporter bound to this helper.
      switch (pField.getType().getType())
      {
         case TypeImpl.COMPLEX:
            return mComplexFieldExporter;

         default:
            // A custom exporter registered for a datatype id replaces the shared default for that
            // id; ids found in neither map yield null.
            if (mCustomFieldExporters.containsKey(pField.getType().getType()))
            {
               return mCustomFieldExporters.get(pField.getType().getType());
            }
            else
            {
               return sFieldExporters.get(pField.getType().getType());
            }
      }
   }
}
