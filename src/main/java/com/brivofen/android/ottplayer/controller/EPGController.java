/*
 * Holds process-wide EPG state in a lazily created singleton: the current programme, a programme
 * list sorted by start, a catch-up list used to step between neighbouring programmes, and the
 * user's favourite programmes. Favourites are kept twice: as EpgFavoriteInfo keys (channel id,
 * start, stop, time added) in epgPreffs, and as EPG objects in a LiveData that observers watch.
 * Toggling a favourite updates both and then asks SettingsHelper to save the settings on the
 * server. setEpgPreffs and updateFavoriteEpgList rebuild the LiveData by querying the database
 * with the keys. LiveData.setValue must run on the main thread, so the methods that call it expect
 * to be called there.
 */
package com.brivofen.android.ottplayer.controller;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.model.EpgFavoriteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EPGController {

    /**
     * Created on the first getInstance call; getInstance takes no lock.
     */
    private static EPGController instance;
    private EPG epg;
    private List<EPGItem> epgs;

    private ArrayList<EPGItem> catchUpList = new ArrayList<EPGItem>();
    private ArrayList<EPGItem> upcommingList = new ArrayList<EPGItem>();
    private List<EpgFavoriteInfo> epgPreffs = new ArrayList<EpgFavoriteInfo>();
    private MutableLiveData<List<EPG>> favoriteEpgData = new MutableLiveData<>();

    private EPGController() {
    }

    public static EPGController getInstance() {
        if (instance == null) {
            instance = new EPGController();
        }
        return instance;
    }

    public EPG getEpg() {
        return epg;
    }

    public void setEpg(EPG epg) {
        this.epg = epg;
    }

    public List<EPGItem> getEpgs() {
        return this.epgs;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. A null argument empties the current
     * list, or leaves the field null if it was never set.
     */
    public void setEpgs(List<EPGItem> list) {
        if (list != null) {
            this.epgs = new ArrayList<>(list);

            Collections.sort(this.epgs, new Comparator<EPGItem>() {
                public int compare(EPGItem item, EPGItem item2) {
                    return item.getStart().compareTo(item2.getStart());
                }
            });
        } else if (this.epgs != null) {
            epgs.clear();
        }
    }

    public ArrayList<EPGItem> getUpcommingList() {
        return this.upcommingList;
    }

    public ArrayList<EPGItem> getCatchUpList() {
        return this.catchUpList;
    }

    /**
     * Clears and refills the same list object, so a list obtained earlier from getCatchUpList sees
     * the new contents.
     */
    public void setCatchUpList(List<EPGItem> list) {
        this.catchUpList.clear();
        this.catchUpList.addAll(list);
    }

    /**
     * Returns the index of the first item with isCurrent set, or 0 when the list is empty or has
     * none; for example, past, current, future gives 1.
     */
    public static int getCurrentEpgPosition(List<EPGItem> list) {
        if (list.size() > 0) {
            for (EPGItem next : list) {
                if (next.isCurrent()) {
                    return list.indexOf(next);
                }
            }
        }
        return 0;
    }

    /**
     * Matches on both start and stop. The loop stops before the last index so that i + 1 stays in
     * range. For a list of three, a match at index 1 returns index 2, while a match at the last
     * index or no match returns null.
     */
    public EPGItem getNextEPG(EPG epg) {
        for (int i = 0; i < this.catchUpList.size() - 1; i++) {
            if (getCatchUpList().get(i).epg.getStart().equals(epg.getStart()) &&
                    getCatchUpList().get(i).epg.getStop().equals(epg.getStop())) {
                return getCatchUpList().get(i + 1);
            }
        }
        return null;
    }

    /**
     * Mirrors getNextEPG by starting at index 1. A match at index 0 or no match returns null; a
     * match at index 2 returns index 1.
     */
    public EPGItem getPreviousEPG(EPG epg) {
        for (int i = 1; i < this.catchUpList.size(); i++) {
            if (getCatchUpList().get(i).epg.getStart().equals(epg.getStart()) &&
                    getCatchUpList().get(i).epg.getStop().equals(epg.getStop())) {
                return getCatchUpList().get(i - 1);
            }
        }
        return null;
    }


    public List<EpgFavoriteInfo> getEpgPreffs() {
        return epgPreffs;
    }

    public void setEpgPreffs(Context context, List<EpgFavoriteInfo> epgPreffs) {
        // The given list is stored as is rather than copied; null becomes an empty list so later
        // loops and adds work.
        this.epgPreffs = epgPreffs == null ? new ArrayList<>() : epgPreffs;
        updateFavoriteEpgListFromDb(context);
    }

    public LiveData<List<EPG>> getFavoriteEpgData() {
        return favoriteEpgData;
    }

    /**
     * Empties both the keys and the LiveData, then pushes the now empty favourites to the server.
     */
    public void resetEpgPreffs() {
        epgPreffs.clear();
        favoriteEpgData.setValue(new ArrayList<>());
        updateFavoriteEpgListOnServer();
    }

    public void updateFavoriteEpgList(Context context) {
        updateFavoriteEpgListFromDb(context);
    }

    /**
     * Toggles a favourite and returns true when it was added, false when it was removed. The
     * LiveData list is changed in place and set again so that observers are notified.
     */
    public boolean updateEpgFavoriteState(EPG epg) {
        List<EPG> value = favoriteEpgData.getValue();
        if (value == null)
            value = new ArrayList<>();
        boolean isAdded;
        // A favourite is identified by channel id, start and stop together.
        EpgFavoriteInfo existingInfo = findInfo(epg.getChan_id(), epg.getStart(), epg.getStop());

        if (existingInfo != null) {
            epgPreffs.remove(existingInfo);
            value.remove(findEpgFromFavorites(epg.getChan_id(), epg.getStart(), epg.getStop()));
            isAdded = false;
        } else {
            long currentTime = ServerTimeHelper.getCurrentTime();
            EpgFavoriteInfo favoriteInfo = new EpgFavoriteInfo(
                    epg.getChan_id(),
                    epg.getStart(),
                    epg.getStop(),
                    currentTime);
            epgPreffs.add(favoriteInfo);
            // Inserted at position 0 so the newest favourite comes first in the observed list.
            value.add(0, epg);
            isAdded = true;
        }

        favoriteEpgData.setValue(value);

        updateFavoriteEpgListOnServer();

        return isAdded;
    }

    /**
     * Linear search of the observed list. It returns null when that list is null or empty, or when
     * nothing matches; a null chanId never matches.
     */
    private EPG findEpgFromFavorites(String chanId, long start, long stop) {
        List<EPG> value = favoriteEpgData.getValue();
        EPG result = null;
        if (value != null && !value.isEmpty()) {
            for (EPG epg : value) {
                boolean sameChannelId = epg.getChan_id() != null && epg.getChan_id().equals(chanId);
                boolean sameStart = epg.getStart() == start;
                boolean sameStop = epg.getStop() == stop;
                if (sameChannelId && sameStart && sameStop) {
                    result = epg;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Both channel ids must be non-null to match, so a key without a channel id is never found.
     */
    private EpgFavoriteInfo findInfo(String chanId, long start, long stop) {
        EpgFavoriteInfo result = null;
        for (EpgFavoriteInfo epg : epgPreffs) {
            boolean sameChannelId = epg.getChannelId() != null && chanId != null && epg.getChannelId().equals(chanId);
            boolean sameStart = epg.getStart() == start;
            boolean sameStop = epg.getStop() == stop;
            if (sameChannelId && sameStart && sameStop) {
                result = epg;
                break;
            }
        }
        return result;
    }

    private void updateFavoriteEpgListOnServer() {
        SettingsHelper.saveSettingsOnServer();
    }

    public void updateFavoriteEpgListFromDb(Context context) {
        getFavoriteEpgList(context, list -> {
            this.favoriteEpgData.setValue(list);
            return Unit.INSTANCE;
        });
    }

    private void getFavoriteEpgList(Context context, Function1<List<EPG>, Unit> cb) {

        List<EpgFavoriteInfoDbModel> infoList = new ArrayList<>();

        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

        // Converts each key into a database model with the same four fields, in the same order as
        // epgPreffs.
        for (EpgFavoriteInfo preff : epgPreffs){
            EpgFavoriteInfoDbModel model = new EpgFavoriteInfoDbModel(
                    preff.getChannelId(),
                    preff.getStart(),
                    preff.getStop(),
                    preff.getTimestamp());
            infoList.add(model);
        }

        DBManager.Companion.getInstance(context).getFavoriteAssets(infoList, currentTimeInSecconds, (list -> {
            // Database rows are mapped to EPG objects before the callback sees them.
            cb.invoke(DbModelMapperKt.mapEpgDbModel(list));
            return Unit.INSTANCE;
        }));
    }
}
