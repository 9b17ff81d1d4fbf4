/*
 * Handles an inline relation inside a field. Every relation it accepts gets the PART-OF type, and
 * each found ContentSummary is added to a list supplied by the caller rather than through
 * setContentSummaries. Before a relation is recorded, any PART-OF summaries already on the
 * transaction are cleared. For a summary that is not the null-descriptor placeholder, the matching
 * article is loaded so that isImageRelation and getRelationText can describe the most recent
 * relation.
 */
package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.RelationImportHandler;

import java.util.Collections;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.Validate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for <code>PART-OF</code> relations.
 * 
 */
class InlineRelationImportHandler extends RelationImportHandler implements InlineImportHandler {

    private final ArticleTransaction mArticle;

    /**
     * Supplied by the caller and added to on each found relation. The constructor rejects null.
     */
    private final List<ContentSummary> mInlineRelations;

    private ContentSummary mMostRecentContentSummary;

    /**
     * Set only after a successful load in contentSummaryFound, and read by isImageRelation and
     * getRelationText.
     */
    private Article mMostRecentArticle;

    public InlineRelationImportHandler(XMLImportConfiguration pImportConfiguration,
                    SAXConfiguration pSAXConfiguration, ArticleTransaction pArticle,
                    List<ContentSummary> pInlineRelations, boolean pUpdate) {
        super(pImportConfiguration, pSAXConfiguration, pArticle, pUpdate);
        Validate.notNull(pInlineRelations, "Inline relations list may not be null");
        mArticle = pArticle;
        mInlineRelations = pInlineRelations;
    }

    @Override
    protected String determineRelationType(Attributes pAttributes) throws SAXException {
        // Any type attribute is reported as an error and null is returned, since these relations
        // are fixed to PART-OF.
        String type = pAttributes.getValue("type");
        if (type != null) {
            error("Type attribute is not allowed for inline relation", null);
            return null;
        } else {
            return "PART-OF";
        }
    }

    @Override
    protected void setContentSummaries(List<ContentSummary> pSummaries) {
        // do nothing since we already add contents summaries individually
        // @see contentSummaryFound
    }

    @Override
    protected void contentSummaryFound(String pRelationType, ContentSummary pRelation) {
        // clear the existing "PART-OF" relations before adding the newly resolved relation.
        if (!mArticle.getContentSummaries("PART-OF").isEmpty()) {
            // The emptiness check avoids a set call when there is nothing to clear.
            mArticle.setContentSummaries("PART-OF", Collections.<ContentSummary> emptyList());
        }
        mMostRecentContentSummary = pRelation;
        mInlineRelations.add(mMostRecentContentSummary);
        // A placeholder summary with the null descriptor is still added to the list, but no
        // article is loaded for it.
        if (isDummyContentSummary()) {
            return;
        }
        try {
            // The href of the content link is parsed as a hash key, and its object id together
            // with the configured publication id selects the article.
            mMostRecentArticle =
                            getAPI()
                                            .getObjectLoader()
                                            .getArticle(
                                                            IOHashKey.valueOf(
                                                                            mMostRecentContentSummary
                                                                                            .getContentLink()
                                                                                            .getHref())
                                                                            .getObjectId(),
                                                            mImportConfiguration
                                                                            .getPublicationId());
        } catch (NoSuchObjectException e) {
            // The article could not be found; no article details are available.
        }
    }

    private boolean isDummyContentSummary() {
        return mMostRecentContentSummary.getDescriptor().equals(
                        ContentDescriptorArchetypes.NULL_DESCRIPTOR);
    }

    @Override
    public ContentSummary getMostRecentContentSummary() {
        return mMostRecentContentSummary;
    }

    @Override
    public boolean isImageRelation() {
        if (mMostRecentArticle != null) {
            return isImageArticle(mMostRecentArticle);
        } else {
            return false;
        }
    }

    /**
     * An article counts as an image only if its type is binary and its binary field holds a Link
     * whose MIME type falls under the all-images type. A null link gives false.
     */
    boolean isImageArticle(Article pArticle) {

        boolean image = false;
        if (pArticle.getArticleType().isBinary()) {
            Field field = pArticle.getArticleType().getBinaryField();
            Link value = (Link) pArticle.getFieldValue(field.getName());
            image =
                            value == null ? false : MIMEType.IMAGE_ALL.includes(MIMEType.valueOf(value
                                            .getMimeType()));
        }

        return image;
    }

    @Override
    public String getRelationText() {
        String title = null;
        if (mMostRecentArticle != null) {
            title = mMostRecentArticle.getTitle();
        }
        // Without a loaded article or a title, the fixed text "Related content" is used, so the
        // result is never null.
        return title != null ? title : "Related content";
    }

}
