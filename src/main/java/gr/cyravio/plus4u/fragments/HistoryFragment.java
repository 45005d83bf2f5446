/*
 * Keeps a capped, newest-first list of visited screens, stores it in the "history"
 * SharedPreferences, and shows it as a list that can be filtered to item screens or cleared.
 * AddHistoryItem and LoadHistoryData are static and work on the static historyList, so history is
 * kept even when this fragment is not shown. FillDisplayList copies historyList into
 * historyDisplayList, which HistoryAdapter renders after UpdateList. Each entry is saved as three
 * strings in slots 1 to HISTORY_ENTRIES, with its bundle stored as toString text and parsed back
 * on load.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.GAnalytics;
import gr.cyravio.plus4u.structures.BreadcrumbItem;

import java.util.ArrayList;

public class HistoryFragment extends subFragment {

	private Activity activity;
	private View viewBase;
	private HistoryAdapter historyAdapter;
	/**
	 * When true, only entries whose tag resolves to the ITEM fragment are shown; being static, the
	 * choice survives recreating the fragment.
	 */
	public static boolean showingItems = false;
	public final static int DEFAULT_HISTORY_ENTRIES = 30;
	public final static int MAX_HISTORY_ENTRIES = 50;
	public final static int MIN_HISTORY_ENTRIES = 5;
	/**
	 * Number of slots LoadHistoryData reads and AddHistoryItem writes, and the cap on historyList;
	 * it starts at DEFAULT_HISTORY_ENTRIES.
	 */
	public static int HISTORY_ENTRIES = DEFAULT_HISTORY_ENTRIES;

	/**
	 * historyList holds the full history, newest first; historyDisplayList is the filtered copy
	 * the adapter is bound to, refilled in place so the adapter keeps the same list object.
	 */
	private static ArrayList<BreadcrumbItem> historyList = new ArrayList<>();
	private static ArrayList<BreadcrumbItem> historyDisplayList  = new ArrayList<>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Set before super.onCreateView, so anything that call reads from this field already sees
		// false.
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, bundle);
		activity = getActivity();
		viewBase = inflater.inflate(R.layout.history_base, container, false);

		ManageViews();

		return viewBase;
	}

	@Override
	public void onResume() {
		super.onResume();

		FillDisplayList();


		try {
			// Created once per fragment instance and bound to historyDisplayList, which
			// FillDisplayList has just refilled.
			if (historyAdapter == null) historyAdapter = new HistoryAdapter(ApplicationClass.context, R.layout.history_list_item, historyDisplayList);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		try {
			// Looked up through the activity, so the layout must already be attached; an adapter
			// is set only if the list has none yet.
			ListView histories = activity.findViewById(R.id.history_list);
			if (histories.getAdapter() == null) histories.setAdapter(historyAdapter);
			FixButtonsAppearance();
			UpdateList();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		try {
			System.gc();
		} catch (Exception ex){}

	}

	private void ManageViews() {

		viewBase.findViewById(R.id.history_view_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Both filter buttons run the same sequence: set the filter, restyle the
					// buttons, rebuild the display list, then notify the adapter.
					showingItems = false;
					FixButtonsAppearance();
					FillDisplayList();
					UpdateList();
				}
				catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}

			}
		});

		viewBase.findViewById(R.id.history_view_items).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {

					showingItems = true;
					FixButtonsAppearance();
					FillDisplayList();
					UpdateList();
				}
				catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			}
		});

		FixButtonsAppearance();

		viewBase.findViewById(R.id.history_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Empties both lists and commits a cleared preferences file, so a later
					// LoadHistoryData finds only blank slots.
					historyDisplayList.clear();
					historyList.clear();
					ApplicationClass.context.getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().commit();
					UpdateList();
				}
				catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			}
		});

	}

	private void FillDisplayList() {
		historyDisplayList.clear();
		for (int i = 0; i < historyList.size(); i++) {
			// With showingItems false every entry is copied; with it true only entries whose tag
			// maps to ITEM are copied.
			if (showingItems == false || (showingItems == true && ExtendedFragmentManager.getFragmentByTag(historyList.get(i).tag) == ExtendedFragmentManager.FRAGMENT.ITEM)) {
				historyDisplayList.add(historyList.get(i));
			}
		}
	}

	private void FixButtonsAppearance() {
		try {
			// The button for the active filter gets the normal background and the other one the
			// disabled background.
			Views.setBackground(viewBase.findViewById(R.id.history_view_all), getResources().getDrawable(showingItems == true ? R.drawable.button_disabled : R.drawable.button));

			Views.setBackground(viewBase.findViewById(R.id.history_view_items), getResources().getDrawable(showingItems == true ? R.drawable.button : R.drawable.button_disabled));
		}
		catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	private void UpdateList() {
		// Needed after every change to historyDisplayList; historyAdapter is created in onResume.
		historyAdapter.notifyDataSetChanged();
	}

	public static void LoadHistoryData()
	{
		try {
			historyList.clear();

			SharedPreferences historySharedPreferences = ApplicationClass.context.getSharedPreferences("history", Context.MODE_PRIVATE);

			// One entry is added for every slot, including empty slots, which become entries with
			// blank tag and title and a null bundle; AddHistoryItem strips those before inserting.
			for (int h = 0; h < HISTORY_ENTRIES; h++) {

				String iTag = historySharedPreferences.getString("item_" + String.valueOf(h+1) + "_tag", "");
				String iTitle = historySharedPreferences.getString("item_" + String.valueOf(h+1) + "_title", "");
				String iBundle = historySharedPreferences.getString("item_" + String.valueOf(h+1) + "_bundle", "");
				Bundle b = null;

				if (iBundle.length() > 0) {
					// Undoes the Bundle.toString wrapper: "Bundle[{passedArgument=7,
					// filters=true}]" becomes "passedArgument=7, filters=true", which is then
					// split into pairs on ", ".
					iBundle = iBundle.replace("Bundle[{","").replace("}]","");
					String[] iParts = iBundle.split(", ");
					for (int p =0; p < iParts.length; p++) {
						String[] iPair = iParts[p].split("=");
						if (iPair.length >= 2) {
							// Text after the first "=" is rejoined, so "a=b=c" splits into "a",
							// "b", "c" and is rebuilt as key "a" with value "b=c".
							if (iPair.length > 2) {
								for (int i = 2; i < iPair.length; i++)
									iPair[1] += "=" + iPair[i];
							}
							if (b == null) b = new Bundle();
							// These three keys are restored as booleans; every other key comes
							// back as a String, whatever its type was when saved.
							if (iPair[0].equalsIgnoreCase("filters") || iPair[0].equalsIgnoreCase("hasFilters") || iPair[0].equalsIgnoreCase("passedShowFiltersOnLoad")) {
								b.putBoolean(iPair[0], Boolean.parseBoolean(iPair[1]));
							}
							else {
								b.putString(iPair[0], iPair[1]);
							}
						}
					}
				}

				historyList.add(new BreadcrumbItem(iTag, iTitle, b));
			}

		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	public static void AddHistoryItem(BreadcrumbItem bi) {
		try {

			String bl;
			// Bundles are compared by their toString text, with a null bundle treated as "".
			bl = bi.bundle == null ? "" : Strings.NullToEmpty(bi.bundle.toString());
			String tag = ExtendedFragmentManager.fixFragmentTag(bi.tag);

			if (tag.equals("checkout")) return;

			int historyListSize = historyList.size();

			for (int i = historyListSize-1; i >=0; i--) {

				// Removes the blank placeholders LoadHistoryData creates for empty slots;
				// iterating from the end keeps indexes valid while removing.
				if (historyList.get(i).tag.length() == 0 && historyList.get(i).title.length() == 0 && historyList.get(i).bundle == null) {
					historyList.remove(i);
				}
			}

			historyListSize = historyList.size();

			for (int i = historyListSize-1; i >=0; i--) {

				String hLItag = ExtendedFragmentManager.fixFragmentTag(historyList.get(i).tag);
				String hLIbl = historyList.get(i).bundle == null ? "" : Strings.NullToEmpty(historyList.get(i).bundle.toString());

				// For a non-dynamic tag, any older entry with the same tag is dropped; for a
				// dynamic tag, only one whose bundle text also matches, so different items on the
				// same screen type stay separate.
				if (!ExtendedFragmentManager.isDynamicFragmentByTag(hLItag)) {
					if (tag.equals(hLItag)) {
						historyList.remove(i);
					}
				}
				else {
					if (tag.equals(hLItag) && bl.equals(hLIbl) ) {
						historyList.remove(i);
					}
				}
			}

			// The new entry goes first; anything beyond HISTORY_ENTRIES is then dropped from the
			// end, so with 30 slots and 31 entries the oldest, at index 30, is removed.
			historyList.add(0, bi);

			while(historyList.size() > HISTORY_ENTRIES) {
				historyList.remove(HISTORY_ENTRIES);
			}

			SharedPreferences historySharedPreferences = ApplicationClass.context.getSharedPreferences("history", Context.MODE_PRIVATE);
			historySharedPreferences.edit().clear();

			// Every slot is rewritten, with empty strings past the end of the list so entries left
			// from a longer history are overwritten; each slot is committed on its own.
			for (int i = 0; i < HISTORY_ENTRIES; i++) {
				String itag = i < historyList.size() ? historyList.get(i).tag : "";
				String ititle = i < historyList.size() ? historyList.get(i).title : "";
				String ibundle = i < historyList.size() ? historyList.get(i).bundle == null ? "" : historyList.get(i).bundle.toString() : "";

				historySharedPreferences
						.edit()
						.putString("item_" + String.valueOf(i+1) + "_tag", itag)
						.putString("item_" + String.valueOf(i+1) + "_title", ititle)
						.putString("item_" + String.valueOf(i+1) + "_bundle", ibundle)
						.commit();
			}

			// Reports a screen view named by the entry's title, or by its tag when the title is
			// empty.
			GAnalytics.SendScreenView(null, Strings.NullToEmpty(Strings.NullToEmpty(bi.title).length() > 0 ? bi.title : bi.tag));
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

	private class HistoryAdapter extends ArrayAdapter<BreadcrumbItem> {

		/**
		 * Reads activity at construction, so the adapter can only be created after onCreateView
		 * has set it.
		 */
		private LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public HistoryAdapter(Context c, int resourceID, ArrayList<BreadcrumbItem> rows) {
			super(c, resourceID, rows);
		}

		@Override
		public View getView(int position, View convertview, final ViewGroup parent) {
			View row = convertview;

			ViewHolder vh;
			// Recycled rows carry their ViewHolder as tag, so the findViewById lookups happen only
			// when a row is first inflated.
			if (row == null) vh = new ViewHolder();
			else vh = (ViewHolder) row.getTag();

			if (row == null) {

				row = li.inflate(R.layout.history_list_item, parent, false);

				vh.viewText = row.findViewById(R.id.history_item_title);
				vh.viewImage = row.findViewById(R.id.history_item_image);

				row.setTag(vh);
			}

			final BreadcrumbItem curItem = historyDisplayList.get(position);

			String tag = ExtendedFragmentManager.fixFragmentTag(curItem.tag);

			vh.viewImage.setImageResource(ExtendedFragmentManager.GetFragmentResourceImageIdByTag(tag));

			String title = ExtendedFragmentManager.GetFragmentTitleByTag(tag, true);
			String arg = "";

			// Dynamic fragments append the stored title: a screen title "T" with entry title "X"
			// gives "<strong>T:</strong> X", otherwise the text is "<strong>T</strong> ".
			if (ExtendedFragmentManager.isDynamicFragmentByTag(tag) && Strings.NullToEmpty(curItem.title).length() > 0) {
				arg = curItem.title;
			}

			String text = "<strong>" + title + (arg.length () > 0 ? ":" : "") + "</strong> " + arg;

			vh.viewText.SetHtmlText(text);

			// The listener is set again on every bind, so a recycled row reopens the entry it now
			// shows, with that entry's saved bundle and title.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Media.ClickEffect(view);
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.getFragmentByTag(curItem.tag),
							curItem.bundle,
							curItem.title);
				}
			});

			return row;
		}
	}


	private static class ViewHolder {
		ImageView viewImage;
		nvkTextView viewText;
	}

}
