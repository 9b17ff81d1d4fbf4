// Stand-in for the content engine's virtual (mirror) section.
package neo.xredsys.api;

/**
 * A section mirroring another section (its source).
 */
public interface VirtualSection extends Section {
    @Override
    VirtualSectionTransaction lock() throws IllegalOperationException;

    /**
     * @return the mirrored section
     */
    Section getVirtualAPISource();
}
