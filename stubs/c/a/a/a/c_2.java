/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The billing client. This stand-in has no store behind it: it answers unpaid, with no products
 * and no purchases, until a test adds them to products or purchases. It cannot show a purchase
 * screen, so a purchase flow answers 3 (billing unavailable).
 */
public class c_2 extends b_2
{
    public final Context context;
    public final j listener;
    public final List<k> products = new ArrayList<>();
    public final List<i> purchases = new ArrayList<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean ready = false;

    public c_2(boolean enablePendingPurchases, Context context, j listener)
    {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean a()
    {
        return ready;
    }

    @Override
    public void a(d_2 setupListener)
    {
        ready = true;
        // Becomes ready and reports 0 (OK) at once, within the call, unlike Play Billing, which
        // binds to the Play Store service first and can report a failed setup.
        mainHandler.post(() -> setupListener.a(new f(0)));
    }

    @Override
    public void a(l params, m detailsListener)
    {
        List<k> found = new ArrayList<>();
        synchronized (products)
        {
            for (k product : products)
            {
                if (params.c != null && params.c.contains(product.a()))
                {
                    found.add(product);
                }
            }
        }
        mainHandler.post(() -> detailsListener.a(new f(0), found));
    }

    @Override
    public i.a_2 a(String productType)
    {
        synchronized (purchases)
        {
            return new i.a_2(new ArrayList<>(purchases));
        }
    }

    @Override
    public f a(Activity activity, e params)
    {
        // Always answers 3 (billing unavailable) and shows nothing, unlike Play Billing, which
        // opens the store's purchase screen and reports the outcome through the purchases-updated
        // listener.
        return new f(3);
    }

    /**
     * Runs task in the background; when it has not finished after timeoutMs, it is cancelled and
     * onTimeout runs on the main thread. Null when the client is not ready.
     */
    public Future<?> a(Callable<?> task, long timeoutMs, Runnable onTimeout)
    {
        if (!ready)
        {
            return null;
        }
        Future<?> future = executor.submit(task);
        mainHandler.postDelayed(() -> {
            if (!future.isDone())
            {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeoutMs);
        return future;
    }

    /** The result of a call that could not be made. */
    public f b()
    {
        return ready ? new f(6) : w.j;
    }

    /** Consumes the purchase with this token: 0 when it was owned, 8 when it was not. */
    public f consume(String purchaseToken)
    {
        synchronized (purchases)
        {
            for (i purchase : purchases)
            {
                if (purchase.b().equals(purchaseToken))
                {
                    purchases.remove(purchase);
                    return new f(0);
                }
            }
        }
        return new f(8);
    }
}
