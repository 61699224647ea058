package com.brivofen.android.ottplayer.backend.rest.model;

/**
 * Either PIN may be null when the answer lacks it, and data itself may be null.
 */
public class ChannelDefaultPinWrapper {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * settingsPin is the PIN the user set, defaultPin the account's initial one.
     */
    public static class Data {

        private String settingsPin;

        private String defaultPin;

        public String getSettingsPin() {
            return settingsPin;
        }

        public String getDefaultPin() {
            return defaultPin;
        }
    }
}
