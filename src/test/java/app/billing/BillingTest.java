/*
 * Drives purchase handling end to end against an ActivationServer started for each test.
 * startConnected launches the activity with the VLC player type, points the page endpoints at the
 * server, sets the device, and returns inAppManager.billingClient cast to c_2. Tests pass
 * purchases to that object's listener and poll on the real clock until StoreRepository holds the
 * item and inAppManager has stopped processing its token. Assertions read the page scripts, the
 * values the server received, the stored preferences and the notification shown.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import activation.ActivationServer;
import app.repository.StoreRepository;

import c.a.a.a.c_2;
import c.a.a.a.f;
import c.a.a.a.i;

import com.duplexiptv.NormalMainActivity;
import com.duplexiptv.repository.StoreItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The purchase start, activation of a purchase, and stored items. */
public class BillingTest extends AppTestBase
{
    /**
     * The account id carries the MAC and key that the posted body and the page script are expected
     * to contain, AA:BB and key1.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok1\",\"productId\":\"plan.month\","
            + "\"purchaseState\":1,\"obfuscatedAccountId\":\"ACC-AA:BB-key1\"}";

    ActivationServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new ActivationServer(0);
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void purchaseStartRefusalsReachThePage()
    {
        // Created and started but not yet resumed; a purchase start now gets code 5. After the
        // resume, a blank MAC gets 3 and a blank key gets 4.
        controller = Robolectric.buildActivity(NormalMainActivity.class).create().start();
        activity = controller.get();
        activity.inAppManager.initialize();
        web().startSubscriptionProcess(1, "Monthly", "AA:BB", "key1");
        assertEquals("Main.onSubscriptionProcessCompleted(1,'Monthly','AA:BB','key1','',5);", last());

        controller.resume();
        idle();
        web().startSubscriptionProcess(1, "Monthly", "", "key1");
        assertEquals("Main.onSubscriptionProcessCompleted(1,'Monthly','','key1','',3);", last());
        web().startSubscriptionProcess(1, "Monthly", "AA:BB", " ");
        assertEquals("Main.onSubscriptionProcessCompleted(1,'Monthly','AA:BB',' ','',4);", last());
        // the product ids are hidden, so no product is free to buy
        web().startSubscriptionProcess(2, "Yearly", "AA:BB", "key1");
        assertEquals("Main.onSubscriptionProcessCompleted(2,'Yearly','AA:BB','key1','',9);", last());
    }

    @Test
    public void reportedPurchaseIsPostedEncryptedConsumedAndAnnounced() throws Exception
    {
        c_2 store = startConnected();
        i purchase = new i(PURCHASE);
        store.purchases.add(purchase);

        // Passing f(0) and the purchase to the listener leads the app to post and consume it; the
        // test waits for both.
        store.listener.a(new f(0), Collections.singletonList(purchase));
        StoreItem item = awaitPosted("tok1");
        awaitTrue(() -> item.isConsumed);

        // Exactly one post reached the server, and its body decrypts through
        // inAppManager.decryptText to the token, MAC and key of the purchase.
        assertEquals(1, server.values.size());
        JSONObject posted = new JSONObject(activity.inAppManager.decryptText(server.values.get(0)));
        assertEquals("tok1", posted.getString("token"));
        assertEquals("AA:BB", posted.getString("targetMAC"));
        assertEquals("key1", posted.getString("targetKey"));
        assertEquals(1, item.status);
        assertTrue(item.isSent);
        // The purchase list the test filled is empty again after consumption.
        assertTrue(store.purchases.isEmpty());
        // The server's status is the last argument, 0 here, and the order id is the fifth.
        assertTrue(scripts().contains("Main.onSubscriptionProcessCompleted(0,'','AA:BB','key1','GPA.1',0);"));
        assertEquals("Activation completed", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelledPurchaseTellsThePageSeven()
    {
        c_2 store = startConnected();
        web().startSubscriptionProcess(1, "Monthly", "AA:BB", "key1");
        idle();
        // the item a started purchase leaves behind until the store reports back
        activity.inAppManager.getOrCreateStoreItem("AA:BB", "key1", "plan.month", "Monthly");

        // f(1) takes the other path: the page gets code 7, and the item left by the started
        // purchase is removed from the repository.
        store.listener.a(new f(1), null);

        assertEquals("Main.onSubscriptionProcessCompleted(1,'Monthly','AA:BB','key1','',7);", last());
        assertEquals(0, StoreRepository.getInstance().items.length);
    }

    @Test
    public void unsentItemIsKeptEncryptedAndSentAgainAfterARestart() throws Exception
    {
        // With server status 100 the item stays unsent, the page gets 100, and the notification
        // reads pending. The stored JSON must not hold the token as plain text.
        server.status = 100;
        c_2 store = startConnected();
        i purchase = new i(PURCHASE);
        store.purchases.add(purchase);
        store.listener.a(new f(0), Collections.singletonList(purchase));
        StoreItem first = awaitPosted("tok1");
        assertFalse(first.isSent);
        assertTrue(scripts().contains("Main.onSubscriptionProcessCompleted(0,'','AA:BB','key1','GPA.1',100);"));
        assertEquals("Activation pending", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("DuplexIPTVStoreFile", Context.MODE_PRIVATE).getString("Items", null);
        assertFalse(stored.contains("tok1"));

        // Clearing the singleton and destroying the activity makes the next start reload the items
        // from preferences. The reloaded item is therefore a new object, and it is posted again
        // and accepted this time.
        server.status = 0;
        StoreRepository.instance = null;
        controller.pause().stop().destroy();
        startConnected();
        StoreItem reloaded = awaitPosted("tok1");

        assertTrue(reloaded != first);
        // Two posts in all, one per start, and still a single stored item, so sending again adds
        // no duplicate.
        assertEquals(2, server.values.size());
        assertTrue(reloaded.isSent);
        assertEquals(1, StoreRepository.getInstance().items.length);
    }

    private c_2 startConnected()
    {
        start("VLC");
        web().onSynchronizeJSEndPoints(server.endPoint(), "");
        web().onSynchronizeJSDevice("AA:BB", "key1", "rid1");
        idle();
        return (c_2) activity.inAppManager.billingClient;
    }

    /**
     * Waits until the item is stored and its token has left processingTokens, so the checks that
     * follow see the item's final fields.
     */
    private StoreItem awaitPosted(String token) throws Exception
    {
        awaitTrue(() -> StoreRepository.getInstance().findItemByToken(token) != null
                && !activity.inAppManager.processingTokens.contains(token));
        StoreItem item = StoreRepository.getInstance().findItemByToken(token);
        assertNotNull(item);
        return item;
    }

    /**
     * Polls every 20 ms on the real clock for up to 10 seconds and then asserts, so a condition
     * still false at the deadline fails the test.
     */
    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Fails unless exactly one notification was posted.
     */
    private Notification onlyNotification()
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Goes through scripts(), so queued scripts are drained before the last one is read.
     */
    private String last()
    {
        List<String> scripts = scripts();
        return scripts.get(scripts.size() - 1);
    }
}
