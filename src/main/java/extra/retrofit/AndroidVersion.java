package extra.retrofit;

// One entry of JSONResponse's android array; nothing reads its fields
public class AndroidVersion {
}
