/*
 * Holds a single list item text, which stays null until the setter is called.
 */
package model;

public class BikeScreenListModel {
    private String listitemtxt;

    public String getListitemtxt() {
        return listitemtxt;
    }

    public void setListitemtxt(String listitemtxt) {
        this.listitemtxt = listitemtxt;
    }
}
