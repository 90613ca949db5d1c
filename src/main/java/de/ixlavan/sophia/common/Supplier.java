/*
 * A no-argument supplier of a value of type T.
 */
package de.ixlavan.sophia.common;

public interface Supplier<T> {
    T get();
}
