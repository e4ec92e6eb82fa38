/*
 * Shows the report export step of a wizard. The user types a file name and can tick two mail
 * checkboxes. On the button press the fragment builds a textual report through the shared wizard
 * service. If that returns 0, it either shows a success toast or asks the service to mail the
 * report with recipient code 0, 1 or 2. A text watcher keeps the typed name in a field that the
 * click handler reads. Attaching requires a host that is an AppCompatActivity implementing
 * RoomInfoFragment.OnFieldChangedListener.
 */
package it.elsaza.apmcore.activities.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

public class ReportWizardFragment extends Fragment {
	
	
	// Container Activity must implement this interface
    RoomInfoFragment.OnFieldChangedListener mListener;	
	private View view;
	private WizardService wizardService;
	private MyApplication app;
	private SharedPreferences settings; //HOLDS CONSTANTS
	/**
	 * Written only by the text watcher, so it is null until the field is first edited, and that
	 * null is what a click made before then passes to the service.
	 */
	private String reportFileName;
	
	@Override
	public void onAttach(Activity activity) {
		// The host type is checked before super.onAttach, so a wrong host fails before the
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
			// The cast is the only check that the host implements the listener; a failed cast is
			// rethrown with the host's name in the message.
			mListener = (RoomInfoFragment.OnFieldChangedListener) activity;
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
		this.settings = MyApplication.getContext().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);		
		
		view=inflater.inflate(R.layout.fragment_wizard_exp, container, false); 
		TextView explainOption = (TextView) view.findViewById(R.id.explainExpOption);
		explainOption.setTypeface(MyApplication.getFontregular());
		explainOption.setText(ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.explainExpOptString)));
		
		EditText fileName = (EditText)view.findViewById(R.id.editText_savedWizardFilename);
		fileName.setTypeface(MyApplication.getFontregular());
		
		final CheckBox mailFlag = (CheckBox)view.findViewById(R.id.chkWizSendEmail);
		final CheckBox mailElsazaFlag = (CheckBox)view.findViewById(R.id.chkWizSendEmailElsaZa);
		
		fileName.addTextChangedListener(new TextWatcher() {            
		    public void onTextChanged(CharSequence s, int start, int before, int count) {         

		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){

		    }           
		    public void afterTextChanged(Editable s) {
		    	// The whole field text is copied on every edit, so the value the button reads
		    	// matches what is currently shown.
		    	reportFileName=fileName.getText().toString();
		    }
		});	
		
		
		Button button = (Button) view.findViewById(R.id.button_exportWizardReport);
		button.setTypeface(MyApplication.getFontregular());
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			      try
			      {
		    		
			    	  //Building wizard report
			    	  int reportBuildResult = wizardService.buildTextualWizardReport(reportFileName);
	    			
	    			  // The checkbox tests below split the four combinations with no overlap. The
	    			  // toast appears only when neither box is ticked. For example, with only the
	    			  // second box ticked, code 1 is sent.
	    			  if (reportBuildResult==0 && !mailFlag.isChecked() && !mailElsazaFlag.isChecked())
	    			  {
	    					ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(), 
	    							"File "+reportFileName+".csv exported succesfully",
	    							Toast.LENGTH_SHORT);		    				  
	    				  
	    			  }
	    			
	    			  // 0 = customer, 1 = Suono e Vita, 2 = both
	    			  if (reportBuildResult==0 && mailFlag.isChecked() && !mailElsazaFlag.isChecked())
	    			    wizardService.sendRoomCorrectionProposedViaMail(getActivity(), reportFileName, 0);

	    			  if (reportBuildResult==0 && !mailFlag.isChecked() && mailElsazaFlag.isChecked())
	    				    wizardService.sendRoomCorrectionProposedViaMail(getActivity(), reportFileName, 1);
	    			  
	    			  // With both boxes ticked, a single call with code 2 is made rather than two
	    			  // separate mails.
	    			  if (reportBuildResult==0 && mailFlag.isChecked() && mailElsazaFlag.isChecked())
		    				  wizardService.sendRoomCorrectionProposedViaMail(getActivity(), reportFileName, 2);
	    			  
	    			  
	    			  
	    	      }
	    	      catch(Exception e)
	    	      {
	    						  
	    						// Any exception from building or mailing is reported through the
	    						// activity as a long toast carrying its message, and the click
	    						// then returns normally.
	    						ActivitiesUtils.getInstance().displayToast(getActivity(), 
	    								e.getMessage(), 
	    								Toast.LENGTH_LONG);        						        						
	    						e.printStackTrace();
		    			  
		    	  }			  			  

			}  
		});		
		
		
        return view;	
    }
	
	
	
	
	
}
