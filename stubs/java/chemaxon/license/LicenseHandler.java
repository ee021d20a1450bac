// Stand-in for the chemistry toolkit's LicenseHandler: the licence check. The stand-in holds no
// licences, so every check answers false.
package chemaxon.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String name) {
        return false;
    }
}
