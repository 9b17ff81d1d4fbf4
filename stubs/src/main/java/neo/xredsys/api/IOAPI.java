// Stand-in for the content engine's API entry point.
package neo.xredsys.api;

/**
 * Gives the engine's loader, factory, updaters and type manager; all work on
 * {@link Repository#getInstance()}.
 */
public class IOAPI {
    private static final IOAPI sAPI = new IOAPI();

    private final ObjectLoader mObjectLoader = new ObjectLoader();
    private final ObjectFactory mObjectFactory = new ObjectFactory();
    private final ObjectUpdater mObjectUpdater = new ObjectUpdater();
    private final TypeManager mTypeManager = new TypeManager();
    private final RelationUpdater mRelationUpdater = new RelationUpdater();

    /**
     * @return the API
     */
    public static IOAPI getAPI() {
        return sAPI;
    }

    /**
     * @return the object loader
     */
    public ObjectLoader getObjectLoader() {
        return mObjectLoader;
    }

    /**
     * @return the object factory
     */
    public ObjectFactory getObjectFactory() {
        return mObjectFactory;
    }

    /**
     * @return the object updater
     */
    public ObjectUpdater getObjectUpdater() {
        return mObjectUpdater;
    }

    /**
     * @return the type manager
     */
    public TypeManager getTypeManager() {
        return mTypeManager;
    }

    /**
     * @return the relation updater
     */
    public RelationUpdater getRelationUpdater() {
        return mRelationUpdater;
    }
}
