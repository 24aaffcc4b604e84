/*
 * Shows a scrollable text popup beside an anchor view, to its right, to its left, or centred under
 * it. The constructor fixes the screen position and gravity once from the anchor's current window
 * location. show then inflates the layout, sizes the text to the room on the chosen side, picks a
 * background and opens the popup. A touch outside the popup closes it, sets the dismissed flag and
 * calls the callback. HelpManager reads and restores that flag to remember which bubbles were
 * already seen.
 */
package net.midalor.common.help;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.midalor.common.AppResources;
import net.midalor.common.util.DialogUtils;
import net.midalor.common.util.DialogUtils.Anchor;
import net.midalor.common.util.ScreenUtils;

public class HelpBubble{
	private Activity activity;
	private Placement placement;
	private String text;
	private Point position;
	private View anchorView;
	private int maxHeight;
	/**
	 * Set by an outside touch or by setDismissed, and read through isDismissed.
	 */
	private boolean dismissed = false;
	private int gravity;
	
	public enum Placement{
		HELP_RIGHT,HELP_CENTER_BOTTOM,HELP_LEFT
	}
	
	/**
	 * Constructor of the User helper bubble
	 * @param activity
	 * @param anchorView
	 * @param position
	 * @param text
	 */
	public HelpBubble(Activity activity, View anchorView, Placement position, String text) {
			this.activity = activity;
			this.text = text;
			this.anchorView = anchorView;
			this.placement = position;
			// Later moves of the anchor do not change where the bubble appears.
			this.position = computePosition(anchorView,position);
			
			switch (position){
			case HELP_RIGHT:{
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			}
			case HELP_LEFT:{
				// With RIGHT gravity the x offset counts from the screen's right edge, so
				// computePosition stores the distance from the anchor's left edge to that edge.
				gravity = Gravity.TOP | Gravity.RIGHT;
				break;
			}
			case HELP_CENTER_BOTTOM:{
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			}
			default:{
				gravity = Gravity.LEFT;
			}
			}
			// Text taller than 150dp scrolls, using the movement method set in show.
			maxHeight = ScreenUtils.dpToPx(activity, 150);
	}
	
	private Point computePosition(View view, Placement position){
		
		Point p = null;
		
		switch(position){
			case HELP_RIGHT:{
				p = DialogUtils.getAnchorPoint(view, Anchor.top_right);
				break;
			}
			case HELP_LEFT:{
				p = DialogUtils.getAnchorPoint(view, Anchor.top_left);
				// Screen width 1080, anchor left 300: x = 780, so the bubble's right edge lines up
				// with the anchor's left edge.
				p.x = ScreenUtils.getScreenWidth(activity) - p.x;
				break;
			}
			case HELP_CENTER_BOTTOM:{
				/// Bocadillo centrado bajo la vista usando el menor de los espacios laterales
				int space = Math.min(DialogUtils.getAnchorPoint(view, Anchor.bottom_left).x, ScreenUtils.getScreenWidth(activity) - DialogUtils.getAnchorPoint(view, Anchor.bottom_right).x);
				p = DialogUtils.getAnchorPoint(view, Anchor.bottom_left);
				p.x = p.x - space;
				// Returns early, so the centred bubble does not get the 20px vertical shift.
				return p;
			}
			default:{
				return null;}
		}
	
		// Moves the side bubbles 20px down from the anchor's top.
		p.y+=20;
		
		return p;		
	}
	
	/**
	 * Show Bubble
	 * @param callback
	 */
	public void show(final HelpCallback callback){
	
		LayoutInflater inflater = activity.getLayoutInflater();
		final View layout = inflater.inflate(AppResources.LayoutRes.help_layout, null);
		final PopupWindow popup = new PopupWindow(layout,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout ll = (LinearLayout) layout.findViewById(AppResources.IdRes.help_layout_root);
		TextView tv = (TextView) layout.findViewById(AppResources.IdRes.help_tv);
		
		tv.setText(text);
		tv.setMaxHeight(maxHeight);
		tv.setMovementMethod(new ScrollingMovementMethod());
		
		int bubbleID = 0;
		int margin;
		
		switch(placement){
		case HELP_RIGHT:{
			margin = 50; 
			// Screen 1080, anchor right edge 700: the text is 330px wide, which fills the room on
			// the right less a 50px margin.
			tv.setWidth(ScreenUtils.getScreenWidth(activity) - DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_right).x - margin);
			
			// Uses the _t_ drawable when more than 15dp remains below the anchor's bottom, and the
			// _b_ drawable otherwise.
			if(ScreenUtils.getScreenHeight(activity) - DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_right).y > ScreenUtils.dpToPx(activity,15))
				bubbleID = AppResources.DrawableRes.bocadillo_t_l;
			else
				bubbleID = AppResources.DrawableRes.bocadillo_b_l;
			ll.setBackgroundResource(bubbleID);
			
			break;
		}
		case HELP_LEFT:{
			margin = 50;
			// The width is the room left of the anchor less the margin.
			tv.setWidth(DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_left).x - margin);
			int screenHeight = ScreenUtils.getScreenHeight(activity);
			int anchorYPos = DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_right).y;
			
			if(screenHeight - anchorYPos > ScreenUtils.dpToPx(activity,15))
				bubbleID = AppResources.DrawableRes.bocadillo_t_r;
			else
				bubbleID = AppResources.DrawableRes.bocadillo_b_r;
				
				ll.setBackgroundResource(bubbleID);
				break;
		}
		/// Bocadillo centrado bajo la vista
		case HELP_CENTER_BOTTOM:{
			margin = 50;
			int space = Math.min(DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_left).x, ScreenUtils.getScreenWidth(activity) - DialogUtils.getAnchorPoint(anchorView, Anchor.bottom_right).x);
			// Spans the anchor plus the equal space on each side from computePosition:
			// 2*200+300-50 = 650 in that example.
			tv.setWidth(2*space+anchorView.getWidth()-margin);
			bubbleID = AppResources.DrawableRes.bocadillo_t_c;
			ll.setBackgroundResource(bubbleID);
			break;
		}
		}
		// Together with the background drawable, these let the popup receive touches outside its
		// bounds as ACTION_OUTSIDE.
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popup.setTouchInterceptor(new View.OnTouchListener() {
		    
		    public boolean onTouch(View v, MotionEvent event) {
		
		        // Only outside touches are handled; returning false leaves normal event handling
		        // in place.
		        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
		            popup.dismiss();
		            // Set before the callback so that HelpManager, when it persists the flag,
		            // reads it as true.
		            dismissed = true;
		            if(callback != null)
		            	callback.onBubbleDismissed(HelpBubble.this);
		            popup.dismiss();
		        }
		        return false;
		    }
		});
		
		// The anchor supplies the window; x and y are offsets read against the gravity chosen in
		// the constructor.
		popup.showAtLocation(anchorView, gravity, position.x, position.y);
	}
	
	/**
	 * Lets HelpManager restore a stored state so showNextBubble skips bubbles already seen.
	 */
	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}
	

	/**
	 * Whether the bubble has been dismissed
	 * @return
	 */
	public boolean isDismissed() {
		return dismissed;
	}
	
	
	
	
}
