/*
 * A spinner-like control: its inflated view shows either a title or the chosen item's text, and a
 * click opens a near-full-screen dialog listing the items. Initialize must run first to store the
 * items, the activity and a caller object, and to wire the click handler; until then clicks do
 * nothing. Tapping a row calls SetSelectedPosition, which closes the dialog, updates
 * SelectedPosition, SelectedItem and the shown text, and reports the change by reflection to a
 * public ExtendedSpinner_SelectionChanged(ExtendedSpinner) method on the caller. Most steps
 * swallow exceptions, so failures pass silently.
 */
package gr.cyravio.plus4u.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ExtendedSpinnerContent;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ExtendedSpinner extends LinearLayout
{
	
	public nvkTextView viewText;
	/**
	 * -1 means nothing is chosen; the dialog then skips scrolling and marks no row as checked.
	 */
	public int SelectedPosition = -1;
	public ExtendedSpinnerContent SelectedItem;
	
	private View viewBase;
	private String Title;
	private ArrayList<ExtendedSpinnerContent> Contents;
	private Activity activity;
	private Object caller;
	private boolean FirstItemIsTheTitle;
	
	private Dialog listDialog;
	
	public ExtendedSpinner(Context context)
	{
		super(context);
		// With a root given, View.inflate adds the layout's views to this control and returns the
		// control itself, so viewBase is this spinner and its click listener covers the whole
		// control.
		viewBase = View.inflate(context, R.layout.extended_spinner_view, this);
	}
	
	public ExtendedSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		viewBase = View.inflate(context, R.layout.extended_spinner_view, this);
	}

	public ExtendedSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		viewBase = View.inflate(context, R.layout.extended_spinner_view, this);
	}
	
	public void Initialize(Activity _activity, Object _caller, String _title, int arrayId, boolean firstItemIsTheTitle)
	{
		try
		{
			// Each string becomes an item holding only its text; a missing array id throws and the
			// catch leaves the control uninitialized.
			String[] list = _activity.getResources().getStringArray(arrayId);
			ArrayList<ExtendedSpinnerContent> contents = new ArrayList<ExtendedSpinnerContent>();
			for(int i = 0; i < list.length; i++)
			{
				ExtendedSpinnerContent esc = new ExtendedSpinnerContent();
				esc.Text = list[i];
				contents.add(esc);
			}
			Initialize(_activity, _caller, _title, contents, firstItemIsTheTitle);
		}
		catch(Exception ex) { }
	}
	
	public void Initialize(Activity _activity, Object _caller, String _title, ArrayList<ExtendedSpinnerContent> _contents, boolean firstItemIsTheTitle)
	{
		// Populate data
		Contents = _contents;
		Title = _title;
		activity = _activity;
		caller = _caller;
		FirstItemIsTheTitle = firstItemIsTheTitle;
		try
		{
			// An empty list makes get(0) throw here, so the catch skips wiring the click handler
			// and setting the text.
			if(firstItemIsTheTitle)
				Title = _contents.get(0).Text;
			
			// Click the base layout to display the list
			viewBase.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ClickDone(view);
				}
			});
			
			viewText = (nvkTextView) viewBase.findViewById(R.id.extended_spinner_view_text);
			// Set the text to display the title
			viewText.SetHtmlText(SelectedItem != null ? SelectedItem.Text : Title);
		}
		catch(Exception ex) { }
	}
	
	public void setText(int resId)
	{
		try
		{
			viewText.setText(resId);
		}
		catch(Exception ex) { }
	}
	
	public void setText(String value)
	{
		try
		{
			viewText.SetHtmlText(value);
		}
		catch(Exception ex) { }
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Once detached, clicks return early until Initialize supplies the list again.
		Contents = null;
	}
	
	private void ClickDone(View v)
	{
		try
		{
			if(Contents == null)
				return;
			
			if(Contents.size() == 0)
				return;
			
			// Open a dialog with the list of items
			listDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(listDialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			// The dialog takes 90% of each screen dimension, e.g. 1080 x 1920 pixels gives 972 x
			// 1728.
			lp.width = (int)(metrics.widthPixels * 0.9);
			lp.height = (int)(metrics.heightPixels * 0.9);
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			
			listDialog.getWindow().setAttributes(lp);
			
			listDialog.setContentView(R.layout.extended_spinner_dialog);
			
			nvkTextView viewTitle = (nvkTextView) listDialog.findViewById(R.id.extended_spinner_dialog_title);
			viewTitle.SetHtmlText("");
			if(Title != null && !Title.equals(""))
				viewTitle.SetHtmlText(Title);
			
			final ListView viewList = (ListView)listDialog.findViewById(R.id.extended_spinner_dialog_list);
			viewList.setAdapter(new DialogListAdapter(activity, R.layout.extended_spinner_list_item, Contents));
			
			listDialog.show();

			// The scroll is deferred by 500 ms so it runs after the freshly shown list has been
			// laid out.
			if (SelectedPosition >= 0) {
				viewList.postDelayed(new Runnable() {
					public void run() {
						try {
							viewList.smoothScrollToPosition(SelectedPosition);
						}
						catch (Exception ex) {
						}
					}
				}, 500);
			}
		}
		catch(Exception ex) { }
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		try
		{
			nvkTextView viewText = (nvkTextView) viewBase.findViewById(R.id.extended_spinner_view_text);
			// Only the text color reflects the state: black when enabled, grey when disabled.
			viewText.setTextColor(enabled ? Color.BLACK : Color.GRAY);
		}
		catch(Exception ex) { }
	}
	
	// Adapter for filling the List control with items

	private class DialogListAdapter extends ArrayAdapter<ExtendedSpinnerContent>
	{
		private LayoutInflater inflater;
		private ArrayList<ExtendedSpinnerContent> adapterContents;

		public DialogListAdapter(Context context, int textViewResourceId, ArrayList<ExtendedSpinnerContent> _contents)
		{
			super(context, textViewResourceId, _contents);
			adapterContents = _contents;
			inflater = activity.getLayoutInflater();
		}

		public View getView(final int position, final View convertView, ViewGroup parent)
		{
			View rowView = null;
			// Every row is inflated afresh, ignoring convertView; the chosen-row test comes before
			// the title test, so a chosen position 0 still shows as checked.
			if (position == SelectedPosition)
			{
				rowView = inflater.inflate(R.layout.extended_spinner_dialog_row_checked, parent, false);
			}
			else
			{
				if (FirstItemIsTheTitle && position == 0)
				{
					// The title row gets a placeholder layout and returns before text and click
					// handling, so it cannot be picked by tapping.
					rowView = inflater.inflate(R.layout.extended_spinner_null_item, null);
					return rowView;
				}
				rowView = inflater.inflate(R.layout.extended_spinner_dialog_row, parent, false);
			}
			
			try
			{
				nvkTextView viewText = (nvkTextView)rowView.findViewById(R.id.extended_spinner_list_item_text);
				viewText.SetHtmlText(adapterContents.get(position).Text);
			}
			catch(Exception ex) { }
			
			try
			{
				View viewSeperator = (View)rowView.findViewById(R.id.extended_spinner_list_item_seperator);
				// Hides the separator on the row just above the chosen one, e.g. choosing row 3
				// hides row 2's separator.
				viewSeperator.setVisibility(position == SelectedPosition - 1 ? View.GONE : View.VISIBLE);
			}
			catch(Exception ex) { }
			
			rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SetSelectedPosition(position);
				}
			});
			
			try
			{
				// Match the row text size to the spinner's text size
				nvkTextView viewText = (nvkTextView) rowView.findViewById(R.id.extended_spinner_list_item_text);
				viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ExtendedSpinner.this.viewText.getTextSize());
			}
			catch(Exception ex) { }

			return rowView;
		}
	}
	
	public void SetSelectedPosition(final int position)
	{
		try
		{
			// Dismissing first closes the dialog even if the notification below fails; before any
			// click listDialog is null and the throw is swallowed.
			listDialog.dismiss();
		}
		catch(Exception ex) { }
		
		// Tell the Activity or Fragment object that called this control, that the selection has been changed
		try
		{
			SelectedPosition = position;
			// Out of range (e.g. -1) with a title row, it re-enters with 0, which selects and
			// reports that row; otherwise it clears the selection, shows Title and reports
			// nothing.
			if(position < 0 || position >= Contents.size())
			{
				if(FirstItemIsTheTitle)
				{
					SetSelectedPosition(0);
					return;
				}
				SelectedItem = null;
				viewText.SetHtmlText(Title);
			}
			else
			{
				SelectedItem = Contents.get(SelectedPosition);
				viewText.SetHtmlText(SelectedItem.Text);
				
				// getMethod finds only public methods; if the caller has none with this exact name
				// and parameter, the exception is swallowed and no one is told.
				Method method = caller.getClass().getMethod("ExtendedSpinner_SelectionChanged", new Class[] { ExtendedSpinner.class });
				method.invoke(caller, new Object[] { this });
			}
		}
		catch(Exception ex) { }
	}
	
}
