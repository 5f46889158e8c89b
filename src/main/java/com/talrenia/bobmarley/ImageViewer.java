/*
 * Shows one full-size wallpaper chosen by index and offers actions on it: setting it as the
 * wallpaper, saving it as a JPEG to external storage, sharing a store link by email, and opening a
 * store search. The index comes from the static BobMarley.posicion, read in onCreate, and selects
 * an entry of imagenesgrandes. The bitmap is decoded in onResume and recycled in onStop, so it
 * exists only while the activity is visible. A long-press context menu and the options menu offer
 * the same actions and switch on the same item ids.
 */
package com.talrenia.bobmarley;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewer extends Activity {
	/**
	 * Menu item ids are shared by both menus, and both switches below dispatch on them.
	 */
	private final static int SET_WALLPAPER = 0;
	private final static int SAVE = 1;
	private final static int MORE = 2;
	private final static int CANCEL = 3;
	private final static int SHARE = 4;
	
	private ImageView imagen;
	private Bitmap bitmap;
	private BitmapDrawable imgDrawable;
	/**
	 * These stream fields are used only by the save branches.
	 */
	private FileOutputStream myFileOutput;
	private FileOutputStream outStream;
	/**
	 * Resource id of the shown image, which is passed to WallpaperManager.setResource.
	 */
	private Integer ID;
	private String appName = "Bob Marley HD Wallpapers";

	int pos;
	
	/**
	 * Full-size images in display order; pos indexes this array, so it must be between 0 and 32.
	 */
	private Integer[] imagenesgrandes= 
		{
			R.drawable.b1,
			R.drawable.b2,
			R.drawable.b3,
			R.drawable.b4,
			R.drawable.b5,
			R.drawable.b6,
			R.drawable.b7,
			R.drawable.b8,
			R.drawable.b9,
			R.drawable.b10,
			R.drawable.b11,
			R.drawable.b12,
			R.drawable.b13,
			R.drawable.b14,
			R.drawable.b15,
			R.drawable.b16,
			R.drawable.b17,
			R.drawable.b18,
			R.drawable.b19,
			R.drawable.b20,
			R.drawable.b21,
			R.drawable.b22,
			R.drawable.b23,
			R.drawable.b24,
			R.drawable.b25,
			R.drawable.b26,
			R.drawable.b27,
			R.drawable.b28,
			R.drawable.b29,
			R.drawable.b30,
			R.drawable.b31,
			R.drawable.b32,
			R.drawable.b33
		};
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.imagen);

		// Read once at creation; a value outside the array throws ArrayIndexOutOfBoundsException
		// when it is used as an index below.
		pos=BobMarley.posicion;

		imagen= findViewById(R.id.imagen);
		ID=imagenesgrandes[pos];
		
		// The context menu is registered only on a long press, so no other gesture opens it.
		imagen.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				registerForContextMenu(imagen);
		        openContextMenu(imagen);
				return true;
			}

		});
	}

	@Override
    protected void onResume() {
        super.onResume();
    	// Decoding here pairs with the recycle in onStop, so each return to the foreground gets a
    	// fresh bitmap.
    	bitmap= BitmapFactory.decodeResource(getResources(), imagenesgrandes[pos]);
		imgDrawable=new BitmapDrawable(bitmap);
		imagen.setImageDrawable(imgDrawable);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
		// Frees the bitmap's pixel memory while the activity is not visible.
		bitmap.recycle();
		bitmap=null;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Opens an email chooser with a subject and an HTML body built from the app name and store
	 * links; if no app handles the intent, a short error toast shows instead.
	 */
	private void share() {
	     final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri
	        .fromParts("mailto", "", null));
	     emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out \"" + appName + "\"");
	     String intro = "<p>Check out <b>"+ appName +"</b>: </p>";
	     // The listing link is built from this app's package name.
	     String link = "<a>https://market.android.com/details?id=" + getPackageName()  + "</a>";
         emailIntent.putExtra(Intent.EXTRA_TEXT, 
        	Html.fromHtml(
        		 intro+
        		 link+
        		 "<p>More Apps of <b>ExampleSoft</b>: </p>" +
        		 "<p> <b>----------------------------------------------</b>: </p>" +
        				 "<a>https://market.android.com/developer?pub=Example%20Soft</a>"
        		));
	    try {
	        startActivity(Intent.createChooser(emailIntent, "Send email.."));
	    } catch (android.content.ActivityNotFoundException ex) {
	        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Items appear in the order given by the order argument: wallpaper, save, share, more, cancel.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.titulomenu);
		menu.setHeaderIcon(R.drawable.ic_launcher);
		menu.add(0, SET_WALLPAPER, 0, R.string.wallpaper);
		menu.add(0, SAVE, 1, R.string.save);
		menu.add(0, SHARE, 2, R.string.share);
		menu.add(0, MORE, 3, R.string.more);
		menu.add(0, CANCEL, 4, R.string.cancel);

	}
	
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case SAVE:
    			// Saves into a folder on external storage, creating it if missing; the file name
    			// embeds the index (pos 4 gives BobMarley4.jpg), so saving the same image again
    			// overwrites the file.
    			File sdCard = Environment.getExternalStorageDirectory();
    			File dir = new File (sdCard.getAbsolutePath()+"/BobMarley");
    			dir.mkdirs();
    			
    			Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), imagenesgrandes[pos]);
    			File file = new File(dir, "BobMarley"+pos+".jpg");

    			try {
    				myFileOutput = new FileOutputStream(file);
    				outStream = new FileOutputStream(file);
    				// Compresses as JPEG at quality 100; any failure is only logged, and the saved
    				// toast is skipped.
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
    				outStream.close();
    				myFileOutput.flush();
    				myFileOutput.close();
    				
    			    Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("Error al intentar guardar la imagen en la SD", e.toString());
				}
    			return true;
    			
    		case SET_WALLPAPER:
    			 try {
	    		        WallpaperManager wm = WallpaperManager.getInstance(this);
	    		        // Sets the wallpaper straight from the resource id, not from the decoded
	    		        // bitmap.
	    		        wm.setResource(ID);
	    		        Toast.makeText(getApplicationContext(), R.string.setfondo, Toast.LENGTH_LONG).show();
    			 } catch (final IOException e) {
    				e.printStackTrace();
    			}
    			return true;
    			
    		case MORE:
    			// Opens a store search for the publisher's apps; nothing catches the exception
    			// thrown if no app handles market URIs.
    			Intent i = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("market://search?q=pub:%22Example%20Soft%22"));
    			startActivity(i);
	    		return true;
    		
    		case SHARE:
    			 share();
    			return true;
    			
    		case CANCEL:
    			// Cancel only consumes the selection, and the menu closes on its own.
    			return true;

    	}
    	// Any other id goes to the default handling.
    	return super.onContextItemSelected(item);
    }	
    
    
    
	/**
	 * Offers the same actions as the context menu except cancel, each with a system icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        /* Use the most basic form of add. */
        menu.add(0, SET_WALLPAPER, 1, R.string.wallpaper).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, SAVE, 2, R.string.save).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, SHARE, 3, R.string.share).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MORE, 4, R.string.more).setIcon(android.R.drawable.ic_menu_search);

        return super.onCreateOptionsMenu(menu);
    }
    
    /*
     * Define the action for each of the menu items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Has the same branches as onContextItemSelected, minus cancel.
    	switch (item.getItemId()) {
    		case SAVE:
    			File sdCard = Environment.getExternalStorageDirectory();
    			File dir = new File (sdCard.getAbsolutePath()+"/BobMarley");
    			dir.mkdirs();
    			
    			Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), imagenesgrandes[pos]);
    			File file = new File(dir, "BobMarley"+pos+".jpg");

    			try {
    				myFileOutput = new FileOutputStream(file);
    				outStream = new FileOutputStream(file);
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
    				outStream.close();
    				myFileOutput.flush();
    				myFileOutput.close();
    				
    			    Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("Error al intentar guardar la imagen en la SD", e.toString());
				}
    			return true;
    			
    		case SET_WALLPAPER:
    			 try {
	    		        WallpaperManager wm = WallpaperManager.getInstance(this);
	    		        wm.setResource(ID);
	    		        Toast.makeText(getApplicationContext(), R.string.setfondo, Toast.LENGTH_LONG).show();
    			 } catch (final IOException e) {
    				e.printStackTrace();
    			}
    			return true;
    			
    		case MORE:
    			Intent i = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("market://search?q=pub:%22Example%20Soft%22"));
    			startActivity(i);
	    		return true;
    		
    		case SHARE:
    			 share();
    			return true;
    			
    	}
    	return super.onContextItemSelected(item);
    }
    
}
