// Stand-in for the vendor's smart capture SDK, which can't be had here: only the BuildConfig that
// the plugin reads from the SDK's AAR. The build packs it as target/aar/smartcapture.aar.
package tech.zaltedor.vision.smartcapture;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "tech.zaltedor.vision.smartcapture";
    public static final String VERSION = "1.0.3";
}
