// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): keeps the feedback issues and
// their comments on the device, as JSON in the app's preferences.
package com.atlassian.jconnect.droid.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.atlassian.jconnect.droid.jira.Comment;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssuePersister {
    private final SharedPreferences preferences;

    public IssuePersister(Context context) {
        preferences = context.getSharedPreferences("jconnect_issues", Context.MODE_PRIVATE);
    }

    /** The stored issues, or IssuesWithComments.DUMMY when none were ever stored. */
    public IssuesWithComments getIssues() {
        String json = preferences.getString("issues", null);
        if (json == null) {
            return IssuesWithComments.DUMMY;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<Issue> issues = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONArray cs = o.getJSONArray("comments");
                List<Comment> comments = new ArrayList<>();
                for (int j = 0; j < cs.length(); j++) {
                    JSONObject c = cs.getJSONObject(j);
                    comments.add(new Comment(c.getString("user"), c.getString("text"), new Date(c.getLong("date")),
                            c.getBoolean("system")));
                }
                issues.add(new Issue(o.getString("key"), o.getString("title"), new Date(o.getLong("updated")), comments));
            }
            return new IssuesWithComments(issues);
        } catch (JSONException e) {
            return IssuesWithComments.DUMMY;
        }
    }

    public void setIssues(IssuesWithComments issues) {
        try {
            JSONArray array = new JSONArray();
            for (Issue issue : issues.issues()) {
                JSONArray cs = new JSONArray();
                for (Comment c : issue.getComments()) {
                    cs.put(new JSONObject().put("user", c.getUsername()).put("text", c.getText())
                            .put("date", c.getDate().getTime()).put("system", c.isSystemUser()));
                }
                array.put(new JSONObject().put("key", issue.getKey()).put("title", issue.getTitle())
                        .put("updated", issue.getDateUpdated().getTime()).put("comments", cs));
            }
            preferences.edit().putString("issues", array.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
