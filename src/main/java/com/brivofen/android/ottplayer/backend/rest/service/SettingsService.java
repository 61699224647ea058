/*
 * Wraps the settings calls of IApi: device settings, the channel PIN, the global default tracks
 * with their option lists, and the password change. Every call is enqueued asynchronously through
 * a ProxyCallback. getSavedSettings hands on a SettingsWrapper built from the answer. The two save
 * calls that take no caller callback, saveUserPin and saveDefaultSettingsLists, get an empty one
 * from ignoreResult.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import retrofit2.Call;

public class SettingsService extends ARestService {

    /**
     * Fixed argument that getGlobalDefaultSettingsList always sends to getDefaultSettingsLists.
     */
    private static final int BILLING = 0;

    public void saveSettings(Settings settings, IApi iApi, WrapperCallback<Void> callback) {
        iApi.saveSettings(settings).enqueue(new ProxyCallback<>(callback));
    }

    public void getSavedSettings(WrapperCallback<SettingsWrapper> callback, IApi iApi) {
        // r.getData() is passed on as it is, so a missing data field reaches the SettingsWrapper
        // constructor as null.
        iApi.getSavedSettings().enqueue(new ProxyCallback<>(mapCallback(callback, r -> new SettingsWrapper(r.getData()))));
    }

    public void getUserPin(WrapperCallback<ChannelDefaultPinWrapper> callback, IApi iApi) {
        // The callback gets the whole wrapper and reads settingsPin and defaultPin from its data.
        iApi.getChannelSettingsPin().enqueue(new ProxyCallback<>(callback));
    }

    public void saveUserPin(GlobalChannelSettings globalChannelSettings, IApi iApi) {
        // The callback ignores both outcomes, so the caller is never told whether the PIN was
        // saved.
        iApi.savePinSettings(globalChannelSettings).enqueue(new ProxyCallback<>(ignoreResult()));
    }

    public void getGlobalDefaultSettingsList(WrapperCallback<DefaultSettingsResponse> callback, IApi iApi) {
        // Sends BILLING as the parameter and hands the answer to the callback unchanged.
        iApi.getDefaultSettingsLists(BILLING).enqueue(new ProxyCallback<>(callback));
    }

    public void saveDefaultSettingsLists(DefaultSettings defaultSettings, IApi iApi) {
        // As with saveUserPin, the outcome is discarded, so a failed save of the defaults reaches
        // no caller.
        iApi.saveDefaultSettingsLists(defaultSettings).enqueue(new ProxyCallback<>(ignoreResult()));
    }

    public void getDefaultSubsList(WrapperCallback<GlobalSettingsListResponse> callback, IApi iApi) {
        // The subtitle, video and audio option lists all come back as a GlobalSettingsListResponse
        // and differ only in the IApi method called.
        iApi.getDefaultSubsList().enqueue(new ProxyCallback<>(callback));
    }

    public void getDefaultVideoList(WrapperCallback<GlobalSettingsListResponse> callback, IApi iApi) {
        iApi.getDefaultVideoList().enqueue(new ProxyCallback<>(callback));
    }

    public void getDefaultAudioList(WrapperCallback<GlobalSettingsListResponse> callback, IApi iApi) {
        iApi.getDefaultAudioList().enqueue(new ProxyCallback<>(callback));
    }

    /**
     * Default handling turns the subcodes 200003/200019 into SubCodeException; the caller shows
     * its own message, so no dialog.
     */
    public void changeUserPassword(WrapperCallback<Void> callback, ChangeUserPasswordRequest request, IApi iApi) {
        iApi.changeUserPassword(request).enqueue(new ProxyCallback<>(callback, true, false));
    }

    /**
     * For fire-and-forget calls: ProxyCallback needs a callback to hand the outcome to.
     */
    private static WrapperCallback<Void> ignoreResult() {
        // A new callback whose success and failure both do nothing, built on each call.
        return new WrapperCallback<Void>() {
            @Override
            public void failure(Call<Void> call, Throwable t) {
            }

            @Override
            public void success(Void result) {
            }
        };
    }
}
