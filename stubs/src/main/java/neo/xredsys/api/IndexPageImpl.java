// Stand-in for the content engine's index page (section page) and its transaction (in-memory).
package neo.xredsys.api;

import java.sql.Timestamp;

import com.drasatia.domain.index.Group;

/**
 * A section page of type "frontpage" (or "frontpageDraft"). The root group is held by reference,
 * so edits to the group returned by {@link #getElements()} are seen by every copy.
 */
public class IndexPageImpl extends PoolImpl implements IndexPageTransaction {
    private Group mElements;
    private Timestamp mActivateDate;
    private Timestamp mExpireDate;
    private Timestamp mCreationDate;

    IndexPageImpl() {
        super(7, TypeManager.type(Type.PoolType, "frontpage"));
    }

    IndexPageImpl(IndexPageImpl pOther) {
        super(pOther);
        mElements = pOther.mElements;
        mActivateDate = pOther.mActivateDate;
        mExpireDate = pOther.mExpireDate;
        mCreationDate = pOther.mCreationDate;
    }

    @Override
    IndexPageImpl copy() {
        return new IndexPageImpl(this);
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        super.prepareStore(pCreate);
        if (mElements == null) {
            throw new IllegalOperationException("Index page " + quote(getName()) + " has no root group");
        }
        if (pCreate && mCreationDate == null) {
            mCreationDate = new Timestamp(System.currentTimeMillis());
        }
    }

    @Override
    public IndexPageTransaction lock() throws IllegalOperationException {
        return (IndexPageImpl) lockObject();
    }

    @Override
    public Group getElements() {
        return mElements;
    }

    @Override
    public void setElements(Group pElements) {
        mElements = pElements;
    }

    @Override
    public Timestamp getActivateDate() {
        return mActivateDate;
    }

    @Override
    public void setActivateDate(Timestamp pDate) {
        mActivateDate = pDate;
    }

    @Override
    public void setExpireDate(Timestamp pDate) {
        mExpireDate = pDate;
    }

    @Override
    public void setCreationDate(Timestamp pDate) {
        mCreationDate = pDate;
    }
}
