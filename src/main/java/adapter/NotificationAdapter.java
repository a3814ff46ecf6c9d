/*
 * Shows NotificationModel items as rows of title, description, id and date, rendering the date
 * text as HTML. The value of Config.sdk decides which Html.fromHtml overload runs. A popup helper
 * builds a menu from menu_triplist anchored to a view, and its listener consumes two item ids and
 * returns false for any other.
 */
package adapter;

import android.content.Context;
import android.os.Build;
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

import model.NotificationModel;

import torlevio.com.ntpc02.Whee.Config;
import torlevio.com.ntpc02.Whee.R;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {
    private Context mContext;
    private List<NotificationModel> notificationList;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView ntitle,ndesc,nid,ndate;

        public MyViewHolder(View view) {
            super(view);
            ntitle = (TextView) view.findViewById(R.id.ntitle);
            ndesc = (TextView) view.findViewById(R.id.ndesc);
            nid = (TextView) view.findViewById(R.id.nid);
            ndate = (TextView) view.findViewById(R.id.ndate);
        }
    }

    /**
     * The list is held as given, and the item count follows its size.
     */
    public NotificationAdapter(Context mContext, List<NotificationModel> notificationList) {
        this.mContext = mContext;
        this.notificationList = notificationList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notificationitem, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A fresh model is read on every bind, so a recycled holder shows only this position's
        // values.
        NotificationModel album = notificationList.get(position);
        holder.ntitle.setText(album.getTitle());
        holder.ndesc.setText(album.getDescription());
        holder.nid.setText(album.getTid());
        // Config.sdk is compared with API level N, where the two-argument fromHtml first exists;
        // below that the one-argument form is used.
        if (Config.sdk >= Build.VERSION_CODES.N) {
            // pdtime is wrapped in body markup so tags inside it are rendered rather than shown as
            // literal text. FROM_HTML_MODE_LEGACY keeps the older paragraph handling.
            holder.ndate.setText(Html.fromHtml("<html><body>" + album.getPdtime() + "</body><html>", Html.FROM_HTML_MODE_LEGACY));
        }else{
            holder.ndate.setText(Html.fromHtml("<html><body>" + album.getPdtime() + "</body><html>"));
        }
    }
    /**
     * Inflates menu_triplist into a popup anchored at view and routes its item clicks to a
     * listener bound to this row's holder.
     */
    private void showPopupMenu(View view,MyViewHolder holder) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_triplist, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(holder));
        popup.show();
    }
    @Override
    public int getItemCount() {
        return notificationList.size();
    }
    /**
     * Keeps the holder of the row the popup was opened for, so item handling can reach that row's
     * views.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        MyViewHolder itemholderdetails;
        public MyMenuItemClickListener(MyViewHolder itemholderdetails) {
            this.itemholderdetails = itemholderdetails;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning true marks the two listed ids as handled; any other id falls through and
            // returns false, meaning not handled.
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
}
