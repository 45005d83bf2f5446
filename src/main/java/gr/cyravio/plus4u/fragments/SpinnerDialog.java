package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SpinnerDialog extends DialogFragment
{

    /* region VARIABLES */

    //object notified through reflection when the dialog is dismissed
	public static Object caller;
	
	private RelativeLayout rlList;
	private ListView lvList;
	private nvkTextView tvTitle;
	private AlertDialog dlgSpinner;
	private Context context;

	//measurements
	public int ItemHeight = Metrics.DIPS_60;
    private int ListHeight = 0;
    private int DummyItemHeight = 0;
    private int SelectedItemDisplayed = 0;
    private int DialogIsReady = 0;

    private Activity currentActivity;

    /* endregion */


    /* region STATIC VARIABLES */

    public static boolean isDialogAlreadyOpened = false;
	public static String title;
	public static Boolean ShowTitle = true;
	/**
	 * The default of 5 is restored in onPause once the dialog is gone.
	 */
	public static int MaxDisplayedItems = 5;
	public static ArrayList<SpinnerListItem> SpinnerListItems = null;
	public static String SelectedKey = "";
	public static Boolean isMultiselect = false;
	public static Boolean ShowSelector = false;

	//the caller may declare SpinnerDismissed(), invoked when the multiselect dialog is confirmed

    public static nvkTextView SampleListItem;

    //text size
    public static float textSizeTitle = 0;
    public static float textSizeDescritpion = 0;
    public static float textSizePrice = 0;

	//default TextSizes, only to be used internally
    private static float DEFAULT_TEXT_SIZE_TITLE = 0;
    private static float DEFAULT_TEXT_SIZE_DESCRIPTION = 0;
    private static float DEFAULT_TEXT_SIZE_PRICE = 0;

	//saved states
    private static int Spinner_savedCenteredItem = 1;
    private static Boolean FirstTimeAppearance = true;

	//data class for each item
	public class SpinnerListItem
	{
		public String Key = "";
		public String Value = "";
		public String Title = "";
		public String Description = "";
		public String ImageUrl = "";
		public String Price = "";
		public boolean isChecked = false;
	}

    /* endregion */


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		//create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		//get reference of current activity
		currentActivity = getActivity();
		//set the custom spinner view
		builder.setView(inflater.inflate(R.layout.extended_spinner, null));

		//add OK button
	    if(isMultiselect)
	    {
			// The empty listener only makes the button appear. onStart replaces its click listener
			// on the button view, which bypasses the automatic dismiss of AlertDialog, so closing
			// goes through DismissThisDialog.
			builder.setPositiveButton(getString(R.string.spinner_dialog_ok), new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int id)
				{
					//do nothing
					//OK will be overridden later
				}
			});
	    }

		//change default textSizes according to device
        DEFAULT_TEXT_SIZE_TITLE = (int) (Metrics.TEXT_SIZE_MEDIUM * (Metrics.isTablet ? 1.4 : 1));
        DEFAULT_TEXT_SIZE_DESCRIPTION = (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1));
        DEFAULT_TEXT_SIZE_PRICE = (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.4 : 1));
		
		//create dialog
	    return builder.create();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    //lets other parts of the app know the dialog is already opened
		isDialogAlreadyOpened = true;

		//inflate layout
		View v = inflater.inflate(R.layout.extended_spinner, container, false);

		context = currentActivity.getApplicationContext();
		
        rlList = (RelativeLayout) v.findViewById(R.id.spinner_list_layout);
        if(rlList != null)
        {
            lvList = (ListView) rlList.findViewById(R.id.spinner_list);
        }

        //no items on first appearance: dismiss with no results
        if((lvList != null) && FirstTimeAppearance)
        {
            if((SpinnerListItems != null) && (SpinnerListItems.size() > 0))
            {

            }
            else
            {
                // Posting delays the dismissal until the dialog has been set up. The caller then
                // receives position -1 with key "#no_results#" through SpinnerItemSelected.
                new Handler().post(new Runnable()
                {
                    public void run()
                    {
                        //dismiss the dialog (no results)
                        SpinnerDialog.this.DismissThisDialog(-1, "#no_results#", "");
                    }
                });
            }
        }
		
		return null;
	}
	
	
	@Override
    public void onStart()
	{
    	super.onStart();

        dlgSpinner = (AlertDialog) getDialog();
        if (dlgSpinner == null) return;

        //--- set max height to the dialog for portrait mode...
        if(Metrics.isPortrait)
        {
            //get parent
            rlList = (RelativeLayout) dlgSpinner.findViewById(R.id.spinner_list_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlList.getLayoutParams();
            //set 60% height
            params.height = (int) (Metrics.screenHeight * 0.6);
            rlList.setLayoutParams(params);
            rlList.requestLayout();
        }

        //add this in case spinner is multiselect
        if(isMultiselect)
        {
            //have a custom OK button (that will close the dialog like a normal spinner)
            Button buttonOK = dlgSpinner.getButton(Dialog.BUTTON_POSITIVE);
            Views.setBackground(buttonOK, getResources().getDrawable(R.drawable.button));
            // Closing through DismissThisDialog with position 0 filters the list down to the
            // checked items and notifies the caller.
            buttonOK.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    DismissThisDialog(0, "", "");
                }
            });
        }

        //find list view and set correct list adapter (if we have values!)
        lvList = (ListView) dlgSpinner.findViewById(R.id.spinner_list);
        if(SpinnerListItems != null)
        {
            //find and remove dummy row
            for(int i = SpinnerListItems.size() - 1; i >= 0; i--)
            {
                if(SpinnerListItems.get(i).Key.equals("#spinner_dummy_row#"))
                    SpinnerListItems.remove(i);
            }

            //--- create a new Spinner custom adapter (for images and selection)
            //add a DUMMY row at the start and at the end
            SpinnerListItem dummyItem = new SpinnerListItem();
            dummyItem.Key = "#spinner_dummy_row#";
            SpinnerListItems.add(0, dummyItem);
            SpinnerListItems.add(SpinnerListItems.size(), dummyItem);
            //create custom array list adapter
            ListItemAdapter adapter = new ListItemAdapter(currentActivity, R.layout.extended_spinner_list_item, SpinnerListItems);
            lvList.setAdapter(adapter);
        }

	    final Handler handlerGetMetrics = new Handler();
	    handlerGetMetrics.postDelayed(new Runnable()
	    {
	    	@Override
	    	public void run()
	    	{
	    		int width = 0;
	    		
	    		//get width of layout
		    	try
		        {
		    		// The layout width stays 0 until the dialog has been laid out. This polls
		    		// every 10 ms until the width is non-zero, and only then calls ManageViews,
		    		// which needs measured heights. Any exception during the lookup also counts as
		    		// width 0 and triggers a retry.
		    		handlerGetMetrics.removeCallbacks(this);
		    		LinearLayout parentLayout = (LinearLayout) dlgSpinner.findViewById(R.id.spinner_layout);
		    		width = parentLayout.getWidth();
		        }
		        catch(Exception ex)
		        {
		        }

	    		if(width == 0)
				{
	    			handlerGetMetrics.postDelayed(this, 10);
	    			return;
				}
	    		
	    		//layout is drawn, now call next action
	    		SpinnerDialog.this.ManageViews();
	    	}
	    }, 10);
	}
	
	
	@Override
	public void onPause()
	{		
		super.onPause();

        //reset static state when the dialog is gone
		if((getDialog() == null) || !getDialog().isShowing())
		{
			FirstTimeAppearance = true;
			MaxDisplayedItems = 5;
            //--- clear list items array
            SpinnerListItems = null;
            ItemHeight = Metrics.DIPS_60;
			SelectedKey = "";

            //reset vars
            Spinner_savedCenteredItem = 1;
			ShowSelector = false;
            SelectedItemDisplayed = 0;
            DialogIsReady = 0;
		}
		
		try
        {
            System.gc();
        }
        catch(Exception ex){}
		//and set this static flag to false
		isDialogAlreadyOpened = false;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
        {
            System.gc();
        }
        catch(Exception ex){}
	}
	
	
	//after view has been created, onCreate has finished and all DIP are known
	private void ManageViews()
	{
	    try
	    {
            LinearLayout layoutTitleNSelector = (LinearLayout) dlgSpinner.findViewById(R.id.spinner_layout);

			//set correct title
			tvTitle = (nvkTextView) dlgSpinner.findViewById(R.id.spinner_title);
			if(tvTitle != null)
			{
				if(title != null)
                    tvTitle.SetHtmlText(title);

                //--- hide title if option is not set
                tvTitle.setVisibility((ShowTitle ? View.VISIBLE : View.GONE));
			}

			//hide selector image if not needed
			View selector = dlgSpinner.findViewById(R.id.spinner_selector);

            //--- fix the layout of the selector according to item size
            RelativeLayout.LayoutParams selectorParams = (RelativeLayout.LayoutParams) selector.getLayoutParams();
            selectorParams.height = ItemHeight;
            selector.setLayoutParams(selectorParams);
            selector.setVisibility((ShowSelector ? View.VISIBLE : View.GONE));
			
			//if max displayed items are more that the items in array
			if(MaxDisplayedItems > SpinnerListItems.size())
				MaxDisplayedItems = SpinnerListItems.size();

            //--- set focus on selected item (if it exists, else focus on first item)
            lvList = (ListView) dlgSpinner.findViewById(R.id.spinner_list);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) lvList.getLayoutParams();

            int topMargin = listParams.topMargin;
            int bottomMargin = listParams.bottomMargin;
            ListHeight = lvList.getMeasuredHeight();
            //get the height of dummy items
            DummyItemHeight = ((ListHeight - ItemHeight) / 2);
            if(DummyItemHeight < 0)
                DummyItemHeight = 0;

            rlList = (RelativeLayout) dlgSpinner.findViewById(R.id.spinner_list_layout);
            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					//notify calling activity
					if(v != null)
                    {
                        //do this only if dialog is not multiselect
                        if(!isMultiselect)
                        {
                            nvkTextView selectedText = (nvkTextView) v.findViewById(R.id.spinner_list_item_title);
                            String key = v.getTag().toString();
                            String value = selectedText.getText().toString();

                            //--- pass selected key and value (position without the top dummy row)
                            SpinnerDialog.this.SpinnerItemClicked(position - 1, key, value);
                        }
                    }
				}
			});

            //scroll the items to be centered
            lvList.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                private Boolean UserScroll = false;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    //if user is scrolling currently
                    switch(scrollState)
                    {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // The snap runs only after a touch scroll. An idle state caused by
                            // setSelectionFromTop or a fling alone is ignored, so programmatic
                            // positioning does not trigger another snap.
                            if(!UserScroll)
                                return;
                            int centeredItem = FindCenteredItem();
                            UserScroll = false;

                            //and set this one
                            lvList.setSelectionFromTop(lvList.getFirstVisiblePosition() + centeredItem, (ListHeight - ItemHeight) / 2);
                            //update saved state
                            Spinner_savedCenteredItem = lvList.getFirstVisiblePosition() + centeredItem;
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            UserScroll = true;
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    //in this listener, no update needed...
                }
            });

            //set center selected item
            lvList.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The stored key is used only on the first appearance. Later appearances
                    // restore Spinner_savedCenteredItem, which the scroll listener keeps updated.
                    if(FirstTimeAppearance)
                    {
                        if(SelectedKey.length() > 0)
                        {
                            //if a valid key has been selected, search list for it
                            for(int i = 0; i < SpinnerListItems.size(); i++)
                            {
                                if(SpinnerListItems.get(i).Key.equals(SelectedKey))
                                {
                                    //first real item sits right below the top dummy row
                                    if(i == 1)
                                    {
                                        lvList.setSelectionFromTop(i, DummyItemHeight);
                                    }
                                    else
                                    {
                                        lvList.setSelectionFromTop(i, (ListHeight - ItemHeight) / 2);
                                    }
                                    break;
                                }
                            }
                        }
                        else
                        {
                            //no key selected, center the first real row
                            lvList.setSelectionFromTop(1, (ListHeight - ItemHeight) / 2);
                        }
                    }
                    else
                    {
                        lvList.setSelectionFromTop(Spinner_savedCenteredItem, (ListHeight - ItemHeight) / 2);
                    }

                    // Cleared so that the empty-list dismissal in onCreateView and the key lookup
                    // here do not run again for this dialog's lifetime.
                    FirstTimeAppearance = false;

                    //update saved state
                    lvList.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Spinner_savedCenteredItem = lvList.getFirstVisiblePosition() + FindCenteredItem();
                        }
                    });
                }
            });
	    }
	    catch(Exception ex)
		{
	    	ErrorHandler.PrintError(ex);
		}
	}


    //find index of centered item
    private int FindCenteredItem()
    {
        //first visible child whose bottom reaches the middle of the list
        for(int i = 0; i <= lvList.getLastVisiblePosition(); i++)
        {
            // i is a child index counted from the first visible row, not an adapter position.
            // Callers add getFirstVisiblePosition() to convert it. If no child reaches the middle,
            // the result is 0.
            if(lvList.getChildAt(i).getTop() + lvList.getChildAt(i).getHeight() >= ListHeight / 2)
            {
                return i;
            }
        }

        return 0;
    }
	
	
	//when an item in Spinner has been clicked
	public void SpinnerItemClicked(int position, String key, String value)
	{

        if (key == null) return;

        //--- do not do anything for dummy rows
        if(key.contains("#spinner_dummy_row#") == true) return;

        //dismiss dialog, before anything else
        DismissThisDialog(position, key, value);
	}
	
	
	//dismiss the spinner dialog
	private void DismissThisDialog(int position, String key, String value)
	{
        // The dialog is dismissed before the caller is notified, so the caller's handler runs with
        // the dialog already closing.
        dismiss();

        if(isMultiselect == true)
        {
            //keep only the checked items
            for(int i = 0; (SpinnerListItems != null) && (i < SpinnerListItems.size()); i++)
            {
                if(SpinnerListItems.get(i).isChecked == true)
                    continue;

                //else
                SpinnerListItems.remove(i);
                i--;
            }

            //and call caller to let him know that dialog is ok dismissed
            try
            {
                // getDeclaredMethod finds only methods declared on the caller's own class, not
                // inherited ones. A null caller or a missing method throws, and that exception is
                // swallowed, so the dialog just closes without notifying anyone.
                Method dlgDismissed = caller.getClass().getDeclaredMethod("SpinnerDismissed");
                dlgDismissed.invoke(caller);
            }
            catch(Exception ex)
            {
            }
        }
        else
        {
            //single selection
            //notify caller activity
            try
            {
                // The caller must declare SpinnerItemSelected(int, String, String) with exactly
                // these parameter types, or the lookup fails silently.
                Method dlgDismissed = caller.getClass().getDeclaredMethod("SpinnerItemSelected", int.class, String.class, String.class);
                dlgDismissed.invoke(caller, position, key, value);
            }
            catch(Exception ex)
            {
            }
        }
	}
	
	
	//this is called to create a custom list item by the caller
	public SpinnerListItem CreateNewtem()
	{
		return new SpinnerListItem();
	}


    /********************************************************************************
     *                                                                              *
     *                  SPINNER DIALOG LIST ADAPTER CLASS                           *
     *                                                                              *
     ********************************************************************************/

    private class ListItemAdapter extends ArrayAdapter<SpinnerListItem>
    {
        private ArrayList<SpinnerListItem> listItems = null;
        private LayoutInflater layoutInflater;

        //constructor
        public ListItemAdapter(Context context, int textViewResourceId, ArrayList<SpinnerListItem> listItems)
        {
            super(context, textViewResourceId, listItems);
            this.listItems = listItems;

            layoutInflater = (LayoutInflater) ApplicationClass.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if(convertView == null)
            holder = new ViewHolder();
            else
            holder = (ViewHolder) convertView.getTag(R.id.spinner_list_item_title);

            //check if recycle view is null...
            if(convertView == null)
            {
                //inflate layout depending on multiselect
                convertView = layoutInflater.inflate((isMultiselect ? R.layout.extended_spinner_list_item_check
                                                                    : R.layout.extended_spinner_list_item), parent, false);

                holder.viewImage = (ImageView) convertView.findViewById(R.id.spinner_list_item_icon);
                holder.viewTitle = (nvkTextView) convertView.findViewById(R.id.spinner_list_item_title);
                holder.viewDescription = (nvkTextView) convertView.findViewById(R.id.spinner_list_item_description);
                holder.viewPrice = (nvkTextView) convertView.findViewById(R.id.spinner_list_item_price);
                holder.viewCheck = (CheckBox) convertView.findViewById(R.id.spinner_list_item_check);

                convertView.setTag(R.id.spinner_list_item_title, holder);
            }

            // The first and last positions are the padding dummies. Their height is recomputed
            // from the current list height, so it stays in sync with the measured list.
            if((position == 0) || (position == (listItems.size() - 1)))
            {
                //handle first and last as dummy
                ListHeight = lvList.getMeasuredHeight();
                DummyItemHeight = ((ListHeight - ItemHeight) / 2);
                // The dummies hide the check box, which keeps them from being toggled in
                // multiselect mode.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DummyItemHeight));

                //--- hide check box if visible
                if(isMultiselect == true)
                convertView.findViewById(R.id.spinner_list_item_check).setVisibility(View.GONE);
            }
            else
            {
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ItemHeight));

                //--- show check box
                if(isMultiselect == true)
                convertView.findViewById(R.id.spinner_list_item_check).setVisibility(View.VISIBLE);
            }

            //...then put in TextViews the tag field of specified DataItem. In case of reuse of this view, text fields will be immediately overriden
            final SpinnerListItem item = listItems.get(position);
            //and set correct tag of item
            convertView.setTag(item.Key);

            holder.viewTitle.SetHtmlText(item.Title);
            holder.viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpinnerDialog.textSizeTitle > 0 ? SpinnerDialog.textSizeTitle : DEFAULT_TEXT_SIZE_TITLE);

            //check there is description
            if(item.Description.length() > 0)
            {
                holder.viewDescription.SetHtmlText(item.Description);
                holder.viewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpinnerDialog.textSizeDescritpion > 0 ? SpinnerDialog.textSizeDescritpion : DEFAULT_TEXT_SIZE_DESCRIPTION);
                holder.viewDescription.setVisibility(View.VISIBLE);
            }
            else holder.viewDescription.setVisibility(View.GONE);

            //check there is price
            if(item.Price.length() > 0)
            {
                holder.viewPrice.SetHtmlText(item.Price);
                holder.viewPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpinnerDialog.textSizePrice > 0 ? SpinnerDialog.textSizePrice : DEFAULT_TEXT_SIZE_PRICE);
                holder.viewPrice.setVisibility(View.VISIBLE);
            }
            else holder.viewPrice.setVisibility(View.GONE);

            //remove from set before continuing
            holder.viewImage.setTag(null);

            //check if we need to download the image
            if(item.ImageUrl.length() > 0)
            {
                try
                {
                    //try to download
                    ImageDownloader idl = new ImageDownloader();
                    idl.DownloadImage(holder.viewImage, item.ImageUrl, false);
                }
                catch(Exception ex)
                {
                    //do nothing, just catch exception
                }

                holder.viewImage.setVisibility(View.VISIBLE);
            }
            else holder.viewImage.setVisibility(View.GONE);

            //if there is multiselect we must handle the checks
            if(isMultiselect == true)
            {
                holder.viewCheck.setChecked(item.isChecked);
                final ViewHolder holder1 = holder;
                holder.viewCheck.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        //toggle the check state
                        SpinnerListItems.get(position).isChecked = !SpinnerListItems.get(position).isChecked;
                        holder1.viewCheck.setChecked(SpinnerListItems.get(position).isChecked);
                    }
                });

                final ViewHolder holder2 = holder;
                // Tapping anywhere on the row toggles the item just as the check box does. In
                // multiselect mode this replaces the list's item click handling.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        if(item.Key.equals("#spinner_dummy_row#")) return;
                        SpinnerListItems.get(position).isChecked = !SpinnerListItems.get(position).isChecked;
                        holder2.viewCheck.setChecked(SpinnerListItems.get(position).isChecked);
                    }
                });
            }

            return convertView;
        }
    }

    private static class ViewHolder
    {
        public nvkTextView viewTitle;
        public nvkTextView viewDescription;
        public nvkTextView viewPrice;
        public CheckBox viewCheck;

        public ImageView viewImage;
    }
}
