/*
 * Shows a color picker in an AlertDialog and, on OK, reports the picked color with the show tag to
 * a weakly held listener; Cancel only dismisses. Callers set the default color, opacity mode,
 * style and listener before show. onCreateDialog builds the view through createView, which links
 * the saturation/value and opacity bars to the picker, applies the opacity setting and then seeds
 * the picker with the default color.
 */
package com.privenex.automaticscroll.utils;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.ui.PersistingDialogFragment;
import com.privenex.taflib.helpers.GraphicsHelper;

import java.lang.ref.WeakReference;

public class ColorPickerDialog extends PersistingDialogFragment {


	private int mTheme;
	int mDefaultColor;
	boolean mEnableOpacity;

	 ColorPicker mColorPicker;
	 SVBar mSvBar;
	 OpacityBar mOpacityBar;

	/**
	 * Set by show and handed back to the listener, so one listener can tell several pickers apart.
	 */
	String mTag = "";
	public interface OnColorSelectedListener{
		public void onColorSelected(String tag, int color);
	}
	/**
	 * Weak, so the dialog does not keep the listener alive. Once the listener is collected, OK
	 * still closes the dialog but reports nothing.
	 */
	private WeakReference<OnColorSelectedListener> mOnColorSelectedListener;

	public ColorPickerDialog(){
		init();
	}

	void init(){
		mTheme = 0;
		mEnableOpacity = true;
	}
	public void enableOpacity(boolean state){
		mEnableOpacity = state;

		// When the fragment is not yet added, the flag is only stored, and createView applies it
		// when the view is built.
		if(isAdded())
			applyParams();
	}
	public void setDefaultColor(int color){
		mDefaultColor = color;
	}
	public void setOnColorSelectedListener(OnColorSelectedListener listener){
		mOnColorSelectedListener = new WeakReference<OnColorSelectedListener>(listener);
	}
	public void show(FragmentManager manager, String tag)  {
		mTag = tag;
		super.show(manager,tag);
	}
	@Override
	public void setStyle(int style, int theme) {
		super.setStyle(style, theme);
		
		// Kept because onCreateDialog passes it to AlertDialog.Builder.
		this.mTheme = theme;
	}


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}



	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),mTheme);
		
		builder.setView(createView());

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int selectedColor = mColorPicker.getColor();
						if(mOnColorSelectedListener!=null){
							OnColorSelectedListener listener = mOnColorSelectedListener.get();
							if(listener!=null)
								listener.onColorSelected(mTag, selectedColor);
						}

					}
				});

		AppCompatDialog dialog = builder.create();
		return dialog;	
		
		
	}


	
	public View createView() {

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_color_picker, null);

		mColorPicker = (ColorPicker) view.findViewById(R.id.color_picker);
		mSvBar = (SVBar) view.findViewById(R.id.svbar);
		mOpacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

		mColorPicker.addSVBar(mSvBar);
		mColorPicker.addOpacityBar(mOpacityBar);

		applyParams();


		// Comes after applyParams so the picker starts from the color that applyParams may have
		// replaced.
		mColorPicker.setColor(mDefaultColor);
		return view;
	}

	public void applyParams(){
		if(mEnableOpacity)
			mOpacityBar.setVisibility(View.VISIBLE);
		else{
			mOpacityBar.setVisibility(View.GONE);
			// The default is replaced only when opacity is disabled, by its value passed through
			// setColorAlpha with 1.0F.
			mDefaultColor = GraphicsHelper.setColorAlpha(mDefaultColor,1.0F);
		}
	}






}
