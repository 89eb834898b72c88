/*
 * Builds a square thumbnail view for an attachment from the edit_attachment layout and delivers it
 * through the handler as the obj of a plain Message. The view is tagged with the AttachTag so the
 * receiver can tell which attachment it belongs to. Image attachments go to GetImageMachine
 * instead, and every other type gets a fixed icon.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.tablet.R;

public class GetAttachFileMachine {

	public static void getAttach(Context context, Handler handler, int mSize,
			Parameter.AttachTag tag) {
		String fileURL = tag.path;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) mInflater.inflate(
				R.layout.edit_attachment, null);
		ImageView image = (ImageView) layout.findViewById(R.id.ic_main_img);
		RelativeLayout.LayoutParams mLayout = new RelativeLayout.LayoutParams(mSize, mSize);
		mLayout.setMargins(6, 0, 6, 0);
		image.setLayoutParams(mLayout);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Type 1 returns early, so no layout is sent from here; types 2 and 3 get the music and
		// video icons, 4 and 6 the document icon, and any other type the generic icon.
		switch (tag.type) {
		case 2:
			image.setImageResource(R.drawable.ic_attach_music);
			break;
		case 3:
			image.setImageResource(R.drawable.ic_attach_video);
			break;
		case 1:
			float size[] = new float[2];
			size[0] = mSize;
			size[1] = mSize;
			GetImageMachine.getImage(context, fileURL, handler, size, tag);
			return;
		case 4:
			image.setImageResource(R.drawable.ic_attach_document);
			break;
		case 6:
			image.setImageResource(R.drawable.ic_attach_document);
			break;
		default:
			image.setImageResource(R.drawable.ic_attach_others);
			break;
		}
		layout.setTag(tag);
		Message msg = new Message();
		msg.obj = layout;
		handler.sendMessage(msg);
	}
}
