package gr.cyravio.plus4u.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.adapters.SpecificOrderProductListAdapter;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.parsers.OrderParser;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.statics.Files;
import gr.cyravio.plus4u.statics.LayoutManager;
import gr.cyravio.plus4u.structures.Order;
import gr.cyravio.plus4u.structures.WishlistItemObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen with one order's status and products. The order number comes in "passedArgument"; the
 * status is downloaded from status.php and read with OrderParser.
 */
public class SpecificOrder extends subFragment {

	private Activity activity;
	private View view;
	private String orderNumber = "";
	private File file;
	private Dialog DownloaderProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.specific_order, container, false);

		if (getArguments() != null)
			orderNumber = Strings.NullToEmpty(getArguments().getString("passedArgument"));

		prepareXML();

		return view;
	}

	public void prepareXML() {
		try {
			file = new File(LocalFiles.CacheDirectory + Files.XML_SPECIFIC_ORDER.replace("###", orderNumber));
			final String url = "https://www.shop.example/android/status.php?id=" + orderNumber;

			DownloaderProgressDialog = Dialogs.ProgressDialog(activity, R.layout.dialog_loading);

			final boolean[] result = new boolean[1];
			Threads.RunOnBackground(
					() -> {
						try {
							// The order number may come from a link, so the file must stay inside
							// the cache directory, as in OrdersScreen.
							if (!isInsideDirectory(new File(LocalFiles.CacheDirectory), file)) return;
						} catch (IOException e) {
							return;
						}
						result[0] = Remote.DownloadFile(url, file);
					},
					() -> {
						XmlDownloaded(result[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
					}
			);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	public void XmlDownloaded(String result) {
		try { DownloaderProgressDialog.dismiss(); } catch (Exception ignored) { }

		if (Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) {
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			return;
		}

		parseXML();
	}

	/**
	 * Slots of OrderParser: 0 state, 1 report, 2 time, 3 products, 4 total price, 5 total quantity.
	 * Each product is "[id|title|quantity|status|price]".
	 */
	public void parseXML() {
		try {
			String[] order = new OrderParser().parse(new BufferedInputStream(new FileInputStream(file)));
			nvkTextView info = (nvkTextView) view.findViewById(R.id.specific_order_info);

			if (order == null || Strings.isEmptyOrNull(order[0])) {
				info.SetHtmlText(getString(R.string.order_order_not_found));
				Toast.makeText(activity, getString(R.string.order_order_not_found), Toast.LENGTH_LONG).show();
				return;
			}

			String stage = order[0];
			try { stage = Order.typicalReportOrder[Integer.parseInt(order[0].trim())]; } catch (Exception ignored) { }

			String text = "<b>" + getString(R.string.scr_order_number) + ":</b> " + orderNumber
					+ "<br><b>" + getString(R.string.scr_order_status) + ":</b> " + stage;
			if (!Strings.isEmptyOrNull(order[1]))
				text += "<br>" + order[1];
			if (!Strings.isEmptyOrNull(order[2]))
				text += "<br><b>" + getString(R.string.scr_order_time) + ":</b> " + order[2];
			try {
				text += "<br>" + getString(R.string.order_quantity) + " " + order[5] + ", "
						+ getString(R.string.order_total) + " " + String.format("%.2f", Float.parseFloat(order[4])) + "€";
			} catch (Exception ignored) { }
			info.SetHtmlText(text);

			ArrayList<WishlistItemObject> products = new ArrayList<>();
			if (!Strings.NullToEmpty(order[3]).trim().equals("")) {
				String[] byProduct = order[3].split("]");
				for (int i = 0; i < byProduct.length; i++) {
					try {
						String[] byProperty = byProduct[i].substring(1).split("\\|");
						products.add(new WishlistItemObject(byProperty[0], byProperty[1], byProperty[2], byProperty[4], byProperty[3]));
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			}

			ListView list = (ListView) view.findViewById(R.id.specific_order_list);
			list.setAdapter(new SpecificOrderProductListAdapter(activity, LayoutManager.getLayoutResource("Lists.list_item"), products));
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
}
