/*
 * An immutable pair of content id and version; two identifiers are equal only when both match, so
 * it works as a key in hash sets and maps.
 */
package de.ixlavan.sophia.content;

/**
 * One version of one content.
 */
public class ContentIdentifier {
    public final int id;
    public final int version;

    public ContentIdentifier(int id, int version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentIdentifier && id == ((ContentIdentifier) o).id && version == ((ContentIdentifier) o).version;
    }

    @Override
    public int hashCode() {
        // For example, id 2 and version 3 give 65; this agrees with equals.
        return 31 * id + version;
    }

    @Override
    public String toString() {
        // For example, id 12 and version 3 print as "12/3".
        return id + "/" + version;
    }
}
