// Stand-in for the content engine's article (in-memory).
package neo.xredsys.api;

import java.net.URI;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.drasatia.classification.TagRelation;
import com.drasatia.domain.ContentSummary;

import neo.xredsys.content.type.ArticleType;

/**
 * An article: typed fields, relations (content summaries per relation type), sections, role
 * keepers, tags, state and dates.
 */
public interface Article extends IOObject {
    /**
     * @return a locked, editable copy
     * @throws IllegalOperationException when another transaction holds the lock
     */
    ArticleTransaction lock() throws IllegalOperationException;

    /**
     * @return the content type named by {@link #getType()}
     */
    ArticleType getArticleType();

    /**
     * @return the api type naming the content type
     */
    Type getType();

    /**
     * @param pName field name, any case
     * @return the value, <code>null</code> when the field has none
     */
    Object getFieldValue(String pName);

    /**
     * @param pName field name, any case
     * @return the field value, never <code>null</code> (an empty one when unset)
     */
    FieldValue getField(String pName);

    /**
     * @return the title: the value of the field TITLE
     */
    String getTitle();

    /**
     * @return the source, may be <code>null</code>
     */
    String getSource();

    /**
     * @return the source id, may be <code>null</code>
     */
    String getSourceId();

    /**
     * @return a summary linking to this article
     */
    ContentSummary toContentSummary();

    /**
     * @param pRelationType relation type name, any case, e.g. "PART-OF"
     * @return a copy of the summaries of that relation, never <code>null</code>
     */
    List<ContentSummary> getContentSummaries(String pRelationType);

    /**
     * @return copies of all summaries by upper-cased relation type name
     */
    Map<String, List<ContentSummary>> getContentSummaries();

    /**
     * @return the relations to the role keepers (persons) of the article
     */
    IORelation[] getReferredEntities();

    /**
     * @return a copy of the tag relations
     */
    List<TagRelation> getTags();

    /**
     * @param pType role keeper type, e.g. "author"
     * @return the persons in that role
     */
    Person[] getPersonRoleKeepers(Type pType);

    /**
     * @param pType role keeper type
     * @return the relations to the persons in that role
     */
    IORelation[] getRoleKeepers(Type pType);

    /**
     * @return the sections the article is in, home section included
     */
    Section[] getSections();

    /**
     * @return the home section, <code>null</code> when none
     */
    Section getHomeSection();

    /**
     * @return the home section id, 0 when none
     */
    int getHomeSectionId();

    /**
     * @param pPublicationId a publication the article is published in
     * @return the article's home section in that publication
     */
    Section getLocalHomeSection(int pPublicationId);

    /**
     * @return the default relative URI, <code>null</code> when none
     */
    URI getRelativeURI();

    /**
     * @return the priority
     */
    int getPriority();

    /**
     * @return whether this is the staged variant of the article
     */
    boolean isStaged();

    /**
     * @return the published variant: this article when it is not staged, else the stored main
     *         variant when it is published, else <code>null</code>
     */
    Article getPublishedVariant();

    /**
     * @return the state, e.g. "published"
     */
    Type getState();

    /**
     * @return the publish date, may be <code>null</code>
     */
    Timestamp getPublishDate();

    /**
     * @return the creation date
     */
    Timestamp getCreationDate();

    /**
     * @return the activation date, may be <code>null</code>
     */
    Timestamp getActivateDate();

    /**
     * @return the expiry date, may be <code>null</code>
     */
    Timestamp getExpireDate();

    /**
     * @return the last modification date
     */
    Timestamp getLastModified();
}
