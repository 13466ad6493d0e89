/*
 * A flat set of per-tick request flags and their values, filled by the engine and read by the
 * player. Each value is meaningful only on a tick when its flag is true. Strings start empty and
 * the two display values start true, so fields the engine leaves unset read as defaults rather
 * than null.
 */
package com.soltaren.hypermedia.core;

/**
 * What the engine asks of the player on one tick. CoreLib.checkSupportInfo fills it: each request
 * flag is true on the one tick after the engine raised it, and the values beside a flag say what
 * is asked.
 */
public class SupportInfo {
    // Camera and photos. photoCameraOn* is the camera's frame and photoSave* the captured region,
    // both in content coordinates with a top-left origin.
    public boolean photoTakePicture;
    public boolean photoCameraSwitch;
    public boolean photoSave;
    public float photoSaveX;
    public float photoSaveY;
    public float photoSaveWidth;
    public float photoSaveHeight;
    public boolean photoAlbum;
    public boolean photoCameraOn;
    public float photoCameraOnX;
    public float photoCameraOnY;
    public float photoCameraOnWidth;
    public float photoCameraOnHeight;
    public boolean cameraOff;
    public boolean photoCameraOff;

    // Text selection and memos
    public boolean clearSelectedTextPart;
    public boolean showSelectedTextPart;
    public String strSelectedTextPart = "";
    public boolean isSelectedMemo;
    public String strSelectedMemo = "";

    // Links and apps
    public boolean showUrl;
    /**
     * url goes with showUrl and appLaunchUrl with showAppLaunchUrl; both stay empty until the
     * engine sets them.
     */
    public String url = "";
    public boolean showAppLaunchUrl;
    public String appLaunchUrl = "";

    // Display
    public boolean setPreserveAspectRatio;
    /**
     * Read only when setPreserveAspectRatio is true on the same tick.
     */
    public boolean preserveAspectRatio = true;
    public boolean setShowAppLayer;
    /**
     * Read only when setShowAppLayer is true on the same tick.
     */
    public boolean showAppLayer = true;

    // Page, share, vibrate, scores
    public boolean ispageName;
    /**
     * Goes with ispageName, as shareMsg and shareMsgType go with isshareMsg.
     */
    public String pageName = "";
    public boolean isshareMsg;
    public String shareMsg = "";
    public int shareMsgType;
    public boolean isVibrateAction;
    public long vibrateActionTime;
    public boolean showScorePopup;
    public int rateScorePopup;
    public boolean showAllQuestionPopup;
    public boolean checkSceneCorrectMessage;
    public boolean checkRetrying;
}
