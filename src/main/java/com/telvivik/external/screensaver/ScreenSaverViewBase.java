/*
 * Abstract base for a screen-saver view: subclasses build the View in getView, and show and
 * cleanup do nothing unless overridden.
 */
package com.telvivik.external.screensaver;

import android.content.Context;
import android.view.View;

public abstract class ScreenSaverViewBase {

	protected Context mContext;
	
	public ScreenSaverViewBase(Context context){
		mContext = context;
	}
	
	public abstract View getView();
	
	public void show(){
		
	}
	
	public void cleanup(){
		
	}
}
