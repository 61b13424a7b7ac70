/*
 * Fills list rows with Deal items, loading each deal's image asynchronously through the Universal
 * Image Loader and setting the bold-italic-underlined title and the detail text.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Deal;

public class DealAdapter extends ArrayAdapter<Deal> {
	private Context ctx;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public DealAdapter(Context context, int resource) {
		super(context, resource);
		this.ctx = context;
		// The loader is a process-wide singleton. It is initialised here before any getView call
		// uses it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// Images are cached in memory and on disk, so scrolled rows and later screens reuse
		// downloads.
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build(); 
	}

    @Override
    public View getView(int pos, View convertView, ViewGroup p) {
    	// A recycled row keeps its old views. The image, title and detail are all set again below,
    	// so no stale content shows.
    	RelativeLayout mView = (RelativeLayout)convertView;
        if (mView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (RelativeLayout) layoutInflater.inflate(R.layout.row_travel_deal, null);
        }
        
        ImageView iconImg = (ImageView)mView.findViewById(R.id.imgIcon);
		imageLoader.displayImage(this.getItem(pos).getImgUrl(), iconImg, options);
        
        TextView titleTxt = (TextView)mView.findViewById(R.id.txtTitle);
        TextView detailTxt = (TextView)mView.findViewById(R.id.txtDetail);
        titleTxt.setText(Html.fromHtml("<b><i><u>" + this.getItem(pos).getTitle() + " </b></i></u>"));
        detailTxt.setText(this.getItem(pos).getDetail());
        return mView;
    }
    
}
