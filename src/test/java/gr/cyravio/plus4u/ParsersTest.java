package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gr.cyravio.plus4u.parsers.CrazyParser;
import gr.cyravio.plus4u.parsers.FiltersParser;
import gr.cyravio.plus4u.parsers.ItemXParser;
import gr.cyravio.plus4u.parsers.LinkCategoryParser;
import gr.cyravio.plus4u.parsers.LinkxParser;
import gr.cyravio.plus4u.parsers.MainScreenContents;
import gr.cyravio.plus4u.parsers.OrderParser;
import gr.cyravio.plus4u.parsers.OrdersParser;
import gr.cyravio.plus4u.parsers.ResponseParser;
import gr.cyravio.plus4u.parsers.SpecialsParser;
import gr.cyravio.plus4u.parsers.SubcategoryParser;
import gr.cyravio.plus4u.parsers.VProductsParser;
import gr.cyravio.plus4u.parsers.WishlistParser;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.RemoteFiles;
import gr.cyravio.plus4u.structures.CatItems;
import gr.cyravio.plus4u.structures.CrazyStuff;
import gr.cyravio.plus4u.structures.FilterGroup;
import gr.cyravio.plus4u.structures.ItemX;
import gr.cyravio.plus4u.structures.ListItems;
import gr.cyravio.plus4u.structures.Orders;
import gr.cyravio.plus4u.structures.Special;
import gr.cyravio.plus4u.structures.WishlistDataObject;
import host.AppHost;
import shopserver.ShopServer;

/**
 * The parsers on the replies of the stand-in server (stubs/catalogue.json), fetched as the screens fetch them:
 * the fields the screens read, and what a cut-off reply gives the callers. They run in the app's process as
 * Robolectric starts it from the manifest (ApplicationClass sets up folders, request pairs and error reports).
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static final String SHOP = "https://www.shop.example/android/";

    /** Remote.DownloadFile as the screens call it, into the cache file named. */
    private static File download(String url, String name, Map<String, String> form) {
        File file = new File(LocalFiles.CacheDirectory + name);
        assertTrue(url, form == null ? Remote.DownloadFile(url, file) : Remote.DownloadFile(url, file, form));
        return file;
    }

    private static InputStream in(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** The first half of a reply, as a dropped connection leaves it. */
    private static InputStream half(File file) throws IOException {
        byte[] reply = Files.readAllBytes(file.toPath());
        return new ByteArrayInputStream(Arrays.copyOf(reply, reply.length / 2));
    }

    /** Leaves only the first half of the reply in the file, as a dropped connection does. */
    private static File cut(File file) throws IOException {
        byte[] reply = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(reply, reply.length / 2));
        return file;
    }

    /** The request pairs with the user's e-mail and password, as the account screens send them. */
    private static Map<String, String> account(String password) {
        Map<String, String> pairs = Remote.GetDefaultNameValuePairs();
        pairs.put("email", "demo@shop.example");
        pairs.put("password", password);
        return pairs;
    }

    @Test
    public void catalogueAndBasketParsers() throws Exception {
        ShopServer.start();
        // Started as on a device: MainScreenContents keeps the logo settings through the current activity, and
        // the lists it fills (delivery, payment options) are the ones that the basket's replies refresh.
        AppHost.start();
        File catsx = download("https://www.plus4u.gr/android/catsx.php", "parsers_catsx.xml", Remote.GetDefaultNameValuePairs());
        MainScreenContents home = new MainScreenContents().parse(in(catsx));
        assertEquals(4, home.categories.size());
        assertEquals("1", home.categories.get(0).cat);
        assertEquals("Home & Kitchen", home.categories.get(2).catName);
        assertEquals("https://app.shop.example/showcase?id=500", home.banners.get(0).link);
        assertEquals("plus4ugr://specials", home.horizontalScrollItems.get(0).LinkUrl);
        assertEquals(1, home.horizontalScrollItems.get(3).Bar);
        assertEquals("Thessaloniki shop", home.pickup_points.get(1).title);
        assertEquals("3", home.splashId);
        assertEquals("12", home.newsletterId);
        assertEquals(3, GlobalStorage.DeliveryOptions.size());
        assertEquals("7", GlobalStorage.Areas.get(GlobalStorage.Areas.size() - 1).value); // "-1" (a prompt) is left out
        assertEquals(4, GlobalStorage.Areas.size());
        assertEquals("#0D47A1", Application.current_activity.getSharedPreferences("settings", 0).getString("logo_color", null));
        assertNull(new MainScreenContents().parse(half(catsx)));

        SubcategoryParser subcategories = new SubcategoryParser();
        File subcatsx = download(SHOP + "subcatsx.php?cat=1", "parsers_subcatsx.xml", null);
        CatItems phones = subcategories.returnCatItems(in(subcatsx), subcatsx);
        assertEquals("Phones", subcategories.pageTitle);
        assertEquals("101", phones.get(0).linkId);
        assertEquals("12", phones.get(1).subCat);
        assertEquals("", phones.get(1).linkId); // no list of its own: it opens its subcategories
        assertEquals(1, subcategories.subcats.size()); // an empty hn joins the group before it
        assertEquals(2, subcategories.subcats.get(0).subcats.size());
        assertNull(new SubcategoryParser().parse(half(subcatsx)));

        File linksx = download("https://www.store.example/android/linksx.php?id=500", "parsers_linksx.xml", null);
        LinkCategoryParser showcase = new LinkCategoryParser().parse(in(linksx), linksx);
        assertEquals("500", showcase.CurrentCategory.linkId); // the first link category is the showcase itself
        assertEquals("1", showcase.CurrentCategory.linkType);
        assertEquals(Arrays.asList("Smartphones", "Cases", "Chargers"),
                Arrays.asList(showcase.Categories.get(0).linkName, showcase.Categories.get(1).linkName, showcase.Categories.get(2).linkName));
        assertEquals("https://app.shop.example/item?id=1001", showcase.Slides.get(0).TargetUrl);
        assertEquals("1003", showcase.SuggestedItems.get(1).Id);
        assertEquals("189.90", showcase.SuggestedItems.get(1).Price);
        assertNull(new LinkCategoryParser().parse(half(linksx), linksx));

        File filtersx = download(SHOP + "filtersx.php?id=101", "parsers_filtersx.xml", null);
        List<FilterGroup> filters = new FiltersParser().parse(in(filtersx));
        assertEquals("fid-1", filters.get(0).getFilterKey());
        assertEquals("Brand", filters.get(0).getFilterTitle());
        assertEquals("Globex", filters.get(0).getFilter(1).getFilterName());
        assertEquals("4", filters.get(0).getFilter(1).getFilterKey());
        assertEquals(3, filters.get(1).filterCount());
        assertTrue(new FiltersParser().parse(half(filtersx)).size() < 3); // the groups read before the cut

        LinkxParser list = new LinkxParser();
        File listx = download(SHOP + "listx.php?id=101&orderby=0", "parsers_listx.xml", null);
        ListItems smartphones = list.returnListItems(in(listx), listx);
        assertEquals("Smartphones", list.pageTitle);
        assertTrue(list.hasFilters);
        assertEquals(3, smartphones.size());
        assertEquals("1001", smartphones.get(0).subcode);
        assertEquals("449.00", smartphones.get(0).priceOld);
        assertTrue(smartphones.get(0).isSupercode);
        assertFalse(smartphones.get(2).isSupercode);
        assertEquals("Ships in 3-5 days", smartphones.get(1).availability);
        assertEquals(0, new LinkxParser().returnListItems(in(download(SHOP + "listx.php?id=101&page=2&orderby=0", "parsers_listx2.xml", null)), null).size());
        assertTrue(new LinkxParser().returnListItems(in(cut(listx)), listx).size() < 3); // the items read before the cut
        assertFalse("a cut-off list is deleted, to be downloaded again", listx.exists());

        File itemx = download(SHOP + "itemx.php?id=1001", "parsers_itemx.xml", null);
        ItemX phone = new ItemXParser().returnItem(in(itemx), itemx);
        assertEquals("1001", phone.Id);
        assertEquals("Acme Phone X 128GB Black", phone.Title);
        assertEquals("399.00", phone.Price);
        assertTrue(phone.Description.contains("<b>Acme Phone X</b>"));
        assertEquals(3, (int) phone.imageCount);
        assertEquals(3, phone.imageBigUrls.size());
        assertTrue(phone.WarrantyBanner);
        assertEquals("SC-100", phone.supercode);
        assertEquals("1002", phone.comboList.get(1).id);
        assertTrue(phone.comboList.get(1).isAvailable);
        assertEquals(3, phone.userComments.size());
        assertEquals("1004", phone.AlsoItems.get(0).Id);
        assertEquals("24.50", phone.AlsoItems.get(1).Price);
        ItemX more = new ItemXParser().returnItem(Remote.ConvertResponseToInputStream(
                Remote.GetRemoteData(SHOP + "comments.php?id=1008&p=1")), null);
        assertTrue(more.UserRatingHeader.contains("from 7 ratings"));
        assertEquals(2, more.userComments.size());
        int errors = ((List<?>) ShopServer.state().get("errors")).size();
        assertNull(new ItemXParser().returnItem(in(cut(itemx)), itemx));
        assertFalse("a cut-off product is deleted, to be downloaded again", itemx.exists());
        AppHost.waitFor(() -> ((List<?>) ShopServer.state().get("errors")).size() > errors, 30000); // and reported

        Map<String, String> basket = Remote.GetDefaultNameValuePairs();
        basket.put("id", "1004");
        basket.put("basket", "1004x1");
        basket.put("shipping_method", "1");
        VProductsParser products = new VProductsParser();
        String validated = Remote.GetRemoteData(SHOP + "productsx.php", basket);
        ListItems rows = products.parse(Remote.ConvertResponseToInputStream(validated));
        assertEquals("1004", rows.get(0).id);
        assertEquals("14.90", rows.get(0).price);
        assertEquals("In stock", rows.get(0).availability);
        assertEquals(3.5f, products.shipping_cost, 0.001); // under the free-shipping amount
        assertTrue(products.box_now_available);
        assertEquals("3", GlobalStorage.DeliveryOptions.get(2).value);
        assertTrue(GlobalStorage.DeliveryOptions.get(2).box_now);
        assertEquals(4, GlobalStorage.PaymentOptions.size());
        assertNull(new VProductsParser().parse(Remote.ConvertResponseToInputStream(validated.substring(0, validated.length() / 2))));
        ListItems promo = new VProductsParser().parse(Remote.ConvertResponseToInputStream(
                Remote.GetRemoteData("https://shop.example/android/promocheckout.php?products=1004")));
        assertEquals(Arrays.asList("1005", "1012"), Arrays.asList(promo.get(0).id, promo.get(1).id));
        assertEquals("19.90", promo.get(0).price); // the promotion's price

        Map<String, String> form = Remote.GetDefaultNameValuePairs();
        form.put("products", "1x1004 14.90");
        form.put("EMail", "not an address");
        Map<String, String> refused = new ResponseParser().parse(Remote.GetRemoteData("https://shop.example/android/checkout.php", form));
        assertEquals("failed", refused.get("result"));
        assertEquals("", refused.get("order_id"));
        assertEquals("Please give a valid e-mail address.", refused.get("message"));
        Map<String, String> broken = new ResponseParser().parse("<order><orderid>1</orderid><orderresult>successful");
        assertEquals("error", broken.get("result"));
        assertEquals("", broken.get("order_id"));
    }

    @Test
    public void offersAndAccountParsers() throws Exception {
        ShopServer.start();
        File specials = download(SHOP + "eshopspecials.php", "plus4u_specials.xml", null);
        Special special = new SpecialsParser().parse(in(specials));
        assertEquals("1008", special.getId());
        assertEquals("149.00", special.getPrice());
        assertTrue(special.getTimeLeft() > 0);
        assertTrue(special.getDescr1().contains("Today only"));
        assertTrue(special.getProductImage().endsWith("special_brown_600x400.png"));
        assertTrue(special.getImagePrice().endsWith("special_price_red_600x120.png"));
        assertNull(new SpecialsParser().parse(half(specials)));

        File crazy = download("https://www.store.example/android/crazysundays.php", "parsers_crazy.xml", null);
        CrazyStuff offers = new CrazyParser().returnCrazyStuff(in(crazy));
        assertEquals(5, offers.size()); // the banner row, then the offers
        assertEquals("1011", offers.get(1).getId());
        assertEquals(449f, offers.get(1).getPriceCrazy(), 0.001);
        assertEquals(549f, offers.get(1).getPriceOld(), 0.001);
        assertEquals("Out of stock", offers.get(3).getAvailability());
        assertTrue(new CrazyParser().returnCrazyStuff(half(crazy)).size() < 5); // the offers read before the cut
        assertNull(new CrazyParser().parse(half(crazy)));

        String reply = Remote.GetRemoteData(SHOP + "orders.php", account("demo1234"));
        Orders orders = new OrdersParser().returnOrders(new Orders(), Remote.ConvertResponseToInputStream(reply));
        assertEquals("2603140001", orders.ListOrders.get(0).Code);
        assertEquals("14/03/2026 10:20", orders.ListOrders.get(0).Date);
        assertEquals(2, orders.ListOrders.get(0).Items.size());
        assertEquals(3, orders.ListOrders.get(0).TotalQuantity);
        assertEquals(2 * 14.9 + 24.5, orders.ListOrders.get(0).TotalPrice, 0.01);
        Map<String, String> stranger = account("wrong");
        Orders none = new OrdersParser().returnOrders(new Orders(), Remote.ConvertResponseToInputStream(Remote.GetRemoteData(SHOP + "orders.php", stranger)));
        assertTrue(none.ListOrders.isEmpty());
        assertFalse(none.Message.isEmpty());
        assertTrue(new OrdersParser().returnOrders(new Orders(), // the orders read before the cut: none
                Remote.ConvertResponseToInputStream(reply.substring(0, reply.length() / 2))).ListOrders.isEmpty());

        File status = download(SHOP + "status.php?id=2603140001", "parsers_status.xml", null);
        String[] order = new OrderParser().parse(in(status));
        assertEquals("14", order[0]);
        assertEquals("Completed", order[1]);
        assertEquals("14/03/2026 10:20", order[2]);
        assertEquals(2 * 14.9 + 24.5, Float.parseFloat(order[4]), 0.01);
        assertEquals("3", order[5]);
        assertEquals("", new OrderParser().parse(in(download(SHOP + "status.php?id=1", "parsers_status1.xml", null)))[0]); // not found
        assertNull(new OrderParser().parse(half(status)));

        File wishlist = download(RemoteFiles.PAGE_WISHLIST, "parsers_wishlist.xml", account("demo1234"));
        WishlistDataObject wishes = new WishlistParser().parse(in(wishlist));
        assertTrue(wishes.isResultOK);
        assertEquals(2, wishes.totalItems);
        assertEquals("1006", wishes.items.get(0).id);
        assertEquals("Playbox 5 console", wishes.items.get(1).title);
        assertEquals("499.00", wishes.items.get(1).price);
        assertFalse(new WishlistParser().parse(in(download(RemoteFiles.PAGE_WISHLIST, "parsers_wishlist.xml", stranger))).isResultOK);
        assertNull(new WishlistParser().parse(half(wishlist)));
    }
}
