// Stand-in for the crash-reporting SDK, which no registry serves: a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
