/*
 * Shows a single weather forecast for an airport, stepped by day and by morning or evening.
 * onCreate parses the airport id from the intent's action string, looks up the airport and
 * requests its weather asynchronously with this activity as the delegate. The success callback
 * stores the weather and calls updateForecast; the failure callback shows a toast. Clicks are
 * ignored until weather has arrived, then they change dayIndex or the morning flag and redraw.
 * updateForecast picks one forecast and starts an icon download whose completion callback hides
 * the image spinner.
 */
package com.calrirex.airportlife.activities.home.airport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.DownloadImageTask;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeService;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WeatherDetailActivity extends FlurryActivity implements Airport.WeatherFetchDelegate, DownloadImageTask.OnCompletionListener, View.OnClickListener
    {

	// Fields
	TextView tvTitle;
	TextView tvDate;
	TextView tvForecast;
	ImageView ivWeatherIcon;
	ProgressBar pbImageLoading;
	ProgressBar pbWeatherLoading;

	Button btnPrevDay;
	Button btnNextDay;
	Button btnMorning;
	Button btnEvening;

	Airport airport;
	Airport.Weather weather;
	/**
	 * Default date formatter shared by every instance of this activity.
	 */
	static DateFormat dateFmt = DateFormat.getDateInstance();
	boolean morning = true;
	/**
	 * Counts distinct dates in forecast order, with 0 being the first date in the list.
	 */
	int dayIndex = 0;
	
	private void updateForecast()
	    {
    	List<Airport.Weather.Forecast> validForecasts = weather.getForecasts();
	    List<Airport.Weather.Forecast> forecastsForDate = new LinkedList<Airport.Weather.Forecast>();

	    Date lastDate = null;
	    int dateIndex = -1;

	    // dateIndex rises each time a date differs from the previous one, so it counts runs of
	    // equal dates; the first forecast never equals null, making its index 0. With dates A, A,
	    // B, B, C and dayIndex 1, the two B entries are collected and the loop stops at C.
	    for (int i = 0; i < validForecasts.size(); i++)
		{
		Airport.Weather.Forecast f = validForecasts.get(i);

		if ( !f.getDate().equals(lastDate) )
		    {
		    lastDate = f.getDate();
		    dateIndex++;
		    }

		if (dayIndex == dateIndex)
		    forecastsForDate.add( f );

		if (dateIndex > dayIndex)
		    break;
		}

	    Airport.Weather.Forecast found = null;

	    // Takes the first forecast of the day whose type matches the selected half of the day.
	    for (int i = 0; i < forecastsForDate.size(); i++)
		{
		Airport.Weather.Forecast f = forecastsForDate.get(i);

		if ("morning".equals(f.getType()) && morning)
		    {
		    found = f;
		    break;
		    }
		else if ("evening".equals(f.getType()) && !morning)
		    {
		    found = f;
		    break;
		    }
		}

	    // Falls back to the day's first forecast when no type matches; if the day has no forecasts
	    // at all, the display is left unchanged.
	    if (found == null)
		{
		if (forecastsForDate.isEmpty())
		    return;

		found = forecastsForDate.get(0);
		}

	    tvDate.setText(found.getDay() + " " + dateFmt.format( found.getDate() ));
	    // Clears the previous icon and shows the spinner until taskCompleted hides it.
	    ivWeatherIcon.setBackgroundDrawable(null);
	    pbImageLoading.setVisibility(View.VISIBLE);

	    tvForecast.setText(found.getForecast());

	    // A missing forecast may arrive as null or as the literal string "null"; both are shown as
	    // N/A.
	    if (found.getForecast() == null || found.getForecast().equals("null"))
		tvForecast.setText("N/A");


	    new DownloadImageTask(this.ivWeatherIcon, this)
		    	.execute(found.getIconURL());
	    


	    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	    {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.weather_detail);

	    tvTitle = (TextView) findViewById(R.id.tvTitle);
	    tvDate = (TextView) findViewById(R.id.tvDate);
	    tvForecast = (TextView) findViewById(R.id.tvForecast);
	    ivWeatherIcon = (ImageView) findViewById(R.id.ivWeatherIcon);
	    pbImageLoading = (ProgressBar) findViewById(R.id.pbImageLoading);
	    pbWeatherLoading = (ProgressBar) findViewById(R.id.pbWeatherLoading);
	    
	    btnPrevDay = (Button) findViewById(R.id.btnPrevDay);
	    btnNextDay = (Button) findViewById(R.id.btnNextDay);
	    btnMorning = (Button) findViewById(R.id.btnMorning);
	    btnEvening = (Button) findViewById(R.id.btnEvening);

	    String action = this.getIntent().getAction();
	    // The airport id travels as the intent's action rather than an extra; a non-numeric action
	    // makes parseInt throw NumberFormatException.
	    int airportId = Integer.parseInt(action);
	    airport = DatabaseFetcher.fetchAirportById(airportId);
	    
	    airport.getWeatherAsync(this);

	    btnPrevDay.setOnClickListener(this);
	    btnNextDay.setOnClickListener(this);
	    btnMorning.setOnClickListener(this);
	    btnEvening.setOnClickListener(this);

	    btnMorning.setSelected(true);

	    tvTitle.setText("Weather for " + airport.getAirportCode());
	    
	    tvDate.setText("Loading...");
	    tvForecast.setText("Loading...");
	    

	    }

	@Override
	public void weatherFetchFailed(String errMsg)
	    {
		pbWeatherLoading.setVisibility(View.INVISIBLE);
		AirportLifeService service = AirportLifeServiceFactory.createService();
		// The toast text comes from the service's last error message, not from the errMsg
		// parameter.
		Toast.makeText(this, "Failed to get the weather for the selected airport: " + service.getLastErrorMessage(), Toast.LENGTH_LONG).show();
	    }

	@Override
	public void weatherFetchSucceeded(Airport.Weather results)
	    {
		pbWeatherLoading.setVisibility(View.INVISIBLE);
		weather = results;

	    updateForecast();
	    }

	@Override
	public void taskCompleted(DownloadImageTask task)
	    {
	    pbImageLoading.setVisibility(View.INVISIBLE);
	    
	    }

	@Override
	public void onClick(View v)
	    {
	    if (weather == null)
		return;

	    if (v == btnMorning || v == btnEvening)
		{
		btnMorning.setSelected(false);
		btnEvening.setSelected(false);

		v.setSelected(true);
		morning = (v == btnMorning);
		}

	    // dayIndex stays within 0 to 6, giving seven selectable days.
	    if (v == btnNextDay)
		if (dayIndex < 6)
		    dayIndex++;

	    if (v == btnPrevDay)
		if (dayIndex > 0)
		    dayIndex--;

	    // The arrow buttons are disabled at either end of that range.
	    btnNextDay.setEnabled(dayIndex != 6);
	    btnPrevDay.setEnabled(dayIndex != 0);

	    updateForecast();
	    }

    }
