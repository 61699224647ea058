/*
 * Keeps the user's language choices and last selected channel in the app's shared preferences, and
 * builds a Settings payload to push to the server. Each ELanguageSetting is stored as a language
 * code under its own key from keyForLanguageSetting, and read back as a Locale through
 * getLocaleForLanguageCode, which recognises only en, de, ru and bg. Uploads read the password, UI
 * language, EPG preferences, per-channel items, unlock period and clock flag from their
 * controllers at the moment of the call. onSettingsReceived goes the other way, writing the
 * server's password and UI language into local storage.
 */
package com.brivofen.android.ottplayer.adapters.settings;

import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.controller.EPGController;
import com.brivofen.android.ottplayer.helper.PasswordHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;
import com.brivofen.android.ottplayer.model.settings.ELanguageSetting;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class SettingsHelper {
    /**
     * RUSSIAN and BULGARIAN are both turned into a Locale with script CYRL, so the Locale reports
     * e.g. language "ru" and script "Cyrl".
     */
    public static final String RUSSIAN = "ru";
    public static final String BULGARIAN = "bg";
    /**
     * Fallback code read when no preference is stored, which maps to Locale.ENGLISH.
     */
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String CYRL = "Cyrl";
    /**
     * Shared-preference keys, one per ELanguageSetting, chosen by keyForLanguageSetting.
     */
    public static final String PREFERRED_UI_LANGUAGE = "PreferredUILanguage";
    public static final String PREFERRED_AUDIO_LANGUAGE = "PreferredAUDIOLanguage";
    public static final String PREFERRED_SUBTITLES_LANGUAGE = "PreferredSubtitlesLanguage";

    /**
     * Preference key for the channel ID written by setSelectedChannel.
     */
    public static final String SELECTED_CHANNEL = "selected_channel";


    /**
     * Always asks for the list with the argument true; the result becomes the channel list in
     * every Settings that is uploaded.
     */
    private static List<DeviceSettingsChannelItem> getAdaptiveStreamingChannelItems() {
        return ChannelController.INSTANCE.getDeviceSettingsChannelList(true);
    }

    private static Long getUnlockChannelPeriod() {
        return ChannelController.INSTANCE.getUnlockChannelPeriod();
    }

    private static boolean getIsClockAlwaysOn() {
        return ChannelController.INSTANCE.getIsClockAlwaysOn();
    }

    /**
     * commit() writes synchronously on the calling thread, and its boolean result is ignored here.
     */
    private static void saveLanguageToPrefs(ELanguageSetting languageSetting, String locale) {
        SharedPreferencesHelper.getAppPrefs().edit().putString(keyForLanguageSetting(languageSetting), locale).commit();
    }

    /**
     * With no stored value, "en" is used and Locale.ENGLISH returned. A stored code outside en,
     * de, ru and bg gives null, because getLocaleForLanguageCode has no other case.
     */
    public static Locale getSelectedLanguage(ELanguageSetting languageSetting) {
        return getLocaleForLanguageCode(SharedPreferencesHelper.getAppPrefs().getString(keyForLanguageSetting(languageSetting), DEFAULT_LANGUAGE));
    }

    /**
     * Returns null for any ELanguageSetting value the switch does not list.
     */
    private static String keyForLanguageSetting(ELanguageSetting languageSetting) {
        switch (languageSetting) {
            case AUDIO: {
                return PREFERRED_AUDIO_LANGUAGE;
            }
            case SUBTITLES: {
                return PREFERRED_SUBTITLES_LANGUAGE;
            }
            case USER_INTERFACE: {
                return PREFERRED_UI_LANGUAGE;
            }
        }
        return null;
    }

    /**
     * Matching ignores case, so "DE" gives Locale.GERMAN and "Ru" gives the ru/Cyrl locale. Any
     * other code gives null, which onSettingsReceived uses to reject unknown codes.
     */
    private static Locale getLocaleForLanguageCode(String languageCode) {
        if (languageCode.equalsIgnoreCase("en")) {
            return Locale.ENGLISH;
        }
        if (languageCode.equalsIgnoreCase("de")) {
            return Locale.GERMAN;
        }
        if (languageCode.equalsIgnoreCase(RUSSIAN)) {
            // Built with Locale.Builder so the script is kept; getLanguage() on the result still
            // returns "ru", which is the value sent in uploads.
            return new Locale.Builder().setLanguage(RUSSIAN).setScript(CYRL).build();
        }
        if (languageCode.equalsIgnoreCase(BULGARIAN)) {
            return new Locale.Builder().setLanguage(BULGARIAN).setScript(CYRL).build();
        }
        return null;
    }

    /**
     * Android treats putString with a null value as removing the key, so passing null makes
     * getSelectedChannelID return null again.
     */
    public static void setSelectedChannel(String channelID) {
        SharedPreferencesHelper.getAppPrefs().edit().putString(SELECTED_CHANNEL, channelID).commit();
    }

    public static String getSelectedChannelID() {
        return SharedPreferencesHelper.getAppPrefs().getString(SELECTED_CHANNEL, null);
    }

    /**
     * Both callbacks are empty, so the result and any failure of this upload are dropped.
     */
    private static void saveSettingsOnServer(Settings settings) {
        MHApi.getInstance().saveSettings(settings, new ARestService.WrapperCallback<Void>() {
            @Override
            public void failure(Call<Void> call, Throwable throwable) {

            }

            @Override
            public void success(Void t) {

            }
        });
    }

    /**
     * Builds the same snapshot as the no-argument overload, with the third Settings argument left
     * null, but reports the outcome to the caller's callback.
     */
    public static void saveSettingsOnServer(ARestService.WrapperCallback<Void> callback) {
        Settings settings = new Settings(PasswordHelper.getSavedPassword(), getSelectedLanguage(ELanguageSetting.USER_INTERFACE).getLanguage(), null, EPGController.getInstance().getEpgPreffs(), getAdaptiveStreamingChannelItems(), getUnlockChannelPeriod(), getIsClockAlwaysOn());
        MHApi.getInstance().saveSettings(settings, callback);
    }

    /**
     * Fire-and-forget variant; nothing reports whether the server accepted the settings.
     */
    public static void saveSettingsOnServer() {
        Settings settings = new Settings(PasswordHelper.getSavedPassword(), getSelectedLanguage(ELanguageSetting.USER_INTERFACE).getLanguage(), null, EPGController.getInstance().getEpgPreffs(), getAdaptiveStreamingChannelItems(), getUnlockChannelPeriod(), getIsClockAlwaysOn());
        saveSettingsOnServer(settings);
    }

    /**
     * The password is always taken from the server copy; the UI language is kept as is when the
     * server sends no code or one other than en, de, ru or bg.
     */
    public static void onSettingsReceived(SettingsWrapper settings) {
        // Runs whatever the server sent for the password, before the language is checked.
        PasswordHelper.createPassword(settings.getPassword());
        // The null check must come first, because getLocaleForLanguageCode calls equalsIgnoreCase
        // on its argument and would throw on null.
        if (settings.getLanguageCode() != null && getLocaleForLanguageCode(settings.getLanguageCode()) != null) {
            saveLanguageToPrefs(ELanguageSetting.USER_INTERFACE, settings.getLanguageCode());
        }
    }
}
