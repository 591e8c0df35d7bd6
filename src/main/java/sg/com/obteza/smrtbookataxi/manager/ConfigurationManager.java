/*
 * A process-wide singleton that keeps the user's name, phone, chosen taxi category id, payment
 * type id and taxi count in SharedPreferences. init(Context) must run before any getter or setter,
 * because kvstore stays null until then. Each setter opens its own editor and commits only the one
 * key it changes.
 */
package sg.com.obteza.smrtbookataxi.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import sg.com.obteza.smrtbookataxi.BookingManager;

public class ConfigurationManager {
	private static ConfigurationManager instance = new ConfigurationManager();

	public static ConfigurationManager getInstance()
	{
		return instance;
	}
	
    private static final String NAME = "name";
    private static final String PHONE = "phone";
    private static final String TAXI_CATEGORY = "taxicat";
    private static final String PAYMENT_TYPE = "paytype";
    private static final String TAXI_COUNT = "taxicount";
    
	private SharedPreferences kvstore;
	
	private ConfigurationManager() { }
	
    public void init(Context context)
    {
        // The preference file is named after the string form of BookingManager's package, and mode
        // 0 makes it private to the app.
        kvstore = context.getSharedPreferences(BookingManager.class.getPackage().toString(), 0);
    }
	
	public String getName()
	{
		// Missing keys read as an empty string for text and 0 for ints, so a stored 0 cannot be
		// told apart from an unset value.
		return kvstore.getString(NAME, "");
	}
	
	public String getPhone()
	{
		return kvstore.getString(PHONE, "");
	}
	
	public int getTaxiCategoryId()
	{
		return kvstore.getInt(TAXI_CATEGORY, 0);
	}
	
	public int getPaymentTypeId()
	{
		return kvstore.getInt(PAYMENT_TYPE, 0);
	}
	
	public int getTaxiCount()
	{
		return kvstore.getInt(TAXI_COUNT, 0);
	}
	
	public void setName(String name)
	{
		Editor editor = kvstore.edit();
		editor.putString(NAME, name);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public void setPhone(String phone)
	{
		Editor editor = kvstore.edit();
		// The phone is trimmed before saving; a null phone throws here.
		editor.putString(PHONE, phone.trim());
		editor.commit();
	}
	
	public void setTaxiCategoryId(int id)
	{
		Editor editor = kvstore.edit();
		editor.putInt(TAXI_CATEGORY, id);
		editor.commit();
	}
	
	public void setPaymentTypeId(int id)
	{
		Editor editor = kvstore.edit();
		editor.putInt(PAYMENT_TYPE, id);
		editor.commit();
	}
	
	public void setTaxiCount(int count)
	{
		Editor editor = kvstore.edit();
		editor.putInt(TAXI_COUNT, count);
		editor.commit();
	}
}
