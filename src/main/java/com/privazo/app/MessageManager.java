/*
 * Shows short toasts and two-button confirmation dialogs for the app. One shared instance is built
 * with the first Context it is given, and toasts use that stored Context, while each dialog uses
 * the Activity passed to its call. Resource-id overloads turn their ids into text and hand off to
 * the string overloads, so both kinds of call behave alike.
 */
package com.privazo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MessageManager {
	/**
	 * Set on the first getInstance call and never replaced, so every later caller shares it.
	 */
	private static MessageManager _instance;
	private Context _context;
	
	/**
	 * The context argument only matters on the first call; for example, if MainActivity calls
	 * first, later toasts use that activity as their context.
	 */
	public static MessageManager getInstance(Context context)
	{
		if (_instance == null)
			_instance = new MessageManager(context);			
		return _instance;
	}
 
	private MessageManager(Context context)
	{
		this._context = context;
	}
	
	public void showToast(int stringResourceID)
	{
		Toast.makeText(_context, stringResourceID, Toast.LENGTH_SHORT).show();
	}
	
	public void showToast(String text)
	{
		Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Show Toast message containing text read from string resource identified by stringResourceID
	 * with the specified fontSize
	 * @param stringResourceID - string resource id
	 * @param fontSize - text size
	 */
	public void showToast(int stringResourceID, int fontSize)
	{
	   Toast toast = Toast.makeText(_context, stringResourceID, Toast.LENGTH_SHORT);
	   // Assumes the toast's default view is a LinearLayout whose first child is the message
	   // TextView, then resizes that text. TextView.setTextSize takes scaled pixels, so 20 means
	   // 20sp.
	   LinearLayout Ll = (LinearLayout) toast.getView();
	   TextView Tv = (TextView) Ll.getChildAt(0);
	   Tv.setTextSize(fontSize);
	   toast.show();
	}
	
	/**
	 * Show Toast message containing the given text
	 * with the specified fontSize
	 * @param text - text to show
	 * @param fontSize - text size
	 */
	public void showToast(String text, int fontSize)
	{
	   // Same resizing as the resource-id variant, applied to literal text.
	   Toast toast = Toast.makeText(_context, text, Toast.LENGTH_SHORT);
	   LinearLayout Ll = (LinearLayout) toast.getView();
	   TextView Tv = (TextView) Ll.getChildAt(0);
	   Tv.setTextSize(fontSize);
	   toast.show();
	}
	
	public void show_YES_NO_Dialog(Activity context, String Message, String YES, String NO,
			DialogInterface.OnClickListener YES_Listener, DialogInterface.OnClickListener NO_Listener)
	{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setMessage(Message);
			// Not cancelable, so only one of the two buttons closes the dialog.
			builder.setCancelable(false);
			builder.setPositiveButton(YES, YES_Listener);
			builder.setNegativeButton(NO, NO_Listener);
			
			AlertDialog dialog = builder.create();

			// Show dialog without title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Show the dialog before else message center gravity change not work
			dialog.show();
			// Change message center gravity
	        try {
	        	((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	              }
	        catch (Exception e)
	        { }
	}

	public void show_YES_NO_Dialog(Activity context, int Message_resID, int textYES_resID, int textNO_resID,
			DialogInterface.OnClickListener YES_Listener, DialogInterface.OnClickListener NO_Listener)
	{
		// Resolves the three resource ids to text with the given activity and delegates to the
		// untitled string variant.
		show_YES_NO_Dialog(context, context.getText(Message_resID).toString(),
				context.getText(textYES_resID).toString(), context.getText(textNO_resID).toString(),
				YES_Listener, NO_Listener);
	}	
	public void show_YES_NO_Dialog(Activity context, String Title, String Message, String YES, String NO,
			DialogInterface.OnClickListener YES_Listener, DialogInterface.OnClickListener NO_Listener)
	{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(Title);
			builder.setMessage(Message);
			builder.setCancelable(false);
			builder.setPositiveButton(YES, YES_Listener);
			builder.setNegativeButton(NO, NO_Listener);
			
			AlertDialog dialog = builder.create();
			// Unlike the untitled variant, this keeps the title and leaves the message in its
			// default alignment.
			dialog.show();
	}
	public void show_YES_NO_Dialog(Activity context, int Title_resId, int Message_resID, int textYES_resID, int textNO_resID,
			DialogInterface.OnClickListener YES_Listener, DialogInterface.OnClickListener NO_Listener)
	{
		// Resolves all four resource ids and delegates to the titled string variant.
		show_YES_NO_Dialog(context, context.getText(Title_resId).toString(), context.getText(Message_resID).toString(),
				context.getText(textYES_resID).toString(), context.getText(textNO_resID).toString(),
				YES_Listener, NO_Listener);
	}	
	
}
