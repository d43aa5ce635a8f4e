/*
 * Seeds a minimal Antora component under the project's docs folder: a descriptor, a navigation
 * file and an index page, each named or titled after the project. A file that already exists is
 * left untouched, and only newly written paths are logged.
 */
package mvik.gradle.plugin.antora;

import java.io.File;
import java.util.*;

import mvik.gradle.plugin.misc.FileWriterMethods;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/** Creates an Antora component named after the project in its docs folder, keeping existing files. */
public abstract class BootstrapAntoraTask extends DefaultTask {

    @TaskAction
    public void bootstrap() {
        String name = getProject().getName();
        // LinkedHashMap keeps the files written and logged in the order listed.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("antora.yml", "name: " + name + "\ntitle: " + name + "\nversion: ~\nnav:\n- modules/ROOT/nav.adoc\n");
        files.put("modules/ROOT/nav.adoc", "* xref:index.adoc[]\n");
        files.put("modules/ROOT/pages/index.adoc", "= " + name + "\n\nThe documentation of " + name + ".\n");
        files.forEach((path, content) -> {
            File file = getProject().file("docs/" + path);
            if (!file.exists()) {
                getLogger().lifecycle("Created {}", FileWriterMethods.writeToFile(file, content));
            }
        });
    }
}
