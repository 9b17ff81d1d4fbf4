/*
 * Imports an inbox or list element into a section. At the start it reads the name, resolves the
 * section through UniqueSectionReference and notes action="remove". Nested content-ref elements
 * are collected by ContentReferenceImportHandler into mItems, and into mPinnedItems when they
 * carry a position. At the end it finds the section's pool of that kind with the same name, or
 * creates one. It empties the pool if asked, drops articles that are already pinned, prepends the
 * collected items and pins those that have positions. The lists, section, name and remove flag are
 * instance state shared by the start callback, the child handler and the end callback.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import neo.xredsys.api.Article;
import neo.xredsys.api.EditableContentList;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ListPool;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PoolTransaction;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class to provide support for pool importing with a XML document
 */

public class InboxAndListImportHandler extends AbstractImportHandler {

    private static final String NAME = "name";
    private static final String LIST = "list";
    private static final String INBOX = "inbox";
    private static final String CONTENT_REF = "content-ref";
    /**
     * Collected items in document order. The list instance is shared with the child handler, which
     * appends to it.
     */
    private final List<IOHashKey> mItems = new ArrayList<IOHashKey>();
    private final List<Position> mPinnedItems = new ArrayList<Position>();
    /**
     * Only ever set to true, by an action attribute equal to "remove".
     */
    private boolean mRemove = false;
    private Section mSection;
    private String mName;

    public InboxAndListImportHandler(ImportHandlerSpi pProvider,
                                     XMLImportConfiguration pImportConfiguration,
                                     SAXConfiguration pSAXConfiguration) {

        super(pProvider, pImportConfiguration, pSAXConfiguration);
    }

    @Override
    public void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
            throws SAXException {

        // The name is read for both element kinds; for a list, a missing name stays null.
        mName = pAttributes.getValue(NAME);

        // For an inbox, a missing name becomes "", an empty name is kept, and a non-empty
        // all-whitespace name such as "  " is rejected.
        if (INBOX.equals(pLocalName)) {
            if (mName == null) {
                mName = "";
            } else if (!isLegalInboxName(mName)) {

                String message = "inbox name is not a valid one, it can only be a non-blank or empty string";
                error(message, new IllegalArgumentException(message));
                throw new SAXException(message);
            }
        }

        try {
            // Any failure resolving the section is wrapped in a SAXException.
            mSection = (new UniqueSectionReference(this,
                    getAPI().getObjectLoader(), mImportConfiguration, pAttributes)).getSection();
        } catch (Exception e) {
            throw new SAXException("Error while retriving section", e);
        }

        String action = pAttributes.getValue("action");

        if ("remove".equals(action)) {
            mRemove = true;
        }
    }

    /**
     * Any other root name yields an empty collection, so no existing pool can match.
     */
    private Collection<ListPool> getListPool(Section pSection, String pRootNode) {
        if (LIST.equals(pRootNode)) {
            return pSection.getLists();
        } else if (INBOX.equals(pRootNode)) {
            return pSection.getInboxes();
        }

        return new ArrayList<ListPool>();
    }

    @Override
    public void handleEndElement(String pNamespaceURI, String pLocalName) throws SAXException {

        Type poolType = null;
        boolean inbox = false;
        if (INBOX.equals(pLocalName)) {
            // The pool type comes from the element's local name. Any element other than inbox or
            // list is reported through error and changes nothing.
            poolType = getAPI().getTypeManager().getType(Type.PoolType, INBOX);
            inbox = true;
        } else if (LIST.equals(pLocalName)) {
            poolType = getAPI().getTypeManager().getType(Type.PoolType, LIST);
        }

        if (poolType == null) {
            String message = "Unable to determine pool type";
            error(message, null);
            return;
        }

        ListPool listPool = null;
        Collection<ListPool> listPools = getListPool(mSection, pLocalName);
        // Matching is by exact name and the first match wins. A null name skips the search, so a
        // new pool is created.
        if (mName != null) {
            for (ListPool pool : listPools) {
                if (mName.equals(pool.getName())) {
                    listPool = pool;
                    break;
                }
            }
        }

        PoolTransaction poolTransaction = null;
        try {
            // poolTransaction is non-null only in this branch, so release in the finally block
            // applies only to a newly created pool.
            if (listPool == null) {
                listPool = inbox ? getAPI().getObjectFactory().createInbox() : getAPI().getObjectFactory().createList();
                poolTransaction = (PoolTransaction) listPool.lock();
                poolTransaction.setName(mName);
                poolTransaction.setType(poolType);
                poolTransaction.setSectionId(mSection.getId());
                poolTransaction.create();
            }
            EditableContentList contentList = listPool.getContentList();

            // With remove set, every existing handle is removed before the new items are added.
            if (mRemove) {
                EditableContentList.Value items = contentList.getItems();
                if (items.getHandles().size() > 0) {
                    contentList.remove(items.getHandles());
                }
            }

            // Filtering must happen before prepend so that an article already pinned in the list
            // is not added again.
            filterAlreadyPinnedArticles(contentList);

            // prepend returns handles for the newly added items, and pinned positions are looked
            // up only among these.
            Collection<EditableContentList.Handle> handles = contentList.prepend(mItems);

            for (Position position : mPinnedItems) {
                // Each content-ref with a position attribute, for example position="2", is pinned
                // at that value.
                EditableContentList.Handle handle = findHandle(handles, position.mHashKey.getObjectId());
                contentList.pin(handle, position.mPosition);
            }
        } catch (IllegalOperationException ex) {
            // Only IllegalOperationException is caught and reported; the transaction is released
            // in every case.
            error(ex.getMessage(), ex);
        } finally {
            release(poolTransaction);
        }
    }

    /*
     * Drops the items that are already pinned in the content list.
     */
    private void filterAlreadyPinnedArticles(EditableContentList pContentList) {

        // The ids of pinned handles form an index. For example, if article 42 is pinned and mItems
        // holds [42, 7], only 7 remains, and a Position for 42 is dropped too.
        Collection<EditableContentList.Handle> handles = pContentList.getItems().getHandles();

        if (handles.size() > 0) {

            Set<Long> idIndex = new HashSet<Long>();

            for (EditableContentList.Handle handle : handles) {
                if (handle.isPinned()) {
                    idIndex.add(handle.getArticleId());
                }
            }

            Iterator<IOHashKey> itemsIterator = mItems.iterator();

            while (itemsIterator.hasNext()) {
                IOHashKey key = itemsIterator.next();
                // The id is boxed as a Long because the index holds Long values, and an Integer
                // would never equal a Long in the HashSet.
                if (idIndex.contains(new Long(key.getObjectId()))) {
                    warning(key + " is already pinned and will be ignored", null);
                    itemsIterator.remove();
                }
            }

            Iterator<Position> positionIterator = mPinnedItems.iterator();

            while (positionIterator.hasNext()) {
                Position position = positionIterator.next();
                if (idIndex.contains(new Long(position.mHashKey.getObjectId()))) {
                    warning(position + " is already pinned and will be ignored", null);
                    positionIterator.remove();
                }
            }
        }
    }

    /**
     * Linear search by article id; returns null when none of the handles matches.
     */
    EditableContentList.Handle findHandle(Collection<EditableContentList.Handle> pHandles, int pArticleId) {
        for (EditableContentList.Handle handle : pHandles) {
            if (pArticleId == handle.getArticleId()) {
                return handle;
            }
        }

        // No handle for the article
        return null;
    }

    /**
     * A failure while releasing is reported through error instead of being thrown directly.
     */
    private void release(PoolTransaction pPoolTransaction) throws SAXException {
        try {
            if (pPoolTransaction != null) {
                pPoolTransaction.release();
            }
        } catch (IllegalOperationException e) {
            error(e.getMessage(), e);
        }
    }

    private boolean isLegalInboxName(String pName) {
        boolean legal = true;

        // isWhitespace is also true for "", so the length check keeps the empty name legal. "" and
        // "a b" are legal, while "  " is not.
        if (StringUtils.isWhitespace(pName) && pName.length() > 0) {
            legal = false;
        }

        return legal;
    }

    @Override
    protected List<? extends ImportHandler> createChildHandlers() {
        // The single child receives the list instances held in this handler.
        return Arrays.asList(
                new ContentReferenceImportHandler(mImportConfiguration, mSAXConfiguration, mItems, mPinnedItems));
    }

    /**
     * Pairs an article's hash key with the position it should be pinned at.
     */
    private static class Position {
        private final IOHashKey mHashKey;
        private final int mPosition;

        private Position(IOHashKey pHashKey, int pPosition) {
            mHashKey = pHashKey;
            mPosition = pPosition;
        }
    }

    private static class ContentReferenceImportHandler extends AbstractImportHandler {
        private final List<IOHashKey> mItems;
        private final List<Position> mPinnedItems;

        public ContentReferenceImportHandler(XMLImportConfiguration pImportConfiguration,
                                             SAXConfiguration pSAXConfiguration, List<IOHashKey> pItems, List<Position> pPinnedItems) {
            // The stub accepts only content-ref in DEFAULT_NAMESPACE.
            super(new ProviderStub("1.0", "Handles section references in the default namespace") {

                @Override
                public boolean supportsElement(String pNamespaceURI, String pLocalName, Attributes pAttributes) {
                    return ImportHandler.DEFAULT_NAMESPACE.equals(pNamespaceURI) && CONTENT_REF.equals(pLocalName);
                }
            }, pImportConfiguration, pSAXConfiguration);
            mItems = pItems;
            mPinnedItems = pPinnedItems;
        }

        @Override
        protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
                throws SAXException {

            try {
                // Every article found goes into mItems, and one with a position also goes into
                // mPinnedItems. The item is added before the position is parsed, so a non-numeric
                // position leaves it in mItems, and the parse error becomes a SAXException through
                // the generic catch. An article that is not found is only warned about and
                // skipped.
                Article article = (new UniqueArticleReference(this, getAPI().getObjectLoader(),
                        mImportConfiguration, pAttributes)).getArticle();

                String position = pAttributes.getValue("position");
                mItems.add(article.getHashKey());

                if (StringUtils.isNotBlank(position)) {
                    mPinnedItems.add(new Position(article.getHashKey(), Integer.parseInt(position)));
                }
            } catch (NoSuchObjectException e) {

                // We ignore this exception.
                warning("Article not found; ignoring", e);
            } catch (Exception e) {
                throw new SAXException("Error while retrieving article", e);
            }
        }
    }
}
