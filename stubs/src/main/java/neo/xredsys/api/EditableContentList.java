// Stand-in for the content engine's editable article list of a list or inbox.
package neo.xredsys.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The articles of a stored list or inbox. Every change is stored at once. Pinned items stay at
 * their position (1 is the top); the other items keep their order around them.
 */
public class EditableContentList {
    private static final Logger LOGGER = Logger.getLogger(EditableContentList.class);

    private final int mPoolId;

    EditableContentList(int pPoolId) {
        mPoolId = pPoolId;
    }

    /**
     * @return the current items, pinned ones at their positions
     */
    public Value getItems() {
        List<Handle> stored = Repository.getInstance().getContentList(mPoolId);
        List<Handle> items = new ArrayList<Handle>();
        List<Handle> pinned = new ArrayList<Handle>();
        for (Handle handle : stored) {
            (handle.isPinned() ? pinned : items).add(handle);
        }
        pinned.sort((pA, pB) -> Integer.compare(pA.mPriority, pB.mPriority));
        for (Handle handle : pinned) {
            items.add(Math.max(0, Math.min(handle.mPriority - 1, items.size())), handle);
        }
        return new Value(items);
    }

    /**
     * Removes items.
     *
     * @param pHandles handles from {@link #getItems()} or {@link #prepend(List)}
     */
    public void remove(Collection<Handle> pHandles) {
        Validate.notNull(pHandles, "Handles may not be null");
        final List<IOHashKey> keys = new ArrayList<IOHashKey>();
        for (Handle handle : pHandles) {
            keys.add(handle.mKey);
        }
        Repository.getInstance().changeContentList(mPoolId, pItems -> pItems.removeIf(h -> keys.contains(h.mKey)));
    }

    /**
     * Puts articles at the top, in the given order; an article already in the list (not pinned)
     * moves up. Pinned articles are left where they are.
     *
     * @param pKeys keys of stored articles
     * @return the handles of the added items
     */
    public Collection<Handle> prepend(List<IOHashKey> pKeys) {
        Validate.notNull(pKeys, "Keys may not be null");
        final List<Handle> added = new ArrayList<Handle>();
        for (IOHashKey key : pKeys) {
            Validate.isTrue(key != null && key.getObjectType() == 1, "Only articles can be listed: " + key);
            Repository.getInstance().get(key);
        }
        Repository.getInstance().changeContentList(mPoolId, pItems -> {
            for (int i = pKeys.size() - 1; i >= 0; i--) {
                IOHashKey key = pKeys.get(i);
                Handle old = find(pItems, key);
                if (old != null && old.mPinned) {
                    continue;
                }
                pItems.remove(old);
                Handle handle = new Handle(key, false, 0);
                pItems.add(0, handle);
                added.add(0, handle);
            }
        });
        return added;
    }

    /**
     * Pins an item at a position.
     *
     * @param pHandle the item; <code>null</code> is ignored with a warning
     * @param pPosition the position, 1 is the top
     */
    public void pin(Handle pHandle, int pPosition) {
        if (pHandle == null) {
            LOGGER.warn("No item given to pin at position " + pPosition + " in pool " + mPoolId);
            return;
        }
        Repository.getInstance().changeContentList(mPoolId, pItems -> {
            Handle old = find(pItems, pHandle.mKey);
            if (old == null) {
                LOGGER.warn(pHandle.mKey + " is not in pool " + mPoolId + " and can't be pinned");
            } else {
                pItems.set(pItems.indexOf(old), new Handle(old.mKey, true, pPosition));
            }
        });
    }

    private static Handle find(List<Handle> pItems, IOHashKey pKey) {
        for (Handle handle : pItems) {
            if (handle.mKey.equals(pKey)) {
                return handle;
            }
        }
        return null;
    }

    /**
     * A snapshot of the items.
     */
    public static class Value {
        private final List<Handle> mHandles;

        Value(List<Handle> pHandles) {
            mHandles = Collections.unmodifiableList(pHandles);
        }

        /**
         * @return the items in list order
         */
        public Collection<Handle> getHandles() {
            return mHandles;
        }
    }

    /**
     * One item: an article, pinned or not.
     */
    public static class Handle {
        final IOHashKey mKey;
        final boolean mPinned;
        final int mPriority;

        Handle(IOHashKey pKey, boolean pPinned, int pPriority) {
            mKey = pKey;
            mPinned = pPinned;
            mPriority = pPriority;
        }

        /**
         * @return whether the item is pinned
         */
        public boolean isPinned() {
            return mPinned;
        }

        /**
         * @return the article id
         */
        public long getArticleId() {
            return mKey.getObjectId();
        }

        /**
         * @return the article key
         */
        public IOHashKey getHashKey() {
            return mKey;
        }

        /**
         * @return the position of a pinned item (1 is the top), 0 for others
         */
        public int getPriority() {
            return mPriority;
        }
    }
}
