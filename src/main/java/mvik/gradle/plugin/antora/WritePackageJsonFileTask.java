/*
 * Writes a private npm package.json whose antora script and devDependencies let npm install and
 * run Antora: Antora and Asciidoctor core at the configured versions, followed by each AsciiDoc
 * extension package with its version.
 */
package mvik.gradle.plugin.antora;

import groovy.json.JsonOutput;

import java.util.*;

import mvik.gradle.plugin.misc.FileWriterMethods;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.*;
import org.gradle.api.tasks.*;

public abstract class WritePackageJsonFileTask extends DefaultTask {

    @Input public abstract Property<String> getAntoraVersion();
    @Input public abstract Property<String> getAsciidoctorCoreVersion();
    @Input public abstract MapProperty<String, String> getAsciidocExtensions();
    @OutputFile public abstract RegularFileProperty getPackageJsonFile();

    @TaskAction
    public void write() {
        Map<String, String> devDependencies = new LinkedHashMap<>();
        devDependencies.put("antora", getAntoraVersion().get());
        devDependencies.put("@asciidoctor/core", getAsciidoctorCoreVersion().get());
        // Extensions are added last, so an extension keyed antora or @asciidoctor/core overrides
        // the pinned version.
        devDependencies.putAll(getAsciidocExtensions().get());
        // The JSON is assembled as text and then pretty-printed by Groovy's JsonOutput.
        FileWriterMethods.writeToFile(getPackageJsonFile().get().getAsFile(), JsonOutput.prettyPrint(
                "{\"private\": true, \"scripts\": {\"antora\": \"antora\"}, \"devDependencies\": " + JsonOutput.toJson(devDependencies) + "}"));
    }
}
