/**
 * Receives the result of a ScoreUploader request: its kind (0 score upload, 1 ranking, 2 download
 * verification), a result code (0 is success) and the text to show.
 */
public interface ShopCallback {
    void onResult(byte kind, byte code, String message);
}
