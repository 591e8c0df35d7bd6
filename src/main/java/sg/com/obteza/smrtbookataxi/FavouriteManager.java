/*
 * A single shared instance that owns the ActiveRecord database holding Favourite records. init
 * registers Favourite with a DatabaseBuilder, keeps the context and opens the database; every data
 * method uses _db and so depends on an earlier init. Each data method catches
 * ActiveRecordException and prints it, then returns null, an empty list or nothing. deinit closes
 * the database, and a later init reopens it.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;
import org.kroz.activerecord.DatabaseBuilder;

public class FavouriteManager
{
	
	// Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    private static final String DATABASE_NAME = FavouriteManager.class.getName() + ".db";

    /**
     * Null until the first successful open; the data methods use it without a null check.
     */
    private ActiveRecordBase _db;
    private Context context;

    /**
     * Singleton 
     */
    private static FavouriteManager instance = new FavouriteManager();
    private FavouriteManager()
    {
        
    }
    
    public static FavouriteManager getInstance()
    {
        return instance;
    }
	
    public void init(Context context)
    {
    	// The builder and context are set only while _db is still null, so after a deinit, a later
    	// init reopens with the first context.
    	if(_db == null)
    	{
        	DatabaseBuilder builder = new DatabaseBuilder(DATABASE_NAME);
    		builder.addClass(Favourite.class);
            Database.setBuilder(builder);
            this.context = context;
    	}
    	
    	this.open();
    }

    public void deinit()
    {
        this.close();
    }
    
    private void open()
    {
        try
        {
        	// Opens only when there is no handle or the handle is closed; if opening fails the
        	// error is logged and _db stays as it was.
        	if(_db == null || !_db.isOpen())
        	{
            	_db = ActiveRecordBase.open(context, DATABASE_NAME, DATABASE_VERSION);
            }
        }
        catch (ActiveRecordException e)
        {
            Log.e(FavouriteManager.class.getSimpleName(), e.getMessage(), null);
        }
    }
    
    private void close()
    {
    	if(_db != null && _db.isOpen())
    		_db.close();
    }
    
    /**
     * Returns the new row's ID, or null if creating or saving the record throws.
     */
    public Long createFavourite(String title,
                                int icon,
                                String address,
                                String name,
                                String phone,
                                int taxiTypeId,
                                int paymentTypeId,
                                String pickupAt,
                                String dest,
                                int taxiCount,
                                int latE6,
                                int lngE6)
    {
        Long id = null;
        try
        {
            Favourite entity = _db.newEntity(Favourite.class);

            entity.title = title;
            entity.icon = icon;
            entity.address = address;
            entity.name = name;
            entity.phone = phone;
            entity.taxiTypeId = taxiTypeId;
            entity.paymentTypeId = paymentTypeId;
            entity.pickupAt = pickupAt;
            entity.dest = dest;
            entity.taxiCount = taxiCount;
            entity.latE6 = latE6;
            entity.lngE6 = lngE6;
            entity.save();

            id = entity.getID();
        }
        catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }

        return id;
    }

    public void clearFavourite(){
        try{
            // Passing null for both the where clause and its arguments deletes every Favourite
            // row.
            _db.delete(Favourite.class, null, null);
        }
        catch (ActiveRecordException e) {
            e.printStackTrace();
        }
    }

    public Favourite getFavourite(Long id) {
        Favourite f = null;
        try
        {
            // Returns null when the lookup throws.
            f = _db.findByID(Favourite.class, id);
        }
        catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }

        return f;
    }

    public void deleteFavourite(Long id) {
        try
        {
            Favourite f = _db.findByID(Favourite.class, id);
            f.delete();
        }
        catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Copies the query result into a new ArrayList; when the query fails, the list comes back
     * empty instead of null.
     */
    public ArrayList<Favourite> getFavourites() {
        ArrayList<Favourite> favourites = new ArrayList<Favourite>();
        try
        {
            List<Favourite> list = _db.findAll(Favourite.class);
            for(Favourite favourite : list) {
                favourites.add(favourite);
            }
        }
        catch (ActiveRecordException e)
        {
            e.printStackTrace();
        }

        return favourites;
    }
}
