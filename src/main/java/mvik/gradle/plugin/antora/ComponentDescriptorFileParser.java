/*
 * Builds an Antora start page from a component descriptor: its top-level name, read with
 * SnakeYAML, followed by ::index.adoc, so name docs gives docs::index.adoc.
 */
package mvik.gradle.plugin.antora;

import java.io.*;
import java.util.Map;

import org.gradle.api.GradleException;
import org.yaml.snakeyaml.Yaml;

public final class ComponentDescriptorFileParser {

    public static String extractStartPage(File antoraYml) {
        try (Reader reader = new FileReader(antoraYml)) {
            Object name = new Yaml().<Map<String, Object>>load(reader).get("name");
            // A missing name fails the build instead of producing null::index.adoc.
            if (name == null) {
                throw new GradleException("No name in Antora component descriptor " + antoraYml);
            }
            return name + "::index.adoc";
        } catch (IOException ioException) {
            throw new GradleException("Failed to read " + antoraYml, ioException);
        }
    }

}
