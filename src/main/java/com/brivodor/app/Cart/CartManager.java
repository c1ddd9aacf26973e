/*
 * Process-wide singleton that keeps a per-product quantity cache and sends each product's latest
 * quantity to the server after a 1.5 second quiet period. updateCartLocally writes the cache,
 * calls the listener at once, then replaces any pending sync for that product with a new delayed
 * task on the main looper. That task posts the form to the cart sync endpoint through the shared
 * Volley queue. clearLocalCartOnSuccess cancels every pending task and empties the cache.
 */
package com.brivodor.app.Cart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class CartManager {

    public interface CartSyncListener {
        void onLocalUpdate();
    }

    private static CartManager instance;

    private CartManager() {}

    /**
     * Lazily creates the single instance; synchronized so two threads calling it first at the same
     * moment still get the same object.
     */
    public static synchronized CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    private static final String TAG = "CartManager_Pro";

    private final HashMap<Integer, Integer> localCartMap = new HashMap<>();
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    private final HashMap<Integer, Runnable> pendingTasks = new HashMap<>();

    /**
     * Returns 0 both for products never set and for products removed by a quantity of zero or
     * less.
     */
    public int getProductQuantity(int productId) {
        if (localCartMap.containsKey(productId)) {
            Integer qty = localCartMap.get(productId);
            return qty != null ? qty : 0;
        }
        return 0;
    }

    public void updateCartLocally(Context context, int userId, int productId, int newQuantity, CartSyncListener listener) {
        if (newQuantity <= 0) {
            localCartMap.remove(productId);
            Log.d(TAG, "Locally Removed Product ID: " + productId);
        } else {
            localCartMap.put(productId, newQuantity);
            Log.d(TAG, "Locally Updated Product ID: " + productId + " | Qty: " + newQuantity);
        }

        // Parent UI-ke jano korao
        if (listener != null) {
            listener.onLocalUpdate();
        }

        // Debounce: ager pending sync baad diye, shesh quantity 1.5s por server e pathano hoy
        if (pendingTasks.containsKey(productId)) {
            debounceHandler.removeCallbacks(pendingTasks.get(productId));
        }

        // The quantity is captured in the lambda, so the value sent is the one at scheduling time
        // rather than a cache read at send time.
        Runnable syncTask = () -> sendCartDataToServer(context, userId, productId, newQuantity);

        pendingTasks.put(productId, syncTask);
        debounceHandler.postDelayed(syncTask, 1500);
    }

    private void sendCartDataToServer(Context context, int userId, int productId, int finalQuantity) {
        Log.d(TAG, "⚡ Server Sync Triggered -> Product ID: " + productId + " | Final Destination Qty: " + finalQuantity);

        String url = "https://shop.example/app/api/Cart/sync_cart_pro.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, "✅ Server Sync Response Success: " + response),
                error -> Log.e(TAG, "❌ Server Sync Failed: " + error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userId));
                params.put("product_id", String.valueOf(productId));
                params.put("quantity", String.valueOf(finalQuantity));
                return params;
            }
        };

        VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue().add(request);
        // Drops the product's pending entry once the request is queued; the response and any error
        // are only logged, and nothing is reported to callers.
        pendingTasks.remove(productId);
    }

    /**
     * Cancels pending syncs before clearing, so no delayed task sends an old quantity after the
     * cache is emptied; userId is used only in the log line.
     */
    public void clearLocalCartOnSuccess(Context context, int userId) {
        try {
            for (Runnable task : pendingTasks.values()) {
                debounceHandler.removeCallbacks(task);
            }

            pendingTasks.clear();
            localCartMap.clear();

            Log.d(TAG, "🧹 Cache Flushed: Local Cart Map is now crystal clear for User ID: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error while clearing local cart: " + e.getMessage());
        }
    }
}
