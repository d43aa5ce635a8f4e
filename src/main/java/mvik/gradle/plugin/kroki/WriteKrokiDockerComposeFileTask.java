/*
 * Writes the Docker Compose file built by KrokiFileBuilder for the configured image version and
 * host port; with both declared as inputs and the file as output, Gradle can skip the task when
 * neither changed.
 */
package mvik.gradle.plugin.kroki;

import mvik.gradle.plugin.misc.FileWriterMethods;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.*;

public abstract class WriteKrokiDockerComposeFileTask extends DefaultTask {

    @Input public abstract Property<String> getKrokiVersion();
    @Input public abstract Property<Integer> getExposedPort();
    @OutputFile public abstract RegularFileProperty getComposeFile();

    @TaskAction
    public void write() {
        FileWriterMethods.writeToFile(getComposeFile().get().getAsFile(),
                KrokiFileBuilder.buildDockerComposeFile(getKrokiVersion().get(), getExposedPort().get()));
    }
}
