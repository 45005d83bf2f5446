package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses an order submission response string into a key-value map.
 */
public class ResponseParser {

	/**
	 * Parses an order response into a map with the keys order_id, result, message and extra_message.
	 * On failure result is "error" and message holds the exception message.
	 */

	public Map<String, String> parse(String xml)
	{
		final Map<String, String> result = new HashMap<String, String>();

		try
		{
				RootElement root = new RootElement("order");
				Element order_id = root.getChild("orderid");
				Element order_result = root.getChild("orderresult");
				Element message = root.getChild("message");
				Element extra_message = root.getChild("extra_message");
				
				// Keys appear only for elements present in the response; absent ones stay
				// unmapped.
				order_id.setEndTextElementListener(text -> result.put("order_id", text));
				
				
				order_result.setEndTextElementListener(text -> {
					result.put("result", text);
				});
				
				message.setEndTextElementListener(text -> {  result.put("message", text); });
				extra_message.setEndTextElementListener(text -> {  result.put("extra_message", text); });
				Xml.parse(xml, root.getContentHandler());
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			// On any failure result is "error", message holds the exception text and order_id is
			// empty.
			result.put("result", "error");
			result.put("message", e.getMessage());
			result.put("order_id", "");
		}
		return result;
	}
}
