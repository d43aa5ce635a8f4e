/*
 * Exercises both plugins end to end: each test writes a build.gradle into a temporary folder,
 * evaluates it with GradleStandIn, runs the named tasks with their dependencies and reads back a
 * produced file. dependsOn inspects the task graph without running anything.
 */
package mvik.gradle.plugin;

import com.avast.gradle.dockercompose.*;
import com.github.gradle.node.npm.task.NpmTask;

import java.io.File;
import java.util.*;

import mvik.gradle.plugin.antora.ComponentDescriptorFileParser;
import mvik.gradle.plugin.kroki.KrokiFileBuilder;
import mvik.gradle.plugin.misc.FileWriterMethods;

import org.gradle.api.*;
import org.gradle.util.internal.GFileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GradleStandIn;

import static org.junit.jupiter.api.Assertions.*;

class PluginsTest {

    /**
     * Sets the repository root to the temp folder's parent, so the content source is that parent
     * and start paths include the folder name, as in <dir>/docs.
     */
    static final String ANTORA = "apply plugin: 'mvik.local-antora'\nlocalAntora.playbook.repositoryRoot = projectDir.parent\n";

    @TempDir
    File dir;

    Project project;

    /**
     * Each call re-evaluates the project and replaces the field; a fresh HashSet per task means a
     * dependency shared by two listed tasks runs twice.
     */
    String run(String script, String output, String... tasks) {
        project = GradleStandIn.evaluate(FileWriterMethods.writeToFile(new File(dir, "build.gradle"), script).getParentFile());
        Arrays.stream(tasks).forEach(task -> GradleStandIn.run(task(task), new HashSet<>()));
        return GFileUtils.readFile(new File(dir, output));
    }

    Task task(String name) {
        return project.getTasks().getByName(name);
    }

    boolean dependsOn(String task, String dependency) {
        // Only direct dependencies are checked; a task reached through another task is not found.
        return task(task).getTaskDependencies().getDependencies(task(task)).contains(task(dependency));
    }

    @Test
    void bootstrapAntoraKeepsExistingPage() {
        // The page is created first, so bootstrapAntora must keep it while still writing
        // antora.yml.
        FileWriterMethods.writeToFile(new File(dir, "docs/modules/ROOT/pages/index.adoc"), "= Mine");
        assertTrue(run(ANTORA, "docs/antora.yml", "bootstrapAntora").startsWith("name: " + dir.getName()));
        assertEquals("= Mine", run(ANTORA, "docs/modules/ROOT/pages/index.adoc"));
    }

    @Test
    void writeAntoraPlaybookFile() {
        String playbook = run(ANTORA + "apply plugin: 'mvik.local-kroki'\nlocalAntora.asciidocExtensions = ['asciidoctor-kroki': '']",
                "antora-playbook.yml", "bootstrapAntora", "writeAntoraPlaybookFile");
        // The expected start page comes from the folder name, and the Kroki URL comes from the
        // default Kroki port 8000.
        assertTrue(playbook.contains("start_page: " + dir.getName() + "::index.adoc\n") && playbook.contains("- " + dir.getName() + "/docs\n")
                && playbook.contains("kroki-server-url: http://localhost:8000\n  extensions:\n  - asciidoctor-kroki\n"));
        playbook = run(ANTORA + "localAntora.playbook.relativizePaths = true", "antora-playbook.yml", "writeAntoraPlaybookFile");
        // With relativizePaths set, the repository root, the temp folder's parent, is written as
        // .. and the output folder as ./build/antora-site.
        assertTrue(playbook.contains("url: ..\n") && playbook.contains("dir: ./build/antora-site\n"));
    }

    @Test
    void writePackageJsonFileBeforeNpmInstall() {
        String json = run(ANTORA + "localAntora.asciidocExtensions = ['asciidoctor-kroki': '0.18.1']", "package.json", "writePackageJsonFile");
        assertTrue(json.contains("\"asciidoctor-kroki\": \"0.18.1\"") && dependsOn("npmInstall", "writePackageJsonFile"));
    }

    @Test
    void generateLocalAntoraSiteRunsAntoraOnThePlaybook() {
        run(ANTORA, "build.gradle", "writeAntoraPlaybookFile");
        assertEquals(Arrays.asList("run", "antora", dir + "/antora-playbook.yml"), ((NpmTask) task("generateLocalAntoraSite")).getArgs().get());
        assertTrue(dependsOn("generateLocalAntoraSite", "writeAntoraPlaybookFile"));
    }

    @Test
    void antoraErrors() {
        Exception exception = assertThrows(Exception.class, () -> run(ANTORA
                + "localAntora.playbook.uiSupplementalFiles = file('build.gradle')", "build.gradle", "writeAntoraPlaybookFile"));
        // The message is read from the cause, not from the thrown exception itself.
        assertTrue(exception.getCause().getMessage().startsWith("Value for supplemental_files is not a directory"));
        // A descriptor with a title but no name must make the parser fail.
        File descriptor = FileWriterMethods.writeToFile(new File(dir, "antora.yml"), "title: Docs");
        assertThrows(GradleException.class, () -> ComponentDescriptorFileParser.extractStartPage(descriptor));
    }

    @Test
    void writeKrokiDockerComposeFile() {
        String compose = run("apply plugin: 'mvik.local-kroki'\nlocalKroki.version = '1'\nlocalKroki.port = 9000",
                "build/kroki/docker-compose.yml", "writeKrokiDockerComposeFile");
        // bpmn is second in the companion list, so it exposes 8002 + 1 = 8003, and host port 9000
        // maps to the container's 8000.
        assertTrue(compose.contains("kroki:1\n    ports: ['9000:8000']") && compose.contains("kroki-bpmn:1\n    expose: ['8003']"));
    }

    @Test
    void startAndStopKroki() {
        // Listing mermaid twice checks that started services are deduplicated, with kroki first.
        run("apply plugin: 'mvik.local-kroki'\nlocalKroki.services = ['mermaid', 'mermaid']", "build.gradle");
        assertTrue(dependsOn("startKroki", "krokiComposeUp") && dependsOn("krokiComposeUp", "writeKrokiDockerComposeFile")
                && dependsOn("stopKroki", "krokiComposeDownForced") && !task("composeUp").getEnabled());
        ComposeSettings kroki = project.getExtensions().getByType(ComposeExtension.class).nested("kroki");
        assertEquals(Collections.singletonList(dir + "/build/kroki/docker-compose.yml"), kroki.getUseComposeFiles());
        assertEquals(Arrays.asList("kroki", "mermaid"), kroki.getStartedServices());
        // An unknown service name must fail, naming all four known companions in order.
        Exception exception = assertThrows(GradleException.class, () -> KrokiFileBuilder.resolveKrokiServices(Arrays.asList("x")));
        assertTrue(exception.getMessage().endsWith("[mermaid, bpmn, excalidraw, diagramsnet]"));
    }
}
