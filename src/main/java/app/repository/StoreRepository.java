package app.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.logging.LogHelper;

import com.duplexiptv.repository.StoreItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds store items in memory and persists them as an AES-encrypted, Base64-encoded JSON array in
 * shared preferences.
 */
public class StoreRepository
{
	public static StoreRepository instance = null;
	/**
	 * Every read or replacement of items is done while holding this lock.
	 */
	public Object lock = new Object();
	public StoreItem[] items = null;

	public static StoreRepository getInstance()
	{
		if (instance == null)
		{
			instance = new StoreRepository();
		}
		return instance;
	}

	/**
	 * Finds the item with the specified target, key, productID whose status is 0
	 *
	 * @return the item found
	 */
	public StoreItem findActiveItem(String target, String key, String productID)
	{
		synchronized (this.lock)
		{
			// check parameters
			if (this.items == null || this.items.length == 0)
			{
				return null;
			}
			// Blank arguments return null even if an item has matching blank fields.
			if (target == null || target.trim().length() == 0)
			{
				return null;
			}
			if (key == null || key.trim().length() == 0)
			{
				return null;
			}
			if (productID == null || productID.trim().length() == 0)
			{
				return null;
			}

			// iterate items
			for (StoreItem item : this.items)
			{
				// Objects.equals tolerates null fields; the first match in array order wins.
				if (Objects.equals(item.targetMAC, target) && Objects.equals(item.targetKey, key)
					&& Objects.equals(item.productID, productID) && item.status == 0)
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Reverses encryptString: Base64 decode, AES decrypt, then UTF-8. Blank input or any failure,
	 * such as bad Base64 or padding, returns null.
	 */
	public final String decryptString(String json)
	{
		try
		{
			if (json == null || json.trim().length() == 0)
			{
				Log.e("StoreRepository", "decryptString aborted. json is null");
				return null;
			}

			// placeholder key
			byte[] bytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			SecretKeySpec secretKey = new SecretKeySpec(bytes, "AES");

			// decode the base64 encoded encrypted value
			byte[] encrypted = Base64.decode(json, Base64.DEFAULT);

			// init cipher
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			// decrypt
			byte[] original = cipher.doFinal(encrypted);
			return new String(original, "UTF-8");
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in decryptString. Error=", "StoreRepository");
		}

		return null;
	}

	/**
	 * Gets the items that are not both sent and consumed.
	 *
	 * @return the items
	 */
	public ArrayList<StoreItem> getNotProcessedItems()
	{
		try
		{
			synchronized (this.lock)
			{
				if (this.items == null || this.items.length == 0)
				{
					return null;
				}

				// get candidates
				ArrayList<StoreItem> candidates = new ArrayList<>();
				for (StoreItem item : this.items)
				{
					// Only items that are both sent and consumed are left out; the list holds the
					// same item objects. No items gives null, not an empty list.
					if (!item.isSent || !item.isConsumed)
					{
						candidates.add(item);
					}
				}

				return candidates;
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in getNotProcessedItems. Error=", "StoreRepository");
		}

		return null;
	}

	/**
	 * Returns epoch 0 when no valid value is stored, since the default 0 is read as epoch 0.
	 */
	public Date getLastCheckedDateTime(Context context)
	{
		try
		{
			Date dateTime = Calendar.getInstance().getTime();
			SharedPreferences storeManager = context.getSharedPreferences("DuplexIPTVStoreFile", Context.MODE_PRIVATE);
			if (storeManager == null)
			{
				Date date = new Date(0);
				return date;
			}

			long test = storeManager.getLong("StoreItemsLastCheckAtMS", 0);
			if (test < 0)
			{
				Date date = new Date(0);
				return date;
			}

			// found something valid return it
			return new Date(test);
		}
		catch (Exception e)
		{
			Log.e("StoreRepository", "Error in getLastCheckedDateTime. Error=" + e.getMessage());
		}

		return new Date(0);
	}

	public final boolean storeItems(Context context, String json)
	{
		if (context == null)
		{
			return false;
		}
		try
		{
			// encrypt
			String encrypted = json == null || json.trim().length() == 0 ? null : encryptString(json);

			// read preferences
			SharedPreferences preferences = context.getSharedPreferences("DuplexIPTVStoreFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Items", encrypted);
			editor.commit();

			return true;
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in storeItems. Error=", "StoreRepository");
		}

		return false;
	}

	/**
	 * Adds the specified item to the list of available items
	 *
	 * @param item the item added
	 * @return true if the item has been added false otherwise
	 */
	public boolean addItem(StoreItem item)
	{
		if (item == null)
		{
			return false;
		}

		// add item to the list
		synchronized (this.lock)
		{
			// initialize
			if (this.items == null)
			{
				this.items = new StoreItem[0];
			}

			// add item
			StoreItem[] original = this.items;
			// Grows the array by one on each add; duplicates are not checked, so the same item can
			// be added twice.
			original = Arrays.copyOf(original, original.length + 1);
			original[original.length - 1] = item;
			this.items = original;

			return true;
		}
	}

	/**
	 * The result is trimmed because Base64.DEFAULT output ends with a newline. Blank input or any
	 * failure returns null.
	 */
	public final String encryptString(String json)
	{
		try
		{
			if (json == null || json.trim().length() == 0)
			{
				Log.e("StoreRepository", "encryptString aborted. json is null");
				return null;
			}

			// placeholder key
			byte[] bytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			SecretKeySpec secretKey = new SecretKeySpec(bytes, "AES");

			// encrypt
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			// get base64 encoded version of the encrypted
			byte[] value = cipher.doFinal(json.getBytes("UTF-8"));
			String encrypted = android.util.Base64.encodeToString(value, android.util.Base64.DEFAULT);

			return encrypted == null ? null : encrypted.trim();
		}
		catch (Exception e)
		{
			Log.e("StoreRepository", "Error in encryptString. Error=" + e.getMessage());
		}

		return null;
	}

	/**
	 * Removes every item whose status is 0.
	 */
	public void removeCompletedItems()
	{
		synchronized (this.lock)
		{
			if (this.items == null || this.items.length == 0)
			{
				return;
			}

			// keep items whose status is not 0 in a temp list
			ArrayList<StoreItem> temp = new ArrayList<>();
			for (StoreItem item : this.items)
			{
				if (item.status != 0)
				{
					temp.add(item);
				}
			}

			// copy kept items
			this.items = new StoreItem[temp.size()];
			for (int i = 0; i < this.items.length; i++)
			{
				this.items[i] = temp.get(i);
			}
		}
	}

	/**
	 * Load the items from persistent storage.
	 *
	 * @param context the context that allows to store and load information
	 * @return true if the items has been loaded false otherwise, when no items have been previously stored will return false
	 */
	public boolean loadItems(Context context)
	{
		if (context == null)
		{
			return false;
		}
		try
		{
			synchronized (this.lock)
			{
				// read preferences
				SharedPreferences preferences = context.getSharedPreferences("DuplexIPTVStoreFile", Context.MODE_PRIVATE);
				if (preferences == null)
				{
					// reset items
					this.items = null;
					return false;
				}

				// read items as a serialized json
				String json = preferences.getString("Items", null);
				if (json == null)
				{
					// there are no items
					this.items = null;
					return false;
				}

				// decrypt
				json = this.decryptString(json);
				if (json == null)
				{
					// there are no items
					this.items = null;
					return false;
				}

				// get list from json
				StoreItem[] deserialized = new Gson().fromJson(json, StoreItem[].class);
				// JSON that parses to null becomes an empty array, so the load still reports
				// success.
				if (deserialized == null)
				{
					// safety check just in case json is not valid and cannot be deserialized
					deserialized = new StoreItem[0];
				}

				Log.i("StoreRepository", "loadItems loaded " + deserialized.length + " items");

				this.items = deserialized;
				return true;
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in loadItems. Error=", "StoreRepository");
		}

		return false;
	}

	public StoreItem findItemByToken(String token)
	{
		synchronized (this.lock)
		{
			// check parameters
			if (this.items == null || this.items.length == 0)
			{
				return null;
			}
			if (token == null || token.trim().length() == 0)
			{
				return null;
			}

			// iterate items
			for (StoreItem item : this.items)
			{
				if (Objects.equals(item.token, token))
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Null items clear the stored value and return false. An empty array is stored as encrypted
	 * "[]" and reloads as zero items.
	 */
	public boolean saveItems(Context context)
	{
		if (context == null)
		{
			return false;
		}

		try
		{
			synchronized (this.lock)
			{
				if (this.items == null)
				{
					// no items: clear the stored value
					storeItems(context, null);
					return false;
				}

				String json = new Gson().toJson(this.items, StoreItem[].class);
				return storeItems(context, json);
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in saveItems. Error=", "StoreRepository");
		}

		return false;
	}

	public StoreItem findItemByProductId(String productID)
	{
		synchronized (this.lock)
		{
			// check parameters
			if (this.items == null || this.items.length == 0)
			{
				return null;
			}
			if (productID == null || productID.trim().length() == 0)
			{
				return null;
			}

			// iterate items
			for (StoreItem item : this.items)
			{
				// Skips only status 1; unlike findActiveItem, any other status matches.
				if (Objects.equals(item.productID, productID) && item.status != 1)
				{
					// return the first match whose status is not 1
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Stores the device clock in milliseconds; getLastCheckedDateTime reads it back.
	 */
	public boolean saveLastCheckedDateTime(Context context)
	{
		try
		{
			Date dateTime = Calendar.getInstance().getTime();
			SharedPreferences storeManager = context.getSharedPreferences("DuplexIPTVStoreFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = storeManager.edit();
			editor.putLong("StoreItemsLastCheckAtMS", dateTime.getTime());
			editor.commit();

			return true;
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in saveLastCheckedDateTime. Error=", "StoreRepository");
		}

		return false;
	}
}
