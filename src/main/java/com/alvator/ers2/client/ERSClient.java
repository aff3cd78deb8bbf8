package com.alvator.ers2.client;

import com.alvator.RepertoireClientImpl;
import com.alvator.report2.runtime.IJobInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/********************************************************************************
 * 
 * 
 * Elixir Repertoire Client
 * 
 * This class allows a client application to interact with an ERS (Elixir Repertoire Server)
 */

public class ERSClient 
{
	private RepertoireClientImpl m_Logic;
  	/****************************************************************************************
	 * Constructor
	 * @param sUserID		The user ID used to connect to the server
	 * @param sPassword		The password used to connect to the server
	 * @param sURL			The URL of the server
	 */
	public ERSClient(String sUserID, String sPassword, String sURL) 
	{
		m_Logic = new RepertoireClientImpl(sURL, RepertoireClientImpl.UserPasswordJ(sUserID, sPassword, null));
	}

	/****************************************************************************************
	 * This method is used for the rendering of a DocX template. 
	 * 
	 * @param sArchiveTemplate		The full path/name of the template within the Repertoire 
	 * @param sMimeType			The mime type of the document to create
	 * @param fos					The OutputStream where the docx file will be created
	 * @param parameters			The parameters passed to the rendering.
	 * @return  						IJobInfo describing the job. 
	 * @throws IOException
	 */
	public IJobInfo renderDocX(String sArchiveTemplate, String sMimeType, OutputStream fos, Properties parameters) throws IOException
	{
		// Parameters are converted before the server call, so a null Properties fails before any
		// request is made.
		Map<String, String> parms = buildMap(parameters);
		return m_Logic.renderDocXJ(sArchiveTemplate, sMimeType, parms, fos);
	}
	
	/****************************************************************************************
	 * This method is used for the rendering of a report. 
	 * 
	 * @param sArchiveTemplate		The full path/name of the template within the repertoire 
	 * @param sMimeType			The mime type of the document to create
	 * @param fos					The OutputStream where the report will be created
	 * @param parameters			The parameters passed to the rendering.
	 * @return					IJobInfo describing the job. 
	 * @throws IOException
	 */
	public IJobInfo renderReport(String sArchiveTemplate, String sMimeType, OutputStream fos, Properties parameters) throws IOException
	{
		Map<String, String> parms = buildMap(parameters);
		// A fresh empty map is passed on every call, so nothing is shared between renders.
		return m_Logic.renderRMLJ(sArchiveTemplate, sMimeType, parms, new HashMap<>(), fos);
	}

	/****************************************************************************************
	 * This method is used for the creation of a datafile from a template 
	 * 
	 * @param sArchiveTemplate		The full path/name of the template within the Repertoire 
	 * @param fos					The OutputStream where the data file will be created
	 * @param parameters			The parameters for building the datafile
	 * @return  						IJobInfo describing the job. 
	 * @throws IOException
	 */
	public IJobInfo generateData(String sArchiveTemplate, OutputStream fos, Properties parameters) throws IOException
	{
		Map<String, String> parms = buildMap(parameters);
		return m_Logic.generateDSJ(sArchiveTemplate, parms, fos);
	}
	
	/**
	 * Convert Properties parameter to Map parameter.
	 */
	@Deprecated(since="8.0.0")
	private Map<String, String> buildMap(Properties parameters)
	{
		// A new map is built on every call, so changes made to it downstream never touch the
		// caller's Properties.
		Map<String, String> parms = new HashMap<>();
		// stringPropertyNames also returns keys inherited from the Properties' defaults, and skips
		// any entry whose key or value is not a String, so such entries never reach the server. A
		// null Properties throws NullPointerException here.
		for (String sKey : parameters.stringPropertyNames())
		{
			// getProperty also looks in the defaults chain, so an inherited key gets its inherited
			// value.
			String sValue = parameters.getProperty(sKey);
			parms.put(sKey, sValue);
		}
		return parms;
	}
}
