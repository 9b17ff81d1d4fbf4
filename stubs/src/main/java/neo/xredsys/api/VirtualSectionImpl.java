// Stand-in for the content engine's virtual (mirror) section and its transaction (in-memory).
package neo.xredsys.api;

/**
 * A section mirroring another section; it can't be a home section.
 */
public class VirtualSectionImpl extends SectionImpl implements VirtualSectionTransaction {
    int mSourceSectionId;

    VirtualSectionImpl(int pSourceSectionId) {
        mSourceSectionId = pSourceSectionId;
    }

    VirtualSectionImpl(VirtualSectionImpl pOther) {
        super(pOther);
        mSourceSectionId = pOther.mSourceSectionId;
    }

    @Override
    VirtualSectionImpl copy() {
        return new VirtualSectionImpl(this);
    }

    @Override
    String describe() {
        return super.describe() + " mirroring section " + mSourceSectionId;
    }

    @Override
    void prepareStore(boolean pCreate) throws IllegalOperationException {
        super.prepareStore(pCreate);
        SectionImpl source = Repository.getInstance().getStoredSection(mSourceSectionId);
        if (source == null || !source.isVirtualSource()) {
            throw new IllegalOperationException("Section " + mSourceSectionId + " can't be mirrored");
        }
    }

    @Override
    public VirtualSectionTransaction lock() throws IllegalOperationException {
        return (VirtualSectionImpl) lockObject();
    }

    @Override
    public Section getVirtualAPISource() {
        return (Section) Repository.getInstance().get(new IOHashKey(2, mSourceSectionId, 0));
    }

    @Override
    public void setVirtualSource(int pSourceSectionId) {
        mSourceSectionId = pSourceSectionId;
    }

    @Override
    public boolean isAllowedAsHomeSection() {
        return false;
    }
}
