package net.midalor.common.help;

/**
 * HelpManager implements this to store the dismissal and show the next bubble.
 */
public interface HelpCallback {

	/**
	 * Callback function called when dismissing the help bubble
	 * @param Bubble
	 */
	public void onBubbleDismissed(HelpBubble Bubble);
	
}
