/**
 * Receives the result when a shop interaction completes.
 */
public interface ShopCallback {
    void onResult(byte shopId, byte itemId, String itemName);
}
