// Stand-in for the content engine's index page (section page) and its transaction (in-memory).
package neo.xredsys.api;

import java.sql.Timestamp;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.Group;

/**
 * A section page of type "frontpage" (or "frontpageDraft"). Each copy has its own root group, so
 * edits to the group returned by {@link #getElements()} reach the store only when it is stored.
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
        mElements = pOther.mElements == null ? null : copy(pOther.mElements);
        mActivateDate = pOther.mActivateDate;
        mExpireDate = pOther.mExpireDate;
        mCreationDate = pOther.mCreationDate;
    }

    @Override
    IndexPageImpl copy() {
        return new IndexPageImpl(this);
    }

    /** @return a copy of the group with its areas, options and nested groups; teasers are shared */
    private static Group copy(Group pGroup) {
        Group group = new Group(pGroup.getDescriptor());
        group.setLabel(pGroup.getLabel());
        group.getOptions().putAll(pGroup.getOptions());
        for (int i = 0; i < group.getAreas().size(); i++) {
            Area area = group.getAreas().get(i);
            area.getOptions().putAll(pGroup.getAreas().get(i).getOptions());
            for (Property<Element> property : pGroup.getAreas().get(i)) {
                area.add(property.getValue() instanceof Group
                        ? new Property<Element>(copy((Group) property.getValue()), property.getOptions()) : property);
            }
        }
        return group;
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
