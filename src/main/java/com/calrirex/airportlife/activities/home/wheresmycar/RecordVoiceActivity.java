/*
 * Records a voice memo from the microphone into one fixed 3GP file inside a private directory
 * named by the intent, and plays it back. The record and playback buttons toggle a MediaRecorder
 * and a MediaPlayer, and whether each is null, together with isRecording, is the state the screen
 * is drawn from. A 100 ms timer posts updateUI to the main thread through the Handler, refreshing
 * the time label, progress bar, button titles and which buttons are enabled. finish and onDestroy
 * cancel the timer and stop any active recording.
 */
package com.calrirex.airportlife.activities.home.wheresmycar;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordVoiceActivity extends FlurryActivity implements View.OnClickListener {
	public static final String CONTENT_FOLDER_EXTRA = "content_folder";
	/**
	 * Every new recording is written to this same name, overwriting the previous memo in that
	 * folder.
	 */
	public static String record_file = "recording.3gp";

	File contentDirectory;
	File playerFile;

	boolean isRecording = false;
	/**
	 * -1 means no timing yet; millsecsToFancyString renders -1 as "0:00".
	 */
	long recordStart = -1;
	/**
	 * Milliseconds, read from an existing file in onCreate or measured by wall clock in
	 * stopRecording.
	 */
	long recordDuration = -1;
	MediaRecorder recorder;

	Button btnRecord;

	boolean isPlaying = false;	
	MediaPlayer player;

	Button btnPlayback;

	TextView tvTimestamp;

	ProgressBar pbProgress;

	Handler handler;
	Timer updateTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wheres_my_car_record_voice);

		btnRecord = (Button)this.findViewById(R.id.btnRecord);
		btnPlayback = (Button)this.findViewById(R.id.btnPlayback);

		tvTimestamp = (TextView)this.findViewById(R.id.tvTimestamp);

		pbProgress = (ProgressBar)this.findViewById(R.id.pbPlaybackProgress);

		// read the duration of an existing recording, if there is one
		contentDirectory = getDir(this.getIntent().getStringExtra(CONTENT_FOLDER_EXTRA), MODE_PRIVATE);
		playerFile = new File(contentDirectory, record_file);
		if (playerFile.exists()) {
			// Each pair first clears the permission for everyone, then grants it back to the owner
			// only, restricting the existing file to this app.
			playerFile.setReadable(false, false);
			playerFile.setReadable(true, true);
			playerFile.setWritable(false, false);
			playerFile.setWritable(true, true);
			try {
				player = new MediaPlayer();
				setPlayerSource(player);
				player.prepare();
				
				// A throwaway player reads only the duration; it is released and cleared in finally so
				// updateUI treats the screen as idle and shows recordDuration.
				recordDuration = player.getDuration();
			} catch (Exception ex) {
				Log.e("RecordVoiceActivity", "Error while getting record duration: " + ex);
			} finally {
				player.release();
				player = null;
			}
		}

		btnRecord.setOnClickListener(this);
		btnPlayback.setOnClickListener(this);

		handler = new Handler();
		// true makes the timer thread a daemon. The first tick runs at once, then every 100 ms;
		// since that thread may not touch views, each tick posts to the Handler created here on
		// the main thread.
		updateTimer = new Timer(true);
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// update UI here
						updateUI();
					}
				});
			}
		}, 0, 100);

	}

	@Override
	public void finish() {
		// Cancelled first so no further tick posts updateUI while the player and recorder are torn
		// down.
		updateTimer.cancel();
		
		if (player != null && player.isPlaying()) {
			stopPlaying();
		}

		if (recorder != null && isRecording) {
			stopRecording();
		}

		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also reached without finish (e.g. a rotation): the timer stops, and the recorder and a
		// player, playing or not, are released.
		updateTimer.cancel();
		if (player != null) {
			player.release();
			player = null;
		}
		if (recorder != null && isRecording) {
			stopRecording();
		}
	}

	private void setPlayerSource(MediaPlayer mp) throws IOException {
		// The player is given the descriptor of an open stream; the stream is closed whether
		// setDataSource succeeds or throws.
		FileInputStream in = new FileInputStream(playerFile);
		try {
			mp.setDataSource(in.getFD());
		} finally {
			in.close();
		}
	}

	private void startPlaying() {
		try {
			// a player that played to its end is released before a new one replaces it
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			setPlayerSource(player);
			player.prepare();
			player.start();
		} catch (Exception ex) {
			Log.e("RecordVoiceActivity", "Error while starting audio player: " + ex);
		}

	}

	private void stopPlaying() {
		player.stop();
		player.release();
		player = null;
	}

	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(playerFile.getPath());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
			isRecording = true;
			recordStart = System.currentTimeMillis();
		} catch (Exception ex) {
			Log.e("RecordVoiceActivity", "Error while starting recorder: " + ex);
			// On failure the half-built recorder is released and cleared; isRecording stays false,
			// so the button keeps offering record.
			recorder.release();
			recorder = null;
		}

	}

	private void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		isRecording = false;
		// For example, a start at 10000 and a stop at 73500 gives 63500 ms, shown as "1:03".
		recordDuration = System.currentTimeMillis() - recordStart;
		recordStart = -1;
	}

	/**
	 * Truncates to whole seconds, then splits them into minutes, wrapping at 60, and seconds:
	 * 63500 ms gives 63 s, so 1 minute 3 seconds, padded to "1:03"; 75000 ms gives "1:15".
	 */
	private static String millsecsToFancyString(long millisecs) {
		String formatted;
		if (millisecs == -1) {
			formatted = "0:00";
		} else {
			long seconds = millisecs / 1000;
			long minutes = ((seconds / 60) % 60);
			seconds = seconds % 60;
			if (seconds < 10) {
				formatted = String.format("%d:0%d", minutes, seconds);
			} else {
				formatted = String.format("%d:%d", minutes, seconds);
			}
		}
		return formatted;
	}

	private void updateUI() {
		if (player != null && player.isPlaying()) {
			tvTimestamp.setText("Time: " + millsecsToFancyString(player.getCurrentPosition()) + " - " +  millsecsToFancyString(player.getDuration()));
			pbProgress.setMax(player.getDuration());
			pbProgress.setProgress(player.getCurrentPosition());
			btnPlayback.setText(R.string.stop_title);
			btnRecord.setEnabled(false);
		} else {
			// A player that played to its end is still non-null, so its own duration is shown
			// instead of recordDuration.
			if (player == null) {
				tvTimestamp.setText("Time: 0:00 - " + millsecsToFancyString(recordDuration));
			} else {
				tvTimestamp.setText("Time: 0:00 - " + millsecsToFancyString(player.getDuration()));
			}
			pbProgress.setProgress(0);
			btnPlayback.setText(R.string.playback_title);
			btnRecord.setEnabled(true);
		}

		// Runs after the player branch, so while recording the live elapsed time replaces that
		// label, and playback stays disabled; otherwise playback is offered only once the file
		// exists.
		if (isRecording) {
			tvTimestamp.setText("Time: 0:00 - " + millsecsToFancyString(System.currentTimeMillis() - recordStart));
			btnPlayback.setEnabled(false);
			btnRecord.setText(R.string.stop_title);
		} else {
			btnPlayback.setEnabled(playerFile.exists());
			btnRecord.setText(R.string.record_title);
		}
	}

	public void onClick(View v) {
		if (v == btnRecord) {
			if (isRecording) {
				stopRecording();
			} else {
				startRecording();
			}
		} 
		if (v == btnPlayback) {
			// A player that is present but no longer playing is replaced through startPlaying,
			// which releases it first.
			if (player != null && player.isPlaying()) {
				stopPlaying();
			} else {
				startPlaying();
			}
		} 
	}
}
