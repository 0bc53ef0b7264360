/*
 * Holds the app's version name and integer version code as constants.
 */
package cn.valtafen.verify;

/**
 * 手机端版本边界。
 */
final class BuildConfigVersion {
    static final String NAME = "1.4.2-auto-connect-preview.1";
    static final int CODE = 66;

    private BuildConfigVersion() {}
}
