/*
 * Abstract Activity base that gives every subclass the shared ImageLoader singleton and answers
 * false for every options-menu item, leaving menu handling unclaimed.
 */
package com.privolor.photo.lock.util;

import android.app.Activity;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity2 extends Activity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    item.getItemId();
	    return false;
    }
}
