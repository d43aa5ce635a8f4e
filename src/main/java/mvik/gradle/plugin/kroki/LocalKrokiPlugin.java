/*
 * Runs a Kroki server through the docker-compose plugin. A writer task builds the compose file
 * from the localKroki extension, and every compose task whose name begins with "kroki" depends on
 * that writer. startKroki and stopKroki are plain wrappers around krokiComposeUp and
 * krokiComposeDownForced. After evaluation, the "kroki" compose settings are pointed at the
 * written file and the resolved services. When krokiOnly is true, every other compose task is
 * disabled and removed from its group.
 */
package mvik.gradle.plugin.kroki;

import com.avast.gradle.dockercompose.ComposeExtension;
import com.avast.gradle.dockercompose.ComposeSettings;
import com.avast.gradle.dockercompose.DockerComposePlugin;
import com.avast.gradle.dockercompose.tasks.ComposeBuild;
import com.avast.gradle.dockercompose.tasks.ComposeDown;
import com.avast.gradle.dockercompose.tasks.ComposeDownForced;
import com.avast.gradle.dockercompose.tasks.ComposeLogs;
import com.avast.gradle.dockercompose.tasks.ComposePull;
import com.avast.gradle.dockercompose.tasks.ComposePush;
import com.avast.gradle.dockercompose.tasks.ComposeUp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

public class LocalKrokiPlugin implements Plugin<Project> {

    /**
     * These are the compose task types checked by name prefix, first to add the writer dependency
     * and later, under krokiOnly, to disable the non-Kroki ones.
     */
    private static final List<? extends Class<? extends Task>> COMPOSE_CLASS_TYPES = Arrays.asList(
            ComposeBuild.class,
            ComposeDown.class,
            ComposeDownForced.class,
            ComposeLogs.class,
            ComposePull.class,
            ComposePush.class,
            ComposeUp.class
    );

    private static final String GROUP_KROKI = "Kroki";

    private static final String EXTENSION_LOCAL_KROKI = "localKroki";

    private static final String TASK_WRITE_KROKI = "writeKrokiDockerComposeFile";

    private static final String TASK_START_KROKI = "startKroki";
    private static final String TASK_STOP_KROKI = "stopKroki";

    private static final String DOCKER_COMPOSE_CONTAINER_KROKI = "kroki";

    @Override
    public void apply(Project project) {
        project.getPlugins().apply(DockerComposePlugin.class);

        // Create Kroki extension
        LocalKrokiExtension localKroki = project.getExtensions().create(EXTENSION_LOCAL_KROKI, LocalKrokiExtension.class);

        // Create Kroki tasks
        TaskProvider<WriteKrokiDockerComposeFileTask> writer =
                project.getTasks().register(TASK_WRITE_KROKI, WriteKrokiDockerComposeFileTask.class, task -> {
                    task.setGroup(GROUP_KROKI);
                    task.setDescription("Write Kroki docker compose file");
                    task.getKrokiVersion().set(localKroki.getVersion());
                    task.getExposedPort().set(localKroki.getPort());
                    task.getComposeFile().set(localKroki.getComposeFile());
                });

        // Make Kroki docker compose tasks depend on the compose file writer task
        COMPOSE_CLASS_TYPES.forEach(composeType -> project.getTasks().withType(composeType, task -> {
            if (isKrokiTask(task)) {
                task.dependsOn(writer);
            }
        }));

        project.getTasks().register(TASK_START_KROKI, task -> {
            task.setGroup(GROUP_KROKI);
            task.setDescription("Start Kroki services using docker compose");
            // The task is looked up by name only when startKroki is configured, which for a
            // registered task is when it is first realized.
            task.dependsOn(project.getTasks().findByName("krokiComposeUp"));
        });

        project.getTasks().register(TASK_STOP_KROKI, task -> {
            task.setGroup(GROUP_KROKI);
            task.setDescription("Stop Kroki services using docker compose");
            task.dependsOn(project.getTasks().findByName("krokiComposeDownForced"));
        });

        // Deferred until evaluation ends so that values the build script sets on localKroki are
        // final before get() reads them here.
        project.afterEvaluate(evaluatedProject -> {
            // Change `start-stop` docker compose tasks to work with Kroki
            evaluatedProject.getExtensions().configure(ComposeExtension.class, dockerComposeExtension -> {
                // The extension's dynamic method is called with the name "kroki" and the result is
                // cast to ComposeSettings. This is the same prefix that isKrokiTask matches.
                ComposeSettings krokiComposeSettings = (ComposeSettings) dockerComposeExtension.methodMissing(DOCKER_COMPOSE_CONTAINER_KROKI, new Object[0]);
                krokiComposeSettings.setUseComposeFiles(Collections.singletonList(writer.get().getComposeFile().get().getAsFile().getAbsolutePath()));
                // The configured service names go through KrokiFileBuilder.resolveKrokiServices
                // before being handed to the compose plugin as the services to start.
                krokiComposeSettings.setStartedServices(localKroki.getServices().map(KrokiFileBuilder::resolveKrokiServices).get());
                // This tells the compose plugin not to stop the containers itself; stopKroki is
                // the task that stops them.
                krokiComposeSettings.setStopContainers(false);
            });

            // Under krokiOnly, compose tasks without the Kroki prefix, such as a plain composeUp,
            // are disabled and have their group cleared.
            if (localKroki.getKrokiOnly().get()) {
                COMPOSE_CLASS_TYPES.forEach(composeType -> evaluatedProject.getTasks().withType(composeType, task -> {
                    if (!isKrokiTask(task)) {
                        task.setEnabled(false);
                        task.setGroup(null);
                    }
                }));
            }
        });
    }

    /**
     * This is a plain prefix test on the task name. "krokiComposeUp" matches and "composeUp" does
     * not, and any other task whose name starts with "kroki" also counts.
     */
    private static boolean isKrokiTask(Task task) {
        return task.getName().startsWith(DOCKER_COMPOSE_CONTAINER_KROKI);
    }
}
