// Stand-in for the device system service's parcelable timing switch (weekday mask, power-on and power-off times).
package com.fenravel.system.sysapiservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the weekday mask and on/off times through a Parcel, written and read in one order: week,
 * timeOn, timeOff.
 */
public class TimingSwitchInfo implements Parcelable {
    public int week;
    public String timeOn;
    public String timeOff;

    public TimingSwitchInfo(int week, String timeOn, String timeOff) {
        this.week = week;
        this.timeOn = timeOn;
        this.timeOff = timeOff;
    }

    protected TimingSwitchInfo(Parcel in) {
        week = in.readInt();
        timeOn = in.readString();
        timeOff = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(week);
        dest.writeString(timeOn);
        dest.writeString(timeOff);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimingSwitchInfo> CREATOR = new Creator<TimingSwitchInfo>() {
        @Override
        public TimingSwitchInfo createFromParcel(Parcel in) {
            return new TimingSwitchInfo(in);
        }

        @Override
        public TimingSwitchInfo[] newArray(int size) {
            return new TimingSwitchInfo[size];
        }
    };
}
