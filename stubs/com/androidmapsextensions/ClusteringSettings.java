// Stand-in for Android Maps Extensions' ClusteringSettings: the stand-in map makes no clusters, each marker stands alone.
package com.androidmapsextensions;

public class ClusteringSettings {
    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        return this;
    }
}
