package net.midalor.common.help;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Help Manager. Helps configuring a app bubble helper
 *
 */
public class HelpManager implements HelpCallback {

	/** List of registered bubbles */
	private ArrayList<HelpBubble> bubbles;
	
	/** Keep track of the activity called the help manager */
	private Activity activity;

	/** Prefences of the Help manager */
	private SharedPreferences prefs;
	
	/** Private name of the preferences */
	private String prefsName;
	/**
	 * Bubbles show in the order added. Each dismissal is saved under the bubble's list index, so
	 * the order of addBubble calls must be the same on every run.
	 */
	private boolean active;
	
	/*--------------------- Constants ---------------------*/
	
	/**Shared preference Key to deactivate manager*/
	private static String activeKey = "pref_active";
	
	/**
	 * Clears all preferences
	 */
	public static void clearPreferences(Activity activity, String prefsName){
		
		SharedPreferences prefs; 
		prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// This also removes the active flag, so the next constructor treats the manager as new and
		// active.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Help Manager constructor
	 * @param activity
	 * @param prefsHelpKey Must be unique to not mess with the different help managers
	 */
	public HelpManager(Activity activity, String prefsHelpKey) {

		this.activity = activity;
		this.prefsName = prefsHelpKey; 
		bubbles = new ArrayList<HelpBubble>();
		prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE); 
		
		// The first use stores active as true.
		if(!prefs.contains(activeKey)){
			prefs.edit().putBoolean(activeKey, true).commit();
			active = true;
		} else
			active = prefs.getBoolean(activeKey, false);
	}
	
	/**
	 * Add a bubble to the list
	 * @param bubble
	 */
	public void addBubble(HelpBubble bubble){
		bubbles.add(bubble);
		// The key is the new bubble's index. The third bubble added reads key "2".
		bubble.setDismissed(prefs.getBoolean(String.valueOf(bubbles.size()-1), false));
	}

	/**
	 * Set wheather disable the manager or not
	 * @param value true = activated, false = Not activated
	 */
	public void setActive(boolean value){
		prefs.edit().putBoolean(activeKey, value).commit();
		active = value;
	}
	
	/**
	 * Guery if manager is active or not
	 * @return
	 */
	public boolean isActive(){
		return active;
	}
	
	/**
	 * Shows only the first undismissed bubble. The rest follow through onBubbleDismissed.
	 */
	public void showNextBubble(){
		if(isActive()){
			for(HelpBubble b : bubbles){
				if(!b.isDismissed()){
					b.show(this);
					break;
				}	
			}
		}
	}
	
	/**
	 * Callback called everytime the user dismiss a bubble
	 */
	@Override
	public void onBubbleDismissed(HelpBubble bubble) {
		
		final int index = bubbles.indexOf(bubble);
		
		// A bubble that was never added gives -1 and is ignored.
		if(index != -1){
			prefs.edit().putBoolean(String.valueOf(index), bubbles.get(index).isDismissed()).commit();
			if(bubbles.size() > index+1)
				bubbles.get(index+1).show(this);
			else if (bubbles.size() == index+1){
				setActive(false);
			}
		}
	} 


}
