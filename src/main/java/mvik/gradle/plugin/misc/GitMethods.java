/*
 * Finds the enclosing git repository by walking up from the working directory to the first folder
 * holding .git, and fails the build once the filesystem root has been passed.
 */
package mvik.gradle.plugin.misc;

import java.io.File;

import org.gradle.api.GradleException;

public final class GitMethods {

    public static String locateGitRepositoryRootDirectory() {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".git").exists()) {
                return dir.getAbsolutePath();
            }
        }
        throw new GradleException("No git repository found for " + new File("").getAbsolutePath());
    }

}
