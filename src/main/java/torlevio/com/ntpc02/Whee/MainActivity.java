/*
 * Shows a vertical list of fixed screen titles. Each entry of ACTIVITY is wrapped in a
 * BikeScreenListModel in array order. The list goes to BikeScreenListAdapter, bound to the
 * RecyclerView with a linear layout manager and the default item animator.
 */
package torlevio.com.ntpc02.Whee;

import adapter.BikeScreenListAdapter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import model.BikeScreenListModel;

public class MainActivity extends AppCompatActivity
{
    private RecyclerView bikescreenlistrecyview;
    private BikeScreenListAdapter bikeScreenListAdapter;
    private ArrayList<BikeScreenListModel> bikeScreenListModelArrayList;

    /**
     * Array order is display order; adding a title here adds a row, with no other change needed in
     * this class.
     */
    private String[] ACTIVITY = {"Enter Phone Number","Customer Information","OTP","Destination List","Home Page","Driver Profile 2","Bike Ride Detail","Location Selection 2","Home Page 2","Confirm Bike","Driver Profile","Home","Bike4U Home"};
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bikescreenlistrecyview = (RecyclerView) findViewById(R.id.bikescreenlistrecyview);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(MainActivity.this);
        bikescreenlistrecyview.setLayoutManager(linearLayoutManager);
        bikescreenlistrecyview.setItemAnimator(new DefaultItemAnimator());
        bikeScreenListModelArrayList = new ArrayList<BikeScreenListModel>();

        // One model per title, so index 0, "Enter Phone Number", becomes the first row and the
        // list length equals ACTIVITY.length.
        for (int i = 0; i < ACTIVITY.length; i++)
        {
            BikeScreenListModel bikeScreenListModel = new BikeScreenListModel();
            bikeScreenListModel.setListitemtxt(ACTIVITY[i]);
            bikeScreenListModelArrayList.add(bikeScreenListModel);
        }
        // The adapter gets this activity as context along with the filled list; what a row does
        // when tapped is decided there.
        bikeScreenListAdapter= new BikeScreenListAdapter(MainActivity.this,bikeScreenListModelArrayList);
        bikescreenlistrecyview.setAdapter(bikeScreenListAdapter);

    }
}
