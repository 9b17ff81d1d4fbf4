// Stand-in for the content engine's data type of a content-type field (the type code).
package neo.xredsys.content.type;

/**
 * The data type of a {@link Field}, identified by its code: 1 text, 2 number, 3 date, 4 boolean,
 * 5 enumeration ({@link EnumerationImpl}), 8 schedule, 9 complex ({@link ComplexImpl}), 10 URI,
 * 11 binary link ({@link LinkImpl}), 12 collection.
 */
public class TypeImpl
{
  /** Text. */
  public static final int TEXT = 1;
  /** Number (BigDecimal). */
  public static final int NUMBER = 2;
  /** Date. */
  public static final int DATE = 3;
  /** Boolean. */
  public static final int BOOLEAN = 4;
  /** Enumeration. */
  public static final int ENUMERATION = 5;
  /** Schedule. */
  public static final int SCHEDULE = 8;
  /** Complex (nested fields). */
  public static final int COMPLEX = 9;
  /** URI. */
  public static final int URI = 10;
  /** Binary link. */
  public static final int LINK = 11;
  /** Collection. */
  public static final int COLLECTION = 12;

  private final int mType;

  /**
   * @param pType the type code
   */
  public TypeImpl(int pType)
  {
    mType = pType;
  }

  /**
   * @return the type code
   */
  public int getType()
  {
    return mType;
  }

  /**
   * @return the name of a type code, or "type-N" for an unknown one
   */
  public static String nameOf(int pType)
  {
    switch (pType)
    {
      case TEXT:
        return "text";
      case NUMBER:
        return "number";
      case DATE:
        return "date";
      case BOOLEAN:
        return "boolean";
      case ENUMERATION:
        return "enumeration";
      case SCHEDULE:
        return "schedule";
      case COMPLEX:
        return "complex";
      case URI:
        return "uri";
      case LINK:
        return "link";
      case COLLECTION:
        return "collection";
      default:
        return "type-" + pType;
    }
  }

  @Override
  public String toString()
  {
    return nameOf(mType) + "(" + mType + ")";
  }
}
