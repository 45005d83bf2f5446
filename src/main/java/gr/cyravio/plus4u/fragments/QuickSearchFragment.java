/*
 * Runs an as-you-type product search and shows the results in the fragment's list. Each edit of
 * four or more characters runs a background search that reads a cached JSON response for the query
 * or downloads it into that cache file. It then parses and de-duplicates the hits and posts them
 * to the UI thread, where they replace the contents of list_items. A shared counter lets only the
 * newest search update the screen. Pressing the keyboard's search, done or go action records the
 * query in the saved recents and redraws the same items with the detailed row layout. A category
 * chooser stores the picked Category on its button and shows its name.
 */
package gr.cyravio.plus4u.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.squareup.picasso.Picasso;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;
import gr.cyravio.plus4u.structures.Category;
import gr.cyravio.plus4u.structures.SearchItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The list is filled through setAdapter on the layout's android.R.id.list view, and both adapters
 * wrap the same list_items instance.
 */
public class QuickSearchFragment extends ListFragment
{
    /**
     * Holds the inflated root layout, which onCreateView returns even if a later setup step
     * throws, so a failure can leave a layout whose listeners are only partly wired.
     */
    private View view;

    /**
     * Final and reused for the fragment's lifetime, because each adapter keeps a reference to this
     * exact list and reads rows from it on demand.
     */
    private final ArrayList<SearchItem> list_items = new ArrayList<>();

    public static Hashtable<String, Object> BUNDLE_DATA_OBJECT = new Hashtable<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            // The layout must supply every view id looked up below; a missing id fails the cast or
            // later use and skips the remaining setup.
            this.view = inflater.inflate(R.layout.quicksearch_base, container, false);

            ArrayList<String> recents = new ArrayList<>();
            try
            {
                // Recents are stored as one serialized string under the "recents" key of the "qs"
                // preferences; when the key is absent, the lookup yields null and the list stays
                // empty.
                ArrayList<String> recent_queries = (ArrayList<String>) Serializer.StringToObject(ApplicationClass.context.getSharedPreferences("qs", Context.MODE_PRIVATE).getString("recents", null));
                if (recent_queries != null)
                {
                    recents.addAll(recent_queries);
                }
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }

            AutoCompleteTextView search_box = (AutoCompleteTextView) view.findViewById(R.id.qs_search);
            View search_progress = view.findViewById(R.id.qs_progress);
            TextView search_shops = (TextView) view.findViewById(R.id.qs_shops_button);
            TextView search_message = (TextView) view.findViewById(R.id.qs_no_results);
            ListView search_results = (ListView) view.findViewById(android.R.id.list);

            // The autocomplete suggestions come from the saved recent queries, not from search
            // results.
            ArrayAdapter<String> autocomplete_adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, recents);

            // A threshold of 1 offers recent queries after the first typed character, well before
            // the four-character search limit.
            search_box.setThreshold(1);
            search_box.setAdapter(autocomplete_adapter);
            search_box.requestFocus();
            Keyboard.ShowKeyboard();

            // Incremented per search so that results of an outdated search are discarded
            int[] identifier = new int[1];
            Runnable run_search = () ->
            {
                try
                {
                    // The query is trimmed here, so text that passes the watcher's length check
                    // can still be rejected, e.g. "ab  " has length 4 but trims to "ab" and
                    // returns.
                    String query = Strings.NullToEmpty(search_box.getText().toString()).trim();
                    if (Strings.NullToEmpty(query).length() < 4)
                    {
                        return;
                    }
                    // Posted because this runnable runs on a background thread and the view may
                    // only be changed on the UI thread.
                    search_progress.post(() -> search_progress.setVisibility(View.VISIBLE));
                    // The id is taken only after the length check, so a rejected short query does
                    // not cancel a search that is already running.
                    int id = ++identifier[0];

                    // The cache key is the MD5 of the trimmed query, so "mouse" and "mouse " share
                    // one file, while "Mouse" gets a separate one.
                    File cache_file = new File(LocalFiles.CacheDirectory, "shop_qs_" + Strings.MD5(query));

                    JsonObject ret = null;
                    // The shown code sets no expiry, so once a query's file exists it keeps being
                    // read instead of downloaded.
                    if (cache_file.exists())
                    {
                        try
                        {
                            ret = Json.ParseAsObject(LocalFiles.ReadFileContents(cache_file));
                        }
                        catch (Exception e)
                        {
                            ErrorHandler.PrintError(e);
                            try
                            {
                                // A file that cannot be parsed is removed, and ret stays null, so
                                // the download below runs in this same pass and rewrites it.
                                cache_file.delete();
                            }
                            catch (Exception ignored)
                            {

                            }
                        }
                    }

                    // Reading the cache can be slow, so this checks again whether a newer
                    // keystroke has started another search before any network work begins.
                    if (id != identifier[0])
                    {
                        return;
                    }
                    if (ret == null)
                    {
                        // The request carries the default name/value pairs plus the query text and
                        // a params value.
                        Map<String, String> payload = Remote.GetDefaultNameValuePairs();
                        payload.put("query", query);
                        payload.put("params", "1");
                        // The download is written straight into cache_file, and that file is then
                        // parsed, so a later search for the same query is served from disk.
                        if (Remote.DownloadFile("https://www.shop.example/qs/qs.php?" + Remote.BuildUrlFromNameValuePair(payload), cache_file))
                        {
                            // A newer search may have started during the download; this one stops
                            // here, but the file it wrote stays as cache.
                            if (id != identifier[0])
                            {
                                return;
                            }

                            try
                            {
                                ret = Json.ParseAsObject(LocalFiles.ReadFileContents(cache_file));
                            }
                            catch (Exception e)
                            {
                                ErrorHandler.PrintError(e);
                            }
                        }
                    }

                    // This check runs on both paths, cache hit and download, before any parsing of
                    // the hits.
                    if (id != identifier[0])
                    {
                        return;
                    }

                    // Maps each hit's composite tag to a marker so that a repeated hit is added
                    // only once.
                    HashMap<String, String> results = new HashMap<>();
                    ArrayList<SearchItem> temp_list_items = new ArrayList<>();

                    // Hits are read from the nested path hits.hits of the response object.
                    JsonArray hits = ret.get("hits").asObject().get("hits").asArray();
                    if (hits != null)
                    {
                        for (int i = 0; i < hits.size(); i++)
                        {
                            SearchItem so = new SearchItem(hits.get(i).asObject());
                            // Null parts become empty strings. For example, hits with id "12",
                            // title "Mouse", no category and subcategory "Mice" both give
                            // "12_Mouse__Mice", so only the first is kept.
                            String so_tag = Strings.NullToEmpty(so.id) + "_" + Strings.NullToEmpty(so.title) + "_" + Strings.NullToEmpty(so.category) + "_" + Strings.NullToEmpty(so.subcategory);
                            // Hits whose type is UNKNOWN are dropped, so both adapters' switches
                            // only meet the four types they handle.
                            if (so.type != SearchItem.TYPE.UNKNOWN && results.get(so_tag) == null)
                            {
                                temp_list_items.add(so);
                                results.put(so_tag, "1");
                            }
                        }
                    }

                    if (id != identifier[0])
                    {
                        return;
                    }

                    // The list that the adapter reads is replaced on the UI thread, in the posted
                    // block below.
                    search_results.post(() ->
                    {
                        // Checked again because a newer keystroke can start a search between the
                        // post and the moment it runs.
                        if (id != identifier[0])
                        {
                            return;
                        }
                        try
                        {
                            // list_items is replaced only after the whole response is parsed, so a
                            // parse failure leaves the previous results in place. The same list
                            // instance is shared with the adapters, so it changes on the UI thread.
                            list_items.clear();
                            list_items.addAll(temp_list_items);
                            search_progress.setVisibility(View.GONE);
                            // Each accepted result set gets a fresh compact adapter, which also
                            // undoes an earlier switch to the detailed adapter made by the search
                            // action.
                            search_results.setAdapter(new QuickSearchFragment.ListAdapterQuickSearch(getContext(), R.layout.quicksearch_list_item, list_items));
                            // The "no results" message shows only when the finished search
                            // produced zero items, and it is hidden otherwise.
                            search_message.setVisibility((list_items.size() > 0 ? View.GONE : View.VISIBLE));
                        }
                        catch (Exception e)
                        {
                            ErrorHandler.PrintError(e);
                        }
                    });
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            };

            // Every qualifying edit starts a new background search; the identifier counter, not
            // this watcher, decides which result is shown.
            search_box.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Edits that bring the text under four characters start no search, so the list
                    // keeps the results of the last longer query.
                    if (s.length() >= 4)
                    {
                        Threads.RunOnBackground(run_search);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }
            });
            // Pressing the keyboard's search, done or go action records the query and switches to
            // the detailed layout, without starting a new search.
            search_box.setOnEditorActionListener((v, actionId, event) ->
            {
                // Returning true for these actions marks the event as handled; any other action
                // returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
                {
                    try
                    {
                        String query = search_box.getText().toString();
                        boolean found_in_recents = false;
                        // The match ignores case and the query's outer spaces. For example, a
                        // saved "Mouse" matches a typed " mouse ", so nothing is added.
                        for (String temp : recents)
                        {
                            if (temp.toLowerCase().equals(query.toLowerCase().trim()))
                            {
                                found_in_recents = true;
                                break;
                            }
                        }
                        if (!found_in_recents)
                        {
                            // The raw query is stored untrimmed and added to the same list the
                            // autocomplete adapter was built from.
                            recents.add(query);
                            try
                            {
                                // The whole recents list is serialized and written back on each
                                // addition; a failed write is ignored, and the in-memory list
                                // still holds the entry.
                                ApplicationClass.context.getSharedPreferences("qs", Context.MODE_PRIVATE).edit().putString("recents", Serializer.ObjectToString(recents)).apply();
                            }
                            catch (Exception e)
                            {
                                //Nothing to do
                            }
                        }
                        try
                        {
                            search_progress.setVisibility(View.GONE);
                            // Redraws the current list_items with the detailed row layout; the
                            // items themselves come from the last accepted quick search.
                            search_results.setAdapter(new QuickSearchFragment.ListAdapterSearch(getContext(), R.layout.search_list_item, list_items));
                            search_message.setVisibility((list_items.size() > 0 ? View.GONE : View.VISIBLE));
                        }
                        catch (Exception e)
                        {
                            ErrorHandler.PrintError(e);
                        }
                        return true;
                    }
                    catch (Exception e)
                    {
                        ErrorHandler.PrintError(e);
                    }
                }
                return false;
            });

            // Sets the category button's label from the Category stored in its tag, and shows the
            // "all" string when no category is stored.
            Runnable set_search_shops = () ->
            {
                try
                {
                    Category category = (Category) search_shops.getTag(R.string.tag_structure);
                    search_shops.setText((category == null ? Strings.get(R.string.quick_search_combo_all) : category.catName));
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            };

            // Position 0 of the choices is the "all" entry, so each real category sits one place
            // after its index in MainScreen.categories.
            String[] search_categories = new String[MainScreen.categories.size() + 1];
            search_categories[0] = Strings.get(R.string.quick_search_combo_all);
            for (int i = 0; i < MainScreen.categories.size(); i++)
            {
                search_categories[i + 1] = MainScreen.categories.get(i).catName;
            }
            search_shops.setOnClickListener(v -> Dialogs.DropDownList(getActivity(), search_categories, (msg) ->
            {
                try
                {
                    // The chosen position is mapped back by subtracting one. For example, arg1 = 3
                    // stores categories.get(2), while arg1 = 0 stores null and means all
                    // categories.
                    search_shops.setTag(R.string.tag_structure, (msg.arg1 <= 0 ? null : MainScreen.categories.get(msg.arg1 - 1)));
                    // The tag is set first, and the label update is posted after it, so the
                    // runnable reads the newly chosen category.
                    search_shops.post(set_search_shops);
                }
                catch (Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
                return true;
            }));
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        // If the inflation itself failed, this returns whatever view already held, which may be
        // null.
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records this fragment as the current one in the shared fragment manager each time it
        // comes to the foreground.
        ExtendedFragmentManager.currentFragment = this;
        try
        {
            // System.gc only asks the runtime for a collection and does not wait for or guarantee
            // one.
            System.gc();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Draws each quick-search row as a compact line with a title, a category text, an icon for the
     * item type and, for products only, a price.
     */
    private class ListAdapterQuickSearch extends ArrayAdapter<SearchItem>
    {
        private Context context;
        private final ArrayList<SearchItem> adapter_list;

        public ListAdapterQuickSearch(Context context, int resource, ArrayList<SearchItem> adapter_list)
        {
            super(context, resource, adapter_list);
            this.context = context;
            this.adapter_list = adapter_list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            try
            {
                SearchItem si = adapter_list.get(position);
                // A recycled row already carries its holder under tag_viewholder, so the child
                // views are looked up only once per inflated row.
                SearchItem.ViewHolder viewHolder = (convertView == null ? new SearchItem.ViewHolder() : (SearchItem.ViewHolder) convertView.getTag(R.string.tag_viewholder));

                if (convertView == null)
                {
                    view = LayoutInflater.from(this.context).inflate(R.layout.quicksearch_list_item, parent, false);

                    viewHolder.title = (nvkTextView) view.findViewById(R.id.qs_product_title);
                    viewHolder.category = (nvkTextView) view.findViewById(R.id.qs_product_type);
                    viewHolder.price = (nvkTextView) view.findViewById(R.id.qs_product_price);
                    viewHolder.image = (ImageView) view.findViewById(R.id.qs_product_image);

                    view.setTag(R.string.tag_viewholder, viewHolder);
                }
                else
                {
                    view = convertView;
                }

                // The row's tag carries the current item, and its click listener comes from that
                // item, so every bind replaces both values left from the row's previous item.
                view.setTag(R.string.tag_structure, si);
                view.setOnClickListener(si.ocl_search_item);

                // A recycled row may have shown another type, so each case sets the title,
                // category text and icon again.
                switch (si.type)
                {
                    case PRODUCT:
                        viewHolder.title.setText(si.title);
                        viewHolder.category.setText(si.subcategory);
                        viewHolder.price.setText(Strings.formatDoubleDecimalPlaces(si.price, 2) + "€");
                        viewHolder.image.setImageResource(R.drawable.qs_product);
                        // The price must be made visible again here, because the other cases hide
                        // it on rows that may later be reused for products.
                        viewHolder.price.setVisibility(View.VISIBLE);
                        break;
                    case DEVELOPER:
                        viewHolder.title.setText(si.title);
                        viewHolder.category.setText(Strings.NullToEmpty(si.category) + " - " + Strings.NullToEmpty(si.subcategory));
                        viewHolder.image.setImageResource(R.drawable.qs_developer);
                        viewHolder.price.setVisibility(View.GONE);
                        break;
                    case CATEGORY:
                        viewHolder.title.setText(si.title);
                        viewHolder.category.setText(Strings.NullToEmpty(si.category));
                        viewHolder.image.setImageResource(R.drawable.qs_category);
                        viewHolder.price.setVisibility(View.GONE);
                        break;
                    case SUBCATEGORY:
                        viewHolder.title.setText(si.title);
                        viewHolder.category.setText(Strings.NullToEmpty(si.category) + " - " + Strings.NullToEmpty(si.subcategory));
                        viewHolder.image.setImageResource(R.drawable.qs_subcategory);
                        viewHolder.price.setVisibility(View.GONE);
                        break;
                }
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
                // A row that fails to bind is replaced with an empty View, so one bad item does
                // not break the whole list.
                view = new View(this.context);
            }

            return view;
        }
    }

    /**
     * Draws the detailed row used after the search action; each row holds product, developer and
     * category sections, and exactly one of them is shown according to the item type.
     */
    private class ListAdapterSearch extends ArrayAdapter<SearchItem>
    {
        private Context context;
        private final ArrayList<SearchItem> adapter_list;

        public ListAdapterSearch(Context context, int resource, ArrayList<SearchItem> adapter_list)
        {
            super(context, resource, adapter_list);
            this.context = context;
            this.adapter_list = adapter_list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            try
            {
                SearchItem si = adapter_list.get(position);
                SearchItem.ViewHolder viewHolder = (convertView == null ? new SearchItem.ViewHolder() : (SearchItem.ViewHolder) convertView.getTag(R.string.tag_viewholder));

                if (convertView == null)
                {
                    view = LayoutInflater.from(this.context).inflate(R.layout.search_list_item, parent, false);

                    viewHolder.product_box = view.findViewById(R.id.search_product);
                    viewHolder.id = (nvkTextView) view.findViewById(R.id.search_product_id);
                    viewHolder.title = (nvkTextView) view.findViewById(R.id.search_product_title);
                    viewHolder.category = (nvkTextView) view.findViewById(R.id.search_product_category);
                    viewHolder.availability = (nvkTextView) view.findViewById(R.id.search_product_availability);
                    viewHolder.price = (nvkTextView) view.findViewById(R.id.search_product_price);
                    viewHolder.price_old = (nvkTextView) view.findViewById(R.id.search_product_price_old);
                    viewHolder.image = (ImageView) view.findViewById(R.id.search_product_image);

                    viewHolder.category_box = view.findViewById(R.id.search_category);
                    viewHolder.category_title = (nvkTextView) view.findViewById(R.id.search_category_title);
                    viewHolder.category_category = (nvkTextView) view.findViewById(R.id.search_category_category);

                    viewHolder.developer_box = view.findViewById(R.id.search_developer);
                    viewHolder.developer_title = (nvkTextView) view.findViewById(R.id.search_developer_title);
                    viewHolder.developer_category = (nvkTextView) view.findViewById(R.id.search_developer_category);

                    view.setTag(R.string.tag_viewholder, viewHolder);
                }
                else
                {
                    view = convertView;
                }

                // The item and its click listener are rebound on every call, as in the compact
                // adapter, because rows are recycled.
                view.setTag(R.string.tag_structure, si);
                view.setOnClickListener(si.ocl_search_item);

                switch (si.type)
                {
                    case PRODUCT:
                        // Every case sets all three sections' visibility, so a recycled row never
                        // shows a leftover section from another item type.
                        viewHolder.product_box.setVisibility(View.VISIBLE);
                        viewHolder.developer_box.setVisibility(View.GONE);
                        viewHolder.category_box.setVisibility(View.GONE);

                        viewHolder.id.setText(si.id);
                        viewHolder.title.setText(si.title);
                        viewHolder.category.setText(si.subcategory);
                        viewHolder.availability.setText(si.availability);
                        // A price of zero or less shows the exhausted label instead of an amount.
                        viewHolder.price.setText((si.price <= 0 ? Strings.get(R.string.basket_exhausted) : Strings.formatDoubleDecimalPlaces(si.price, 2) + "€"));
                        // The old price line is shown only when price_old is greater than zero;
                        // otherwise its text is cleared and the view hidden.
                        viewHolder.price_old.setText((si.price_old <= 0 ? "" : Strings.Get(R.string.product_previous_retail_price) + " " + Strings.formatDoubleDecimalPlaces(si.price_old, 2) + "€"));
                        viewHolder.price_old.setVisibility((si.price_old <= 0 ? View.GONE : View.VISIBLE));

                        // An item without an image URL loads the no_image drawable, so a recycled
                        // row does not keep the previous product's picture.
                        if (Strings.isEmptyOrNull(si.image))
                        {
                            Picasso.get().load(R.drawable.no_image).into(viewHolder.image);
                        }
                        else
                        {
                            Picasso.get().load(si.image).into(viewHolder.image);
                        }
                        break;
                    case DEVELOPER:
                        viewHolder.product_box.setVisibility(View.GONE);
                        viewHolder.developer_box.setVisibility(View.VISIBLE);
                        viewHolder.category_box.setVisibility(View.GONE);

                        viewHolder.developer_title.setText(si.title);
                        viewHolder.developer_category.setText(si.category);
                        break;
                    case CATEGORY:
                        viewHolder.product_box.setVisibility(View.GONE);
                        viewHolder.developer_box.setVisibility(View.GONE);
                        viewHolder.category_box.setVisibility(View.VISIBLE);

                        viewHolder.category_title.setText(si.title);
                        // The category text is cleared so that a recycled row does not keep the
                        // category line of an earlier subcategory item.
                        viewHolder.category_category.setText("");
                        break;
                    case SUBCATEGORY:
                        viewHolder.product_box.setVisibility(View.GONE);
                        viewHolder.developer_box.setVisibility(View.GONE);
                        viewHolder.category_box.setVisibility(View.VISIBLE);

                        viewHolder.category_title.setText(si.title);
                        viewHolder.category_category.setText(si.category);
                        break;
                }
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
                // On a binding failure this adapter also returns an empty View and logs the error.
                view = new View(this.context);
            }

            return view;
        }
    }
}
