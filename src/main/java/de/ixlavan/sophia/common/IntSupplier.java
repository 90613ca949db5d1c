/*
 * A no-argument supplier of a primitive int, avoiding boxing.
 */
package de.ixlavan.sophia.common;

public interface IntSupplier {
    int get();
}
