/*
 * Shows a horizontally swipeable set of images read from a serialized file whose path arrives in
 * the intent, opening on the requested page. Each bitmap becomes one ImageView page in the
 * HorizontalPager, in array order, so a page index equals an array index.
 */
package com.calrirex.airportlife.activities.home.wheresmycar;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.github.ysamlan.horizontalpager.HorizontalPager;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;
import com.calrirex.airportlife.util.ImageUtils;

import java.io.File;

public class ImageDetailsActivity extends FlurryActivity {
	public static final String BITMAP_FILE_EXTRA = "bitmaps";
	public static final String SELECTED_IMAGE_INDEX = "image_index";
	Bitmap[] bitmaps;
	HorizontalPager hpImages;
	int pageIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wheres_my_car_image_details);
		
		hpImages = (HorizontalPager)this.findViewById(R.id.hpImages);
		
		String pathToImages = this.getIntent().getStringExtra(BITMAP_FILE_EXTRA);
		bitmaps = ImageUtils.bitmapsFromSerializedFile(new File(pathToImages));
		// Falls back to the first page when the caller sends no index.
		pageIndex = this.getIntent().getIntExtra(SELECTED_IMAGE_INDEX, 0);
		for (int i = 0; i < bitmaps.length; i++) {
			ImageView ivImage = new ImageView(this);
			ivImage.setImageBitmap(bitmaps[i]);
			// A null slot still gets its own page with a placeholder drawable, so later pages keep
			// their array positions and SELECTED_IMAGE_INDEX still lines up.
			if (bitmaps[i] == null) {
				ivImage.setImageResource(R.drawable.wheres_my_car_no_image);
			}
			hpImages.addView(ivImage);
		}
		hpImages.setCurrentScreen(pageIndex, false);
	}
}
