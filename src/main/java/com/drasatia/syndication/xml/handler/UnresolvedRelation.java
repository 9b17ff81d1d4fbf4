/*
 * Holds one relation whose target could not be resolved: a content id, a publication id, a
 * relation URI and a relation type, plus an optional content summary. It is a mutable bean with a
 * no-argument constructor and setters. UnresolvedRelationDAO builds instances from table rows and
 * binds their fields to statements. equals and hashCode both use all five fields.
 */
package com.drasatia.syndication.xml.handler;

public class UnresolvedRelation
{
  private int contentID;
  private int publicationID;
  private String relationURI;
  private String relationType;
  /**
   * The DAO's insert never writes this value and its row mapper never reads it, so instances
   * loaded from the table carry null here.
   */
  private String contentSummary;

  public UnresolvedRelation(int pContentID, int pPublicationID, String pRelationURI, String pRelationType) {
    // Delegates with a null summary, which is the same state the DAO's row mapper produces.
    this(pContentID, pPublicationID, pRelationURI, pRelationType, null);
  }

  public UnresolvedRelation(int pContentID, int pPublicationID, String pRelationURI, String pRelationType, String pContentSummary){
    contentID = pContentID;
    contentSummary = pContentSummary;
    publicationID = pPublicationID;
    relationType = pRelationType;
    relationURI = pRelationURI;
  }

  /**
   * Leaves both ids at 0 and every string null until the setters are called.
   */
  public UnresolvedRelation(){}

  public int getContentID()
  {
    return contentID;
  }

  public String getContentSummary()
  {
    return contentSummary;
  }

  public int getPublicationID()
  {
    return publicationID;
  }

  public String getRelationType()
  {
    return relationType;
  }

  public String getRelationURI()
  {
    return relationURI;
  }

  public void setContentID(int pContentID)
  {
    contentID = pContentID;
  }

  public void setContentSummary(String pContentSummary)
  {
    contentSummary = pContentSummary;
  }

  public void setPublicationID(int pPublicationID)
  {
    publicationID = pPublicationID;
  }

  public void setRelationType(String pRelationType)
  {
    relationType = pRelationType;
  }

  public void setRelationURI(String pRelationURI)
  {
    relationURI = pRelationURI;
  }

  @Override
  public String toString()
  {
    return "UnresolvedRelation{" +
        "contentID=" + contentID +
        ", publicationID=" + publicationID +
        ", relationURI='" + relationURI + '\'' +
        ", relationType='" + relationType + '\'' +
        ", contentSummary='" + contentSummary + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    UnresolvedRelation that = (UnresolvedRelation) o;

    if (contentID != that.contentID)
    {
      return false;
    }
    if (publicationID != that.publicationID)
    {
      return false;
    }
    // Because the summary takes part in equality, an instance built with a summary is not equal to
    // the same row read back through the DAO, whose summary is null.
    if (contentSummary != null ? !contentSummary.equals(that.contentSummary) : that.contentSummary != null)
    {
      return false;
    }
    if (relationType != null ? !relationType.equals(that.relationType) : that.relationType != null)
    {
      return false;
    }
    if (relationURI != null ? !relationURI.equals(that.relationURI) : that.relationURI != null)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines the same five fields as equals with the multiplier 31, and null strings contribute
    // 0, so equal objects get equal hash codes.
    int result = contentID;
    result = 31 * result + publicationID;
    result = 31 * result + (relationURI != null ? relationURI.hashCode() : 0);
    result = 31 * result + (relationType != null ? relationType.hashCode() : 0);
    result = 31 * result + (contentSummary != null ? contentSummary.hashCode() : 0);
    return result;
  }
}
