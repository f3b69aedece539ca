/*
 * Settings screen for output resolution, screen brightness and music volume. The values live in
 * the default SharedPreferences and are mirrored into the shared GlobalVar application object.
 * onCreate finds the views and caps the volume bar. onResume then loads the saved values into the
 * views and the window, and onPause writes them back. Slider moves by the user change the window
 * brightness and the music stream volume immediately, and update GlobalVar so the next save stores
 * them.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class WfdsinkemuPref extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Resolution code: 1=640x360, 2=800x480, 3=1280x720, 4=864x480.
	 */
	private Integer m_resolution;
	GlobalVar g;
	
    private Integer m_brightness;
	private SeekBar m_sbBright;
	private SeekBar m_sbVolume;
	private EditText m_edtPort;
    private Integer m_rtpPortNum;
    private Integer m_volume;
    private RadioGroup m_rgResolution;
	private String m_strLblConfig;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);
        // The application object holds state shared with the other screens and components.
        g = (GlobalVar)getApplication();
        m_strLblConfig = getString(R.string.lbl_config);
        String oldt = getTitle().toString();
        this.setTitle( oldt + " [" + m_strLblConfig + "]");

        m_rgResolution = findViewById( R.id.RadioGroup);

        m_resolution= 0;

        m_sbBright = findViewById( R.id.SeekBarBright);

        // One listener serves both bars; onProgressChanged tells them apart by identity.
        m_sbBright.setOnSeekBarChangeListener(this);
        m_sbVolume = findViewById( R.id.SeekBarVolume);

        m_sbVolume.setOnSeekBarChangeListener(this);
        // The bar runs 0..audio_volume_max, so its progress is used directly as the stream volume
        // index.
        m_sbVolume.setMax(g.audio_volume_max);

    }
    // 設定の読み込み
    private void loadvalues() {
        SharedPreferences p =
            PreferenceManager.getDefaultSharedPreferences(this);
        
        // Any code outside 1..3 shows 864x480, which is also the default when nothing is stored.
        m_resolution = p.getInt("resolution", 4);
        if( m_resolution == 1 ) {
        	m_rgResolution.check( R.id.rb640x360);
        }	else if( m_resolution == 2 ) {
            m_rgResolution.check( R.id.rb800x480);
        }	else if( m_resolution == 3 ) {
            m_rgResolution.check( R.id.rb1280x720);
        }	else if( m_resolution == 4 ) {
            m_rgResolution.check( R.id.rb864x480);
        } else {
            m_rgResolution.check( R.id.rb864x480);
        }
        
        g.brightness = p.getInt("brightness", 50);
        // The bar holds brightness minus 5, so the lowest reachable brightness is 5: stored 50
        // shows progress 45, and onProgressChanged adds the 5 back.
        m_sbBright.setProgress(g.brightness - 5);
        
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Converts percent to the window's 0..1 fraction: 50 gives 0.5.
        lp.screenBrightness= g.brightness * 0.01f;
        this.getWindow().setAttributes( lp);
        // The saved volume is only shown on the bar; the system volume changes only when the user
        // moves it.
        g.audio_volume = p.getInt("audiovolume", 0);
        m_sbVolume.setProgress( g.audio_volume);

	}
    // 共通設定の書き込み
    private void savevalues() {
    	final SharedPreferences p =
            PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor spEdit = p.edit();
        
        // Reverse of the mapping in loadvalues; no checked button (-1) is stored as 4.
        final int rb = m_rgResolution.getCheckedRadioButtonId();
        if( rb == R.id.rb640x360 ) {
        	spEdit.putInt("resolution", 1);
        }	else if( rb == R.id.rb800x480 ) {
            spEdit.putInt("resolution", 2);
    	}	else if( rb == R.id.rb1280x720 ) {
            spEdit.putInt("resolution", 3);
    	}	else if( rb == R.id.rb864x480 ) {
            spEdit.putInt("resolution", 4);
        } else {
    		spEdit.putInt("resolution", 4);
        }
        // Brightness and volume come from GlobalVar, which onProgressChanged keeps current.
        spEdit.putInt("brightness", g.brightness);
        spEdit.putInt("audiovolume", g.audio_volume);

        // commit writes synchronously, so values are stored before the next screen reads them.
        spEdit.commit();
        
        
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate has found the views, which loadvalues needs.
        this.loadvalues();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPause() {
    	// Saving here keeps the stored values current whenever the screen leaves the foreground.
    	this.savevalues();
    	super.onPause();
    }
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	    // setProgress calls from loadvalues arrive with fromUser false, so loading does not change
	    // the system volume or rewrite GlobalVar.
	    if( fromUser == true ) {
	        if( seekBar == m_sbBright ) {
			    g.brightness = progress + 5;
		        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		        lp.screenBrightness= g.brightness * 0.01f;
		        this.getWindow().setAttributes( lp);
	        } else if( seekBar == m_sbVolume ) {
			    g.audio_volume = progress;
			    AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			    // Flags 0 changes the volume without showing the system volume UI.
			    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	        }
	    }
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
