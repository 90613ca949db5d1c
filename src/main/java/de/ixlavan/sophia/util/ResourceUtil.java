package de.ixlavan.sophia.util;

import java.io.File;

public class ResourceUtil {

    /** Whether the directory's file system has the bytes free. */
    public static boolean isStorageSpaceAvailable(String directory, long bytes) {
        return new File(directory).getUsableSpace() >= bytes;
    }
}
