/*
 * Credit entry holding a function and a name, readable from JSON through Gson and passable between
 * Android components as a Parcelable. writeToParcel and the protected Parcel constructor must
 * handle the two strings in the same order, function then name. Two instances are equal when both
 * strings match, with null matching only null.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Person implements Parcelable {

    public static String DIRECTOR = "director";

    /**
     * Android uses this CREATOR to rebuild Person objects from a Parcel; it hands each Parcel to
     * the protected constructor.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @SerializedName("function")
    private String function;

    @SerializedName("name")
    private String name;

    public String getFunction() {
        return function;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so an instance of a subclass never equals a plain Person.
        if (o == null || getClass() != o.getClass()) return false;
        Person person = (Person) o;
        // A null function or name matches only a null one, as in hashCode.
        return Objects.equals(function, person.function) && Objects.equals(name, person.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(function, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If this order or the order of the reads in the Parcel constructor changes, function and
        // name swap on the way back.
        dest.writeString(function);
        dest.writeString(name);
    }

    /**
     * Leaves both fields null.
     */
    public Person() {
    }

    public Person(String function, String name) {
        this.function = function;
        this.name = name;
    }

    protected Person(Parcel in) {
        function = in.readString();
        name = in.readString();
    }
}
