package com.almevel.afw;

/** What a client app calls once it has bound RemoteService. */
interface IRemoteService {
    String getName();
    String getVersion();
    boolean disableKioskMode();
    boolean enableKioskMode(String packagename);
    boolean isDeviceOwner();
    boolean setVisiblePackageNames(in String[] packagenames);
    boolean allowStatusBarExpansion(boolean allow);
    boolean installApplication(String packagename);
    boolean uninstallApplication(String packagename);
    boolean setPermissions(String packagename);
    boolean wipeData();
    boolean setPassword(String password);
    boolean setPolicies(int quality, int length);
    boolean setMaxFailedPw(int max);
    int getMaximumFailedPasswordsForWipe();
    boolean lockNow();
    boolean isActivePasswordSufficient();
    boolean setAddonPassword(String value);
}
