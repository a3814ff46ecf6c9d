/*
 * Shows text rows from BikeScreenListModel items in a RecyclerView. Tapping the first row starts
 * the PhoneNumber activity, and taps on the other rows do nothing. The list passed in is held as
 * given, not copied.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import model.BikeScreenListModel;

import torlevio.com.ntpc02.Whee.PhoneNumber;
import torlevio.com.ntpc02.Whee.R;

public class BikeScreenListAdapter extends RecyclerView.Adapter<BikeScreenListAdapter.ViewHolder> {
    private Context context;
    private List<BikeScreenListModel> bikeScreenListModelList;

    /**
     * The context is kept so row clicks can start activities, and plist is used directly as the
     * backing list.
     */
    public BikeScreenListAdapter(Context c,List<BikeScreenListModel> plist) {
        this.context=c;
        bikeScreenListModelList = plist;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bike_screen_list_view, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Row text comes straight from the model at this position.
        holder.listitemtxt.setText(bikeScreenListModelList.get(position).getListitemtxt());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, so only a row bound at index 0
                // starts PhoneNumber.
                if(position==0){
                    Intent i=new Intent(context, PhoneNumber.class);
                    context.startActivity(i);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the backing list's current size.
        return bikeScreenListModelList.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView listitemtxt;
        public ViewHolder(View itemView) {
            super(itemView);
            listitemtxt=itemView.findViewById(R.id.listitemtxt);
        }
    }
}
