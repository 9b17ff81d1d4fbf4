// Stand-in for the content engine's user (a person who can log in).
package neo.xredsys.api;

/**
 * A user: a person with a user name and password.
 */
public interface User extends Person {
}
