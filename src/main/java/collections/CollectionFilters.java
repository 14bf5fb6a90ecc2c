package collections;

import daldatra.HelperUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Action;
import zendatra.server.DocService;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection component specific filter handling.
 */
public class CollectionFilters implements FilterImplementor
{
	// captures the first run of digits, skipping any leading non-digits
	private static final Pattern numberPattern = Pattern.compile( "[\\D]*([\\d]*)" );
	private static final String PUNCTUATION_REGEX = "[^\\p{Alnum}\\s]";
	
	public CollectionFilters()
	{
	}

	/**
	 * Does the filter processing based on the filter parameter.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		if (cxt != null)
		{
			Service service = null;
			if (cxt instanceof Service)
			{
				service = (Service)cxt;
			}
			// The cached "filterParameter" picks the one branch that runs. Every path returns 0
			// except an aborted validateCheckinData, which returns -1.
			Object paramObj = cxt.getCachedObject("filterParameter");
			if (paramObj != null)
			{
				// this filter appends a field called 'folderPath' to the SearchResults 
				// table, based on the value of the collection ID field. If the ID
				// is zero, the folderPath is left empty.
				if (paramObj.equals("preDoSearchResponse"))
				{
					String addFolderPathEnabled = binder.getActiveAllowMissing("FolderPathInSearchResults");
					if(addFolderPathEnabled == null)
						return 0;
					if(addFolderPathEnabled.equalsIgnoreCase("false"))
						return 0;
					
					// A null result means the binder has no SearchResults table, so there is
					// nothing to annotate.
					DataResultSet rsSearchResults = (DataResultSet)ResultSetUtils.getMutableResultSet(binder, "SearchResults", true, false);
					if(rsSearchResults == null)
						return 0;

					boolean useFolderSecurity = SharedObjects.getEnvValueAsBoolean("FolderPathInSearchResultsSecurity", false);
					FieldInfo folderPathField = new FieldInfo();
					// The folderPath column is added only when it is missing, so running this
					// filter again does not add a second column. The index used for writing comes
					// from this lookup or from the merge.
					if(!rsSearchResults.getFieldInfo("folderPath",folderPathField))
					{
						folderPathField.m_name = "folderPath";
						List vFields =  new ArrayList();
						vFields.add(folderPathField);
						rsSearchResults.mergeFieldsWithFlags(vFields,2);
					}
					FieldInfo colFI = new FieldInfo();
					// When dCollectionID is absent, the folder ID is read from the hierarchy
					// metadata field instead.
					if(!rsSearchResults.getFieldInfo("dCollectionID", colFI)) {
						rsSearchResults.getFieldInfo(CollectionUserHandler.getHierarchyMeta(), colFI);
					}

					CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
					if ( rsSearchResults.first() )
					{
						do
						{
							String collectionID = rsSearchResults.getStringValue(colFI.m_index);
							try
							{
								// A non-numeric ID throws NumberFormatException and the row is
								// skipped. An ID of 0 or below leaves folderPath untouched. For
								// example, "12" is looked up, while "0" and "abc" are not.
								long dCollectionID = Long.parseLong(collectionID);
								if (dCollectionID > 0)
								{
									String pathInfo = "";
									try
									{
										CollectionStructure col = cuh.getRootCollection().getByID(cuh,dCollectionID);
										// With FolderPathInSearchResultsSecurity on, a folder the
										// user cannot read gets an empty path instead of its name.
										if(col != null && (!useFolderSecurity || col.canRead(cuh)))
											pathInfo = col.getSlashSeparatedPath(cuh);
									}
									catch (DataException de)
									{
										Report.warning("system", de, de.getIdcMessage());
									}
									catch(ServiceException se) {
										String msg = se.getMessage();
										// For error code -16 the text in StatusMessage is logged.
										// The three status locals are then removed so they do not
										// remain in the response binder.
										if(se.m_errorCode == -16){
											msg = binder.getLocal("StatusMessage");
											binder.removeLocal("StatusReason");
											binder.removeLocal("StatusCode");
											binder.removeLocal("StatusMessage");
										}
										Report.warning("system",msg ,se);
									}
									catch (Exception e)
									{
										Report.warning("system", e.getLocalizedMessage(), e);
									}
									// This runs even when the lookup failed or access was denied,
									// and in that case it writes an empty path.
									rsSearchResults.setCurrentValue( folderPathField.m_index , pathInfo );
								}
							}
							catch( java.lang.NumberFormatException nfe )
							{
								// we just ignore this conversion failure.
							}
						} while (rsSearchResults.next());
					}
				}
				else if (paramObj.equals("preProcessCheckinArchive"))
				{
					CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
					cuh.preProcessCheckinArchive();
				}
				else if (cxt instanceof Service
						&& paramObj.equals("prepareQueryText"))
				{
					// A null workspace falls back to the service's own workspace.
					if (ws == null) {
						ws = ((Service)cxt).getWorkspace();
					}
					String strQueryText = CollectionHelper.getQueryTextWithSubfolderCondition("folderChildren", (Service)cxt, ws, binder);
					if (strQueryText != null) {
						binder.putLocal("QueryText", strQueryText);
					}
					// The value is read back so later steps see either the rewritten subfolder
					// query or the original QueryText.
					strQueryText = binder.getLocal("QueryText");
					
					String idcService = binder.getLocal("IdcService");
					CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);					
					if ( cuh != null && strQueryText != null && idcService != null && idcService.equals( "GET_DOC_PAGE" ) )
					{						
						// split the query by xCollectionId and ignore the first element in collectionIdArray
						String [] collectionIdArray = strQueryText.split( "xCollectionID[\\s]*=", 0 );
						for ( int i = 1; i < collectionIdArray.length; i++ ) {
							// Punctuation such as quotes is stripped first. group() is the whole
							// match, so only whitespace may come before the digits. A leading
							// letter or no digits at all makes the parse fail, and that segment is
							// skipped.
							Matcher matcher = numberPattern.matcher( collectionIdArray[i].replaceAll( PUNCTUATION_REGEX, "" ) );
							if ( matcher.find() )
							{
								String idStr = matcher.group().trim();
								try {
									long id = Long.parseLong(idStr);
									CollectionStructure col = cuh.getRootCollection().getByID(cuh,id);
									if ( col != null )
									{
										String path = col.getSlashSeparatedPath(cuh);										
										binder.putLocal( "xCollectionID_" + idStr, path );
										String xCollectionPaths = binder.getLocal( "xCollectionPaths" );
										if ( xCollectionPaths == null )
											xCollectionPaths = "";	
										// One JavaScript assignment is added per resolved ID, for
										// example xCollectionPath['12']='/A/B';. The string grows
										// across segments.
										xCollectionPaths += "xCollectionPath['" + idStr + "']='" + StringUtils.encodeJavascriptString( path ) + "';";
										binder.putLocal( "xCollectionPaths", xCollectionPaths );
									}
								}
								catch (java.lang.NumberFormatException nfe) {
									// we just ignore this conversion failure.
								}
							}
						}
					}
				}
				else if (paramObj.equals("addFiles"))
				{
					// see if this this is a click on 'add files' for a file that already exists in
					// the system. If the file already exists then update the existing files collection ID instead
					// of changing the xCollectionID field on the checkin form.
					if(binder != null)
					{
						String strCollectionID = binder.getLocal("xCollectionID");
						String strDocName = binder.getLocal("dDocName");
						// The collection ID must parse as a number before it is joined into the
						// SQL text, and dDocName goes through createQuotableString.
						if(strCollectionID != null && strCollectionID.length() != 0 &&
								strDocName != null && strDocName.length() != 0 &&
								isNumericId(strCollectionID))
						{
							// check if this file existed in the dDocName before
							String strSelect = "SELECT DocMeta.dID FROM Revisions," +
									"DocMeta WHERE dDocName='" +
									StringUtils.createQuotableString(strDocName) +
									"' AND NOT(DocMeta." +
									CollectionAdminHandler.getHierarchyMeta() + "=" +
									strCollectionID + ") AND Revisions.dID=DocMeta.dID";
							ResultSet rs = service.getWorkspace().createResultSetSQL(strSelect);
							DataResultSet drs = new DataResultSet();
							// Rows are copied into a DataResultSet before the loop, so the updates
							// run on the same workspace while iterating the copy.
							drs.copy(rs);
							if( drs.first() ) //if there is an existing file
							{
								do
								{
									// update the collection ID to current active collection ID
									String strUpdate = "UPDATE DocMeta SET " + 
											CollectionAdminHandler.getHierarchyMeta() + "=" +
											strCollectionID + " WHERE dID=" +
											ResultSetUtils.getValue(drs, "dID"); 
									// One UPDATE runs for each existing revision whose folder
									// differs from the requested one. Each moves that revision to
									// the active folder.
									service.getWorkspace().executeSQL(strUpdate);
								}while(drs.next());
							}
						}
					}
				}
				else if (paramObj.equals("paths"))
				{
					Service s = (Service) cxt;
					DataResultSet drsPaths =
							(DataResultSet)s.getBinder().getResultSet("PATHS");
					String strName =
							s.getBinder().getActiveValueSearchAll("mdName");
					if (strName.equals("xCollectionID"))
					{
						String strValue =
								s.getBinder().getActiveValueSearchAll("xCollectionID");
						String strPoint = s.getBinder()
								.getActiveValueSearchAll("mdValue");
						// An empty value or "0" means the root folder, and no PATHS row is added.
						if (strValue != null && strValue.length() > 0
								&& !strValue.equals("0") && strPoint != null
								&& strPoint.length() > 0)
						{
							CollectionUserHandler cuh = 
								CollectionHelper.getCollectionHandler(service);
 							CollectionStructure col = cuh.getRootCollection();
  							try
 							{
									CollectionStructure col1 = col.getByID(cuh,Long.valueOf(strValue));
									ResultSet rs = col1.getPathAsResultSet(cuh);
								if (rs != null && rs.first())
								{
									StringBuffer sbPath = new StringBuffer();
									boolean bAppend = false;
									int ndCollectionID =
											ResultSetUtils.getIndexMustExist(rs,
											"dCollectionID");
									int ndCollectionName =
											ResultSetUtils.getIndexMustExist(rs,
											"dCollectionName");
									// Names are appended only after the entry whose ID equals
									// mdValue, and that entry itself is excluded. For example, a
									// path of 1(A), 5(B), 9(C) with mdValue "1" gives "/B/C". If
									// mdValue is not on the path, no row is added.
									do
									{
										if( !bAppend )
										{
											String strCollectionID =
													rs.getStringValue(ndCollectionID);
											if( strCollectionID.equals(strPoint) )
												bAppend = true;
										}
										else	//	This convert the id list to Slash-separated name path.
											sbPath.append("/" +
													rs.getStringValue( ndCollectionName ));
									} while (rs.next());
									
									if(bAppend)
									{
										String strdOriginalName = null;
										try
										{
											strdOriginalName = s.getBinder().getActiveValueSearchAll("dOriginalName");
										} catch (DataException de)
										{
											//binder does not have OriginalName meta-data field
											//so do nothing - keep strdOriginalName as null
										}
										// With an original name the row is a file path with a
										// content-stream format. Without one it is the folder path
										// with an empty format.
										if(strdOriginalName != null)
										{
											sbPath.append("/" + strdOriginalName);
											Vector vRow = new Vector();
											vRow.add(sbPath.toString());
											vRow.add("FOLDERSLOCAL.GET_PRIMARY_CONTENT_STREAM_SUB");  //dFormat
											drsPaths.addRow(vRow);
										}
									else
										{
											Vector vRow = new Vector();
											vRow.add(sbPath.toString());
											vRow.add("");  //dFormat
											drsPaths.addRow(vRow);
										}
									}
									
								}
 							}
 							catch (ServiceException se) 
 							{
 								// Invalid folder IDs are not reported under
 								// FOLDERSLOCAL.PUBLISH_SUB.
 								if (!(s.getServiceData().m_name.equals("FOLDERSLOCAL.PUBLISH_SUB"))) {
 									Report.error(null, strValue + " id is not a valid folder.", se);
 								}
 							} 
						}	//	Otherwise, it's under the root folder.
					}
				}
				else if( paramObj.equals("loadMetaDefaults") &&
					binder != null && binder.getLocal("IdcService")!= null && binder.getLocal("IdcService").equals("ASSIGN_DOCINFO_FORM") )
				{
					String collectionPath = binder.getLocal("folderPath");
					boolean skipDocName = false;
					//skipDocName=1 suppresses generating a new docName
					if(binder.getLocal("skipDocName") != null)
						skipDocName = binder.getLocal("skipDocName").equals("1");
					if( collectionPath == null )
						collectionPath = binder.getLocal("dCollectionPath");
					if ( collectionPath == null )
						return 0;

					CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);

					Vector pathVector = CollectionHelper.getSlashSeparatedList( collectionPath );
					String topLevelNode = ( String ) pathVector.elementAt( 0 );
					if ( topLevelNode == null || topLevelNode.length() < 1 )
					{
						return 0;
					}
					// top level url name (first object in path vector)
					// is obtained
					binder.putLocal("hasCollectionPath", "1");
					binder.putLocal("dCollectionPath", topLevelNode);
					CollectionStructure baseCol = cuh.getSpecifiedCollection("");
					binder.removeLocal("hasCollectionPath");
					binder.removeLocal("dCollectionPath");
					if(baseCol == null)
					{
						service.createServiceException( null, LocaleUtils.encodeMessage( "csCollectionDoesNotExist1", null, topLevelNode ) );
					}
					CollectionStructure collection = baseCol;
					CollectionStructure parentCol = baseCol;
					/**
					Traverse through the path vector.
					*/
					for ( int i = 1; i < pathVector.size(); i++ )
					{
						parentCol = collection;
						collection = collection.getChildIgnoreCase( cuh, ( String ) pathVector.elementAt( i ) );
						if ( collection == null )
						{
							break;
						}
					}
					//Name was not found so use closest ancestor folder as default values. 
					//This will allow the user to gather default metadata when bulk adding
					//files themselves, or when giving batch assignment to a folder
					boolean asYetUndefinedFolder = false;
					// A path that is not yet defined takes its defaults from the nearest existing
					// ancestor.
					if( collection == null )
					{
						collection = parentCol;
						asYetUndefinedFolder = true;
					}
					//put nearest valid ancestor url for merging in checkin forms
					binder.putLocal("nearestAncestorFolder", Long.toString(collection.getID()));

					//if folder is new then remove collectionID
					if(asYetUndefinedFolder)
						binder.removeLocal("xCollectionID");

					//Generate a docName unless skipDocName was requested
					if(!skipDocName)
					{
						//If the config var IsAutoNumber is not set
						//then set the local var IsAutoNumber to be true - since we will now
						//generate our own docNames
						if(!SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false)) {
							binder.putLocal("IsAutoNumber", "true");
							makeDocName((DocService)service, binder);
						}
					}
					//Now that we have loaded the correct defaults and the
					//settings for the name the user needs to now edit the
					//form and make sure nothing is missing
					binder.putLocal("postCheckinIsValidateDocInfo", "1");
					return(0);
				}
				else if( paramObj.equals("loadMetaDefaults") &&
						binder != null && binder.getLocal("IdcService")!= null && binder.getLocal("IdcService").equals("CHECKIN_NEW_FORM") )
					{
					// this is for CHECKIN_NEW_FORM
					addFolderDefaultVaulesToCheckinForm( service, binder );
				}
				else if (paramObj.equals("onEndServiceRequestActions") &&
						binder != null && binder.getLocal("IdcService")!= null &&
						(binder.getLocal("IdcService").equals("DOC_INFO") || binder.getLocal("IdcService").equals("DOC_INFO_BY_NAME")) &&
						CollectionAdminHandler.hasWebUrlMappedFolders() )
				{
					String folderID = binder.getResultSetValue(binder.getResultSet("DOC_INFO"), "xCollectionID");
					if (folderID != null && !folderID.equals("0") ) {
						String mappedFolderUrl = CollectionHelper.getMappedFolderPathFromFolderID(service, folderID);
						if (mappedFolderUrl != null) {
							binder.putLocal("MappedFolderDocUrl", mappedFolderUrl +
									binder.getResultSetValue(binder.getResultSet("DOC_INFO"), "dOriginalName"));
						}
					}
				}
				// this filter will compute the web accessible URL to the document
				// by checking if the folder in which it is present has been mapped
				// to a web URL/folder.
				else if (paramObj.equals("onEndServiceRequestActions") &&
						binder != null && binder.getLocal("IdcService")!= null && 
						(binder.getLocal("IdcService").equals("GET_SEARCH_RESULTS") || binder.getLocal("IdcService").equals("COLLECTION_DISPLAY")) &&
						CollectionAdminHandler.hasWebUrlMappedFolders() )
				{
					// GET_SEARCH_RESULTS reads SearchResults, and COLLECTION_DISPLAY reads
					// CONTENTS.
					DataResultSet drset = (binder.getLocal("IdcService").equals("GET_SEARCH_RESULTS")) ?
							(DataResultSet) binder.getResultSet("SearchResults") : (DataResultSet) binder.getResultSet("CONTENTS");
					if (drset == null) {
						String errMsg = "csCollectionSearchResultsMissing";
						if (binder.getLocal("IdcService").equals("COLLECTION_DISPLAY") ) {
							errMsg = "csCollectionCONTENTSMissing";
							String collectionType = binder.getLocal("collectionType");
							String dParentCollectionID = binder.getLocal("dParentCollectionID");
							// A QUERY collection with parent -1 has no CONTENTS table, and this
							// returns quietly.
							if (collectionType != null && dParentCollectionID != null &&
									collectionType.equals("QUERY") && dParentCollectionID.equals("-1"))
								return(0);
						}	
						binder.putLocal("StatusReason", errMsg);										
						((Service)cxt).createServiceExceptionEx(null, "!" + errMsg, -1);
					}
					FieldInfo folderField = new FieldInfo();
					if(drset.getFieldInfo("xCollectionID",folderField)) 
					{
						FieldInfo fiMappedFolder = new FieldInfo();
						fiMappedFolder.m_name = "mappedFolderURL";
						Vector fieldInfo =  new Vector();
						fieldInfo.add(fiMappedFolder);
						drset.mergeFieldsWithFlags(fieldInfo,3);
						FieldInfo originalNameField = new FieldInfo();
						drset.getFieldInfo("dOriginalName",originalNameField);
						CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
						// next() is called after every row, including rows whose lookup threw, so
						// the loop always moves forward.
						drset.first();
						while (drset.isRowPresent())
						{
							String folderID = drset.getStringValue(folderField.m_index);
							String fileName = drset.getStringValue(originalNameField.m_index);
							if (folderID != null && folderID.length() >0 && !folderID.equals("0")) 
							{
								try {
									CollectionStructure col = cuh.getRootCollection().getByID(cuh, Long.parseLong(folderID));
									String mappedFolderUrl = CollectionHelper.getMappedFolderPath(col.getSlashSeparatedPath(cuh));
									if (mappedFolderUrl != null) {
										// The URL is the mapped folder prefix joined directly to
										// the original file name.
										drset.setCurrentValue(fiMappedFolder.m_index, mappedFolderUrl + fileName);
									}
								}
								catch (ServiceException se) 
								{
									Report.trace("folders", se,  null);
								}
							}
							drset.next();
						}
					}
				}
				// apply the folder's forced security to the dSecurityGroup and dDocAccount fields
				else if (paramObj.equals("postValidateCheckinData") && binder != null)
				{
					overrideSecurityFieldsByForceFolderSecurity(service, binder);
				}
				
				else if (paramObj.equals("validateCheckinData"))
				{
					//If document is for the trash collection then set dOutDate.
					//This is done so the document doesn't show up.
					if(service != null)
					{
						CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
						if(cuh.getTrash().getEnable() &&
								SharedObjects.getEnvValueAsBoolean("ExpireContentMovedIntoTrash", false) &&
								Long.toString(cuh.getTrash().getID()).equals(binder.getLocal(cuh.getCollectionHierarchyMeta()))) 
						{
						    binder.putLocal("dOutDate", binder.getLocal(cuh.getTrashDeleteDateMeta()));
						}
					}
					// if the operation was aborted, apply the folder's forced security
					// before returning -1
					String op = (String) cxt.getCachedObject("FoldersValidateCheckinDataOp");
					// An aborted check-in still gets the folder's forced security before -1 is
					// returned.
					if (op != null && op.equals("ABORT")) 
					{
						overrideSecurityFieldsByForceFolderSecurity(service, binder);
						return(-1);
					}
				}
				else if( paramObj.equals("executeSubServiceCode") && service != null &&
						service.getServiceData().m_name.equals("DELETE_BYREV_REVISION"))
				{
					//Service would have already failed so we don't have to worry about
					//getting in trouble if the user does not have permission on the folder
					
					ResultSet previous = ws.createResultSet("QpreRevisionName", binder);
					if( previous == null || previous.isEmpty() || !previous.first())
						return(0);
					
					DataBinder binderCanPlaceInCollection = new DataBinder();
					HelperUtils.fillInLocalFromResultSet(binderCanPlaceInCollection, previous);
					String xCollectionID_value = binderCanPlaceInCollection.getLocal("xCollectionID");
					
					// Nothing runs when the previous revision has no folder, has folder 0 or -1,
					// or has no original name.
					if(xCollectionID_value == null)
						return(0);
					if(xCollectionID_value.equals("0") || xCollectionID_value.equals("-1"))
						return(0);
					if(binderCanPlaceInCollection.getLocal("dOriginalName") == null)
						return(0);
					
					binderCanPlaceInCollection.putLocal("hasCollectionID", "1");  //avoid calling for dCollectionID
					
					//Now set up to run canPlaceInCollection service with a new binder
					//and not affect binder on this current service.
					DataBinder saveBinder = service.getBinder();
					service.setBinder(binderCanPlaceInCollection);
					if (service.getHandler("collections.CollectionUserHandler") == null) {
						service.addHandler("collections.CollectionUserHandler", 10);
						service.getHandler("collections.CollectionUserHandler").init(service);
					}
					Action canPlaceInCollection = new Action();
					canPlaceInCollection.init(3, "canPlaceInCollection", "", "", null);
					service.setCurrentAction(canPlaceInCollection);
					
					service.doAction();
					
					service.setBinder(saveBinder);
				}
				else if( paramObj.equals("loadAdditionalDocInfo") )
				{
					loadAdditionalDocInfo( binder, service );
				}
			}
		}
		return(0);
	}

	/**
	 * Checks that the value is a plain number before it is placed in SQL text.
	 */
	private static boolean isNumericId(String value)
	{
		try
		{
			Long.parseLong(value);
			return true;
		}
		catch (java.lang.NumberFormatException nfe)
		{
			return false;
		}
	}

	/**
	 * Load the folder path of the xCollectionID into the 'path' 
	 * local data for this document.
	 * @param binder
	 * @param service
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void loadAdditionalDocInfo(DataBinder binder, Service service)
			throws ServiceException, DataException {
		if ( service == null )
			return;
		// This only applies when the request carries hasCollectionPath.
		if (binder.getLocal( "hasCollectionPath" ) == null ) 
			return;

		DataResultSet rs = (DataResultSet) binder.getResultSet("DOC_INFO");
		
		if(rs == null) 
			return;

		String collectionID = binder.getResultSetValue(rs,"xCollectionID");
		String dOriginalName = binder.getResultSetValue(rs,"dOriginalName");
		String path = "";
		if( collectionID != null
		&& !collectionID.equals("0")
		&& dOriginalName != null
		&& dOriginalName.length() > 0 )
		{
			try
			{
				// The folder path is added as the last column of DOC_INFO, so getNumFields() - 1
				// addresses the new column. Any Throwable from evaluation becomes a
				// ServiceException.
				String folderPath = service.getPageMerger().evaluateScript(
						"<$getCollectionPathFromID(" + collectionID + ")$>");
				String[] s = { "folderPath" };
				rs.mergeFields(new DataResultSet(s));
				rs.setCurrentValue(rs.getNumFields() - 1, folderPath);
				path = folderPath + dOriginalName;
			} catch (Throwable e)
			{
				service
						.createServiceException(e, LocaleUtils.encodeMessage(
								"csUnableToEvalPathFromFolderId", null, collectionID));
			}
		}
		// path stays empty when there is no folder ID, the ID is "0", or there is no original
		// name.
		binder.putLocal("path", path );
	}

	/**
	 * So that every newly checked in doc with a specified collection 
	 * has meta attributes set from the folder defaults on the checkin form.
	 * @param service
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	void addFolderDefaultVaulesToCheckinForm( Service service, DataBinder binder )
			throws DataException, ServiceException
	{
		String folderID = binder.getLocal( "xCollectionID" );

		boolean isFolderContent = false;
		try
		{
			// Only a positive numeric xCollectionID counts as folder content. Null, non-numeric
			// and zero values return early.
			isFolderContent = folderID != null && Long.parseLong(folderID) > 0;
		} catch (java.lang.NumberFormatException nfe)
		{
			// not a folder ID, so not folder content
		}
		if (!isFolderContent)
		{
			return;
		} else
		{
			CollectionUserHandler cuh =
					CollectionHelper.getCollectionHandler(service);

			// These locals exist only so getSpecifiedCollection resolves by ID, and they are
			// removed right afterwards.
			binder.putLocal( "hasCollectionID", "1" ); //avoid calling for dCollectionID
			binder.putLocal( "dCollectionID", folderID );
			CollectionStructure col = cuh.getSpecifiedCollection();
			
			binder.removeLocal( "hasCollectionID" );
			binder.removeLocal( "dCollectionID" );

			// load metadata defaults from collections table.
			if( SharedObjects.getEnvValueAsBoolean("CollectionDocTitleOverride", false) )
				binder.removeLocal("dDocTitle");

			// override with metadata override information, if collection has
			// metadataOverride
			DataResultSet rsDefaultValues = ( DataResultSet) CollectionStructure.verifyColumns(cuh, col.getSelfAsResultSet( cuh, true ) );
			
			Map mapOverride = CollectionMetaHandler.getMetadataOverrideAsMap();

			String dname, value;
			ResultSet rsdocMetaData = CollectionMetaHandler.getCollectionMetadata( null );
			if( rsdocMetaData == null || rsdocMetaData.isEmpty() )
				return;
			rsdocMetaData.first();                                                                         
			do
			{
				dname = rsdocMetaData.getStringValue( 0 ); 
				
				// Fields already in the binder are kept. Otherwise the metadata override wins over
				// the folder default, and empty values are never written.
				if (binder.getLocal( dname ) == null )
				{    
					// Merge the metadataOverride value if exist
					value = (String)mapOverride.get( dname ); 
					if( value == null )
					{
						// if metadataOverride doesn't have value for this field then use the default value in collectons
						value = rsDefaultValues.getStringValueByName( dname );
					}
					if(value != null && value.length() > 0){
						binder.putLocal(dname,value);
					}
 				}
			} while( rsdocMetaData.next() );
		}
	}

	protected void makeDocName(DocService service, DataBinder binder)
			throws ServiceException, DataException
	 {
			DocServiceHandler dsh =
				(DocServiceHandler)service.getHandler("DocServiceHandler");
			// The increment ID is added before the document name is checked or generated.
			dsh.addIncrementID(null, 0, "dRevClassID");
			dsh.checkOrGenerateDocName(false);
	}
	/**
	 * This code overrides the security fields in the binder with the security fields
	 * of the folder to which the document is going to be placed.
	 *
	 * if xPortalSecurityPropagate is enabled in the config environment section then
	 * xInhibitUpdate can stop the folder security from being propagated, unless
	 * OverrideInhibitUpdate is set.
	 *
	 * @param service
	 * @param binder
	 */
	public void overrideSecurityFieldsByForceFolderSecurity(Service service, DataBinder binder)
		throws DataException, ServiceException {

		String idcService = binder.getLocal("IdcService");
		// No security is forced for UPDATE_DOCINFO services.
		if(idcService != null && idcService.startsWith("UPDATE_DOCINFO"))
			return;

		String strCollectionID = binder.getLocal("xCollectionID");
		String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
		if (strCollectionID == null || strCollectionID.length() == 0 || forceSecurityField == null
				|| !isNumericId(strCollectionID))
			return;

		// check if if the "Force Folder Security" for the current folder is true 
		String strSelect = "SELECT ColMeta."+ forceSecurityField + ",dSecurityGroup,dDocAccount FROM ColMeta,Collections " +
			"WHERE ColMeta.dCollectionID=" + strCollectionID + " and Collections.dCollectionID=" + strCollectionID;
        ResultSet rs = service.getWorkspace().createResultSetSQL(strSelect);

		if (rs.first()) 
		{
			String securityGroup, docAccount = null;
			String forceSecurityFieldValue = ResultSetUtils.getValue(rs, forceSecurityField);
				// Only "TRUE" or "1" enable forced security, and the comparison is case-sensitive.
				boolean forceSecurity = (forceSecurityFieldValue.equals("TRUE") || forceSecurityFieldValue.equals("1"));
			boolean inhibitPropogate = false;
			if(SharedObjects.getEnvValueAsBoolean("xPortalSecurityPropagate", false)){
				CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
				// if xInhibitUpdate == 1 then don't propogate security
				inhibitPropogate = DataBinderUtils.getBoolean(binder, "xInhibitUpdate", false);
				boolean hasOverrideInhibitUpdate = HelperHandler.getBool(cuh.getService().getBinder().getEx("OverrideInhibitUpdate", 
					false,true,false,false), false);
				// OverrideInhibitUpdate cancels xInhibitUpdate.
				if(hasOverrideInhibitUpdate)
					inhibitPropogate = false;
			}
			if (forceSecurity == true && !inhibitPropogate) {
				// get the security values of the selected folder
				securityGroup = ResultSetUtils.getValue(rs, "dSecurityGroup");
				docAccount = ResultSetUtils.getValue(rs, "dDocAccount");

				// An empty folder security group leaves the binder's group unchanged.
				if (securityGroup != null && securityGroup.length() > 0)
					// put the security information in the binder
					binder.putLocal("dSecurityGroup", securityGroup);

				idcService = service.getServiceData().m_name;
				// This check uses the service name rather than IdcService. When dDelete is "1" for
				// UPDATE_DOCINFO, the account is left untouched.
				if(idcService != null && idcService.startsWith("UPDATE_DOCINFO") && "1".equals(binder.getAllowMissing("dDelete")))
					return;

				// A missing folder account clears dDocAccount rather than keeping the posted one.
				if(docAccount == null)
					docAccount = "";
				binder.putLocal("dDocAccount", docAccount);
			}
		}
	}
	
	/**
	 * idc version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 112992 $");
	}
}
