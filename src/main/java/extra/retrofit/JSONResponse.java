/*
 * Holds the parsed android array of AndroidVersion entries from a JSON reply.
 */
package extra.retrofit;

public class JSONResponse {
    private AndroidVersion[] android;

    public AndroidVersion[] getAndroid() {
        return android;
    }
}
