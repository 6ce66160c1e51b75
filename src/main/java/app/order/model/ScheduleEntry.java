/*
 * Holds a scheduled entry and carries it through an Android Parcel. The entry has a priority,
 * optional start and end dates, tags, an active flag, a title and a description. writeToParcel and
 * the Parcel constructor must handle the fields in the same order: priority, start date, end date,
 * tags flag and list, active flag, title, then description.
 */
package app.order.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleEntry implements Parcelable
{
    private static final String TAG = ScheduleEntry.class.getSimpleName();

    private Date startDate;
    private Date endDate;
    private int priority;
    private ArrayList<String> tags;
    private boolean active;
    private String title, description;
    private ArrayList<String> labels;

    public static final Creator CREATOR = new Creator() {
        @Override
        public ScheduleEntry createFromParcel(Parcel source)
        {
            return new ScheduleEntry(source);
        }

        @Override
        public ScheduleEntry[] newArray(int size)
        {
            return new ScheduleEntry[size];
        }
    };

    /**
     * Each value is read in the order writeToParcel wrote it, and reading out of order would shift
     * every later field. A date read as -1 becomes null, since writeToParcel writes -1 for a
     * missing date.
     */
    public ScheduleEntry(Parcel in)
    {
        priority = in.readInt();

        long longDate = in.readLong();
        startDate = longDate == -1 ? null : new Date(longDate);
        longDate = in.readLong();
        endDate = longDate == -1 ? null : new Date(longDate);

        // A 0 byte marks tags as null, so a null list and an empty list come back through the
        // parcel as different values.
        boolean isTagsNull = in.readByte() == 0;

        if (!isTagsNull)
        {
            tags = new ArrayList<>();
            in.readList(tags, String.class.getClassLoader());
        }
        else
        {
            tags = null;
        }
        active = in.readByte() != 0;
        title = in.readString();
        description = in.readString();
    }

    /**
     * Goes through getTags, so adding the first tag works even when the list is still null.
     */
    public void addTag(String tag)
    {
        getTags().add(tag);
    }

    /**
     * Only the priority is set; the dates, tags, title and description stay null, and active stays
     * false.
     */
    public ScheduleEntry(int priority)
    {
        this.priority = priority;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(priority);
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);

        if (tags == null)
            dest.writeByte((byte) 0);
        else
        {
            dest.writeByte((byte) 1);
            dest.writeList(tags);
        }
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(title);
        dest.writeString(description);
    }

    public ArrayList<String> getLabels()
    {
        return labels;
    }

    public String getDescription()
    {
        return description;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public int getPriority()
    {
        return priority;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    /**
     * Creates an empty list on first use when tags is null, so callers never get null back. After
     * that the same list is returned each time, and changes made to it change the entry.
     */
    public List<String> getTags()
    {
        if (tags == null)
            tags = new ArrayList<>();
        return tags;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setLabels(ArrayList<String> labels)
    {
        this.labels = labels;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setDates(Date startDate, Date endDate)
    {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void setTags(ArrayList<String> tags)
    {
        this.tags = tags;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
