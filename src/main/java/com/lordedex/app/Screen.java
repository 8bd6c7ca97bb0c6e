/*
 * Names each app screen and pairs it with a fixed integer code, running from 0 to 17 in
 * declaration order, which getCode returns.
 */
package com.lordedex.app;

public enum Screen {
    INTRO(0),
    ACCOUNT_PICKER(1),
    LORDEDEX(2),
    AIMFETCH(3),
    AIMPAIR(4),
    MEDIA_PLAYER(5),
    AUDIO_PLAYER(6),
    CAMERA(7),
    RECORDER(8),
    CAMCORDER(9),
    SIDA(10),
    PONG(11),
    CARD(12),
    UNITY(13),
    SHARE_FILE(14),
    DOWNLOAD_FILE(15),
    HOLOGRAM(16),
    BILLING(17);

    private final int mCode;

    private Screen(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
