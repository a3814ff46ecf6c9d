/*
 * Lists payment method names as rows with an icon and hands the chosen name to an
 * onPaymentOptionClick callback. Each bind sets the label, picks an icon by matching the exact
 * name, and attaches a click listener that passes the same string on.
 */
package adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import extra.onPaymentOptionClick;

import java.util.ArrayList;

import torlevio.com.ntpc02.Whee.R;

public class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder>{

    private onPaymentOptionClick onpaymentoptionclick;
    private Context context;
    private ArrayList<String> arrayList;

    /**
     * arrayList is used directly as the backing list, and its strings serve both as the shown
     * labels and as the values reported on click.
     */
    public ItemRecyclerViewAdapter(Context context,ArrayList<String> arrayList, onPaymentOptionClick onpaymentoptionclick ) {
            this.context=context;
            this.arrayList = arrayList;
            this.onpaymentoptionclick = onpaymentoptionclick;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same payment_optitem row layout as PaymentoptionAdapter.
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_optitem,parent,false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
        // paymentmethod is final so the click listener can capture this row's label.
        final String paymentmethod = arrayList.get(position);
        holder.paymentmethod.setText(paymentmethod);

        // Matching is exact and case-sensitive. A name not listed leaves the image view unchanged,
        // so a recycled row keeps its earlier icon. A null entry makes the switch throw
        // NullPointerException.
        switch (paymentmethod){
            case "Paytm":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "FreeCharge":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "Debit Card":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "Credit Card":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "Netbanking":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "UPI":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;
            case "Others":
                holder.paymentImg.setImageResource(R.drawable.paytm);
                break;

        }

        holder.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the raw label; tapping the "UPI" row, for example, calls
                // onPaymentOption("UPI").
                onpaymentoptionclick.onPaymentOption(paymentmethod);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the list's size.
        return arrayList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView paymentmethod;
        public ImageView paymentImg;

        public ItemViewHolder(View itemView) {
            super(itemView);
            paymentmethod = itemView.findViewById(R.id.paymentmethod);
            paymentImg = itemView.findViewById(R.id.paymentImg);
        }
    }
}
