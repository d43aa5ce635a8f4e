// Stand-in for the node plugin's NpmInstallTask.
package com.github.gradle.node.npm.task;

import java.util.Collections;

public abstract class NpmInstallTask extends NpmTask {

    public NpmInstallTask() {
        getArgs().set(Collections.singletonList("install"));
    }
}
