/*
 * Binds a list of TripModel records to trip_item rows in a RecyclerView and opens a trip screen
 * when a row is tapped. onCreateViewHolder inflates a row, and MyViewHolder looks up its child
 * views once. onBindViewHolder then fills those views from the trip at that position, choosing
 * text, colour and visibility from the trip's cost, payment status and trip status. The list is
 * kept by reference and is not copied, so the adapter shows whatever the caller's list holds at
 * bind time. A popup menu helper and its item listener also sit here.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import model.TripModel;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripDashboardnew;
import torlevio.com.ntpc02.Whee.ActivityDrawer.TripView;
import torlevio.com.ntpc02.Whee.Config;
import torlevio.com.ntpc02.Whee.R;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.MyViewHolder> {
    private List<TripModel> tripList;
    private Context mContext;

    /**
     * Caches the row's child views so that binding a recycled row needs no further findViewById
     * lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView distancelbl, pickuptime, Tripnum, tripid, pickupbay,droptime,dropbay,tottriptime,pending,payment,cost;
        public AppCompatImageView img_greenMap, img_redMap;


        public MyViewHolder(View itemView) {
            super(itemView);
            distancelbl = (TextView) itemView.findViewById(R.id.distancelbl);
            Tripnum = (TextView) itemView.findViewById(R.id.Tripnum);
            tripid = (TextView) itemView.findViewById(R.id.tripid);
            cost = (TextView) itemView.findViewById(R.id.cost);
            pickuptime = (TextView) itemView.findViewById(R.id.pickuptime);
            pickupbay = (TextView) itemView.findViewById(R.id.pickupbay);
            droptime = (TextView) itemView.findViewById(R.id.droptime);
            dropbay = (TextView) itemView.findViewById(R.id.dropbay);
            tottriptime = (TextView) itemView.findViewById(R.id.triptime);
            img_greenMap = itemView.findViewById(R.id.img_greenMap);
            img_redMap = itemView.findViewById(R.id.img_redMap);
            pending = itemView.findViewById(R.id.pending);
            payment = itemView.findViewById(R.id.payment);
        }
    }


    /**
     * mContext supplies the currency string and colours, and it also starts the detail activities
     * when a row is tapped.
     */
    public TripAdapter(Context mContext, List<TripModel> tripList) {
        this.mContext = mContext;
        this.tripList = tripList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trip_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Declared final so the click listener below opens the trip that was bound to this row.
        // The cost, payment status, trip status and drop time must be non-null, because equals is
        // called on each of them.
        final  TripModel trip = tripList.get(position);
        holder.Tripnum.setText(trip.getTripnum());
        holder.tottriptime.setText(trip.getTottriptime());
        holder.distancelbl.setText(trip.getdistance() + " km");
        // The distance text is filled in, but the label is always hidden in these rows.
        holder.distancelbl.setVisibility(View.GONE);
        holder.tripid.setText(trip.getTripid());
        // An empty cost clears the field rather than showing the currency prefix alone. For
        // example, a cost of "120" shows the Rs string, a space, then 120.
        if(!trip.getcost().equals("")) {
            holder.cost.setText(mContext.getString(R.string.Rs) + " " + trip.getcost());
        }else{
            holder.cost.setText("");
        }
        holder.pickupbay.setText(trip.getPbay());
        holder.dropbay.setText(trip.getDbay());

        // Html.fromHtml with a flags argument exists from Android N onward, and older versions use
        // the one-argument form. Either way the times are rendered as HTML, so any markup in them
        // is shown formatted.
        if(Config.sdk >= Build.VERSION_CODES.N) {
            holder.pickuptime.setText(Html.fromHtml("<html><body>"+trip.getPdtime()+"</body><html>", Html.FROM_HTML_MODE_LEGACY));
            holder.droptime.setText(Html.fromHtml("<html><body>"+trip.getDdtime()+"</body><html>", Html.FROM_HTML_MODE_LEGACY));

        }else{
            holder.pickuptime.setText(Html.fromHtml("<html><body>"+trip.getPdtime()+"</body><html>"));
            holder.droptime.setText(Html.fromHtml("<html><body>"+trip.getDdtime()+"</body><html>"));
        }
        holder.pending.setText(trip.getTripstatus());
        // "Successful" and "NA" both show Paid in green_bar, and "Pending" shows Unpaid in
        // textred. Any other value leaves the label blank.
        if(trip.getPaidstatus().equals("Successful")) {
            holder.payment.setText("Paid");
            holder.payment.setTextColor(ContextCompat.getColor(mContext,R.color.green_bar));
        }else if(trip.getPaidstatus().equals("NA")){
            holder.payment.setText("Paid");
            holder.payment.setTextColor(ContextCompat.getColor(mContext,R.color.green_bar));
        }else if(trip.getPaidstatus().equals("Pending")){
            holder.payment.setText("Unpaid");
            holder.payment.setTextColor(ContextCompat.getColor(mContext,R.color.textred));
        }else{
            holder.payment.setText("");
        }

        // Ongoing trips hide the drop details, the red map icon and the payment label. The else
        // branch shows them again because a recycled row may still carry an ongoing trip's hidden
        // views.
        if(trip.getTripstatus().equals("On Going")) {
            holder.img_redMap.setVisibility(View.GONE);
            holder.droptime.setVisibility(View.GONE);
            holder.dropbay.setVisibility(View.GONE);
            holder.payment.setVisibility(View.GONE);
           holder.pending.setText("On Going");
        }else{
            holder.img_redMap.setVisibility(View.VISIBLE);
            holder.droptime.setVisibility(View.VISIBLE);
            holder.dropbay.setVisibility(View.VISIBLE);
            holder.payment.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty drop time opens TripDashboardnew. A trip with a drop time opens
                // TripView with ratingflag and sendinvoiceflag both set to "0". In both cases the
                // trip id is the only identifying extra passed.
                if(trip.getDdtime().equals("")){
                    Intent i = new Intent(mContext, TripDashboardnew.class);
                    i.putExtra("tripid", trip.getTripid());
                    mContext.startActivity(i);
                }else {

                    Intent i = new Intent(mContext, TripView.class);
                    i.putExtra("tripid", trip.getTripid());
                    i.putExtra("ratingflag", "0");
                    i.putExtra("sendinvoiceflag", "0");
                    mContext.startActivity(i);
                }
            }
        });
    }


    /**
     * Shows the popup menu for a trip item
     */
    private void showPopupMenu(View view,MyViewHolder itemholderdetails) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_triplist, popup.getMenu());
        // The listener keeps the holder of the row the popup was opened for.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(itemholderdetails));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        MyViewHolder itemholderdetails;
        public MyMenuItemClickListener(MyViewHolder holder) {
            itemholderdetails=holder;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Both known actions report the click as handled and do nothing more. Any other item
            // returns false, so it is not consumed.
            switch (menuItem.getItemId()) {
                case R.id.action_add_favourite:
                    return true;
                case R.id.action_play_next:
                    return true;
                default:
            }
            return false;
        }
    }
    @Override
    public int getItemCount() {
        // Reads the caller's list on every call, so the row count follows that list.
        return tripList.size();
    }
}
