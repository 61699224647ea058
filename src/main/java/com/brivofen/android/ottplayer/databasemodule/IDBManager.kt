/*
 * Defines the storage operations for config, channels, EPG entries, favorite assets and reminders.
 * Some methods return their result directly. The others hand it to a callback parameter, so
 * callers read results inside that function rather than from a return value.
 */
package com.brivofen.android.ottplayer.databasemodule

import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

interface IDBManager {

    fun updateConfig(config: ConfigDbModel)
    fun updateChannels(channels: Collection<ChannelDbModel>)
    fun getChannel(channelId: String, onLoadFinished: (ChannelDbModel?) -> Unit)
    /**
     * The completion value is nullable; UpdateDbManager counts null as time 0.
     */
    fun getFirstTimeWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long, completion: (Long?) -> Unit)
    fun filterChannelsWithoutFutureEpgs(channelIds: List<String>, currentTimeSeconds: Long): List<String>

    /**
     * The completion callback is optional and defaults to null.
     */
    fun updateEPGs(epgList: List<EpgDbModel>, completion: ((success: Boolean) -> Unit)? = null)
    fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (List<EpgDbModel>) -> Unit)
    fun getSortedEpgsAsc(channelId: String, onLoadFinished: (List<EpgDbModel>) -> Unit)
    /**
     * Unlike the single-channel overload, this one takes a server time and returns its map
     * directly instead of using a callback.
     */
    fun getSortedEpgsAsc(channelIds: List<String>, currentServerTime: Long): Map<String, MutableList<EpgDbModel>>

    fun getFavoriteAssets(favoriteAssetsKeys: List<EpgFavoriteInfoDbModel>, currentServerTime: Long, onLoadFinishedCallback: (List<EpgDbModel>) -> Unit)

    fun insertReminder(model: ReminderModel)
    fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (ReminderModel?) -> Unit)
    fun getRemindersByChannel(channelId: String, onLoadFinished: (List<ReminderModel>) -> Unit)
    /**
     * The callback gets a nullable list, so it may receive null rather than an empty list.
     */
    fun getClosestReminder(currentTimeSeconds: Long, onLoadFinished: (List<ReminderModel>?) -> Unit)
    fun deleteExpiredReminders(currentTimeInSeconds: Long)
    fun deleteReminder(channelId: String, epgStartTime: Long)
    fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long)

    fun replaceRecommendedEpgs(epgs: List<EpgDbModel>)
    fun getNowNextEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit)
    fun getNowEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit)
    fun deleteExpiredEpgs(currentTimeSeconds: Long)
    fun updateChannel(channelDbModel: ChannelDbModel)
}
