/*
 * Binds CouponModel entries to coupon cards and reports the chosen coupon through an onCouponClick
 * callback. Each card shows the coupon's name, description, id, type, amount, discount and maximum
 * discount. Tapping either the status button or the card passes those same seven values to
 * onCoupon, so both targets act alike. The adapter holds the list it was given rather than a copy.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import extra.onCouponClick;

import java.util.List;

import model.CouponModel;

import torlevio.com.ntpc02.Whee.R;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.MyViewHolder> {

    private Context mContext;
    private List<CouponModel> couponList;
    private String deviceId = "0",devicePhoneno="",deviceServer = "",a_assignid="0",a_bikeid="0";
    private onCouponClick oncouponclick;

    /**
     * Holds the seven text views and the status button of one coupon_item card, looked up once for
     * each inflated view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView couponval,desc,couponid,coupontype,couponamount,coupondiscount,couponmaxdiscount;
        public Button status;

        public MyViewHolder(View view) {
            super(view);
            couponval = view.findViewById(R.id.couponval);
            desc = view.findViewById(R.id.desc);
            couponid = view.findViewById(R.id.couponid);
            coupontype = view.findViewById(R.id.coupontype);
            couponamount = view.findViewById(R.id.couponamount);
            coupondiscount = view.findViewById(R.id.coupondiscount);
            couponmaxdiscount = view.findViewById(R.id.couponmaxdiscount);
            status = view.findViewById(R.id.status);

        }
    }


    /**
     * oncouponclick is called directly on every click, so it must not be null.
     */
    public CouponAdapter(Context mContext, List<CouponModel> couponList, onCouponClick oncouponclick) {
        this.mContext = mContext;
        this.couponList = couponList;
        this.oncouponclick = oncouponclick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coupon_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // album is final so both click listeners can capture this row's model. Each bind sets new
        // listeners, which replace those left on a recycled holder.
        final CouponModel album = couponList.get(position);
        holder.couponval.setText(album.getCouponname());
        holder.desc.setText(album.getDescription());
        holder.couponid.setText(album.getCid());
        holder.coupontype.setText(album.getCoupontype());
        // String.valueOf turns the value into text; passing an int to setText directly would be
        // read as a string resource id.
        holder.couponamount.setText(String.valueOf(album.getCouponamount()));
        holder.coupondiscount.setText(String.valueOf(album.getCoupondiscount()));
        holder.couponmaxdiscount.setText(String.valueOf(album.getCouponmaxdiscount()));

        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and the whole card send the same payload, in this order: id, name,
                // description, type, amount, discount and maximum discount.
                oncouponclick.onCoupon(album.getCid(),album.getCouponname(),album.getDescription(),album.getCoupontype(),album.getCouponamount(),album.getCoupondiscount(),album.getCouponmaxdiscount());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oncouponclick.onCoupon(album.getCid(),album.getCouponname(),album.getDescription(),album.getCoupontype(),album.getCouponamount(),album.getCoupondiscount(),album.getCouponmaxdiscount());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The card count follows the held list's size.
        return couponList.size();
    }

}
