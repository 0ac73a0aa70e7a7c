/*
 * Shows a single news detail. It inflates its widgets in the constructor and lets
 * NewsDetailListener fill them and set currentItem and currentDetail. The file button opens the
 * session's notices as attachments: one notice opens directly, while several bring up a list of
 * notice messages to choose from. Below API 11 an attachment opens through a text/html view
 * intent; otherwise DownloadManager downloads it into a Downloads subfolder. getFlags and
 * getLayoutWidth reset the loader, and the return button dispatches Open6001.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.records.QuoteListMessage.QuoteItem;
import com.teltanor.etrade.th.records.SessionInfoPacket;
import com.teltanor.etrade.th.records.SessionInfoPacket.Notice;
import com.teltanor.etrade.th.records.SessionInfoPacket.Session;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.io.File;
import java.io.PrintStream;

public final class NewsDetailView extends ScreenFunction {
	private Button		returnButton;
	TextView			symbolView, titleView, timeView, contentView;
	ImageButton			fileButton;
	QuoteItem			currentItem;
	Session				currentDetail;
	/**
	 * This initializer can use screen2 because Java runs field initializers only after the super
	 * constructor has returned.
	 */
	SessionInfoPacket	loader = new SessionInfoPacket(screen2.activity, screen2.screenType);
	
	
	
	public NewsDetailView(FunctionScreen owner, ViewGroup viewport, Object argument) {
		super(owner, viewport, argument);
		rootView3 = hideKeyboard();
	}
	
	@Override public final void getFlags() {
		loader.reset();
	}
	@Override protected final boolean consumeEvent(ScreenFunction src, ScreenEventType event, Object param) {
		return false;
	}
	private void openAttachment(Notice attachment) {
		final String	attachmentUrlKey = AppConfig.urlKey60300002Attachment;
		final String	webUrl, tag;
		// older systems open the attachment in a viewer, newer ones download it
		if (Build.VERSION.SDK_INT < 11) {
			// The URL pattern takes the web base URL and the notice timestamp as its two
			// arguments, in that order.
			webUrl = String.format(attachmentUrlKey, AppConfig.webBaseUrl, Long.toString(attachment.timestamp));
			if (AppConfig.isEnabled) {
				final PrintStream out = System.out;
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(webUrl), "text/html");
			// NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// If no app can handle the intent, ActivityNotFoundException is swallowed and nothing
			// opens.
			try {
				final Activity activity = screen2.activity;
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				
			}
		}
		else {
			final AttachmentHolder holder = new AttachmentHolder(this, attachment);
			webUrl = String.format(attachmentUrlKey, AppConfig.webBaseUrl, Long.toString(holder.attachment.timestamp));
			if (AppConfig.isEnabled) {
				final PrintStream out = System.out;
			}
			tag = Environment.DIRECTORY_DOWNLOADS + "/DemoNewsTH";
			// The notice message becomes the lowercased extension, so timestamp 1234 and message
			// "PDF" give "1234.pdf".
			final String fileName = holder.attachment.timestamp + "." + holder.attachment.message.toLowerCase();
			try {
				// Creates the Downloads subfolder when it is missing or is not a directory.
				File folder = new File(Environment.getExternalStoragePublicDirectory(tag), "");
				if ((!folder.exists()) || (!folder.isDirectory()))
					folder.mkdirs();
				
				final File baseFolder = Environment.getExternalStoragePublicDirectory(tag);
				folder = new File(baseFolder, fileName);
				// Rejects any name whose canonical path falls outside the folder, for example one
				// built from a message containing "../". The exception reaches the catch below.
				if (!folder.getCanonicalPath().startsWith(baseFolder.getCanonicalPath() + File.separator))
					throw new IllegalArgumentException("Invalid file name: " + fileName);
				// Removes an earlier file of the same name before the new download is queued.
				if (folder.exists())
					folder.delete();
				
				final Request request = new Request(Uri.parse(webUrl));
				request.setDestinationInExternalPublicDir(tag, fileName);
				// The notification stays visible while the download runs and after it completes.
				request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				
				final DownloadManager manager = (DownloadManager)holder.owner.screen2.activity.getSystemService(Context.DOWNLOAD_SERVICE);
				manager.enqueue(request);				
			}
			catch (Exception e) {
				Dialogs.showErrorDialog(holder.owner.screen2.activity, null, e.getMessage(), null);
				e.printStackTrace();
			}
		}
	}
	
	@Override protected final View hideKeyboard() {
		final View view = LayoutInflater.from(screen2.activity).inflate(R.layout.function_6001_content, container2, false);
		returnButton = (Button)view.findViewById(R.id.iv_return);
		symbolView   = (TextView)view.findViewById(R.id.tv_symbol);
		fileButton   = (ImageButton)view.findViewById(R.id.ib_file);
		titleView    = (TextView)view.findViewById(R.id.tv_title);
		timeView     = (TextView)view.findViewById(R.id.tv_time);
		contentView  = (TextView)view.findViewById(R.id.tv_content);
		
		returnButton.setOnClickListener(new OnClickListener() { @Override public final void onClick(View view) {
			dispatchEvent(NewsDetailView.this, ScreenEventType.Open6001, null);
		}});
		
		// The button stays hidden until NewsDetailListener finds notices in a response.
		fileButton.setVisibility(View.INVISIBLE);
		fileButton.setOnClickListener(new OnClickListener() { @Override public final void onClick(View view) {
			if (currentDetail == null) return;
			
			// Copying currentDetail to a final local means the dialog callback uses the session
			// seen at click time, even if a later response replaces currentDetail.
			final Session	detail = currentDetail;
			final int		count = detail.notices.size();
			// A count of 0 does nothing and a count of 1 opens that notice without a dialog.
			if ((count) <= 1) {
				if (count == 1)
					openAttachment(detail.notices.get(0));
				return;
			}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
			final View dialogHeader = Dialogs.createIconTextView(screen2.activity, "Select File...", 0);
			builder.setCustomTitle(dialogHeader);
			
			// Each choice index matches its index in notices, so the picked position maps straight
			// back to its notice.
			final String[] choices = new String[count];
			for (int i = 0; i < count; i++) {
				choices[i] = detail.notices.get(i).message;
			}
			
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int choice) {
					openAttachment(detail.notices.get(choice));
				}
			});
			
			Dialog dialog = builder.create();
			dialog.show();
			// The header's layout params are changed only after show(), once the dialog has placed
			// the header and given it params.
			ViewGroup.LayoutParams layoutParams = dialogHeader.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialogHeader.setLayoutParams(layoutParams);
		}});
		
		return view;
	}
	@Override protected final void destroy() {
		
	}
	@Override protected final void getLayoutWidth() {
		// getLayoutWidth resets the loader, the same as getFlags does.
		loader.reset();
	}
}
