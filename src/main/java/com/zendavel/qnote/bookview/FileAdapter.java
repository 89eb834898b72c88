/*
 * Binds a list of FileInfoData to rows inflated from file_item_layout, reusing row views through a
 * ViewHolder stored as the view's tag. Each row gets the file name and an icon chosen by the
 * item's type. Rows that are not folders also get a size in KB and a formatted modification time.
 * Image items load a thumbnail through ImageDownloader at a square size taken from the
 * file_thumb_pic_size dimension.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.FileInfoData;
import com.zendavel.qnote.utility.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileAdapter extends BaseAdapter
{
	private ArrayList<FileInfoData> mArrayList = null;
	private int THUMB_IMAGE_HEIGHT;
	/**
	 * Both entries hold the thumb size in pixels, giving a square target that is passed to each
	 * image download.
	 */
	float[] imgSize ;
    private Context m_context;

    public FileAdapter(Context c,ArrayList<FileInfoData> fidList) 
    {
        m_context = c;
        mArrayList = fidList;
        THUMB_IMAGE_HEIGHT = m_context.getResources().getDimensionPixelSize(R.dimen.file_thumb_pic_size);
        imgSize = new float[2];
		imgSize[0] = THUMB_IMAGE_HEIGHT;
		imgSize[1] = THUMB_IMAGE_HEIGHT;
    }

    @Override
	public int getCount() 
    {
        return mArrayList.size();
    }

    @Override
	public Object getItem(int position) 
    {
        return mArrayList.get(position);
    }

    @Override
	public long getItemId(int position) 
    {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ViewHolder mViewHolder;        
        if (convertView == null) 
        {
        	mViewHolder = new ViewHolder();
        	LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = (RelativeLayout)inflater.inflate(R.layout.file_item_layout, parent, false);
        	mViewHolder.imageView = (ImageView)convertView.findViewById(R.id.type_imageView);
        	mViewHolder.fileTittle = (TextView)convertView.findViewById(R.id.fileTitle);
        	mViewHolder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
        	mViewHolder.fileTime = (TextView)convertView.findViewById(R.id.fileTime);
        } 
        else 
        {
        	// A recycled view always carries a holder, because every view this method returns gets
        	// its tag set at the end.
        	mViewHolder = (ViewHolder) convertView.getTag();
        }
        FileInfoData infoData = mArrayList.get(position);
        mViewHolder.fileTittle.setText(infoData.getName());
        // A TextView must be selected for a marquee ellipsize to scroll, if the layout uses one.
        mViewHolder.fileTittle.setSelected(true);
        int type = infoData.getType();
        // 1: image, 2: audio, 5: folder
        switch(type)
        {
        // A new ImageDownloader is made for every image row that is bound.
        case 1: ImageDownloader imageDownloader = new ImageDownloader();  
		 						  imageDownloader.download(m_context,infoData.getPath(), mViewHolder.imageView,imgSize, -1);
        							break;
        case 5: mViewHolder.imageView.setImageResource(R.drawable.ico_folder);
        							 break;
        case 2: mViewHolder.imageView.setImageResource(R.drawable.ico_file_audio);
        								break;
        default: mViewHolder.imageView.setImageResource(R.drawable.ico_file_undefined);
        }
        if(type == 5)
        {
            mViewHolder.fileSize.setVisibility(View.GONE);
            mViewHolder.fileTime.setVisibility(View.GONE);
        }
        else
        {
        	// The size string is parsed as a double, divided by 1024 and truncated, so "1536"
        	// gives 1 KB and anything under 1024 gives 0 KB. A non-numeric size or time throws
        	// NumberFormatException.
        	int size = (int)(Double.parseDouble(infoData.getSize())/1024);
        	// The time string is read as epoch milliseconds and formatted in the device's default
        	// time zone.
        	Date lastModDate = new Date(Long.parseLong(infoData.getTime())); 
        	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm"); 
        	String formattedDate = df.format(lastModDate);
	        mViewHolder.fileSize.setText(size+" KB");
	        mViewHolder.fileTime.setText(formattedDate);
	        // Visibility is reset because a recycled view from a folder row still has these fields
	        // hidden.
	        mViewHolder.fileSize.setVisibility(View.VISIBLE);
            mViewHolder.fileTime.setVisibility(View.VISIBLE);
        }
        convertView.setTag(mViewHolder);
    
        return convertView;
    }
    
    private class ViewHolder
    {
    	ImageView imageView;
    	TextView fileTittle;
    	TextView fileSize;
    	TextView fileTime;
    }
}
