/*
 * Collects the settings of the local Antora build as lazy Gradle properties. Gradle supplies the
 * abstract getters, and the injected constructor sets conventions so a build script only assigns
 * what differs. Playbook and Kroki group the playbook contents and the diagram server settings as
 * @Nested objects.
 */
package mvik.gradle.plugin.antora;

import java.util.Collections;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.file.*;
import org.gradle.api.provider.*;
import org.gradle.api.tasks.Nested;

/** The {@code localAntora} extension. */
public abstract class LocalAntoraExtension {

    @Inject
    public LocalAntoraExtension(Project project) {
        // These are npm tilde ranges, so ~3.1 accepts any 3.1.x release.
        getAntoraVersion().convention("~3.1");
        getAsciidoctorCoreVersion().convention("~2.2");
        // The playbook file defaults to the project directory, not the build directory.
        getPlaybookFile().convention(project.getLayout().getProjectDirectory().file("antora-playbook.yml"));
        Playbook playbook = getPlaybook();
        playbook.getRelativizePaths().convention(false);
        playbook.getTitle().convention(project.getName());
        playbook.getBranches().convention(Collections.singletonList("HEAD"));
        playbook.getAddConvenienceAsciidocAttributes().convention(true);
        // The UI bundle defaults to the stable build artifact of the default Antora UI.
        playbook.getUiBundleUrl().convention("https://gitlab.com/antora/antora-ui-default/-/jobs/artifacts/HEAD/raw/build/ui-bundle.zip?job=bundle-stable");
        getKroki().getFetchDiagram().convention(false);
    }

    /**
     * Download node, start page, repository root, start paths, tags and the Kroki server URL get
     * no convention in this constructor.
     */
    public abstract Property<Boolean> getDownloadNode();
    public abstract Property<String> getAntoraVersion();
    public abstract Property<String> getAsciidoctorCoreVersion();
    public abstract MapProperty<String, String> getAsciidocExtensions();
    public abstract RegularFileProperty getPlaybookFile();
    @Nested public abstract Playbook getPlaybook();
    @Nested public abstract Kroki getKroki();

    public interface Playbook {
        Property<Boolean> getRelativizePaths();
        Property<String> getTitle();
        Property<String> getStartPage();
        Property<String> getRepositoryRoot();
        ListProperty<String> getStartPaths();
        ListProperty<String> getBranches();
        ListProperty<String> getTags();
        Property<Boolean> getAddConvenienceAsciidocAttributes();
        MapProperty<String, String> getAsciidocAttributes();
        Property<String> getUiBundleUrl();
        DirectoryProperty getUiSupplementalFiles();
        DirectoryProperty getOutputSiteDir();
    }

    public interface Kroki {
        Property<String> getServerUrl();
        Property<Boolean> getFetchDiagram();
    }
}
