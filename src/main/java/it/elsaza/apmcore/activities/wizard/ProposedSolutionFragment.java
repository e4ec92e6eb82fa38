/*
 * Shows a wizard step where the user picks floor and starting ceiling materials, a design type,
 * coverage percentages and a final absorbing ceiling material, and sees measured and predicted
 * RT60 values per band. The WizardService singleton does all the calculation: each spinner handler
 * pushes its choice into the service, and aggiornaViews reads arrays and mid values back from it.
 * Changing the design type or a percentage reruns calcolaMaterialiPlausibili, which rebuilds the
 * final-ceiling spinner's adapter. The host activity is notified through
 * RoomInfoFragment.OnFieldChangedListener. The public methods use views and services set up in
 * onCreateView, so they must not be called before it has run.
 */
package it.elsaza.apmcore.activities.wizard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.CustomAdapter;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.beans.SponsorMaterialBean;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ProposedSolutionFragment extends Fragment{

	/**
	 * Result of wizardService.computeAOptimal(). It is set only when a final ceiling material is
	 * selected, so it stays 0 until then. aggiornaViews shows it rounded to a whole number.
	 */
	private float aOptimal;
	public ProposedSolutionFragment() {
	};
	
	private View view;

	/**
	 * Holds the final-ceiling spinner's adapter built in calcolaMaterialiPlausibili. onCreateView
	 * declares a local with the same name for the floor spinner, and that local hides this field.
	 */
	private CustomAdapter customAdapter;
	/**
	 * Its state picks the panel aggiornaViews shows. Null means not enough data, empty means no
	 * solution, and non-empty means the solution table is shown. It is null until
	 * calcolaMaterialiPlausibili first runs.
	 */
	private ArrayList<String> nuoviSoffittiPlausibili;
	/**
	 * Read from the room once in onCreateView and not refreshed afterwards, so later room changes
	 * do not reach the max-RT60 box until the view is recreated.
	 */
	private double maxRT60;
	
	private Spinner floor;
	private Spinner initCeil;
	private Spinner coeffParetiSpinner;
	private Spinner coeffSoffittoSpinner;
	private Spinner finalCeil;
	private Spinner desingTypeSpinner;
	
	private TextView apmString;
	private TextView rt60Old1k;
	private TextView rt60Old500;
	private TextView rt60Old250;
	private TextView rt60Old2k;
	private TextView rt60Old4k;
	
	private TextView rt60NE1k;
	private TextView rt60NE500;
	private TextView rt60NE250;
	private TextView rt60NE2k;
	private TextView rt60NE4k;
	
	private TextView rt60Arau250;
	private TextView rt60Arau500;
	private TextView rt60Arau1k;
	private TextView rt60Arau2k;
	private TextView rt60Arau4k;
	
	private TextView rtMOld;
	private TextView rtMNE;
	private TextView rtMAra;
	private TextView rtMidApmString;
	
	private TextView aOptimalText;
	private TextView aOptimalValue;
	private LinearLayout layoutAOptimal;
	
	private LinearLayout solutionLayout;
	private TextView textToShow;
	
	private TextView t12;
	private TextView t13;
	private TextView typeProg;
	private TextView coeffPareti;
	private TextView coeffSoffitto;
	private TextView actualCeilingSurfaceT;
	private TextView valoreSoffEffettivo;
	private TextView unitMis1;
	private TextView unitMis2;
	private TextView actualWallSurfaceT;
	private TextView valoreParEffettivo;
	private TextView titoloMateriali;
	
	private TextView websiteView;
	
	private TextView maxRT60String;
	private TextView maxRT60Val;
	private TextView maxRT60UM;
	private LinearLayout maxRT60Layout;
	

	/**
	 * Built in onCreateView with pattern "0.##", so values show at most two decimals. Each use
	 * sets CEILING rounding and the locale's symbols first, then swaps ',' for '.'. For example,
	 * 0.831 becomes "0.84" in every locale.
	 */
	private DecimalFormat nf;
	private SharedPreferences settings;
	
	
	/**
	 * Cached from the service on every aggiornaViews call, so the NoSuchMethodError fallback can
	 * print the same values unformatted.
	 */
	private float rtMidNE;
	private float rtMidArau;
	
	/**
	 * Assigned in onAttach. Floor and initial-ceiling changes, and the end of onCreateView, call
	 * it.
	 */
	RoomInfoFragment.OnFieldChangedListener mListener;
	
	/**
	 * Requires the host to be an AppCompatActivity that also implements
	 * RoomInfoFragment.OnFieldChangedListener. It throws IllegalStateException or
	 * ClassCastException otherwise. The host is read through getActivity() rather than the
	 * parameter.
	 */
	@Override
	public void onAttach(Context activity) {
		  if (!(getActivity() instanceof AppCompatActivity)) {
		    throw new IllegalStateException(getClass().getSimpleName()+
		        " must be attached to a SherlockFragmentActivity.");
		  }
		  // super.onAttach receives the application context, not the context passed in.
		  super.onAttach(getActivity().getApplicationContext());

		  try {
		   mListener = (RoomInfoFragment.OnFieldChangedListener) getActivity();
		  } catch (ClassCastException e) {
		   throw new ClassCastException(getActivity()
		       .toString() + " must implement OnFieldChangedListener");
		  }
		 }

	private WizardService wizardService;
	private MyApplication app;
	private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The service and repository are singletons, so state set through them here is shared with
		// the other wizard screens that use the same instances.
		wizardService = WizardServiceImpl.getInstance();
        app = (MyApplication) MyApplication.getContext();
		versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

        Typeface fontregular = MyApplication.getFontregular();
        nf = new DecimalFormat("0.##");
		// A MEASUREMENT_UNIT value of 1 switches both surface unit labels to the square-feet
		// string. Any other value, including the default 0, keeps the layout's labels.
		settings = app.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
		view = inflater.inflate(R.layout.fragment_wizard_solution, container, false);
		
		initUiElements(fontregular); 
		// The floor list comes from the service, and position 0 is preselected.
		CustomAdapter customAdapter = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, this.wizardService.getAvailableFloorMaterialStrings());
		customAdapter.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);
		
		this.maxRT60 = this.wizardService.getRoom().getMaxRT60At500Hz();
		
        this.floor.setAdapter(customAdapter);
        this.floor.setSelection(0);
        // Notifies the host, stores the floor material in the service, then redraws the value
        // tables from the service. An exception from any of these steps is caught with nothing
        // done.
        this.floor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {													
				try {
					mListener.onWizardProposedSolutionFieldChanged();
					wizardService.setFloorMaterialSelected(arg0.getSelectedItem().toString());
					aggiornaViews(true);
					
				} catch (Exception e) {
				}					
		    }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

        CustomAdapter customAdapter2 = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, this.wizardService.getAvailableDefaultCeilingMaterialStrings());
        customAdapter2.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);
        
	    this.initCeil.setAdapter(customAdapter2);
	    this.initCeil.setSelection(0);
	    // Unlike the floor handler, this one only notifies the host and stores the material; it
	    // does not redraw the tables.
	    this.initCeil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
			    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {							
					try {
						mListener.onWizardProposedSolutionFieldChanged();
						wizardService.setAnteOperamCeilingMaterial(arg0.getSelectedItem().toString());
					} catch (Exception e) {
					}				
			    }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	   
	  	// The design-type label and spinner appear only for a room with a non-zero perimeter.
	  	// allowDesignChoice applies the same rule later.
	  	if(this.wizardService.getRoom().getPerimeter()!=0) {
	  		this.typeProg.setVisibility(View.VISIBLE);
			this.desingTypeSpinner.setVisibility(View.VISIBLE);
	  	} else {
	  		this.typeProg.setVisibility(View.GONE);
			this.desingTypeSpinner.setVisibility(View.GONE);
		}
		if(settings.getInt("MEASUREMENT_UNIT", 0) == 1) {
			this.unitMis1.setText(R.string.piedi_quadrati);
			this.unitMis2.setText(R.string.piedi_quadrati);
		}
		// Order matters: the handler below maps position 0 to ceiling-only and any other position
		// to ceiling-and-walls.
		ArrayList<String> choices = new ArrayList<String>();
		choices.add(getResources().getString(R.string.ceiling_only));
		choices.add(getResources().getString(R.string.ceiling_and_walls));
		CustomAdapter customAdapter3 = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, choices);
		customAdapter3.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);
		this.desingTypeSpinner.setAdapter(customAdapter3);
		this.desingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {	
					
				// Sets the design type in the service before recomputing, so
				// calcolaMaterialiPlausibili works with the new type, and toggles the percentage
				// rows to match.
				if(desingTypeSpinner.getSelectedItemPosition()==0) {
					wizardService.setDesignType(WizardServiceImpl.DESIGN_CEILING_ONLY);
					updateViewForCeilingDesignOnly();
				} else {
					wizardService.setDesignType(WizardServiceImpl.DESIGN_CEILING_AND_WALLS);
					updateViewForCeilingAndWallsDesignOnly();
				}
				
				calcolaMaterialiPlausibili();
			}	
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		// Yields the 11 strings "0", "10", ... "100". Position 4 is therefore "40", the default
		// for both percentage spinners.
		ArrayList<String> listFinal = this.popolaSpinnerPercentuali(0, 100, 10);
		CustomAdapter customAdapter4 = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, listFinal);
		customAdapter4.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);		 
		this.coeffParetiSpinner.setAdapter(customAdapter4);
		this.coeffParetiSpinner.setSelection(4);
		this.coeffParetiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {							
				// Updates the covered wall area shown from the selected string, then stores the
				// fraction in the service. For example, "40" becomes 0.4f. The plausible materials
				// are then recomputed with the new share.
				valoreParEffettivo.setText(String.valueOf(wizardService.getWallSurfaceCovered(coeffParetiSpinner.getSelectedItem().toString())));
				wizardService.setWallsPercentage(Integer.parseInt(arg0.getSelectedItem().toString()) / 100f);
				calcolaMaterialiPlausibili();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// The same percentage list backs the wall adapter and this one.
		CustomAdapter customAdapter5 = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, listFinal);
		customAdapter5.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);
		this.coeffSoffittoSpinner.setAdapter(customAdapter5);
		this.coeffSoffittoSpinner.setSelection(4);
		this.coeffSoffittoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {							
				// Same sequence as the wall spinner: covered ceiling area shown, fraction stored
				// (for example "70" gives 0.7f), then the plausible materials are recomputed.
				valoreSoffEffettivo.setText(String.valueOf(wizardService.getCeilingSurfaceCovered(coeffSoffittoSpinner.getSelectedItem().toString())));
				wizardService.setCeilingPercentage(Integer.parseInt(arg0.getSelectedItem().toString()) / 100f);
				calcolaMaterialiPlausibili();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	    // finalCeil receives its adapter only in calcolaMaterialiPlausibili, so this selection
	    // happens before any list exists.
	    this.finalCeil.setSelection(0);
	    this.finalCeil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Checks the chosen material, stores it as the absorbing ceiling material,
				// computes aOptimal with it stored, and redraws. If a step throws, the handler
				// logs, and aOptimal and the tables keep their previous values.
				@Override
			    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {							
					try {
						wizardService.isMaterialOkForPurpose(arg0.getSelectedItem().toString());
						wizardService.setAbsorbingCeilingMaterial(arg0.getSelectedItem().toString());
						aOptimal = wizardService.computeAOptimal();
						aggiornaViews(true);
						
					} catch (Exception e) {	
						Log.e(RoomInfoFragment.class.getName(), "Exception in aggiornare tabelle valori");
					}
			    }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		
	    // The cast to SponsorMaterialBean holds only while the link is clickable. aggiornaViews
	    // makes this view visible only when the selected material is a SponsorMaterialBean with a
	    // non-null website.
	    this.websiteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitiesUtils.getInstance().visitWebsite(getActivity(), ((SponsorMaterialBean)wizardService.getAbsorbingMaterialSelected()).getWebSite());
			}
		});
	    
	    // Notifies the host once more after every spinner is wired. Any exception from the
	    // listener is caught with nothing done.
	    try { 
	    	mListener.onWizardProposedSolutionFieldChanged();			
		} catch (Exception e1) {		
		}	
		return view;
	}

	/**
	 * Binds every field to the inflated layout and applies the regular font. The view field must
	 * already be inflated, and the spinner setup in onCreateView depends on these fields being
	 * set.
	 */
	private void initUiElements(Typeface fontregular) {
		
		this.apmString = (TextView) view.findViewById(R.id.tV20);
    	// Both old-value row labels pass through adaptStringToAppVersion, so their text depends on
    	// the app version.
    	this.apmString.setText(ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.row_rt60_old)));
    	this.rtMidApmString = (TextView) view.findViewById(R.id.rtmidold_label);
    	this.rtMidApmString.setText(ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.row_rtmid_old)));
		
		this.rtMNE = (TextView) view.findViewById(R.id.rtmidNE);
		this.rtMAra = (TextView) view.findViewById(R.id.rtmidarau);
		this.rtMOld = (TextView) view.findViewById(R.id.rtmidold);
		
		this.aOptimalValue = (TextView) view.findViewById(R.id.aOptimalValue);
		this.layoutAOptimal = (LinearLayout) view.findViewById(R.id.box_aOptimal);
		
		this.rt60Old250 = (TextView) view.findViewById(R.id.tV21);
    	this.rt60Old500 = (TextView) view.findViewById(R.id.tV22);
		this.rt60Old1k = (TextView) view.findViewById(R.id.tV23);
		this.rt60Old2k = (TextView) view.findViewById(R.id.tV24);
    	this.rt60Old4k = (TextView) view.findViewById(R.id.tV25);
    	
		this.rt60NE250 = (TextView) view.findViewById(R.id.tV41);
    	this.rt60NE500 = (TextView) view.findViewById(R.id.tV42);
		this.rt60NE1k = (TextView) view.findViewById(R.id.tV43);
		this.rt60NE2k = (TextView) view.findViewById(R.id.tV44);
    	this.rt60NE4k = (TextView) view.findViewById(R.id.tV45);
    	
		this.rt60Arau250 = (TextView) view.findViewById(R.id.tV51);
    	this.rt60Arau500 = (TextView) view.findViewById(R.id.tV52);
		this.rt60Arau1k = (TextView) view.findViewById(R.id.tV53);
		this.rt60Arau2k = (TextView) view.findViewById(R.id.tV54);
    	this.rt60Arau4k = (TextView) view.findViewById(R.id.tV55);
    	
    	// Shown when a solution list exists. textToShow replaces it when the list is null or
    	// empty.
    	this.solutionLayout = (LinearLayout) view.findViewById(R.id.ll_proposed_solution_and_values);
		this.textToShow = (TextView) view.findViewById(R.id.textView_wizard_solution_fragment_no_solution);
		
		this.t12 = (TextView) view.findViewById(R.id.textView_ground_material);
		this.t13 = (TextView) view.findViewById(R.id.textView_ceiling_material_iniziale);
		this.t12.setTypeface(fontregular);
		this.t13.setTypeface(fontregular);
		this.floor = (Spinner) view.findViewById(R.id.spinner_ground_material);
		this.initCeil = (Spinner) view.findViewById(R.id.spinner_ceiling_material_iniziale);
		
		this.typeProg = (TextView) view.findViewById(R.id.textView_scelta_design);
		this.typeProg.setTypeface(fontregular);
		this.desingTypeSpinner = (Spinner) view.findViewById(R.id.spinner_scelta_design);
		this.coeffPareti = (TextView) view.findViewById(R.id.textView_percentuale_pareti);
		this.coeffPareti.setTypeface(fontregular);
		
		this.coeffSoffitto = (TextView) view.findViewById(R.id.textView_percentuale_soffitto);
		this.coeffSoffitto.setTypeface(fontregular);
		this.actualCeilingSurfaceT = (TextView) view.findViewById(R.id.textView_sup_soffitto_effettiva);
		this.actualCeilingSurfaceT.setTypeface(fontregular);
		
		this.valoreSoffEffettivo = (TextView) view.findViewById(R.id.textView_metriquadri_soffitto);
		this.valoreSoffEffettivo.setTypeface(fontregular);
		this.unitMis1 = (TextView) view.findViewById(R.id.textView_metriquadri_soffitto2);
		this.unitMis1.setTypeface(fontregular);
		
		this.actualWallSurfaceT = (TextView) view.findViewById(R.id.textView_sup_pareti_effettiva);
		this.actualWallSurfaceT.setTypeface(fontregular);
		this.valoreParEffettivo = (TextView) view.findViewById(R.id.textView_metriquadri_pareti);
		this.valoreParEffettivo.setTypeface(fontregular);
		this.unitMis2 = (TextView) view.findViewById(R.id.textView_metriquadri_pareti2);
		this.unitMis2.setTypeface(fontregular);
		this.titoloMateriali = (TextView) view.findViewById(R.id.textView_titolo_make_your_choice);
			
		this.coeffParetiSpinner = (Spinner) view.findViewById(R.id.spinner_percentuale_pareti);
		this.coeffSoffittoSpinner = (Spinner) view.findViewById(R.id.spinner_percentuale_soffitto);
		this.finalCeil = (Spinner) view.findViewById(R.id.spinner_ceiling_material_finale);
		
		this.websiteView = (TextView) view.findViewById(R.id.textView_website);	
		
		this.maxRT60Layout = view.findViewById(R.id.box_maxRT60);
		this.maxRT60String = view.findViewById(R.id.maxRT60Text);
		this.maxRT60Val = view.findViewById(R.id.maxRT60lValue);
		this.maxRT60UM = view.findViewById(R.id.maxRT60ValueUm);
	}

	/**
	 * Asks the service for the plausible final-ceiling materials and redraws through aggiornaViews
	 * on every path. It returns true only for a non-empty list, and only that case installs a new
	 * adapter on finalCeil. A null or empty result leaves the previous adapter in place, but the
	 * solution panel is hidden.
	 */
	public boolean calcolaMaterialiPlausibili(){
		
		// Stored in the field before any redraw, because aggiornaViews picks the panel from this
		// field.
		this.nuoviSoffittiPlausibili = this.wizardService.usefulMaterialStringsList();
		if(this.nuoviSoffittiPlausibili == null){
			aggiornaViews(false);
			return false;
		}
		
		if(nuoviSoffittiPlausibili.size()>0){			
			this.customAdapter = new CustomAdapter(getActivity(), R.layout.custom_spinner_list, nuoviSoffittiPlausibili);
			this.customAdapter.setDropDownViewResource (android.R.layout.simple_list_item_single_choice);
			this.finalCeil.setAdapter(this.customAdapter);
			aggiornaViews(false);		
			return true;
		} else {
			aggiornaViews(false);					
			return false;
		}
	}
	
	/**
	 * Reads the new RT60 arrays from the service, indexed 0 to 4 for 250 Hz, 500 Hz, 1 kHz, 2 kHz
	 * and 4 kHz. It chooses the panel from nuoviSoffittiPlausibili, then writes every value
	 * through nf. Measured values are filled only when a solution list is non-empty.
	 */
	private void aggiornaViews(boolean completedCalculation){
		float [] rt60NuovoNE = this.wizardService.getRt60NuovoNE();
		float [] rt60NuovoArau = this.wizardService.getRt60NuovoArau();
		
		rtMidNE = wizardService.getRtMidNE();
		rtMidArau = wizardService.getRtMidArau();
		
		try{
			nf.setRoundingMode(RoundingMode.CEILING);
			nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			// Null comes either from the service or from no calculation having run yet, and gets
			// the version-adapted "info needed" message.
			if(this.nuoviSoffittiPlausibili == null) {
				this.solutionLayout.setVisibility(View.GONE);
				this.textToShow.setVisibility(View.VISIBLE);
				this.textToShow.setText(ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.info_needed_for_solution)));
			} else if(this.nuoviSoffittiPlausibili.size()==0) {
				this.solutionLayout.setVisibility(View.GONE);
				this.textToShow.setVisibility(View.VISIBLE);
				this.textToShow.setText(getResources().getText(R.string.no_solution_found));
			} else {
				this.solutionLayout.setVisibility(View.VISIBLE);
				this.textToShow.setVisibility(View.GONE);
				// The website link is shown only for a sponsor material that has a website. This
				// keeps the cast in the click handler valid.
				if(this.wizardService.getAbsorbingMaterialSelected() instanceof SponsorMaterialBean && ((SponsorMaterialBean)this.wizardService.getAbsorbingMaterialSelected()).getWebSite() != null) {
					this.websiteView.setVisibility(View.VISIBLE);
				} else {
					this.websiteView.setVisibility(View.GONE);
				}
				
				this.fillMeasuredRTValues();
			}
			
			this.rtMNE.setText(String.valueOf(nf.format(rtMidNE).replace(',', '.')));
			this.rtMAra.setText(String.valueOf(nf.format(rtMidArau).replace(',', '.')));
			
			// These feature checks only hide the boxes; nothing here makes them visible again once
			// hidden.
			if(!this.versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.OPTIMAL_ROOM_SURFACE_TO_COVER))
				this.layoutAOptimal.setVisibility(View.GONE);
			if(!this.versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MAX_RT60_ALLOWED_FOR_ROOM))
				this.maxRT60Layout.setVisibility(View.GONE);
			// Math.round turns the float into a whole number before formatting. For example, 12.6
			// shows as "13" and 12.4 as "12".
			this.aOptimalValue.setText(String.valueOf(nf.format(Math.round(aOptimal)).replace(',', '.')));
			this.maxRT60Val.setText(String.valueOf(nf.format(maxRT60).replace(',', '.')));
			this.rt60NE250.setText(String.valueOf(nf.format(rt60NuovoNE[0]).replace(',', '.')));
			this.rt60NE500.setText(String.valueOf(nf.format(rt60NuovoNE[1]).replace(',', '.')));
			this.rt60NE1k.setText(String.valueOf(nf.format(rt60NuovoNE[2]).replace(',', '.')));
			this.rt60NE2k.setText(String.valueOf(nf.format(rt60NuovoNE[3]).replace(',', '.')));
			this.rt60NE4k.setText(String.valueOf(nf.format(rt60NuovoNE[4]).replace(',', '.')));
			this.rt60Arau250.setText(String.valueOf(nf.format(rt60NuovoArau[0]).replace(',', '.')));
			this.rt60Arau500.setText(String.valueOf(nf.format(rt60NuovoArau[1]).replace(',', '.')));
			this.rt60Arau1k.setText(String.valueOf(nf.format(rt60NuovoArau[2]).replace(',', '.')));
			this.rt60Arau2k.setText(String.valueOf(nf.format(rt60NuovoArau[3]).replace(',', '.')));
			this.rt60Arau4k.setText(String.valueOf(nf.format(rt60NuovoArau[4]).replace(',', '.')));	
		} catch(NoSuchMethodError e){
			this.rtMNE.setText(String.valueOf(rtMidNE));
			this.rtMAra.setText(String.valueOf(rtMidArau));
			this.rt60NE250.setText(String.valueOf(rt60NuovoNE[0]));
			this.rt60NE500.setText(String.valueOf(rt60NuovoNE[1]));
			this.rt60NE1k.setText(String.valueOf(rt60NuovoNE[2]));
			this.rt60NE2k.setText(String.valueOf(rt60NuovoNE[3]));
			this.rt60NE4k.setText(String.valueOf(rt60NuovoNE[4]));
			this.rt60Arau250.setText(String.valueOf(rt60NuovoArau[0]));
			this.rt60Arau500.setText(String.valueOf(rt60NuovoArau[1]));
			this.rt60Arau1k.setText(String.valueOf(rt60NuovoArau[2]));
			this.rt60Arau2k.setText(String.valueOf(rt60NuovoArau[3]));
			this.rt60Arau4k.setText(String.valueOf(rt60NuovoArau[4]));	
		}

	}
	
	/**
	 * Writes the measured mid and per-band RT60 values. A value of exactly 0 is treated as not
	 * measured and shown as "--". Each band uses the same CEILING formatting, falling back to the
	 * raw number on NoSuchMethodError.
	 */
	private void fillMeasuredRTValues(){
		if(wizardService.getTMid() == 0){		
			this.rtMOld.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rtMOld.setText(String.valueOf(nf.format(wizardService.getTMid()).replace(',', '.')));
			} catch(NoSuchMethodError e){
				this.rtMOld.setText(String.valueOf(wizardService.getTMid()));
			}
		}
		float rt60At250 = wizardService.getRT60at250Hz();
		if(rt60At250 == 0){		
			this.rt60Old250.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rt60Old250.setText(nf.format(rt60At250).replace(',', '.'));
			} catch(NoSuchMethodError e){
				this.rt60Old250.setText(String.valueOf(rt60At250));
			}
		}
		
		float rt60At500 = wizardService.getRT60at500Hz();
		if(rt60At500 == 0){		
			this.rt60Old500.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rt60Old500.setText(nf.format(rt60At500).replace(',', '.'));
			} catch(NoSuchMethodError e){
				this.rt60Old500.setText(String.valueOf(rt60At500));
			}
		}
		
		float rt60At1k = wizardService.getRT60at1kHz();
		if(rt60At1k == 0){		
			this.rt60Old1k.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rt60Old1k.setText(nf.format(rt60At1k).replace(',', '.'));
			} catch(NoSuchMethodError e){
				this.rt60Old1k.setText(String.valueOf(rt60At1k));
			}
		}
		
		float rt60At2k = wizardService.getRT60at2kHz();
		if(rt60At2k == 0){		
			this.rt60Old2k.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rt60Old2k.setText(nf.format(rt60At2k).replace(',', '.'));
			} catch(NoSuchMethodError e){
				this.rt60Old2k.setText(String.valueOf(rt60At2k));
			}
		}
		
		float rt60At4k = wizardService.getRT60at4kHz();
		if(rt60At4k == 0){		
			this.rt60Old4k.setText("--");		
		} else {
			try{
				nf.setRoundingMode(RoundingMode.CEILING);
				nf.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				this.rt60Old4k.setText(nf.format(rt60At4k).replace(',', '.'));
			} catch(NoSuchMethodError e){
				this.rt60Old4k.setText(String.valueOf(rt60At4k));
			}
		}
	}
	
	/**
	 * Opens a chooser for an email send intent with a version-adapted subject. If no app can
	 * handle it, ActivityNotFoundException is caught and a short toast is shown instead.
	 */
	public void contattaci(){
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		// The "message/rfc822" type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");  
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mailbox.example" });  
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.subject)));  

		try {  
			  startActivity(Intent.createChooser(emailIntent, String.valueOf(getResources().getText(R.string.send_mail_with))));  
			} catch (ActivityNotFoundException ex) {  
				ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(), String.valueOf(getResources().getText(R.string.no_client_found)), Toast.LENGTH_SHORT);

			}
	}
	
    /**
     * Builds strings from from to to inclusive, in steps of increment. For example, (0, 100, 10)
     * gives 11 items. increment must be positive for the loop to end, and from greater than to
     * gives an empty list.
     */
    private ArrayList<String> popolaSpinnerPercentuali(int from, int to, int increment){
    	
    	ArrayList<String> result = new ArrayList<String>();
	    for(int i = from; i <= to; i += increment){
	    	result.add(String.valueOf(i));
	    }
	    
        return result;
    }
    
    /**
     * Resets the design choice to position 0 (ceiling only), then shows or hides the choice using
     * the same perimeter rule as onCreateView.
     */
    public void allowDesignChoice(){
		if(this.wizardService.getRoom().getPerimeter()!=0) {
	  		this.typeProg.setVisibility(View.VISIBLE);
	  		this.desingTypeSpinner.setSelection(0);
			this.desingTypeSpinner.setVisibility(View.VISIBLE);
	  	}  else {
	  		this.typeProg.setVisibility(View.GONE);
	  		this.desingTypeSpinner.setSelection(0);; 
			this.desingTypeSpinner.setVisibility(View.GONE);
	  	}
    }
    
	/**
	 * Hides every percentage and surface row and sets the ceiling-only title. The service's
	 * percentages are left as they are.
	 */
	private void updateViewForCeilingDesignOnly() {
		titoloMateriali.setText(R.string.titolo_make_your_choice_box);
		coeffPareti.setVisibility(View.GONE);
		coeffParetiSpinner.setVisibility(View.GONE);
		coeffSoffitto.setVisibility(View.GONE);
		coeffSoffittoSpinner.setVisibility(View.GONE);
		actualCeilingSurfaceT.setVisibility(View.GONE);
		actualWallSurfaceT.setVisibility(View.GONE);
		valoreParEffettivo.setVisibility(View.GONE);
		valoreSoffEffettivo.setVisibility(View.GONE);
		unitMis1.setVisibility(View.GONE);
		unitMis2.setVisibility(View.GONE);
	}

	/**
	 * Shows the percentage and surface rows and sets the alternate title. It recomputes both
	 * covered areas from the spinners' current selections so the figures match what is displayed.
	 */
	private void updateViewForCeilingAndWallsDesignOnly() {
		titoloMateriali.setText(R.string.titolo_make_your_choice_box_mod);
		coeffPareti.setVisibility(View.VISIBLE);
		coeffParetiSpinner.setVisibility(View.VISIBLE);
		coeffSoffitto.setVisibility(View.VISIBLE);
		coeffSoffittoSpinner.setVisibility(View.VISIBLE);
		actualCeilingSurfaceT.setVisibility(View.VISIBLE);
		actualWallSurfaceT.setVisibility(View.VISIBLE);
		valoreParEffettivo.setVisibility(View.VISIBLE);
		valoreParEffettivo.setText(String.valueOf(wizardService.getWallSurfaceCovered(coeffParetiSpinner.getSelectedItem().toString())));
		valoreSoffEffettivo.setVisibility(View.VISIBLE);
		valoreSoffEffettivo.setText(String.valueOf(wizardService.getCeilingSurfaceCovered(coeffSoffittoSpinner.getSelectedItem().toString())));
		unitMis1.setVisibility(View.VISIBLE);
		unitMis2.setVisibility(View.VISIBLE);
	}
}
