// Stand-in for the content engine's article type (content type definition).
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * An article type: its name, fields, summary, relation types and, for a binary type, the field
 * holding the binary.
 */
public class ArticleType implements FieldDefinition
{
  private final String mName;
  private final FieldList mFields = new FieldList();
  private final List<RelationType> mRelationTypes = new ArrayList<RelationType>();
  private Summary mSummary;
  private String mBinaryFieldName;

  /**
   * @param pName the type name, e.g. "news"
   */
  public ArticleType(String pName)
  {
    Validate.notEmpty(pName, "pName may not be empty");
    mName = pName;
  }

  /**
   * @return the type name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Adds a field; one of the same name (ignoring case) is replaced.
   *
   * @param pField the field
   */
  public void addField(Field pField)
  {
    mFields.add(pField);
  }

  /** {@inheritDoc} */
  public Field getField(String pName)
  {
    return mFields.get(pName);
  }

  /** {@inheritDoc} */
  public Field[] getFields()
  {
    return mFields.toArray();
  }

  /**
   * @return the summary definition, or null when the type has none
   */
  public Summary getSummary()
  {
    return mSummary;
  }

  /**
   * @param pSummary the summary definition
   */
  public void setSummary(Summary pSummary)
  {
    mSummary = pSummary;
  }

  /**
   * Adds a relation type; a second one of the same name is ignored.
   *
   * @param pRelationType the relation type
   */
  public void addRelationType(RelationType pRelationType)
  {
    Validate.notNull(pRelationType, "pRelationType may not be null");
    if (!mRelationTypes.contains(pRelationType))
    {
      mRelationTypes.add(pRelationType);
    }
  }

  /**
   * @return the relation types; never null
   */
  public RelationType[] getRelationTypes()
  {
    return mRelationTypes.toArray(new RelationType[mRelationTypes.size()]);
  }

  /**
   * Makes this a binary type whose binary is held by the named field (a link field, type 11).
   *
   * @param pFieldName the field name, or null for a type that is not binary
   */
  public void setBinaryField(String pFieldName)
  {
    mBinaryFieldName = pFieldName;
  }

  /**
   * @return true when the type holds a binary
   */
  public boolean isBinary()
  {
    return mBinaryFieldName != null;
  }

  /**
   * @return the field holding the binary, or null when the type is not binary or lacks that field
   */
  public Field getBinaryField()
  {
    return mBinaryFieldName == null ? null : getField(mBinaryFieldName);
  }
}
