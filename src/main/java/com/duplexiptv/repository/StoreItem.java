/*
 * Plain public fields with no behaviour, read and written by Gson. Renaming a field changes the
 * stored JSON, and values already saved under the old name would no longer load.
 */
package com.duplexiptv.repository;

/**
 * One store purchase on its way to activation; StoreRepository keeps the items as Gson JSON.
 * status follows the purchase state: 0 not completed, 1 purchased, 2 pending.
 */
public class StoreItem
{
    public String targetMAC;
    public String targetKey;
    public String productID;
    public String planName;
    public String token;
    public String orderID;
    public String rawData;
    public String srcToken;
    public int status;
    public int responseStatus;
    public long createdTimeMS;
    public long sentTimeMS;
    public long consumedTimeMS;
    public boolean renewForSelf;
    public boolean isSent;
    public boolean isConsumed;
}
