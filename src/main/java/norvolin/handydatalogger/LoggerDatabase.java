package norvolin.handydatalogger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

/**
 * This class wraps a private SQLite database with three tables. Version holds the schema number,
 * Parameters holds the logged quantities, and Data holds one value per parameter per dated entry,
 * linked to Parameters through ParamID. Errors are caught inside each method and turned into
 * default return values.
 */
public class LoggerDatabase
{
	/**
	 * This must match the number stored in the Version table, or the constructor leaves the object
	 * uninitialised.
	 */
	final int DBVersion = 1;
	final String m_sDatabaseName = "LoggerDatabase";

	private SQLiteDatabase m_db;
	final String m_sVersionTable = "Version";  
	final String m_sParamsTable = "Parameters";  
	final String m_sDataTable = "Data";  
	
	private boolean m_bInitialised = false;
	
	public LoggerDatabase(Activity ac)
	{
		Cursor cur = null;
		try
		{
			// MODE_PRIVATE keeps the database file readable only by this app. The handle stays
			// open for the life of the object.
			m_db = ac.openOrCreateDatabase(m_sDatabaseName, Context.MODE_PRIVATE, null);
			
			// The Version table is created and checked before the data tables, so a mismatched
			// database is left as it was.
			m_db.execSQL("CREATE TABLE IF NOT EXISTS " + m_sVersionTable + 
					" (_id INTEGER PRIMARY KEY, " + 
					"Version INTEGER);");

	    	cur = m_db.rawQuery("SELECT * FROM " + m_sVersionTable, null);
	    	
	        int nVerIdx = 0;
	        int nVer = 0;
	
	        if (cur != null && cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            nVerIdx = cur.getColumnIndex("Version");
	            
	            nVer = cur.getInt(nVerIdx); 
	            // A stored version that differs from DBVersion stops construction here, before the
	            // Parameters and Data tables are created, so m_bInitialised stays false and
	            // Initialised() reports the mismatch. Only the first row of the Version table is
	            // read.
	            if (nVer != DBVersion)
	            	return; //We have a mismatch between the version stored in the database and the version of this app 
	        }
	        else
	        {
	        	//Version number has not been stored, so let's set it now
	        	m_db.execSQL("INSERT INTO " + m_sVersionTable + " (Version) VALUES (" +
	        			 Integer.toString(DBVersion) + ");");
	        }
	        
			m_db.execSQL("CREATE TABLE IF NOT EXISTS " + m_sParamsTable + 
					" (ParamID INTEGER PRIMARY KEY, " + 
					"Name TEXT, " + 
					"Units TEXT, " +
					"Description TEXT, " +
					"Precision INTEGER, " +
					"Frequency INTEGER, " +
					"Spare INTEGER);");
	
			m_db.execSQL("CREATE TABLE IF NOT EXISTS " + m_sDataTable + 
					" (DataID INTEGER PRIMARY KEY, " + 
					"ParamID INTEGER, " + 
					"Year INTEGER, " +
					"Month INTEGER, " +
					"Day INTEGER, " +
					"Value REAL, " +
					"Comment TEXT, " +
					"Spare INTEGER);");

			// This is set only after all three tables exist. Any exception above leaves it false.
			m_bInitialised = true;
		}
		catch (Exception ex)
		{
			m_bInitialised = false;
		}
		finally 
		{
			// The cursor is closed on every path, including the early return on a version
			// mismatch.
			if (cur != null)
				cur.close();
		}
	}
	
	/**
	 * Callers should check this before using other methods, because m_db may be null or missing
	 * tables when it is false.
	 */
	public boolean Initialised()
	{
		return m_bInitialised;
	}
	
	/**
	 * Get all the parameters in the database
	 * @return List<Parameter>
	 */
	public List<Parameter> GetAllParams() 
	{
		List<Parameter> oList = new LinkedList<Parameter>();
		
		Cursor cur = null;
		
	    try 
	    {
	    	// Parameters are returned sorted by name. Any query error yields whatever was
	    	// collected so far, possibly an empty list, never null.
	    	cur = m_db.rawQuery("SELECT * FROM " + m_sParamsTable + " ORDER BY Name", null);
	    	
	    	// Column positions are looked up once before the loop and reused for every row.
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nNameIdx = cur.getColumnIndex("Name");
	        int nUnitsIdx = cur.getColumnIndex("Units");
	        int nDescriptionIdx = cur.getColumnIndex("Description");
	        int nPrecisionIdx = cur.getColumnIndex("Precision");
	        int nFrequencyIdx = cur.getColumnIndex("Frequency");
	        int nSpareIdx = cur.getColumnIndex("Spare");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
	            {
	                do 
	                { 
	                	Parameter oNext = new Parameter();
	                	
	                	oNext.nParamID = cur.getLong(nParamIDIdx);
                		oNext.sName = cur.getString(nNameIdx);
	                	oNext.sUnits = cur.getString(nUnitsIdx);
	                	oNext.sDescription = cur.getString(nDescriptionIdx);
	                	oNext.nPrecision = cur.getInt(nPrecisionIdx);
	                	oNext.nFrequency = cur.getInt(nFrequencyIdx);
	                	oNext.nSpare = cur.getInt(nSpareIdx);
	                	
	                    oList.add(oNext);

	                } 
	                while (cur.moveToNext());
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return oList;
	}

	/**
	 * Get the ID for a parameter given it's name
	 * @param sName
	 * @return long
	 */
	public long GetParamID(String sName)
	{
		// -1 is returned both when no parameter has this name and when the query fails; callers
		// cannot tell the two apart.
		long nReturn = -1;

		Cursor cur = null;
		
	    try 
	    {
	    	//The name is bound as a parameter, so SQLite never reads it as a column
	    	cur = m_db.rawQuery("SELECT ParamID FROM " + m_sParamsTable + " WHERE Name=?", new String[] { sName });
	    	
	        int nParamIDIdx = cur.getColumnIndex("ParamID");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	nReturn = cur.getInt(nParamIDIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return nReturn;
	}

	/**
	 * Get the name of a parameter from it's ID
	 * @param nParamID
	 * @return String
	 */
	public String GetParamName(long nParamID, Context oContext)
	{
		String sReturn = null;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Name FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nNameIdx = cur.getColumnIndex("Name");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	sReturn = cur.getString(nNameIdx); 
	        }
	        else
            	sReturn = "?"; 
	        		
	    } 
	    catch (Exception ex)
	    {
	    	// This needs a Context that can show a toast, which is why only this getter takes one.
	    	Toast.makeText(oContext, "Error reading parameter name: " + ex.toString(), Toast.LENGTH_LONG).show();
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return sReturn;
	}
	
	/**
	 * Return a parameter's units, given it's ID
	 * @param nParamID
	 * @return
	 */
	public String GetParamUnits(long nParamID)
	{
		// null is returned when the ID does not exist or the query fails.
		String sReturn = null;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Units FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nParamUnitsIdx = cur.getColumnIndex("Units");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	sReturn = cur.getString(nParamUnitsIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return sReturn;
	}

	/**
	 * Return a parameter's description, given it's ID
	 * @param nParamID
	 * @return
	 */
	public String GetParamDescription(long nParamID)
	{
		String sReturn = null;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Description FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nParamDescriptionIdx = cur.getColumnIndex("Description");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	sReturn = cur.getString(nParamDescriptionIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return sReturn;
	}

	/**
	 * Return a parameter's precision, given it's ID
	 * @param nParamID
	 * @return
	 */
	public int GetParamPrecision(long nParamID)
	{
		// 0 is returned both for a missing parameter and for a stored precision of 0.
		int nReturn = 0;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Precision FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nParamPrecisionIdx = cur.getColumnIndex("Precision");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	nReturn = cur.getInt(nParamPrecisionIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return nReturn;
	}

	/**
	 * Return a parameter's required frequency, given it's ID
	 * @param nParamID
	 * @return
	 */
	public int GetParamFrequency(long nParamID)
	{
		// 0 is returned both for a missing parameter and for a stored frequency of 0.
		int nReturn = 0;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Frequency FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nParamFrequencyIdx = cur.getColumnIndex("Frequency");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	nReturn = cur.getInt(nParamFrequencyIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return nReturn;
	}

	/**
	 * Return a parameter's spare value, given it's ID
	 * @param nParamID
	 * @return
	 */
	public int GetParamSpare(long nParamID)
	{
		int nReturn = 0;
		
		Cursor cur = null;
		
	    try 
	    {
	    	cur = m_db.rawQuery("SELECT Spare FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID), null);
	    	
	        int nSpareIdx = cur.getColumnIndex("Spare");
	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	                    
	            if (cur != null) 
                	nReturn = cur.getInt(nSpareIdx); 
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return nReturn;
	}

	/**
	 * Add a new parameter to the database
	 * @param sName
	 * @param sUnits
	 * @param sDescription
	 * @param nPrecision
	 * @param nFrequency
	 * @param nSpare
	 * @return long
	 */
	public long AddParam(String sName, String sUnits, String sDescription, int nPrecision, int nFrequency, int nSpare)
	{
		//ContentValues binds the text as it stands, so no " character is doubled here
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("Name", sName);
		initialValues.put("Units", sUnits);
		initialValues.put("Description", sDescription);
		initialValues.put("Precision", nPrecision);
		initialValues.put("Frequency", nFrequency);
		initialValues.put("Spare", nSpare);
		
		//Now try to insert the new record
	    return m_db.insert(m_sParamsTable, null, initialValues);
	}
	
	/**
	 * Update an existing parameter record in the database
	 * @param nParamID
	 * @param sName
	 * @param sUnits
	 * @param sDescription
	 * @param nPrecision
	 * @param nFrequency
	 * @param nSpare
	 * @return boolean
	 */
	public boolean UpdateParam(long nParamID, String sName, String sUnits, String sDescription, int nPrecision, int nFrequency, int nSpare)
	{
		boolean bReturn = true;

		try
		{
			// Text values are bound as parameters, and the numbers are written as plain decimal
			// text. The result is true unless execSQL throws, even when no row has this ParamID.
			m_db.execSQL("UPDATE " + m_sParamsTable + " SET Name=?, Units=?, Description=?" +
									", Precision=" + Integer.toString(nPrecision) + ", Frequency=" + Integer.toString(nFrequency) + ", Spare=" + Integer.toString(nSpare) +
									" WHERE ParamID=" + Long.toString(nParamID), new Object[] { sName, sUnits, sDescription });
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Delete a parameter from the database - this will also delete all the data items recorded for the parameter
	 * @param nParamID
	 * @return boolean
	 */
	public boolean DeleteParam(long nParamID)
	{
		boolean bReturn = true;
		
		try
		{
			//Delete all the data items associated with this parameter
			m_db.execSQL("DELETE FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID));
		
			//Now delete this parameter
			m_db.execSQL("DELETE FROM " + m_sParamsTable + " WHERE ParamID=" + Long.toString(nParamID));
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}

	/**
	 * Delete all data for a parameter
	 * @param nParamID
	 * @return boolean
	 */
	public boolean DeleteAllDataForParam(long nParamID)
	{
		boolean bReturn = true;
		
		//Delete all the data items associated with this parameter
		try
		{
			// This removes every data row for the parameter but keeps the parameter itself.
			m_db.execSQL("DELETE FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID));
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
				
		return bReturn;
	}
	
	/**
	 * Add a new data value to the database
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @param nDay
	 * @param dValue
	 * @param sComment
	 * @param nSpare
	 * @return boolean
	 */
	public boolean AddDataValue(long nParamID, int nYear, int nMonth, int nDay, double dValue, String sComment, int nSpare)
	{
		boolean bReturn = true;

		//Replace any occurrence of a " character in the comment, to keep SQLite happy
		String sDoctoredComment = sComment.replaceAll("\"", "\"\"");
						
		try
		{
            //Set up the INSERT statement
            String sSQL = "INSERT INTO \"" + m_sDataTable + "\" (ParamID, Year, Month, Day, Value, Comment, Spare) " +
                    			"VALUES (" + 
                    			Long.toString(nParamID) + ", " + 
                    			Integer.toString(nYear) + ", " +
                    			Integer.toString(nMonth) + ", " +
                    			Integer.toString(nDay) + ", " +
                    			Double.toString(dValue) + ", " +
                    			"\"" + sDoctoredComment + "\", " +
                    			Integer.toString(nSpare) + ");";

            //Make the INSERT
            m_db.execSQL(sSQL);
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Overwrite an existing value in the database
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @param nDay
	 * @param dValue
	 * @param sComment
	 * @param nSpare
	 * @return boolean
	 */
	public boolean OverwriteDataValue(long nParamID, int nYear, int nMonth, int nDay, double dValue, String sComment, int nSpare)
	{
		boolean bReturn = true;

		try
		{
            //Set up the UPDATE statement
            String sSQL = "UPDATE \"" + m_sDataTable + "\" SET" +
                    			" Value=" + Double.toString(dValue) + ", " + 
                    			"Comment=?, " +
                    			"Spare=" + Integer.toString(nSpare) +
                    			" WHERE ParamID=" + Long.toString(nParamID) + 
                    			" AND Year=" + Integer.toString(nYear) + 
                    			" AND Month=" + Integer.toString(nMonth) + 
                    			" AND Day=" + Integer.toString(nDay);
            
            //Make the UPDATE
            m_db.execSQL(sSQL, new Object[] { sComment });
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Add a value to any existing value in the database
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @param nDay
	 * @param dValue
	 * @param sComment
	 * @param nSpare
	 * @return boolean
	 */
	public boolean AddToDataValue(long nParamID, int nYear, int nMonth, int nDay, double dValue, String sComment, int nSpare)
	{
		boolean bReturn = true;

		//First we need to get the existing DataValue object
		DataValue oExisting = GetDataForParamAndDate(nParamID, nYear, nMonth, nDay);
		double dTotal = dValue + oExisting.dValue;
		
		try
		{
            //Set up the UPDATE statement
            String sSQL = "UPDATE \"" + m_sDataTable + "\" SET" +
                    			" Value=" + Double.toString(dTotal) + ", " + 
                    			"Comment=?, " +
                    			"Spare=" + Integer.toString(nSpare) +
                    			" WHERE ParamID=" + Long.toString(nParamID) + 
                    			" AND Year=" + Integer.toString(nYear) + 
                    			" AND Month=" + Integer.toString(nMonth) + 
                    			" AND Day=" + Integer.toString(nDay);

            //Make the UPDATE
            m_db.execSQL(sSQL, new Object[] { sComment });
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Get the count of all data values in the database for a parameter
	 * @param nParamID
	 * @return long
	 */
	public long GetCountOfAllDataForParam(long nParamID)
	{
		long lCount = 0;
		
		Cursor cur = null;
		
	    try 
	    {
	        // COUNT(*) always returns exactly one row, so column 0 holds the count. 0 is returned
	        // when nothing matches or the query fails.
	        String sSQL = "SELECT COUNT(*) FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
	            " ORDER BY Year, Month, Day";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                lCount = cur.getLong(0);
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return lCount;
	}

	/**
	 * Get a list of all data items in the database for a parameter
	 * @param nParamID
	 * @return List<DataValue>
	 */
	public List<DataValue> GetAllDataForParam(long nParamID)
	{
		List<DataValue> oList = new LinkedList<DataValue>();
		
		Cursor cur = null;
		
	    try 
	    {
	        // Rows come back in date order. The summary methods and callers that walk the list
	        // rely on that order.
	        String sSQL = "SELECT * FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
	            " ORDER BY Year, Month, Day";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	    	int nDataIDIdx = cur.getColumnIndex("DataID");
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nYearIdx = cur.getColumnIndex("Year");
	        int nMonthIdx = cur.getColumnIndex("Month");
	        int nDayIdx = cur.getColumnIndex("Day");
	        int nValueIdx = cur.getColumnIndex("Value");
	        int nCommentIdx = cur.getColumnIndex("Comment");
	        int nSpareIdx = cur.getColumnIndex("Spare");

	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                do 
	                { 
	                	DataValue oNext = new DataValue();
	                	
	                	oNext.nDataID = cur.getLong(nDataIDIdx);
	                	oNext.nParamID = cur.getLong(nParamIDIdx);
	                	oNext.nYear = cur.getInt(nYearIdx);
	                	oNext.nMonth = cur.getInt(nMonthIdx);
	                	oNext.nDay = cur.getInt(nDayIdx);
	                	oNext.dValue = cur.getDouble(nValueIdx);
	                	oNext.sComment = cur.getString(nCommentIdx);
	                	oNext.nSpare = cur.getInt(nSpareIdx);
	                	
	                    oList.add(oNext);
	                } 
	                while (cur.moveToNext());
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return oList;
	}

	/**
	 * Get a list of year numbers for which data value items exist, for a given parameter ID
	 * @param nParamID
	 * @return List<Integer>
	 */
	public List<Integer> GetYearsListForParam(long nParamID)
	{
		List<Integer> oList = new LinkedList<Integer>();
		
		Cursor cur = null;
		
	    try 
	    {
	        // DISTINCT with ORDER BY gives each year once, in ascending order.
	        String sSQL = "SELECT DISTINCT Year FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
	            " ORDER BY Year";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	        int nYearIdx = cur.getColumnIndex("Year");

	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                do 
	                {
	                	int nYear = cur.getInt(nYearIdx);
	                    oList.add(new Integer(nYear));
	                } 
	                while (cur.moveToNext());
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return oList;
	}

	/**
	 * Return the number of days in the given month for the given year
	 * @param nYear
	 * @param nMonth
	 * @return int
	 */
	public int DaysInMonth(int nYear, int nMonth)
	{
		int nDays = 0;
		
		if (nMonth == 2)
		{
			// This is the Gregorian rule. For example, 2024 and 2000 are leap years, while 1900 is
			// not because it divides by 100 but not by 400.
			boolean bLeap = (nYear % 4 == 0) && ((nYear % 100  != 0) || (nYear % 400 == 0));

			nDays = bLeap ? 29 : 28;
		}
		else if (nMonth == 1 || nMonth == 3 || nMonth == 5 || nMonth == 7 || nMonth == 8 || nMonth == 10 || nMonth == 12)
			nDays = 31;
		else
			nDays = 30;
		
		return nDays;
	}
	
	/**
	 * Get the count of all data during a given Month and Year for a parameter
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @return long
	 */
	public long GetCountOfAllDataForParamMonthAndYear(long nParamID, int nYear, int nMonth)
	{
		long lCount = 0;
		
		Cursor cur = null;
		
	    try 
	    {
	        // This works like the overall count but is limited to one month. On error it also
	        // returns 0, the same as an empty month.
	        String sSQL = "SELECT COUNT(*) FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
	        	" AND Year=" + Integer.toString(nYear) +
	        	" AND Month=" + Integer.toString(nMonth) +
	        	" ORDER BY Year, Month, Day";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                lCount = cur.getLong(0);
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return lCount;
	}

	/**
	 * Get a list of all data value items in the database for a given parameter, Month and Year
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @return List<DataValue>
	 */
	public List<DataValue> GetAllDataForParamMonthAndYear(long nParamID, int nYear, int nMonth)
	{
		List<DataValue> oList = new LinkedList<DataValue>();
		
		Cursor cur = null;
		
	    try 
	    {
	        String sSQL = "SELECT * FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
						" AND Year=" + Integer.toString(nYear) +
						" AND Month=" + Integer.toString(nMonth) +
						" ORDER BY Year, Month, Day";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	    	int nDataIDIdx = cur.getColumnIndex("DataID");
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nYearIdx = cur.getColumnIndex("Year");
	        int nMonthIdx = cur.getColumnIndex("Month");
	        int nDayIdx = cur.getColumnIndex("Day");
	        int nValueIdx = cur.getColumnIndex("Value");
	        int nCommentIdx = cur.getColumnIndex("Comment");
	        int nSpareIdx = cur.getColumnIndex("Spare");

	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                do 
	                { 
	                	DataValue oNext = new DataValue();
	                	
	                	oNext.nDataID = cur.getLong(nDataIDIdx);
	                	oNext.nParamID = cur.getLong(nParamIDIdx);
	                	oNext.nYear = cur.getInt(nYearIdx);
	                	oNext.nMonth = cur.getInt(nMonthIdx);
	                	oNext.nDay = cur.getInt(nDayIdx);
	                	oNext.dValue = cur.getDouble(nValueIdx);
	                	oNext.sComment = cur.getString(nCommentIdx);
	                	oNext.nSpare = cur.getInt(nSpareIdx);
	                	
	                    oList.add(oNext);

	                } 
	                while (cur.moveToNext());
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
        
	    //Now we have a list of data values - how to decide whether any specific day is missing?
	    //We know the number of days in the month, so we know how many values to return
	    List<DataValue> oReturn = new LinkedList<DataValue>();
	    
	    // With no rows at all, the result is empty rather than a month of placeholders, so an
	    // empty list means no data was logged for that month.
	    if (oList.size() == 0)
	    	return oReturn;
	    
	    int nDaysInMonth = DaysInMonth(nYear, nMonth);
	    
	    // Every day of the month gets one entry, in day order. Missing days get a placeholder with
	    // DataID -1, value 0.0 and an empty comment. For example, a 30-day month with values on
	    // days 3 and 10 returns 30 entries, 28 of them placeholders. If several rows share a day,
	    // only the first one found is kept.
	    for (int d = 1; d <= nDaysInMonth; d++)
	    {
	    	boolean bFound = false;
	    	for (int j = 0; j < oList.size(); j++)
	    	{
	    		if (oList.get(j).nDay == d)
	    		{
	    			bFound = true;
	    			oReturn.add(oList.get(j));
	    			break;
	    		}
	    	}
	    	
	    	//Check if we found it in the list
	    	if (!bFound)
	    	{
	    		//We know that we lack a value for the current day in the month - so create one
                DataValue oPlaceholder = new DataValue();
                // DataID -1 marks a day filled in here, not read from the table.
                oPlaceholder.nDataID = -1;
                oPlaceholder.nParamID = nParamID;
                oPlaceholder.nYear = nYear;
                oPlaceholder.nMonth = nMonth;
                oPlaceholder.nDay = d;
                oPlaceholder.dValue = 0.0;
                oPlaceholder.sComment = "";
                oPlaceholder.nSpare = 0;
	            oReturn.add(oPlaceholder);
	    	}
	    }

            
		return oReturn;
	}

	/**
	 * Get a list of monthly summary values for a given parameter and Year
	 * @param nParamID
	 * @param nYear
	 * @return List<DataValue>
	 */
	public List<DataValue> GetSummaryDataForParamAndYear(long nParamID, int nYear)
	{
		List<DataValue> oList = new LinkedList<DataValue>();
		
		Cursor cur = null;
		
	    try 
	    {
	        // All rows of the year are read in one query and then split by month in memory below.
	        String sSQL = "SELECT * FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
						" AND Year=" + Integer.toString(nYear) +
						" ORDER BY Year, Month, Day";
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	    	int nDataIDIdx = cur.getColumnIndex("DataID");
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nYearIdx = cur.getColumnIndex("Year");
	        int nMonthIdx = cur.getColumnIndex("Month");
	        int nDayIdx = cur.getColumnIndex("Day");
	        int nValueIdx = cur.getColumnIndex("Value");
	        int nCommentIdx = cur.getColumnIndex("Comment");
	        int nSpareIdx = cur.getColumnIndex("Spare");

	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	                do 
	                { 
	                	DataValue oNext = new DataValue();
	                	
	                	oNext.nDataID = cur.getLong(nDataIDIdx);
	                	oNext.nParamID = cur.getLong(nParamIDIdx);
	                	oNext.nYear = cur.getInt(nYearIdx);
	                	oNext.nMonth = cur.getInt(nMonthIdx);
	                	oNext.nDay = cur.getInt(nDayIdx);
	                	oNext.dValue = cur.getDouble(nValueIdx);
	                	oNext.sComment = cur.getString(nCommentIdx);
	                	oNext.nSpare = cur.getInt(nSpareIdx);
	                	
	                    oList.add(oNext);
	                } 
	                while (cur.moveToNext());
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
        
	    //For each month in the year, we'll find the values that were logged, and add them up to produce
	    //a summary value that we can associate with the 1st day of the month
	    //In this way the month value will look much like the daily values, so make displaying the results easier
	    List<DataValue> oReturn = new LinkedList<DataValue>();
	    
	    if (oList.size() == 0)
	    	return oReturn;
	    
	    // Whenever any data exists for the year, the result always has 12 entries, one per month.
	    // Each is dated on day 1 with DataID -1, and a month with no rows totals 0.0.
	    for (int m = 1; m <= 12; m++)
	    {
	    	double dTotal = 0.0;
	    	
	    	for (int j = 0; j < oList.size(); j++)
	    	{
	    		if (oList.get(j).nMonth == m)
	    			dTotal += oList.get(j).dValue;
	    	}
    	
    		//Create a summary DataValue for this month
            DataValue oPlaceholder = new DataValue();
            // DataID -1 marks a computed monthly total, not a stored row.
            oPlaceholder.nDataID = -1;
            oPlaceholder.nParamID = nParamID;
            oPlaceholder.nYear = nYear;
            oPlaceholder.nMonth = m;
            oPlaceholder.nDay = 1;
            oPlaceholder.dValue = dTotal;
            oPlaceholder.sComment = "";
            oPlaceholder.nSpare = 0;
            oReturn.add(oPlaceholder);
	    }
            
		return oReturn;
	}

	/**
	 * Get a list of all data value items in the database for a given parameter, for all years
	 * @param nParamID
	 * @return List<DataValue>
	 */
	public List<DataValue> GetSummaryDataForParamAllYears(long nParamID)
	{
		// This reuses the full data list for the parameter, so an error there simply gives an
		// empty summary.
		List<DataValue> oList = GetAllDataForParam(nParamID);
		
	    //For each year for which values exist, we'll sum the values and create an annual summary value
	    List<DataValue> oReturn = new LinkedList<DataValue>();
	    
	    if (oList == null || oList.size() == 0)
	    	return oReturn;
	    
	    // These start at the opposite extremes so that the first row read sets both bounds.
	    int nMaxYear = Integer.MIN_VALUE;
	    int nMinYear = Integer.MAX_VALUE;
	    
	    for (int j = 0; j < oList.size(); j++)
	    {
	    	int nCurrYear = oList.get(j).nYear;
	    	
	    	if (nCurrYear < nMinYear)
	    		nMinYear = nCurrYear;
	    	
	    	if (nCurrYear > nMaxYear)
	    		nMaxYear = nCurrYear;
	    }
	    
	    // Every year from the earliest to the latest with data gets one entry, including years in
	    // between that have no rows; those total 0.0. For example, data only in the first and
	    // third year of a span gives three entries, the middle one 0.0. Each entry is dated month
	    // 12, day 1.
	    for (int y = nMinYear; y <= nMaxYear; y++)
	    {
	    	double dTotal = 0.0;
	    	
	    	for (int j = 0; j < oList.size(); j++)
	    	{
	    		if (oList.get(j).nYear == y)
	    			dTotal += oList.get(j).dValue;
	    	}
    	
        	// The placeholder ID of -1 marks this entry as a computed summary rather than a stored
        	// row.
        	DataValue oPlaceholder = new DataValue();
        	oPlaceholder.nDataID = -1;
        	oPlaceholder.nParamID = nParamID;
        	oPlaceholder.nYear = y;
        	oPlaceholder.nMonth = 12;
        	oPlaceholder.nDay = 1;
        	oPlaceholder.dValue = dTotal;
        	oPlaceholder.sComment = "";
        	oPlaceholder.nSpare = 0;
	        oReturn.add(oPlaceholder);
	    }
            
		return oReturn;
	}
	/**
	 * Get a specific data value, given its parameter ID, year, month and day
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @param nDay
	 * @return DataValue
	 */
	public DataValue GetDataForParamAndDate(long nParamID, int nYear, int nMonth, int nDay)
	{
		// null signals that no row matched or that the query failed.
		DataValue dReturn = null;
		
		Cursor cur = null;
		
	    try 
	    {
	        String sSQL = "SELECT * FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) +
	        		" AND Year=" + Integer.toString(nYear) + 
	        		" AND Month=" + Integer.toString(nMonth) +
	        		" AND Day=" + Integer.toString(nDay);
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	        int nDataIDIdx = cur.getColumnIndex("DataID");
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nYearIdx = cur.getColumnIndex("Year");
	        int nMonthIdx = cur.getColumnIndex("Month");
	        int nDayIdx = cur.getColumnIndex("Day");
	        int nValueIdx = cur.getColumnIndex("Value");
	        int nCommentIdx = cur.getColumnIndex("Comment");
	        int nSpareIdx = cur.getColumnIndex("Spare");
	        
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	            	dReturn = new DataValue();
	            	
	            	dReturn.nDataID = cur.getLong(nDataIDIdx);
	            	dReturn.nParamID = cur.getLong(nParamIDIdx);
	            	dReturn.nYear = cur.getInt(nYearIdx);
	            	dReturn.nMonth = cur.getInt(nMonthIdx);
	            	dReturn.nDay = cur.getInt(nDayIdx);
	            	dReturn.dValue = cur.getDouble(nValueIdx);
	            	dReturn.sComment = cur.getString(nCommentIdx);
	            	dReturn.nSpare = cur.getInt(nSpareIdx);
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return dReturn;
	}
	
	/**
	 * Get a data value, given its ID
	 * @param nID
	 * @return DataValue
	 */
	public DataValue GetDataByID(long nID)
	{
		// null signals that no row has this DataID or that the query failed.
		DataValue dReturn = null;
		
		Cursor cur = null;
		
	    try 
	    {
	        String sSQL = "SELECT * FROM " + m_sDataTable + " WHERE DataID=" + Long.toString(nID);
	        
	    	cur = m_db.rawQuery(sSQL, null);
	    	
	        int nDataIDIdx = cur.getColumnIndex("DataID");
	    	int nParamIDIdx = cur.getColumnIndex("ParamID");
	        int nYearIdx = cur.getColumnIndex("Year");
	        int nMonthIdx = cur.getColumnIndex("Month");
	        int nDayIdx = cur.getColumnIndex("Day");
	        int nValueIdx = cur.getColumnIndex("Value");
	        int nCommentIdx = cur.getColumnIndex("Comment");
	        int nSpareIdx = cur.getColumnIndex("Spare");
	        
	        if (cur.getCount() > 0) 
	        {
	            cur.moveToFirst();
	            
	            if (cur != null) 
	            {
	            	dReturn = new DataValue();
	            	
	            	dReturn.nDataID = cur.getLong(nDataIDIdx);
	            	dReturn.nParamID = cur.getLong(nParamIDIdx);
	            	dReturn.nYear = cur.getInt(nYearIdx);
	            	dReturn.nMonth = cur.getInt(nMonthIdx);
	            	dReturn.nDay = cur.getInt(nDayIdx);
	            	dReturn.dValue = cur.getDouble(nValueIdx);
	            	dReturn.sComment = cur.getString(nCommentIdx);
	            	dReturn.nSpare = cur.getInt(nSpareIdx);
	            }  
	        }
	    } 
	    catch (Exception ex)
	    {
	    	;
	    }
	    finally 
	    {
            if (cur != null)
            	cur.close();
        }
            
		return dReturn;
	}
	
	/**
	 * Delete a given data value, given its parameter ID, year, month, and day
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @param nDay
	 * @return boolean
	 */
	public boolean DeleteDataValueForParamAndDate(long nParamID, int nYear, int nMonth, int nDay)
	{
		DataValue dCurr = GetDataForParamAndDate(nParamID, nYear, nMonth, nDay);
		
		// false is returned only when no row exists for the date. The result of DeleteDataValue is
		// not passed on.
		if (dCurr == null)
			return false;
		
		//We've got the DataValue object, so let's delete it
		DeleteDataValue(dCurr.nDataID);
		
		return true;
	}
	
	/**
	 * Delete a data value, given its ID
	 * @param nDataID
	 * @return boolean
	 */
	public boolean DeleteDataValue(long nDataID)
	{
		boolean bReturn = true;
		
		try
		{
			// This deletes by primary key, so at most one row is removed. A missing ID still
			// returns true.
			String sSQL = "DELETE FROM " + m_sDataTable + " WHERE DataID=" + Long.toString(nDataID);
			
			m_db.execSQL(sSQL);
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Delete all data values for a given month and year
	 * @param nParamID
	 * @param nYear
	 * @param nMonth
	 * @return boolean
	 */
	public boolean DeleteDataValueForParamYearMonth(long nParamID, int nYear, int nMonth)
	{
		boolean bReturn = true;
		
		try
		{
			// With no matching rows, nothing is deleted and true is still returned.
			String sSQL = "DELETE FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) + " AND Year=" + Integer.toString(nYear) + " AND Month=" + Integer.toString(nMonth);
			
			m_db.execSQL(sSQL);
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	/**
	 * Delete all data values for a given year
	 * @param nParamID
	 * @param nYear
	 * @return boolean
	 */
	public boolean DeleteDataValueForParamYear(long nParamID, int nYear)
	{
		boolean bReturn = true;
		
		try
		{
			// This removes every month of the year for this parameter only.
			String sSQL = "DELETE FROM " + m_sDataTable + " WHERE ParamID=" + Long.toString(nParamID) + " AND Year=" + Integer.toString(nYear);
			
			m_db.execSQL(sSQL);
		}
		catch (Exception ex)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
	
}
