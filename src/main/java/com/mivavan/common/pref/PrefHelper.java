/*
 * Stores the app's settings as typed preference wrappers, each bound to one fixed key, behind a
 * process-wide singleton. The first getInstance call builds it with that call's context. Every
 * getter supplies its own default, so callers always get a value even when nothing was saved. The
 * chosen sound is kept across five keys: setSoundInfo writes them together and getSoundInfo reads
 * them back. getSoundInfo treats an empty title as "nothing stored" and then asks SoundHelper for
 * the initial ringtone.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.timer.data.SoundHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.util.Const;
import com.mivavan.util.LocaleUtil;

public class PrefHelper {

    /**
     * The single shared instance. It is created under the class lock in getInstance and never
     * replaced afterwards.
     */
    private static PrefHelper mInstance = null;

    private Context mContext;

    private MCIntegerPreference mGraphic;

    private MCIntegerPreference mTheme;

    private MCFloatPreference mSound;

    private MCBooleanPreference mVibrate;

    private MCBooleanPreference mSmartRise;

    private MCIntegerPreference mSoundId;

    private MCStringPreference mSoundTitle;

    private MCStringPreference mSoundPath;

    private MCIntegerPreference mSoundStreamType;

    private MCLongPreference mSoundDuration;

    private MCStringPreference mLanguage;

    /**
     * Only the first call builds the helper; later calls return the same object and their context
     * argument is ignored.
     */
    public static PrefHelper getInstance(Context context) {

        synchronized (PrefHelper.class) {

            if (mInstance == null) {
                mInstance = new PrefHelper(context);
            }
        }

        return mInstance;

    }

    /**
     * Each wrapper reads and writes only its key string, so changing a key makes the getters look
     * under a different key than earlier saves used.
     */
    protected PrefHelper(Context context) {
        mContext = context;
        mGraphic = new MCIntegerPreference(context, "graphic");
        mTheme = new MCIntegerPreference(context, "theme");
        mSound = new MCFloatPreference(context, "sound");
        mVibrate = new MCBooleanPreference(context, "vibrate");
        mSmartRise = new MCBooleanPreference(context, "smart_rise");

        mSoundId = new MCIntegerPreference(context, "sound_id");
        mSoundTitle = new MCStringPreference(context, "sound_title");
        mSoundPath = new MCStringPreference(context, "sound_path");
        mSoundStreamType = new MCIntegerPreference(context, "sound_streamtype");
        mSoundDuration = new MCLongPreference(context, "sound_duration");

        mLanguage = new MCStringPreference(context, LocaleUtil.LANGUAGE);
    }

    /**
     * Returns "" when no language has been stored or after setLangCode cleared it.
     */
    public String getLangCode() {
        return mLanguage.getValue("");
    }

    /**
     * TextUtils.isEmpty covers both null and "", and both remove the key instead of storing an
     * empty string.
     */
    public void setLangCode(String lang) {
        if (TextUtils.isEmpty(lang)) {
            mLanguage.clearValue();
        } else {
            mLanguage.setValue(lang);
        }
    }

    /**
     * Defaults to icon mode.
     */
    public int getGraphic() {
        return mGraphic.getValue(Const.MODE_ICON);
    }

    public void setGraphic(int value) {
        mGraphic.setValue(value);
    }

    /**
     * Defaults to THEME_LIGHT, which ActivitySettings also uses to pick the action bar background.
     */
    public int getTheme() {
        return mTheme.getValue(Const.THEME_LIGHT);
    }

    public void setTheme(int value) {
        mTheme.setValue(value);
    }

    /**
     * Vibration is on until the user turns it off.
     */
    public boolean getVibrate() {
        return mVibrate.getValue(true);
    }

    public void setVibrate(boolean value) {
        mVibrate.setValue(value);
    }

    public void setSound(float value) {
        mSound.setValue(value);
    }

    /**
     * Defaults to SOUND_LONG, the only value the settings screen shows as the long sound.
     */
    public float getSound() {
        return mSound.getValue(Const.SOUND_LONG);
    }

    public void setSmartRise(boolean value) {
        mSmartRise.setValue(value);
    }

    /**
     * Smart rise is off until the user turns it on.
     */
    public boolean isSmartRise() {
        return mSmartRise.getValue(false);
    }

    /**
     * A null ringtone leaves all five stored sound keys as they were.
     */
    public void setSoundInfo(RingtoneInfo ringtone) {

        if (ringtone != null) {

            mSoundId.setValue(ringtone.getID());
            mSoundTitle.setValue(ringtone.getTitle());
            mSoundPath.setValue(ringtone.getPath());
            mSoundStreamType.setValue(ringtone.getStreamType());
            mSoundDuration.setValue(ringtone.getDuration());
        }
    }

    /**
     * Only the title decides whether a sound is stored. A saved ringtone with an empty title is
     * therefore replaced by the initial ringtone, while missing id, stream type and duration fall
     * back to -1, 0 and 0L.
     */
    public RingtoneInfo getSoundInfo() {

        // No stored sound yet: fall back to the initial ringtone
        if (TextUtils.isEmpty(mSoundTitle.getValue(""))) {
            return SoundHelper.getInstance(mContext).getInitalRingtone();
        }

        RingtoneInfo ringtone = new RingtoneInfo(mSoundId.getValue(-1).intValue(),
                mSoundTitle.getValue(""), mSoundPath.getValue(""),
                mSoundStreamType.getValue(0).intValue(), mSoundDuration.getValue(0L).longValue());

        return ringtone;
    }

}
