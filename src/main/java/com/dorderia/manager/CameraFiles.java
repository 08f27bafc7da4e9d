/*
 * Names photo files with random lowercase UUIDs ending in .jpg or .png and rejects every other
 * name. It resolves names only directly inside a given directory. create makes the directory if
 * needed and then reserves a new empty file.
 */
package com.dorderia.manager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/** Kamera dosya adını ve dizin sınırını denetler. */
final class CameraFiles {
    private CameraFiles() {}

    static boolean valid(String name) {
        // Accepts only lowercase hex in the 8-4-4-4-12 form that UUID.toString produces, so no
        // separators or dot segments can appear.
        return name != null && name.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(jpg|png)");
    }

    static File resolve(File directory, String name) throws IOException {
        if (!valid(name))
            throw new IOException("Invalid photo name");
        File file = new File(directory.getCanonicalFile(), name);
        // The canonical and absolute paths differ when the name resolves through a symbolic link,
        // so such a file is refused.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile()))
            throw new IOException("Invalid photo path");
        return file;
    }

    static File create(File directory) throws IOException {
        return create(directory, "jpg");
    }

    static File create(File directory, String extension) throws IOException {
        if (!extension.equals("jpg") && !extension.equals("png"))
            throw new IOException("Invalid photo format");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create photo directory");
        File file = resolve(directory, UUID.randomUUID() + "." + extension);
        // createNewFile fails on an existing file, so an existing file is never handed out a
        // second time.
        if (!file.createNewFile())
            throw new IOException("Photo exists");
        return file;
    }
}
