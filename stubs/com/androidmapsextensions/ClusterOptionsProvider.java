// Stand-in for Android Maps Extensions' ClusterOptionsProvider.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
