/*
 * Implements m. Its a callback replaces manager.productDetailsList with the delivered list
 * whatever result f carries.
 */
package app.billing;

import c.a.a.a.f;
import c.a.a.a.k;
import c.a.a.a.m;

import java.util.List;

public class StoreWrapper implements m
{
    public final InAppManager manager;

    public StoreWrapper(InAppManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void a(f result, List<k> productDetails) {
        manager.productDetailsList = productDetails;
    }
}
