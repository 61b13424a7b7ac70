/*
 * Sends subscribed users to a detail screen for either their personal or their rental car. The
 * detail screen is pushed onto the parent ActivityStack with a content folder name and a title as
 * extras. Users without a subscription get FirstClassUpgradeActivity instead. The two button
 * branches differ only in the folder and title they pass.
 */
package com.calrirex.airportlife.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.wheresmycar.WheresMyCarDetailActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.util.FlurryActivity;

public class WheresMyCarActivity extends FlurryActivity implements View.OnClickListener{
	/**
	 * These folder names go to the detail screen under the extra "content_folder", together with a
	 * display title under "title_string".
	 */
	private final static String personal_folder = "wheres_my_car_personal_car";
	private final static String rental_folder = "wheres_my_car_rental_car";
	Button btnPersonalCar;
	Button btnRentalCar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wheres_my_car);
		btnPersonalCar = (Button) findViewById(R.id.btnPersonalCar);
		btnRentalCar = (Button) findViewById(R.id.btnRentalCar);
		btnPersonalCar.setOnClickListener(this);
		btnRentalCar.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == btnPersonalCar) {
			AirportLifeLoginManager manager = AirportLifeLoginManagerFactory.createLoginManager();
			// The current user's subscription alone decides between the car screen and the upgrade
			// screen.
			if (manager.fetchCurrentUser().isSubscribed()) {
				Intent detailsIntent = new Intent(WheresMyCarActivity.this, WheresMyCarDetailActivity.class);
				detailsIntent.putExtra("content_folder", personal_folder);
				detailsIntent.putExtra("title_string", "My Personal Car");
				((ActivityStack) WheresMyCarActivity.this.getParent()).push("WheresMyCarDetailActivity", detailsIntent);
			} else {
				Intent firstClassIntent = new Intent(WheresMyCarActivity.this, FirstClassUpgradeActivity.class);
				// The upgrade screen is started as an ordinary activity, not pushed onto the
				// parent stack, so it opens outside that stack.
				this.startActivity(firstClassIntent);
			}
		}
		
		// A separate if rather than else-if; since a view is only one of the two buttons, at most
		// one branch runs.
		if (v == btnRentalCar) {
			AirportLifeLoginManager manager = AirportLifeLoginManagerFactory.createLoginManager();
			if (manager.fetchCurrentUser().isSubscribed()) {
				Intent detailsIntent = new Intent(WheresMyCarActivity.this, WheresMyCarDetailActivity.class);
				detailsIntent.putExtra("content_folder", rental_folder);
				// Same flow as the personal car, but with the rental folder and title.
				detailsIntent.putExtra("title_string", "My Rental Car");
				((ActivityStack) WheresMyCarActivity.this.getParent()).push("WheresMyCarDetailActivity", detailsIntent);
			} else {
				Intent firstClassIntent = new Intent(WheresMyCarActivity.this, FirstClassUpgradeActivity.class);
				this.startActivity(firstClassIntent);
			}
		}
			
	}
		

}
