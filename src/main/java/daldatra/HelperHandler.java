/*
 * Service actions that a service script calls by name: each reads its arguments from
 * m_currentAction's positional parameters and reads or writes result sets and local data in the
 * shared m_binder. The actions cover file and directory work, result set building and editing,
 * copying result set values into local data, script evaluation, and table schema sync and query
 * building, mostly by delegating to HelperUtils and HelperSchemaUtils. Some actions work in pairs
 * across calls: saveState caches a binder copy that loadState restores, and pushBinder is matched
 * by popBinder. fillInLocalFromResultSet turns on the services and systemdatabase traces, and
 * filter with "indexingitem" turns them off again.
 */
package daldatra;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class HelperHandler extends ServiceHandler
{
	/**
	 * Builds a field info result set from the first row of a result set
	 * holding name, type, maxLen and isFixedLen columns.
	 * <pre>filesystem.loadFieldInfo:<\pre>
	 * <pre><source result set name param><\pre>
	 * <pre><field info result set name param><\pre>
	 */
	@IdcServiceAction /* filesystem File System - loadFieldInfo */
	public void loadFieldInfo() throws DataException, ServiceException
	{
		// The target set is published under parameter 1 even when the source set is missing or has
		// no rows, in which case it has no fields.
		DataResultSet drs = new DataResultSet();
		ResultSet rs = m_binder.getResultSet(m_currentAction.getParamAt(0));
		Vector vFields = new Vector();
		if (rs != null)
		{
			// Each of the four columns must exist or the lookup fails before any row is read.
			int nName = ResultSetUtils.getIndexMustExist(rs, "name");
			int nType = ResultSetUtils.getIndexMustExist(rs, "type");
			int nMaxLen = ResultSetUtils.getIndexMustExist(rs, "maxLen");
			int nIsFixedLen = ResultSetUtils.getIndexMustExist(rs, "isFixedLen");
			// Only the first row is read, so at most one field is produced; a non-numeric maxLen
			// makes Integer.valueOf throw.
			if (rs.first())
			{
				FieldInfo fi = new FieldInfo();
				fi.m_name = rs.getStringValue(nName);
				fi.m_type = HelperUtils.getType(rs.getStringValue(nType));
				fi.m_maxLen = Integer.valueOf(rs.getStringValue(nMaxLen));
				fi.m_isFixedLen = StringUtils.convertToBool(rs.getStringValue(nIsFixedLen), false);
				vFields.add(fi);
			}
		}
		drs.mergeFieldsWithFlags(vFields, 3);
		m_binder.addResultSet(m_currentAction.getParamAt(1), drs);
	}
	
	@IdcServiceAction	/* filesystem File System - validateDirs */
	public void validateDirs() throws DataException, ServiceException
	{
		String strPath = m_currentAction.getParamAt(0);
		File mountDir = new File(strPath);
		// A missing path or an empty directory passes; only an existing directory with entries
		// raises the "exists" error.
		boolean dirExists = mountDir.exists();
		if (dirExists) 
		{
			String[] list = mountDir.list();
			// list() returns null for a plain file or on an I/O error, so those cases count as
			// empty.
			boolean dirIsEmpty = (list == null || list.length == 0);
			if (!dirIsEmpty) {
				m_service.createServiceExceptionEx(null,
					LocaleUtils.encodeMessage("csFoldersLocalDirectoryExists", null, strPath),
					-17);
			}
		}
	}

	@IdcServiceAction	/* filesystem File System - fMakeDirs */
	public void fMakeDirs() throws DataException, ServiceException
	{
		String strPath = m_currentAction.getParamAt(0);
		// mkdirs() returns false when the path already exists, so this early return keeps an
		// existing directory from being reported as a create failure.
		if (new File(strPath).exists())
			return;

		if (!new File(strPath).mkdirs()) {
			m_service.createServiceExceptionEx(null,
				LocaleUtils.encodeMessage("csFoldersLocalDirectoryCreateFailed", null, strPath),
				-17);
		}
	}

	@IdcServiceAction	/* filesystem File System - createResultSet */
	public void createResultSet() throws DataException, ServiceException
	{
		String strSQL = m_currentAction.getParamAt(0);
		String strResultSet = m_currentAction.getParamAt(1);
		// The SQL result is copied into a DataResultSet so later actions, such as rsDeleteRow's
		// cast, can treat it as one.
		ResultSet rs = getWorkspace().createResultSetSQL(strSQL);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		m_binder.addResultSet(strResultSet, drs);
	}

	@IdcServiceAction	/* filesystem File System - publishAdd */
	public void publishAdd() throws DataException, ServiceException
	{
		// parameter stands for filename
		String strPath, strService;
		strPath = m_currentAction.getParamAt(0);
		strService = m_currentAction.getParamAt(1);

		File file = new File(strPath);
		File fParent = file.getParentFile();
		// Missing parent directories are created first so createNewFile and the output stream can
		// open the file.
		if (!fParent.exists())
			fParent.mkdirs();

		try
		{
			file.createNewFile();
			final FileOutputStream fos = new FileOutputStream(file);
			// dummy output stream to get rid of the request headers
			OutputStream os = new OutputStream()
			{
				int nCount = 0;
				int nLast = 0;
				boolean bWrite = false;

				@Override
				public void write(int b) throws IOException
				{
					if (bWrite)
					{
						fos.write(b);
					} else
					{
						if (b == '\r')
						{
							// A CR right after an LF keeps the count, so only LF-CR-LF sequences
							// carry it on; any other byte resets it.
							if (nLast != '\n')
							{
								nCount = 0;
							}
						} else if (b == '\n' && nLast == '\r')
						{
							++nCount;
						} else
						{
							nCount = 0;
						}
						nLast = b;
						if (nCount == 2)
						{
							bWrite = true;
						}
					}
				}

				@Override
				public void write(byte[] b) throws IOException
				{
					if (bWrite)
					{
						fos.write(b);
					} else
					{
						// Before the header ends, the inherited write routes to the three-argument
						// overload and then byte by byte through write(int), so if the header ends
						// partway through an array, the rest of that array is written to the file.
						super.write(b);
					}
				}

				@Override
				public void write(byte[] b, int nOffset, int nLength) throws IOException
				{
					if (bWrite)
					{
						fos.write(b, nOffset, nLength);
					} else
					{
						super.write(b, nOffset, nLength);
					}
				}

				@Override
				public void close() throws IOException
				{
					// Closing this wrapper is what closes the file stream, which is why the
					// finally block below closes os.
					fos.close();
				}
			};
			DataBinder db = new DataBinder();
			// The sub-service runs on a copy of the current request's binder, so its changes do
			// not leak back into this service.
			HelperUtils.setBinder(db, m_service.getBinder());
			db.m_isJava = false;
			try
			{
				// Its response is streamed into os, so the file receives the response body without
				// the headers.
				Service s = HelperUtils.executeService(strService, null, null, os, db, false, null);
				s.doResponse(false, null);
			} finally
			{
				os.close();
			}
		} catch (IOException ioe)
		{
			// The IOException is rethrown as a DataException with the original kept as its cause.
			throw (DataException) new DataException(ioe.getMessage()).initCause(ioe);
		}
	}

	@IdcServiceAction	/* filesystem File System - publishRemove */
	public void publishRemove() throws DataException, ServiceException
	{
		// parameter stands for filename
		String strPath;
		strPath = m_currentAction.getParamAt(0);
		File file = new File(strPath);
		if (file.exists())
		{
			// A plain file is deleted directly; a directory is deleted together with its contents.
			if (file.isFile())
				file.delete();
			else
				FileUtils.deleteDirectory(file, true);
		}
	}
	
	@IdcServiceAction	/* resultSets Result Sets - rsAppendResultSetFields */
	public void rsAppendResultSetFields()
	throws DataException
	{
		java.util.Set sNames = new HashSet();
		// Parameter 0 is a comma-separated list of result set names; names that are not in the
		// binder are skipped.
		String[] strRS = m_currentAction.getParamAt(0).split(",");
		Vector vFields = new Vector();
		for (int i = 0; i < strRS.length; i++)
		{
			ResultSet rs = m_binder.getResultSet(strRS[i]);
			if (rs == null)
				continue;

			for (int j = 0; j < rs.getNumFields(); j++)
			{
				FieldInfo fi = new FieldInfo();
				rs.getIndexFieldInfo(j, fi);
				// The first set that has a given field name supplies its FieldInfo; later
				// duplicates are dropped. The new set has the merged columns and no rows.
				if (!sNames.contains(fi.m_name))
				{
					vFields.add(fi);
					sNames.add(fi.m_name);
				}
			}
		}
		DataResultSet drs = new DataResultSet();
		drs.mergeFieldsWithFlags(vFields, 3);
		m_binder.addResultSet(m_currentAction.getParamAt(1), drs);
	}

	@IdcServiceAction	/* resultSets Result Sets - rsCreate */
	public void rsCreate()
	throws DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);
		// Parameters 1 onward become the column names, so a call with only the set name creates a
		// set with no columns.
		String[] strFields = new String[m_currentAction.getNumParams() - 1];
		for (int i = 1; i < m_currentAction.getNumParams(); ++i)
		{
			strFields[i-1] = m_currentAction.getParamAt(i);
		}
		DataResultSet drs = new DataResultSet(strFields);
		m_binder.addResultSet(strResultSet, drs);
	}

	@IdcServiceAction	/* resultSets Result Sets - rsDeleteRow */
	public void rsDeleteRow()
	throws DataException
	{
		String strSrc = m_currentAction.getParamAt(0);
		// With a row index the row is deleted by position and the set is stored under parameter 2,
		// or back under the source name; without one, the source set's current row is deleted in
		// place and it must already be a DataResultSet.
		if (m_currentAction.getNumParams() > 1)
		{
			String strDst = null;
			int nRow = Integer.valueOf(m_currentAction.getParamAt(1));
	
			if (m_currentAction.getNumParams() > 2)
			{
				strDst = m_currentAction.getParamAt(2);
			} else
			{
				strDst = strSrc;
			}
			DataResultSet drs = HelperUtils.getDataResultSet(m_binder, strSrc);
			drs.deleteRow(nRow);
			m_binder.addResultSet(strDst, drs);
		} else
		{
			((DataResultSet)m_binder.getResultSet(strSrc)).deleteCurrentRow();
		}
	}

	@IdcServiceAction	/* utilities Utilities - error */
	public void error()
	throws DataException,ServiceException
	{
		// Parameter 0 is the message and parameter 1 an error code string that HelperUtils
		// converts; with only a message the code is -1.
		if (m_currentAction.getNumParams() > 1)
			throw HelperUtils.createServiceException(m_service, m_currentAction.getParamAt(0), HelperUtils.getErrorCode(m_currentAction.getParamAt(1)));
		else
		if (m_currentAction.getNumParams() > 0)
			throw HelperUtils.createServiceException(m_service, m_currentAction.getParamAt(0), -1);
		else
			m_service.createServiceException(null, null);
	}

	@IdcServiceAction	/* utilities Utilities - createDirectory */
	public void createDirectory()
	throws DataException
	{
		new File(m_currentAction.getParamAt(0)).mkdirs();
	}

	@IdcServiceAction /* utilities Utilities - deleteDirectory */
	public void deleteDirectory()
	throws DataException,ServiceException
	{
		FileUtils.deleteDirectory(new File(m_currentAction.getParamAt(0)), true);
	}

	@IdcServiceAction /* utilities Utilities - notifyChanged */
	public void notifyChanged()
	throws DataException
	{
		SubjectManager.notifyChanged(m_currentAction.getParamAt(0));
	}

	/**
	 * Trace section shared by filter and fillInLocalFromResultSet.
	 */
	private static final String ModuleNamefolderslocal = "folderslocal";

	@IdcServiceAction	/* utilities Utilities - filter */
	public void filter()
	throws ServiceException, DataException
	{
		String strFilter = m_currentAction.getParamAt(0);
		// The "indexingitem" filter switches off the two traces that fillInLocalFromResultSet
		// switches on; it does so only while the folderslocal trace is active. The named plugin
		// filter then runs for every filter name.
		if (strFilter.equals("indexingitem"))
		{
			Report.trace(ModuleNamefolderslocal, "filter:indexingitem -  POSTINDEXERSTATE: value=" + m_binder.getResultSet("POSTINDEXERSTATE"), null);

			if (SystemUtils.isActiveTrace(ModuleNamefolderslocal))
			{
				SystemUtils.removeAsActiveTrace("services");
				SystemUtils.removeAsActiveTrace("systemdatabase");
			}
		}
			
		PluginFilters.filter(strFilter, m_workspace, m_binder, m_service);
	}

	/**
	 * Returns the service's workspace, which the schema and SQL actions use; filter passes the
	 * m_workspace field instead.
	 */
	public Workspace getWorkspace()
	{
		return m_service.getWorkspace();
	}

	@IdcServiceAction	/* metadata Metadata - fillInLocalFromResultSet */
	public void fillInLocalFromResultSet()
	throws DataException
	{
		String strResultSet = m_currentAction.getParamAt(0);

		ResultSet rs = m_binder.getResultSet(strResultSet); 

		Report.trace(ModuleNamefolderslocal, "fillInLocalFromResultSet() -  strResultSet: name= " 
			+ strResultSet + " value=" + rs, null);

		Report.trace(ModuleNamefolderslocal, "fillInLocalFromResultSet() -  PREINDEXERSTATE: value=" + m_binder.getResultSet("PREINDEXERSTATE"), null);

		// These extra traces stay on until filter runs "indexingitem".
		if (SystemUtils.isActiveTrace(ModuleNamefolderslocal))
		{
			SystemUtils.addAsActiveTrace("services");
			SystemUtils.addAsActiveTrace("systemdatabase");
		}
			
		if (rs != null)
		{
			SystemUtils.trace(ModuleNamefolderslocal,
				"fillInLocalFromResultSet() -  strResultSet: name= " 
				+ strResultSet + " dIsPrimary=" + rs.getStringValueByName("dIsPrimary")
				+ ",  dOriginalName=" + rs.getStringValueByName("dOriginalName")
				);

			// current row is not the primary one, so scan from the first row for a row with dIsPrimary != 0
			if (rs.getStringValueByName("dIsPrimary").equals("0"))
			{
				rs.first();
				// Stops at the first row whose dIsPrimary is not "0"; if there is none, the loop
				// ends when next() reports no more rows, and the helper gets the set wherever that
				// leaves it.
				while (rs.getStringValueByName("dIsPrimary").equals("0"))
					if (!rs.next())
						break;
						
				SystemUtils.trace(ModuleNamefolderslocal,
					"fillInLocalFromResultSet() -  dIsPrimary row should now be FIXED!   dIsPrimary=" + rs.getStringValueByName("dIsPrimary")
					+ ",  dOriginalName=" + rs.getStringValueByName("dOriginalName")
					);
			}
			HelperUtils.fillInLocalFromResultSet(m_binder, rs);
		}
	}

	@IdcServiceAction	/* metadata Metadata - fillInLocalIfNotDefinedFromActiveResultSets */
	public void fillInLocalIfNotDefinedFromActiveResultSets()
	throws DataException
	{
		// Parameter 0 is a semicolon-separated list of flags, for example
		// "disallowEmpty;retainEmpty" sets both; unknown flags are ignored.
		boolean bAllowEmpty = true; /* Allow empty string for CString to set */
		boolean bRetainEmpty = false; /* Retain empty string for CString */

		if (m_currentAction.getNumParams() > 0)
		{
			String[] strFlags = m_currentAction.getParamAt(0).split(";");
			for (int i=0;i<strFlags.length;++i)
			{
				if (strFlags[i].equals("disallowEmpty"))
				{
					bAllowEmpty = false;
				} else if (strFlags[i].equals("retainEmpty"))
				{
					bRetainEmpty = true;
				}
			}
		}

		String[] strAllows = null;
		// Parameters 1 and 2 are semicolon-separated allow and deny lists of names; an empty or
		// absent parameter leaves the list null.
		if (m_currentAction.getNumParams() > 1)
		{
			String strAllow = m_currentAction.getParamAt(1);
			if (strAllow.length() != 0)
				strAllows = strAllow.split(";");
		}
		String[] strDenys = null;
		if (m_currentAction.getNumParams() > 2)
		{
			String strDeny = m_currentAction.getParamAt(2);
			if (strDeny.length() != 0)
				strDenys = strDeny.split(";");
		}
		List l = m_binder.m_activeResultSets;
		// reverse order = check newest rsets first
		for (int i = l.size() - 1; i >= 0; --i)
		{
			// Each entry of the active list is an Object[] whose element 1 is the result set.
			ResultSet rs = (ResultSet) ((Object[]) l.get(i))[1];
			// Only locals that are still undefined get filled, so the set processed first wins and
			// the newest active set takes precedence over older ones.
			HelperUtils.fillInLocalIfNotDefinedFromResultSet(m_binder, rs, strAllows, strDenys, bAllowEmpty, bRetainEmpty);
		}
	}

	@IdcServiceAction	/* metadata Metadata - fillInLocalIfNotDefinedFromResultSet */
	public void fillInLocalIfNotDefinedFromResultSet()
	throws DataException
	{
		// Same flag, allow and deny parsing as the action above, each shifted one parameter later
		// because parameter 0 names the single result set.
		String strResultSet = m_currentAction.getParamAt(0);

		boolean bAllowEmpty = true; /* Allow empty string for CString to set */
		boolean bRetainEmpty = false; /* Retain empty string for CString */

		if (m_currentAction.getNumParams() > 1)
		{
			String[] strFlags = m_currentAction.getParamAt(1).split(";");
			for (int i=0;i<strFlags.length;++i)
			{
				if (strFlags[i].equals("disallowEmpty"))
				{
					bAllowEmpty = false;
				} else if (strFlags[i].equals("retainEmpty"))
				{
					bRetainEmpty = true;
				}
			}
		}

		String[] strAllows = null;
		if (m_currentAction.getNumParams() > 2)
		{
			String strAllow = m_currentAction.getParamAt(2);
			if (strAllow.length() != 0)
				strAllows = strAllow.split(";");
		}
		String[] strDenys = null;
		if (m_currentAction.getNumParams() > 3)
		{
			String strDeny = m_currentAction.getParamAt(3);
			if (strDeny.length() != 0)
				strDenys = strDeny.split(";");
		}
		ResultSet rs = m_binder.getResultSet(strResultSet);
		// A missing result set is a silent no-op.
		if (rs != null)
		{
			HelperUtils.fillInLocalIfNotDefinedFromResultSet(m_binder, rs, strAllows, strDenys, bAllowEmpty, bRetainEmpty);
		}
	}

	@IdcServiceAction	/* scripting Scripting - evaluate */
	public void evaluate()
	throws ServiceException, DataException
	{
		String strScript = m_currentAction.getParamAt(0);
		try
		{
			// Control flag bit 0x400 picks the direct evaluateScript call; otherwise the script
			// goes through HelperUtils.evaluate with the service name.
			if ((m_currentAction.m_controlFlag & 0x400) == 0)
				HelperUtils.evaluate(m_service.getPageMerger(), m_service.getServiceData().m_name, strScript);
			else
				m_service.getPageMerger().evaluateScript(strScript);
		} catch (Throwable e)
		{
			// Any Throwable, including runtime errors, is turned into a service exception carrying
			// its message.
			m_service.createServiceException(e, e.getMessage());
		} finally
		{
			// PageMerger element are not locked => release them
			if (!m_service.getPageMerger().m_isLocked)
				m_service.getPageMerger().releaseAllTemporary();
		}
	}

	@IdcServiceAction	/* serialization Serialization - saveState */
	public void saveState()
	throws ServiceException, DataException
	{
		String strCache = m_currentAction.getParamAt(0);
		DataBinder binder = new DataBinder();
		// A new binder receives a copy of the current one, so later changes to m_binder do not
		// alter the cached state.
		HelperUtils.setBinder(binder, m_binder);
		m_service.setCachedObject(strCache, binder);
	}

	@IdcServiceAction	/* serialization Serialization - loadState */
	public void loadState()
	throws ServiceException, DataException
	{
		// Reads the binder that saveState cached under the same name and copies it into the
		// current binder.
		String strCache = m_currentAction.getParamAt(0);
		DataBinder binder = (DataBinder)m_service.getCachedObject(strCache);
		HelperUtils.setBinder(m_binder, binder);
	}

	@IdcServiceAction	/* schema Schema - unpackageBinder */
	public void unpackageBinder()
	throws ServiceException, DataException
	{
		String strArchiveCacheName = m_currentAction.getParamAt(0);
		String strArchive;
		Vector tempFiles = m_binder.getTempFiles();
		// The archive is the first temp file of the request, usually an uploaded file, and only
		// when that entry is a String path.
		strArchive = (tempFiles != null && tempFiles.size() > 0 && tempFiles.elementAt(0) instanceof String) ? ((String)tempFiles.elementAt(0)) : null;
		if (strArchive == null)
		{
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csUnableToUnpackFolderArchiveFile", null));
		}

		FileInputStream fis = null;
		BufferedReader reader = null;
		try 
		{
			fis = new FileInputStream(strArchive);
			// The archive is read as UTF-8 and parsed into a fresh binder, which is cached under
			// parameter 0 for later actions.
			reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			DataBinder db = new DataBinder();
			db.receive(reader);
			m_service.setCachedObject(strArchiveCacheName, db);
		} catch (IOException e)
		{
			m_service.createServiceException(e, LocaleUtils.encodeMessage("csErrorUnpackingFolderArchiveFile", null));
		} finally
		{
			// Closes the reader and the stream on both the success and the error path.
			FileUtils.closeObjects(reader, fis);
		}
	}

	@IdcServiceAction /* rscontainers Containers of Resultsets - clearResultSets */
	public void clearResultSets()
	{
		Enumeration e = m_binder.getResultSetList();
		// Names are collected first so removing sets does not change the enumeration being walked.
		java.util.Set sRemove = new HashSet();
		while (e.hasMoreElements())
		{
			sRemove.add(e.nextElement());
		}
		Iterator it = sRemove.iterator();
		while (it.hasNext())
		{
			m_binder.removeResultSet((String)it.next());
		}
	}

	@IdcServiceAction /* rscontainers Containers of Resultsets - normalizeResultSets */
	public void normalizeResultSets()
	{
		Enumeration e = m_binder.getResultSetList();
		while (e.hasMoreElements())
		{
			String strName = (String)e.nextElement();
			ResultSet rs = m_binder.getResultSet(strName);
			if (rs != null)
			{
				// Sets that are already DataResultSets are left as they are; any other set is
				// replaced by a DataResultSet copy under the same name.
				if (!(rs instanceof DataResultSet))
				{
					DataResultSet drs = new DataResultSet();
					drs.copy(rs);
					m_binder.addResultSet(strName, drs);
				}
			}
		}
	}

	@IdcServiceAction  /* schema Schema - loadFieldInfoFromTable */
	public void loadFieldInfoFromTable() throws DataException, ServiceException
	{
		// Parameter 0 names the table and parameter 1 the result set that receives a copy of its
		// field info.
		ResultSet rs = HelperUtils.getFieldInfo(m_service.getWorkspace(), m_currentAction.getParamAt(0));
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		m_binder.addResultSet(m_currentAction.getParamAt(1), drs);
	}	// end loadFieldInfoFromTable

	@IdcServiceAction  /* schema Schema - loadFieldInfoFromMetadata */
	public void loadFieldInfoFromMetadata() 
	throws DataException, ServiceException
	{
		ArrayList fieldsToRemove = new ArrayList();

			
		ResultSet drsSearchability = m_binder.getResultSet("CustomDocMetadata");
        	if ((null != drsSearchability)
			&& (true == drsSearchability.first()))
        	{
            		do
            		{
                		// Any metadata field whose dIsSearchable is not exactly "1" is marked for
                		// removal, so an empty value also counts as not searchable.
                		if (!drsSearchability.getStringValueByName("dIsSearchable").equals("1"))
	                    		fieldsToRemove.add(drsSearchability.getStringValueByName("dName"));
	            	} while (drsSearchability.next() == true);
        	}
        
		DataResultSet drsDstFields = new DataResultSet();
		// The DocMeta table's field info is copied so the removal below does not touch the set the
		// helper returned.
		drsDstFields.copy(HelperUtils.getFieldInfo(getWorkspace(), "DocMeta"));

		// drop the fields that are not searchable
        	drsDstFields.removeFields((String[]) fieldsToRemove.toArray(new String[0]));
		
        	// Always published as CustomDocFieldInfo, whatever the parameters.
        	m_binder.addResultSet("CustomDocFieldInfo", drsDstFields);
	} 	// end loadFieldInfoFromMetadata

	@IdcServiceAction	/* schema Schema - syncTableWithFieldInfo */
	public void syncTableWithFieldInfo()
	throws DataException
	{
		String strTableDstName = m_currentAction.getParamAt(0);
		// Parameter 1 names the result set that describes the wanted fields; the table's current
		// fields are copied and passed in for comparison.
		ResultSet rsSrcFields = m_binder.getResultSet(m_currentAction.getParamAt(1));
		DataResultSet drsDstFields = new DataResultSet(); 
		drsDstFields.copy(HelperUtils.getFieldInfo(getWorkspace(), strTableDstName));

		HelperUtils.syncTableFields(getWorkspace(), rsSrcFields, strTableDstName, drsDstFields, true, true, true);
	}

	@IdcServiceAction	/* schema Schema - buildUpdateQuery */
	public void buildUpdateQuery()
	throws DataException
	{
		String strTableSrcName = m_currentAction.getParamAt(0);
		String strUpdateName = m_currentAction.getParamAt(1);
		java.util.Set sUpdateExcludes = new HashSet();
		if (m_currentAction.getNumParams() > 2)
		{
			// Parameter 2 is an optional comma-separated list of field names to leave out of the
			// update query.
			String[] strUpdateExcludes = m_currentAction.getParamAt(2).split(",");
			for (int i = 0; i < strUpdateExcludes.length; ++i)
			{
				sUpdateExcludes.add(strUpdateExcludes[i]);
			}
		}
		HelperUtils.buildUpdateQuery(getWorkspace(), strTableSrcName, strUpdateName, sUpdateExcludes);
	}

	@IdcServiceAction	/* schema Schema - buildInsertQuery */
	public void buildInsertQuery()
	throws DataException
	{
		String strTableSrcName = m_currentAction.getParamAt(0);
		String strInsertName = m_currentAction.getParamAt(1);
		HelperUtils.buildInsertQuery(getWorkspace(), strTableSrcName, strInsertName);
	}

	@IdcServiceAction	/* schema Schema - schemaCreateNonLoopingPaths */
	public void schemaCreateNonLoopingPaths()
	throws DataException,ServiceException
	{
		String strHierarchy = m_currentAction.getParamAt(0);
		String strPrePath = m_currentAction.getParamAt(1);
		String strResultSet = m_currentAction.getParamAt(2);
		String strColumnPath = m_currentAction.getParamAt(3);
		String strColumnValue = m_currentAction.getParamAt(4);

		// The pre-path becomes a one-column set with one row per path element.
		DataResultSet drsPrePath = new DataResultSet(new String[] { "element" });
		if (strPrePath.length() > 0)
		{
			String[] strPre = strPrePath.split("/");
			// Starts at index 1 because a path with a leading slash splits into an empty first
			// element, for example "/a/b" gives "", "a", "b" and yields the rows a and b.
			for (int i = 1/*second!!!*/; i < strPre.length; ++i)
			{
				Vector vRow = new Vector();
				vRow.add(strPre[i]);
				drsPrePath.addRow(vRow);
			}
		}
		// The helper returns an iterator of result sets; the wrapper below turns each one into a
		// two-column row only when the published set is read.
		final Iterator it = HelperSchemaUtils.getSchemaNonLoopingPaths(strHierarchy, drsPrePath);
		FieldInfo fiPath = new FieldInfo();
		fiPath.m_name = strColumnPath; fiPath.m_type = 6; fiPath.m_index = 0;
		FieldInfo fiValue = new FieldInfo();
		fiValue.m_name = strColumnValue; fiValue.m_type = 6; fiValue.m_index = 1;
		// Each row maps the path column to the joined labels and the value column to the internal
		// value of the last element.
		m_binder.addResultSet(strResultSet, new IteratorResultSet(new Iterator()
		{
			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}
			@Override
			public Object next()
			{
				try
				{
					Map m = new HashMap();
					DataResultSet rs = (DataResultSet)it.next();
					if (rs != null && rs.first())
					{
						StringBuffer sb = new StringBuffer();
						int schLabelColumnIndex = ResultSetUtils.getIndexMustExist(rs, "schLabelColumn");
						do
						{
							// Labels are joined with a leading slash each, so rows Top and Sub
							// give "/Top/Sub".
							sb.append("/" + rs.getStringValue(schLabelColumnIndex));
						} while (rs.next());
						m.put(strColumnPath, sb.toString());
						rs.last();
						m.put(strColumnValue, ResultSetUtils.getValue(rs, "schInternalColumn"));
					}
					else
					{
						// A null or empty path set gives an empty path whose value is the
						// hierarchy's root.
						m.put(strColumnPath, "");
						m.put(strColumnValue, HelperSchemaUtils.getRoot(strHierarchy));
					}
					return m;
				} catch (Exception e)
				{
					// Iterator.next cannot throw checked exceptions, so any failure is wrapped in
					// a RuntimeException with the original as its cause.
					throw (RuntimeException)new RuntimeException().initCause(e);
				}
			}
			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		}, new FieldInfo[] { fiPath, fiValue }));
	}

	@IdcServiceAction /* paneNavigation Pane Navigation - pushBinder */
	public void pushBinder()
	throws ServiceException
	{
		// A HelperService is called directly; any other service is called by reflection on a
		// public pushBinder(Service) method, and a missing method or a failed call becomes a
		// service exception with an empty message.
		if (m_service instanceof HelperService)
			((HelperService)m_service).pushBinder(m_service);
		else
		try { m_service.getClass().getMethod("pushBinder", Service.class).invoke(m_service, m_service); } catch (Exception e) { m_service.createServiceException(e, ""); }
	}

	@IdcServiceAction /* paneNavigation Pane Navigation - popBinder */
	public void popBinder()
	throws DataException,ServiceException
	{
		if (m_service instanceof HelperService)
		{
			boolean bMerge = false;
			if (m_currentAction.getNumParams() > 0)
			{
				// Parameter 0 equal to "merge" turns on merging; any other value, or no parameter,
				// leaves it off.
				bMerge = m_currentAction.getParamAt(0).equals("merge");
			}

			java.util.Set sDenys = new HashSet();
			java.util.Set sDenyLocals = new HashSet();
			java.util.Set sDenyResultSets = new HashSet();
			if (m_currentAction.getNumParams() > 1)
			{
				// Parameter 1 is a semicolon-separated list of deny categories, and for category
				// i, parameter 2 + i holds its names. For example "localdata;resultSets", "a;b",
				// "rs1" denies locals a and b and result set rs1.
				String[] strDenys = m_currentAction.getParamAt(1).split(";");
				for (int i = 0; i < strDenys.length; ++i)
					sDenys.add(strDenys[i]);
				for (int i = 0; i < strDenys.length; ++i)
				{
					// Categories other than "localdata" and "resultSets" are still added to
					// sDenys, but their name parameter is not read.
					if (m_currentAction.getNumParams() > 2 + i)
					if (strDenys[i].equals("localdata"))
					{
						String[] strDenyLocals = m_currentAction.getParamAt(2 + i).split(";");
						for (int j = 0; j < strDenyLocals.length; ++j)
							sDenyLocals.add(strDenyLocals[j]);
					} else
					if (strDenys[i].equals("resultSets"))
					{
						String[] strDenyResultSets = m_currentAction.getParamAt(2 + i).split(";");
						for (int j = 0; j < strDenyResultSets.length; ++j)
							sDenyResultSets.add(strDenyResultSets[j]);
					}
				}
			}
		
			((HelperService)m_service).popBinder(m_service, bMerge, sDenys, sDenyLocals, sDenyResultSets);
		} else
		try { m_service.getClass().getMethod("popBinder", Service.class).invoke(m_service, m_service); } catch (Exception e) { m_service.createServiceException(e, ""); }
	}
	/**
	 * Returns a fixed string of comma-separated key=value pairs.
	 */
	public static Object idcVersionInfo(Object arg) { return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 103947 $"; }
	
}
