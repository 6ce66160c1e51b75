/*
 * Holds a string key and a string value, and carries them through an Android Parcel. writeToParcel
 * and CREATOR must read and write the two fields in the same order.
 */
package app.order.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValuePair implements Parcelable
{
    private String key;
    private String value;
    public static final Parcelable.Creator<KeyValuePair> CREATOR
            = new Parcelable.Creator<KeyValuePair>()
    {
        public KeyValuePair createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the first string read becomes the key and
            // the second the value, in the order writeToParcel writes them.
            return new KeyValuePair(in.readString(), in.readString());
        }

        public KeyValuePair[] newArray(int size)
        {
            return new KeyValuePair[size];
        }
    };

    public String getValue()
    {
        return value;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(key);
        out.writeString(value);
    }

    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public KeyValuePair()
    {
    }
}
