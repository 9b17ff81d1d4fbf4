// Stand-in for the content engine's article transaction (a locked, editable article).
package neo.xredsys.api;

import java.net.URI;
import java.sql.Timestamp;
import java.util.List;

import com.drasatia.classification.MutableTagRelation;
import com.drasatia.classification.Tag;
import com.drasatia.domain.ContentSummary;

/**
 * An editable article.
 */
public interface ArticleTransaction extends Article, IOTransaction {
    /**
     * Staging transitions for {@link ArticleTransaction#update(Transition)}.
     */
    enum Transition {
        /** The staged variant becomes the published article. */
        PUBLISH,
        /** The changes are stored as a staged variant; the published article stays. */
        STAGE,
        /** The staged variant is dropped; the published article stays. */
        DELETE,
        /** The main article takes the transaction's state; the changes stay staged. */
        UNPUBLISH_AND_KEEP_STAGED
    }

    /**
     * Stores the changes with a staging transition.
     *
     * @param pTransition the transition
     * @throws IllegalOperationException when not locked or not stored
     */
    void update(Transition pTransition) throws IllegalOperationException;

    /**
     * @param pSource the source
     */
    void setSource(String pSource);

    /**
     * @param pSourceId the source id
     */
    void setSourceId(String pSourceId);

    /**
     * @param pDate the publish date
     */
    void setPublishDate(Timestamp pDate);

    /**
     * @param pDate the activation date
     */
    void setActivateDate(Timestamp pDate);

    /**
     * @param pDate the expiry date
     */
    void setExpireDate(Timestamp pDate);

    /**
     * @param pDate the creation date
     */
    void setCreationDate(Timestamp pDate);

    /**
     * @param pDate the last modification date
     */
    void setLastModified(Timestamp pDate);

    /**
     * @param pDate the date of first publication
     */
    void setFirstPublished(Timestamp pDate);

    /**
     * @param pUpdate whether {@link #update()} sets the last modification date (default true)
     */
    void setUpdateLastModified(boolean pUpdate);

    /**
     * @param pState the state
     */
    void setState(Type pState);

    /**
     * @return the state when the article was locked
     */
    Type getOriginalState();

    /**
     * @param pType the api type naming the content type
     */
    void setType(Type pType);

    /**
     * @param pRelationType relation type name, any case
     * @param pSummaries the summaries of that relation
     */
    void setContentSummaries(String pRelationType, List<ContentSummary> pSummaries);

    /**
     * Sets the home section in the owner publication and adds the article to it.
     *
     * @param pSection the section
     */
    void setHomeSection(Section pSection);

    /**
     * Sets the home section in the section's publication and adds the article to it.
     *
     * @param pSection the section
     */
    void setLocalHomeSection(Section pSection);

    /**
     * @param pSection a section to publish the article in
     */
    void addToSection(Section pSection);

    /**
     * @param pTitle the title, stored as field TITLE
     */
    void setTitle(String pTitle);

    /**
     * @param pName the field name, any case
     * @param pValue the value
     */
    void setField(String pName, FieldValue pValue);

    /**
     * @param pPerson a stored person
     * @param pType role keeper type
     */
    void addRoleKeeper(Person pPerson, Type pType);

    /**
     * @param pPerson the person
     * @param pType role keeper type
     */
    void removeRoleKeeper(Person pPerson, Type pType);

    /**
     * @param pPriority the priority
     */
    void setPriority(int pPriority);

    /**
     * @param pURI a relative URI of the article
     * @param pUseAsDefault whether it becomes the default URI
     */
    void addRelativeURI(URI pURI, boolean pUseAsDefault);

    /**
     * @param pTag a tag
     */
    void remove(Tag pTag);

    /**
     * @param pTag a tag
     * @return whether the article has the tag
     */
    boolean has(Tag pTag);

    /**
     * @param pTag a tag
     * @return the new relation, relevance 0
     */
    MutableTagRelation add(Tag pTag);
}
