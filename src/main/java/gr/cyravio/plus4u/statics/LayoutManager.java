/*
 * Maps screen names to layout resource ids and fills the shared product list row with an icon,
 * texts and prices. getLayoutResource picks among phone or tablet and portrait or landscape
 * variants by reading the static Metrics.isTablet and Metrics.isPortrait flags, so those must be
 * set before it is called. The two ApplyListItemLayout methods bind a row in nearly the same way:
 * one finds its views by id inside the row, the other takes them from a ListItemLayoutViewHolder,
 * and each text view is shown only when its value has non-whitespace text.
 */
package gr.cyravio.plus4u.statics;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;

public class LayoutManager
{
	/**
	 * Cached row views for ApplyListItemLayout_ViewContent, which reads every field except
	 * viewCheck; the fields are assigned by the caller.
	 */
	public static class ListItemLayoutViewHolder {
        public ImageView viewIcon;
        public nvkTextView viewTitle;
        public nvkTextView viewCategory;
        public nvkTextView viewCode;
        public nvkTextView viewPriceOld;
        public nvkTextView viewPrice;
        public CheckBox viewCheck;
	}

	/**
	 * Returns the layout id for a name, compared case-insensitively, or 0 when the name is unknown
	 * or has no variant for the current device; for example "NewMain" on a tablet in landscape
	 * yields new_front_tablet_landscape. name must not be null, since equalsIgnoreCase is called
	 * on it.
	 */
	public static int getLayoutResource(String name)
	{
		if (name.equalsIgnoreCase("NewMain"))
		{
			return Metrics.isTablet 
				 ? (Metrics.isPortrait ? R.layout.new_front_tablet_portrait : R.layout.new_front_tablet_landscape)
				 : (Metrics.isPortrait ? R.layout.new_front_phone_portrait : R.layout.new_front_phone_landscape);
		}
		else if (name.equalsIgnoreCase("MainScreen"))
		{
			return Metrics.isTablet 
				 ? (Metrics.isPortrait ? R.layout.mainscreen_tablet_portrait : R.layout.mainscreen_tablet_landscape)
				 : (Metrics.isPortrait ? R.layout.mainscreen_phone_portrait : R.layout.mainscreen_phone_landscape);			
		}
		else if (name.equalsIgnoreCase("MainScreen.gridtile"))
		{
			// Only phone layouts exist for the grid tile, and the choice rests on orientation
			// alone.
			return Metrics.isPortrait ? R.layout.mainscreen_gridtile_phone_portrait : R.layout.mainscreen_gridtile_phone_landscape;			
		}
		else if (name.equalsIgnoreCase("Lists.list_item"))
			return R.layout.common_list_item;
		else if (name.equalsIgnoreCase("DetailedItemXScreen"))
		{
			if (Metrics.isTablet)
				return 0;
		}
		else if (name.equalsIgnoreCase("CrazyScreen.crazy_item"))
		{
			// Tablets get the portrait tablet layout in either orientation, and phones get
			// crazy_item whichever way the screen faces.
			if (Metrics.isTablet)
				return R.layout.crazy_item_tablet_portrait;
			else
				return Metrics.isPortrait ? R.layout.crazy_item : R.layout.crazy_item;
		}
		else if (name.equalsIgnoreCase("Subcategory.grid"))
		{
			if (Metrics.isTablet)
				return R.layout.common_grid_tablet;
			else
				return R.layout.common_grid;
		}
		else if (name.equalsIgnoreCase("Subcategory.subcats_layout"))
        {
			// Chooses by orientation alone; Metrics.isTablet is not read, so phones also receive
			// the tablet-named layouts.
			return Metrics.isPortrait ? R.layout.subcategories_layout_tablet_portrait : R.layout.subcategories_layout_tablet_landscape;
        }
		else if (name.equalsIgnoreCase("ItemsListScreen.preview_layout"))
        {
			return Metrics.isPortrait ? R.layout.itemslist_preview_item_portrait : R.layout.itemslist_preview_item_landscape;
        }	
		else if (name.equalsIgnoreCase("Subcategory.grid_item"))
		{
			if (Metrics.isTablet)
				return Metrics.isPortrait ? R.layout.subcategories_gridtile_tablet_portrait : R.layout.subcategories_gridtile_tablet_landscape;
			else
				return R.layout.subcategories_gridtile;
		}			

		// Reached for unknown names and for DetailedItemXScreen on a phone, where the branch above
		// ends without returning; callers must treat 0 as no layout.
		return 0;
	}
	/**
	 * Binds one list row by looking up each child view with findViewById on every call, so the row
	 * must come from a layout containing all six ids. Any exception, such as a missing view, is
	 * logged and the remaining views keep whatever the previous item set.
	 */
	public static void ApplyListItemLayout(ViewGroup rowView, String urlIcon, String productTitle, String category, String categoryFallback, String code, String priceNew, String priceOld, String priceOldFallback){
		try {
			ImageView image = (ImageView)rowView.findViewById(R.id.list_item_icon);
			// The icon is forced to a square of GlobalStorage.LIST_ITEM_IMAGE_SIZE on both sides,
			// overriding the layout's own size.
			image.getLayoutParams().height = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
			image.getLayoutParams().width = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
			// A null URL hides the icon with INVISIBLE rather than GONE, so it keeps its space and
			// the texts stay aligned with rows that have an icon; otherwise the placeholder is set
			// first and the download is started on the same view.
			if (urlIcon != null) {
				image.setImageResource(R.drawable.ico_placeholder);
				new ImageDownloader().DownloadImage(image, urlIcon, false);
				image.setVisibility(View.VISIBLE);
			} else
				image.setVisibility(View.INVISIBLE);

			// Title
			nvkTextView txtName = (nvkTextView) rowView.findViewById(R.id.list_item_product_title);
			if (productTitle != null && !productTitle.trim().equals("")) {
				// Title size is fixed in pixels: TEXT_SIZE_DEFAULT times 1.3 on tablets, truncated
				// to int, so a default of 20 px gives 26 px on a tablet and 20 px on a phone.
				txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
				txtName.SetHtmlText(productTitle);
				txtName.setVisibility(View.VISIBLE);
			} else
				txtName.setVisibility(View.GONE);

			//Categoria
			nvkTextView txtCategory = (nvkTextView) rowView.findViewById(R.id.list_item_product_category);
			// Visible when either string has non-whitespace text; the text shown is category
			// whenever it is non-null, else the fallback, so a null category with fallback "Books"
			// shows "Books".
			if ((category != null && !category.trim().equals("")) || (categoryFallback != null && !categoryFallback.trim().equals("")))
			{
				txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
				txtCategory.SetHtmlText(category != null ? category : categoryFallback);
				txtCategory.setVisibility(View.VISIBLE);
			} else {

				txtCategory.setVisibility(View.GONE);

			}

			nvkTextView txtCode = (nvkTextView) rowView.findViewById(R.id.list_item_per_number);
			if (code != null && !code.trim().equals(""))
			{
				// Auto-sizing is switched on with TEXT_SIZE_TINY_SMALL and TEXT_SIZE_DEFAULT
				// scaled by 1.5 on tablets, and switched off again in the hidden branch; both
				// price fields below follow the same pattern.
				txtCode.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
				txtCode.SetHtmlText(code);
				txtCode.setVisibility(View.VISIBLE);
			} else {
				txtCode.SetAutoSizeOff();
				txtCode.setVisibility(View.GONE);
			}

			nvkTextView txtPriceOld = (nvkTextView) rowView.findViewById(R.id.list_item_price_old);
			// Shown when either the old price or its fallback has text; the old price is
			// preferred, and only the fallback is drawn in black.
			if (( priceOld != null && !priceOld.trim().equals("") ) || (priceOldFallback != null && !priceOldFallback.trim().equals("")))
			{
				txtPriceOld.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
				if (priceOld != null && !priceOld.trim().equals(""))
					txtPriceOld.SetHtmlText(priceOld);
				else {
					txtPriceOld.setTextColor(Color.BLACK);
					txtPriceOld.SetHtmlText(priceOldFallback);
				}
				txtPriceOld.setVisibility(View.VISIBLE);
			} else {
				txtPriceOld.SetAutoSizeOff();
				txtPriceOld.setVisibility(View.GONE);
			}

			nvkTextView txtPrice = (nvkTextView)rowView.findViewById(R.id.list_item_price);
			if (priceNew != null && !priceNew.trim().equals(""))
			{
				txtPrice.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
				txtPrice.SetHtmlText(priceNew);
				txtPrice.setVisibility(View.VISIBLE);
			} else {
				txtPrice.SetAutoSizeOff();
				txtPrice.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);

			return;
		}
	}
	/**
	 * Same binding as ApplyListItemLayout, but it takes the views from a holder instead of
	 * searching the row, and prefixes a non-blank old price with the
	 * product_previous_retail_price_html string and a space. Every holder field it reads must be
	 * non-null; a null one throws, is logged, and stops the binding at that step.
	 */
	public static void ApplyListItemLayout_ViewContent(ListItemLayoutViewHolder holder, String urlIcon, String productTitle, String category, String categoryFallback, String code, String priceNew, String priceOld, String priceOldFallback)
    {
        try
        {
            ImageView image = holder.viewIcon;
            // The holder's views may still carry an earlier item's state, so the icon's tag is
            // cleared before the placeholder and a new download are applied.
            image.setTag(null);
            image.getLayoutParams().height = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
            image.getLayoutParams().width = GlobalStorage.LIST_ITEM_IMAGE_SIZE;
            if (urlIcon != null) {
                image.setImageResource(R.drawable.ico_placeholder);
                new ImageDownloader().DownloadImage(image, urlIcon, false);
                image.setVisibility(View.VISIBLE);
            } else
                image.setVisibility(View.INVISIBLE);
            nvkTextView txtName = holder.viewTitle;
            if (productTitle != null && !productTitle.trim().equals("")) {

                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
                txtName.SetHtmlText(productTitle);
                txtName.setVisibility(View.VISIBLE);
            } else
                txtName.setVisibility(View.GONE);

            nvkTextView txtCategory = holder.viewCategory;
            if ((category != null && !category.trim().equals("")) || (categoryFallback != null && !categoryFallback.trim().equals(""))) {

                txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.3f : 1)));
                txtCategory.SetHtmlText(category != null ? category : categoryFallback);
                txtCategory.setVisibility(View.VISIBLE);
            } else
                txtCategory.setVisibility(View.GONE);

            nvkTextView txtCode = holder.viewCode;
            if (code != null && !code.trim().equals("")) {
                txtCode.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
                txtCode.SetHtmlText(code);
                txtCode.setVisibility(View.VISIBLE);
            } else {
                txtCode.SetAutoSizeOff();
                txtCode.setVisibility(View.GONE);
            }
            nvkTextView txtPriceOld = holder.viewPriceOld;
            if ((priceOld != null && !priceOld.trim().equals("")) || (priceOldFallback != null && !priceOldFallback.trim().equals(""))) {
                txtPriceOld.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
                // With priceOld "12,00" the text becomes the resource string, a space, then
                // "12,00"; the fallback below is shown without that prefix.
                if (priceOld != null && !priceOld.trim().equals(""))
                    txtPriceOld.SetHtmlText(Strings.Get(R.string.product_previous_retail_price_html) + " " + priceOld);
                else {
                    txtPriceOld.setTextColor(Color.BLACK);
                    txtPriceOld.SetHtmlText(priceOldFallback);
                }
                txtPriceOld.setVisibility(View.VISIBLE);
            } else {
                txtPriceOld.SetAutoSizeOff();
                txtPriceOld.setVisibility(View.GONE);
            }
            nvkTextView txtPrice =  holder.viewPrice;
            if (priceNew != null && !priceNew.trim().equals("")) {
                txtPrice.SetAutoSize(Metrics.TEXT_SIZE_TINY_SMALL, Metrics.TEXT_SIZE_DEFAULT * (Metrics.isTablet ? 1.5f : 1f));
                txtPrice.SetHtmlText(priceNew);
                txtPrice.setVisibility(View.VISIBLE);
            } else {
                txtPrice.SetAutoSizeOff();
                txtPrice.setVisibility(View.GONE);
            }
        }
        catch(Exception ex) {ErrorHandler.PrintError(ex);}
    }
}
