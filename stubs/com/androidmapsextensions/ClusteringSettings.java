// Stand-in for Android Maps Extensions' ClusteringSettings: the stand-in map clusters only the markers on one spot.
package com.androidmapsextensions;

/**
 * Both setters ignore their arguments and return this.
 */
public class ClusteringSettings {
    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        return this;
    }
}
