package com.privolor.photo.lock.util;

import android.app.Activity;
import android.view.MenuItem;

import com.b.a.b.d_2;

public abstract class BaseActivity2 extends Activity {
	protected d_2 imageLoader = d_2.a();
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    item.getItemId();
	    // Returning false for every item lets normal menu processing continue.
	    return false;
    }
}
