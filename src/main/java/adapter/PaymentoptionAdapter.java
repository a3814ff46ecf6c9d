/*
 * Binds PaymentoptionModel entries, each carrying a method name and a drawable resource id, to
 * payment_optitem rows and reports the tapped method name through onPaymentOptionClick. Unlike the
 * string-based ItemRecyclerViewAdapter, the icon comes from the model, so every bind sets a row's
 * image.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import extra.onPaymentOptionClick;

import java.util.List;

import model.PaymentoptionModel;

import torlevio.com.ntpc02.Whee.R;

public class PaymentoptionAdapter extends RecyclerView.Adapter<PaymentoptionAdapter.MyViewHolder> {

    private Context mContext;
    private List<PaymentoptionModel> paymentoptList;
    private onPaymentOptionClick onpaymentoptionclick;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView paymentmethod;
        public Button status;
        public ImageView paymentImg;

        /**
         * Looks up the name and icon views once for each inflated row.
         */
        public MyViewHolder(View view) {
            super(view);
            paymentmethod = (TextView) view.findViewById(R.id.paymentmethod);
            paymentImg = (ImageView) view.findViewById(R.id.paymentImg);

        }
    }


    /**
     * The list is held as given, and the callback is invoked directly on each row tap, so it must
     * not be null.
     */
    public PaymentoptionAdapter(Context mContext, List<PaymentoptionModel> paymentoptList, onPaymentOptionClick onpaymentoptionclick) {
        this.mContext = mContext;
        this.paymentoptList = paymentoptList;
        this.onpaymentoptionclick = onpaymentoptionclick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_optitem, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final PaymentoptionModel album = paymentoptList.get(position);
        holder.paymentmethod.setText(album.getPaymentmethod());
        // getPaymentImg is used as a drawable resource id.
        holder.paymentImg.setImageResource(album.getPaymentImg());

        holder.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read from the model at tap time; a row whose name is "Paytm", for
                // example, calls onPaymentOption("Paytm").
                onpaymentoptionclick.onPaymentOption(album.getPaymentmethod());
            }
        });
    }

    @Override
    public int getItemCount() {
        return paymentoptList.size();
    }

}
