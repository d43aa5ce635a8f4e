// Stand-in for the node plugin (com.github.gradle.node), which no registry here serves.
package com.github.gradle.node;

import com.github.gradle.node.npm.task.NpmInstallTask;

import org.gradle.api.*;

public class NodePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // Only node and npmInstall are created here, while the real plugin also registers setup
        // tasks such as nodeSetup.
        project.getExtensions().create("node", NodeExtension.class);
        project.getTasks().register("npmInstall", NpmInstallTask.class);
    }
}
