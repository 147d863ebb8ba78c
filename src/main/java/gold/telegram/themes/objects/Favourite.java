/*
 * Record pairing a numeric id with a theme title id. Static helpers forward add, delete, count and
 * lookup to the shared App.databaseHandler.
 */
package gold.telegram.themes.objects;

import android.util.Log;

import gold.telegram.themes.App;

public class Favourite {
    //-----------------------------------------------------------------------
    // private variables
    //-----------------------------------------------------------------------
    long id;
    String title_id;

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public Favourite()  {   }

    public Favourite(String title_id) {
        this.title_id = title_id;
    }

    //constructor
    public Favourite(long id, String title_id){
        this.id       = id;
        this.title_id = title_id;
    }

    /**
     * The new record has only the title id set; its id keeps the default 0.
     */
    public static void addFavourite(String favorite) {
        //Add to DB
        Favourite fav = new Favourite(favorite);
        App.databaseHandler.addFavourite(fav);
    }

    public static void deleteFavourite(String favorite) {
        App.databaseHandler.deleteFavourite(favorite);
    }

    public static int getCount() {
        return App.databaseHandler.getFavoritesCount();
    }

    /**
     * Any exception from the lookup is logged and returned as false, so a database error looks the
     * same as a theme that is not a favourite.
     */
    public static boolean isFavourite(String titleId) {
        Favourite fav = null;
        try {
            fav = App.databaseHandler.getFavouriteByTitleId(titleId);
        } catch (Exception e) {
            Log.e("Favourite", e.toString());
            return false;
        }
        // A null result from the handler counts as not favourite.
        return fav != null;
    }

    //-----------------------------------------------------------------------
    //Setters & Getters
    //-----------------------------------------------------------------------
    public long getID() {
        return this.id;
    }
    public String getTitleID() {
        return this.title_id;
    }
    public void setID(long id) {
        this.id = id;
    }
    public void setTitleID(String title_id) {
        this.title_id = title_id;
    }
} //Favourite class
