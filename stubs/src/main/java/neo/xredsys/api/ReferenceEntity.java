// Stand-in for the content engine's entity that articles refer to (persons).
package neo.xredsys.api;

/**
 * An object that articles refer to, e.g. a person as author.
 */
public interface ReferenceEntity extends IOObject {
    /**
     * @return the source id, may be blank
     */
    String getSourceId();
}
