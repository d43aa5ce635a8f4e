// Stand-in for the node plugin's NpmTask: runs `npm <args>` from the PATH in the project directory.
package com.github.gradle.node.npm.task;

import org.gradle.api.DefaultTask;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;

public abstract class NpmTask extends DefaultTask {

    @Input
    public abstract ListProperty<String> getArgs();

    @TaskAction
    public void exec() {
        // Always uses npm from the PATH, whereas the real task can use a downloaded Node.js.
        getProject().exec(spec -> spec.commandLine("npm").args(getArgs().get()).setWorkingDir(getProject().getProjectDir()));
    }
}
