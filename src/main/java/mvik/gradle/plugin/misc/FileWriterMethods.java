package mvik.gradle.plugin.misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.gradle.api.GradleException;

/** Contains methods for writing to a file. */
public final class FileWriterMethods {

    /** Writes a given string into the specified file.
     * This will override any contents of the file.
     * @return The created (and/or cleared) file.
     */
    public static File writeToFile(File target, String result) {
        File parent = target.getParentFile();
        // Parent is null for a bare file name, so no directories are created then.
        if (!target.isFile() && parent != null) {
            //noinspection ResultOfMethodCallIgnored; Will fail with the FileWriter later if this fails
            parent.mkdirs();
        }
        // FileWriter truncates existing content and encodes with the default charset.
        try (FileWriter writer = new FileWriter(target)) {
            writer.write(result);
        } catch (IOException ioException) {
            // Wrapping as GradleException fails the build.
            throw new GradleException("Failed to write to file", ioException);
        }
        return target;
    }

}
