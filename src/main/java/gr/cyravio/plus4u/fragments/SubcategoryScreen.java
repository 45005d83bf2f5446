/*
 * Shows one level of a category tree as grids of tiles, built from an XML file that is cached per
 * category id and downloaded again when it is more than a day old. The fragment arguments read in
 * onAttach give the id, the download URL and the title. onViewCreated calls prepareXML, which
 * either parses the cache at once or downloads first and parses in XmlDownloaded. parseXML builds
 * one grid per subcategory group on tablets, or a single grid on phones, and a tile click opens
 * either a deeper level of this screen or an item list.
 */
package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.SubcategoryParser;
import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.structures.Category;
import gr.cyravio.plus4u.structures.SubcategoryObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SubcategoryScreen extends subFragment {

	//XML parser variables
	public String cat,preURL;
	/**
	 * categories holds the flat parsed list that the phone grid shows and that onGridItemClick
	 * indexes by position on phones.
	 */
	public ArrayList<Category> categoriesBundle,categories;

	//Various
	public boolean retainedViewExists = false;
	public String retainedViewId;
	public File file;
	Context context;
	/**
	 * Created only when a download starts, so it is null when the cache is used; both dismiss
	 * calls in XmlDownloaded sit inside try blocks, which lets them pass in that case.
	 */
	private Dialog DownloaderProgressDialog;

	//here are the main view elements
	View view;
	private String thisFragmentTitle;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared before the base onCreateView runs; parseXML sets the breadcrumb at its end, when
		// the parsed page title is available as a fallback.
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity().getApplicationContext();
		//on create view create the parent view and the individual views
		view = inflater.inflate(LayoutManager.getLayoutResource("Subcategory.grid"), container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try{
			// Needs cat and preURL, which onAttach sets earlier in the fragment lifecycle; any
			// failure, such as an unreadable cache file, is only printed and leaves the grid
			// empty.
			prepareXML();
		} catch(Exception e){e.printStackTrace();}

		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			Bundle args = getArguments();
			// cat names the cache file and the retained view, preURL is fetched when the cache is
			// stale, and the title overrides the parsed page title in the breadcrumb; a missing
			// arguments bundle throws here and leaves all three null.
			cat      = args.getString("passedArgument");
			preURL   = args.getString("passedPreURL");
			thisFragmentTitle = args.getString("passedFragmentTitle");

		} catch (Exception e){
			ErrorHandler.PrintError(e);
		}
	}


	public void prepareXML() throws Exception{

		//normally (default mode) use the downloaded xml files found in cache
		file = new File(LocalFiles.CacheDirectory + "plus4u_subcat###.xml".replace("###",cat));

		//if cache is older than one day or doesn't exist, download it from the internet
		if ((System.currentTimeMillis() - file.lastModified()) > 86400000L){
			DownloaderProgressDialog = Dialogs.ProgressDialog(getActivity(),R.layout.dialog_loading);

			// The one-element array lets the background lambda store the download result, since a
			// lambda cannot assign a captured local; the second lambda turns it into "OK" or the
			// error marker that XmlDownloaded checks.
			final boolean[] downloaded = new boolean[1];
			Threads.RunOnBackground(()-> downloaded[0] = Remote.DownloadFile(preURL, file), ()->XmlDownloaded((downloaded[0] ? "OK" : "#!DOWNLOADER_ERROR!#")));

		} else {
			parseXML(); //else show cached file
		}

	}



	public void XmlDownloaded(String result){
		String xmlFile = Strings.NullToEmpty(result); 
		//check if error and handle it
		if (xmlFile.equals("#!DOWNLOADER_ERROR!#"))
		{
			try { DownloaderProgressDialog.dismiss();      } catch (Exception e2) { }
			// On failure nothing is parsed, even if an older cached file exists; the no-network
			// screen is shown instead.
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			return;
		}
		// The dialog is dismissed only after parsing, so it stays up while the grids are built.
		try { parseXML();  } catch (Exception e){ ErrorHandler.PrintError(e); } 
		try { DownloaderProgressDialog.dismiss();      } catch (Exception e2) { }
	}



	public void parseXML() throws FileNotFoundException{

		BufferedInputStream fin = null;

		// The stream goes to the parser together with the file; categories receives the flat list,
		// and subcats takes the grouped list that the parser leaves in its field.
		fin =  new BufferedInputStream(new FileInputStream(file));
		ArrayList<SubcategoryObject> subcats;
		SubcategoryParser subcategoryParser = new SubcategoryParser();
		categories = subcategoryParser.returnCatItems(fin,file);
		subcats = subcategoryParser.subcats;
		
		// Fill the first level of the categories, the left panel
		if (Metrics.isTablet) {
			Resources resources = getResources();
			int id_left_panel = 0;
			try{
				// Looks up a drawable named "cat" plus the parsed category id, e.g. cat7 for id 7;
				// getIdentifier returns 0 when none exists, which falls back to the app icon.
				id_left_panel = resources.getIdentifier("cat"+subcategoryParser.cat, "drawable", getActivity().getPackageName());
			} catch (Exception e) {
			}
			if (id_left_panel==0){
				id_left_panel = R.drawable.appicon;
			}
			LinearLayout llFirstLevel = (LinearLayout)view.findViewById(R.id.wrap_subcats);
			LayoutInflater mInflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// Tablet layout: each group gets its own inflated block with an uppercased title, the
			// shared icon and a small grid of that group's categories, stacked in wrap_subcats.
			for (int i = 0; i < subcats.size(); i++) {
				View vv = mInflater.inflate(LayoutManager.getLayoutResource("Subcategory.subcats_layout"), null);
				nvkGridView smallGrid = (nvkGridView) vv.findViewById(R.id.gridview);
				nvkTextView cattv = (nvkTextView) vv.findViewById(R.id.title);
				ImageView catIv = (ImageView) vv.findViewById(R.id.image);
				// Default size times 1.4, then times 1.1 in landscape, truncated to whole pixels:
				// a default of 20 gives 28 px in portrait and 30 px in landscape.
				cattv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((Metrics.TEXT_SIZE_DEFAULT * 1.4) * (Metrics.isPortrait ? 1 : 1.1)));
				cattv.SetHtmlText(Strings.convertToUpperNoTones(subcats.get(i).subCatName));
				catIv.setImageResource(id_left_panel);

				// Fill the second level of the categories
				// fill 'middle' level

			    smallGrid.style = nvkGridView.STYLE.WRAP_CONTENTS;
				// Each block has its own adapter over that group's list, so a click position
				// refers to that group, not to categories.
				final SubCategoryAdapter middle_adapter = new SubCategoryAdapter(context, R.layout.subcategories_gridtile, subcats.get(i).subcats, smallGrid);

				smallGrid.setAdapter(middle_adapter);

				//set single grid item click event
				smallGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						onGridItemClick((GridView) parent, v, position, id);
					}
				});

				// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
				llFirstLevel.addView(vv, new LinearLayout.LayoutParams(-1,-2));
			}
		} else {

			// Phone layout: a single grid over the whole flat categories list, whose positions
			// onGridItemClick uses directly.
			GridView middleGrid = (GridView) getView().findViewById(R.id.common_gridview);

			//set single grid item click event
			middleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onGridItemClick((GridView) parent, v, position, id);
				}
			});
			SubCategoryAdapter middle_adapter = new SubCategoryAdapter(context, R.layout.subcategories_gridtile, categories, middleGrid);
			middleGrid.setAdapter(middle_adapter);
		}

		retainedViewExists = true;
		retainedViewId = cat;
		// The passed title is used unless it is null or empty; otherwise the page title from the
		// parsed XML is used.
		Breadcrumbs.UpdateBreadcrumb(getTag(), (!Strings.NullToEmpty(thisFragmentTitle).equals("")? thisFragmentTitle : subcategoryParser.pageTitle), getArguments()); //set breadcrumb text  
	}



	public void onGridItemClick(GridView parent, View imageView, int position, long imageId){

		GridView gv = parent;
		// On tablets several grids share this handler, so the item comes from the clicked grid's
		// own adapter; on phones the position maps straight into categories.
		Category cat = (Metrics.isTablet ? (Category)gv.getAdapter().getItem(position) : categories.get(position));
		// Placeholder tiles are invisible and do nothing when clicked.
		if (cat.isDummy) return;
		try{
			Bundle b = new Bundle();
			// An empty linkId means the category has children, so the next level reuses this
			// screen with the subcategory id as its argument; a non-empty linkId opens the item
			// list for that link id instead.
			if (Strings.NullToEmpty(cat.linkId).equals(""))
			{//another level
				b.putString("passedPreURL", "https://www.shop.example/android/subcatsx.php?subcat=" + cat.subCat + "&cat=" + cat.cat);
				b.putString("passedArgument" , cat.subCat);
				b.putString("passedFragmentTitle" , cat.subCatName);  
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SUBCATEGORY, b, cat.subtitle);
			}
			else
			{//leaf level
				b.putString("passedPreURL", "https://www.shop.example/android/listx.php?subcat=" + cat.linkId + "&cat=" + cat.cat);
				b.putString("passedArgument" , cat.linkId);  
				b.putString("passedFragmentTitle" , cat.subCatName);           		  
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, b, cat.subtitle);
			}

		} catch (Exception e){
			ErrorHandler.PrintError(e);
		}

	}








	/**
	 * Fills grid tiles from a Category list; rows are inflated from the layout LayoutManager
	 * resolves for Subcategory.grid_item, not from the resource id passed to the superclass.
	 */
	private class SubCategoryAdapter extends ArrayAdapter<Category> {
		private ArrayList<Category> catitems;
		private LayoutInflater vi;
		private int rowViewResourceId = 0;

		public SubCategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> objects, GridView g) {
			super(context, textViewResourceId, objects);
			catitems = objects;
			rowViewResourceId = LayoutManager.getLayoutResource("Subcategory.grid_item");
			vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			ViewHolder holder;

			// Row view recycle
			if (convertView == null){
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView == null){
				convertView = vi.inflate(rowViewResourceId, parent, false);
				holder.viewImage = (ImageView) convertView.findViewById(R.id.griditem_image);
				holder.viewTitle = (nvkTextView) convertView.findViewById(R.id.griditem_subtitle);
				convertView.setTag(holder);
			}

			try{

				Category currentItem = catitems.get(position);

				//placeholder items are hidden; recycled views are shown again for real items
				if (currentItem.isDummy){
					// INVISIBLE rather than GONE keeps the tile's cell in the grid.
					convertView.setVisibility(View.INVISIBLE);
					holder.viewTitle.setVisibility(View.INVISIBLE);
					holder.viewImage.setVisibility(View.INVISIBLE);
				} else {

					// Set back to visible because a recycled view may last have shown a
					// placeholder.
					convertView.setVisibility(View.VISIBLE);
					holder.viewTitle.setVisibility(View.VISIBLE);
					holder.viewImage.setVisibility(View.VISIBLE);

					//create the desired views
					holder.viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.1 : 1)  * (Metrics.isPortrait ? 1 : 1.1)));
					holder.viewTitle.SetHtmlText(currentItem.subCatName);

	/* Load the image only currently needed */
					ImageDownloader imageDownloader = new ImageDownloader();
					imageDownloader.DownloadImage(holder.viewImage, currentItem.subCatImg, false);
				}
			} catch (Exception e){
				ErrorHandler.PrintError(e);
			}
			return convertView;

		}

	}

	private static class ViewHolder {
		ImageView viewImage;
		nvkTextView viewTitle;
	}

}
