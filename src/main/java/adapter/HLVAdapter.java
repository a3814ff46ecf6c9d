/*
 * Shows a horizontal bike picker in which each row takes a bike name and image from two parallel
 * lists. Any tap or long tap asks the user to confirm riding that bike. On yes, a spinner the user
 * cannot dismiss shows for three seconds. Then the row's check mark appears and a short "assigned"
 * notice opens. When that notice closes, by its two-second timer or by the user, ScanQR starts
 * with the bike name as an extra.
 */
package adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import customfonts.MyTextView_Roboto_Regular;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ScanQR;

public class HLVAdapter extends RecyclerView.Adapter<HLVAdapter.ViewHolder> {
    /**
     * alImage holds drawable resource ids by index and needs at least as many entries as alName,
     * because alName's size sets the item count.
     */
    ArrayList<Integer> alImage;
    ArrayList<String> alName;
    Context context;

    public HLVAdapter(Context c,ArrayList<String> alName, ArrayList<Integer> alImage) {
        this.context=c;
        this.alName = alName;
        this.alImage = alImage;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_items, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // checkedlayout is hidden on every bind so a recycled holder does not keep another bike's
        // check mark.
        viewHolder.bikename.setText(alName.get(i));
        viewHolder.checkedlayout.setVisibility(View.GONE);
        viewHolder.imgThumbnail.setImageResource(alImage.get(i));
        // Short and long taps both arrive here. Position and isLongClick are not used; the dialog
        // works on the viewHolder captured at bind time.
        viewHolder.setClickListener(new ItemClickListenerLong() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.bike4u_logo)
                                .setMessage("Are you sure you want to ride this bike?")
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                                // The spinner ignores outside touches and back
                                                // presses, so only the delayed runnable below ends
                                                // it.
                                                final ProgressDialog diag = new ProgressDialog(context);
                                                diag.setCanceledOnTouchOutside(false);
                                                diag.setCancelable(false);
                                                diag.setIndeterminate(true);
                                                diag.setMessage(Html.fromHtml(context.getString(R.string.assign_spinner)));
                                                diag.show();

                                                final Handler handler = new Handler();
                                                final Runnable runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The isShowing check skips the check mark and the
                                                        // follow-up notice if the spinner was already
                                                        // dismissed.
                                                        if (diag.isShowing()) {
                                                            viewHolder.checkedlayout.setVisibility(View.VISIBLE);
                                                            diag.dismiss();
                                                            assignalert(viewHolder.bikename.getText().toString());
                                                        }
                                                    }
                                                };

                                                // Removing the callback on dismiss stops a pending
                                                // runnable from firing after the spinner has gone.
                                                diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        handler.removeCallbacks(runnable);
                                                    }
                                                });

                                                // After 3000 ms the runnable marks the bike as
                                                // assigned and opens the notice.
                                                handler.postDelayed(runnable, 3000);
                                    }})
                                .setNegativeButton(R.string.no, null).show();

            }
        });
    }

    @Override
    public int getItemCount() {
        return alName.size();
    }

    /**
     * Sends both click kinds to the single ItemClickListenerLong set at bind time.
     * setClickListener must run before the first tap, or onClick hits a null listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imgThumbnail;
        public LinearLayout checkedlayout,bikeimglayout,confirmbtn;
        MyTextView_Roboto_Regular bikename;
        private ItemClickListenerLong clickListener;

        public ViewHolder(View v) {
            super(v);
            imgThumbnail = (ImageView) v.findViewById(R.id.bikelogo);
            bikename = (MyTextView_Roboto_Regular) v.findViewById(R.id.bikename);
            confirmbtn=(LinearLayout)v.findViewById(R.id.btnnext);
            checkedlayout = (LinearLayout)v.findViewById(R.id.checkedlayout);
            bikeimglayout = (LinearLayout)v.findViewById(R.id.bikeimg);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListenerLong itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getPosition gives this holder's position at the moment of the tap.
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            // Returning true consumes the long press, so a normal click does not also fire after
            // it.
            return true;
        }
    }

    /**
     * Shows a cancellable notice naming the bike and closes it after 2000 ms with a Timer.
     * Whenever it is dismissed, ScanQR starts with bname under the "bikename" extra.
     */
    public void assignalert(final String bname){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.bike4u_logo);
        // The text goes through Html.fromHtml, so markup in bname is rendered, and the "\n"
        // collapses to a space as HTML whitespace.
        builder.setMessage(Html.fromHtml(bname +" is assigned to you.\n Now scan the QR Code."));
        builder.setCancelable(true);

        final AlertDialog dlg=builder.create();
        dlg.show();

        final Timer t=new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                dlg.dismiss();
                // Cancelling the timer after its single run ends the timer's background thread.
                t.cancel();
            }
        }, 2000);

        // The listener is attached after show(), but dismissal comes only later, from the timer or
        // the user, so it still fires.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent i=new Intent(context, ScanQR.class);
                i.putExtra("bikename",bname);
                context.startActivity(i);
            }
        });

    }
}
