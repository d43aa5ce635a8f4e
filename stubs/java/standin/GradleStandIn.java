// Stand-in for the Gradle command: runs the named tasks of ./build.gradle through ProjectBuilder.
package standin;

import java.io.File;
import java.util.*;

import org.gradle.api.*;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.*;
import org.gradle.testfixtures.ProjectBuilder;

public final class GradleStandIn {

    public static void main(String[] taskNames) {
        try {
            Project project = evaluate(new File("").getAbsoluteFile());
            Set<Task> done = new HashSet<>();
            for (String taskName : taskNames) {
                run(project.getTasks().getByName(taskName), done);
            }
            System.exit(0);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            System.exit(1);
        }
    }

    public static Project evaluate(File projectDir) {
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.getName()).build();
        project.apply(Collections.singletonMap("from", "build.gradle"));
        project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
        return project;
    }

    /**
     * Tasks run every time here, with no up-to-date check on inputs and outputs, unlike Gradle,
     * which skips a task whose declared inputs and outputs are unchanged.
     */
    public static void run(Task task, Set<Task> done) {
        if (done.add(task)) {
            task.getTaskDependencies().getDependencies(task).forEach(dependency -> run(dependency, done));
            if (task.getEnabled()) {
                System.out.println("> Task :" + task.getName());
                for (Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
                ((TaskStateInternal) task.getState()).setOutcome(TaskExecutionOutcome.EXECUTED);
            }
        }
    }
}
