/*
 * Implements h. Its a callback marks the StoreItem as consumed with the current time and saves all
 * items through StoreRepository using the manager's context. Result codes other than 0 or 8 leave
 * the item unchanged and log nothing.
 */
package app.billing;

import android.util.Log;

import c.a.a.a.f;
import c.a.a.a.h;
import app.repository.StoreRepository;

import com.duplexiptv.repository.StoreItem;

public class PurchaseConsumeListener implements h
{
    public final InAppManager manager;
    public final StoreItem item;

    public void a(f result, String purchaseToken) {
        // Result codes 0 and 8 both mark the item as consumed
        if (result.a == 0 || result.a == 8) {
            item.isConsumed = true;
            item.consumedTimeMS = System.currentTimeMillis();
            StoreRepository.getInstance().saveItems(manager.context);
            Log.i("InAppManager", "consumePurchase completed");
        }
    }

    public PurchaseConsumeListener(InAppManager manager, StoreItem item)
    {
        this.manager = manager;
        this.item = item;
    }
}
