package de.ixlavan.sophia.common;

/**
 * Something that holds resources until it is disposed.
 */
public interface Disposable {
    void dispose();
}
