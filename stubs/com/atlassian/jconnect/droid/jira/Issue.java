// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a feedback issue with its
// comments, passed between screens as a Parcelable.
package com.atlassian.jconnect.droid.jira;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Issue implements Parcelable {
    private final String key;
    private final String title;
    private final Date dateUpdated;
    private final List<Comment> comments;

    public Issue(String key, String title, Date dateUpdated, List<Comment> comments) {
        this.key = key;
        this.title = title;
        this.dateUpdated = dateUpdated;
        this.comments = comments;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public List<Comment> getComments() {
        return comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(title);
        out.writeLong(dateUpdated.getTime());
        out.writeInt(comments.size());
        for (Comment c : comments) {
            out.writeString(c.getUsername());
            out.writeString(c.getText());
            out.writeLong(c.getDate().getTime());
            out.writeInt(c.isSystemUser() ? 1 : 0);
        }
    }

    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            String key = in.readString();
            String title = in.readString();
            Date updated = new Date(in.readLong());
            int count = in.readInt();
            List<Comment> comments = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                comments.add(new Comment(in.readString(), in.readString(), new Date(in.readLong()), in.readInt() == 1));
            }
            return new Issue(key, title, updated, comments);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };
}
