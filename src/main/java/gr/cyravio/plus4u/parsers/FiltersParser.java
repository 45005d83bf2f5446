package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.Filter;
import gr.cyravio.plus4u.structures.FilterGroup;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Parses the filters of a product list into filter groups.
 *
 * <pre>
 * &lt;filters&gt;
 *   &lt;filter title="Brand" key="fid-3"&gt;
 *     &lt;value key="12"&gt;Acme&lt;/value&gt;
 *   &lt;/filter&gt;
 * &lt;/filters&gt;
 * </pre>
 * The group key is the URL parameter name (fid-...), the value key the value sent for it.
 */
public class FiltersParser {
	private final ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();
	private FilterGroup filterGroup;
	private Filter filter;

	/**
	 * All groups read; after a parse error, the groups read before it.
	 */
	public ArrayList<FilterGroup> parse(InputStream stream) {
		final RootElement root = new RootElement("filters");

		final Element group = root.getChild("filter");
		final Element value = group.getChild("value");

		group.setStartElementListener(attributes -> {
			filterGroup = new FilterGroup();
			filterGroup.setFilterTitle(Strings.NullToEmpty(attributes.getValue("title")));
			filterGroup.setFilterKey(Strings.NullToEmpty(attributes.getValue("key")));
		});
		group.setEndElementListener(() -> filterGroups.add(filterGroup));

		value.setStartElementListener(attributes -> {
			filter = new Filter();
			filter.setFilterKey(Strings.NullToEmpty(attributes.getValue("key")));
		});
		value.setEndTextElementListener(body -> {
			filter.setFilterName(body);
			filterGroup.addFilter(filter);
		});

		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException saxe) {
			ErrorHandler.PostError(saxe);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return filterGroups;
	}
}
