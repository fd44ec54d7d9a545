package com.callarix.android.soportemovistar.es.utils;

import android.os.AsyncTask;

import com.backelite.bkdroid.util.BkLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runs the upload off the main thread and only logs the outcome when done.
 */
public class AsyncUploader extends AsyncTask<String, Void, Boolean> {
    
    /**
     * Send the file to the server.
     *
     * @param params server's url, file to be sent, name for the sent file and environment
     * @return boolean true in case of success, false otherwise
     */
    @Override
    protected Boolean doInBackground(String...params) {
        boolean status = false;
	  	 //
	  	 // Check arguments
	  	 //
	   	 int count = params.length;
	   	 // Parameter order is url, local file path, name for the sent file, environment.
	   	 if (count > 2) {
	   	   	//
	   	   	// Get parameters: server's url, file to be sent, name for the
	   	   	// sent file and environment for the server
	   	   	//
	   	   	String urlServer = params[0];
	   	   	String fileNameToSend = params[1];
	   	   	String fileParameterName = params[2];
	   	   	String environment = params[3];
	   	 	File fileToSend = new File(fileNameToSend);
	   	   	//
	   	   	// Send file to server's url 
	   	   	//
	   	   	URL url;
            try {
                url = new URL(urlServer);
            } catch (MalformedURLException e) {
                // A malformed URL ends the task with false before the file is touched.
                return status;
            }
	   	   	//
	         // Check if the file exists
	         //
	   	   	if (fileToSend.exists()) {
	            try {
			       BkLog.d("", "file to send: " + fileNameToSend);
			       status = HttpMultipartUpload.upload(url, fileToSend, fileParameterName, environment);
			       // The local file is deleted only after a successful upload, so failed uploads
			       // are retried with the same data.
			       if (status) {
			          //
			    	    	  // The file can be deleted: it's been sent to the server
			    	    	  //
			    	    	  fileToSend.delete();
                        }	
	             } catch (Exception excp) {
                   BkLog.e("", "file to send: " + fileNameToSend);
                   status=false;
	             }
	   	   	}
	   	}	 

		  return status;
    }
    
    /**
     * Runs on the UI thread; it only logs.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result) {
        	BkLog.d("", "Stats send completed!");            
        }
        else {
        	BkLog.e("", "Stats send failed");                   	
        }   	
    }

}
