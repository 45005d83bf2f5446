/*
 * Holds a message dialog's content in plain fields and draws it only when Refresh is called. The
 * constructors give the dialog a translucent, title-less window, set its layout and size the side
 * margins. The Set methods only record the title, the message, the three buttons and the
 * cancelable flag, and return this for chaining. Refresh then runs on the UI thread, reads every
 * field, binds texts, icons, visibility and listeners, and shows the dialog if it is not already
 * showing. Changes made through the Set methods after a Refresh appear only when Refresh is called
 * again.
 */
package com.galneno.controls.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

public class MessageDialog extends Dialog
{
	/**
	 * Each button is described by a text, an icon resource, an action and a dismiss flag. An empty
	 * or null text hides the button, and icon 0 hides its icon. The dismiss flags default to true,
	 * so a button closes the dialog unless told otherwise.
	 */
	private Runnable positive_action;
	private String positive_text;
	private int    positive_icon;
	private boolean postitive_dismiss = true;
	private Runnable neutral_action;
	private String   neutral_text;
	private int      neutral_icon;
	private boolean  neutral_dismiss = true;
	private Runnable negative_action;
	private String   negative_text;
	private int      negative_icon;
	private boolean  negative_dismiss = true;
	private String   title;
	private String   message;
	/**
	 * Defaults to false, so the close icon stays hidden until SetCancelable(true) is called.
	 */
	private boolean  is_cancelable;

	public MessageDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Initialize(context);
	}

	public MessageDialog(Context context, int themeResId)
	{
		super(context, themeResId);
		Initialize(context);
	}


	public MessageDialog(Context context, String title, String message)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		Initialize(context);

		SetTitle(title)
				.SetMessage(message);
	}

	/**
	 * The action is stored as the positive action, but the positive button stays hidden until
	 * SetPositiveButton gives it text; SetPositiveButton(String) keeps this action.
	 */
	public MessageDialog(Context context, String title, String message, Runnable action)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.positive_action = action;

		Initialize(context);

		SetTitle(title)
				.SetMessage(message);
	}


	/**
	 * Passes cancelable straight to Dialog and leaves is_cancelable false, so the close icon still
	 * depends only on SetCancelable.
	 */
	protected MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		Initialize(context);
	}

	/**
	 * Every constructor calls this once. requestWindowFeature must come before setContentView,
	 * because Android rejects window features requested after the content is set. Any failure is
	 * only reported, which can leave views that Refresh then cannot find.
	 */
	private void Initialize(Context context)
	{
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.cmn_dialog_message);

			View dialog_box = findViewById(R.id.dialog_box);

			View close = findViewById(R.id.dialog_close);

			// Narrow screens get a smaller side margin
			int padding = (int) (Metrics.screenMinDimension * (Metrics.screenWidthDp <= 320? 0.05f: 0.15f));
			// For example, a smaller screen side of 1080 pixels on a 400dp-wide screen gives 162
			// pixels on each side, and on a 320dp screen it gives 54.
			Views.setMargin(dialog_box, padding, 0, padding, 0);

			// The close icon calls cancel(), so a registered cancel listener fires, whereas the
			// buttons go through dismiss().
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						cancel();
					}
					catch (Exception ignored) { }
				}


			});
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Can be called repeatedly: each call rewrites every view from the current fields and replaces
	 * all three button listeners, and show() is called only while the dialog is not showing. Any
	 * exception is reported and leaves the views partly updated.
	 */
	public void Refresh()
	{
		Threads.RunOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final View dialog_close = findViewById(R.id.dialog_close);

					final TextView msgdialog_title = findViewById(R.id.dialog_title);
					final TextView msgdialog_text = findViewById(R.id.dialog_message);

					final View msgdialog_button_negative = findViewById(R.id.dialog_button_negative);
					final View msgdialog_button_neutral = findViewById(R.id.dialog_button_neutral);
					final View msgdialog_button_positive = findViewById(R.id.dialog_button_positive);

					final TextView msgdialog_button_negative_text = findViewById(R.id.dialog_button_negative_text);
					final TextView msgdialog_button_neutral_text = findViewById(R.id.dialog_button_neutral_text);
					final TextView msgdialog_button_positive_text = findViewById(R.id.dialog_button_positive_text);

					final ImageView msgdialog_button_negative_icon = findViewById(R.id.dialog_button_negative_icon);
					final ImageView msgdialog_button_neutral_icon = findViewById(R.id.dialog_button_neutral_icon);
					final ImageView msgdialog_button_positive_icon = findViewById(R.id.dialog_button_positive_icon);

					final View view_space_after_negative = findViewById(R.id.dialog_space_after_negative);
					final View view_space_after_neutral = findViewById(R.id.dialog_space_after_neutral);


					final int img_size = (int) Application.context.getResources().getDimension(R.dimen.image_click_size);

					final Runnable action_dismiss = new Runnable()
					{
						@Override
						public void run()
						{
							dismiss();

						}
					};


					dialog_close.setVisibility(is_cancelable ? View.VISIBLE : View.GONE);

					// A null or empty title clears the text and hides the title view; otherwise
					// the text is parsed by Strings.Html. The same rule applies to the message and
					// button texts below.
					msgdialog_title.setText(Strings.isEmptyOrNull(title) ? null : Strings.Html(title));
					msgdialog_title.setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);


					// When the close icon is visible, the title gets image_click_size padding on
					// both the left and the right, otherwise none.
					msgdialog_title.setPadding(is_cancelable? img_size: 0, 0, is_cancelable? img_size: 0, 0 );


					msgdialog_text.setText(Strings.isEmptyOrNull(message) ? null : Strings.Html(message));



					msgdialog_button_negative.setVisibility(Strings.isEmptyOrNull(negative_text) ? View.GONE : View.VISIBLE);
					msgdialog_button_negative_text.setText(Strings.isEmptyOrNull(negative_text) ? null : Strings.Html(negative_text));
					// The listener is set to null when there is neither an action nor a dismiss,
					// so a click does nothing. Otherwise a click dismisses first if the flag is
					// set, then runs the action directly inside the click handler without posting
					// it.
					msgdialog_button_negative.setOnClickListener(negative_action == null && !negative_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (negative_dismiss) action_dismiss.run();

							if (negative_action != null)
								negative_action.run();
						}
					});

					msgdialog_button_negative_icon.setImageResource(negative_icon);
					// setImageResource runs even for 0; it is the visibility that hides a missing
					// icon.
					msgdialog_button_negative_icon.setVisibility(negative_icon == 0 ? View.GONE : View.VISIBLE);



					// The neutral button follows the same text, listener and icon rules as the
					// negative one.
					msgdialog_button_neutral.setVisibility(Strings.isEmptyOrNull(neutral_text) ? View.GONE : View.VISIBLE);
					msgdialog_button_neutral_text.setText(Strings.isEmptyOrNull(neutral_text) ? null : Strings.Html(neutral_text));
					msgdialog_button_neutral.setOnClickListener(neutral_action == null && !neutral_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (neutral_dismiss) action_dismiss.run();

							if (neutral_action != null)
								neutral_action.run();
						}
					});

					msgdialog_button_neutral_icon.setImageResource(neutral_icon);
					msgdialog_button_neutral_icon.setVisibility(neutral_icon == 0 ? View.GONE : View.VISIBLE);

					msgdialog_button_positive.setVisibility(Strings.isEmptyOrNull(positive_text) ? View.GONE : View.VISIBLE);
					msgdialog_button_positive_text.setText(Strings.isEmptyOrNull(positive_text) ? null : Strings.Html(positive_text));
					msgdialog_button_positive.setOnClickListener(positive_action == null && !postitive_dismiss ? null : new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (postitive_dismiss) action_dismiss.run();

							if (positive_action != null)
								positive_action.run();
						}
					});

					msgdialog_button_positive_icon.setImageResource(positive_icon);
					msgdialog_button_positive_icon.setVisibility(positive_icon == 0 ? View.GONE : View.VISIBLE);

					// Each spacer copies the visibility of the button before it, so hiding a
					// button also removes the gap after it; with only the positive button set,
					// both spacers are GONE.
					view_space_after_negative.setVisibility(msgdialog_button_negative.getVisibility());

					view_space_after_neutral.setVisibility(msgdialog_button_neutral.getVisibility());

					// Showing only when not already showing lets Refresh update an open dialog in
					// place. After show(), the width and height fields of the window's attributes
					// are set to the screen size from Metrics.
					if (!isShowing())
					{
						MessageDialog.this.show();

						Window win = getWindow();

						if (win != null)
						{
							WindowManager.LayoutParams lp = win.getAttributes();
							lp.width = Metrics.screenWidth;
							lp.height = Metrics.screenHeight;
						}
					}
				}
				catch (Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			}
		});
	}



	/**
	 * Resolves the resource id through Strings.getString and stores the text; nothing is shown
	 * until Refresh.
	 */
	public MessageDialog SetTitle(int title)
	{
		return SetTitle(Strings.getString(title));
	}

	public MessageDialog SetTitle(String title)
	{
		this.title = title;
		return this;
	}


	public MessageDialog SetMessage(int message)
	{
		return SetMessage(Strings.getString(message));
	}


	public MessageDialog SetMessage(String message)
	{
		this.message = message;
		return this;
	}


	/**
	 * Each shorter overload keeps the current values for the parts it leaves out. For example,
	 * SetNegativeButton("No") after SetNegativeButton("Cancel", icon, action) keeps that icon and
	 * action and changes only the text.
	 */
	public MessageDialog SetNegativeButton(String negative_text)
	{
		return SetNegativeButton(negative_text, this.negative_icon, this.negative_action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String negative_text, final Runnable negative_action)
	{
		return SetNegativeButton(negative_text, this.negative_icon, negative_action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String negative_text, int negative_icon)
	{
		return SetNegativeButton(negative_text, negative_icon, this.negative_action, this.negative_dismiss);
	}

	public MessageDialog SetNegativeButton(String negative_text, int negative_icon, final Runnable negative_action)
	{
		return SetNegativeButton(negative_text, negative_icon, negative_action, this.negative_dismiss);
	}

	/**
	 * Only stores the four values; a null or empty text hides the button on the next Refresh.
	 */
	public MessageDialog SetNegativeButton(String text, int icon, final Runnable negative_action, boolean dismiss)
	{
		this.negative_text    = text;
		this.negative_icon    = icon;
		this.negative_action = negative_action;
		this.negative_dismiss = dismiss;
		return this;
	}




	/**
	 * The shorter overloads keep current values in the same way as the negative ones.
	 */
	public MessageDialog SetNeutralButton(String neutral_text)
	{
		return SetNeutralButton(neutral_text, this.neutral_icon, this.neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String neutral_text, final Runnable neutral_action)
	{
		return SetNeutralButton(neutral_text, this.neutral_icon, neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String neutral_text, int neutral_icon)
	{
		return SetNeutralButton(neutral_text, neutral_icon, this.neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String neutral_text, int neutral_icon, final Runnable neutral_action)
	{
		return SetNeutralButton(neutral_text, neutral_icon, neutral_action, this.neutral_dismiss);
	}

	public MessageDialog SetNeutralButton(String text, int icon, final Runnable neutral_action, boolean dismiss)
	{
		this.neutral_text    = text;
		this.neutral_icon    = icon;
		this.neutral_action = neutral_action;
		this.neutral_dismiss = dismiss;
		return this;
	}




	public MessageDialog SetPositiveButton(String positive_text)
	{
		return SetPositiveButton(positive_text, this.positive_icon, this.positive_action, this.postitive_dismiss);
	}

	public MessageDialog SetPositiveButton(String positive_text, final Runnable positive_action)
	{
		return SetPositiveButton(positive_text, this.positive_icon, positive_action, this.postitive_dismiss);
	}

	public MessageDialog SetPositiveButton(String positive_text, int positive_icon)
	{
		return SetPositiveButton(positive_text, positive_icon, this.positive_action, this.postitive_dismiss);
	}

	public MessageDialog SetPositiveButton(String positive_text, int positive_icon, final Runnable positive_action)
	{
		return SetPositiveButton(positive_text, positive_icon, positive_action, this.postitive_dismiss);
	}

	/**
	 * Stores the positive values for the next Refresh; a null action together with dismiss false
	 * leaves the button without a listener.
	 */
	public MessageDialog SetPositiveButton(String text, int icon, final Runnable positive_action, boolean dismiss)
	{
		this.positive_text    = text;
		this.positive_icon    = icon;
		this.positive_action = positive_action;
		this.postitive_dismiss = dismiss;
		return this;
	}


	/**
	 * Only sets the flag that Refresh reads to show the close icon and pad the title; Dialog's own
	 * cancelable setting is left unchanged.
	 */
	public MessageDialog SetCancelable(boolean is_cancelable)
	{
		this.is_cancelable = is_cancelable;
		return this;
	}
}
