/*
 * Renders the Antora playbook as block-style YAML: asciidoc attributes, one content source rooted
 * at the repository, the UI bundle and the output folder. Nested maps come from the map helper,
 * which drops null values so unset options leave no key, and path strings pass through path, which
 * may make them relative to the playbook's folder.
 */
package mvik.gradle.plugin.antora;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

import mvik.gradle.plugin.misc.FileWriterMethods;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.*;
import org.gradle.api.tasks.*;
import org.gradle.api.tasks.Optional;
import org.yaml.snakeyaml.*;

public abstract class WriteAntoraPlaybookFileTask extends DefaultTask {

    @Input public abstract Property<Boolean> getRelativizePaths();
    @Input public abstract Property<String> getTitle();
    @Input @Optional public abstract Property<String> getStartPage();
    @Input public abstract Property<String> getRepositoryRoot();
    @Input public abstract ListProperty<String> getStartPaths();
    @Input public abstract ListProperty<String> getBranches();
    @Input public abstract ListProperty<String> getTags();
    @Input public abstract SetProperty<String> getAsciidocExtensions();
    @Input @Optional public abstract Property<String> getKrokiServerUrl();
    @Input public abstract Property<Boolean> getKrokiFetchDiagram();
    @Input public abstract Property<Boolean> getAddConvenienceAsciidocAttributes();
    @Input public abstract MapProperty<String, String> getAsciidocAttributes();
    @Input public abstract Property<String> getUiBundleUrl();
    @Input @Optional public abstract Property<String> getUiSupplementalFiles();
    @Input public abstract Property<String> getOutputSiteDir();
    @OutputFile public abstract RegularFileProperty getPlaybookFile();

    @TaskAction
    public void write() {
        Path root = Paths.get(getRepositoryRoot().get());
        // Attribute precedence follows the put order: convenience defaults first, then Kroki
        // settings, then user attributes, so a user attribute with the same name wins.
        Map<String, Object> attributes = getAddConvenienceAsciidocAttributes().get()
                ? map("experimental", "", "idprefix", "", "idseparator", "-", "page-pagination", "") : map();
        // kroki-fetch-diagram is either written as true or left out entirely; false is never
        // written.
        attributes.putAll(map("kroki-server-url", getKrokiServerUrl().getOrNull(), "kroki-fetch-diagram", getKrokiFetchDiagram().get() ? true : null));
        attributes.putAll(getAsciidocAttributes().get());
        Map<String, Object> source = map("url", path(root.toString()), "branches", getBranches().get(),
                "tags", getTags().get().isEmpty() ? null : getTags().get(),
                "start_paths", getStartPaths().get().stream().map(startPath -> root.relativize(root.resolve(startPath)).toString()).collect(Collectors.toList()));
        Map<String, Object> playbook = map(
                "site", map("title", getTitle().get(), "start_page", getStartPage().getOrNull()),
                "content", map("sources", Collections.singletonList(source)),
                "asciidoc", map("attributes", attributes, "extensions", new ArrayList<>(getAsciidocExtensions().get())),
                "ui", map("bundle", map("url", getUiBundleUrl().get(), "snapshot", true),
                        "supplemental_files", getUiSupplementalFiles().map(this::path).getOrNull()),
                "output", map("dir", path(getOutputSiteDir().get())));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        FileWriterMethods.writeToFile(getPlaybookFile().get().getAsFile(), new Yaml(options).dump(playbook));
    }

    /**
     * Returns the path unchanged unless relativizePaths is set; otherwise it is made relative to
     * the playbook's folder, with ./ prefixed when it does not climb upward, e.g. playbook in /r/p
     * and root /r gives .., and /r/p/build/antora-site gives ./build/antora-site.
     */
    private String path(String absolutePath) {
        if (!getRelativizePaths().get()) {
            return absolutePath;
        }
        Path relativePath = getPlaybookFile().get().getAsFile().getParentFile().toPath().relativize(Paths.get(absolutePath));
        return relativePath.startsWith("..") ? relativePath.toString() : "./" + relativePath;
    }

    // Keys and values in turn; null values are left out
    private static Map<String, Object> map(Object... keysAndValues) {
        // Arguments must come in pairs with String keys; an odd count ends in
        // ArrayIndexOutOfBoundsException. LinkedHashMap keeps the listed key order in the YAML.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }
}
