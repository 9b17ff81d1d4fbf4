package com.drasatia.syndication.xml.util;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.syndication.xml.handler.UnresolvedRelation;
import com.drasatia.syndication.xml.handler.UnresolvedRelationDAO;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransactionImpl;
import neo.xredsys.api.ExternalId;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPath;
import org.jaxen.xom.XOMXPath;

public class UnresolvedRelationHandler {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private UnresolvedRelationDAO mUnresolvedRelationDAO = UnresolvedRelationDAO.newInstance();

    /**
     * Attempts to update unresolved relations for the given article.
     * 
     * @param pUnresolvedArticle the newly created Article to update relation for.
     *
     * @return true if at least one unresolved relation was resolved for this article, else false.
     */
    public boolean updateUnresolvedContentRelation(Article pUnresolvedArticle) {

        if (pUnresolvedArticle == null) {
            mLogger.info("Article may not be null to update relations, ignoring ...");
            return false;
        }

        boolean resolved = false;
        try {

            ExternalId unresolvedContentLink =
                new ExternalId(pUnresolvedArticle.getSource(), pUnresolvedArticle.getSourceId());

            ContentSummary unresolvedContentSummary = pUnresolvedArticle.toContentSummary();

            List<UnresolvedRelation> unresolvedRelationList =
                mUnresolvedRelationDAO.findUnresolvedRelation(
                    pUnresolvedArticle.getOwnerPublicationId(), unresolvedContentLink);

            for (UnresolvedRelation unresolvedRelation : unresolvedRelationList) {

                int articleId = unresolvedRelation.getContentID();
                // Loads the content that holds the dangling relation, not the newly created
                // article.
                Article content = IOAPI.getAPI().getObjectLoader().getArticle(articleId);
                List<ContentSummary> summaries =
                    content.getContentSummaries(unresolvedRelation.getRelationType());

                /*
                 * clone the list so that modifications are made to a list independent from the one
                 * in the engine domain object for later comparison
                 */
                List<ContentSummary> updatedSummaries = new LinkedList<>(summaries);

                if (!replaceContentLinkInSummaries(unresolvedContentLink.toURI(),
                    unresolvedContentSummary, updatedSummaries)) {
                    mLogger.warn(String.format("contentID: %s, publicationID: %s doesn't contain "
                            + "content-summary with link: %s, but unresolved-relation collection "
                            + "indicates it should", unresolvedRelation.getContentID(),
                        unresolvedRelation.getPublicationID(),
                        unresolvedContentLink.toURI().toString()));
                }

                updateContent(pUnresolvedArticle, unresolvedRelation, content, updatedSummaries);

                // Reports success only if the replacement summary ended up in the list; a missing
                // link is logged above but the content is still updated.
                if (!updatedSummaries.isEmpty()
                    && updatedSummaries.contains(unresolvedContentSummary)) {
                    resolved = true;
                }
            }
        } catch (Exception e) {
            // Any failure in the loop aborts the remaining relations and is rethrown unchecked.
            throw new RuntimeException("could not resolve relations ", e);
        }

        return resolved;
    }

    /**
     * Attempt to resolve all unresolved relations and report which relations could be resolved
     * and which can still not be resolved.
     *
     * @return a map holding the "resolved" and the "unresolved" UnresolvedRelation lists
     */
    public Map<String, List<UnresolvedRelation>> updateAllUnresolvedContentRelation() {

        Map<String, List<UnresolvedRelation>> result = new HashMap<String, List<UnresolvedRelation>>();
        List<UnresolvedRelation> stillUnresolvedRelationList = new ArrayList<UnresolvedRelation>();
        List<UnresolvedRelation> resolvedRelationList = new ArrayList<UnresolvedRelation>();

        try {

            List<UnresolvedRelation> unresolvedRelationList =
                mUnresolvedRelationDAO.findUnresolvedRelation();

            for (UnresolvedRelation unresolvedRelation : unresolvedRelationList) {

                resolveRelation(stillUnresolvedRelationList, resolvedRelationList,
                    unresolvedRelation);
            } // for each unresolved relation
        } catch (Exception e) {
            throw new RuntimeException("could not resolve relations ", e);
        }

        result.put("unresolved", stillUnresolvedRelationList);
        result.put("resolved", resolvedRelationList);

        return result;
    }

    private void resolveRelation(List<UnresolvedRelation> pStillUnresolvedRelationList,
        List<UnresolvedRelation> pResolvedRelationList, UnresolvedRelation pUnresolvedRelation)
        throws SQLException {

        try {
            Article existingContent = loadRelatedArticle(pUnresolvedRelation);

            // A null article from the lookup makes this return false, so the relation is reported
            // as still unresolved rather than deleted.
            if (updateUnresolvedContentRelation(existingContent)) {
                pResolvedRelationList.add(pUnresolvedRelation);
            } else {
                pStillUnresolvedRelationList.add(pUnresolvedRelation);
            }

            // ok, relation doesn't exist anymore so pUnresolvedRelation should be
            // deleted
        } catch (Exception e) {
            mUnresolvedRelationDAO.deleteUnresolvedRelation(pUnresolvedRelation);
        }
    }

    /**
     * Retrieve the related article for the given UnresolvedRelation.
     * 
     * @param pUnresolvedRelation the unresolved relation to lookup articel for.
     * 
     * @return the related article or null if not found.
     */
    Article loadRelatedArticle(UnresolvedRelation pUnresolvedRelation) {

        Article result = null;

        try {

            // resolve internal id from unresolved relation URI
            String relationURI = pUnresolvedRelation.getRelationURI();
            // Any parse or lookup failure is swallowed, so callers see only null.
            ExternalId externalId = ExternalId.valueOf(relationURI);
            result = IOAPI.getAPI().getObjectLoader().getArticle(externalId.getSource(),
                externalId.getSourceId(), pUnresolvedRelation.getPublicationID());

        } catch (Exception e) {
            // ignore all exceptions - will return null if not found
        }

        return result;
    }

    /**
     * Replace an old link by a new content summary spec.
     *
     * @param pTargetURI the (old) content link to replace
     * @param pTarget the replacing content summary
     * @param pSummaries the list of content summaries to be replaced
     *
     * @return a return value indicating success (true) if a target was found
     */
    private boolean replaceContentLinkInSummaries(URI pTargetURI, ContentSummary pTarget,
        List<ContentSummary> pSummaries) {

        boolean found = false;

        for (int i = 0; i < pSummaries.size(); i++) {
            ContentSummary summary = pSummaries.get(i);

            // Every matching summary is replaced, not just the first; the synthetic id of the old
            // entry is kept so its position and identity survive.
            if (summary.getContentLink().getHref().equals(pTargetURI)) {
                ContentSummary contentSummary =
                    new ContentSummary(pTarget.getDescriptor(), pTarget.getContentLink(),
                        summary.getSyntheticID());

                // Remove then add at the same index keeps list order unchanged.
                pSummaries.remove(i);
                pSummaries.add(i, contentSummary);
                found = true;
            }
        }

        return found;
    }

    /**
     * Update the content entity.
     *
     * This method makes use of locking/unlocking IO to avoid dirty content.
     *
     * @param pUnresolvedContent the unresolved article
     * @param pUnresolvedRelation the unresolved relation to speed up (avoid additional query)
     * @param pContent the target content to be updated
     * @param pUpdatedSummaries the list of updated summaries to be set for relation type
     */
    private void updateContent(Article pUnresolvedContent, UnresolvedRelation pUnresolvedRelation,
        Article pContent, List<ContentSummary> pUpdatedSummaries) throws IllegalOperationException,
        SQLException {

        // inline relations are only replaced in xhtml fields
        Map<Field, String> fieldValues = new HashMap<Field, String>();
        ArticleType articleType = pContent.getArticleType();
        Field[] fields = articleType.getFields();

        // A failure in one XHTML field stops collecting further fields; the summaries are still
        // saved with whatever values were gathered.
        try {
            for (Field field : fields) {
                String mimetype = field.getMimetype();

                if ("application/xhtml+xml".equals(mimetype)) {
                    String value =
                        getUpdatedXHTMLFieldValue(pUnresolvedContent, pUnresolvedRelation,
                            pContent, field);
                    fieldValues.put(field, value);
                }
            }
        } catch (Exception e) {
            mLogger.warn("Failed to resolve unresolved inline relation: " + pUnresolvedRelation);
        }

        // The lock is always released in the finally block, even if the update or the delete
        // fails.
        ArticleTransactionImpl ioTransaction = (ArticleTransactionImpl) pContent.lock();

        try {

            // With no summaries nothing is written, and the stored relation is not deleted, so it
            // will be tried again later.
            if (!pUpdatedSummaries.isEmpty()) {

                ioTransaction.setContentSummaries(pUnresolvedRelation.getRelationType(),
                    pUpdatedSummaries);

                for (Map.Entry<Field, String> fieldValue : fieldValues.entrySet()) {
                    ioTransaction.setFieldValue(fieldValue.getKey().getName(), fieldValue.getValue());
                }

                ioTransaction.update();

                // The stored relation is deleted only after the update succeeded.
                mUnresolvedRelationDAO.deleteUnresolvedRelation(pUnresolvedRelation);
            }
        } finally {
            ioTransaction.release();
        }

    }

    private String getUpdatedXHTMLFieldValue(Article pUnresolvedContent,
        UnresolvedRelation pUnresolvedRelation, Article pContent, Field pField)
        throws ParsingException, ValidityException, IOException, JaxenException {
        Object fieldValue = pContent.getFieldValue(pField.getName());

        // Wrapping gives the fragment a single root so it parses even when the field holds several
        // top-level nodes; only the root's children are serialized back. An empty field stays empty.
        String wrappedValue = "<dummy>" + (fieldValue == null ? "" : fieldValue) + "</dummy>";

        Document document = XOMUtilities.build(new StringReader(wrappedValue));

        // the relation URI is bound as a variable so it cannot alter the expression
        XPath xpath = new XOMXPath("//a[@href=$href]");
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("href", String.valueOf(pUnresolvedRelation.getRelationURI()));
        xpath.setVariableContext(variables);

        @SuppressWarnings("unchecked")
        List<Element> list = xpath.selectNodes(document);

        // Image articles turn matching anchors into img elements; other articles keep the anchor
        // and only get a new href and text.
        if (isImageArticle(pUnresolvedContent)) {
            updateImageElement(pUnresolvedContent, list);
        } else {
            updateAnchorElement(pUnresolvedContent, list);
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < document.getRootElement().getChildCount(); i++) {
            Node child = document.getRootElement().getChild(i);
            stringBuilder.append(child.toXML());
        }

        return stringBuilder.toString();
    }

    /**
     * Check if pArticle is an IMAGE type Article by checking binary mime type.
     * 
     * @param pArticle the article to check
     * 
     * @return true if image or false otherwise.
     */
    boolean isImageArticle(Article pArticle) {
        boolean image = false;
        if (pArticle.getArticleType().isBinary()) {
            Field field = pArticle.getArticleType().getBinaryField();
            // Assumes the binary field holds a Link; the mime type must fall under any image type.
            Link value = (Link) pArticle.getFieldValue(field.getName());

            if (value != null && MIMEType.IMAGE_ALL.includes(MIMEType.valueOf(value.getMimeType()))) {
                image = true;
            }
        }

        return image;
    }

    private void updateImageElement(Article pUnresolvedContent, List<Element> pList) {

        for (Element element : pList) {

            Element image = new Element("img");

            String id = element.getAttributeValue("id");

            if (StringUtils.isNotBlank(id)) {
                image.addAttribute(new Attribute("id", id));
            }

            image.addAttribute(new Attribute("src",
                IOHashKey.createURI(1, pUnresolvedContent.getId()).toString()));
            image.addAttribute(new Attribute("alt", pUnresolvedContent.getTitle()));

            String classValue = element.getAttributeValue("class");

            if (StringUtils.isNotBlank(classValue)) {
                String replaceValue =
                    classValue.replaceAll(".drasatia.content.type.unresolved", " ");

                image.addAttribute(new Attribute("class", replaceValue));
            }

            // Replacing while iterating is fine because the selected node list is a separate list.
            element.getParent().replaceChild(element, image);

        }

    }

    private void updateAnchorElement(Article pUnresolvedContent, List<Element> pList) {

        for (Element element : pList) {

            // Only the first child is replaced by the title; any further children stay.
            if (element.getChildCount() > 0) {
                element.removeChild(0);
                element.appendChild(pUnresolvedContent.getTitle());
            }

            if (null != element.getAttribute("href")) {
                element.removeAttribute(element.getAttribute("href"));
                Attribute href =
                    new Attribute("href",
                        IOHashKey.createURI(1, pUnresolvedContent.getId())
                            .toString());
                element.addAttribute(href);
            }

            String classValue = element.getAttributeValue("class");

            if (StringUtils.isNotBlank(classValue)) {
                String replaceValue =
                    classValue.replaceAll(".drasatia.content.type.unresolved", " ");

                element.removeAttribute(element.getAttribute("class"));
                Attribute classAttr = new Attribute("class", replaceValue);
                element.addAttribute(classAttr);
            }

        }
    }

    public UnresolvedRelationDAO getUnresolvedRelationDAO() {
        return mUnresolvedRelationDAO;
    }

    public void setUnresolvedRelationDAO(UnresolvedRelationDAO pUnresolvedRelationDAO) {
        mUnresolvedRelationDAO = pUnresolvedRelationDAO;
    }

}
