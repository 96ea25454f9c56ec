package norvolin.handydatalogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//****************************************************************************
//	Description : Activity which displays the table of values when the application is run in Table view mode
//
public class TableActivity extends Activity {

	LoggerDatabase m_db = null;
	/**
	 * Read from the CurrentParamID preference in onCreate. Every query in this activity uses it.
	 */
	long currentParamID = 0;
	/**
	 * Filled in display order: data rows, then the count, the average, the total label and the
	 * total value.
	 */
	List<View> m_ListControls = null;//List which holds references to control for selection

	//****************************************************************************
	//	Description : Shows a dialog to enter a new data value and updates the given view when it is added
	//	Returns : void
	//
	public void AddEntry(final TextView valueView, final int year, final int month, final int day, final int nFinalNofDecPlaces, final String sFinalBeforeUnits, final String sFinalAfterUnits){
		boolean bOneEntryPerMonth = false;
		
		//If the parameter has a frequency set then only one entry per month is used
		bOneEntryPerMonth = m_db.GetParamFrequency(currentParamID)!=0? true : false;
		
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.enter_data_value, null);
		//Set year
		EditText editTextYear = (EditText)textEntryView.findViewById(R.id.editTextYear);
		editTextYear.setText(Integer.toString(year));
	
		//Set month
		Spinner spinnerMonth = (Spinner)textEntryView.findViewById(R.id.spinnerMonth);
    	// Spinner positions are 0-based while month runs from 1 to 12.
    	spinnerMonth.setSelection(month-1);
		
		EditText editTextDay = (EditText)textEntryView.findViewById(R.id.editTextDay);
		
		//Hide the add to value field since this doesn't make sense
		((TextView)textEntryView.findViewById(R.id.textViewValueAdd)).setVisibility(View.GONE);
		((EditText)textEntryView.findViewById(R.id.editTextValueAdd)).setVisibility(View.GONE);

		if(bOneEntryPerMonth==true){
			((TextView)textEntryView.findViewById(R.id.textViewYear)).setText("For date (month, year):");
			editTextDay.setVisibility(View.GONE);
			// In monthly mode every entry is stored against day 1, so a month holds at most one
			// entry and the date lookup below finds it.
			editTextDay.setText("1");
		}
		else
			editTextDay.setText(Integer.toString(day));
		
		//If the comment field is disabled for this parameter then hide the UI field
		if((m_db.GetParamSpare(currentParamID)&0x00000001)==0){
			((TextView)textEntryView.findViewById(R.id.textViewComment)).setVisibility(View.GONE);
		    ((EditText)textEntryView.findViewById(R.id.editTextComment)).setVisibility(View.GONE);
		}
	
		String sTitle = "Enter " + m_db.GetParamName(currentParamID, this) +" ("+m_db.GetParamUnits(currentParamID)+")";
	
		new AlertDialog.Builder(this)
   	    .setTitle(sTitle)
   	    .setView(textEntryView)
   	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   	        public void onClick(DialogInterface dialog, int whichButton) {
   	        	EditText editTextYear = (EditText)textEntryView.findViewById(R.id.editTextYear);
   	        	// An empty year field gives year 0.
   	        	int nYear = (editTextYear.getText().toString().isEmpty() !=true)? Integer.parseInt(editTextYear.getText().toString()) : 0;
     	    	
   	    		Spinner spinnerMonth = (Spinner)textEntryView.findViewById(R.id.spinnerMonth);
   	    		int nMonth = spinnerMonth.getSelectedItemPosition()+1;//+1 because of 0 index
   	    		EditText editTextDay = (EditText)textEntryView.findViewById(R.id.editTextDay);
		    	int nDay = (editTextDay.getText().toString().isEmpty() !=true)? Integer.parseInt(editTextDay.getText().toString()) : 0;
   	    		EditText editTextValue = (EditText)textEntryView.findViewById(R.id.editTextValue);
	    	    double dValue = 0;
	    	    if(editTextValue.getText().toString().isEmpty() !=true){
	    	    	try{
	    	    		dValue = Double.parseDouble(editTextValue.getText().toString());
	    	    	}
	    	    	catch(NumberFormatException e){//A lone sign or decimal point is not a number
	    	    		Toast.makeText(getApplicationContext(), "Not a valid data value !", Toast.LENGTH_LONG).show();
	    	    		return;
	    	    	}
		    	}
	    	    else{
		    	   	// The dialog still closes after this return, so the user has to reopen it to
		    	   	// try again.
		    	   	Toast.makeText(getApplicationContext(), "No data value entered !", Toast.LENGTH_LONG).show();
		    	    return;
		    	}
	    	    EditText editTextComment = (EditText)textEntryView.findViewById(R.id.editTextComment);
	    	    String sComment = editTextComment.getText().toString();
	    	    //Only add the value if no entry exists yet for this date
    	    	final DataValue val = m_db.GetDataForParamAndDate(currentParamID, nYear, nMonth, nDay);
	    	    // If an entry already exists for this date, the dialog closes without adding
	    	    // anything and without a message.
	    	    if(val==null){
		    	    	
	    	    	String sFinalComment = sComment;
	    			//If the parameter is set to include the comment field then
	    			//prepend the comment with a timestamp if the user has specified that all comments for this parameter
	    			//should have a timestamp prepended
	    			if((m_db.GetParamSpare(currentParamID)&0x00000001)!=0){
	    				// Bit 0x4 only takes effect when comments are enabled by bit 0x1.
	    				if((m_db.GetParamSpare(currentParamID)&0x00000004)!=0){//If the timestamp flag is checked
	    					//Prepend the timestamp to the comment	
	    					sFinalComment = Utility.PrependTimestamp(sComment);
	    				}	
	    			}
	    	    	  
	    	    	
	    	    	if(m_db.AddDataValue(currentParamID, nYear, nMonth, nDay, dValue, sFinalComment, 0))
		        	{
		        	   	Toast.makeText(getApplicationContext(), Double.toString(dValue)+" added", Toast.LENGTH_LONG).show();
		        	   	// Only the day is shown because this dialog is opened only from Month/Year
		        	   	// rows.
		        	   	String sLabel = Integer.toString(nDay)+": ";
		        	   			        	   	
		        	   	DecimalFormat formatter = Utility.makeDecFormat(1, nFinalNofDecPlaces);

		        	   	String sCom = "";
	    	    		if(sFinalComment.length()>0)
	    	    			sCom = " : "+sFinalComment;

		        	   	//Set label text
	    	    		String sText = sLabel + " " + sFinalBeforeUnits+ formatter.format(dValue)+sFinalAfterUnits+sCom;
	    	    		valueView.setText(sText);
	    	    		// Restyles a grey placeholder row to match stored rows once a value has
	    	    		// been added.
	    	    		valueView.setTextColor(Color.BLACK);
	    	    		valueView.setTypeface(null, Typeface.BOLD);
	    	    		// The row's id now marks the new entry, so a later tap opens it for editing
	    	    		valueView.setId((int) (1+m_db.GetDataForParamAndDate(currentParamID, nYear, nMonth, nDay).nDataID));
		        	}
		        	else
		        	   	Toast.makeText(getApplicationContext(), "Could not add data value !", Toast.LENGTH_LONG).show();
	    	    	}
    	   	}
    	   })
    	   .setNegativeButton("Cancel", null)//This will do nothing on cancel
    	   .create()
    	   .show();
		

	}
	//****************************************************************************
	//	Description : Displays a list of the saved data values
	//	Returns : void
	//
    public void ShowDataValues(){
    	Time now = new Time();
    	now.setToNow();
    	int year = now.year;
    	// Stored dates use months 1 to 12, so the month must be converted before comparing for the
    	// today highlight.
    	int month = now.month+1;//month is 0 based
    	int day = now.monthDay;

		// Reloading the layout discards rows built by an earlier call, so a rebuild does not
		// append duplicates.
		setContentView(R.layout.activity_table);//Restore main layout xml
		m_ListControls = new ArrayList<View> ();//Create a list to store references to controls
		m_ListControls.clear();//Make sure it's empty
		
		//Check whether the count and average should be based on the stored entries only
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bAverageEntriesOnly = sharedPrefs.getBoolean("AverageEntriesOnly", false);
		int nDecPlaces = m_db.GetParamPrecision(currentParamID);
   	    
    	//Set the background of the activity to white 
	    ViewGroup layout = (ViewGroup)findViewById(R.id.activityTable);
   	    if(layout!=null) layout.setBackgroundColor(Color.WHITE);
	
   	    //Get the value for the year and month selection sub menu 
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int nMonthYearYears = prefs.getInt("MonthYearYears", 0);
    	final int nSelMonth = prefs.getInt("SelectedMonth", 1);
    	// These defaults match the ones in onCreate, so the title and the list agree when nothing
    	// has been saved.
    	final int nSelYear = prefs.getInt("SelectedYear", 2000);

    	boolean bOneEntryPerMonth = (m_db.GetParamFrequency(currentParamID)!=0)? true : false;

    	boolean bDisplayComment = false;
    	// Bit 0x1 of the spare flags enables comments for this parameter. When it is clear, stored
    	// comments are not displayed.
    	if((m_db.GetParamSpare(currentParamID)&0x00000001)!=0)
        	bDisplayComment = true;
    	
    	//Get the param units
		String sFinalAfterUnits = m_db.GetParamUnits(currentParamID);
		String sFinalBeforeUnits = "";
		// Bit 0x2 of the spare flags moves the units in front of the value. With units "kg" and
		// value 3.5 the row reads "kg 3.5" instead of "3.5 kg".
		if((m_db.GetParamSpare(currentParamID)&0x00000002)!=0){
			sFinalBeforeUnits = sFinalAfterUnits+" ";
			sFinalAfterUnits = "";
		}
		else
			sFinalAfterUnits = " "+sFinalAfterUnits;
	    	    	
    	List<DataValue> dataArray = null;
    	long nTotalEntries = 0;
    	// Mode values: 0 shows one month's entries, 1 a per-month summary for a year, 2 a per-year
    	// summary, and any other value all entries for the parameter.
    	if(nMonthYearYears == 0){//Month/Year
    		nTotalEntries = m_db.GetCountOfAllDataForParamMonthAndYear(currentParamID, nSelYear, nSelMonth);
        	dataArray = m_db.GetAllDataForParamMonthAndYear(currentParamID, nSelYear, nSelMonth);
    	}
    	else if(nMonthYearYears == 1){//Months
    		dataArray = m_db.GetSummaryDataForParamAndYear(currentParamID, nSelYear);
    		// Summary modes have no separate count query, so the count is the number of summary
    		// rows.
    		nTotalEntries = dataArray.size();
    	}
    	else if(nMonthYearYears == 2){//Years
    		dataArray = m_db.GetSummaryDataForParamAllYears(currentParamID);
    		nTotalEntries = dataArray.size();
    	}
    	else{//Default
    		nTotalEntries = m_db.GetCountOfAllDataForParam(currentParamID);
        	dataArray = m_db.GetAllDataForParam(currentParamID);
    	}

    	//Get a reference to the linear layout
   	    //so that we can add the dynamically generated buttons and separator bars to it
   	    LinearLayout verticalLayout = (LinearLayout)findViewById(R.id.VerticalLinearLayout);
   	    if(verticalLayout!=null){
    	   verticalLayout.setBackgroundColor(Color.WHITE);
    	   Resources r = getResources();

    	   int size = 0;
    	   if(dataArray!=null)
    		   size = dataArray.size();
    	   double total = 0;
    	   double nTotalRows = 0;
    	   
    	   final int nCurYear = nSelYear;
    	   final int nCurMonth = nSelMonth;
    	   //Iterate through all the entries within the set year and month
    	   //(or other time period depending on what has been selected in the sub menu)
    	   //and dynamically create text control for each day
		   for(int i=0; i<size; i++){
			   //Create the LinearLayout that the TextView and separator bar need
			   LinearLayout linLayout = new LinearLayout(getApplicationContext());
			   linLayout.setOrientation(LinearLayout.HORIZONTAL);
			   linLayout.setGravity(Gravity.CENTER_VERTICAL);
			   linLayout.setPadding(5, 7, 5, 7);
			   
			   //Check whether this data value is for the current day
			   //in order to highlight it 
    		   boolean bCurrentDay = false;
			   // Rows in summary modes can also match today's year, month and day fields and get
			   // highlighted.
			   if(dataArray.get(i).nYear == year && dataArray.get(i).nMonth == month && dataArray.get(i).nDay == day)
				   bCurrentDay = true;
    		   
    		   TextView textView = new TextView(getApplicationContext());
    		   textView.setPadding(10, 0, 0, 0);
    		   
    		   String sLabel;
    		   if(nMonthYearYears == 0){//Month/Year
    			   sLabel = Integer.toString(dataArray.get(i).nDay)+": "; 
    		   }
    		   else if(nMonthYearYears == 1){//Months
    			   sLabel = Utility.MonthToString(dataArray.get(i).nMonth)+": "; 
    		   }
    		   else if(nMonthYearYears == 2){//Years
    			   sLabel = Integer.toString(dataArray.get(i).nYear)+": "; 
			   
    		   }
    		   else{//Default
    			   if(bOneEntryPerMonth==true){
    				   sLabel = Utility.MonthToString(dataArray.get(i).nMonth)+" "+Integer.toString(dataArray.get(i).nYear)+": ";
    			   }
    			   else
    				   sLabel = Integer.toString(dataArray.get(i).nDay)+" "+Utility.MonthToString(dataArray.get(i).nMonth)+" "+Integer.toString(dataArray.get(i).nYear)+": ";
    		   }
			   
    	   	   DecimalFormat formatter = Utility.makeDecFormat(1, nDecPlaces);
    	   	   
    	   	   double dValue = dataArray.get(i).dValue;
    	   	   total+=dValue;
    	   	   
    	   	   // Counts every row shown, including Month/Year placeholders. nTotalEntries instead
    	   	   // comes from the database count, or from the row count in summary modes. The
    	   	   // AverageEntriesOnly setting picks between the two.
    	   	   nTotalRows++;
			  
    		   DataValue val = dataArray.get(i);
    		   final long nDataValueID = val.nDataID;
    		   // The view id stores the data ID plus one, and the click handler subtracts one to
    		   // get it back. A placeholder row with ID -1 therefore gets id 0 rather than -1,
    		   // which is the value of View.NO_ID.
    		   textView.setId((int) (1+nDataValueID));
    		   
	    	   //If there was no data for the day and they are displaying data in 
	    	   //Month/year mode then display
	    	   //zero and label grey colour  	   	
    		   String sText = "";
	    	   // In Month/Year mode, rows with no stored entry carry ID -1. They are shown grey,
	    	   // without units or comment, using whatever value the row holds.
	    	   if(nMonthYearYears == 0 && nDataValueID==-1){//Month/Year
	    		   	sText = sLabel + " " + formatter.format(dValue);
	    			textView.setTextColor(Color.GRAY);
	    	   }
	    	   else{//Default
	    		   	String sCom = "";
	    		   	if(bDisplayComment==true){
	    		   		if(val.sComment.length()>0)
	    		   			sCom = " : "+val.sComment;
	    		   	}	    		   
	    		   	sText = sLabel + " " + sFinalBeforeUnits+ formatter.format(dValue)+sFinalAfterUnits+sCom;
	    		   	textView.setTextColor(Color.BLACK);
	    	   }
	    	   textView.setText(sText);   //dynamically create the views so they are not in the layout.xml file     		  
    		   //Override default attributes defined in layout xml
    		   textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    		   textView.setTypeface(null, Typeface.BOLD);
    		   textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
   				
    		   //Set the background drawable
    		   Drawable backgroundDisplay = r.getDrawable(R.drawable.select);
    		   textView.setBackgroundDrawable(backgroundDisplay);

     	       // Each listener captures its own row index and final copies of the settings,
     	       // because the loop variables change on the next pass.
     	       final int finalNum = i;
     	       final List<DataValue> dataValues = dataArray;
     	  
     	       //Declare Activity/context as final as it needs to be used in anonymous listener
     	       final Activity finalact = this;
     	       final int nMonthYearYearsSaved = nMonthYearYears;
     	       final int nFinalNofDecPlaces = nDecPlaces;
     	       
     	       final String sFinalBeforeUnitsSaved = sFinalBeforeUnits;
     	       final String sFinalAfterUnitsSaved = sFinalAfterUnits;
     	
     	       textView.setOnClickListener(new OnClickListener() {
            		public void onClick(View v) {
            			final TextView valueView = (TextView)v;//The textview that was clicked
            			
            			//If they have selected the "Month/Year" option then allow them to add/view/modify data
            			if(nMonthYearYearsSaved == 0 || nMonthYearYearsSaved == 3){//Month/Year
            				// Reverses the plus-one in the row's id. For a placeholder row this
            				// gives -1, and a null lookup result falls through to the add branch
            				// below.
            				final long nDataValueID = v.getId()-1;
            				final DataValue val = m_db.GetDataByID(nDataValueID);
            				if(val!=null){//If there is an entry for this date then allow them to edit it
                       
            					final boolean bOneEntryPerMonth = m_db.GetParamFrequency(currentParamID)!=0? true : false;
                   
            					final View textEntryView = LayoutInflater.from(finalact).inflate(R.layout.enter_data_value, null);
            					//Lock year
            					EditText editTextYear = (EditText)textEntryView.findViewById(R.id.editTextYear);
            					editTextYear.setText(Integer.toString(val.nYear));
            					editTextYear.setEnabled(false);
            					//Lock month
            					Spinner spinnerMonth = (Spinner)textEntryView.findViewById(R.id.spinnerMonth);
            					spinnerMonth.setSelection(val.nMonth-1);
            					spinnerMonth.setEnabled(false);
                 	    
            					//Lock day
            					EditText editTextDay = (EditText)textEntryView.findViewById(R.id.editTextDay);
            					editTextDay.setEnabled(false);                 	    
            					if(bOneEntryPerMonth){
            						((TextView)textEntryView.findViewById(R.id.textViewYear)).setText("For date (month, year):");
            						editTextDay.setVisibility(View.GONE);
            						// Hidden in monthly mode. The overwrite uses the stored
            						// entry's own date, not this field.
            						editTextDay.setText("1");
                     	       }
                     	       else
                     	    	   editTextDay.setText(Integer.toString(val.nDay));

                     	       EditText editTextValue = (EditText)textEntryView.findViewById(R.id.editTextValue);
                     	       editTextValue.setText(Double.toString(val.dValue));
                     	       
                     	       EditText editTextComment = (EditText)textEntryView.findViewById(R.id.editTextComment);
                     	       editTextComment.setText(val.sComment);

                     	       //If the comment field is disabled for this parameter then hide the UI field
                     	       if((m_db.GetParamSpare(currentParamID)&0x00000001)==0){
                     	    	   ((TextView)textEntryView.findViewById(R.id.textViewComment)).setVisibility(View.GONE);
                     	    	   editTextComment.setVisibility(View.GONE);
                     	       }	
                    		   
                     	       String sTitle = "View/edit " + m_db.GetParamName(currentParamID, finalact) +" ("+m_db.GetParamUnits(currentParamID)+")";
                     	       new AlertDialog.Builder(finalact)
                     	       .setTitle(sTitle)
                     	       .setView(textEntryView)
                     	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     	    	   public void onClick(DialogInterface dialog, int whichButton) {
                     	    			EditText editTextValue = (EditText)textEntryView.findViewById(R.id.editTextValue);
                     	    			double dValue = 0;
                     	    			// An empty value here is taken as 0, unlike in AddEntry,
                     	    			// where it is rejected. The optional increment is then
                     	    			// added, so a value of 12.5 with 2 in the add field saves
                     	    			// 14.5.
                     	    			try{
                     	    				if(editTextValue.getText().toString().isEmpty() !=true)
                     	    					dValue = Double.parseDouble(editTextValue.getText().toString());
                     	    	    	   
                     	    				//Add the optional increment to the value
                     	    				EditText editTextValueAdd = (EditText)textEntryView.findViewById(R.id.editTextValueAdd);
                     	    				if(editTextValueAdd.getText().toString().isEmpty() !=true){
                     	    					dValue+=Double.parseDouble(editTextValueAdd.getText().toString());
                     	    				}
                     	    			}
                     	    			catch(NumberFormatException e){//A lone sign or decimal point is not a number
                     	    				Toast.makeText(getApplicationContext(), "Not a valid data value !", Toast.LENGTH_LONG).show();
                     	    				return;
                     	    			}
                     	    			
                     	    	   		EditText editTextComment = (EditText)textEntryView.findViewById(R.id.editTextComment);
                     	    	   	    String sComment = editTextComment.getText().toString();
                     						   
                     	    		   //Update the data value for this date
                     	    			int nYear = val.nYear;
                     	    			int nMonth = val.nMonth;
                     	    			int nDay = val.nDay;
                     	    			
                     		       	    //If the parameter is set to include the comment field then
                     	    			//prepend the comment with a timestamp if the user has specified that all comments for this parameter
                     	    			//should have a timestamp prepended
                     	    			if((m_db.GetParamSpare(currentParamID)&0x00000001)!=0){
                     	    				// Applied to the whole edited text, which already
                     	    				// holds any timestamp added when the comment was first
                     	    				// saved.
                     	    				if((m_db.GetParamSpare(currentParamID)&0x00000004)!=0){//If the timestamp flag is checked
                     	    					//Prepend the timestamp to the comment	
                     	    					sComment = Utility.PrependTimestamp(sComment);
                     	    				}	
                     	    			}
                     		    				
                     		    		// Year, month and day come from the stored entry and the
                     		    		// date fields are disabled. An edit can therefore change
                     		    		// only the value and the comment, never move the entry to
                     		    		// another date.
                     		    		if(m_db.OverwriteDataValue(currentParamID, nYear, nMonth, nDay, dValue, sComment, 0))
                     		    		{
                     		    			Toast.makeText(getApplicationContext(), "Data value updated", Toast.LENGTH_LONG).show();
                         		    		 		   			    		 	   		    		 	   			    		 	   		
                     		    			String sLabel = "";
                     		    			if(nMonthYearYearsSaved == 0){//Month/Year
                     		    				// Rebuilds the same label the row was created with,
                     		    				// using the row index captured when the list was
                     		    				// built.
                     		    				sLabel = Integer.toString(dataValues.get(finalNum).nDay)+": ";
                     		    			}
                     		    			else if(nMonthYearYearsSaved == 3){//Default
                     		    				if(bOneEntryPerMonth==true){
                     		    					sLabel = Utility.MonthToString(dataValues.get(finalNum).nMonth)+" "+Integer.toString(dataValues.get(finalNum).nYear)+": ";
                     		    				}
                     		    				else
                     		    					sLabel = Integer.toString(dataValues.get(finalNum).nDay)+" "+Utility.MonthToString(dataValues.get(finalNum).nMonth)+" "+Integer.toString(dataValues.get(finalNum).nYear)+": ";
                     		    			}
                    		     	           		    	    		    	   
		                    	      		DecimalFormat formatter = Utility.makeDecFormat(1, nFinalNofDecPlaces);
		                    		    		    	   		    	    	   
		                    		    	String sCom = "";
		                      	    	    if(sComment.length()>0)
		                      	    	    	sCom = " : "+sComment;
		                      	    	    				   
		                      	    	    String sText = sLabel + " " + sFinalBeforeUnitsSaved + formatter.format(dValue) + sFinalAfterUnitsSaved + sCom;
		                      	    	    valueView.setText(sText);
                     		    		}
                     		    		else
                    		    			Toast.makeText(getApplicationContext(), "Could not update data value !", Toast.LENGTH_LONG).show();
                     	    	   }
                     	       })
                     	       .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                     	    	   public void onClick(DialogInterface dialog, int whichButton) {
                     	    		   //User clicked the delete button
                     	    		   
                     	    		   new AlertDialog.Builder(finalact)
                     	    		   .setTitle("Delete ?")
                     	    		   .setMessage("Are you sure you want to delete this value ?")
                     	    		   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     	    			   public void onClick(DialogInterface dialog, int whichButton) {
                     	    				   if(m_db.DeleteDataValue(nDataValueID))
                     	    				   {
                     	    					   Toast.makeText(getApplicationContext(), "Data value deleted", Toast.LENGTH_LONG).show();
                     	    					   
                     	    					   //Set empty label text
                    	            			   String sLabel = "";
                    	            			   if(nMonthYearYearsSaved == 0){//Month/Year
                    	            				   sLabel = Integer.toString(dataValues.get(finalNum).nDay)+": ";
                    	            			   }
                    	            			   else if(nMonthYearYearsSaved == 3){//Default
                   	    		            			   if(bOneEntryPerMonth==true){
                         	    		            			   sLabel = Utility.MonthToString(dataValues.get(finalNum).nMonth)+" "+Integer.toString(dataValues.get(finalNum).nYear)+": ";
                         	    		            		   }
                         	    		            		   else
                         	    		            			   sLabel = Integer.toString(dataValues.get(finalNum).nDay)+" "+Utility.MonthToString(dataValues.get(finalNum).nMonth)+" "+Integer.toString(dataValues.get(finalNum).nYear)+": ";
                    	    		            		   }
                     	    					   
                                 	            	   DecimalFormat formatter = Utility.makeDecFormat(1, nFinalNofDecPlaces);
                                 	            	   
                                 	            	   //Set empty label text
                   	            			    	   	String sText = sLabel+ formatter.format(0.0);
                   	            			   	   		valueView.setText(sText);
                     	    				   }
                     	    				   else
                     	    					   Toast.makeText(getApplicationContext(), "Could not delete that data value !", Toast.LENGTH_LONG).show();
                     	    			   }
                     	    		   })
                     	    		   .setNegativeButton("No", null)
                     	    		   .create()
                     	    		   .show();
                     	    	    }
                     	    	})
                     	    	.setNegativeButton("Cancel", null)
                     	    	.create()
                     	    	.show();
            				}		
            				else{//If there is no existing entry for this date then allow them to create one
            					if(nMonthYearYearsSaved == 0){
            						// Treats the row index as the day of the month, so this relies
            						// on Month/Year mode returning one row per day, in day order,
            						// starting at day 1. For example the fifth row (index 4) opens
            						// the add dialog for day 5.
            						AddEntry(valueView, nCurYear, nCurMonth, finalNum+1, nFinalNofDecPlaces, sFinalBeforeUnitsSaved, sFinalAfterUnitsSaved);
            					}
            					else
            						Toast.makeText(getApplicationContext(), "No entry exists for that date.", Toast.LENGTH_LONG).show();
            				}			
			    		}
            		}
            	});
            
            	// Returning true marks the long press as handled, so it is not followed by the
            	// click that opens the edit dialog.
            	textView.setOnLongClickListener(new OnLongClickListener() {
            		public boolean onLongClick(View v) {
            			//Consume long clicks
            			return true;
            		}
            	});

    		   //Also need to dynamically create a separator bar so that the layout is neat        	
    		   View viewSeperatorBar = new View(getApplicationContext());
    		   viewSeperatorBar.setBackgroundColor(Color.rgb(224,224,224));
    		   
    		   //Create the layout parameters for the separator bar
    		   LayoutParams relparams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
    		   //set the layout parameters to the separator bar
    		   viewSeperatorBar.setLayoutParams(relparams);
    		   
   			
    		   //Add the view to the linear layout which was created dynamically
    		   linLayout.addView(textView);
    		   
    		   //Change the possible current selection to grey so that user knows this today's date
    		   if(bCurrentDay==true)
    			   linLayout.setBackgroundColor(Color.LTGRAY);

    		   verticalLayout.addView(linLayout);			   
    		   verticalLayout.addView(viewSeperatorBar);
    		   
    		   m_ListControls.add(textView);//we add the TextView to the list of controls
    	   }

	    	   //Add entry count
	    	   LinearLayout countLayout = new LinearLayout(getApplicationContext());
    		   countLayout.setOrientation(LinearLayout.HORIZONTAL);
    		   countLayout.setGravity(Gravity.CENTER_VERTICAL);
    		   countLayout.setPadding(5, 7, 5, 7);
    		
    		   TextView countTextView = new TextView(getApplicationContext());
 	    	   // The pattern "#" prints the count with no decimal places. This matters because
 	    	   // nTotalRows is a double: 30.0 prints as "30".
 	    	   DecimalFormat formatter = new DecimalFormat("#");
	    	  
 	    	   String sText = "";
 	    	   if(bAverageEntriesOnly == true)
 	    		   sText = "COUNT = " + formatter.format(nTotalEntries);
 	    	   else
 	    		   sText = "COUNT = " + formatter.format(nTotalRows);
 	    	   countTextView.setText(sText);
    	  
 	    	   // Summary rows use ids just above the row count: size+1 for both total views,
 	    	   // size+2 for the count and size+3 for the average.
 	    	   int nID = size + 2;
 	    	   countTextView.setId(nID);
    		   //Override default attributes defined in layout xml
 	    	   countTextView.setTextColor(Color.BLACK);
 	    	   countTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
 	    	   countTextView.setTypeface(null, Typeface.BOLD);
 	    	   countTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

 	    	   countTextView.setPadding(10, 0, 0, 0);
    		
    		   //Set the background drawable
 	    	   Drawable backgroundDisplay = r.getDrawable(R.drawable.select);
 	    	   countTextView.setBackgroundDrawable(backgroundDisplay);
    		
    		   countTextView.setOnClickListener(new OnClickListener() {
    		   		public void onClick(View v) {
    		   			
    		   		}
    		   });
    		   countTextView.setOnLongClickListener(new OnLongClickListener() {
    		   		public boolean onLongClick(View v) {
    		   			//Consume long clicks
    		   			return true;
    		   		}
    		   	});        
    		   
	    	   View viewSeperatorBar2 = new View(getApplicationContext());
	 		   viewSeperatorBar2.setBackgroundColor(Color.rgb(224,224,224));
	    		   
	    		   //Create the layout parameters for the separator bar
	    		   LayoutParams relparams2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
	    		   //set the layout parameters to the separator bar
	    		   viewSeperatorBar2.setLayoutParams(relparams2);
	    		   
	    		   countLayout.addView(countTextView);
	    		   verticalLayout.addView(countLayout);
	    		   verticalLayout.addView(viewSeperatorBar2);
    		 
 	    	   m_ListControls.add(countTextView);//we add the TextView to the list of controls
        	    	   
    			//Add average value of entries
	    	   LinearLayout averageLayout = new LinearLayout(getApplicationContext());
	    	   averageLayout.setOrientation(LinearLayout.HORIZONTAL);
	    	   averageLayout.setGravity(Gravity.CENTER_VERTICAL);
	    	   averageLayout.setPadding(5, 7, 5, 7);

	    	   // The total always sums every row, so only the divisor changes. Example: 3 stored
	    	   // entries summing 30 in a 30-row month average 10 with AverageEntriesOnly and 1
	    	   // without it. With no rows both counts are zero and the average stays 0.
	    	   double dAverage = 0;
	    	   if(bAverageEntriesOnly == true){
	            	if(nTotalEntries>0)
	            		dAverage = total/nTotalEntries;
	            }
	    	   else{
	            	if(nTotalRows>0)
	            		dAverage = total/nTotalRows;
	            }
		
	    	   TextView averageTextView = new TextView(getApplicationContext());
 	    	   
 	    	   sText = "AVERAGE = " + sFinalBeforeUnits+Utility.makeDecFormat(1, nDecPlaces).format(dAverage)+sFinalAfterUnits;
 	    	   averageTextView.setText(sText);
	    	  
 	    	   nID = size + 3;
 	    	   averageTextView.setId(nID);
    		   //Override default attributes defined in layout xml
 	    	   averageTextView.setTextColor(Color.BLACK);
 	    	   averageTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
 	    	   averageTextView.setTypeface(null, Typeface.BOLD);
 	    	   averageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

 	    	   averageTextView.setPadding(10, 0, 0, 0);
    		
    		   //Set the background drawable
 	    	   backgroundDisplay = r.getDrawable(R.drawable.select);
 	    	   averageTextView.setBackgroundDrawable(backgroundDisplay);
    		
    		   averageTextView.setOnClickListener(new OnClickListener() {
    		   		public void onClick(View v) {
    		   			
    		   		}
    		   });
    		   averageTextView.setOnLongClickListener(new OnLongClickListener() {
    		   		public boolean onLongClick(View v) {
    		   			//Consume long clicks
    		   			return true;
    		   		}
    		   	});        
    		   
	    	   View viewSeperatorBar3 = new View(getApplicationContext());
		 	   viewSeperatorBar3.setBackgroundColor(Color.rgb(224,224,224));
		    		   
		    	   //Create the layout parameters for the separator bar
		    	   LayoutParams relparams3 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		    	   //set the layout parameters to the separator bar
		    	   viewSeperatorBar3.setLayoutParams(relparams3);
		    		   
		    		   averageLayout.addView(averageTextView);
		    		   verticalLayout.addView(averageLayout);
		    		   verticalLayout.addView(viewSeperatorBar3);
	    		 
	 	    	   m_ListControls.add(averageTextView);//we add the TextView to the list of controls

	 	    	  //Add total value of entries
		    	   LinearLayout totalLayout = new LinearLayout(getApplicationContext());
		    	   totalLayout.setOrientation(LinearLayout.HORIZONTAL);
		    	   totalLayout.setGravity(Gravity.CENTER_VERTICAL);
		    	   totalLayout.setPadding(5, 7, 5, 7);

			       TextView totalTextLabelView = new TextView(getApplicationContext());
	    		   totalTextLabelView.setText("TOTAL = ");
	    		   nID = size + 1;
	    		   totalTextLabelView.setId(nID);
	    		   //Override default attributes defined in layout xml
	    		   totalTextLabelView.setTextColor(Color.BLACK);
	    		   totalTextLabelView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		   totalTextLabelView.setTypeface(null, Typeface.BOLD);
	    		   totalTextLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

	    		   totalTextLabelView.setPadding(10, 0, 0, 0);
			
	    		   //Set the background drawable
	    		   backgroundDisplay = r.getDrawable(R.drawable.select);
	    		   totalTextLabelView.setBackgroundDrawable(backgroundDisplay);
			
	    		   totalTextLabelView.setOnClickListener(new OnClickListener() {
	    		   		public void onClick(View v) {
	    		   			
	    		   		}
	    		   });
	    		   totalTextLabelView.setOnLongClickListener(new OnLongClickListener() {
	    		   		public boolean onLongClick(View v) {
	    		   			//Consume long clicks
	    		   			return true;
	    		   		}
	    		   	});
			       
			       TextView totalTextView = new TextView(getApplicationContext());
	    	    	  
	 	    	   sText = sFinalBeforeUnits+Utility.makeDecFormat(1, nDecPlaces).format(total)+sFinalAfterUnits;
	 	    	   totalTextView.setText(sText);

	    		   nID = size + 1;
	    		   totalTextView.setId(nID);
	    		   //Override default attributes defined in layout xml
	    		   totalTextView.setTextColor(Color.BLACK);
	    		   totalTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    		   totalTextView.setTypeface(null, Typeface.BOLD);
	    		   totalTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    		
	    		   //Set the background drawable
	    		   backgroundDisplay = r.getDrawable(R.drawable.select);
	    		   totalTextView.setBackgroundDrawable(backgroundDisplay);
	    		
	    		   totalTextView.setOnClickListener(new OnClickListener() {
	    		   		public void onClick(View v) {
	    		   			
	    		   		}
	    		   });
	    		   totalTextView.setOnLongClickListener(new OnLongClickListener() {
	    		   		public boolean onLongClick(View v) {
	    		   			//Consume long clicks
	    		   			return true;
	    		   		}
	    		   	});        
	    		   
		    	   View viewSeperatorBar4 = new View(getApplicationContext());
			 	   viewSeperatorBar4.setBackgroundColor(Color.rgb(224,224,224));
			    		   
			    	   //Create the layout parameters for the separator bar
			    	   LayoutParams relparams4 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			    	   //set the layout parameters to the separator bar
			    	   viewSeperatorBar4.setLayoutParams(relparams4);

			 	   totalLayout.addView(totalTextLabelView);
	    		   totalLayout.addView(totalTextView);
	    		   verticalLayout.addView(totalLayout);
	    		   verticalLayout.addView(viewSeperatorBar4);
	    		   
	 	    	   m_ListControls.add(totalTextLabelView);//we add the TextView to the list of controls
	 	    	   m_ListControls.add(totalTextView);//we add the TextView to the list of controls
        }else
        	Toast.makeText(getApplicationContext(), "Could not get linear layout", Toast.LENGTH_LONG).show();
    } 

    //****************************************************************************
	//	Description : Makes the title that names the parameter and the period shown, here and in GraphActivity
	//	Returns : String
	//
    static String MakeTitle(String sName, int nMonthYearYears, int nSelMonth, int nSelYear) {
	    String sTitle = "";
	    // Modes 1 and 2 are summaries and are titled as such. Other modes get the plain parameter
	    // name.
	    if (nMonthYearYears == 1 || nMonthYearYears == 2) {//"Summary Months"
		    sTitle = "Summary of ";
	    }
	    sTitle += sName;
	    
	    // Mode 0 adds the month and the year and mode 1 adds only the year. Other modes add no
	    // period.
	    if(nMonthYearYears == 0){//Month/Year
			sTitle += " for "+Utility.MonthToString(nSelMonth)+" "+Integer.toString(nSelYear);
	    }
	    else if(nMonthYearYears == 1){//Months
			sTitle += " for "+Integer.toString(nSelYear);
	    }
	    return sTitle;
    }

    //****************************************************************************
	//	Description : Called when the activity is created 
	//	Returns : void
	//	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);

		//Open the database set the db variable 
	    m_db = new LoggerDatabase(this);

	    //Get the shared preferences
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	      
	    //Get the current param to edit
	    currentParamID = sharedPrefs.getLong("CurrentParamID", 0);
	    
	    //Get view type
	    int nMonthYearYears = sharedPrefs.getInt("MonthYearYears", 0);
	    //Read back values 
	    final int nSelMonth = sharedPrefs.getInt("SelectedMonth", 1);
	    final int nSelYear = sharedPrefs.getInt("SelectedYear", 2000);
	    
	    //Update title
	    String sName = m_db.GetParamName(currentParamID, this);
	    
	    setTitle(MakeTitle(sName, nMonthYearYears, nSelMonth, nSelYear));

	    // Needs m_db and currentParamID set above. It also reloads the layout set at the start of
	    // onCreate.
	    ShowDataValues();//Show the data values for the selected period
    }
}
