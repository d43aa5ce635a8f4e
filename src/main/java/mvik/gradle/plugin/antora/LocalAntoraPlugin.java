/*
 * Registers the Antora tasks on a project: bootstrapAntora, a playbook writer, a package.json
 * writer, and an npm task that runs Antora against the written playbook. The localAntora extension
 * holds the settings for all of them, and each task property is bound lazily to it. Where a
 * setting is unset, conventions fill in defaults: the Git repository root, start paths found by
 * scanning for antora.yml, the start page read from that descriptor, and build/antora-site as
 * output. The node plugin is applied, and npm install tasks wait for package.json to be written.
 * When the Kroki plugin is also applied, its URL becomes the fallback Kroki server for the
 * playbook.
 */
package mvik.gradle.plugin.antora;

import com.github.gradle.node.NodeExtension;
import com.github.gradle.node.NodePlugin;
import com.github.gradle.node.npm.task.NpmInstallTask;
import com.github.gradle.node.npm.task.NpmTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mvik.gradle.plugin.kroki.LocalKrokiExtension;
import mvik.gradle.plugin.kroki.LocalKrokiPlugin;
import mvik.gradle.plugin.misc.GitMethods;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.file.RegularFile;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.util.PatternSet;

public class LocalAntoraPlugin implements Plugin<Project> {

    public static final String GROUP_ANTORA = "Antora";

    @Override
    public void apply(Project project) {
        project.getTasks().register("bootstrapAntora", BootstrapAntoraTask.class, task -> {
            task.setGroup(GROUP_ANTORA);
            task.setDescription("Bootstrap Antora directories and pages");
        });

        LocalAntoraExtension localAntoraExtension = project.getExtensions().create("localAntora", LocalAntoraExtension.class);

        // Apply and configure the node plugin
        project.getPlugins().apply(NodePlugin.class);
        // The convention is placed on the extension's downloadNode property itself, so Node is
        // downloaded unless the build sets downloadNode explicitly.
        project.getExtensions().configure(NodeExtension.class, extension -> extension.getDownload()
                .set(localAntoraExtension.getDownloadNode().convention(true)));

        TaskProvider<WriteAntoraPlaybookFileTask> writeAntoraPlaybookFileTask = project.getTasks().register("writeAntoraPlaybookFile", WriteAntoraPlaybookFileTask.class, task -> {
            task.setGroup(GROUP_ANTORA);
            task.setDescription("Generate the Antora playbook file");
            task.getRelativizePaths().set(localAntoraExtension.getPlaybook().getRelativizePaths());
            task.getTitle().set(localAntoraExtension.getPlaybook().getTitle());
            // Without an explicit start page, the start page is read from the first antora.yml
            // under the start paths. The lambda calls get() on the repository root, so it runs
            // only when the start page is queried, after the root and start paths have been bound
            // below.
            task.getStartPage().set(localAntoraExtension.getPlaybook().getStartPage()
                    .convention(task.getStartPaths().map(startPaths ->
                            extractStartPageFromStartPaths(project, startPaths, task.getRepositoryRoot().get()))));
            task.getRepositoryRoot().set(localAntoraExtension.getPlaybook().getRepositoryRoot()
                    .convention(project.provider(GitMethods::locateGitRepositoryRootDirectory)));
            task.getStartPaths().set(localAntoraExtension.getPlaybook().getStartPaths()
                    .convention(project.provider(() -> locateStartPaths(project))));
            task.getBranches().set(localAntoraExtension.getPlaybook().getBranches());
            task.getTags().set(localAntoraExtension.getPlaybook().getTags());
            task.getAsciidocExtensions().set(localAntoraExtension.getAsciidocExtensions().map(Map::keySet));
            task.getKrokiServerUrl().set(localAntoraExtension.getKroki().getServerUrl());
            task.getKrokiFetchDiagram().set(localAntoraExtension.getKroki().getFetchDiagram());
            task.getAddConvenienceAsciidocAttributes().set(localAntoraExtension.getPlaybook().getAddConvenienceAsciidocAttributes());
            task.getAsciidocAttributes().set(localAntoraExtension.getPlaybook().getAsciidocAttributes());
            task.getUiBundleUrl().set(localAntoraExtension.getPlaybook().getUiBundleUrl());
            // The directory check runs when the value is resolved, not when it is configured. A
            // path that is not a directory fails the build with a GradleException instead of being
            // written into the playbook.
            task.getUiSupplementalFiles().set(localAntoraExtension.getPlaybook().getUiSupplementalFiles()
                    .map(Directory::getAsFile)
                    .map(supplementalFilesDir -> {
                        if (supplementalFilesDir.isDirectory()) {
                            return supplementalFilesDir.getAbsolutePath();
                        } else {
                            throw new GradleException("Value for supplemental_files is not a directory: " + supplementalFilesDir.getAbsolutePath());
                        }
                    }));
            // The directory is turned into an absolute path string, which is also what the
            // site-ready log message prints.
            task.getOutputSiteDir().set(localAntoraExtension.getPlaybook().getOutputSiteDir()
                    .convention(project.getLayout().getBuildDirectory().dir("antora-site"))
                    .map(outputSiteDirectory -> outputSiteDirectory.getAsFile().getAbsolutePath()));
            task.getPlaybookFile().set(localAntoraExtension.getPlaybookFile());
        });

        // withType runs this action for a Kroki plugin that is already applied and for one applied
        // later. It binds krokiServerUrl again to the same extension property, now with the Kroki
        // extension's URL as its convention. An explicitly set Antora Kroki URL therefore still
        // wins. The get() call realizes the playbook writer task at this point.
        project.getPlugins().withType(LocalKrokiPlugin.class, kroki -> {
            LocalKrokiExtension localKrokiExtension = project.getExtensions().findByType(LocalKrokiExtension.class);
            if (localKrokiExtension != null) {
                writeAntoraPlaybookFileTask.get().getKrokiServerUrl().set(
                        localAntoraExtension.getKroki().getServerUrl().convention(localKrokiExtension.getUrl()));
            }
        });

        TaskProvider<WritePackageJsonFileTask> packageJsonTask = project.getTasks().register("writePackageJsonFile", WritePackageJsonFileTask.class, task -> {
            task.setGroup(GROUP_ANTORA);
            task.setDescription("Generate package.json for Antora");
            task.getAntoraVersion().set(localAntoraExtension.getAntoraVersion());
            task.getAsciidoctorCoreVersion().set(localAntoraExtension.getAsciidoctorCoreVersion());
            task.getAsciidocExtensions().set(localAntoraExtension.getAsciidocExtensions());
            task.getPackageJsonFile().set(project.getLayout().getProjectDirectory().file("package.json"));
        });

        // This is a live collection, so npm install tasks registered after this point also depend
        // on the package.json writer.
        project.getTasks().withType(NpmInstallTask.class, task -> {
            task.dependsOn(packageJsonTask);
        });

        project.getTasks().register("generateLocalAntoraSite", NpmTask.class, task -> {
            task.setGroup(GROUP_ANTORA);
            task.setDescription("Generate the local Antora site");
            // The arguments are derived from the playbook task's file. For a playbook at
            // /p/antora-playbook.yml they become "run", "antora", "/p/antora-playbook.yml".
            task.getArgs().set(writeAntoraPlaybookFileTask.flatMap(antoraPlaybookTask ->
                    antoraPlaybookTask.getPlaybookFile()
                            .map(RegularFile::getAsFile)
                            .map(File::getAbsolutePath)
                            .map(playbookFile -> Arrays.asList("run", "antora", playbookFile))));
            // The output directory is resolved only when the action runs, after Antora has
            // finished, so the logged path matches the one the playbook was written with.
            task.doLast("siteReady", generateTask -> generateTask.getLogger().lifecycle("The generated docs site can be found at: {}/index.html",
                    writeAntoraPlaybookFileTask.flatMap(antoraPlaybookTask -> antoraPlaybookTask.getOutputSiteDir()).get()));
        });
    }

    /**
     * Every antora.yml anywhere under the project directory contributes its parent directory as an
     * absolute path. For example, docs/antora.yml and api/antora.yml give two entries. If no
     * descriptor is found, the result is the project's docs directory, whether or not that
     * directory exists.
     */
    private List<String> locateStartPaths(Project project) {
        List<String> startPaths = project.fileTree(project.getProjectDir())
                .matching(new PatternSet().include("**/antora.yml"))
                .getFiles()
                .stream()
                .map(File::getParentFile)
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());

        if (!startPaths.isEmpty()) {
            return startPaths;
        } else {
            return Collections.singletonList(project.getLayout().getProjectDirectory().file("docs").getAsFile().getAbsolutePath());
        }
    }

    /**
     * Start paths that begin with the repository root text are used as they are; any other path is
     * resolved against the root, so "docs" under root /repo becomes /repo/docs. The first
     * antora.yml met while walking the trees is parsed. If none is found the result is null, and
     * the start page stays unset.
     */
    private String extractStartPageFromStartPaths(Project project, List<String> startPaths, String repositoryRootDir) {
        return startPaths
                .stream()
                .map(startPath -> startPath.startsWith(repositoryRootDir) ? startPath : new File(repositoryRootDir, startPath))
                .flatMap(startPath -> project.fileTree(startPath).getAsFileTree().getFiles().stream())
                .filter(f -> f.getName().equals("antora.yml"))
                .findFirst()
                .map(ComponentDescriptorFileParser::extractStartPage)
                .orElse(null);
    }
}
