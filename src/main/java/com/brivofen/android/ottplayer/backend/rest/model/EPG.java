/*
 * Gson-mapped programme guide entry with its timing, descriptive metadata, photos and credited
 * persons. start and stop are nullable Longs; their getters turn null into 0, and isCurrent
 * compares those values with the time from ServerTimeHelper. hasReminder and isGenerated carry no
 * @SerializedName, so Gson maps them under their field names. Equality and hashing use only title,
 * start and stop, read from the raw fields rather than the null-to-zero getters.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;

import java.util.List;
import java.util.Objects;

public class EPG {

    /**
     * May be null. getStop reports 0 for null, but equals compares the raw value, so a null stop
     * does not match a stop of 0.
     */
    @SerializedName("stop")
    private Long stop;

    @SerializedName("major_category")
    private String major_category;

    @SerializedName("title")
    private String title;

    @SerializedName("start")
    private Long start;

    @SerializedName("chanName")
    private String chan_name;

    @SerializedName("chanId")
    private String chan_id;

    @SerializedName("vendorsubtitle")
    private String vendorsubtitle;

    /**
     * Filled from the "minor_categories" key and returned by getCategories.
     */
    @SerializedName("minor_categories")
    private List<String> categories;

    @SerializedName("numeration")
    private EpgNumeration numeration;

    @SerializedName("agerating")
    private String ageRestriction;

    @SerializedName("actors")
    private List<String> actors;

    @SerializedName("country")
    private List<String> countries;

    @SerializedName("year")
    private String year;

    @SerializedName("originaltitle")
    private String originalTitle;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("rating")
    private Rating rating;

    @SerializedName("photos")
    private List<Photo> photos;

    @SerializedName("persons")
    private List<Person> persons;

    /**
     * Primitive, so it stays 0 when the JSON has no "valid" key.
     */
    @SerializedName("valid")
    private long valid;

    private boolean hasReminder;

    /**
     * Both constructors set -1. The class has no no-argument constructor, so Gson creates
     * instances without running one, and a JSON object with no "majorId" key leaves this field at
     * 0.
     */
    @SerializedName("majorId")
    private long majorId;

    @SerializedName("shorttext")
    private String shortText;

    /**
     * Not filled by the constructors; changed only through setGenerated or by a matching JSON key.
     */
    private boolean isGenerated;

    /**
     * Every field not passed in stays null or false, apart from majorId, which is set to -1.
     */
    public EPG(Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories) {
        this.stop = stop;
        this.major_category = major_category;
        this.title = title;
        this.start = start;
        this.chan_name = chan_name;
        this.chan_id = chan_id;
        this.vendorsubtitle = vendorsubtitle;
        this.categories = categories;
        this.majorId = -1;
    }

    /**
     * rating is always wrapped in a new Rating, even when the Double is null, so getRating never
     * returns null for objects built this way.
     */
    public EPG (Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories,
               EpgNumeration numeration, String ageRestriction, List<String> actors, List<String> countries, String year, String originalTitle, String subtitle, Double rating) {
        this(stop, major_category, title, start, chan_name, chan_id, vendorsubtitle, categories);
        this.numeration = numeration;
        this.ageRestriction = ageRestriction;
        this.actors = actors;
        this.countries = countries;
        this.year = year;
        this.originalTitle = originalTitle;
        this.subtitle = subtitle;
        this.rating = new Rating(rating, null, null, null, null);
    }

    public boolean isHasReminder() {
        return hasReminder;
    }

    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    /**
     * Substitutes 0 for a missing stop so callers can unbox without a null check.
     */
    public Long getStop() {
        return stop == null ? 0L : stop;
    }

    public String getShortText() {
        return shortText;
    }

    public void setStop(Long stop) {
        this.stop = stop;
    }

    public String getMajor_category() {
        return major_category;
    }

    /**
     * Returns the "subtitle" field, not shortText.
     */
    public String getShortSummary() {
        return subtitle;
    }

    public EpgNumeration getNumeration() {return numeration;}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getStart() {
        return start == null ? 0L : start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public String getChan_name() {
        return chan_name;
    }

    public void setChan_name(String chan_name) {
        this.chan_name = chan_name;
    }

    public String getChan_id() {
        return chan_id;
    }

    public void setChan_id(String chan_id) {
        this.chan_id = chan_id;
    }

    public String getVendorsubtitle() {
        return vendorsubtitle;
    }

    public void setVendorsubtitle(String vendorsubtitle) {
        this.vendorsubtitle = vendorsubtitle;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public long getValid() {
        return valid;
    }

    public void setValid(long valid) {
        this.valid = valid;
    }

    public long getMajorId() {
        return majorId;
    }

    public Rating getRating() {
        return rating;
    }

    public String getYear() {
        return year;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public List<String> getCountry() {
        return countries;
    }

    public List<String> getActors() {
        return actors;
    }

    public String getAgeRestriction() {
        return ageRestriction;
    }

    public List<Photo> getPhotos() {
        return photos;
    }


    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    /**
     * Returns the URL of the first photo in list order whose type is "cover". Writing
     * "cover".equals(...) keeps a null photo type from throwing.
     */
    public String getCover() {
        if(photos == null) {
            return null;
        }
        for (Photo photo : photos) {
            if("cover".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }

    /**
     * Same search as getCover, matching the type "thumbnail".
     */
    public String getThumbnail() {
        if(photos == null) {
            return null;
        }
        for (Photo photo : photos) {
            if("thumbnail".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }

    public void setMajorId(long majorId) {
        this.majorId = majorId;
    }

    /**
     * Both ends are exclusive: with start 1000 and stop 2000, a time of 1000 or 2000 gives false
     * and 1500 gives true. A missing start and stop both become 0, and no time can be both above
     * and below 0, so such an entry is never current. start and stop must use the same unit as
     * ServerTimeHelper.getCurrentTimeInSecconds().
     */
    public boolean isCurrent() {
        long start = getStart();
        long stop = getStop();
        long currentTimeInSec = ServerTimeHelper.getCurrentTimeInSecconds();
        return currentTimeInSec > start && currentTimeInSec < stop;
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean generated) {
        isGenerated = generated;
    }

    /**
     * Entries match on title, start and stop only, any of which may be null; null or a non-EPG
     * argument never matches. hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EPG)) return false;
        EPG other = (EPG) o;
        boolean titleEq = Objects.equals(title, other.title);
        boolean startEq = Objects.equals(start, other.start);
        boolean stopEq = Objects.equals(stop, other.stop);
        return titleEq && startEq && stopEq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, start, stop);
    }
}
