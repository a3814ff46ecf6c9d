// Stand-in for the androidhive barcode-reader Fragment, which is not served and needs a camera: it shows an
// empty scan area and never scans by itself. The activity it is attached to is its listener; a scan reaches
// it as a call of the listener's onScanned.
package info.androidhive.barcode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

public class BarcodeReader extends Fragment {
    private BarcodeReaderListener mListener;

    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (BarcodeReaderListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    // No camera here: there is no scanning to pause or resume
    public void pauseScanning() {
    }

    public void resumeScanning() {
    }

    // No speaker here: the beep is left out
    public void playBeep() {
    }
}
