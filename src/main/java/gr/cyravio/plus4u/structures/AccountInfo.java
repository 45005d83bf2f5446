/*
 * Holds a shopper's profile, saved addresses and invoice details, and checkout choices, and moves
 * them between the "accountdata" SharedPreferences file, server XML replies and a validation step.
 * GetDataFromUserPreferences, SaveDataLocally and SaveAddressesAndInvoicesLocally share one key
 * scheme: flat profile keys, numbered address_N_ and invoice_N_ slots, and selections stored by
 * title or option value. AutoLogin sends a login request on a worker thread, parses the XML reply
 * into a new instance through createFromXML, saves it locally on success and posts a toast and
 * menu refresh to the main thread. Delete asks the server to send an account deletion email and
 * reports the JSON status in a Result.
 */
package gr.cyravio.plus4u.structures;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.widget.Toast;

import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.fragments.LoginDialog;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.statics.SwipeMenu;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Callers read and write the public fields directly; addresses and invoices are set by the
 * constructor and replaced by createFromXML, and the loops below assume they are non-null.
 */
public class AccountInfo implements Cloneable {
	/**
	 * Body of the server's message element; ParseAutoLoginResponse counts an empty value as a
	 * successful login.
	 */
	public String message;
	public String firstName;
	public String lastName;
	public String email;
	public String gender;
	public String phone;
	public String fax;

	public String mobile;
	/**
	 * Built by ValidateData as a localized prompt, a newline, then comma-separated field names; it
	 * is reset at the start of every validation.
	 */
	public String missingFieldsMessage;
	public String age;
	
	/**
	 * Refers to one element of addresses, found by title; SaveDataLocally stores only its title
	 * under selectedAddress, and loading resolves that title back to a list element.
	 */
	public AccountInfoAddress selectedAddress;
	public AccountInfoInvoice selectedInvoice;
	
	public PickupPoint pickup_point;
	
	public DeliveryOption deliveryOption; 
	public PaymentOption paymentOption;
	public PaymentBank paymentBank;
	public CreditType creditType;
	
	public boolean isQuickOrder=false;
	public boolean savePressed=false;
	
	/**
	 * GetDataFromUserPreferences sets this only when the selected invoice has all six fields
	 * filled; ValidateData checks invoice data only when it is true.
	 */
	public boolean isInvoice=false;
	
	public ArrayList<AccountInfoInvoice> invoices;
	public ArrayList<AccountInfoAddress> addresses;
	
	public String fb_access_token="";
	public String fb_user_id="";
	/**
	 * Stays null when the stored date is absent or cannot be parsed.
	 */
	public Date fb_token_expired=null;
	
	public float shipping_cost;
	
	/**
	 * Scratch objects used only while createFromXML runs: an item's start listener creates one,
	 * its field listeners fill it, and its end listener appends it to the list.
	 */
	private AccountInfoInvoice parserInvoice;
	private AccountInfoAddress parserAddress;
	
	/**
	 * Lists are created up front so lookups, saves and clear loops work on a fresh instance
	 * without null checks.
	 */
	public AccountInfo()
	{
		//Initialize all Array Lists
		invoices=new ArrayList<AccountInfoInvoice>();
		addresses=new ArrayList<AccountInfoAddress>();
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Shallow copy through Object.clone: the copy has its own field slots but shares the same
	 * lists, address, invoice and option objects with the original, so editing an address in the
	 * copy also changes it in the original. Any failure is reported and yields null.
	 */
	public AccountInfo copyClass()
	{
		AccountInfo result=null;
		
		try
		{
			result=(AccountInfo) this.clone();
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return result;
	}
	
	/**
	 * Returns 0 when everything passes, 1 for a missing name or a missing or malformed email, 2
	 * for delivery address problems and 3 for invoice problems. Groups are checked in that order
	 * and the method returns at the first group with problems, so missingFieldsMessage lists only
	 * that group. Any exception also returns 1.
	 */
	public int ValidateData()
	{
		try
		{
			// Reset so repeated calls do not append to an earlier result.
			missingFieldsMessage="";
			
			// First and last name count as a single missing item when either one is blank.
			if (Strings.NullToEmpty(firstName).equals("") || Strings.NullToEmpty(lastName).equals(""))
			{
				missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountscreen_please_fill_fields_onoma);
			}
			
			if (Strings.NullToEmpty(email).equals(""))
			{
				missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountscreen_please_fill_fields_email);
			}
			else if (!email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
			{
				missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountscreen_please_fill_fields_email);
			}
			
			if (missingFieldsMessage.length()>0)
			{
				// The prompt is put in front only once, after all items of this group have been
				// joined with ", ".
				missingFieldsMessage=ApplicationClass.context.getString(R.string.please_fill_fields) + "\n" + missingFieldsMessage;
			
				return 1;
			}
			
			//Check for Delivery Option
			if (deliveryOption.isDelivery && !deliveryOption.box_now)
			{			
				// Address checks apply only to delivery options that are not box_now;
				// deliveryOption must be non-null here, otherwise the dereference above throws and
				// the catch returns 1.
				if (selectedAddress==null)
				{
					missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_select_delivery_address);
				}
				else
				{
					if (Strings.NullToEmpty(selectedAddress.address).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_fill_fields_address);
					}
					
					if (Strings.NullToEmpty(selectedAddress.addressno).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_fill_fields_address);
					}
					
					if (Strings.NullToEmpty(selectedAddress.city).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_fill_fields_city);
					}
					
					if (Strings.NullToEmpty(selectedAddress.tk).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_fill_fields_tk);
					}
				}
			}
			
			// The message can only be non-empty here because of the delivery checks, since the
			// first group has already returned.
			if (missingFieldsMessage.length()>0)
			{
				missingFieldsMessage=ApplicationClass.context.getString(R.string.please_fill_fields) + "\n" + missingFieldsMessage;
			
				return 2;
			}
			
			//Check for Invoice Option
			if (isInvoice)
			{
				// Invoice data is required only when isInvoice is set; a null selection adds one
				// item instead of checking the individual fields.
				if (selectedInvoice==null)
				{
					missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountaddress_please_select_invoice_data);
				}
				else
				{
					if (Strings.NullToEmpty(selectedInvoice.company).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_company);
					}
					
					if (Strings.NullToEmpty(selectedInvoice.profession).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_profession);
					}
					
					if (Strings.NullToEmpty(selectedInvoice.address).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_address);
					}
					
					if (Strings.NullToEmpty(selectedInvoice.phone).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_phone);
					}
					
					if (Strings.NullToEmpty(selectedInvoice.afm).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_afm);
					}
					
					if (Strings.NullToEmpty(selectedInvoice.doy).equals(""))
					{
						missingFieldsMessage += (missingFieldsMessage.length()>0 ? ", " : "") + ApplicationClass.context.getString(R.string.accountinvoice_please_fill_fields_doy);
					}
				}				
			}
			
			if (missingFieldsMessage.length()>0)
			{
				missingFieldsMessage=ApplicationClass.context.getString(R.string.please_fill_fields) + "\n" + missingFieldsMessage;
			
				return 3;
			}
			
			// All three groups passed and missingFieldsMessage is empty.
			return 0;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		// Reached only after an exception, which is reported and mapped to the same code as
		// missing personal data.
		return 1;
	}
	
	/**
	 * Linear search for the first address whose title equals mTitle exactly, case-sensitive. A
	 * null mTitle yields null because equals(null) is false; an element with a null title throws
	 * inside the loop, and the swallowed exception also yields null even if a later element would
	 * match.
	 */
	public AccountInfoAddress getAddressDataByTitle(String mTitle)
	{
		try
		{
			for (int i=0;i<addresses.size();i++)
			{
				if (addresses.get(i).title.equals(mTitle))
				{
					return addresses.get(i);
				}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	/**
	 * Same first-match title search as getAddressDataByTitle, over invoices, with the same null
	 * handling.
	 */
	public AccountInfoInvoice getInvoiceDataByTitle(String mTitle)
	{
		try
		{
			for (int i=0;i<invoices.size();i++)
			{
				if (invoices.get(i).title.equals(mTitle))
				{
					return invoices.get(i);
				}
			}
		}
		catch (Exception ex)
		{}
		
		return null;
	}
	
	/**
	 * Sets isDefault to false on every address; the selection fields are not touched.
	 */
	public void ClearDefaultAddress()
	{
		try
		{
			for (int i=0;i<addresses.size();i++)
			{
				addresses.get(i).isDefault=false;
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	public void ClearDefaultInvoice()
	{
		try
		{
			for (int i=0;i<invoices.size();i++)
			{
				invoices.get(i).isDefault=false;
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Reloads this instance from preferences, replacing both lists, and returns this for chaining.
	 * If an exception stops the load partway, fields read so far keep their new values and the
	 * rest keep their old ones.
	 */
	public AccountInfo GetDataFromUserPreferences()
	{
		try
		{
			SharedPreferences settings = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			
			addresses.clear();
			invoices.clear();
			
			firstName=settings.getString("firstName", "");
			lastName=settings.getString("lastName", "");
			email=settings.getString("email", "");
			gender=settings.getString("gender", "");
			phone=settings.getString("phone", "");
			mobile=settings.getString("mobile", "");
			fax=settings.getString("fax", "");
			age=settings.getString("age", "");
			
			// Reads slots address_0_, address_1_, and so on, until the first slot with an empty or
			// missing title. With titles stored in slots 0 and 1 only, two addresses load and slot
			// 2 ends the loop; an address saved with an empty title therefore hides itself and
			// every later slot.
			for (int i=0;true;i++)
			{
				String prefix="address_" + String.valueOf(i) + "_";
				
				if (settings.getString(prefix+"title", "").equals(""))
				{
					break;
				}
				else
				{
					AccountInfoAddress address=new AccountInfoAddress();
					address.title=settings.getString(prefix+"title", "");
					address.address=settings.getString(prefix+"address", "");
					address.addressno=settings.getString(prefix+"addressno", "");
					address.tk=settings.getString(prefix+"tk", "");
					address.city=settings.getString(prefix+"city", "");
					address.area=settings.getString(prefix+"area", "");
					address.phone=settings.getString(prefix+"phone", "");
					address.phone2=settings.getString(prefix+"phone2", "");
					address.comment=settings.getString(prefix+"comment", "");
					// A stored "0", which is also the default when the key is absent, sets
					// countryGreece true; any other value such as "1" sets it false.
					address.countryGreece=settings.getString(prefix+"country", "0").equals("0");
					
					addresses.add(address);
				}
			}
			
			// Invoices use the same slot scheme as addresses and also stop at the first empty
			// title.
			for (int i=0;true;i++)
			{
				String prefix="invoice_" + String.valueOf(i) + "_";
				
				if (settings.getString(prefix+"title", "").equals(""))
				{
					break;
				}
				else
				{
					AccountInfoInvoice invoice=new AccountInfoInvoice();
					invoice.title=settings.getString(prefix+"title", "");
					invoice.company=settings.getString(prefix+"company", "");
					invoice.profession=settings.getString(prefix+"profession", "");
					invoice.address=settings.getString(prefix+"address", "");
					invoice.afm=settings.getString(prefix+"afm", "");
					invoice.doy=settings.getString(prefix+"doy", "");
					invoice.phone=settings.getString(prefix+"phone", "");
					
					invoices.add(invoice);
				}
			}
			
			// Selections are resolved after both lists are loaded, because the lookups search
			// those lists; a missing key passes null and gives a null selection.
			selectedAddress=getAddressDataByTitle(settings.getString("selectedAddress", null));
			selectedInvoice=getInvoiceDataByTitle(settings.getString("selectedInvoice", null));
			
			// Options are restored by looking up their stored value, or id for the pickup point,
			// in GlobalStorage; the null default is passed straight to the lookup.
			deliveryOption=GlobalStorage.getDeliveryOptionByValue(settings.getString("deliveryOption", null));
			
			pickup_point=GlobalStorage.getPickupPointByValue(settings.getString("pickup_point", null));
			
			paymentOption=GlobalStorage.getPaymentOptionByValue(settings.getString("paymentOption", null));
			
			paymentBank=GlobalStorage.getPaymentBankByValue(settings.getString("paymentBank", null));
			
			creditType=GlobalStorage.getCreditTypeByValue(settings.getString("creditType", null));
			
			fb_access_token=settings.getString("fb_access_token", "");
			fb_user_id=settings.getString("fb_user_id", "");
			
			try
			{
				// A missing key passes null to parse, and a value not in yyyy/MM/dd form fails to
				// parse; either way the inner catch sets null without stopping the rest of the
				// load.
				fb_token_expired=new SimpleDateFormat("yyyy/MM/dd").parse(settings.getString("fb_token_expired", null));
			}
			catch (Exception ex)
			{
				fb_token_expired=null;
			}
			
			if (selectedInvoice!=null)
			{
				// True only when all six invoice fields are non-empty; for example, an invoice
				// missing only doy leaves isInvoice false. Fields loaded above default to "", so
				// none are null here.
				isInvoice=(selectedInvoice.company.length()>0 && selectedInvoice.profession.length()>0 && selectedInvoice.address.length()>0 && selectedInvoice.phone.length()>0 && selectedInvoice.afm.length()>0 && selectedInvoice.doy.length()>0);
			}
			else
			{
				isInvoice=false;
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return this;
	}
	
	/**
	 * Writes the profile, the current selections and, when logged in, the session data, then the
	 * lists. Each put is committed separately, so an exception midway leaves earlier keys already
	 * written. A null selection or option skips its key, which leaves any earlier stored value in
	 * place. Returns true unless an exception reaches the outer catch.
	 */
	public boolean SaveDataLocally()
	{
		try
		{
			SharedPreferences settings = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			
			settings.edit().putString("firstName", Strings.NullToEmpty(firstName)).commit();
			settings.edit().putString("lastName", Strings.NullToEmpty(lastName)).commit();
			settings.edit().putString("email", Strings.NullToEmpty(email)).commit();
			settings.edit().putString("gender", Strings.NullToEmpty(gender)).commit();
			settings.edit().putString("phone", Strings.NullToEmpty(phone)).commit();
			settings.edit().putString("fax", Strings.NullToEmpty(fax)).commit();
			settings.edit().putString("mobile", Strings.NullToEmpty(mobile)).commit();
			settings.edit().putString("age", Strings.NullToEmpty(age)).commit();
			
			if (selectedAddress!=null)
			{
				settings.edit().putString("selectedAddress", Strings.NullToEmpty(selectedAddress.title)).commit();
			}
			
			if (selectedInvoice!=null)
			{
				settings.edit().putString("selectedInvoice", Strings.NullToEmpty(selectedInvoice.title)).commit();
			}
			
			if (deliveryOption!=null)
			{
				settings.edit().putString("deliveryOption", Strings.NullToEmpty(deliveryOption.value)).commit();
			}
			
			if (pickup_point!=null)
			{
				settings.edit().putString("pickup_point", Strings.NullToEmpty(pickup_point.id)).commit();
			}
			
			if (paymentOption!=null)
			{
				settings.edit().putString("paymentOption", Strings.NullToEmpty(paymentOption.value)).commit();
			}
			
			if (paymentBank!=null)
			{
				settings.edit().putString("paymentBank", Strings.NullToEmpty(paymentBank.value)).commit();
			}
			
			if (creditType!=null)
			{
				settings.edit().putString("creditType", Strings.NullToEmpty(creditType.value)).commit();
			}
			
			// When logged in, the session username overwrites the email written above, and the
			// session credentials and Facebook data from ApplicationClass are stored. Each write
			// has its own try, so one failure, for example a null fb_token_expired, does not skip
			// the others.
			if (ApplicationClass.isLoggedIn)
			{
				try
				{
					settings.edit().putString("email", ApplicationClass.Username).commit();
				}
				catch (Exception ex) {}
				
				try
				{
					settings.edit().putString("username", ApplicationClass.Username).commit();
				}
				catch (Exception ex) {}
				
				try
				{
					settings.edit().putString("password", Strings.EncryptAscii(ApplicationClass.Password)).commit();
				}
				catch (Exception ex) {}
				
				try
				{
					settings.edit().putString("fb_access_token", ApplicationClass.fb_access_token).commit();
				}
				catch (Exception ex) {}
				
				try
				{
					settings.edit().putString("fb_user_id", ApplicationClass.fb_user_id).commit();
				}
				catch (Exception ex) {}
				
				try
				{
					settings.edit().putString("fb_token_expired", ApplicationClass.fb_token_expired.toString()).commit();
				}
				catch (Exception ex) {}
			}
			
			// Its boolean result is not checked; it catches its own exceptions, so this method
			// still returns true after a failed list save.
			SaveAddressesAndInvoicesLocally();
			
			return true;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return false;
		}
	}
	
	/**
	 * Writes slots 0 to 19 for each list through one editor and a single commit. Slots past the
	 * list size are removed, so a shorter list leaves no stale entries for
	 * GetDataFromUserPreferences to read back: with 3 addresses, slots 0 to 2 are written and 3 to
	 * 19 removed. Elements from index 20 on are not stored.
	 */
	public boolean SaveAddressesAndInvoicesLocally()
	{
		try
		{
			SharedPreferences settings = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			
			SharedPreferences.Editor editor=settings.edit();

			for (int i=0;i<20;i++)
			{
				String prefix="address_" + String.valueOf(i) + "_";
				
				if (i<addresses.size())
				{
					AccountInfoAddress address=addresses.get(i);
					
					editor
							.putString(prefix+"title", Strings.NullToEmpty(address.title))
							.putString(prefix+"address", Strings.NullToEmpty(address.address))
							.putString(prefix+"addressno", Strings.NullToEmpty(address.addressno))
							.putString(prefix+"tk", Strings.NullToEmpty(address.tk))
							.putString(prefix+"city", Strings.NullToEmpty(address.city))
							.putString(prefix+"area", Strings.NullToEmpty(address.area))
							.putString(prefix+"phone", Strings.NullToEmpty(address.phone))
							.putString(prefix+"phone2", Strings.NullToEmpty(address.phone2))
							.putString(prefix+"comment", Strings.NullToEmpty(address.comment))
							.putString(prefix+"country", address.countryGreece ? "0" : "1")
					;
				}
				else
				{
					editor
							.remove(prefix+"title")
							.remove(prefix+"address")
							.remove(prefix+"addressno")
							.remove(prefix+"tk")
							.remove(prefix+"city")
							.remove(prefix+"area")
							.remove(prefix+"phone")
							.remove(prefix+"phone2")
							.remove(prefix+"comment")
							.remove(prefix+"country")
					;
				}
			}
			
			for (int i=0;i<20;i++)
			{
				String prefix="invoice_" + String.valueOf(i) + "_";
				
				if (i<invoices.size())
				{
					AccountInfoInvoice invoice=invoices.get(i);
					
					editor
							.putString(prefix+"title", Strings.NullToEmpty(invoice.title))
							.putString(prefix+"company", Strings.NullToEmpty(invoice.company))
							.putString(prefix+"profession", Strings.NullToEmpty(invoice.profession))
							.putString(prefix+"address", Strings.NullToEmpty(invoice.address))
							.putString(prefix+"afm", Strings.NullToEmpty(invoice.afm))
							.putString(prefix+"doy", Strings.NullToEmpty(invoice.doy))
							.putString(prefix+"phone", Strings.NullToEmpty(invoice.phone))
					;
				}
				else
				{
					editor
							.remove(prefix+"title")
							.remove(prefix+"company")
							.remove(prefix+"profession")
							.remove(prefix+"address")
							.remove(prefix+"afm")
							.remove(prefix+"doy")
							.remove(prefix+"phone")
					;
				}
			}
			
			editor.commit();

			return true;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return false;
		}
	}
	
	/**
	 * Clears the whole accountdata file, including lists, selections and stored credentials, but
	 * only when the stored email is empty or absent; a stored email leaves everything as it is.
	 */
	public static void CreateEmptyUserAccountSharedPreferences()
	{
		SharedPreferences settings = ApplicationClass.context.getSharedPreferences("accountdata", 0);
		
		if (!settings.getString("email", "").equals(""))
		{
			// If user email is not empty, then return
			// and value will not be cleared.
			return;
		}
		
		settings.edit().clear().commit();
	}
	
	/**
	 * Returns at once; the request and the parsing of its reply run on a new thread.
	 * Looper.prepare throws when the thread already has a looper, and the empty catches absorb
	 * that.
	 */
	public static void AutoLogin(String androidID, String username, String password)
	{
		try
		{
			Looper.prepare();
		}
		catch (Exception ex) {}
		
		final String Username=username;
		final String Password=password;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					// Prepares a looper for the worker thread; ParseAutoLoginResponse tries again
					// on the same thread and its empty catch absorbs the resulting exception.
					Looper.prepare();
				}
				catch (Exception ex) {}
				
				String response="";
				
				try
				{
				    Map<String, String> nameValuePairs = new HashMap<String, String>();
				    nameValuePairs.put("uuid", Application.UUID);
				    // Credentials are sent only when both are non-empty; otherwise the request
				    // carries only the uuid, os and app version.
				    if (!Username.equals("") && !Password.equals(""))
				    {
				    	nameValuePairs.put("username", Username); // user id
				    	nameValuePairs.put("password", Password); // user password
				    }
				    
				    nameValuePairs.put("os", "android"); // os
				    nameValuePairs.put("app_version", Application.VERSION_INT+"");
				    
					response=Remote.GetRemoteData("https://www.store.example/android/login.php", nameValuePairs);
				}
				catch (Exception ex)
				{
					ErrorHandler.PrintError(ex);
					
					// This sentinel tells ParseAutoLoginResponse the download failed, so it
					// reports a failed login without trying to parse.
					response="#!DOWNLOADER_ERROR!#";
					
					ApplicationClass.isLoggedIn=false;
				}
				
				// Parse data
				AccountInfo.ParseAutoLoginResponse(response, Username, Password);
			}
		}).start();
	}
	
	/**
	 * Runs on the calling thread, the worker when started from AutoLogin. A login succeeds only
	 * when the response is not the sentinel, createFromXML returns non-null and the message
	 * element is empty; error is set only when an exception occurs. Both failure kinds end in the
	 * same login_error toast.
	 */
	public static void ParseAutoLoginResponse(String response, final String Username, final String Password)
	{
		try
		{
			Looper.prepare();
		}
		catch (Exception ex) {}

		boolean error=false;
		boolean success=true;
		
		// Check parsed data
		ApplicationClass.isLoggedIn=false;

		// isLoggedIn was cleared before this block, so during the attempt and after any failure
		// the app counts as logged out.
		try
		{
			if (!Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
			{
				// createFromXML returns null on a parse failure. If the XML has no message
				// element, message stays null and message.length() throws, which the catch treats
				// as an error.
				AccountInfo accountinfo=new AccountInfo().createFromXML(Remote.ConvertResponseToInputStream(response));
				
				if (accountinfo!=null && accountinfo.message.length()==0)
				{
					// The globals are set before SaveDataLocally runs, because that method reads
					// isLoggedIn and Username to decide what credentials to store.
					ApplicationClass.Username=Username;
					ApplicationClass.Password=Password;
					ApplicationClass.isLoggedIn=true;
					
					// Save user's data
					accountinfo.SaveDataLocally();
				}
				else
				{
					success=false;
				}
			}
			else
			{
				success=false;
			}
		}
		catch (Exception ex)
		{
			success=false;
			error=true;
			ErrorHandler.PrintError(ex);
			
			ApplicationClass.isLoggedIn=false;
		}
		
		// Final copies let the anonymous Runnable capture the outcome.
		final boolean errorFinal=error;
		final boolean successFinal=success;
		
		try
		{
			// The toast and the dialog and menu updates are posted to the main looper, so they run
			// on the UI thread whichever thread called this method.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if (!errorFinal && successFinal)
					{
						Toast.makeText(ApplicationClass.context, ApplicationClass.context.getString(R.string.login_successful_login) + " " + ApplicationClass.Username, Toast.LENGTH_SHORT).show();
						
						if (LoginDialog.isDialogAlreadyOpened)
							LoginDialog.RemoteFinish();
					}
					else
					{
						Toast.makeText(ApplicationClass.context, ApplicationClass.context.getString(R.string.login_error), Toast.LENGTH_SHORT).show();
					}
					
					try
					{
						// Menu items are refreshed in both outcomes so they match the new
						// isLoggedIn value, and an open menu is closed.
						SwipeMenu.updateMenuItems();
						
						if (SwipeMenu.isShowingMenu)
							SwipeMenu.toggleMenu();
					}
					catch (Exception ex) {}
				}
			});
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Registers path-based listeners on an android.sax tree rooted at data; Xml.parse then fills
	 * this instance while it reads the stream. Both lists are replaced first so a reused instance
	 * keeps no earlier entries, while scalar fields whose elements are absent keep their previous
	 * values. Returns this after a full parse, or null on any failure.
	 */
	public AccountInfo createFromXML(InputStream inputStream) {
		try
		{
			// Initialize Arrays
			this.addresses=new ArrayList<AccountInfoAddress>();
			this.invoices=new ArrayList<AccountInfoInvoice>();
			
			RootElement root = new RootElement("data");
			
			Element _message=root.getChild("message");
			
			Element _firstName=root.getChild("firstname");
			Element _lastName=root.getChild("lastname");
			Element _email=root.getChild("email");
			Element _gender=root.getChild("gender");
			Element _phone=root.getChild("phone");
			Element _fax=root.getChild("fax");
			Element _mobile=root.getChild("mobile");
			Element _age=root.getChild("age");
			
			// These resolve titles against the lists parsed so far, so they find a match only if
			// the addresses or timologisi element comes earlier in the document; otherwise the
			// selection becomes null.
			Element _selectedAddress=root.getChild("selected_address");
			Element _selectedInvoice=root.getChild("selected_invoice");
			
			Element _selectedDeliveryOption=root.getChild("selected_delivery_option");
			Element _selectedPaymentOption=root.getChild("selected_payment_option");
			
			Element _timologisilist=root.getChild("timologisi");
			// Only timologisi_item elements directly under data/timologisi are matched, and their
			// fields use the tim_ element names.
			Element _timologisi=_timologisilist.getChild("timologisi_item");
			Element _timologisititle=_timologisi.getChild("tim_title");
			Element _timologisicompany=_timologisi.getChild("tim_company");
			Element _timologisiprofession=_timologisi.getChild("tim_profession");
			Element _timologisiaddress=_timologisi.getChild("tim_address");
			Element _timologisiafm=_timologisi.getChild("tim_afm");
			Element _timologisidoy=_timologisi.getChild("tim_doy");
			Element _timologisiphone=_timologisi.getChild("tim_phone");
			
			Element _addresslist=root.getChild("addresses");
			Element _address=_addresslist.getChild("addresses_item");
			Element _addresstitle=_address.getChild("addr_title");
			Element _addressaddress=_address.getChild("addr_address");
			Element _addressno=_address.getChild("addr_addressno");
			Element _addresstk=_address.getChild("addr_tk");
			Element _addresscity=_address.getChild("addr_city");
			Element _addressarea=_address.getChild("addr_area");
			Element _addresscountry=_address.getChild("addr_country");
			Element _addressphone=_address.getChild("addr_phone");
			Element _addressphone2=_address.getChild("addr_phone2");
			Element _addresscomment=_address.getChild("addr_comment");

            // Text Element Listeners
			_message.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					message=body;
				}
			});
			
			_firstName.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					firstName=body;
				}
			});
			
			_lastName.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					lastName=body;
				}
			});

			_email.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					email=body;
				}
			});
			
			_gender.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					gender=body;
				}
			});
			
			_phone.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					phone=body;
				}
			});
			
			_fax.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					fax=body;
				}
			});
			
			_mobile.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					mobile=body;
				}
			});
			
			_age.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					age=body;
				}
			});
			
			_selectedAddress.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					try
					{
						selectedAddress=getAddressDataByTitle(body);
					}
					catch (Exception ex)
					{
						selectedAddress=null;
					}
				}
			});
			
			_selectedInvoice.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					try
					{
						selectedInvoice=getInvoiceDataByTitle(body);
					}
					catch (Exception ex)
					{
						selectedInvoice=null;
					}
				}
			});

			_selectedDeliveryOption.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					try
					{
						deliveryOption=GlobalStorage.getDeliveryOptionByValue(body);
					}
					catch (Exception ex)
					{
						deliveryOption=null;
					}					
				}
			});
			
			_selectedPaymentOption.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					try
					{
						paymentOption=GlobalStorage.getPaymentOptionByValue(body);
					}
					catch (Exception ex)
					{
						paymentOption=null;
					}
				}
			});
			
			// Timologisi List Start Element Listener
			_timologisi.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					// A new object for each item keeps the fields of one item from leaking into
					// the next.
					parserInvoice=new AccountInfoInvoice();
				}
			});

			// Timologisi List End Element Listener
			_timologisi.setEndElementListener(new EndElementListener() {
				
				@Override
				public void end() {
					// Appended when the item closes, after its field listeners have run; an item
					// without a tim_title element is still added, with a null title.
					invoices.add(parserInvoice);
				}
			});
						
			_timologisititle.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.title=body;
				}
			});

			_timologisicompany.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.company=body;
				}
			});

			_timologisiprofession.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.profession=body;
				}
			});

			_timologisiaddress.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.address=body;
				}
			});

			_timologisiafm.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.afm=body;
				}
			});

			_timologisidoy.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.doy=body;
				}
			});

			_timologisiphone.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserInvoice.phone=body;
				}
			});

			// Addresses List Start Element Listener
			_address.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					parserAddress=new AccountInfoAddress();
				}
			});

			// Addresses List End Element Listener
			_address.setEndElementListener(new EndElementListener() {
				
				@Override
				public void end() {
					// Same lifecycle as invoice items: created at the item start, filled by the
					// addr_ listeners, appended at the item end.
					addresses.add(parserAddress);
				}
			});
			
			_addresstitle.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.title=body;
				}
			});
			
			_addressaddress.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.address=body;
				}
			});

			_addressno.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.addressno=body;
				}
			});

			_addresstk.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.tk=body;
				}
			});
			
			_addresscity.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.city=body;
				}
			});

			_addressarea.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.area=body;
				}
			});

			_addresscountry.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					// "0" means countryGreece true, the same code used in preferences.
					parserAddress.countryGreece=body.equals("0");
				}
			});

			_addressphone.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.phone=body;
				}
			});

			_addressphone2.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.phone2=body;
				}
			});

			_addresscomment.setEndTextElementListener(new EndTextElementListener() {
				
				public void end(String body)
				{
					parserAddress.comment=body;
				}
			});

			try
			{
				// Parsing is synchronous, and every listener above fires during this call. A
				// SAXException is posted through ErrorHandler.PostError and other exceptions are
				// printed; both paths return null, although fields set before the failure keep
				// their values.
				Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
				return this;
			}
			catch (SAXException ex)
			{
				ErrorHandler.PostError(ex);
			}
			catch (Exception ex)
			{
				ErrorHandler.PrintError(ex);
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return null;
	}
	
	/**
	 * Sends the account's email to the server and reports its JSON status and message through the
	 * returned Result, which starts as failed and has a no-op completion callback. The request
	 * runs on the calling thread. A blank email throws a localized message that ends up as the
	 * result message, and any other exception's message is used the same way.
	 */
	public Result Delete() {
		final Result result=new Result(finished -> {});
		result.SetSuccess(false);

		try {
			if (Strings.isEmptyOrNull(this.email))
				throw new Exception(Strings.get(R.string.send_email_no_email));

			// The default request pairs are extended with the email being deleted.
			Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
			nameValuePairs.put("email", this.email);
			String responseStr=Remote.GetRemoteData("https://www.store.example/doSendUserDeleteEmail.php", nameValuePairs);
			JsonObject resp=Json.ParseAsObject(responseStr);

			// The success flag and message come straight from the status and message members of
			// the JSON reply.
			result.SetSuccess( Json.asBoolean(resp, "status") );
			result.SetMessage( Json.asString(resp, "message"));
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
			result.SetSuccess(false);
			result.SetMessage(ex.getMessage());
		}

		return result;
	}
}
