/*
 * Holds a private list of navigation URL strings and an integer counter.
 */
package com.garnenor.v11.homeloader.app;

import java.util.ArrayList;

public class CurrentAppConfiguration {
	
	private ArrayList<String> mNavigationUrls;
	private int currentCounter;
	
	
	public void updateCurrentCounter() {
		
		
	}
}
