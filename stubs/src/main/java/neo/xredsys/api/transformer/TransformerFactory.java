// Stand-in for the content engine's transformer factory component.
package neo.xredsys.api.transformer;

/**
 * The engine's factory of output transformers; the export writers only keep a reference to it.
 */
public class TransformerFactory {
    private static final TransformerFactory sDefault = new TransformerFactory();

    /**
     * @return the default factory
     */
    public static TransformerFactory getTransformerFactory() {
        return sDefault;
    }
}
