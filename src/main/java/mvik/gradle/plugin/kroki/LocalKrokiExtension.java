/*
 * Holds the local Kroki settings, with conventions for the latest image tag, port 8000 and a
 * compose file under the build directory.
 */
package mvik.gradle.plugin.kroki;

import javax.inject.Inject;

import org.gradle.api.file.*;
import org.gradle.api.provider.*;

/** The {@code localKroki} extension. */
public abstract class LocalKrokiExtension {

    @Inject
    public LocalKrokiExtension(ProjectLayout layout) {
        getVersion().convention("latest");
        getPort().convention(8000);
        getComposeFile().convention(layout.getBuildDirectory().file("kroki/docker-compose.yml"));
        getKrokiOnly().convention(true);
    }

    public abstract Property<String> getVersion();
    public abstract Property<Integer> getPort();
    public abstract RegularFileProperty getComposeFile();
    public abstract ListProperty<String> getServices();
    public abstract Property<Boolean> getKrokiOnly();

    public Provider<String> getUrl() {
        return getPort().map(port -> "http://localhost:" + port);
    }
}
