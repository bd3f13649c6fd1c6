/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome through local broadcasts. onHandleIntent picks a branch by action. Load reads a
 * file through a PlaylistLoader and stores the result in the static currentPlaylist. Expand
 * rebuilds currentPlaylist from string-array resources with a PlaylistBuilder and may then save
 * it, and save writes currentPlaylist to a file. Each status change is kept in a volatile field
 * and in private shared preferences, so the static status helpers can query progress from any
 * context. Cancel requests are acted on in onStartCommand on the main thread, before they reach
 * the queue.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the results.
 */
public class Podcast38308_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev295341.app1010503";
	private static final String APP_TAG = "Podcast38308";
	
    /**
     * onHandleIntent and onStartCommand match incoming intents against these strings with equals,
     * so a sender must use exactly these values.
     */
    private static final String ACTION_LOAD = PACKAGE + "." + APP_TAG + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + "." + APP_TAG + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + "." + APP_TAG + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + "." + APP_TAG + ".PlaylistManager.action.CANCEL";

    /**
     * Preferences file whose only key is STATUS; setStatus writes it and readStatus reads it, so
     * the last status outlives this service instance.
     */
    private static final String PREFS_NAME = PACKAGE + "." + APP_TAG + ".PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String KEY_PREFIX = PACKAGE + "." + APP_TAG + ".PlaylistManager.";
    public static String getKeyPrefix() { return KEY_PREFIX; }

	/**
	 * The four *_RES_ID extras carry ids of string-array resources that are read during expand;
	 * each one falls back to 0 when it is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    /**
     * STATUS and PLAYLIST_ID are put on outgoing broadcasts, while MAX_AGE_MILLISECS and
     * SAVE_AFTER_EXPANDING are read from incoming intents.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = PACKAGE + "." + APP_TAG + ".PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private LocalBroadcastManager broadcastManager; // Broadcast the status of some actions 
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so once it is set, later expand requests in the
     * same instance end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled; // Flag set when to stop loading/expanding
    
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of this service
           
    /**
     * Static, so it is shared across service instances: load and expand replace it, expand and
     * save read it, and other code can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // Current Playlist
    
    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader; // Load in background
    private volatile Playlist.PlaylistBuilder expander; // Expand in background
    
    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Podcast38308_PlaylistManager() {
        super("Podcast38308_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
    	// onHandleIntent would fall back to 86400000 ms, one day.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38308_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }

    /**
     * Loads the playlist stored in the given file.
     * @param filename
     * @param maxAgeOfPlaylist maximum age in milliseconds, or 0 for any age
     * @return the playlist, or null if it is missing, stale, cancelled or unreadable
     */
    private Playlist loadPlaylist(String filename, long maxAgeOfPlaylist) {
    	
    	Playlist playlist = null;
    	// A fresh loader per call means that a cancel from onStartCommand or onDestroy reaches the
    	// load that is running now.
    	loader = new Playlist.PlaylistLoader(); // New loader
    	
    	if (null!=loader) {
	        try {
	            // The playlist's age is measured from this moment, which is taken before the file
	            // is read.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename); // Initialize PlaylistLoader w/ this PlaylistManager service
	            
	            // A cancelled or failed load returns null without touching the status, so it stays
	            // LOADING as set by onHandleIntent.
	            if (loader.isCancelled() || loader.hasFailed()) return playlist;
	            
	        	long age = now - loader.timestamp;
	        	
	            // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
	            // age is over the limit, so the result is STALE and null. A timestamp later than
	            // now gives a negative age, which also counts as stale.
	            if (maxAgeOfPlaylist > 0 && (age < 0 || age > maxAgeOfPlaylist) ) {
	                setStatus(PlaylistStatus.STALE);
	                return null;
	            }
	            
	            // The playlist is read only after the freshness check has passed.
	            playlist = loader.readPlaylist(this);
	            
	            setStatus(PlaylistStatus.FRESH);
	            
	            // AudioService is told about the playlist before onHandleIntent sends the loaded
	            // broadcast.
	            AudioService.onPlaylistLoaded(playlist);
	            
	        } catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, which the caller then sends as
                // EXTRA_STATUS on the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);	            
	        } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	
    	return playlist;
    }

    /**
     * Sets the playlist that later expand and save requests act on, with no loading involved.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
     * Save current playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename ends here with ERROR_SAVING; a null filename
    	// is simply left out of the error broadcast.
    	if (null==playlist || null==filename || "".equals(filename))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
    	
        setStatus(PlaylistStatus.SAVING);
        
        // The loader now wraps the playlist to be written; onDestroy does not cancel it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if ( null==loader ) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // A successful save broadcasts the filename and returns before the error path below.
            Intent playlistSavedIntent = new Intent();        
            
            playlistSavedIntent.setAction(Podcast38308_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT );
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(playlistSavedIntent);
            
            return;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Reached only when loader.save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in memory and in the shared preferences.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first for onDestroy's check; commit writes synchronously, so readStatus
        // sees the new value as soon as this method returns.
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (null==prefs? null:prefs.edit());
        if (null!=editor) {
            editor.putString(STATUS, status.name());
            editor.commit();
        }
    }
    
    /**
     * Sends the current status name with the error, so callers must call setStatus first for
     * receivers to see which step failed.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent errorIntent = new Intent();        
    	
        errorIntent.setAction(Podcast38308_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT );

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (null!=filename) 
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        
        if (null!=playlistID) 
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    
        broadcastManager.sendBroadcast(errorIntent);

        return;    	
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return Podcast38308_PlaylistManager
                .readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return Podcast38308_PlaylistManager.currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Podcast38308_PlaylistManager
                .readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Podcast38308_PlaylistManager
                .readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Returns UNKNOWN when no status has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        
        if (null!=prefs && prefs.contains(STATUS)) 
        	status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and Android runs onCreate
        // before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

    }
    
    @Override
    public void onDestroy() {
    	
        // Cancel any loading and expanding playlists
        // Do not want/cannot cancel SAVING actions 
        if (( status!=PlaylistStatus.SAVING ) && null!=loader && (loader.isPending() || loader.isRunning()) ) 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        // The expander is cancelled whatever the status is, so an expand that is pending or
        // running stops even during a save.
        if (null!=expander && ( expander.isPending() || expander.isRunning() ) )
        	expander.cancel();

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * 
     * @param intent Used to retrieve playlist filename.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the service does nothing for it.
        if (null != intent) {
            
        	String action = intent.getAction();
            
        	// Load
            if (ACTION_LOAD.equals(action)) {            	
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day (86400000 ms) is the default limit when the intent has no max-age extra.
                long maxAgeOfPlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (null==filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                   
                Playlist playlist = loadPlaylist(filename, maxAgeOfPlaylist);
               
            	// Cancellation is checked before the null test, so a cancelled load is reported as
            	// CANCELLED_LOADING, not as not-loaded; a cancelled expander left from an earlier
            	// expand also triggers this branch.
            	if (cancelled || (null!=loader && loader.isCancelled()) || ( null!=expander && expander.isCancelled() )) { 
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
            	}
            	
            	// At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            	// after a failed load, and receivers get it as EXTRA_STATUS.
            	if (null==playlist) {
                    Intent playlistNotLoadedIntent = new Intent();
                    
                    playlistNotLoadedIntent.setAction(
                            Podcast38308_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    
                    playlistNotLoadedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);

                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    
                    return;
            	}
            	
                if (null!=playlist) {
                    
                    Intent playlistLoadedIntent = new Intent();        
                    
                    playlistLoadedIntent.setAction(Podcast38308_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT );
                    
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    Podcast38308_PlaylistManager.currentPlaylist = playlist;
                    
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                
            	return;
            
            // Expand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding needs an earlier load or setCurrentPlaylist; without one the request
                // ends at once with ERROR_EXPANDING.
                Playlist original = Podcast38308_PlaylistManager.currentPlaylist;
                
                if (null==original) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist playlist = null;

                String[] saFiles = null;
                String[] saTitles = null;
                String[] saDescriptions = null;
                String[] saTracks = null;
                String playlistID = original.id;
                
                // Each id must name a string-array resource, because all four are passed to
                // getStringArray.
                int iFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int iTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int iDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int iTracks = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // By default, do not save
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Resources res;
                
                // A cancel received before building starts ends the request with the original
                // playlist's id on the error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    playlist = null;
                    return;
                } else if ( null==(res = this.getResources()) ) {
                	playlist = null;
                } else { 
	                // The builder is seeded with the original id and name and then gets the
	                // original's metadata, so the expanded playlist keeps the same id.
	                expander = new Playlist.PlaylistBuilder(original.id, original.name);
	                
	                if ( null!=expander ) {
		           	
		                // Retrieve Resources to be used to expand podcast
		                saFiles = res.getStringArray(iFiles);
		                saTitles = res.getStringArray(iTitles);
		                saDescriptions = res.getStringArray(iDescriptions);
		                saTracks = res.getStringArray(iTracks);
		
		                expander.author = original.author;
		                expander.description = original.description;
		                expander.imageUrl = original.imageUrl;

		                expander.name = original.name;
		                expander.itemClassName = original.activityClassName;
                
		                // addTracks gets the arrays in the order files, titles, descriptions,
		                // track types, and build returns the new playlist.
		                playlist = expander.addTracks(saFiles, saTitles, saDescriptions, saTracks).build();
	                }
                }
                
	            // Expansion was cancelled
	            if ( null!=expander && expander.isCancelled() ) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistID);
	                return;
	            }

	            if (null!=playlist) {
	                setStatus(PlaylistStatus.EXPANDED);
	                
	            	// AudioService gets the original playlist, and it does so before
	            	// currentPlaylist is replaced below.
	            	AudioService.onPlaylistExpanded(original);

	                if ( null!=playlist ) {
	          		
		                Intent playlistExpandedIntent = new Intent();
		                
		                playlistExpandedIntent.setAction(Podcast38308_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT );
		
		                Podcast38308_PlaylistManager.currentPlaylist = playlist;
		                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		                broadcastManager.sendBroadcast(playlistExpandedIntent);
	                }
	                
	                // The save runs after the EXPANDED broadcast, and savePlaylist then moves the
	                // status on to SAVING and then SAVED or ERROR_SAVING.
	                if (save) // Optionally, save the expanded playlist
		                savePlaylist(playlist, filename);
	                
	            } else {  // ERROR_EXPANDING
	                // Reached when getResources returned null, so no playlist was built.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistID);
	            }
	            
                return;
            
		    // Save
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds when this intent reaches the
                // worker, which may be a playlist from a load or expand queued earlier.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast38308_PlaylistManager.currentPlaylist, filename);
                return;
            
            // Cancel
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
            
        } 
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            
            // A cancel is handled here because onHandleIntent runs queued intents one at a time
            // and would reach it only after the current task ends; the intent still goes to super
            // and gets to onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action) ) {
            	cancelled = true;
            	
            	if (null!=loader)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if (null!=expander)
            		expander.cancel();
            	
            	// stopSelf leads to onDestroy, which cancels the loader and expander again under
            	// its own conditions.
            	this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
