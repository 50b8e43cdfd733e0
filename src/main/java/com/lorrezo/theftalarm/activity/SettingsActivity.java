/*
 * Lets the user pick the alarm's sound source, media track, voice recording, vibration and PIN,
 * saving each choice through PfsMgr. Clicks open managed dialogs by id through showDialog, and
 * onCreateDialog builds each one; the sound-type dialog then opens the media or record dialog
 * whose id equals the chosen index. Shared fields carry state between the dialogs and the screen:
 * the checked media position, the volume before preview, and the record button count and second
 * counter driven by a self-reposting runnable. Dialogs call removeDialog when done, so the next
 * showDialog rebuilds them with fresh state.
 */
package com.lorrezo.theftalarm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.MusicPlayer;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.SongProvider;
import com.lorrezo.theftalarm.common.Util;
import com.lorrezo.theftalarm.common.VoiceRecorder;

import java.io.File;
import java.util.List;

public class SettingsActivity extends Activity {
	
	TextView tvSoundType;
	int soundType=0;
	/**
	 * MEDIA_LIST and VOICE_RECORD equal the positions 0 and 1 of the stored sound type, which is
	 * what lets a sound-type choice be passed straight to showDialog.
	 */
	private final int SOUND_TYPE=2, MEDIA_LIST=0,PIN=3,VOICE_RECORD=1,SET_VIBRATION=5;
	String[] soundArray=new String[2];
	String[] vibrationArray=new String[2];
	int vibrationType;
	TextView tvTime;
	
	/**
	 * Counts presses of the record dialog's start/stop button: 1 starts recording, and any later
	 * press stops it.
	 */
	int buttonPress=0;
	/**
	 * Seconds elapsed in the current recording, reset to 0 each time the record dialog is built.
	 */
	int timeCount=0;
	Handler mHandler = new Handler();
	boolean recording;

	// Create runnable for posting
	Runnable runnable = new Runnable() {
		public void run() {
			// Reposting first keeps the one-second tick going until removeCallbacks is called on
			// stop, cancel or destroy.
			mHandler.postDelayed(runnable, 1000);// every second
			   
			timeCount++;
			// For example, timeCount 75 gives minute 1 and second 15, shown as 01:15.
			final int minute=timeCount/60;
			final int second=timeCount%60;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {				
					tvTime.setText(new StringBuilder(String.format("%02d", minute)).
							append(":").append(String.format("%02d", second)));
				}
			});
		}
	};
	/**
	 * Music volume read at start, restored after the media dialog raises it to maximum for
	 * previews.
	 */
	int currentVolume;
	List allMediaSong;
	/**
	 * Position of the saved media path within allMediaSong; it names the shown track and
	 * preselects its row in the media list dialog.
	 */
	int ringtoneMediaPos;
	TextView tvMediaName;
	 
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	 
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.activity_settings);	
	  refreshAdView();
	  
	  allMediaSong=Util.getAllMediaSongs(this);
	  ringtoneMediaPos = Util.getIndex(allMediaSong,PfsMgr.getString(this,"media_path", Constants.DEFAULT_PATH));
	  
	  soundArray=getResources().getStringArray(R.array.sound_array);
		vibrationArray=getResources().getStringArray(R.array.vibation_array);
	  
	  soundType=PfsMgr.getInt(this,"sound_type",MEDIA_LIST);
	  tvSoundType=(TextView) findViewById(R.id.tvSoundType);
	  tvSoundType.setText(soundArray[soundType]);
	  
	  // Vibration index 0 means enabled and 1 disabled, matching what the vibration dialog writes
	  // back.
	  vibrationType=PfsMgr.getBoolean(this, "vibration_activate", false) ? 0 : 1;
	  ((TextView)findViewById(R.id.tvVibrationType)).setText(vibrationArray[vibrationType]);
	  
	 	tvMediaName=(TextView)findViewById(R.id.tvMediaName);
	 	tvMediaName.setText(((SongProvider)allMediaSong.get(ringtoneMediaPos)).getSongName());
	 	
	  changeVisibility(soundType);
	    currentVolume=Util.getMusicVolume(this);  
	    
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	  }
	  
	
	 
	  public void onClickVibrate(View v){
		  showDialog(SET_VIBRATION);
	  }
	  public void onClickPin(View v){
		  showDialog(PIN);
	  }
	  public void onClickSound(View v){
		  showDialog(SOUND_TYPE);
	  }
	 
	  @SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
	  Dialog dialog=null;
	  LayoutInflater flater=LayoutInflater.from(getApplicationContext());
	  
	  switch (id) {
	  case MEDIA_LIST:
		  // Volume goes to maximum while tracks are previewed; both buttons restore currentVolume.
		  Util.setMaxVolume(this);
			  CharSequence[] items=new CharSequence[allMediaSong.size()];
			  
			  for (int index = 0; index <allMediaSong.size(); index++) {
				  
				items[index]=((SongProvider)allMediaSong.get(index)).getSongName();
		   }
		  
		  dialog = new AlertDialog.Builder(this)
		  .setTitle(getString(R.string.media_list_title))
		  .setCancelable(false)
		  .setNegativeButton(getString(R.string.cancelName),
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog,
		       int which) {
		    	 MusicPlayer.getInstance().stopMusic();
		    	 Util.setMusicVolume(SettingsActivity.this, currentVolume);
		     removeDialog(MEDIA_LIST);
		    }
		   })
		 
		  .setPositiveButton(getString(R.string.okName),
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog,
		       int which) {
		    	 // The checked row is the last tapped preview, or the preselected one if none was
		    	 // tapped; both its name and its path are saved.
		    	 ringtoneMediaPos= ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		    	 PfsMgr.put(getApplicationContext(), "media_name", ((SongProvider)allMediaSong.get(ringtoneMediaPos)).getSongName());
		    	 PfsMgr.put(getApplicationContext(), "media_path", ((SongProvider)allMediaSong.get(ringtoneMediaPos)).getFullPath());
		    	 MusicPlayer.getInstance().stopMusic();
		    	 Util.setMusicVolume(SettingsActivity.this, currentVolume);
		    	 tvMediaName.setText(((SongProvider)allMediaSong.get(ringtoneMediaPos)).getSongName());
		     removeDialog(MEDIA_LIST);
		    }
		   }
		  )
		  .setSingleChoiceItems(items
		    , ringtoneMediaPos,
		    new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// Stopping first means only the most recently tapped track plays.
					MusicPlayer.getInstance().stopMusic();
					MusicPlayer.getInstance().playMusic(getApplicationContext(), ((SongProvider)allMediaSong.get(which)).getFullPath());
				}
		    })
		    .create();
		  
		  break;
	  case VOICE_RECORD:
		  String dirPath=Constants.getRecordPath(this);
		  
		  try {
		   // The record directory is deleted and recreated each time, so earlier files in it are
		   // removed before a new recording.
		   File fDir = new File(dirPath);
		   if (fDir != null && fDir.exists())
		    Util.DeleteRecursive(fDir);
		   fDir.mkdirs();
		  } catch (Exception e) {
			  Toast.makeText(this, "Cannot record...", Toast.LENGTH_LONG).show();
			 // On failure dialog stays null and no record dialog is built.
			 break;
		  }
		  final String recordedPath = dirPath + Constants.AUDIO_RECORDER_FILE_NAME;
		  
		  buttonPress=0;
		  timeCount=0;
		  
			dialog = new Dialog(this);
			final Dialog recordDialog=dialog;
			recordDialog.setCancelable(false);
			recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			recordDialog.setContentView(R.layout.record_layout);
			tvTime=(TextView) recordDialog.findViewById(R.id.tvTime);
			((Button) recordDialog.findViewById(
					R.id.btnStartStop))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							++buttonPress;
							if(buttonPress==1){
								
								recording=true;
								((Button) recordDialog.findViewById(
										R.id.btnStartStop)).setText(getResources().getString(R.string.stopName));
								((TextView) recordDialog.findViewById(
										R.id.tvStatus)).setText("Recording.......");
								VoiceRecorder.startRecording(recordedPath);
								
								// Starts the once-a-second counter that updates tvTime.
								mHandler.post(runnable);
								
							}else{
								VoiceRecorder.stopRecording();
								  mHandler.removeCallbacks(runnable);
								recording=false;
								removeDialog(id);
							}
							
						}
					});
			((Button) recordDialog.findViewById(R.id.btnCancel))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Cancel stops the recorder and timer even if recording never
								// started.
								VoiceRecorder.stopRecording();
								mHandler.removeCallbacks(runnable);
								recording=false;
							removeDialog(id);
						}
					});
		  break;
	  case SOUND_TYPE:
		  // Tapping a row saves it at once and dismisses the dialog; there is no OK button.
		  dialog = new AlertDialog.Builder(this)
		   .setTitle(R.string.title_sound)			
		   .setSingleChoiceItems(soundArray, soundType,
		    new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PfsMgr.put(getApplicationContext(),"sound_type", which);
					tvSoundType.setText(soundArray[which]);
					changeVisibility(which);
					// the chosen sound type doubles as the id of its follow-up dialog
					showDialog(which);
					dialog.dismiss();
				}
		    })
		   
		   
		    .create();
		  break;
	  case PIN:
		  
			  View layout=flater.inflate(R.layout.dialog_pin_layout, null);
			  final TextView tvPinCurr=(TextView)layout.findViewById(R.id.tvPinCurrent);
			  final TextView tvPinNew=(TextView)layout.findViewById(R.id.tvPinNew);
			  final TextView tvPinConfirm=(TextView)layout.findViewById(R.id.tvPinConfirm);
			  String currPin=PfsMgr.getString(this, "pin", Constants.DEFAULT_PIN);
			  
			  // With an empty stored PIN there is nothing to check, so the current-PIN field and
			  // its label are hidden.
			  if(currPin.length()==0){
				  layout.findViewById(R.id.tvPinCurrent).setVisibility(View.GONE);
				  layout.findViewById(R.id.tvCurrent).setVisibility(View.GONE);
			  }
			  final Button btnOk=(Button)layout.findViewById(R.id.btnOK);
			
			  btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String xPin=PfsMgr.getString(getApplicationContext(), "pin", Constants.DEFAULT_PIN);
					String pinCurr=tvPinCurr.getText().toString();
					pinCurr=pinCurr==null?"":pinCurr;
					// A hidden current-PIN field reads as empty, so it matches an empty stored
					// PIN.
					if(xPin.equals(pinCurr))
					{
						String pinNew=tvPinNew.getText().toString();
						String pinConfirm=tvPinConfirm.getText().toString();
						
						pinNew=pinNew==null?"":pinNew;
						pinConfirm=pinConfirm==null?"":pinConfirm;
						
						// The new PIN is saved only when it is non-empty and equals the
						// confirmation; otherwise a toast says which check failed and the dialog
						// stays open.
						if(pinNew.equals(pinConfirm) && pinNew.length()!=0){
							PfsMgr.put(getApplicationContext(), "pin", pinNew);
							removeDialog(id);
						}else if(pinNew.length()==0){
							Toast.makeText(getApplicationContext(), "pin can not empty", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.newPinAlert), Toast.LENGTH_LONG).show();
						}	
					}					
					else Toast.makeText(getApplicationContext(), getString(R.string.currentPinAlert), Toast.LENGTH_LONG).show();
				}
			});
			  
			  ((Button)layout.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeDialog(id);
				}
			});
			  
			  
			  
			dialog = new AlertDialog.Builder(this)
			  .setView(layout)
			  .create();
		  
		  break;
	  case SET_VIBRATION:
		  dialog = new AlertDialog.Builder(this)
		   .setTitle(R.string.vibrationDialogTitle)			
		   .setSingleChoiceItems(vibrationArray, vibrationType,
		    new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 stores true, any other row false.
					PfsMgr.put(getApplicationContext(),"vibration_activate", which==0 ? true : false);
					((TextView)findViewById(R.id.tvVibrationType)).setText(vibrationArray[which]);
					dialog.dismiss();
				}
		    })
		  
		  .create();
		   
		    
		  break;
	  }
	 
	  return dialog;
	 }
	
	/**
	 * The media name is shown only for the media-list sound type.
	 */
	final void changeVisibility(int soundType){
	
		if(soundType ==MEDIA_LIST){
			tvMediaName.setVisibility(View.VISIBLE);
		}else{
			tvMediaName.setVisibility(View.GONE);
		}
	}
	
	 
	 
	  public void onClickBack(View v){
		  finish();
		  // Called after finish to play the slide-out animation instead of the default.
		  overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	  }
	  
	  
	private void refreshAdView() {
		// Builds a fresh smart banner and puts it in ad_view, replacing whatever views that
		// container already held.
		AdView mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.loadAd(new AdRequest.Builder().build());
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_view);
		layout.removeAllViews();
		layout.addView(mAdView);

	}
	@Override
	protected void onDestroy() {
		// As with Cancel: a recording still running when the screen goes stops with its timer.
		VoiceRecorder.stopRecording();
		mHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same exit animation as onClickBack.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}  
}
