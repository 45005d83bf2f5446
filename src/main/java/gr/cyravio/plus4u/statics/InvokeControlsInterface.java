/*
 * Sets the shared controls library's static settings at startup and keeps the extra POST
 * parameters used by Remote. SetInitialValues assigns timeouts, retries, dialog resources, file
 * names and JSON options, then calls ImportExtraPostParams with an empty string. That call merges
 * key=value pairs into Remote.ExtraPostParams and saves the map to the "settings" preferences. It
 * then lets FixOfferUrlParams prune the stored offer codes and puts the result under "offer".
 */
package gr.cyravio.plus4u.statics;

import android.content.Context;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InvokeControlsInterface {

	public static void SetInitialValues() {
		ErrorHandler.ERROR_URL = "https://www.shop.example/android/errors.php";

		// 8000 * 3 / 2 evaluates to 12000.
		Remote.CONNECTION_TIMEOUT = 8000 * 3 / 2;
		Remote.WAIT_FOR_RETRY = 1000L;
		Remote.MAX_RETRIES = 5;
		Remote.DIALOG_LAYOUT_ID = R.layout.dialog_network_base;
		Remote.DIALOG_CANCEL_RESOURCE_ID = R.id.network_dialog_cancel;
		
		ImageDownloader.MAX_THREADS = 250;
		ImageDownloader.MAX_RETRIES = 5;
		ImageDownloader.WAIT_FOR_RETRY = 1000L;
		ImageDownloader.CONNECTION_TIMEOUT = 8000 * 3 / 2;
		ImageDownloader.INITIAL_CONNECTION_TIMEOUT = 5000;
		
		LocalFiles.USER_PREFERENCES = "preferences_data";
		LocalFiles.FILES_PREFIX = "plus4u_";

		Json.missing_to_empty = true;
		Json.null_to_empty = true;
		
		Dialogs.preserve_status_bar_color = true;
		
		// An empty string changes no parameter, but it still saves the current map and refreshes
		// the "offer" entry.
		ImportExtraPostParams("");
	}
	
	public static void ImportExtraPostParams(String params) {

		// For "a=1&b=&c", a=1 is put and b and c are removed. split drops trailing empty strings,
		// so "b=" yields one part and takes the removal branch. A part such as "a=1=2" yields
		// three parts and is ignored.
		String[] parametterization = params.split("&");
		for(int ii = 0; ii < parametterization.length; ii++) {

			String[] values = parametterization[ii].split("=");
			if(values.length == 2) {
				if(Strings.isEmptyOrNull(values[1])) {
					Remote.ExtraPostParams.remove(values[0]);
				} else {
					Remote.ExtraPostParams.put(values[0], values[1]);
				}
			} else if(values.length == 1 && values[0].length() > 0) {
				Remote.ExtraPostParams.remove(values[0]);
			}
		}
		
		// Iterating over a copy means iter.remove empties only the copy and leaves
		// Remote.ExtraPostParams untouched. Entries with a null key or value are left out of the
		// saved string.
		Map<String, String> immutable = new HashMap<String, String>();
		immutable.putAll(Remote.ExtraPostParams);

		String result = "";
		Iterator<Map.Entry<java.lang.String, java.lang.String>> iter = immutable.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<java.lang.String, java.lang.String> param = iter.next();
			if(param.getKey() != null && param.getValue() != null)
				result += (result.length() > 0 ? "&" : "") + param.getKey() + "=" + param.getValue();
			iter.remove();
		}

		ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("extra_post_params", result).commit();
		
		// The "offer" entry is put only when codes remain. When none remain, an earlier "offer"
		// entry is left in place.
		params = FixOfferUrlParams();
		
		if(!Strings.isEmptyOrNull(params))
			Remote.ExtraPostParams.put("offer", params);
	}
	
	
	/* Drops expired and duplicate offer codes (with their dates) stored in SharedPreferences
	 * and returns the remaining codes, comma separated */
	private static String FixOfferUrlParams() {
		try {
			// offer_code and offer_date are parallel comma lists: the date at position i belongs
			// to the code at position i.
			String codes = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
			String timestamps = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
			
			String[] block1 = codes.split(",");
			String[] block2 = timestamps.split(",");
			codes = "";
			timestamps = "";
			// A missing or unparseable date gets now plus 3 days (259,200,000 ms) instead of being
			// dropped. For empty stored strings, the single empty code passes this pass and is
			// then discarded by the blank check below.
			for(int i = 0; i < block2.length; i++) {
				long test = 0;
				try {
					test = Long.parseLong(block2[i]);
				} catch (Exception e) {}
				
				if(test == 0)
					block2[i] = String.valueOf(System.currentTimeMillis() + 1000L * 60L * 60L * 24L * 3L);
				
				
				// Keeps only offers whose date is still in the future.
				if(Long.parseLong(block2[i]) > System.currentTimeMillis()) {
					codes += (codes.length() > 0 ? "," : "") + block1[i];
					timestamps += (timestamps.length() > 0 ? "," : "") + block2[i];
				}
			}
			
			block1 = codes.split(",");
			block2 = timestamps.split(",");
			
			// A code that appears again later is blanked, so the last copy and its date survive:
			// A,B,A becomes B,A.
			for(int i = 0; i < block1.length; i++) {
				for(int j = i + 1; j < block1.length; j++) {
					if(block1[i].equals(block1[j])) {
						block1[i] = "";
						block2[i] = "";
						break;
					}
				}
			}
			
			codes = "";
			timestamps = "";
			for(int i = 0; i < block1.length; i++) {
				if(!block1[i].equals("") && !block2[i].equals("")) {
					codes += (codes.length() > 0 ? "," : "") + block1[i];
					timestamps += (timestamps.length() > 0 ? "," : "") + block2[i];
				}
			}
			
			ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", codes).commit();
			ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", timestamps).commit();
		} catch (Exception e) {
			// Any failure, including a date list longer than the code list, clears both stored
			// lists.
			ErrorHandler.PrintError(e);
			
			try {
				ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", "").commit();
				ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", "").commit();
			} catch (Exception ex) {}
		}
		
		// Read back from preferences, so the result is the cleaned list, or empty after a failure
		// that was cleared.
		return ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
	}
}
