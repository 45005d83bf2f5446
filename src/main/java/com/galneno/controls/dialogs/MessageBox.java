/*
 * Builds and immediately shows a full-screen translucent message dialog from an inflated layout
 * with a title, a scrolling message and cancel, middle and confirm buttons. The constructor does
 * all the setup and posts show() through Threads.RunOnUI, so the chained Set and Hide methods
 * change a dialog that is already on screen, most of them by posting their view changes to the UI
 * thread. dialogThis and dialogView are shared by every method. Once Dismiss clears them, methods
 * that check for null return early and methods wrapped in try blocks fail quietly. Padding set
 * through SetGlobalPadding applies to every box constructed afterwards.
 */
package com.galneno.controls.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkScrollView;

public class MessageBox
{
	/**
	 * Applied by the constructor to each new box when above zero; zero or a negative value leaves
	 * the layout's own padding untouched.
	 */
	private static int global_padding = 0;
	public Dialog dialogThis;
	private boolean negative_visible = true;
	public View dialogView;
	
	/**
	 * A null activity leaves both fields null, so every later call on this instance returns early
	 * or fails quietly. Any exception during setup is only reported through ErrorHandler, which
	 * can leave the box partly built and possibly never shown.
	 */
	public MessageBox(Activity activity, String title, String message, final Runnable confirm_action)
	{
		if (activity == null)
			return;
		
		try
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogThis =new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			dialogView = inflater.inflate(R.layout.cmn_dialog_message_box, null, false);

			View view_base_box = dialogView.findViewById(R.id.view_base_box);

			nvkScrollView contentview = dialogView.findViewById(R.id.messagedialog_scroll1);

			TextView msgdialog_title = dialogView.findViewById(R.id.messagedialog_title);
			msgdialog_title.setText(title);

			TextView msgdialog_message = dialogView.findViewById(R.id.messagedialog_message);
			msgdialog_message.setText(message);
			msgdialog_message.setMovementMethod(new ScrollingMovementMethod());



			dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);

			// The default cancel click only dismisses; SetNegativeButton replaces this listener.
			dialogView.findViewById(R.id.messagedialog_cancel).setOnClickListener(view -> dialogThis.dismiss());

			// Dismisses before posting confirm_action, so the action runs after the box has
			// started closing; with a null action the click just closes.
			dialogView.findViewById(R.id.messagedialog_confirm).setOnClickListener(view -> {
				dialogThis.dismiss();

				if (confirm_action != null) Threads.RunOnUI(confirm_action);
			});

			if (!negative_visible)
				dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

			// The root view takes the full screen size, and the visible box is sized from the
			// smaller screen side. For example, a 1080 by 1920 screen gives a box 864 wide and a
			// scroll area capped at 756 high.
			Views.SetDimensions(dialogView, Metrics.screenWidth, Metrics.screenHeight);

			Views.SetWidth(view_base_box, (Metrics.screenMinDimension * (float) 0.8));

			contentview.max_height = (int) ((Metrics.screenMinDimension * (float) 0.70));

			if (global_padding > 0)
				SetPadding(global_padding);


			dialogThis.setContentView(dialogView);
			// Back presses and outside taps cannot close the box unless SetCancelable(true) is
			// called later.
			dialogThis.setCancelable(false);

			Threads.RunOnUI(() -> dialogThis.show());
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Shows the same dialog again, for example after a button has dismissed it; once Dismiss() has
	 * cleared dialogThis, this does nothing.
	 */
	public MessageBox Show()
	{
		if (dialogThis != null)
			Threads.RunOnUI(() -> dialogThis.show());

		return this;
	}

	/**
	 * Hides the cancel view directly rather than through RunOnUI.
	 */
	public MessageBox HideNegativeButton()
	{
		negative_visible = false;


		if (dialogView == null) return this;


		dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

		return this;
	}

	/**
	 * Applies one size to the title, the message and all three buttons inside a single posted UI
	 * block.
	 */
	public MessageBox SetFontSizes(Metrics.TextSize text_size)
	{
		if (dialogView != null)
			Threads.RunOnUI(() -> {
				TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_title),  text_size);
				TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_message),  text_size);

				TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_cancel),  text_size);
				TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_button_middle),  text_size);
				TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_confirm),  text_size);

			});

		return this;
	}

	public MessageBox HidePositiveButton()
	{
		if (dialogView != null)
			dialogView.findViewById(R.id.messagedialog_confirm).setVisibility(View.GONE);

		return this;
	}


	public MessageBox SetView(View view)
	{
		return SetView(view, null);
	}

	/**
	 * Appends the view to the messagedialog_contentview container on the UI thread, and returns
	 * unchanged when the view, the box or the container is missing.
	 */
	public MessageBox SetView(View view, ViewGroup.LayoutParams params)
	{
		if (view == null) return this;

		if (dialogView == null) return this;

		if (dialogView.findViewById(R.id.messagedialog_contentview) == null) return this;

		ViewGroup contentview = dialogView.findViewById(R.id.messagedialog_contentview);

		if (contentview == null) return this;

		Threads.RunOnUI(() -> {
			if (params != null)
				contentview.addView(view, params);
			else
				contentview.addView(view);
		});

		return this;
	}


	/**
	 * Only changes whether back presses and outside taps close the dialog; button behaviour is
	 * unaffected.
	 */
	public MessageBox SetCancelable(boolean cancelable)
	{
		if (dialogThis != null)
			dialogThis.setCancelable(cancelable);

		return this;
	}

	public MessageBox SetNegativeButton(String text, Runnable run_click)
	{
		return SetNegativeButton(text, run_click, true);
	}

	/**
	 * Makes the cancel view visible with the given text and replaces its listener on the UI
	 * thread. With run_click set, a click dismisses first when dismiss_on_click is true and then
	 * posts run_click. With run_click null, a click always dismisses, whatever dismiss_on_click
	 * says.
	 */
	public MessageBox SetNegativeButton(String text, final Runnable run_click, final boolean dismiss_on_click)
	{
		if (dialogView == null) return this;


		final TextView view = dialogView.findViewById(R.id.messagedialog_cancel);

		if (view == null) return this;


		Threads.RunOnUI(() -> {
			view.setVisibility(View.VISIBLE);

			view.setText(text);

			if (run_click != null)
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dismiss_on_click) dialogThis.dismiss();

						Threads.RunOnUI(run_click);
					}
				});
			else
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogThis.dismiss();
					}
				});

		});
		return this;
	}


	public MessageBox SetPositiveButton(String text, Runnable runnable)
	{
		return SetPositiveButton(text, runnable, true);
	}


	/**
	 * Follows the same rules as SetNegativeButton, applied to the confirm view, so the
	 * constructor's confirm_action listener is replaced.
	 */
	public MessageBox SetPositiveButton(String text, final Runnable run_click, final boolean dismiss_on_click)
	{
		if (dialogView == null) return this;

		final TextView view = dialogView.findViewById(R.id.messagedialog_confirm);

		if (view == null) return this;

		Threads.RunOnUI(() -> {
			view.setVisibility(View.VISIBLE);
			view.setText(text);

			if (run_click != null)
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dismiss_on_click) dialogThis.dismiss();

						Threads.RunOnUI(run_click);
					}
				});
			else
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogThis.dismiss();
					}
				});
		});

		return this;
	}


	public MessageBox SetMiddleButton(String text, Runnable runnable)
	{
		return SetMiddleButton(text, runnable, true);
	}

	/**
	 * Follows the same rules as SetNegativeButton, applied to the middle view.
	 */
	public MessageBox SetMiddleButton(String text, final Runnable run_click, final boolean dismiss_on_click)
	{
		if (dialogView == null) return this;

		final TextView view = dialogView.findViewById(R.id.messagedialog_button_middle);

		if (view == null) return this;

		Threads.RunOnUI(() -> {
			view.setVisibility(View.VISIBLE);
			view.setText(text);

			if (run_click != null)
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dismiss_on_click) dialogThis.dismiss();

						Threads.RunOnUI(run_click);
					}
				});
			else
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogThis.dismiss();
					}
				});
		});

		return this;
	}



	/**
	 * Sets the title synchronously, and a null or empty title also hides the divider. Each step
	 * has its own try, so a missing divider does not undo the title change; after Dismiss, both
	 * steps fail quietly.
	 */
	public MessageBox SetTitle(String title)
	{
		try
		{
			TextView msgdialog_title = dialogView.findViewById(R.id.messagedialog_title);

			msgdialog_title.setText(title);
		}
		catch (Exception ignored)
		{

		}

		try
		{
			dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);
		}
		catch (Exception ignored) { }

		return this;
	}


	public MessageBox SetMessage(String message)
	{
		try
		{
			TextView msgdialog_message = dialogView.findViewById(R.id.messagedialog_message);

			msgdialog_message.setText(message);
		}
		catch (Exception ignored)
		{

		}

		return this;
	}


	/**
	 * Like SetMessage, but passes the text through Strings.Html first.
	 */
	public MessageBox SetMessageHtml(String message)
	{
		try
		{
			TextView msgdialog_message = dialogView.findViewById(R.id.messagedialog_message);

			msgdialog_message.setText(Strings.Html(message));
		}
		catch (Exception ignored)
		{

		}

		return this;
	}


	/**
	 * Pads the inner box, not the full-screen root; the constructor calls this with
	 * global_padding.
	 */
	public void SetPadding(int padding)
	{
		try
		{
			Views.setPadding(dialogView.findViewById(R.id.view_base_box), padding);
		}
		catch (Exception ignored)
		{

		}
	}


	/**
	 * On the UI thread, dismisses only if the dialog is showing, then clears both fields even when
	 * it was already gone, so this instance cannot be shown or changed again. Until the posted
	 * block runs, the fields keep their values.
	 */
	public MessageBox Dismiss()
	{
		Threads.RunOnUI(() ->  {
			if (dialogThis != null)
			{
				if (dialogThis.isShowing())
					try
					{
						dialogThis.dismiss();
					} catch (Exception ignored) { }

			}
			dialogThis = null;
			dialogView = null;
		});

		return this;
	}

	/**
	 * Affects only boxes constructed after the call; boxes already built keep their padding.
	 */
	public static void SetGlobalPadding( int padding)
	{
		global_padding = padding;
	}
}
