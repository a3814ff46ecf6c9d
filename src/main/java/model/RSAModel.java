package model;

// A roadside assist as the server's roadsideassists answer gives it (mapped by Gson)
public class RSAModel {
    /**
     * There are no setters; Gson fills these by reflection, and any key missing from the answer
     * leaves its field null.
     */
    private String title, description, status;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }
}
