// Stand-in for Google Play services' vision Barcode (a device service, not served at a support-library version):
// the one field the app reads.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;
}
