package net.midalor.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;

import net.midalor.common.AppResources;

/**
 * <p>
 * Static methods used to show messages and dialogs.
 * </p>
 */
public class DialogUtils
{
	/**
	 * <p>
	 * Diálogo cuadra de texto
	 * 
	 * @param int idTitulo ID del strings.xml para el título del mensaje.
	 * @param int idMensaje ID del strings.xml para el mensaje.
	 * @param Context ctx
	 * </p>
	 */
	public static void showAlert(Context ctx, int idTitulo, int idMensaje)
	{
		// Both ids must exist. Show an alert with only an Aceptar button.
		showAlertDialog(ctx, ctx.getString(idTitulo), ctx.getString(idMensaje), null);
	}

	/**
	 * Muestra un diálogo.
	 * */
	public static void showAlertDialog(Context parent, String title, String message, final DialogInterface.OnClickListener listener){	 
	
		    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		    // title must not be null. Pass "" to omit the title.
		    if (!title.equals(""))
		    	builder.setTitle(title);
		    builder.setMessage(message);
		    
		    // Without a listener the button still shows and only cancels the dialog.
		    if (listener != null)
			    builder.setPositiveButton(parent.getString(AppResources.StringRes.txt_Aceptar), listener);
		    else
		    {
			    builder.setPositiveButton(parent.getString(AppResources.StringRes.txt_Aceptar),new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.cancel();
		            }
		    	});	
		    }
		    AlertDialog alert = builder.create();
	
		    alert.show();			
	}

	/**
	 * <p>
	 * Diálogo que abre la ficha de la aplicación en el market.
	 * </p>
	 */
	public static AlertDialog showMarketDialog(final Context context, final String packageName, String message, String btnPositivo, String btNegativo)
	{
		// Cuadro de dialogo
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	// Not cancelable, so the back key does nothing and only the two buttons close it. The
	 	// dialog is returned unshown, and the caller must call show().
	 	builder.setMessage(message)
		   .setCancelable(false)
		   .setPositiveButton(btnPositivo, 
				   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                final Intent intent = new Intent(Intent.ACTION_VIEW);
		                // Needs an app on the device that handles market: links, otherwise
		                // startActivity throws.
		                intent.setData(Uri.parse("market://details?id=" + packageName));
		                context.startActivity(intent);
		           }
		       }) 
		       .setNegativeButton(btNegativo, 
		    		   new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
		    		   }
	    	});
	 	
	 	return builder.create();
    }
    
	public static enum Anchor {top_left,top_right,bottom_left,bottom_right};
    /**
     * Gets the point of a desired position range
     * @param anchor
     * @return the point in the window
     */
	public static Point getAnchorPoint(View anchor,Anchor point)
	{
		// Coordinates are relative to the window, not the screen. Before layout, size and location
		// are 0. Example: a 50x30 view at (100,200) gives bottom_right (150,230).
		final int[] loc = new int[2];
		
		anchor.getLocationInWindow(loc);
	    
	    switch(point){
	    case top_right:{
	    	return new Point (loc[0]+anchor.getWidth(),loc[1]);}
	    case bottom_left:{
	    	return new Point( loc[0],loc[1]+anchor.getHeight());	}
	    case bottom_right:{
	    	return new Point( loc[0]+anchor.getWidth(),loc[1]+anchor.getHeight());
	    }
	    case top_left:{
	    	return new Point (loc[0], loc[1]);
	    }
	    // Same as top_left.
	    default:{
	    	return new Point (loc[0], loc[1]);
	    }
	    }
	}
}
