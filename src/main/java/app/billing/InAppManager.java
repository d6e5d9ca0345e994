/*
 * Connects the billing client, requests details for the product groups, and turns each purchase
 * update into a StoreItem kept in StoreRepository. Items whose purchase state is 1 are
 * AES-encrypted and posted on a background thread through StoreItemPoster, then consumed through
 * PurchaseConsumeListener. processPendingPurchases repeats that work for purchases the client
 * still returns and for repository items not yet sent or consumed. Outcomes reach the
 * JsWebInterface listener and, through showNotification, the user. initialize must run before
 * startConnection, whose setup callback sets connected and starts the pending pass. The numeric
 * product types 1, 2, 10, 20 and 99 come from the group a product ID belongs to.
 */
package app.billing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import c.a.a.a.a_2;
import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.d_2;
import c.a.a.a.f;
import c.a.a.a.f0;
import c.a.a.a.g;
import c.a.a.a.g0;
import c.a.a.a.i;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.l;
import c.a.a.a.w;
import app.repository.StoreRepository;

import com.duplexiptv.NormalMainActivity;
import com.duplexiptv.R;
import com.duplexiptv.TVMainActivity;
import com.duplexiptv.repository.StoreItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class InAppManager implements j {

    /**
     * Values notifyPurchaseCompleted reports when it has no StoreItem, as on the non-zero result
     * path of the purchase update callback; they are public and are not assigned in this class.
     */
    public String fallbackTargetMAC;
    public String fallbackTargetKey;
    public int fallbackProductType;
    public String fallbackPlanName;

    /**
     * The group a product ID sits in decides its type in getProductType, and groups 10 and 20
     * count as gift products; startConnection requests details only for the first four groups.
     */
    public List<String> productIdsType1;
    public List<String> productIdsType2;
    public List<String> productIdsType10;
    public List<String> productIdsType20;
    public List<String> productIdsType99;

    public Context context;
    public JsWebInterface listener;
    /**
     * connected is set only in the setup callback on a zero result and is not reset here;
     * processing stops processPendingPurchases from running a second pass while one is under way.
     */
    public boolean connected;
    public boolean processing;
    public b_2 billingClient;
    public NotificationManager notificationManager;

    /**
     * Tokens whose send has started; sendStoreItem adds a token before its poster thread starts
     * and removes it here only when building the message fails.
     */
    public List<String> processingTokens;

    /**
     * Read by findSkuDetails, which treats null or empty as no match; it is not assigned in this
     * class.
     */
    public List<k> productDetailsList;

    /**
     * Stores the collaborators and fills each product group through AppHelper.decryptText; groups
     * 1, 2, 10 and 20 get four entries and group 99 one, and entry 0 of each group is the default
     * in getNotConsumedPurchaseID.
     */
    public InAppManager(Context context, JsWebInterface listener, boolean enablePendingPurchases, NotificationManager notificationManager) {
        this.context = context;
        this.listener = listener;
        this.notificationManager = notificationManager;

        this.processingTokens = new ArrayList<>();

        productIdsType1 = new ArrayList<>();
        productIdsType1.add(AppHelper.decryptText(this.context, ""));
        productIdsType1.add(AppHelper.decryptText(this.context, ""));
        productIdsType1.add(AppHelper.decryptText(this.context, ""));
        productIdsType1.add(AppHelper.decryptText(this.context, ""));

        productIdsType2 = new ArrayList<>();
        productIdsType2.add(AppHelper.decryptText(this.context, ""));
        productIdsType2.add(AppHelper.decryptText(this.context, ""));
        productIdsType2.add(AppHelper.decryptText(this.context, ""));
        productIdsType2.add(AppHelper.decryptText(this.context, ""));

        productIdsType10 = new ArrayList<>();
        productIdsType10.add(AppHelper.decryptText(this.context, ""));
        productIdsType10.add(AppHelper.decryptText(this.context, ""));
        productIdsType10.add(AppHelper.decryptText(this.context, ""));
        productIdsType10.add(AppHelper.decryptText(this.context, ""));

        productIdsType20 = new ArrayList<>();
        productIdsType20.add(AppHelper.decryptText(this.context, ""));
        productIdsType20.add(AppHelper.decryptText(this.context, ""));
        productIdsType20.add(AppHelper.decryptText(this.context, ""));
        productIdsType20.add(AppHelper.decryptText(this.context, ""));

        productIdsType99 = new ArrayList<>();
        productIdsType99.add(AppHelper.decryptText(this.context, ""));
    }

    /**
     * Creates billingClient with this instance as its third argument, so this class's a(f, List)
     * override is what receives purchase updates; a null context or a constructor failure is
     * logged and gives false rather than throwing.
     */
    public boolean initialize() {
        try {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }

            this.billingClient = new c_2(true, context, this);

            return true;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in initialize. Error=" + e.getMessage());
            return false;
        }
    }

    /**
     * True comes back at once only when connected is set and billingClient.a() also returns true;
     * otherwise the setup request is issued and true is returned before setup finishes, so true
     * does not mean connected yet. Calling this before initialize throws on the null
     * billingClient, which is logged and gives false.
     */
    public boolean startConnection() {
        try {
            if (this.connected && this.billingClient.a()) {
                return true;
            }

            this.billingClient.a(new d_2() {
                @Override
                public void a(f billingResult) {
                    Log.i("InAppManager", "onBillingSetupFinished billingResult=" + billingResult);

                    // Only a zero result code marks the manager connected; any other code leaves
                    // connected false and skips both the product query and the pending pass.
                    if (billingResult.a == 0) {
                        connected = true;

                        try {
                            // Groups 1, 2, 10 and 20 are merged into one request, keeping any
                            // duplicates; group 99 is left out, so its details are never requested
                            // here.
                            List<String> t = new ArrayList<>();
                            t.addAll(productIdsType1);
                            t.addAll(productIdsType2);
                            t.addAll(productIdsType10);
                            t.addAll(productIdsType20);

                            ArrayList<String> products = new ArrayList<>(t);
                            l params = new l();
                            params.a = "inapp";
                            params.c = products;
                            params.b = null;
                            // Details are handed back through StoreWrapper, which is given this
                            // manager; a failure building the query is only logged and does not
                            // stop the pending pass below.
                            billingClient.a(params, new StoreWrapper(InAppManager.this));
                        } catch (Exception e) {
                            Log.e("InAppManager", "Error in getProducts. Error=" + e.getMessage());
                        }

                        // Runs right after the query is issued, without waiting for details, so
                        // handlePurchase may find none cached and use an empty plan name.
                        processPendingPurchases();
                    }
                }
            });

            return true;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in startConnection. Error=" + e.getMessage());
            return false;
        }
    }

    /**
     * Reconciles in two passes that share one list of seen tokens. The first hands each purchase
     * from billingClient.a("inapp") to handlePurchase once per token. The second walks repository
     * items with status 1 whose token was not seen, sending those not yet sent and consuming those
     * sent but not consumed. Returns false when a pass is already running, when either readiness
     * check fails, or on an exception; the finally block clears processing on every path after it
     * is set, including the early returns.
     */
    public boolean processPendingPurchases() {
        if (this.processing) {
            return false;
        }

        this.processing = true;

        try {
            Log.i("InAppManager", "ProcessPendingPurchases started");

            if (!billingClient.a()) {
                Log.e("InAppManager", "ProcessPendingPurchases aborted. client is not ready");
                return false;
            }

            if (!this.connected) {
                Log.e("InAppManager", "ProcessPendingPurchases aborted. client is not connected");
                return false;
            }

            // Because both loops check this list, a token seen from the client is not sent or
            // consumed again from the repository. Example: a client purchase and a repository item
            // both with token T lead to one handlePurchase call and no repository action.
            List<String> purchaseIDs = new ArrayList<>();

            i.a_2 list = billingClient.a("inapp");
            if (list != null && list.a != null) {
                for (i item : list.a) {
                    String purchaseToken = item.b();
                    if (purchaseIDs.contains(purchaseToken)) {
                        continue;
                    }

                    purchaseIDs.add(purchaseToken);

                    Log.i("InAppManager", "ProcessPendingPurchases pending purchase");
                    handlePurchase(item, false);
                }
            }

            List<StoreItem> storeItems = StoreRepository.getInstance().getNotProcessedItems();
            if (storeItems != null) {
                for (StoreItem storeItem : storeItems) {
                    // Status 1 is what handlePurchase stores for purchase state 1, so items still
                    // at 0 or 2 are left for a later update.
                    if (storeItem.status != 1) {
                        continue;
                    }

                    String token = storeItem.token;

                    if (purchaseIDs.contains(token)) {
                        continue;
                    }

                    purchaseIDs.add(token);

                    Log.i("InAppManager", "ProcessPendingPurchases storeItem");
                    // isSent is checked before isConsumed, so an item is consumed only after a
                    // send has been recorded for it.
                    if (!storeItem.isSent) {
                        sendStoreItem(storeItem, false);
                    } else if (!storeItem.isConsumed) {
                        consumePurchase(storeItem);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in processPendingPurchases. Error=" + e.getMessage());
            return false;
        } finally {
            this.processing = false;

            Log.i("InAppManager", "ProcessPendingPurchases ended");
        }
    }

    /**
     * Purchase update callback. With result code 0 and a non-null list, each purchase goes through
     * handlePurchase and the listener is told 8 for state 2 and 10 for state 0; state 1 gets no
     * notification here. Otherwise code 1 reports 7, and any other code, including 0 with a null
     * list, reports 10, both with the fallback fields, and completed items are pruned and the
     * repository saved.
     */
    @Override
    public void a(f billingResult, List<i> purchases) {
        Log.i("InAppManager", "onPurchasesUpdated");

        try {
            if (billingResult.a == 0 && purchases != null) {
                for (i item : purchases) {
                    // handlePurchase returns null after a failure, and notifyPurchaseCompleted
                    // then reports the fallback fields instead of the purchase.
                    StoreItem storeItem = handlePurchase(item, true);
                    if (item.a() == 2) {
                        notifyPurchaseCompleted(storeItem, 8);
                    } else if (item.a() == 0) {
                        notifyPurchaseCompleted(storeItem, 10);
                    }
                }
            } else {
                if (billingResult.a == 1) {
                    notifyPurchaseCompleted(null, 7);

                    StoreRepository.getInstance().removeCompletedItems();
                    StoreRepository.getInstance().saveItems(context);
                } else {
                    notifyPurchaseCompleted(null, 10);

                    StoreRepository.getInstance().removeCompletedItems();
                    StoreRepository.getInstance().saveItems(context);
                }
            }
        } catch (Exception e) {
            Log.e("InAppManager", "Error in startPurchaseFlow. Error=" + e.getMessage());

            // The prune and save also run after an exception so the repository is still tidied; a
            // second failure here is only logged.
            try {
                StoreRepository.getInstance().removeCompletedItems();
                StoreRepository.getInstance().saveItems(context);
            } catch (Exception ex) {
                Log.e("InAppManager", "Error in startPurchaseFlow/Exception. Error=" + ex.getMessage());
            }
        }
    }

    /**
     * Does nothing without a listener. With an item, its product type comes from getProductType
     * and its order ID is passed; without one, the fallback fields and an empty order ID are sent.
     * Listener exceptions are logged and swallowed.
     */
    public final void notifyPurchaseCompleted(StoreItem storeItem, int status) {
        try {
            if (this.listener == null) {
                return;
            }

            if (storeItem != null) {
                int productType = getProductType(storeItem.productID);
                this.listener.notifySubscriptionProcessCompleted(productType, storeItem.planName,
                        storeItem.targetMAC, storeItem.targetKey, storeItem.orderID, status);
            } else {
                this.listener.notifySubscriptionProcessCompleted(fallbackProductType, fallbackPlanName,
                        fallbackTargetMAC, fallbackTargetKey, "", status);
            }
        } catch (Exception e) {
            Log.e("InAppManager", "Error in notifyPurchaseCompleted. Error=" + e.getMessage());
        }
    }

    /**
     * Reuses the repository's active item for the same target MAC, key and product when there is
     * one; otherwise builds an item with status 0 and all delivery fields cleared, adds it, and
     * saves the repository before returning it.
     */
    public final StoreItem getOrCreateStoreItem(String targetMAC, String targetKey, String productID, String planName) {
        StoreItem storeItem = StoreRepository.getInstance().findActiveItem(targetMAC, targetKey, productID);
        if (storeItem != null) {
            return storeItem;
        }

        storeItem = new StoreItem();
        storeItem.targetMAC = targetMAC;
        storeItem.targetKey = targetKey;
        storeItem.productID = productID;
        storeItem.planName = planName;
        storeItem.status = 0;
        storeItem.createdTimeMS = System.currentTimeMillis();

        // renewForSelf is true only when this device's stored MAC and key and the target MAC and
        // key are all non-blank and equal after trimming and lower-casing. Example: stored "AA:BB
        // " with key "k1" against target "aa:bb" with "K1" gives true; a blank stored key gives
        // false.
        boolean renewForSelf = false;
        String sourceMAC = getDeviceMAC();

        if (sourceMAC != null && sourceMAC.trim().length() != 0) {
            String sourceKey = getDeviceKey();
            if (sourceKey != null && sourceKey.trim().length() != 0
                    && targetMAC != null && targetMAC.trim().length() != 0 && targetKey != null && targetKey.trim().length() != 0) {
                // These reassignments only feed the comparison; the item already holds the
                // untrimmed target values set above.
                sourceMAC = sourceMAC.trim().toLowerCase();
                sourceKey = sourceKey.trim().toLowerCase();
                targetMAC = targetMAC.trim().toLowerCase();
                targetKey = targetKey.trim().toLowerCase();

                renewForSelf = Objects.equals(sourceMAC, targetMAC) && Objects.equals(sourceKey, targetKey);
            }
        }

        storeItem.renewForSelf = renewForSelf;

        storeItem.token = null;
        storeItem.orderID = null;
        storeItem.rawData = null;
        storeItem.isSent = false;
        storeItem.sentTimeMS = 0;
        storeItem.responseStatus = 0;
        storeItem.isConsumed = false;
        storeItem.consumedTimeMS = 0;

        // srcToken is a JSON object of installer name, package name, app title, listener.appData
        // and publisher ID, encrypted by AppHelper.encryptText. Each part falls back to an empty
        // string, and if building or encrypting throws, srcToken stays empty instead of stopping
        // item creation.
        String srcToken = "";

        JSONObject _source = new JSONObject();
        try {
            _source.put("instName", getInstallerName());

            String pName = "";
            try {
                if (context != null) {
                    pName = context.getApplicationContext().getPackageName();
                    if (pName == null) {
                        pName = "";
                    }
                }
            } catch (Exception ex) {
                Log.e("InAppManager", "Error in getPName. Error=" + ex.getMessage());
            }

            _source.put("pName", pName);
            _source.put("pTitle", getAppTitle());

            String srcUrl = "";
            try {
                if (listener != null) {
                    srcUrl = listener.appData;
                    if (srcUrl == null) {
                        srcUrl = "";
                    }
                }
            } catch (Exception ex) {
                Log.e("InAppManager", "Error in getSrcUrl. Error=" + ex.getMessage());
            }
            _source.put("srcUrl", srcUrl);

            String pubID = "";
            try {
                if (listener != null) {
                    pubID = listener.getPublisherID();
                    if (pubID == null) {
                        pubID = "";
                    }
                }
            } catch (Exception ex) {
                Log.e("InAppManager", "Error in getPublisherID. Error=" + ex.getMessage());
            }
            _source.put("pubID", pubID);

            String plainToken = _source.toString();

            srcToken = AppHelper.encryptText(context, plainToken);
        } catch (Exception e) {
            Log.e("InAppManager", "Error in createPToken. Error=" + e.getMessage());
        }

        storeItem.srcToken = srcToken;

        // Saving here persists the item before handlePurchase attaches the token, order ID and raw
        // data.
        StoreRepository.getInstance().addItem(storeItem);
        StoreRepository.getInstance().saveItems(context);

        return storeItem;
    }

    public final StoreItem handlePurchase(i purchase, boolean fromOnPurchaseUpdated) {
        try {
            Log.i("InAppManager", "handlePurchase");

            String token = purchase.b();
            String productID = purchase.c();
            String planName = "";

            // The plan name is the title of the cached details; it stays empty when no details are
            // cached or the ID is not among them.
            k skuDetail = findSkuDetails(productID);
            if (skuDetail != null) {
                planName = skuDetail.b.optString("title");
            }

            int purchaseStatus = purchase.a();
            String productid = purchase.c();
            StoreItem storeItem = StoreRepository.getInstance().findItemByToken(token);
            if (storeItem == null) {
                // An item created before a token was known can only be found here, through its
                // product ID.
                storeItem = StoreRepository.getInstance().findItemByProductId(productid);
            }

            if (storeItem == null) {
                a_2 accountIdentifiers = null;

                String accID = purchase.c.optString("obfuscatedAccountId");
                String proID = purchase.c.optString("obfuscatedProfileId");
                if (accID != null || proID != null) {
                    accountIdentifiers = new a_2(accID, proID);
                }

                String targetKey = null, macAddress = null;
                // Account IDs starting "ACC-" are split on "-" after the prefix and the first two
                // parts taken, so "ACC-abc-123" gives MAC "abc" and key "123"; any other value is
                // decrypted and split on "|". Fewer than two parts leaves both values null.
                if (accountIdentifiers != null && accountIdentifiers.a != null && accountIdentifiers.a.trim().length() > 0) {
                    String accountID = accountIdentifiers.a;
                    if (accountID.startsWith("ACC-")) {
                        accountID = accountID.substring("ACC-".length());

                        String[] parts = accountID.split("-");
                        if (parts != null && parts.length >= 2) {
                            macAddress = parts[0].trim();
                            targetKey = parts[1].trim();
                        }
                    } else {
                        // decryptText returns null when it fails, and split on null throws, which
                        // the outer catch turns into a null return from handlePurchase.
                        String plainText = decryptText(accountID);

                        String[] parts = plainText.split("\\|");
                        if (parts != null && parts.length >= 2) {
                            macAddress = parts[0].trim();
                            targetKey = parts[1].trim();
                        }
                    }
                }

                // A blank or missing MAC or key falls back to this device's stored value, so an
                // account ID that cannot be parsed targets the current device.
                if (macAddress == null || macAddress.trim().length() == 0) {
                    macAddress = getDeviceMAC();
                }

                if (targetKey == null || targetKey.trim().length() == 0) {
                    targetKey = getDeviceKey();
                }

                storeItem = getOrCreateStoreItem(macAddress, targetKey, productID, planName);
            }

            // These overwrite earlier values on a reused item, so sendStoreItem posts the latest
            // token, order ID and raw data.
            storeItem.token = token;
            storeItem.orderID = purchase.c.optString("orderId");
            storeItem.rawData = purchase.a;

            // Only state 1 moves the item on; isSent and isConsumed choose the next step, so a
            // repeated update resumes where the item stopped.
            if (purchaseStatus == 1) {
                storeItem.status = 1;

                if (!storeItem.isSent) {
                    sendStoreItem(storeItem, fromOnPurchaseUpdated);
                } else if (!storeItem.isConsumed) {
                    consumePurchase(storeItem);
                }
            } else if (purchaseStatus == 2) {
                storeItem.status = 2;
            } else {
                storeItem.status = 0;
            }

            StoreRepository.getInstance().saveItems(context);

            return storeItem;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in handlePurchase. Error=" + e.getMessage());
            return null;
        }
    }

    /**
     * Consumes the item's token; a null token throws and is only logged. When client.a() returns
     * false, w.j is passed to PurchaseConsumeListener at once. Otherwise the call taking g0,
     * 30000L and f0 is made; a non-null return ends the method without calling the listener, and a
     * null return passes client.b() to the listener synchronously.
     */
    public final void consumePurchase(StoreItem storeItem) {
        try {
            final String token = storeItem.token;
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }

            g consumeParams = new g(null);
            consumeParams.a = token;

            PurchaseConsumeListener listener = new PurchaseConsumeListener(InAppManager.this, storeItem);
            // The cast needs billingClient to be the c_2 built in initialize; any other object
            // throws ClassCastException, which is logged.
            c_2 client = (c_2) billingClient;
            f result;
            if (!client.a()) {
                result = w.j;
            } else {
                // consume asynchronously with a 30 second timeout
                if (client.a(new g0(client, consumeParams, listener), 30000L, new f0(listener, consumeParams)) != null) {
                    return;
                }
                result = client.b();
            }
            listener.a(result, consumeParams.a);
        } catch (Exception e) {
            Log.e("InAppManager", "Error in consumePurchase. Error=" + e.getMessage());
        }
    }

    /**
     * Builds the payload, encrypts it with encryptText, wraps it as a "value" field and posts it
     * on a new thread through StoreItemPoster. The token goes into processingTokens before the
     * thread starts, so a second call for it from the pending pass or a purchase update is
     * skipped; when building fails the token is removed so a later pass can retry.
     */
    public final void sendStoreItem(StoreItem storeItem, boolean fromOnPurchaseUpdated) {
        try {
            // ArrayList accepts and matches null, so items with a null token block each other here
            // as well.
            if (this.processingTokens.contains(storeItem.token)) {
                Log.e("InAppManager", "sendStoreItem already in processing token " + storeItem.token);
                return;
            }

            Log.i("InAppManager", "sendStoreItem processing " + storeItem.token);

            this.processingTokens.add(storeItem.token);

            JSONObject _source = new JSONObject();
            _source.put("orderID", storeItem.orderID);
            _source.put("token", storeItem.token);
            _source.put("targetMAC", storeItem.targetMAC);
            _source.put("targetKey", storeItem.targetKey);
            _source.put("mac", getDeviceMAC());
            _source.put("key", getDeviceKey());
            _source.put("rid", getDeviceRID());
            _source.put("productID", storeItem.productID);
            // An ID found in no group is sent with product type 0.
            _source.put("productType", getProductType(storeItem.productID));
            _source.put("storeType", 1);
            _source.put("rawData", storeItem.rawData);
            _source.put("createdTimeMS", storeItem.createdTimeMS);
            _source.put("renewForSelf", storeItem.renewForSelf);
            _source.put("srcToken", storeItem.srcToken);

            // encryptText returns null for blank input or on error, and org.json's put with a null
            // value removes the key, so the posted JSON then has no "value" field.
            String encryptedMsg = encryptText(_source.toString());

            JSONObject json = new JSONObject();
            json.put("value", encryptedMsg);

            String msg = json.toString();

            // The poster receives the item and fromOnPurchaseUpdated, and it runs on its own
            // thread, so this method returns before the post completes.
            Thread thread = new Thread(new StoreItemPoster(InAppManager.this, storeItem, msg, fromOnPurchaseUpdated));
            thread.start();
        } catch (Exception e) {
            Log.e("InAppManager", "Error in sendStoreItem. Error=" + e.getMessage());

            if (this.processingTokens.contains(storeItem.token)) {
                this.processingTokens.remove(storeItem.token);
            }
        }
    }

    /**
     * Notifies only for status 0 and for statuses 1, 100 and 101; any other status returns without
     * a notification. Gift products get gift wording and a tap action built on ACTION_VIEW, while
     * others open the main activity chosen by AppHelper.isTVActivity with the item attached as
     * Gson JSON under the "StoreItem" extra and action.
     */
    public final void showNotification(StoreItem storeItem, int status) {
        try {
            if (this.notificationManager == null) {
                return;
            }

            String title = null;
            // Used for statuses 1, 100 and 101; status 0 replaces it.
            String message = "We will try again after a few minutes. Keep this device on";
            if (status == 0) {
                if (!isGiftProduct(storeItem.productID)) {
                    title = "Activation completed";
                    message = storeItem.targetMAC + " / " + storeItem.targetKey + " is activated";
                } else {
                    title = "Gift codes ready";
                    message = "Login to https://portal.example using " + storeItem.targetMAC + " to get your gift codes";
                }
            } else if (status == 1 || status == 100 || status == 101) {
                if (!isGiftProduct(storeItem.productID)) {
                    title = "Activation pending";
                } else {
                    title = "Gift codes pending";
                }
            } else {
                return;
            }

            PendingIntent contentIntent;
            if (!isGiftProduct(storeItem.productID)) {
                Intent targetIntent;
                if (!AppHelper.isTVActivity(context)) {
                    targetIntent = new Intent(this.context, NormalMainActivity.class);
                } else {
                    targetIntent = new Intent(this.context, TVMainActivity.class);
                }

                Gson gson = new Gson();
                String json = gson.toJson(storeItem, StoreItem.class);

                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TOP with SINGLE_TOP lets a running main activity take the new intent
                // instead of stacking another copy.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                targetIntent.putExtra("StoreItem", json);
                targetIntent.setAction("StoreItem");
                // Request code 0 with FLAG_UPDATE_CURRENT makes these notifications share one
                // PendingIntent, whose extras are replaced by the latest item.
                contentIntent = PendingIntent.getActivity(this.context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example"));
                contentIntent = PendingIntent.getActivity(context, 0, browserIntent, 0);
            }

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "DuplexIPTVChannelID");
            builder.setSmallIcon(R.drawable.logo); // notification icon
            builder.setContentTitle(title); // title for notification
            builder.setContentText(message); // message for notification
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setSound(sound);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

            // Incrementing the shared AppHelper.notificationId after each post gives the next
            // notification a new ID, so it is added instead of replacing this one.
            notificationManager.notify(AppHelper.notificationId, builder.build());
            AppHelper.notificationId += 1;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in showNotification. Error=" + e.getMessage());
        }
    }

    /**
     * Picks a product ID to buy for a type: the first ID in the type's group with no purchase in
     * state 1 or 2 among billingClient.a("inapp"), else entry 0 of the group. Example: group 1 of
     * A, B, C, D with A in state 1 gives B; with all four held it gives A. Type 99 skips the scan
     * and returns its entry 0, unknown types give null, and any exception also gives null.
     */
    public final String getNotConsumedPurchaseID(int productType) {
        try {
            String productID;
            if (productType == 1) {
                productID = productIdsType1.get(0);
            } else if (productType == 2) {
                productID = productIdsType2.get(0);
            } else if (productType == 10) {
                productID = productIdsType10.get(0);
            } else if (productType == 20) {
                productID = productIdsType20.get(0);
            } else if (productType == 99) {
                productID = productIdsType99.get(0);
            } else {
                productID = null;
            }

            i.a_2 purchaseResult = billingClient.a("inapp");
            if (purchaseResult == null) {
                Log.e("InAppManager", "getNotConsumedPurchase failed. purchaseResult is null");
                return productID;
            }

            List<i> purchases = purchaseResult.a;
            if (purchases != null && purchases.size() != 0) {
                List<String> candidates;
                if (productType == 1) {
                    candidates = productIdsType1;
                } else if (productType == 2) {
                    candidates = productIdsType2;
                } else if (productType == 10) {
                    candidates = productIdsType10;
                } else if (productType == 20) {
                    candidates = productIdsType20;
                } else {
                    return productID;
                }

                // first product of the type that is not purchased or pending
                for (String candidate : candidates) {
                    boolean owned = false;
                    for (i purchase : purchases) {
                        if ((purchase.a() == 1 || purchase.a() == 2) && Objects.equals(purchase.c(), candidate)) {
                            owned = true;
                            break;
                        }
                    }

                    if (!owned) {
                        return candidate;
                    }
                }
            }

            return productID;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in getNotConsumedPurchaseID. Error=" + e.getMessage());
            return null;
        }
    }

    /**
     * Compares productID with item.a() for each cached entry; returns null when nothing is cached,
     * the ID is blank, or no entry matches.
     */
    public final k findSkuDetails(String productID) {
        if (this.productDetailsList == null || this.productDetailsList.size() == 0) {
            return null;
        }

        if (productID == null || productID.trim().length() == 0) {
            return null;
        }

        for (k item : this.productDetailsList) {
            if (Objects.equals(productID, item.a())) {
                return item;
            }
        }

        return null;
    }

    /**
     * AES in CBC mode with PKCS7 padding, using getTibBytes(0) as IV and getTkbBytes(0) as key.
     * Base64 flag 0 is DEFAULT, which wraps lines and ends with a newline, so the result is
     * trimmed. Blank input or any failure is logged and gives null.
     */
    public final String encryptText(String plainText) {
        String msg = null;

        if (plainText == null || plainText.trim().length() == 0) {
            msg = "encryptText aborted. data is null";
        } else {
            try {
                IvParameterSpec iv = new IvParameterSpec(getTibBytes(0));
                SecretKeySpec skeySpec = new SecretKeySpec(getTkbBytes(0), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

                byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
                String encryptedText = Base64.encodeToString(encrypted, 0);
                if (encryptedText != null) {
                    encryptedText = encryptedText.trim();
                }

                return encryptedText;
            } catch (Exception e) {
                msg = "Error in encryptText. Error=" + e.getMessage();
            }
        }

        Log.e("InAppManager", msg);

        return null;
    }

    /**
     * Reverses encryptText with the same key and IV: Base64 decode, decrypt, then read as UTF-8.
     * Blank input, bad Base64 or a padding failure is logged and gives null.
     */
    public final String decryptText(String encodedText) {
        String msg = null;

        if (encodedText == null || encodedText.trim().length() == 0) {
            msg = "decryptText aborted. data is null";
        } else {
            try {
                IvParameterSpec iv = new IvParameterSpec(getTibBytes(0));
                SecretKeySpec skeySpec = new SecretKeySpec(getTkbBytes(0), "AES");

                byte[] encrypted = Base64.decode(encodedText, 0);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                byte[] decrypted = cipher.doFinal(encrypted);

                String decryptedText = new String(decrypted, "UTF-8");

                return decryptedText;
            } catch (Exception e) {
                msg = "Error in decryptText. Error=" + e.getMessage();
            }
        }

        Log.e("InAppManager", msg);

        return null;
    }

    /**
     * Reads the application label; if the label is a CharSequence that is not a String, the cast
     * throws and an empty string is returned, as it is for a null context.
     */
    public final String getAppTitle() {
        try {
            String title = "";

            if (context == null) {
                return title;
            }

            Context appContext = context.getApplicationContext();

            final String packageName = appContext.getPackageName();
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                title = (String) pm.getApplicationLabel(applicationInfo);
            }

            return title;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in getPTitle. Error=" + e.getMessage());
            return "";
        }
    }

    /**
     * Gives an empty string when context is null, no installer is recorded, or the lookup throws,
     * so the srcToken JSON always has a string here.
     */
    public final String getInstallerName() {
        try {
            if (context == null) {
                return "";
            }

            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installerPackageName == null) {
                installerPackageName = "";
            }

            return installerPackageName;
        } catch (Exception e) {
            Log.e("InAppManager", "Error in getInstallerName. Error=" + e.getMessage());
            return "";
        }
    }

    /**
     * Parses four string resources with AppHelper.parseByteList. The first loop reads a2 at every
     * index of a1 and the second reads a7 at every index of a2, so a2 must be at least as long as
     * a1 and a7 at least as long as a2, or an index exception reaches the caller. When neither
     * loop returns early, the argument decides: with i = 0, as both callers pass, 0 + 7 = 7 is not
     * above 16, so the tib3 bytes are returned.
     */
    public final byte[] getTibBytes(int i) {
        byte[] a1 = AppHelper.parseByteList(context.getString(R.string.tib1));
        byte[] a2 = AppHelper.parseByteList(context.getString(R.string.tib2));
        byte[] a5 = AppHelper.parseByteList(context.getString(R.string.tib3));
        byte[] a7 = AppHelper.parseByteList(context.getString(R.string.tib4));

        for (int j = 0; j < a1.length; j++) {
            a1[j] &= a2[j];
            if (a1[j] > a2[j]) {
                return a1;
            }
        }

        for (int j = 0; j < a2.length; j++) {
            a2[j] &= a7[j];
            if (a2[j] > a7[j]) {
                return a2;
            }
        }

        return i + 7 > 16 ? a7 : a5;
    }

    /**
     * Same selection as getTibBytes over the tkb resources; the returned array must be 16, 24 or
     * 32 bytes long, or cipher init throws and encryptText or decryptText returns null.
     */
    public final byte[] getTkbBytes(int i) {
        byte[] a1 = AppHelper.parseByteList(context.getString(R.string.tkb1));
        byte[] a2 = AppHelper.parseByteList(context.getString(R.string.tkb2));
        byte[] a5 = AppHelper.parseByteList(context.getString(R.string.tkb3));
        byte[] a7 = AppHelper.parseByteList(context.getString(R.string.tkb4));

        for (int j = 0; j < a1.length; j++) {
            a1[j] &= a2[j];
            if (a1[j] > a2[j]) {
                return a1;
            }
        }

        for (int j = 0; j < a2.length; j++) {
            a2[j] &= a7[j];
            if (a2[j] > a7[j]) {
                return a2;
            }
        }

        return i + 7 > 16 ? a7 : a5;
    }

    /**
     * Checks groups in the order 1, 2, 10, 20, 99 and returns the first match, so an ID in two
     * groups takes the earlier type; 0 means no group, and a null ID matches only a null entry.
     */
    public final int getProductType(String productID) {
        for (String item : productIdsType1) {
            if (Objects.equals(productID, item)) {
                return 1;
            }
        }

        for (String item : productIdsType2) {
            if (Objects.equals(productID, item)) {
                return 2;
            }
        }

        for (String item : productIdsType10) {
            if (Objects.equals(productID, item)) {
                return 10;
            }
        }

        for (String item : productIdsType20) {
            if (Objects.equals(productID, item)) {
                return 20;
            }
        }

        for (String item : productIdsType99) {
            if (Objects.equals(productID, item)) {
                return 99;
            }
        }

        return 0;
    }

    /**
     * Gift products are the IDs in groups 10 and 20; a null or blank ID gives false.
     */
    public final boolean isGiftProduct(String productID) {
        if (productID == null || productID.trim().length() == 0) {
            return false;
        }

        for (String item : productIdsType10) {
            if (Objects.equals(productID, item)) {
                return true;
            }
        }

        for (String item : productIdsType20) {
            if (Objects.equals(productID, item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the preferences file in mode 0, which is private; an absent key gives an empty string
     * and only a failure, such as a null context, gives null, so callers check for both.
     */
    public final String getDeviceMAC() {
        String value = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("DuplexIPTVFile", 0);
            if (preferences != null) {
                value = preferences.getString("deviceMAC", "");
            }
        } catch (Exception e) {
            Log.e("AppRepository", "Error in getDeviceMAC. Error=" + e.getMessage());
        }

        return value;
    }

    /**
     * Same read as getDeviceMAC for the stored device key: empty when absent, null only when
     * reading fails.
     */
    public final String getDeviceKey() {
        String value = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("DuplexIPTVFile", 0);
            if (preferences != null) {
                value = preferences.getString("deviceKey", "");
            }
        } catch (Exception e) {
            Log.e("AppRepository", "Error in getDeviceKey. Error=" + e.getMessage());
        }

        return value;
    }

    /**
     * Same read as getDeviceMAC for the stored RID, which sendStoreItem puts in the payload as is.
     */
    public final String getDeviceRID() {
        String value = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("DuplexIPTVFile", 0);
            if (preferences != null) {
                value = preferences.getString("deviceRID", "");
            }
        } catch (Exception e) {
            Log.e("AppRepository", "Error in getDeviceRID. Error=" + e.getMessage());
        }

        return value;
    }

    /**
     * Builds the renewal endpoint from the stored servicesEndPoint: trimmed, given a trailing
     * slash when missing, then the API path appended. Example: " base " becomes
     * "base/API/Main/AddRenewalSubscription". A missing, blank or unreadable value gives null.
     */
    public final String getRenewalSubscriptionUrl() {
        String value = null;

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("DuplexIPTVFile", 0);
            if (preferences != null) {
                value = preferences.getString("servicesEndPoint", "");
            }
        } catch (Exception e) {
            Log.e("AppRepository", "Error in getServicesEndPoint. Error=" + e.getMessage());
            value = null;
        }

        if (value == null || value.trim().length() == 0) {
            value = null;
        } else {
            value = value.trim();

            if (!value.endsWith("/")) {
                value = value + "/";
            }

            value = value + "API/Main/AddRenewalSubscription";
        }

        return value;
    }
}
