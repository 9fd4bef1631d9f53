/*
 * Preference row with an optional icon and an optional on/off switch, both configured through XML
 * attributes. The constructor reads these two attributes once. onBindView applies them each time
 * the row view is bound, shows the persisted boolean on the switch, and routes user toggles
 * through the preference's change listener, flipping the switch back when that listener refuses.
 * The bound switch is kept in a public field so the hosting screen can set its state from outside.
 */
package com.zenrarex.directreader.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;

import org.jraf.android.backport.switchwidget.Switch;

public class IconPreferenceScreen extends Preference {	
	private static String TAG = "IconPreferenceScreen";
	public Drawable mIcon;
	public Boolean mSwitchVisibility;
	public Switch mSwitchView;
	
	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		// A default style of 0 means attribute values come only from the XML tag and the theme.
		this(context, attrs, 0);
	}
	
	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_icon);
		
	    // Switch visibility defaults to false when the attribute is absent.
	    TypedArray a = context.obtainStyledAttributes(attrs,
	        R.styleable.IconPreferenceScreen, defStyle, 0);
	    
		
		mIcon = a.getDrawable(R.styleable.IconPreferenceScreen_iconDrawable);
		mSwitchVisibility = a.getBoolean(R.styleable.IconPreferenceScreen_switchVisibility, false);
		
		// recycle hands the TypedArray back to the framework, so it must not be read after this
		// line.
		a.recycle();		
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// When no icon attribute is given, the image in the layout is left untouched.
		if (imageView != null && mIcon != null) {
			imageView.setImageDrawable(mIcon);
		}

		mSwitchView = (Switch)view.findViewById(R.id.fb_connect_switch);
		// A recycled row still holds the listener of its last bind, which setChecked would call.
		mSwitchView.setOnCheckedChangeListener(null);
	
		if (mSwitchVisibility) {
			mSwitchView.setVisibility(View.VISIBLE);
			
			// Shows the persisted value for this key, or off when nothing has been stored yet.
			if(getPersistedBoolean(false)) {
				mSwitchView.setChecked(true);				
			} else {
				mSwitchView.setChecked(false);				
			}
			
		} else {
			mSwitchView.setVisibility(View.GONE);
		}
	
		// The listener is attached after the setChecked calls above, so setting the initial state
		// during binding does not fire it.
		mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e(TAG, "onCheckedChanged");

				// revert the switch if the change listener rejects the new state
				if(!callChangeListener(isChecked)) {
					Log.e(TAG, "onCheckedChanged fail");
					buttonView.setChecked(!isChecked);
				}
				else {
					Log.e(TAG, "onCheckedChanged success");
				}
			}
		});
	}

}
