/*
 * Runnable that posts the item's JSON to the manager's renewal subscription URL and reads an
 * integer Status from the JSON reply. It then records that status on the StoreItem, saves the
 * items, and asks the manager to consume the purchase when the status is 0. The finally block
 * always runs, even after an early return or an exception: it optionally notifies the listener,
 * shows a notification with the last known status, and removes the item's token from
 * processingTokens.
 */
package app.billing;

import android.util.Log;

import app.repository.StoreRepository;

import com.duplexiptv.repository.StoreItem;

import org.json.JSONObject;

public class StoreItemPoster implements Runnable
{
    public final InAppManager manager;
    public final StoreItem item;
    public final String json;
    public final boolean notifyListener;

    @Override
    public void run() {
        String tag = "InAppManager";
        // Starts at 1, so any failure before a Status is parsed reports 1 to
        // notifyPurchaseCompleted and showNotification.
        int status = 1;

        try {
            String url = manager.getRenewalSubscriptionUrl();
            if (url == null || url.trim().length() == 0) {
                Log.e(tag, "postStoreItemSync aborted. Url is null");
                return;
            }

            Log.i(tag, "postStoreItemSync Url=" + url);
            Log.i(tag, "postStoreItemSync Json=" + json);

            HttpResponse response = HttpHelper.postMessage(url, json.getBytes("utf-8"));
            if (response == null) {
                Log.e(tag, "postStoreItemSync failed. got null response");
                return;
            }

            if (response.body == null || response.body.trim().length() == 0) {
                Log.e(tag, "postStoreItemSync failed. " + "Error code=" + response.statusCode + " " + "Error Message=" + response.statusMessage);
                return;
            }

            JSONObject responseJson = new JSONObject(response.body);
            if (!responseJson.has("Status")) {
                Log.e(tag, "postStoreItemSync got response without status");
                return;
            }

            status = responseJson.getInt("Status");
            Log.i(tag, "postStoreItemSync got status=" + status);

            // Statuses 100 and 101 leave the item unmarked
            if (status == 100 || status == 101) {
                // This return still runs the finally block, so the listener and the notification
                // receive 100 or 101 while the item stays unsent and unsaved.
                return;
            }

            item.responseStatus = status;
            item.isSent = true;
            item.sentTimeMS = System.currentTimeMillis();
            StoreRepository.getInstance().saveItems(manager.context);

            // Consumption happens only after the item has been saved as sent with status 0.
            if (status == 0) {
                manager.consumePurchase(item);
            }

        } catch (Exception e) {
            Log.e(tag, "Error in postStoreItem. Error=" + e.getMessage());
        } finally {
            if (notifyListener) {
                manager.notifyPurchaseCompleted(item, status);
            }
            manager.showNotification(item, status);
            if (manager.processingTokens.contains(item.token)) {
                manager.processingTokens.remove(item.token);
            }
        }
    }


    public StoreItemPoster(InAppManager manager, StoreItem item, String json, boolean notifyListener) {
        this.manager = manager;
        this.item = item;
        this.json = json;
        this.notifyListener = notifyListener;
    }

}
