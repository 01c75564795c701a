package webupdate;

/**
 * What WebUpdateDialog needs to know of the program that it updates.
 */
public interface AppUpdate {

    /**
     * The running version, packed as getIntVersion(major, minor) packs it.
     */
    int getIntVersion();

    int getIntVersion(int major, int minor);

    /**
     * The address of the published files without extension: ".txt" holds the version, ".jar" the
     * program.
     */
    String getWebUpgradeBase();
}
