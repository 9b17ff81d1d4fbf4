/*
 * Imports a relation element in the import namespace into one relation type's list of content
 * summaries on the article being built. At the start tag it resolves the relation type and copies
 * the article's existing summaries of that type. It then does one of three things: links a target
 * article found from the element's attributes, records an unresolved relation identified by source
 * and sourceid, or gives up on the element. Child field elements are either filled into the chosen
 * summary by a SummaryFieldImportHandler or swallowed by an ignoring handler. At the end tag the
 * edited list is written back to the article and per-element state is cleared.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.ExternalId;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.RelationType;
import neo.xredsys.content.type.Summary;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RelationImportHandler extends AbstractImportHandler {
    private static final String RELATION = "relation";

    private static final String PUBLICATION_NAME = "publication-name";

    /**
     * The article being imported into; its summary lists are read at each start tag and replaced
     * at each end tag.
     */
    private final ArticleTransaction mArticle;

    private ContentSummary mContentSummary;

    private Summary mSummaryDefinition;

    /**
     * Set when no target article was found, so createChildHandlers discards the relation's field
     * children instead of filling a summary.
     */
    private boolean mSkipChildElements = false;

    /**
     * Working copy of the article's summaries for mType; it is written back only in
     * handleEndElement.
     */
    private List<ContentSummary> mSummaries;

    private String mType;

    /**
     * Set only when a source/sourceid relation is recorded; handleEndElement does not clear it, so
     * it holds the latest one this handler recorded.
     */
    private UnresolvedRelation mUnresolvedRelation;

    public RelationImportHandler(XMLImportConfiguration pImportConfiguration,
            SAXConfiguration pSAXConfiguration,
            ArticleTransaction pArticle,
            boolean pUpdate) {
        super(new ProviderStub("1.0",
                "Handles relations in the default namespace") {

            @Override
            public boolean supportsElement(String pNamespaceURI,
                    String pLocalName,
                    Attributes pAttributes) {
                return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                        && RELATION.equals(pLocalName);
            }
        }, pImportConfiguration, pSAXConfiguration);
        mArticle = pArticle;

    }

    @Override
    protected void handleStartElement(String pNamespaceURI,
            String pLocalName,
            Attributes pAttributes) throws SAXException {
        // The type must be settled first, because it picks which of the article's summary lists is
        // copied and later replaced. An unknown type is an error of this article alone.
        try {
            mType = determineRelationType(pAttributes);
        } catch (SAXException e) {
            error(e.getMessage(), e);
            return;
        }
        // A copy is edited so that the article's list changes only once, at the end tag, through
        // setContentSummaries.
        mSummaries = new ArrayList<ContentSummary>(mArticle.getContentSummaries(mType));

        // The reference is resolved once to test whether the article exists and again to obtain
        // it.
        if (targetArticleExists(pAttributes)) {
            Article targetArticle = findArticle(pAttributes);
            // Reusing an existing summary with the same target URI keeps a second relation to the
            // same article from being appended.
            if (mType != null)
                mContentSummary = lookupContentSummaryOnTargetArticle(targetArticle,
                        mSummaries);
            if (mContentSummary == null) {
                mContentSummary = createContentSummary(targetArticle);
                mSummaries.add(mContentSummary);
            }

            contentSummaryFound(mType, mContentSummary);
            // The target's summary definition tells the child field handler which summary fields
            // it may fill.
            mSummaryDefinition = targetArticle.getArticleType().getSummary();
        } else if ((pAttributes.getValue("source") != null)
                && (pAttributes.getValue("sourceid") != null)) {

            String publicationName = pAttributes.getValue(PUBLICATION_NAME);
            // An empty publication-name uses the configured publication; an unknown name yields
            // -1, which prevents the unresolved relation below from being recorded.
            int publicationId = getPublicationId(publicationName);

            if (isRelatedPublicationExists(publicationId)) {
                mUnresolvedRelation = new UnresolvedRelation();
                mUnresolvedRelation.setPublicationID(publicationId);
                mUnresolvedRelation.setRelationType(mType);

                ExternalId externalId = new ExternalId(
                        pAttributes.getValue("source"),
                        pAttributes.getValue("sourceid"));

                mUnresolvedRelation.setRelationURI(externalId.toString());
                // The placeholder summary has the null descriptor and a link to the external id's
                // URI, so it can be added to the list like a resolved relation.
                mContentSummary = createDummySummary(externalId);
                mUnresolvedRelation.setContentSummary(mContentSummary.toString());
                mSummaries.add(mContentSummary);

                contentSummaryFound(mType, mContentSummary);
            }

            // No article exists to describe, so any summary fields inside the element are skipped,
            // whether or not an unresolved relation was recorded.
            mSkipChildElements = true;
        } else {
            mSkipChildElements = true;
            mLogger.error("Relation for "
                    + toString(pAttributes)
                    + " not found and source/sourceid is missing from relation element. Relation is skipped amd no unresolved relation added.");

        }

    }

    private boolean isRelatedPublicationExists(int pPublicationId) {
        // Only positive ids count; the -1 from getPublicationId means the lookup failed.
        return pPublicationId > 0;
    }

    private int getPublicationId(String pPublicationName) {
        if (StringUtils.isNotEmpty(pPublicationName)) {
            try {
                return IOAPI.getAPI().getObjectLoader().getPublication(pPublicationName).getId();
            } catch (NoSuchObjectException noe) {
                mLogger.error("No publication found with name = "
                        + pPublicationName, noe);
            }
            return -1;
        }

        // Without a publication name, the relation belongs to the publication set in the import
        // configuration.
        return mImportConfiguration.getPublicationId();

    }

    private ContentSummary createDummySummary(ExternalId pExternalId) {
        return new ContentSummary(ContentDescriptorArchetypes.NULL_DESCRIPTOR,
                new Link(pExternalId.toURI(),
                        "edit",
                        MIMEType.getMIMEforContentType(ContentDescriptorArchetypes.NULL_DESCRIPTOR.getContentType()),
                        ""));
    }

    private ContentSummary createContentSummary(Article pTargetArticle) {
        ContentDescriptorFactory factory = mImportConfiguration.getContentDescriptorFactory();
        // The summary descriptor comes from a descriptor built for the target's article type, so
        // the summary carries that type's summary fields.
        ContentDescriptor contentDescriptor = factory.createContentDescriptorForArticle(pTargetArticle.getArticleType(),
                null);
        ContentDescriptor descriptor = contentDescriptor.getSummaryDescriptor();
        Link contentLink = new Link(pTargetArticle.getHashKey().toURI(),
                "edit",
                MIMEType.getMIMEforContentType(descriptor.getContentType()),
                "");
        return new ContentSummary(descriptor,
                contentLink);
    }

    private ContentSummary lookupContentSummaryOnTargetArticle(Article pTargetArticle,
            List<ContentSummary> pSummaries) {
        // Matching compares each link href for exact equality with the target's hash-key URI; null
        // is returned when no summary matches.
        URI articleURI = pTargetArticle.getHashKey().toURI();
        for (ContentSummary summary : pSummaries)
            if (summary.getContentLink().getHref().equals(articleURI))
                return summary;
        return null;
    }

    /**
     * Only NoSuchObjectException is read as a missing target; any other exception from the lookup
     * propagates.
     */
    private boolean targetArticleExists(Attributes pAttributes) {
        try {
            findArticle(pAttributes);
            return true;
        } catch (NoSuchObjectException noe) {
            return false;
        }
    }

    private Article findArticle(Attributes pAttributes) {
        // Turning the attributes into an article is delegated to UniqueArticleReference.
        UniqueArticleReference uniqueArticleReference = new UniqueArticleReference(this,
                getAPI().getObjectLoader(),
                mImportConfiguration,
                pAttributes);
        return uniqueArticleReference.getArticle();
    }

    private String toString(Attributes pAttributes) {
        // Renders the attributes for the log, e.g. id="7" and type="x" become "id=7,type=x"; an
        // element without attributes gives "none".
        if (pAttributes.getLength() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < pAttributes.getLength(); i++) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(pAttributes.getQName(i)).append("=").append(pAttributes.getValue(i));
            }
            return builder.toString();
        } else
            return "none";

    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        // The choice depends on state set in handleStartElement, so it is meaningful only after
        // that call.
        if (mSkipChildElements)
            return Collections.singletonList(new IgnoringFieldImportHandler(mImportConfiguration,
                    mSAXConfiguration));
        else
            return Arrays.asList(new SummaryFieldImportHandler(mImportConfiguration,
                    mSAXConfiguration,
                    mSummaryDefinition,
                    mContentSummary));
    }

    /**
     * Callback which is invoked after this handler has completed discovery of
     * source/relation/sourceid. The default implementation of this method is
     * empty.
     * 
     * @param pRelationType
     *            The name of the relation type. Never <code>null</code>.
     * @param pRelation
     *            The discovered relation summary. Never <code>null</code>.
     */
    protected void contentSummaryFound(String pRelationType,
            ContentSummary pRelation) {

    }

    /**
     * Type names are upper-cased and compared without case. A missing type, or an article type
     * with no relation types, falls back to RELATED. Any other name that is not found throws.
     */
    protected String determineRelationType(Attributes pAttributes) throws SAXException {

        String type = pAttributes.getValue("type");

        if (StringUtils.isNotBlank(type)) {
            type = type.toUpperCase();
        }

        boolean found = false;
        ArticleType articleType = mArticle.getArticleType();
        RelationType[] types = articleType.getRelationTypes();

        if (types.length == 0 || StringUtils.isBlank(type)) {
            return "RELATED";
        }

        // Example: type="related" is uppercased to "RELATED" and matches a relation type named
        // "Related"; the uppercased form is returned and used as the summary list key.
        for (RelationType relationType : types) {
            if (type.equalsIgnoreCase(relationType.getName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new SAXException("No relation type with name \"" + type
                    + "\" found");
        }
        return type;
    }

    @Override
    protected void handleEndElement(String pNamespaceURI, String pLocalName)
            throws SAXException {
        // This must run before mType is cleared, because setContentSummaries uses mType to pick
        // the list. When the type lookup failed, mSummaries is null and nothing is written.
        setContentSummaries(mSummaries);
        mType = null;
        mContentSummary = null;
        mSummaryDefinition = null;
        mSkipChildElements = false;
        mSummaries = null;
    }

    protected void setContentSummaries(List<ContentSummary> pSummaries) {
        // Replaces the article's whole list for mType with the given list.
        if (pSummaries != null)
            mArticle.setContentSummaries(mType, pSummaries);
    }

    public UnresolvedRelation getUnresolvedRelation() {
        return mUnresolvedRelation;
    }

    /**
     * Consumes the field children of a relation that has no target, accepting and discarding their
     * text so nothing is imported.
     */
    private class IgnoringFieldImportHandler extends AbstractImportHandler {

        public IgnoringFieldImportHandler(XMLImportConfiguration pImportConfiguration,
                SAXConfiguration pSAXConfiguration) {
            super(new ProviderStub("1.0", "Ignoring field import handler") {

                @Override
                public boolean supportsElement(String pNamespaceURI,
                        String pLocalName,
                        Attributes pAttributes) {
                    return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
                            && "field".equals(pLocalName);
                }
            }, pImportConfiguration, pSAXConfiguration);
        }

        @Override
        public void startElement(String pNamespaceURI,
                String pLocalName,
                Attributes pAttributes) throws SAXException {
            // Becomes in progress at a field start and completed at its end, so the parent sees
            // the child as finished.
            if (supportsElement(pNamespaceURI, pLocalName, pAttributes))
                setState(State.INPROGRESS);
        }

        @Override
        public boolean supportsCharacters() {
            return true;
        }

        @Override
        public void handleCharacters(String pText) throws SAXException {
            // fast forward; intentionally empty
        }

        @Override
        public void endElement(String pNamespaceURI, String pLocalName)
                throws SAXException {
            if (supportsElement(pNamespaceURI, pLocalName, null))
                setState(State.COMPLETED);
        }

    }

}
