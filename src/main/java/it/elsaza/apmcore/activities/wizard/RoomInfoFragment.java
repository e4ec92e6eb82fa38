package it.elsaza.apmcore.activities.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Wizard page that shows the room measurements and lets the user edit the perimeter and the glass
 * surface. Edits are written into wizardService.getRoom(), and each change is reported to the host
 * activity.
 */
public class RoomInfoFragment extends Fragment {
	
	
	// Container Activity must implement this interface
    OnFieldChangedListener mListener;	
	private View view;
	private WizardService wizardService;
	private MyApplication app;
	
	/**
	 * The host activity implements this interface to react when a field on a wizard page changes.
	 * Both methods may throw, so every caller here catches and ignores the exception.
	 */
	public interface OnFieldChangedListener {
		public void onWizardRoomInfosFieldChanged() throws Exception;
		public void onWizardProposedSolutionFieldChanged() throws Exception;

	}	
	
	
	@Override
	public void onAttach(Activity activity) {
		// The activity type is checked before super.onAttach, so a wrong host fails before the
		// fragment is attached.
		if (!(activity instanceof AppCompatActivity)) {
			throw new IllegalStateException(
					this.getClass().getSimpleName()
							+ " must be attached to a SherlockFragmentActivity.");
		}

		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (OnFieldChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFieldChangedListener");
		}		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 	
	{
		this.wizardService = WizardServiceImpl.getInstance();
		this.app = ((MyApplication)MyApplication.getContext());
		SharedPreferences settings = getActivity().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE); //HOLDS CONSTANTS
		// This one formatter is shared by all fields below. "0.##" keeps at most two decimals, so
		// 12.3 prints as "12.3" and 12.0 prints as "12".
		DecimalFormat df = new DecimalFormat("0.##");
		
		view=inflater.inflate(R.layout.fragment_wizard_room_info, container, false); 
			
			TextView tvPerimetro = (TextView) view.findViewById(R.id.textView_perimetro);
			Typeface font=MyApplication.getFontregular();
			tvPerimetro.setTypeface(font);
			
			TextView tvMetri = (TextView) view.findViewById(R.id.metri);
			tvMetri.setTypeface(font);			
			// measurement unit: 0 == meters, 1 == feet
			int preferredMeasurementUnit = settings.getInt("MEASUREMENT_UNIT", 0);			
			
			if (preferredMeasurementUnit==1) //feet are preferred system unit, Text View is setted dinamically
				tvMetri.setText(R.string.piedi);
			
			
			EditText editTxtPerimetro = (EditText) view.findViewById(R.id.editText_perimetro);
			editTxtPerimetro.setTypeface(font);
			editTxtPerimetro.addTextChangedListener(new TextWatcher() {            
			    public void onTextChanged(CharSequence s, int start, int before, int count) {         
			    	
			    	try
			    	{
			    		// The typed text is stored in metres, converted from feet when those are
			    		// preferred; the prefill made while the view is built is not stored again.
			    		// An empty or unparsable value such as "" or "-" throws and is ignored, so
			    		// the room keeps its last parsed value.
			    		if (getView() != null)
			    			wizardService.getRoom().setPerimeter(Float.valueOf(s.toString()) / (preferredMeasurementUnit == 1 ? 3.2808f : 1));
			    	}
			    	catch (Exception ex) {}
			    	
			    	try
			    	{
					// Send message to parent activity to trigger field change on Parent reference room info
					mListener.onWizardRoomInfosFieldChanged();
			    	}
			    	catch (Exception ex) {}
			    	
			    	
			    }

			    public void beforeTextChanged(CharSequence s, int start, int count, int after){
			    	

			    }           
			    public void afterTextChanged(Editable s) {

			    }
			});
			
			
			// This fires on both focus gain and focus loss, and each time the host is notified
			// again.
			editTxtPerimetro.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{   
			    public void onFocusChange(View v, boolean hasFocus) 
			    {
			    	// Send message to parent activity to trigger field change on Parent reference room info
			    	try
			    	{
			    		mListener.onWizardRoomInfosFieldChanged();
			    	}
			    	catch (Exception ex) {}
			    }
			});			
			
			
			// A perimeter of 0 means not set yet, so the field stays empty. This setText runs
			// after the watcher is attached and triggers onTextChanged, which leaves the room as
			// it is while the view is built.
			if (wizardService.getRoom().getPerimeter()!=0f && preferredMeasurementUnit==0)
			{
				// CEILING always rounds up at the second decimal, so 12.341 is shown as "12.35".
				df.setRoundingMode(RoundingMode.CEILING);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				df.setDecimalFormatSymbols(symbols);	
				// Commas are replaced with dots so the text stays parsable by Float.valueOf in
				// locales that use a decimal comma.
				editTxtPerimetro.setText(String.valueOf(df.format(wizardService.getRoom().getPerimeter()).replace(',', '.')));
			}
			else if (wizardService.getRoom().getPerimeter()!=0f && preferredMeasurementUnit==1)
			{
				df.setRoundingMode(RoundingMode.CEILING);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				df.setDecimalFormatSymbols(symbols);			
				// The stored value times 3.2808 is what gets shown. For example, 10 becomes
				// 32.808, shown as "32.81".
				editTxtPerimetro.setText(String.valueOf(df.format(wizardService.getRoom().getPerimeter()*3.2808).replace(',', '.')));
			}	
			
			
			TextView tvAltezza = (TextView) view.findViewById(R.id.textView_altezza);
			tvAltezza.setTypeface(font);				
			
			TextView tvMetri2 = (TextView) view.findViewById(R.id.metri2);
			tvMetri2.setTypeface(font);	
			
			if (preferredMeasurementUnit==1) //feet are preferred system unit, Text View is setted dinamically
				tvMetri2.setText(R.string.piedi);			
			
			
			// No listener is attached here, so this field is only prefilled and its edits never
			// reach the room.
			TextView editTextAltezza = (TextView) view.findViewById(R.id.editText_altezza);
			editTextAltezza.setTypeface(font);
			if (wizardService.getRoom().getHeight()!=0f)
			{	
				// df uses CEILING here only if the perimeter branch above ran; otherwise it uses
				// its default rounding mode. Commas are not replaced in this field.
				if (preferredMeasurementUnit==1)
					editTextAltezza.setText(String.valueOf((df.format(wizardService.getRoom().getHeight()*3.2808))));
				else
					editTextAltezza.setText(String.valueOf((df.format(wizardService.getRoom().getHeight()))));
			}					
			
			
			TextView tvSuperficie = (TextView) view.findViewById(R.id.textView_superficie);
			tvSuperficie.setTypeface(font);	
			
			TextView tvMetri3 = (TextView) view.findViewById(R.id.metri3);
			tvMetri3.setTypeface(font);	
			
			if (preferredMeasurementUnit==1) //feet are preferred system unit, Text View is setted dinamically
				tvMetri3.setText(R.string.piedi_quadrati);		
			
			TextView editTxtSuperficie = (TextView) view.findViewById(R.id.editText_superficie);
			editTxtSuperficie.setTypeface(font);
			
			//set Surface
			if (wizardService.getRoom().getFloorSurface()!=0f)
			{
				if (preferredMeasurementUnit==1)
				{
					df.setRoundingMode(RoundingMode.CEILING);
					DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
					df.setDecimalFormatSymbols(symbols);			
					editTxtSuperficie.setText(String.valueOf(df.format(wizardService.getRoom().getFloorSurface()*3.2808*3.2808).replace(',', '.')));
				}
				else
				{
					df.setRoundingMode(RoundingMode.CEILING);
					DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
					df.setDecimalFormatSymbols(symbols);				
					editTxtSuperficie.setText(String.valueOf(df.format(wizardService.getRoom().getFloorSurface()).replace(',', '.')));
				}				
			}			
			
			
			TextView tvVolume = (TextView) view.findViewById(R.id.textView_volume);
			tvVolume.setTypeface(font);	
			
			TextView tvMetri4 = (TextView) view.findViewById(R.id.metri4);
			tvMetri4.setTypeface(font);								
			
			// Only the typeface is set here; this fragment never fills in the volume text.
			TextView tvVolumeCalcolato = (TextView) view.findViewById(R.id.textView_volume_calcolato);
			tvVolumeCalcolato.setTypeface(font);				
			
			
			TextView tvVetri = (TextView) view.findViewById(R.id.textView_vetri);
			tvVetri.setTypeface(font);	
			
			TextView tvMetri5 = (TextView) view.findViewById(R.id.metri5);
			tvMetri5.setTypeface(font);	
			
			if (preferredMeasurementUnit==1) //feet are preferred system unit, Text View is setted dinamically
				tvMetri5.setText(R.string.piedi_quadrati);		
			
			
			EditText editTxtVetri = (EditText) view.findViewById(R.id.editText_vetri);
			editTxtVetri.setTypeface(font);
			editTxtVetri.addTextChangedListener(new TextWatcher() {            
			    public void onTextChanged(CharSequence s, int start, int before, int count) {         
			    	
			    	try
			    	{
			    		// The same rule as for the perimeter applies, with square feet converted
			    		// to square metres, and unparsable text leaves the previous glass surface
			    		// in place.
			    		if (getView() != null)
			    			wizardService.getRoom().setGlassSurface(Float.valueOf(s.toString()) / (preferredMeasurementUnit == 1 ? 3.2808f * 3.2808f : 1));
			    	}
			    	catch (Exception ex) {}
			    	
			    	try
			    	{
				// Send message to parent activity to trigger field change on Parent reference room info
				mListener.onWizardRoomInfosFieldChanged();
				
			    	}
			    	catch (Exception ex) {}
			    	
			    }

			    public void beforeTextChanged(CharSequence s, int start, int count, int after){
			    }           
			   
				public void afterTextChanged(Editable s) {
				}
			});		
			
			
			// A glass surface of 0 means not set yet. The watcher is already attached, but
			// leaves the room as it is while the view is built.
			if (wizardService.getRoom().getGlassSurface()!=0f && preferredMeasurementUnit==0)
			{
				df.setRoundingMode(RoundingMode.CEILING);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				df.setDecimalFormatSymbols(symbols);
				
				editTxtVetri.setText(String.valueOf(df.format(wizardService.getRoom().getGlassSurface())).replace(',', '.'));
			}
			else if (wizardService.getRoom().getGlassSurface()!=0f && preferredMeasurementUnit==1)
			{
				df.setRoundingMode(RoundingMode.CEILING);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				df.setDecimalFormatSymbols(symbols);								
				// The stored value times 3.2808 squared is what gets shown. For example, 2 becomes
				// 21.5273, shown as "21.53".
				editTxtVetri.setText(String.valueOf(df.format(wizardService.getRoom().getGlassSurface()*3.2808*3.2808)).replace(',', '.'));
			}	
			
			
	
		
        return view;	
    }	
	
	
}
