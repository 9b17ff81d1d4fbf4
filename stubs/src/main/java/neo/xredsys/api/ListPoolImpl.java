// Stand-in for the content engine's list or inbox and its transaction (in-memory).
package neo.xredsys.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A list or an inbox; its items are changed through {@link EditableContentList}, which stores
 * each change at once.
 */
public class ListPoolImpl extends PoolImpl implements PoolTransaction {
    final List<EditableContentList.Handle> mItems = new ArrayList<EditableContentList.Handle>();

    ListPoolImpl(Type pType) {
        super(6, pType);
    }

    ListPoolImpl(ListPoolImpl pOther) {
        super(pOther);
        mItems.addAll(pOther.mItems);
    }

    @Override
    ListPoolImpl copy() {
        return new ListPoolImpl(this);
    }

    @Override
    public PoolTransaction lock() throws IllegalOperationException {
        return (ListPoolImpl) lockObject();
    }

    @Override
    public EditableContentList getContentList() {
        if (mId <= 0) {
            throw new IllegalStateException("The " + getType() + " " + quote(getName()) + " is not stored yet");
        }
        return new EditableContentList(mId);
    }
}
