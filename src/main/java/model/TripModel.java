/*
 * An immutable trip record whose eleven values are all strings, set once through the constructor
 * and read back through getters. TripList builds it from the server's trip JSON and passes an
 * empty string for any missing or null value.
 */
package model;

public class TripModel {
    private String tripnum, tottriptime, distance, tripid, cost, pbay, dbay, pdtime, ddtime, tripstatus, paidstatus;

    /**
     * All parameters are strings, so a swapped argument compiles silently. TripList passes id as
     * tripid, amount as cost, totaltime as tottriptime, stand names as pbay and dbay, and
     * starttime and endtime as pdtime and ddtime.
     */
    public TripModel(String tripnum, String tottriptime, String distance, String tripid, String cost, String pbay,
                     String dbay, String pdtime, String ddtime, String tripstatus, String paidstatus) {
        this.tripnum = tripnum;
        this.tottriptime = tottriptime;
        this.distance = distance;
        this.tripid = tripid;
        this.cost = cost;
        this.pbay = pbay;
        this.dbay = dbay;
        this.pdtime = pdtime;
        this.ddtime = ddtime;
        this.tripstatus = tripstatus;
        this.paidstatus = paidstatus;
    }

    public String getTripnum() {
        return tripnum;
    }

    public String getTottriptime() {
        return tottriptime;
    }

    public String getdistance() {
        return distance;
    }

    public String getTripid() {
        return tripid;
    }

    public String getcost() {
        return cost;
    }

    public String getPbay() {
        return pbay;
    }

    public String getDbay() {
        return dbay;
    }

    public String getPdtime() {
        return pdtime;
    }

    public String getDdtime() {
        return ddtime;
    }

    public String getTripstatus() {
        return tripstatus;
    }

    public String getPaidstatus() {
        return paidstatus;
    }
}
