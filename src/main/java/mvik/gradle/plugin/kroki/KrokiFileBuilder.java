/*
 * Handles the Kroki side: it checks requested companion services against a fixed list and builds a
 * Docker Compose file with the kroki gateway plus one container per companion.
 */
package mvik.gradle.plugin.kroki;

import java.util.*;
import java.util.stream.*;

import org.gradle.api.GradleException;

public final class KrokiFileBuilder {

    private static final List<String> COMPANIONS = Arrays.asList("mermaid", "bpmn", "excalidraw", "diagramsnet");

    /**
     * Any unknown name fails; the result starts with kroki and drops duplicates, so [mermaid,
     * mermaid] gives [kroki, mermaid].
     */
    public static List<String> resolveKrokiServices(List<String> services) {
        services.stream().filter(service -> !COMPANIONS.contains(service)).findFirst().ifPresent(service -> {
            throw new GradleException("Unknown Kroki service '" + service + "', known services: " + COMPANIONS);
        });
        return Stream.concat(Stream.of("kroki"), services.stream()).distinct().collect(Collectors.toList());
    }

    public static String buildDockerComposeFile(String version, int port) {
        return String.format("services:\n  kroki:\n    image: yuzutech/kroki:%s\n    ports: ['%d:8000']\n    environment:\n", version, port)
                + COMPANIONS.stream().map(name -> "    - KROKI_" + name.toUpperCase() + "_HOST=" + name + "\n").collect(Collectors.joining())
                + COMPANIONS.stream().map(name -> String.format("  %s:\n    image: yuzutech/kroki-%s:%s\n    expose: ['%d']\n",
                        name, name, version, 8002 + COMPANIONS.indexOf(name))).collect(Collectors.joining());
    }
}
