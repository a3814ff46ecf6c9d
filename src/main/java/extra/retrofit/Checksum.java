package extra.retrofit;

// The answer of generateChecksum.php (Api); nothing reads its fields
public class Checksum {
}
