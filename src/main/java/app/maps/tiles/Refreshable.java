/*
 * Declares one no-argument refresh() callback that implementing classes must supply.
 */
package app.maps.tiles;

public interface Refreshable {
    void refresh ();
}
