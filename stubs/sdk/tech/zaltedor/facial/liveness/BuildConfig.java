// Stand-in for the vendor's liveness SDK, which can't be had here: only the BuildConfig that the
// plugin reads from the SDK's AAR. The build packs it as target/aar/liveness.aar.
package tech.zaltedor.facial.liveness;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "tech.zaltedor.facial.liveness";
    public static final String VERSION = "2.4.1";
}
