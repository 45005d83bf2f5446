/*
 * Reads an order XML document into a fixed six-slot string array holding status, report, time, the
 * raw products text and two totals computed from that text. To get the totals, the products text
 * is split on "]" into products and on "|" into fields, and field 2 times field 4 is summed.
 * returnOrder wraps parse and returns the array even when parse returns null.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;

import java.io.InputStream;

import org.xml.sax.SAXException;

public class OrderParser
{
	// Define that at 0 position we have state order and in 1 report
	// 2 holds the time
	// 3 holds the products list with separator between products ] and inside separator |
	// 4 is total price and 5 is total quantity
	private String[]	orderInfo	= new String[6];

	public String[] returnOrder(InputStream fileStream)
	{
		parse(fileStream);	
		return orderInfo;
	}

	public String[] parse(InputStream fileStream)
	{
		RootElement root = new RootElement("order");
		
		// <order><katastasi>...</katastasi></order>
		Element katastasi = root.getChild("katastasi");
		// <order><report>...</report></order>
		Element report = root.getChild("report");
		// <order><time>...</time></order>
		Element time = root.getChild("time");
		// <order><products>...</products></order>
		Element products = root.getChild("products");
		
		katastasi.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderInfo[0] = body;
			}
		});
		report.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderInfo[1] = body;
			}
		});
		time.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				orderInfo[2] = body;
			}
		});
		products.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				try
				{
					orderInfo[3] = body;
					if(!orderInfo[3].trim().equals(""))
					{
						// Example: "[a|b|2|x|1.5][c|d|3|y|2]" splits into two chunks. Dropping
						// each chunk's first character and splitting on "|" gives quantities 2 and
						// 3 and prices 1.5 and 2, so slot 4 becomes "9.0" and slot 5 becomes "5".
						String byProduct[] = orderInfo[3].split("]");
						int quantity = 0;
						float price = 0;
						for(int i = 0 ; i < byProduct.length ; i++)
						{
							byProduct[i] = byProduct[i].substring(1, byProduct[i].length());
							String byProperty[] = byProduct[i].split("\\|");
							try
							{
								//2 is the quantity , 4 is the price
								price += (Integer.parseInt(byProperty[2])*Float.parseFloat(byProperty[4])); 
								quantity += Integer.parseInt(byProperty[2]);
							}
							catch(Exception e)
							{
								//Reached when fields 2 and 4 can't be parsed
								orderInfo[4] = "0";
								orderInfo[5] = "0";
								// A product whose fields cannot be read counts as one unit and
								// adds no price. The "0" values written here are replaced by the
								// totals after the loop.
								quantity++;
							}
						}
						try
						{
							orderInfo[4] = ""+price;
							orderInfo[5] = ""+quantity;
						}
						catch(Exception e)
						{
							orderInfo[4] = "0";
							orderInfo[5] = "0";
							orderInfo[5] = byProduct.length+"";
						}
					}
					else
					{
						// Blank products text gives zero totals without any splitting.
						orderInfo[4] = "0";
						orderInfo[5] = "0";
					}
				}
				catch(Exception e)
				{
					ErrorHandler.PostError(e);
				}
			}
		});
		try
		{
			Xml.parse(fileStream, Xml.Encoding.UTF_8, root.getContentHandler());
			return orderInfo;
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
