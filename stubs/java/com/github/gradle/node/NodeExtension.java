// Stand-in for the node plugin's NodeExtension; no Node.js is ever downloaded.
package com.github.gradle.node;

import org.gradle.api.provider.Property;

public interface NodeExtension {

    Property<Boolean> getDownload();
}
