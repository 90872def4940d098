package pl.velrevia.playbackapp;

import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends ActionBarActivity{
	public static final String TAG = "playbackApp";

	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final String FILENAME = "audio.wav";
	private static final String TMP_FILENAME = "audio_tmp.wav";
    /**
     * 44100 samples/s x 2 bytes (16-bit mono) x TIME_LIMIT_SECONDS 180 = 15876000 bytes, the
     * temp-file size at which recording is stopped.
     */
    private final int SIZE_LIMIT = 15876000;
    private static final int TIME_LIMIT_SECONDS = 180 ;
	
    private ImageButton mRecordButton;
    private ImageButton mPlayButton;
    private ImageButton mSendButton;

    private AudioRecord mRecorder;
    private volatile Boolean recordInProgress = false;
    private Thread mRecordingThread;
    
    private String getAdMobID(){
    	return "ca-app-pub-0000000000000000/0000000000"; 
    }

    private void handleAds() {
    	 // Create the adView.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getAdMobID());
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        layout.addView(adView);
        layout.invalidate();
        layout.forceLayout();

        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());

    }
    
	@Override
	protected void onPause() {
		// Stop recording when the activity goes to the background
		if(recordInProgress)
			stopRecording();
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(MainActivity.TAG, "1..2..3.. Próba mikrofonu");
		setContentView(R.layout.activity_main);
		Toast.makeText(this, R.string.infoString, Toast.LENGTH_LONG).show();
		handleAds();
		mRecordButton = (ImageButton) findViewById(R.id.btnRecord);
		mPlayButton = (ImageButton) findViewById(R.id.btnPlay);
		mSendButton = (ImageButton) findViewById(R.id.btnEmail);
		
		// set listeners
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(recordInProgress)
					stopRecording();
				else
					startRecording();
			}
		});
				
		mPlayButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// An active recording is stopped first, so playback uses the finished file.
				if(recordInProgress)
					stopRecording();
				play();
			}
		});
		
		mSendButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(recordInProgress)
					stopRecording();
				send();
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle clicks
		int id = item.getItemId();
		if (id == R.id.action_info) {
			Toast.makeText(this, R.string.infoString, Toast.LENGTH_LONG).show();
		}
		return super.onOptionsItemSelected(item);
	}

	private void play() {
		File fileOut = new File(getFilesDir(), FILENAME);
		AsyncPlayer mPlayer = new AsyncPlayer(MainActivity.TAG);
		if (fileOut.exists()) {
			// false means play once without looping; AsyncPlayer plays on its own thread.
			mPlayer.play(this, Uri.fromFile(fileOut), false, AudioManager.STREAM_MUSIC);
		} else {
			Toast.makeText(this, R.string.noAudioFileYet, Toast.LENGTH_LONG).show();
		}
	}

	// make intent and let user choose sending method
	private void send() {
		File fileOut = new File(getFilesDir(), FILENAME);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The file is private, so it is shared as a content URI that the receiver may read.
		sendIntent.putExtra(Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(this, "pl.velrevia.playbackapp.fileprovider", fileOut));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The MIME type lets the system offer only apps that accept WAV audio.
		sendIntent.setType("audio/wav");
		startActivity(sendIntent);
	}
	
	private void startRecording() {
		if(recordInProgress)
			stopRecording();
		// release the previous recorder if it exists
		try{
			// Frees the previous recorder's native resources before a new one takes the
			// microphone.
			if (mRecorder != null)
				mRecorder.release();
		} catch (Exception e){
			e.printStackTrace();
		}
		mRecordButton.setImageResource(R.drawable.record_in_progress);
		recordInProgress = true;

		// write to file
		final int BufferElements2Rec = AudioRecord.getMinBufferSize(
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING);


		// getMinBufferSize returns bytes; the same value sizes the recorder's buffer and each
		// chunk the writer thread reads.
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, BufferElements2Rec);

		mRecorder.startRecording();

		// attach new ioThread with job to perform (running method)
		mRecordingThread = new Thread(new Runnable() {
			public void run() {
				try {
					writeAudioDataToFile(BufferElements2Rec);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "AudioRecorder Thread");

		// thread start -> call run()
		mRecordingThread.start();
	}

	//stops recording and makes the actions required afterwards
	private void stopRecording() {		
		Log.d(MainActivity.TAG, "stopRecording()");
		// Clearing this flag is the signal the writer loop polls to end.
		recordInProgress = false;
		mRecordButton.setImageResource(R.drawable.record);		
		//recordInProgress=false makes the writing thread leave its loop,
		//close the stream and stop the recorder; wait for it before reading the file
		try {
			mRecordingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		processRecording();
	}
	//reads temp file(raw data) saves as wav
	private void processRecording() {
		File fileOut = new File(getFilesDir(), FILENAME);
		File fileIn = new File(getFilesDir(), TMP_FILENAME);
		
		Log.d(MainActivity.TAG, fileOut.toString());
		FileOutputStream outStream = null;
		BufferedOutputStream outBuffer = null;
		FileInputStream inStream = null;
		BufferedInputStream inBuffer = null;

		Log.d(MainActivity.TAG, "File save started()");
		try {
			outStream = new FileOutputStream(fileOut);
			outBuffer = new BufferedOutputStream(outStream);
			inStream = new FileInputStream(fileIn);
			// The buffer is as large as the whole temp file (at least one byte), because the file
			// is read into memory in a single call below.
			inBuffer = new BufferedInputStream(inStream, Math.max(1, (int) fileIn.length()));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// extract real size
		// Rate x Time x 2bytes(16bit 1 channel)
		int size = (int) fileIn.length();
		// Bytes / rate / 2 bytes per sample gives seconds, e.g. 882000 / 44100 / 2 = 10.
		Log.d(MainActivity.TAG, "Duration ="+ size/RECORDER_SAMPLERATE/2);
		byte[] data = new byte[size];

		// reverse the file
		WaveHeader header = new WaveHeader((short) 1, (short) 1,
				RECORDER_SAMPLERATE, (short) 16, size);

		// The header goes out before the samples, and its size is the temp file's byte count,
		// which reversing leaves unchanged.
		try {
			//write header
			header.write(outBuffer);
			//first read (everything) in to memory (data[])
			inBuffer.read(data, 0, size);
			// Each mono 16-bit sample is two bytes, so e.g. 882000 bytes give 441000 samples.
			int frameCount = size/2;
			// write the 16-bit frames in reverse order
			for (int i = 1; i <= frameCount; i++) {
				// Walks the buffer from the end two bytes at a time but keeps each pair in order,
				// so whole little-endian samples are reversed, not single bytes. For i=1 it writes
				// data[size-2] then data[size-1].
				outBuffer.write(data[size-i*2]);
				outBuffer.write(data[size-i*2+1]);
			}

			outBuffer.close();
			inBuffer.close();
			outStream.close();
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d(MainActivity.TAG, "File saved");

	}
	
	//reads raw PCM data from the recorder into the temp file until recording stops,
	//the file is later reversed and saved as wav by processRecording()
	private void writeAudioDataToFile(int bufferSize) throws IOException{
		int loops =0;
		byte sData[] = new byte[bufferSize];
		File file = new File(getFilesDir(), TMP_FILENAME);
		FileOutputStream os = null;

		// try to open the file with creating a new one if doesn't exist
		try {
			os = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// BUSY block
		while (recordInProgress) {
			mRecorder.read(sData, 0, bufferSize);

			// write data to file
			try {
				os.write(sData, 0, bufferSize);
				loops++;

			} catch (IOException e) {
				e.printStackTrace();
			}
			// loops x buffer size is the number of bytes written so far; once it passes the limit,
			// the UI thread is asked to stop, once.
			if (SIZE_LIMIT < loops * bufferSize) {
				stopRecordingViaTimeout();
				break;
			}
		}// loop

		// when stopped, make sure that file is closed
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
			// The recorder is stopped here on the recording thread, only after the loop has ended
			// and the file is closed.
			mRecorder.stop();
		
		Log.d(MainActivity.TAG, "Closing 'record Thread', filesize:" + loops * bufferSize );
	}

	private void stopRecordingViaTimeout(){
		// stopRecording changes the record button and shows a Toast, so it has to run on the UI
		// thread, not on the recording thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, R.string.automatedStopMessage, Toast.LENGTH_LONG).show();
				stopRecording();
			}
		});
		
	}
	//converts short[] samples to little-endian byte[] and clears the input
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) {
			// Low byte first, then high byte: little-endian, as WAV expects.
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;

	}
}
