/*
 * Callback through which a coupon list hands every detail of the chosen coupon to its listener in
 * a single call.
 */
package extra;

public interface onCouponClick {
    public void onCoupon(String couponcode,
                         String couponname,
                         String coupondescription,
                         String coupontype,
                         Integer couponmaxamount,
                         Integer couponminpurchase,
                         Integer couponpercentage);
}
