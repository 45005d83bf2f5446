package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.WishlistParser;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.Files;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.statics.RemoteFiles;
import gr.cyravio.plus4u.structures.WishlistDataObject;
import gr.cyravio.plus4u.structures.WishlistItemObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The signed-in user's wish list, downloaded from wishlist.php and read with WishlistParser. A tap
 * opens the product; a long press offers to remove it.
 */
public class WishlistFragment extends subFragment {

	private Activity activity;
	private View view;
	private final ArrayList<WishlistItemObject> items = new ArrayList<>();
	private WishlistAdapter wishlistAdapter;
	private Dialog DownloaderProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.wishlist_base, container, false);

		wishlistAdapter = new WishlistAdapter(activity, LayoutManager.getLayoutResource("Lists.list_item"), items);
		((ListView) view.findViewById(R.id.wishlist_list)).setAdapter(wishlistAdapter);

		performUpdateData(false);

		return view;
	}

	/**
	 * true empties the list (after a logout); false reloads it from the server when a user is
	 * signed in.
	 */
	public void performUpdateData(boolean clear) {
		if (clear || !ApplicationClass.isLoggedIn) {
			items.clear();
			FillList();
			return;
		}

		SendRequest(null);
	}

	/**
	 * Asks wishlist.php for the list; with a product id, asks it to remove that product first.
	 * The reply is the wish list in either case.
	 */
	private void SendRequest(final String removeId) {
		try {
			final File file = new File(LocalFiles.FilesDirectory + Files.XML_WISHLIST);

			final Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
			nameValuePairs.put("email", Strings.NullToEmpty(ApplicationClass.Username));
			nameValuePairs.put("password", Strings.NullToEmpty(ApplicationClass.Password));
			if (removeId != null) {
				nameValuePairs.put("action", "delete");
				nameValuePairs.put("id", removeId);
			}

			DownloaderProgressDialog = Dialogs.ProgressDialog(activity, R.layout.dialog_loading);

			final boolean[] result = new boolean[1];
			Threads.RunOnBackground(
					() -> result[0] = Remote.DownloadFile(RemoteFiles.PAGE_WISHLIST, file, nameValuePairs),
					() -> XmlDownloaded(result[0] ? "OK" : "#!DOWNLOADER_ERROR!#", file, removeId != null)
			);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	public void XmlDownloaded(String result, File file, boolean wasRemove) {
		try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) { }

		try {
			WishlistDataObject data = null;
			if (!Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
				data = new WishlistParser().parse(new BufferedInputStream(new FileInputStream(file)));

			// A removal counts only when the server confirms it; the list it sends back is shown
			// either way.
			if (data == null || (wasRemove && !data.isResultOK))
				Toast.makeText(activity, getString(wasRemove ? R.string.scr_wishlist_error_remove : R.string.scr_wishlist_error_load), Toast.LENGTH_LONG).show();
			else if (wasRemove)
				Toast.makeText(activity, getString(R.string.scr_wishlist_removed), Toast.LENGTH_SHORT).show();

			if (data == null) return;

			items.clear();
			items.addAll(data.items);
			FillList();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	private void FillList() {
		try {
			wishlistAdapter.notifyDataSetChanged();

			nvkTextView message = (nvkTextView) view.findViewById(R.id.wishlist_message);
			message.setText(ApplicationClass.isLoggedIn ? R.string.wishlist_no_products : R.string.wishlist_required_login_msg);
			message.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	private void OpenItemDetails(WishlistItemObject item) {
		Bundle parameters = new Bundle();
		parameters.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + item.id);
		parameters.putString("passedArgument", item.id);
		parameters.putString("passedFragmentTitle", item.title);
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, parameters, item.title);
	}

	private void RemoveItem(final WishlistItemObject item) {
		new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.scr_wishlist_remove_question))
				.setPositiveButton(getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SendRequest(item.id);
					}
				})
				.setNegativeButton(getString(R.string.answer_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	private class WishlistAdapter extends ArrayAdapter<WishlistItemObject> {
		private final int layoutResourceId;
		private final LayoutInflater layoutInflater;

		public WishlistAdapter(Context context, int textViewResourceId, ArrayList<WishlistItemObject> data) {
			super(context, textViewResourceId, data);
			layoutResourceId = textViewResourceId;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = layoutInflater.inflate(layoutResourceId, parent, false);

			final WishlistItemObject item = getItem(position);
			try {
				String price;
				try { price = String.format("%.2f", Float.parseFloat(item.price)) + "€"; }
				catch (Exception e) { price = getString(R.string.detailed_item_exhausted); }

				LayoutManager.ApplyListItemLayout((ViewGroup) convertView, item.image, item.title, item.category, item.availability, item.id, price, null, null);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Media.ClickEffect(v);
						OpenItemDetails(item);
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						RemoveItem(item);
						return true;
					}
				});
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			return convertView;
		}
	}
}
