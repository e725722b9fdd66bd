/*
 * Saves and restores the app state to two text files in a hidden folder on external storage: one
 * holds the history page ids followed by a fixed list of scalar fields, the other holds the
 * expression and result history lists. Each value is one line, and the loaders read lines back in
 * exactly the order the savers write them, so any field added to one side must be added at the
 * same spot on the other. Before writing, each saver deletes the old file through deleteFile,
 * which also creates the folder with a .nomedia marker if it is missing. I/O and parse errors are
 * printed and swallowed, never passed to the caller.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Saves and loads app state as plain text, one value per line, in hidden files under
 * constants.initPath on external storage.
 */
public class StateFileStore {
	
	static final Config constants = new Config();
	
	DrawingCanvas state;
	Context context;

	public StateFileStore(DrawingCanvas drawState)
	{
		state = drawState;
		context = state.context;
	}
	
	/**
	 * Opening and closing a writer is enough to leave an empty .nomedia file, which Android's
	 * media scanner uses as a sign to skip the folder's contents.
	 */
	private void createNoMediaFile(File dest) 
	{		
		String filePath = dest +"/.nomedia";		
		BufferedWriter filewriter = null;
		try {
		       filewriter = new BufferedWriter(new FileWriter(filePath));
		} catch (IOException e1) {
		   e1.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (filewriter != null)
		{
			try {
				filewriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
		}
		
	}
	
	public void saveState()
	{
	   File outputFile = null;
	   BufferedWriter filewriter = null;
	   
	   String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + constants.initPath;
	   
       // The folder is created only when external storage is mounted.
       if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
           outputFile = new File(storagePath);
           if (!outputFile.isDirectory())
           {
        	    outputFile.mkdirs();
           }
       }  
       
       // Any old file is removed before a new writer is opened on the same path.
       File myFile = new File(outputFile,".init.ser");	       
       if (myFile.exists()) {	    	  
    	    this.deleteFile(".init.ser");	    	  
       }	
		
		try {		       
		   String filePath = storagePath +"/" +".init.ser";		
		   filewriter = new BufferedWriter(new FileWriter(filePath));
		   // The first historySize lines are page ids; loadState reads exactly that many before
		   // the other fields, so historySize must match between save and load.
		   for (int i=0; i<constants.historySize; i++)
		   {
		       filewriter.write(Integer.toString(state.pageIds[i]));
		       filewriter.newLine();
		   }
		      
		   // After the page ids come 30 values in a fixed order, so the file holds historySize +
		   // 30 lines in all.
		   filewriter.write(Long.toString(state.startTime));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.pageCount));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.pageCounter));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.pageIndex));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.textColor));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.textSize));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.textStyle));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.calcWidth));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.scrollY));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.savedCursorX));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.savedCursorY));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.selectionStart));
	       filewriter.newLine();
	       filewriter.write(Float.toString(state.panelX));
	       filewriter.newLine();
	       filewriter.write(Float.toString(state.panelY));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.backgroundPrev));
	       filewriter.newLine();
	       filewriter.write(Double.toString(state.operandValues[0]));
	       filewriter.newLine();
	       filewriter.write(Double.toString(state.operandValues[1]));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.operator));
	       filewriter.newLine();
	       // Operand texts are written as they are; they must not contain line breaks, or every
	       // later line would be read into the wrong field.
	       filewriter.write(state.operandTexts[0]);
	       filewriter.newLine();
	       filewriter.write(state.operandTexts[1]);
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.operandIndex));
	       filewriter.newLine();
			
		   filewriter.write(Integer.toString(state.penWidthMain));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.eraserWidth));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.lineStyle));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.backgroundId));
	       filewriter.newLine();
		   filewriter.write(Long.toString(state.lastSavedId));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.penType));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.colorIndex));
	       filewriter.newLine();
	       filewriter.write(Integer.toString(state.toolMode));
	       filewriter.newLine();
	       // The last value has no trailing newline; readLine still returns it as the final line.
	       filewriter.write(Integer.toString(state.orientation));
	       
	    } catch (IOException e1) {
           e1.printStackTrace();
        }
           catch (Exception ex)
           {
                   ex.printStackTrace();
           }
           // The writer is closed even after an exception, so a partly written file is flushed and
           // left in place.
           if (filewriter != null)
           {
                   try {
                           filewriter.close();
                           } catch (IOException e) {
                                   e.printStackTrace();
                           }	
           }
	}
	
	public void deleteFile(String filename)
	{
		   File outputFile = null;
		   
		   String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + constants.initPath;
		   
	       // Unlike the savers, this path also drops a .nomedia file into a newly created folder.
	       if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
	           outputFile = new File(storagePath);
	           if (!outputFile.isDirectory())
	           {
	        	    outputFile.mkdirs();
	        	    
	                createNoMediaFile(outputFile);
	           }
	       }         
	           
	        File myFile = new File(outputFile, filename);	       
	       if (myFile.exists()) {
	    	    	  
	    	    // Deletion's boolean result is ignored, so a failed delete is silent.
	    	    myFile.delete();     	    		    	  
	    	  } 		
	   }
	
	public boolean loadState()
	{
	  File outputFile = null;
	  BufferedReader filereader = null;
	  
	  String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + constants.initPath;
	  
      if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
          outputFile = new File(storagePath);
          // Returns false without touching state when the folder or file is missing.
          if (!outputFile.isDirectory())
          {
       	    return false;
          }
      } 
	
      File myFile = new File(outputFile,".init.ser");	       
      if (!myFile.exists()) {	    	  
   	    return false;	    	  
      }	else
      {
  		try {		       
		   FileReader fread = new FileReader(myFile);
		   filereader = new BufferedReader(fread);
  		   
  		   String dataLine;
  		   // Reads in the same order saveState writes; a missing line gives null, which
  		   // Integer.parseInt rejects with NumberFormatException, caught below.
  		   for (int i=0; i<constants.historySize; i++)
  		   {
  			   dataLine = filereader.readLine();
  			   state.pageIds[i] = Integer.parseInt(dataLine);
  		   }
  			   
  		   dataLine = filereader.readLine();
  		   state.startTime = Long.parseLong(dataLine);
  		   
  		   dataLine = filereader.readLine();
  		   state.pageCount = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.pageCounter = Integer.parseInt(dataLine);
  		   
  		   dataLine = filereader.readLine();
  		   state.pageIndex = Integer.parseInt(dataLine);
  		   
  		   dataLine = filereader.readLine();
  		   state.textColor = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.textSize = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.textStyle = Integer.parseInt(dataLine);
  		   
  		   dataLine = filereader.readLine();
  		   state.calcWidth = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.scrollY = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.savedCursorX = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.savedCursorY = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.selectionStart = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.panelX = Float.parseFloat(dataLine);
  		   dataLine = filereader.readLine();
  		   state.panelY = Float.parseFloat(dataLine);
  		   dataLine = filereader.readLine();
  		   state.backgroundPrev = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.operandValues[0] = Double.parseDouble(dataLine);
  		   dataLine = filereader.readLine();
  		   state.operandValues[1] = Double.parseDouble(dataLine);
  		   dataLine = filereader.readLine();
  		   state.operator = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   // Text fields are taken as read, so a short file can leave them null.
  		   state.operandTexts[0] = dataLine;
  		   dataLine = filereader.readLine();
  		   state.operandTexts[1] = dataLine;
  		   dataLine = filereader.readLine();
  		   state.operandIndex = Integer.parseInt(dataLine);
  		   
  		   dataLine = filereader.readLine();
  		   state.penWidthMain = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.eraserWidth = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.lineStyle = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.backgroundId = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.lastSavedId = Long.parseLong(dataLine);
  		   dataLine = filereader.readLine();
  		   state.penType = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.colorIndex = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.toolMode = Integer.parseInt(dataLine);
  		   dataLine = filereader.readLine();
  		   state.orientation = Integer.parseInt(dataLine);
  	    } catch (IOException e1) {
              e1.printStackTrace();
          }
              catch (Exception ex)
              {
            	  ex.printStackTrace();
              }
              if (filereader != null)
              {
                      try {
                    	  filereader.close();
                              } catch (IOException e) {
                                      e.printStackTrace();
                              }	
              }
  		    
  		    // True means only that the file existed; if a line failed to parse, the fields read
  		    // before it hold new values and the later ones keep their old values.
  		    return true;
  }
	}
	
	public void saveLists()
	{
	   File outputFile = null;
	   BufferedWriter filewriter = null;
	   
	   String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + constants.initPath;
	   
       if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
           outputFile = new File(storagePath);
           if (!outputFile.isDirectory())
           {
        	    outputFile.mkdirs();
           }
       }  
       
       File myFile = new File(outputFile,".init1.ser");	       
       if (myFile.exists()) {	    	  
    	    this.deleteFile(".init1.ser");
       }	
		
		try {		       
		   String filePath = storagePath +"/" +".init1.ser";		
		   filewriter = new BufferedWriter(new FileWriter(filePath));
		   // Each list is written as its size followed by one line per item; for expressions
		   // ["2+2"] and results ["4"] the file is "1", "2+2", "1", "4".
		   filewriter.write(Integer.toString(state.historyExpressions.size()));
		   filewriter.newLine();
		   for (int i=0; i<state.historyExpressions.size(); i++)
		   {
		       filewriter.write(state.historyExpressions.get(i));
		       filewriter.newLine();
		   }
		   filewriter.write(Integer.toString(state.historyResults.size()));
		   filewriter.newLine();
		   for (int i=0; i<state.historyResults.size(); i++)
		   {
		       filewriter.write(state.historyResults.get(i));
		       filewriter.newLine();
		   }	      
		      	       
	    } catch (IOException e1) {
           e1.printStackTrace();
        }
           catch (Exception ex)
           {
                   ex.printStackTrace();
           }
           if (filewriter != null)
           {
                   try {
                           filewriter.close();
                           } catch (IOException e) {
                                   e.printStackTrace();
                           }	
           }
	}
	
	public boolean loadLists()
	{
	  File outputFile = null;
	  BufferedReader filereader = null;
	  
	  String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + constants.initPath;
	  
      if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
          outputFile = new File(storagePath);
          if (!outputFile.isDirectory())
          {
       	    return false;
          }
      } 
	
      File myFile = new File(outputFile,".init1.ser");	       
      if (!myFile.exists()) {	    	  
   	    return false;	    	  
      }	else
      {
      		try {		       
    		   FileReader fread = new FileReader(myFile);
    		   filereader = new BufferedReader(fread);
      		   
      		   String dataLine;
      		   // The count line tells how many of the following lines belong to the list; a count
      		   // that is too large reads null items once the file ends.
      		   int listLimit = Integer.parseInt(filereader.readLine());
      		   for (int i=0; i<listLimit; i++)
      		   {
      			   dataLine = filereader.readLine();
      			   // Items are appended, so entries already in the lists are kept and loaded ones
      			   // follow them.
      			   state.historyExpressions.add(dataLine);
      		   }
      			   
      		   listLimit = Integer.parseInt(filereader.readLine());
      		   for (int i=0; i<listLimit; i++)
      		   {
      			   dataLine = filereader.readLine();
      			   state.historyResults.add(dataLine);
      		   }
      		   // Only the results count decides this flag: any restored result makes the last
      		   // expression show.
      		   if (listLimit > 0) state.showLastExpression = true;
      	    } catch (IOException e1) {
                  e1.printStackTrace();
              }
                  catch (Exception ex)
                  {
                	  ex.printStackTrace();
                  }
                  if (filereader != null)
                  {
                          try {
                        	  filereader.close();
                                  } catch (IOException e) {
                                          e.printStackTrace();
                                  }	
                  }
      		    
      		    // As with loadState, true reports that the file existed even if reading stopped
      		    // partway.
      		    return true;
      }
	}
}
