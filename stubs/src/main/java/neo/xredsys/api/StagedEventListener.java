// Stand-in for the content engine's marker of listeners that also want staged-article events.
package neo.xredsys.api;

/**
 * Marker: an event listener implementing this also receives events about staged article
 * variants (parameter <code>event-type-parameter</code> = <code>staged</code>).
 */
public interface StagedEventListener {
}
