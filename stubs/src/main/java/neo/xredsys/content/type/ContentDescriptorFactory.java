// Stand-in for the content engine's factory of content descriptors for article types.
package neo.xredsys.content.type;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.domain.schedule.Schedule;

import org.apache.commons.lang.Validate;

/**
 * Builds the {@link ContentDescriptor} of an article type: content type = the type name, one
 * property group {@value #DEFAULT_GROUP} with a property per field, and a summary descriptor
 * (same content type) whose group holds a property per field of the type's {@link Summary}
 * (empty when the type has none). Built afresh on each call, so it follows the current type.
 * Registered on the component bus as {@code /neo/io/content/ContentDescriptorFactory}.
 */
public class ContentDescriptorFactory
{
  /** Name of the property group holding the fields. */
  public static final String DEFAULT_GROUP = "COM.DRASATIA.DEFAULT";

  /**
   * Creates the factory.
   */
  public ContentDescriptorFactory()
  {
  }

  /**
   * @param pArticleType the article type
   * @param pContext unused; callers pass null
   * @return the descriptor of the article type, with its summary descriptor
   */
  public ContentDescriptor createContentDescriptorForArticle(ArticleType pArticleType, Object pContext)
  {
    Validate.notNull(pArticleType, "pArticleType may not be null");
    ContentDescriptor descriptor = new ContentDescriptor(pArticleType.getName());
    descriptor.addPropertyGroup(DEFAULT_GROUP, toPropertyDescriptors(pArticleType.getFields()));
    ContentDescriptor summaryDescriptor = new ContentDescriptor(pArticleType.getName());
    Summary summary = pArticleType.getSummary();
    summaryDescriptor.addPropertyGroup(DEFAULT_GROUP,
        toPropertyDescriptors(summary == null ? new Field[0] : summary.getFields()));
    descriptor.setSummaryDescriptor(summaryDescriptor);
    return descriptor;
  }

  private static List<PropertyDescriptor> toPropertyDescriptors(Field[] pFields)
  {
    List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>(pFields.length);
    for (Field field : pFields)
    {
      PropertyDescriptor descriptor = new PropertyDescriptor(field.getName(), valueClassOf(field));
      descriptor.setLabel(field.getLabel());
      descriptor.setDescription(field.getDescription());
      descriptor.setMimetype(field.getMimetype());
      descriptors.add(descriptor);
    }
    return descriptors;
  }

  /**
   * @return the Java class of a field's value: a List for arrays and multiple enumerations, else
   *         by type code
   */
  static Class<?> valueClassOf(Field pField)
  {
    if (pField.isArray())
    {
      return List.class;
    }
    switch (pField.getType().getType())
    {
      case TypeImpl.NUMBER:
        return BigDecimal.class;
      case TypeImpl.DATE:
        return Date.class;
      case TypeImpl.BOOLEAN:
        return Boolean.class;
      case TypeImpl.ENUMERATION:
        return pField.getType() instanceof Enumeration && ((Enumeration) pField.getType()).isMultiple()
            ? List.class : String.class;
      case TypeImpl.SCHEDULE:
        return Schedule.class;
      case TypeImpl.COMPLEX:
        return Map.class;
      case TypeImpl.URI:
        return URI.class;
      case TypeImpl.LINK:
        return com.drasatia.domain.Link.class;
      case TypeImpl.COLLECTION:
        return CollectionValue.class;
      default:
        return String.class;
    }
  }
}
