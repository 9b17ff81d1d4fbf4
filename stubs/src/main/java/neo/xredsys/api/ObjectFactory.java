// Stand-in for the content engine's object factory (new, unsaved objects).
package neo.xredsys.api;

/**
 * Makes new, unsaved objects; lock one and call <code>create()</code> on the transaction to store
 * it.
 */
public class ObjectFactory {
    /** @return a new draft article */
    public Article createArticle() {
        return new ArticleTransactionImpl();
    }

    /** @return a new person */
    public Person createPerson() {
        return new PersonImpl();
    }

    /** @return a new user */
    public User createUser() {
        return new UserImpl();
    }

    /** @return a new section */
    public Section createSection() {
        return new SectionImpl();
    }

    /** @return a new index page of type "frontpage" */
    public IndexPage createIndexPage() {
        return new IndexPageImpl();
    }

    /** @return a new user group */
    public UserGroup createUserGroup() {
        return new UserGroupImpl();
    }

    /** @return a new inbox */
    public ListPool createInbox() {
        return new ListPoolImpl(TypeManager.type(Type.PoolType, "inbox"));
    }

    /** @return a new list */
    public ListPool createList() {
        return new ListPoolImpl(TypeManager.type(Type.PoolType, "list"));
    }
}
