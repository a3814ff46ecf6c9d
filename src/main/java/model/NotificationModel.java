/*
 * An immutable notification record with title, description, pdtime and tid, all kept as strings
 * and set only through the constructor. All four share one type, so a swapped argument still
 * compiles.
 */
package model;

public class NotificationModel {
    private String title, description, pdtime, tid;

    public NotificationModel(String title, String description, String pdtime, String tid) {
        this.title = title;
        this.description = description;
        this.pdtime = pdtime;
        this.tid = tid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPdtime() {
        return pdtime;
    }

    public String getTid() {
        return tid;
    }
}
