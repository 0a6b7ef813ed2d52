package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconHandler;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Drawables.LeftMessageBubbleDrawable;
import com.pelvora.Chatterly.UI.Drawables.RightMessageBubbleDrawable;
import com.pelvora.Chatterly.UI.Widgets.WidgetView;
import com.pelvora.Chatterly.Utils.StringUtils;

import java.util.regex.Matcher;

/**
 * This renderer renders {@link Message} objects. The {@link Message} is nestled in a message bubble,
 * placed right or left depending on if the message was sent or received by us.
 *
 */
public class ListItemMessageRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		return Message.class;
	}

	/**
	 * Builds a new row on every call. It also has side effects: it may start an autodestruct
	 * timer, begin decrypting an attachment, and mark a received message as read.
	 */
	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the message
		final Message msg = (Message)object;
		
		//Determine if this message is still loading (state is neither none nor the send failure)
		final boolean isLoading = msg.getState() != Message.STATE_NONE && msg.getState() != Message.STATE_SENDFAILED;
		
		//Determine if autodestruct is enabled
		int autodestruct = isLoading ? -1 : msg.getAutodestruct();
		
		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		// The backing layout is fully transparent, so only the bubble draws on the list
		// background.
		layout.setBackgroundColor(0x00000000);
		
		//Allocate the message content layout while we're at it, since we might need it to determine the masking on it
		final RelativeLayout container = new RelativeLayout(parent.getContext());

		//Handle masking features
		if (msg.isMasked()) {

			//Set visibility based on current masking state and add a listener
			container.setVisibility(Message.isMaskSystemOn() ? View.INVISIBLE : View.VISIBLE);
			// Each "MaskSystemChanged" event re-reads the global mask state. INVISIBLE is used
			// rather than GONE so the bubble keeps its size while its content is hidden.
			final NotificationCenter.NotificationDelegate ndel = new NotificationCenter.NotificationDelegate() {

				@Override
				public void notified(String eventID, Object eventData) {
					container.setVisibility(Message.isMaskSystemOn() ? View.INVISIBLE : View.VISIBLE);
				}
			};
			// The delegate's registration follows window attachment. It registers on attach and
			// unregisters on detach, so a row that has scrolled off stops receiving mask events.
			container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

				@Override
				public void onViewDetachedFromWindow(View v) {
					NotificationCenter.unregister(ndel); //Dispose of this delegate
				}

				@Override
				public void onViewAttachedToWindow(View v) {
					NotificationCenter.register("MaskSystemChanged", ndel);
				}
			});
		}
		
		//Set the message right or left based on if it's ours
		if (msg.isFromUs()) {
			// The wide left padding keeps our bubbles away from the left edge. Received messages
			// mirror this with a wide right padding.
			layout.setPadding(50, 10, 10, 10);

			//Create our bubble
			RelativeLayout bubble = new RelativeLayout(parent.getContext());
			// The error, loading, autodestruct and received views all position themselves against
			// id 10 with LEFT_OF, ALIGN_TOP and ALIGN_BOTTOM.
			bubble.setId(10); //Ensure this is always the same ID
			bubble.setBackground(new RightMessageBubbleDrawable());
			RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(bubble, bubbleParams);

			//Add the message content layout
			container.setId(11);
			// The content container is nested inside the bubble, so the bubble background wraps
			// whatever content is added to it below.
			bubble.addView(container);

			//If the message failed to send, add the error button
			if (msg.getState() == Message.STATE_SENDFAILED) {
				// STATE_SENDFAILED is excluded from isLoading, so an unsent message shows the error mark
				// and never the spinner.
				ImageView errorBtn = new ImageView(parent.getContext());
				// In this branch at most one of the error, loading and autodestruct views is
				// added, so they can share id 12.
				errorBtn.setId(12);
				errorBtn.setImageResource(R.drawable.ic_exclamation);
				// The error mark is drawn at 150 out of 255 alpha, about 59 percent opacity.
				errorBtn.setImageAlpha(150);
				errorBtn.setScaleType(ImageView.ScaleType.CENTER);
				errorBtn.setPadding(10, 0, 10, 0);
				errorBtn.setBackground(null);

				RelativeLayout.LayoutParams errorBtnParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				errorBtnParams.addRule(RelativeLayout.LEFT_OF, bubble.getId());
				errorBtnParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				errorBtnParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(errorBtn, errorBtnParams);
			}
			//Otherwise if the message is in the process of being sent, show the progress button
			else if (isLoading) {
				ImageView loadingView = new ImageView(parent.getContext());
				loadingView.setId(12);
				loadingView.setImageResource(R.drawable.refresh_icon); 
				loadingView.setScaleType(ImageView.ScaleType.CENTER);
				loadingView.setPadding(10, 0, 10, 0);

				RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				loadingViewParams.addRule(RelativeLayout.LEFT_OF, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(loadingView, loadingViewParams);

				//Start rotating
				RotateAnimation rotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				// Each loop is one full turn about the icon's own centre in 1200 ms at constant
				// speed, restarting forever.
				rotation.setDuration(1200);
				rotation.setInterpolator(new LinearInterpolator());
				rotation.setRepeatMode(RotateAnimation.RESTART);
				rotation.setRepeatCount(RotateAnimation.INFINITE);

				loadingView.startAnimation(rotation);
			}
			//If autodestruct is enabled, show the autodestruct button and start the timer if necessary
			else if (autodestruct > 0) {
				// Reached only when the message is not loading, because autodestruct is set to -1
				// while loading. It runs again each time this row is rendered.
				msg.startAutodestruct(parent.getContext());
				
				TextView adView = new TextView(parent.getContext());
				adView.setId(12);
				// Shows the raw autodestruct value as text. For example, a value of 30 renders as
				// "30".
				adView.setText(""+autodestruct);
				adView.setTextColor(0xFFFF0000);
				adView.setGravity(Gravity.CENTER);
				adView.setPadding(10, 0, 10, 0);

				RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				loadingViewParams.addRule(RelativeLayout.LEFT_OF, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(adView, loadingViewParams);
			}
			//Otherwise if the message was received, show the received status button
			else if (msg.isReceived()) {
				
				ImageView img = new ImageView(parent.getContext());
				img.setId(13);
				img.setImageResource(R.drawable.checkmark_icon);
				img.setScaleType(ImageView.ScaleType.CENTER);
				img.setPadding(10, 0, 10, 0);
				// The received checkmark is drawn at half opacity, next to the bubble.
				img.setAlpha(0.5f);
				
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
				imgParams.addRule(RelativeLayout.LEFT_OF, bubble.getId());
				imgParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				imgParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(img, imgParams);
			}
		}
		//Otherwise, it's from someone else
		else {
			// Mirror of the padding for our messages: a wide right padding keeps received bubbles
			// away from the right edge.
			layout.setPadding(10, 10, 50, 10);

			//Create our bubble
			RelativeLayout bubble = new RelativeLayout(parent.getContext());
			bubble.setId(10); //Ensure this is always the same ID
			bubble.setBackground(new LeftMessageBubbleDrawable());
			RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addView(bubble, bubbleParams);

			//Add the message content layout
			container.setId(11);
			bubble.addView(container);

			//If the message is loading still, add the load spinner
			if (isLoading) {
				
				ImageView loadingView = new ImageView(parent.getContext());
				loadingView.setId(12);
				loadingView.setImageResource(R.drawable.refresh_icon); 
				loadingView.setScaleType(ImageView.ScaleType.CENTER);
				loadingView.setPadding(10, 0, 10, 0);

				RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				// For received messages the status views sit to the right of the bubble, instead
				// of to the left as for our own.
				loadingViewParams.addRule(RelativeLayout.RIGHT_OF, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(loadingView, loadingViewParams);

				//Start rotating
				RotateAnimation rotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotation.setDuration(1200);
				rotation.setInterpolator(new LinearInterpolator());
				rotation.setRepeatMode(RotateAnimation.RESTART);
				rotation.setRepeatCount(RotateAnimation.INFINITE);

				loadingView.startAnimation(rotation);
			}
			//If autodestruct is enabled, show the autodestruct button and start the timer if necessary
			else if (autodestruct > 0) {
				msg.startAutodestruct(parent.getContext());
				
				TextView adView = new TextView(parent.getContext());
				adView.setId(12);
				adView.setText(""+autodestruct);
				adView.setTextColor(0xFFFF0000);
				adView.setGravity(Gravity.CENTER);
				adView.setPadding(10, 0, 10, 0);

				RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				loadingViewParams.addRule(RelativeLayout.RIGHT_OF, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_TOP, bubble.getId());
				loadingViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubble.getId());
				layout.addView(adView, loadingViewParams);
			}
			
			//Check if more than 1 person, and if so add the sender user name
			if (!msg.isFromUs() && msg.getConversation().getMembers().size() > 1 && msg.getFrom() != null) {
				//Create the subtitle view
				TextView subtitle = new TextView(parent.getContext());
				// Reached only when the conversation has more than one member and the sender is
				// known, so getFrom() is non-null here.
				subtitle.setText(msg.getFrom().getDisplayName());
				subtitle.setId(12);
				subtitle.setPadding(12, 0, 0, 0);
				subtitle.setTextColor(0x66FFFFFF);
				subtitle.setTextSize(11);
				subtitle.setShadowLayer(2, 0, 1, 0xFF000000);
				RelativeLayout.LayoutParams subtitleLp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
						);
				// The sender name sits under the bubble, against the left edge.
				subtitleLp.addRule(RelativeLayout.BELOW, bubble.getId());
				subtitleLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layout.addView(subtitle, subtitleLp);
			}
		}

		//If this is a text message, render it
		if (Message.TYPE_TEXT == msg.getType()) {
			//Create the backing TextView
			TextView tv = new TextView(parent.getContext());
			tv.setId(1); //ID for RelativeLayout
			//Localize styling
			tv.setPadding(8, 8, 8, 8);
			tv.setTextSize(15);
			tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
			tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
			// Caps the text width at three quarters of the list's measured width. For example, a
			// 1080 px list allows 810 px. The list must already have been measured; before that
			// its width is 0.
			tv.setMaxWidth((int)(parent.getMeasuredWidth() * 0.75));
			container.addView(tv);

			String text = msg.getText();

			// A null text leaves an empty TextView inside the bubble.
			if (text != null) {
				//Check if there are URLs in this text
				Matcher m = StringUtils.urlRegexPattern.matcher(text);

				// URL colours and emoji spans are applied to this one SpannableString. Emoji are
				// sized at 19 dp, which is 38 px at density 2.0.
				SpannableString spannable = new SpannableString(text);
				while (m.find()) {
					//Color the URL
					spannable.setSpan(new ForegroundColorSpan(0xFF88CCFF), m.start(), m.end(), 0);
				}
				
				//Parse the text through the emoji parser and set the text
				EmojiconHandler.addEmojis(parent.getContext(), spannable, (int) (19 * metrics.density));  
				tv.setText(spannable);
			}
		}
		//Otherwise if this is an attachment and its preview is present, draw it
		else if (Message.TYPE_FILE == msg.getType() && msg.getAttachmentPreview() != null) {
			// Order matters in this else-if chain: a file message with a preview always shows
			// the preview, never the download or document view.
			ImageView img = new ImageView(parent.getContext());
			img.setId(1); //Use the same ID as everything else to avoid this mattering
			img.setImageBitmap(msg.getAttachmentPreview()); 

			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			container.addView(img, imgParams);
		}
		//If this is an attachment whose encrypted file is not present yet, show the download view
		else if (Message.TYPE_FILE == msg.getType() && !msg.hasEncryptedFile(parent.getContext())) {
			//Set the download view size
			container.setLayoutParams(new RelativeLayout.LayoutParams((int)(140*metrics.density), (int)(140*metrics.density)));
			
			//Create the backing ImageView
			ImageView img = new ImageView(parent.getContext());
			img.setId(1); //Always 1 so we can just grab this ID
			// The container was fixed at 140 dp square just above, which is 280 px at density 2.0.
			// The icon centres inside that box.
			img.setImageResource(R.drawable.cloud_download_icon);
			img.setScaleType(ImageView.ScaleType.CENTER);
			// The icon and caption are visible only in STATE_NONE. For any other state the square
			// stays empty.
			img.setVisibility(msg.getState() == Message.STATE_NONE ? View.VISIBLE : View.INVISIBLE);
			img.setPadding(10, 10, 10, 10);
			
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(img, imgParams);
			
			//Create the backing TextView
			TextView tv = new TextView(parent.getContext());
			tv.setId(2); //ID for RelativeLayout
			tv.setText(msg.getText());
			//Localize styling
			tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
			tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
			tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
			tv.setGravity(Gravity.CENTER);
			tv.setVisibility(msg.getState() == Message.STATE_NONE ? View.VISIBLE : View.INVISIBLE);
			
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			tvParams.addRule(RelativeLayout.BELOW, img.getId());
			container.addView(tv, tvParams);
		}
		//If this is a widget whose file is already decrypted, show the widget
		else if (msg.isWidget() && msg.hasDecryptedFile(parent.getContext())) { 
			// Widgets reach here only once their file is decrypted. Before that, a widget
			// falls through to the document branch, which starts decryption.
			WidgetView wv = WidgetView.createWidgetView(parent.getContext(), msg);
			
			RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			container.addView(wv, wvParams);
		} 
		//If this is an undecrypted attachment, show the document view
		else if (Message.TYPE_FILE == msg.getType()) {
			//Set the download view size
			container.setLayoutParams(new RelativeLayout.LayoutParams((int)(140*metrics.density), (int)(140*metrics.density)));
			
			//Create the backing ImageView
			ImageView img = new ImageView(parent.getContext());
			img.setId(1); //Always 1 so we can just grab this ID
			img.setImageResource(R.drawable.document_icon);
			img.setScaleType(ImageView.ScaleType.CENTER);
			img.setVisibility(msg.getState() == Message.STATE_NONE ? View.VISIBLE : View.INVISIBLE);
			img.setPadding(10, 10, 10, 10);
			
			RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(img, imgParams);
			
			//Create the backing TextView
			TextView tv = new TextView(parent.getContext());
			tv.setId(2); //ID for RelativeLayout
			tv.setText(msg.getText());
			//Localize styling
			tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
			tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
			tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
			tv.setGravity(Gravity.CENTER);
			tv.setVisibility(msg.getState() == Message.STATE_NONE ? View.VISIBLE : View.INVISIBLE);
			
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			tvParams.addRule(RelativeLayout.BELOW, img.getId());
			container.addView(tv, tvParams);
			
			// Decryption is started only for image and widget attachments. It is requested again
			// on each render for as long as the file stays undecrypted.
			if (msg.isImageAttachment() || msg.isWidget())
				//Decrypt the file for preview or widget usage
				msg.decryptFile(parent.getContext(), false, false);
		} 

		//Mark this message as read if it's not from us and it's not read already
		if (!msg.isFromUs() && !msg.isRead())
			msg.markRead(parent.getContext()); 
		//Return the completed view (whew!)
		return layout; 

	}

}
