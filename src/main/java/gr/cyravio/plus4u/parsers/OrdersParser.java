/*
 * Fills a caller-supplied Orders object from an orders XML document. Each order element becomes an
 * Order appended to ListOrders, each nested item becomes an OrderItem appended to that order, and
 * message sets Orders.Message. The orderItem and itemItem fields hold the objects being built, so
 * the child text listeners depend on the enclosing start listener having run. Order totals are
 * rebuilt from every item each time an item closes.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.plus4u.structures.Order;
import gr.cyravio.plus4u.structures.OrderItem;
import gr.cyravio.plus4u.structures.Orders;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OrdersParser
{
	private Orders	  orders;
	private Order orderItem;
	private OrderItem itemItem;

	/**
	 * The Orders object passed in must already have its ListOrders, since parse only appends to
	 * it. That object is returned even when parse fails and returns null.
	 */
	public Orders returnOrders(Orders orders, InputStream fileStream)
	{
		this.orders = orders;
		parse(fileStream);
		return this.orders;
	}

	public Orders parse(InputStream fileStream)
	{		
		RootElement root = new RootElement("orders");
		Element message = root.getChild("message");
		Element order = root.getChild("order");
		Element date = order.getChild("date");
		Element code = order.getChild("code");
		Element status = order.getChild("status");
		Element items = order.getChild("items");
		Element item = items.getChild("item");
		Element itemCode = item.getChild("kodikos");
		Element title = item.getChild("title");
		Element quantity = item.getChild("quantity");
		Element price = item.getChild("price");
		
		order.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{			
				orderItem = new Order();
			}
		});
		order.setEndElementListener(new EndElementListener()
		{
			public void end()
			{			
				orders.ListOrders.add(orderItem);
			}
		});		
		item.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{			
				itemItem = new OrderItem();
			}
		});
		item.setEndElementListener(new EndElementListener()
		{
			public void end()
			{			
				// The totals are reset and rebuilt over the whole item list rather than
				// incremented, so after the last item they cover all items. Example: items (price
				// 2.5, quantity 2) and (1.0, 3) give TotalPrice 8.0 and TotalQuantity 5.
				orderItem.Items.add(itemItem);
				
				orderItem.TotalPrice = 0;
				orderItem.TotalQuantity = 0;
				
				for (int x = 0; x < orderItem.Items.size(); x++)
				{
					float price = (orderItem.Items.get(x).Price);
					price = price * orderItem.Items.get(x).Quantity;
					orderItem.TotalPrice += (price * 100) / 100;
					orderItem.TotalQuantity += orderItem.Items.get(x).Quantity;
				}				
			}
		});	
		message.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orders.Message = body;
			}
		});
		date.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderItem.Date = body;
			}
		});
		code.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderItem.Code = body;
			}
		});
		status.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderItem.Status = body;
			}
		});		
		itemCode.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				itemItem.Code = body;
			}
		});
		title.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				itemItem.Title = body;
			}
		});
		quantity.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// Empty or null quantity text counts as 0. Any other non-numeric text makes
				// Integer.parseInt throw.
				itemItem.Quantity = Integer.parseInt(Strings.isEmptyOrNull(body) ? "0" : body);
			}
		});
		price.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// Price follows the same empty-as-zero rule and is parsed as a float.
				itemItem.Price = Float.parseFloat(Strings.isEmptyOrNull(body) ? "0" : body);
			}
		});
		try
		{
			Xml.parse(fileStream, Xml.Encoding.UTF_8, root.getContentHandler());		
			return orders;
		}
		catch (SAXException saxe)
		{
			ErrorHandler.PostError(saxe);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		return null;
	}
}
