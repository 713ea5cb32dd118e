/*
 * Frameless dialog with two image buttons that hand control back to the hosting activity. The
 * review button calls the activity's reviewForm and closes the dialog; the finish button calls
 * submitForm and leaves the dialog open. Both handlers cast getActivity() to
 * ZSFormViewActivity_Alternate, so any other host fails with a ClassCastException on click.
 */
package com.garnenor.v11.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSFormViewActivity_Alternate;

public class SubmitReviewForm extends DialogFragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style has to be set before the dialog is built, so this comes ahead of
		// super.onCreate.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Panel);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.errorhandler, container, false);
		ImageView review = (ImageView) view.findViewById(R.id.reviewForms);
		review.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ZSFormViewActivity_Alternate)getActivity()).reviewForm();
				dismiss();
			}
		});
	
		ImageView finish = (ImageView) view.findViewById(R.id.finishForms);
		finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ZSFormViewActivity_Alternate)getActivity()).submitForm();
				
			}
		});
		return view;
	}
	
}
