/*
 * An immutable coupon record: four text fields and three amounts are set once in the constructor
 * and are only read back through getters.
 */
package model;

public class CouponModel {
    private String cid, couponname, description, coupontype;
    /**
     * These are boxed Integer, not int, so any of the three may be null; unboxing a null one into
     * an int throws a NullPointerException.
     */
    private Integer couponamount, coupondiscount, couponmaxdiscount;

    public CouponModel(String cid, String couponname, String description, String coupontype,
                       Integer couponamount, Integer coupondiscount, Integer couponmaxdiscount) {
        this.cid = cid;
        this.couponname = couponname;
        this.description = description;
        this.coupontype = coupontype;
        this.couponamount = couponamount;
        this.coupondiscount = coupondiscount;
        this.couponmaxdiscount = couponmaxdiscount;
    }

    public String getCid() {
        return cid;
    }

    public String getCouponname() {
        return couponname;
    }

    public String getDescription() {
        return description;
    }

    public String getCoupontype() {
        return coupontype;
    }

    public Integer getCouponamount() {
        return couponamount;
    }

    public Integer getCoupondiscount() {
        return coupondiscount;
    }

    public Integer getCouponmaxdiscount() {
        return couponmaxdiscount;
    }
}
