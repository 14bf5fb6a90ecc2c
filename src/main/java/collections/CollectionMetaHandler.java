package collections;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.shared.FieldDef;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.ViewFields;
import zendatra.util.IdcMessage;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The CollectionMetaHandler is a short-lived object created to process commands related
 * to the metadata definitions in an UCM repository.  This handler indirectly accesses
 * the states for these commands through internal variables.
 *
 * These are:
 * m_service
 * m_binder
 */
public class CollectionMetaHandler extends HelperHandler
{
    /**
     * Return a Vector of the names of the Meta values.
     * @return a Vector of Strings identifying the Meta value names.
     */
    public Vector getAllMetaNames()
         throws ServiceException, DataException
    {
        Vector v = getAllMeta();

        Vector list = new Vector();
        for(int i=0; i<v.size(); i++)
        {
            list.addElement( ((Meta)v.elementAt(i)).getName() );
        }
        return list;
    }

    /**
     * A helper function formats the Meta data for a standard field.
     *
     * @param cxt The ExecutionContext to use for loading the caption.
     * @param dName Name of the field.
     * @param dCaption The text description of the field.
     * @param dType The type of the field.
     * @param changeable <CODE>true</CODE> the value is to be changeable
     *        by the user.
     * @return a Vector formated according to the client convention for
     *        improved transmission.
     */
    public static Vector getVector(ExecutionContext cxt, String dName, String dCaption,
          String dType, boolean changeable)
    {
        Vector v = new Vector();
        v.addElement(dName);
        // The caption key is resolved through the context at build time; a null context is passed
        // straight to LocaleResources.
        v.addElement(LocaleResources.getString(dCaption, cxt));
        v.addElement(dType);
        v.addElement(String.valueOf(changeable));
        return v;
    }

    /*
    * A ExecutionContext aware function to access the standard metafields
    * of a document.
    *
    * @param bAll if the result set should contain all fields, not just the
             subset needed to support the client meta display function.
    * @param cxt The ExecutionContext to use for loading captions; may be <CODE>null</CODE>.
    * @return a DataResultSet of the metafields.
    */
   public static DataResultSet getAllStandardMeta(boolean bAll, ExecutionContext cxt)
   {
        // Every row has four columns in the order name, caption, type, changeable, matching the
        // Vector built by getVector.
        String[] fields = {"dName", "dCaption", "dType", "dModifyable"};
        DataResultSet drs = new DataResultSet(fields);

        // Add the fields to the DataResultSet
        Vector v = null;

        v = getVector(cxt, "dDocName", "apTitleDocName", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dDocTitle", "apTitleDocTitle", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dDocAuthor", "apTitleDocAuthor", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dDocType", "apTitleDocType", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dSecurityGroup", "apTitleSecurityGroup", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dRevLabel", "apTitleRevision", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dDocAccount", "apTitleAccount", "text", true);
        drs.addRow(v);
        v = getVector(cxt, "dCreateDate", "apTitleCreateDate", "date", false);
        drs.addRow(v);
        v = getVector(cxt, "dReleaseDate", "apTitleReleaseDate", "date", false);
        drs.addRow(v);
        v = getVector(cxt, "dInDate", "apTitleInDate", "date", true);
        drs.addRow(v);
        v = getVector(cxt, "dOutDate", "apTitleOutDate", "date", true);
        drs.addRow(v);
        v = getVector(cxt, "dIsCheckedOut", "apTitleCheckedOut", "yes/no", false);
        drs.addRow(v);
        v = getVector(cxt, "dRevRank", "apTitleRevRank", "integer", false);
        drs.addRow(v);
        v = getVector(cxt, "dCheckoutUser", "apTitleCheckedOutBy", "text", false);
        drs.addRow(v);

        v = getVector(cxt, "dStatus", "apTitleRevisionStatus", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dReleaseState", "apTitleIndexerStatus", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dProcessingState", "apTitleConversionStatus", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dIndexerState", "apTitleIndexerCycle", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dWorkflowState", "apTitleWorkflowState", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dPublishType", "apTitlePublishType", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dPublishState", "apTitlePublishStatus", "text", false);
        drs.addRow(v);

        // vault/web fields
        v = getVector(cxt, "dOriginalName", "apTitleOriginalFileName", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dFormat", "apTitleVaultFileFormat", "text", false);
        drs.addRow(v);
        v = getVector(cxt, "dFileSize", "apTitleVaultFileSize", "integer", false);
        drs.addRow(v);
        v = getVector(cxt, "dExtension", "apTitleExtension", "text", false);
        drs.addRow(v);

        // The extra rows use the field name as the caption key, so captions that do not resolve
        // show the raw name.
        if (bAll)
        {
            // add more fields for internal display
            // all fields already defined above are needed
            // add only those additional fields which don't overlap
            // but should not necessarily be displayed in Meta panel
            // client needs
            v = getVector(cxt, "dIsPrimary", "dIsPrimary", "yes/no", false);
                drs.addRow(v);
            v = getVector(cxt, "dIsWebFormat", "dIsWebFormat", "yes/no", false);
                drs.addRow(v);
            v = getVector(cxt, "dDocID", "dDocID", "integer", false);
                drs.addRow(v);
            v = getVector(cxt, "dRevClassID", "dRevClassID", "integer", false);
                drs.addRow(v);
            v = getVector(cxt, "dDocFunction", "dDocFunction", "text", false);
                drs.addRow(v);
        }
        return drs;
    }

    /**
     * A function to access the custom metafields of a document.
     * @return a Vector of the metafields.
     */
    public Vector getAllMeta()
        throws ServiceException, DataException
    {
        return getAllMeta(m_service);
    }

    /**
     * A ExecutionContext aware function to access the custom and standard metafields of a document.
     * @param cxt The ExecutionContext to use for loading captions; may be <CODE>null</CODE>.
     * @return a Vector of the metafields.
     */
     public static Vector getAllMeta(ExecutionContext cxt)
          throws ServiceException, DataException
     {
          // loop through to find out which fields actually have corresponding
          // database fields

          Vector v = new Vector();

          // Only definitions whose name also appears as a column of MetaFieldInfo are returned,
          // compared case-insensitively; if either table is missing no custom fields are added.
          ResultSet rs = SharedObjects.getTable("MetaFieldInfo");
          if (rs!=null)
          {
            int nLength = rs.getNumFields();
            FieldInfo[] fi = new FieldInfo[ nLength ];
            for (int i=0; i<nLength; i++)
            {
                fi[i] = new FieldInfo();
                rs.getIndexFieldInfo(i, fi[i]);
            }

            MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
            // The shared cursor is walked under the table's lock, as other requests walk it too.
            if (mData!=null)
            synchronized (mData)
            {
               if (!mData.isEmpty())
               {
                   // An empty argument array is passed so captions are looked up without
                   // substitution parameters.
                   Object [] localeArgs = new Object[0];
                   mData.first();
                   do
                   {
                       // search through in the form fi array
                       String strName = mData.getStringValue(mData.m_nameIndex);
                       boolean bFound = false;
                       for (int i=0; i<nLength; i++)
                       {
                           if (fi[i].m_name.equalsIgnoreCase(strName))
                           {
                               bFound = true;
                               break;
                           }
                       }

                       if (bFound)
                       {
                           v.addElement(
                                new Meta(
                                    mData.getStringValue(mData.m_nameIndex),
                                    LocaleResources.getString(mData.getStringValue(mData.m_captionIndex), cxt, localeArgs),
                                    mData.getStringValue(mData.m_typeIndex),
                                    true
                                )
                           );
                       }
                   }
                   while (mData.next());

               }
            }
          }

          // append the standard fields
          rs = getAllStandardMeta(true, cxt);
          // getAllStandardMeta always adds rows, and the new DataResultSet is read from its
          // current row without a first() call, so the first row is assumed to be current.
          do
          {
              // name, caption, type, changeable
              String dName = rs.getStringValue(0);

              String dCaption = rs.getStringValue(1);

              v.addElement(
                  new Meta(dName, dCaption, rs.getStringValue(2),
                           getBool(rs.getStringValue(3))
                  )
              );
          }
          while (rs.next());

          return v;
    }

    // isInTable determines if a column is in one of the tables of the database
    /**
     * Determine whether a column name is in a particular database table.
     * @param table The name of the table.
     * @param col The name of the column.
     * @return <CODE>true</CODE> if the column is in the table.
     */
    protected boolean isInTable(String table, String col)
        throws DataException
    {
        // is this column in the field list?

        // cache the tables information and search it before
        // issuing the query to avoid issuing the queries
        ResultSet rs = (ResultSet) SharedObjects.getObject("collections", table + "columns");
        // Column lists are cached per table under "<table>columns" in the shared "collections"
        // object store, so the schema query runs once per table until that cache is cleared.
        if (rs == null)
        {
            // The WHERE 0=1 clause returns no rows but still carries the table's column metadata,
            // which is all that is read.
            String query = "SELECT * from " + table + " WHERE 0=1";
            rs = getResultSetSQL(query);
            DataResultSet drs = new DataResultSet();
            // The copy is what goes into the cache, while this call keeps reading the live result
            // set from the query.
            drs.copy(rs);
            SharedObjects.putObject("collections", table + "columns", drs);
        }

        FieldInfo fi = new FieldInfo();
        for(int i=0; i<rs.getNumFields(); i++)
        {
            rs.getIndexFieldInfo(i, fi);
            if (fi.m_name.equalsIgnoreCase(col)) return true;
        }


        return false;
    }


    // getTableOfColumn returns the column name with the table name prefix
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    protected String getTableOfColumn(String col, Vector v)
         throws DataException
    {
        // Tables are tried in list order and the first one holding the column wins; an unmatched
        // column comes back without a prefix.
        for(int i=0; i<v.size(); i++)
        {
            // is it in the table?
            if (isInTable((String) v.elementAt(i), col))
            {
                return ((String) v.elementAt(i)) + "." + col;
            }
        }

        return col;
    }

    // getTableOfColumn returns the column name with the table name prefix
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    protected String getTableOfColumn(String col)
         throws DataException
    {

        // Any name starting with lower-case "x" is mapped to DocMeta without checking the table,
        // before Documents and Revisions are tried.
        if (col.startsWith("x"))
        {
            // document meta information
            return "DocMeta." + col;
        }

        if (isInTable("Documents", col))
        {
            return "Documents." + col;
        }

        if (isInTable("Revisions", col))
        {
            return "Revisions." + col;
        }

        return col;
    }


    public void removeContentReference()
        throws ServiceException, DataException
    {
        Vector v = getAllMeta();
        for(int i=0; i<v.size(); i++)
        {
            // Every custom and standard field name is removed from the binder's local data,
            // including read-only ones such as dDocID.
            m_binder.removeLocal(((Meta) v.elementAt(i)).getName());
        }
    }

    // Lower-case names of the collection table columns and their types
    private static String colTableColumnNames[] = {"dcollectionid",
                                            "dparentcollectionid",
                                            "dcollectionname",
                                            "dcollectiontype",
                                            "dcollectionqueries",
                                            "dcollectionenabled",
                                            "dpromptformetadata",
                                            "dchildmanipulation",
                                            "dcollectioninherit",
                                            "dcollectionmark",
                                            "dcollectionowner",
                                            "dcollectioncreator",
                                            "dcollectionmodifier",
                                            "dlastmodifieddate"};

    /**
     * Types line up by index with colTableColumnNames, so both arrays must be edited together; all
     * 14 names are lower case because lookups lower-case the key first.
     */
    private static String colTableColumnTypes[] = {"integer", "integer", "text", "integer",
                                            "yes/no", "yes/no", "yes/no", "yes/no", "yes/no", "text",
                                            "text", "text", "text", "date"};

    public static final int DB_INSERT = 0;
    public static final int DB_UPDATE = 1;

    private static boolean isColTableType(String key)
    {
        String lowerKey = key.toLowerCase();
        for(int i=0; i<colTableColumnNames.length; i++)
        {
            if (lowerKey.equals(colTableColumnNames[i]))
            {
                return true;
            }
        }
        return false;
    }

    private static String getColTableType(String key)
    {
        String lowerKey = key.toLowerCase();
        for(int i=0; i<colTableColumnNames.length; i++)
        {
            if (lowerKey.equals(colTableColumnNames[i]))
            {
                return colTableColumnTypes[i];
            }
        }
        return null;
    }

    protected static String getColType(String key, ExecutionContext cxt)
        throws ServiceException, DataException
    {

        String type;

        // Collection table columns take precedence over document meta when a name appears in both.
        if ((type = getColTableType(key)) != null)
        {
            return type;
        }

        // This rebuilds the full meta list on every call, and the name match here is
        // case-sensitive, unlike isColTableType.
        Vector v = getAllMeta(cxt);
        for(int i=0; i<v.size(); i++)
        {
            if (((Meta) v.elementAt(i)).getName().equals(key))
            {
                return (((Meta) v.elementAt(i)).getType());
            }
        }
        return null;
    }

    // isOfType determines whether the field named key in list has the given
    // field type; false if the list is null or the field is not in it
    protected boolean isOfType(String key, Vector list, int type)
    {

        if (list == null) return false;

        for(int i=0; i<list.size(); i++)
        {
            FieldInfo fi = (FieldInfo) list.elementAt(i);
            // The first case-insensitive name match decides the result; later entries with the
            // same name are never looked at.
            if (fi.m_name.equalsIgnoreCase(key)) return fi.m_type == type;
        }
        return false;

    }

    // isOfType determines whether the column key has the type label type
    // (case-insensitive); false if the column type is unknown
    protected boolean isOfType(String key, String type)
        throws ServiceException, DataException
    {
        String coltype = getColType(key, m_service);
        return coltype != null ? coltype.equalsIgnoreCase(type) : false;
    }


    // getMetaOfContentItem gets the meta associated with a content item specified by key
    //
    // Precondition(s): key contains properly indexed value and does not exceed bounds
    //                  Also, m_binder stores the resultSet as well.
    // NOTE: This object is poorly designed and can only be accessed through the CallService object.
    //
    // Postcondition(s): None
    public void getMetaOfContentItem()
        throws ServiceException, DataException
    {
        // the cursor for this result set is not
        // maintained across service calls.

        ResultSet rs = m_binder.getResultSet("content");
        // An empty or missing "content" result set is treated as an access failure: anonymous
        // users get -20 with a login prompt, others get -18 access denied.
        if (rs == null || rs.isEmpty())
        {
            boolean isAnonymous = m_service.setPromptForLoginIfAnonymous();

            int errorCode = isAnonymous ? -20 : -18;
            String denyReason = isAnonymous ? "!csSystemNeedsLogin" : "!csSystemAccessDenied";
            m_service.createServiceExceptionEx(null, denyReason, errorCode);
        }
        else
        {
            // The current row's columns are copied into local data under their own names,
            // overwriting existing values.
            for(int i=0; i<rs.getNumFields(); i++)
            {
                FieldInfo fi = new FieldInfo();
                rs.getIndexFieldInfo(i, fi);
                String value = rs.getStringValue(i);
                m_binder.putLocal(fi.m_name, value);
            }
            // The cursor is moved forward after the copy so the next call reads the next row; once
            // past the last row, values read are whatever the result set returns there.
            rs.next();
        }
    }

    /**
     * Gets all of the user-defined meta fields of a document, leaving out
     * the collection table fields.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.
     *
     * @param bEmpty Determines whether meta variables without values
     *   are to be included in list.
     * @return A properties object with the results indexed by dName.
     */
    public Properties getAllDefinedMetaWithoutCollectionFields(boolean bEmpty)
         throws ServiceException, DataException
    {
        return getAllDefinedMeta(bEmpty, m_binder.getLocalData(), m_service, false);
    }

    /**
     * Gets all of the user-defined meta fields of a document.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.
     * <P>Does not filter out the collection table fields.</P>
     *
     * @param bEmpty Determines whether meta variables without values
     *   are to be included in list.
     * @return A properties object with the results indexed by dName.
     */
    public Properties getAllDefinedMeta(boolean bEmpty)
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(bEmpty, m_binder.getLocalData(), m_service, true);
    }

    /**
     * Gets all of the user-defined meta fields of a document after filtering
     * out the collection table fields.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.  All non-null meta variables are included.
     *
     * @return A properties object with the results indexed by dName.
     */
    public Properties getAllDefinedMetaExceptCollectionTableFields()
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true, m_binder.getLocalData(), m_service, false);
    }

    /**
     * Gets all of the user-defined meta fields found in props.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.  All non-null meta variables are included.
     *
     * @param props PropertyMap containing the meta data and their values.
     * @return A properties object with the results indexed by dName.
     */
    public Properties getAllDefinedMeta(Properties props)
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true, props, m_service, true);
    }

    public static Properties getAllDefinedMeta(Properties props, ExecutionContext cxt)
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true, props, cxt, true);
    }


    /**
     * Gets all of the user-defined meta fields found in props, optionally
     * filtering out the collection table fields.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.
     *
     * @param bEmpty Determines whether meta variables without values
     *   are to be included in list.
     * @param props PropertyMap containing the meta data and their values.
     * @param cxt The ExecutionContext for fetching references.
     * @param allowCollectionTableFields whether collection table fields
     *        are kept
     * @return A properties object with the results indexed by dName.
     */
    public static Properties getAllDefinedMeta(boolean bEmpty, Properties props, ExecutionContext cxt,
        boolean allowCollectionTableFields)
        throws ServiceException, DataException
    {
        Properties p = new Properties();

        Enumeration e = props.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            // When collection table fields are excluded they are dropped before typing, so they
            // never appear in the result.
            if (!allowCollectionTableFields && isColTableType(key))
            {
                continue;
            }
            String value = props.getProperty(key);
            if (value != null) {
              value = value.trim();
            }
            // Keys of unknown type are dropped, so only collection columns and known meta fields
            // come through.
            String type = getColType(key, cxt);

            if (value != null && type != null)
            {
                // With bEmpty false, values that are empty after trimming are left out.
                if (bEmpty || value.length() != 0)
                {
                    // convert the locale date into ODBC format
                    if ((type.equalsIgnoreCase("date")) && (value.length() > 0)
                          && !isIdocScript(value))
                    {
                        try
                        {
                            Date date = LocaleResources.parseDate(value, cxt);
                            value = LocaleUtils.formatODBC(date);
                        }
                        catch (Exception ex)
                        {
                            // Re-format failed: keep the unparsed date
                        }
                    }
                    p.put(key, value);
                }
            }

        }
        return p;
    }

    /**
     * Return true if a value string is set to use IdocScript.
     * @param value candidates
     * @return True if a value string is set to use IdocScript.
     */
    static boolean isIdocScript(String value)
    {
      return value.startsWith("<$");
    }

    /**
     * Gets all of the user-defined meta fields of a document.  An internal
     * <TT>Properties</TT> object is returned with the mapping of the name of the
     * meta variables and their values.  All meta variables are included.  This
     * method can be used to list all empty and non-empty meta variables.
     *
     * @return A properties object with the results indexed by dName.
     */
    public Properties getAllDefinedMeta()
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true);
    }

    // hasSubstr is a function which decides if value2 has value1
    //
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    public boolean hasSubstring(String value1, String value2)
    {
        return value2.indexOf(value1) != -1;
    }

    // doesContain is a function which decides if value2 has value1 as a whole word
    //
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    public boolean doesContain(String value1, String value2)
    {
        char c;
        int index = 0;
        do
        {
            index = value2.indexOf(value1, index);

            if (index != -1)
            {
                // word before.
                if (index != 0)
                {
                    c = value2.charAt(index - 1);
                    // A match counts only when bounded by whitespace or the string's ends;
                    // otherwise the search resumes one character later, so for "cat" in "concat
                    // cat" the first hit at 3 is skipped and the one at 7 is accepted.
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') { index++; continue; }
                }

                // A match that ends exactly at the end of value2 needs no following separator.
                if (index + value1.length() < value2.length())
                {
                    c = value2.charAt(index + value1.length());
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') { index++; continue; }
                }
                return true;
            }

        }
        while (index != -1);

        return false;
    }

    // doesMatch is a function which decides if value2 has value1
    //
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    public boolean doesMatch(String value1, String value2)
    {
        return value2.equals(value1);
    }

    // doesStart is a function which decides if value2 has value1
    //
    // Precondition(s): None
    //
    // Postcondition(s): No side-effects
    public boolean doesStart(String value1, String value2)
    {
        return value2.startsWith(value1);
    }

    // doesEnd is a function which decides if value2 has value1
    //
    // Precondition(s): None
    //
    // Postcondition(s): Determines whether second string ends with first string
    public boolean doesEnd(String value1, String value2)
    {
        return value2.endsWith(value1);
    }

    // verifyCriteria determines if key, which is to be added, is valid to be included in the set collection
    // with the constraints specified by the criteria
    //
    // Precondition(s): value1 is the value you are making criteria on
    //                  value2 is the value you are verifying
    //                  criteria is the specification of what to do
    //
    // Postcondition(s): true if it is a valid value according to the criteria
    public boolean verifyCriteria(String value1, String value2, String criteria)
    {
        // Both sides are trimmed and lower-cased, so every criterion is case-insensitive.
        value1 = value1.trim().toLowerCase();
        value2 = value2.trim().toLowerCase();

        // An empty criteria value accepts anything; a non-empty one rejects an empty candidate.
        if (value1.length() == 0)
        {
            return true;
        }

        if (value2.length() == 0)
        {
            return false;
        }

        if (criteria.equalsIgnoreCase("substring"))
        {
            return hasSubstring(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("contains"))
        {
            return doesContain(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("matches"))
        {
            return doesMatch(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("starts"))
        {
            return doesStart(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("ends"))
        {
            return doesEnd(value1, value2);
        }

        // An unknown criteria name rejects the value.
        return false;
    }


    // verifyDateCriteria gets to verify the date given written in string format is valid;
    // then it performs the necessary comparision on it and returns if the date follows
    // the criterion set forth
    //
    // Precondition(s): value is the date that you are checking
    //                  before and after are the date limitations in string format
    //
    // Postcondition(s): returns true if date lies between after and before
    //                   returns false if date does not lie betwen after and before
    //
    // NOTE: throws exception because of time errors
    public boolean verifyDateCriteria(String value, String before, String after)
        throws ServiceException, DataException
    {
        value = value.trim();
        before = before.trim();
        after = after.trim();

        Date datebefore = null;
        Date dateafter = null;

        if(before.length() != 0)
        {
            datebefore = LocaleResources.parseDate(before, m_service);
        }

        if(after.length() != 0)
        {
            dateafter = LocaleResources.parseDate(after, m_service);
        }

        // Only when both bounds and the value are empty is the check skipped; an empty value with
        // any bound set fails.
        if(datebefore == null && dateafter == null && value.length() == 0)
        {
            return true;
        }

        if (value.length() == 0)
        {
            return false;
        }

        Date date = LocaleResources.parseDate(value, m_service);

        // Both bounds are inclusive: the date must be on or before "before" and on or after
        // "after".
        if(((datebefore == null) ||(datebefore.after(date))||(datebefore.equals(date))) &&
           ((dateafter == null) ||(dateafter.before(date)) || (dateafter.equals(date))))
        {
            return true;
        }
        return false;
    }

    // verifyIntCriteria gets to verify the int given written in string format is valid;
    // then it performs the necessary comparision on it and returns if the int follows
    // the criterion set forth
    //
    // Precondition(s): value is the int that you are checking
    //                  less and greater are the limitations in string format
    //
    // Postcondition(s): returns true if int lies between less and greater
    //                   returns false if int does not lie betwen less and greater
    //
    // NOTE: throws exception because of verifying errors
    public boolean verifyIntCriteria(String value, String less, String greater)
        throws ServiceException, DataException
    {
        value = value.trim();
        less = less.trim();
        greater = greater.trim();

        // With no limits any value, even an empty or non-numeric one, passes without parsing.
        if (less.length() == 0 && greater.length() == 0)
        {
            return true;
        }

        if (value.length() == 0)
        {
            return false;
        }

        Integer intLess = (less.length() == 0 ? null : CollectionHelper.verifyInt(less));
        Integer intGreater = (greater.length() == 0 ? null : CollectionHelper.verifyInt(greater));
        // The value is checked through CollectionHelper before Integer.valueOf, so malformed input
        // fails there first.
        CollectionHelper.verifyInt(value);
        int intValue = Integer.valueOf(value).intValue();


        // Both limits are inclusive: less is the upper bound and greater the lower one, so less
        // "10" with greater "1" accepts 1 to 10.
        if (((intLess==null) || (intValue <= intLess.intValue()))
                && ((intGreater==null) || (intValue >= intGreater.intValue())))
        {
            return true;
        }
        return false;
    }

    // validateComparision gets the binder to validate that this file is acceptable added in its binder
    // if there is a case where it is not true then it spits out an exception stating what is not
    // acceptable about this file
    //
    // Precondition(s): binder has all the keys and values defined needed to differentiate whether
    //                  it does or not meet the criteria.
    //
    // NOTE: throws an exception if something is not acceptable
    public void validateComparision()
        throws ServiceException, DataException
    {
        Properties p = evaluateScript( getAllDefinedMeta() );
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements())
        {
            String meta = (String) e.nextElement();
            String specified = evaluateScript( m_binder.getLocal(meta) );

            // Text, memo and bigtext fields are checked against compare<field> using op<field>;
            // date fields use compareBefore/compareAfter and int fields
            // compareLess/compareGreater.
            if (isOfType(meta, "text") || isOfType(meta, "memo") || isOfType(meta, "bigtext"))
            {
                String value = evaluateScript( m_binder.getLocal("compare" + meta) );
                String compare = evaluateScript( m_binder.getLocal("op" + meta) );

                if (!verifyCriteria(value, specified, compare))
                {
                    m_service.createServiceException(null, specified+" does not meet criteria "+compare+" for "+value+".");
                }
            }

            if (isOfType(meta, "date"))
            {
                String before = evaluateScript( m_binder.getLocal("compareBefore" + meta) );
                String after  = evaluateScript( m_binder.getLocal("compareAfter" + meta) );

                if (!verifyDateCriteria(specified, before, after))
                {
                    m_service.createServiceException(null, specified+" does not fall between the dates "+after+" and "+before+".");
                }
            }

            // Only the exact type label "int" (any case) is range-checked here.
            if (isOfType(meta, "int"))
            {
                String less = evaluateScript( m_binder.getLocal("compareLess" + meta) );
                String greater = evaluateScript( m_binder.getLocal("compareGreater" + meta) );

                if (!verifyIntCriteria(specified, less, greater))
                {
                    m_service.createServiceException(null, specified+" does not fall between "+greater+" and "+less+".");
                }
            }
        }
    }

    /**
     * Validates the lengths of metadata fields against the constraints imposed
     * by the database.  If the length is incorrect, an exception is thrown.
     *
     * @param strName The name of the metadata field
     * @param val The value of the metadata field
     * @throws DataException
     */
    protected void validateDBFieldLengths( String strName, String val )
        throws DataException, ServiceException
    {
        ViewFields docFields = new ViewFields(m_service);
        docFields.addStandardDocFields();
        Vector fieldDefs = docFields.m_viewFields;
        int numFields = fieldDefs.size();
        for (int i = 0; i < numFields; i++) {
            FieldDef def = (FieldDef)fieldDefs.elementAt(i);
            String name = def.m_name;
            if (strName.equals(name)) {
                String envKey = name + ":maxLength";
                // Only standard doc fields are checked here, each against <name>:maxLength,
                // default 30 characters.
                int maxLength = SharedObjects.getEnvironmentInt(envKey, 30);
                if (val.length() > maxLength) {
                    String msg = LocaleUtils.encodeMessage("csCheckinFieldTooLong",
                                                           null,
                                                           def.m_caption,
                                                           "" + maxLength);
                    m_service.createServiceException( null, msg );
                }
            }
        }
    }

    /**
     * Validates the metadata to ensure the current entries are properly formed.
     * This method calls out to getAllMeta(), evaluates each meta entry
     * and checks for properly formed entries.
     *
     * @throws ServiceException
     * @throws DataException
     *
     */
    public void validateMetadata()
        throws ServiceException, DataException
    {
        // In collaboration mode a non-blank dClbraName sets dDocAccount to "prj/<name>" before any
        // field is checked, and the entity list is rebuilt from the binder.
        if (SharedObjects.getEnvValueAsBoolean("UseCollaboration",false)) {
            boolean isCollaboration = StringUtils.convertToBool(m_binder.getLocal("isCollaboration"), false);
            if (isCollaboration) {
                String clbraName = m_binder.getAllowMissing("dClbraName");
                if (clbraName != null && clbraName.trim().length() != 0) {
                    m_binder.putLocal("dDocAccount", "prj/" + clbraName.trim());
                }
                DocumentAccessSecurity das = getService().getSecurityImplementor()
                              .getDocumentAccessSecurity();
                das.populateEntityList(das.createEntityList(), m_binder, null, false, true);
            }
        }

        Vector meta = getAllMeta();
        for (int i=0; i<meta.size(); i++)
        {
            String name = ((Meta)meta.elementAt(i)).getName();
            String caption = ((Meta)meta.elementAt(i)).getCaption();
            String type = ((Meta)meta.elementAt(i)).getType();
            String value = m_binder.getLocal(name);

            // Empty fields are skipped, so required fields are not enforced here.
            if ( value == null || value.length() == 0 )
            {
                continue;
            }

            // Evaluate field and validate it.

            value = evaluateScript( value );
            // Values are checked after script evaluation and trimming, though the binder still
            // holds the unevaluated value.
            value = value.trim();

            // Verify that value does not exceed database limits.
            validateDBFieldLengths(name, value);

            // Date
            if ( type.equalsIgnoreCase("date") )
            {
                try
                {
                    LocaleResources.parseDate(value, m_service);
                }
                catch (Exception e)
                {
                    // value will not parse as a date, give error

                    String msg = LocaleUtils.encodeMessage( "apValueNotDate", null, caption );
                    m_service.createServiceException( e, msg );
                }
            }

            // Integer
            else if ( type.equalsIgnoreCase("int") )
            {
                long max = Long.MAX_VALUE;
                long min = Long.MIN_VALUE;
                try
                {
                    // MaxIntegerAllowed and MinIntegerAllowed replace the full long range only
                    // when present and parseable; a bad setting is logged and the default kept.
                    String tmp = SharedObjects.getEnvironmentValue("MaxIntegerAllowed");
                    if (tmp != null)
                    {
                        max = Long.parseLong(tmp);
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println("NumberFormatException while parsing MaxIntegerAllowed: " + e.getMessage());
                }
                try
                {
                    String tmp = SharedObjects.getEnvironmentValue("MinIntegerAllowed");
                    if (tmp != null)
                    {
                        min = Long.parseLong(tmp);
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println("NumberFormatException while parsing MinIntegerAllowed: " + e.getMessage());
                }

                long l = 0;
                try
                {
                    l = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    String msg = LocaleUtils.encodeMessage( "apValueNotInteger", null, value, caption );
                    m_service.createServiceException( null, msg );
                }
                // These range checks compare against l even when parsing failed and l is still 0.
                if (l > max)
                {
                    String msg = LocaleUtils.encodeMessage( "apValueTooBig", null, value, caption,"" + max );
                    m_service.createServiceException( null, msg );
                }
                else if (l < min)
                {
                    String msg = LocaleUtils.encodeMessage( "apValueTooSmall", null, value, caption, "" + min );
                    m_service.createServiceException( null, msg );
                }
            }
            else
            {
                if (value != null)
                {
                    // Text fields default to 30 characters, memo to MemoFieldSize (255 if unset)
                    // and bigtext to 100; <name>:maxLength overrides any of them.
                    int maxlen = 30;
                    if (type.equalsIgnoreCase("memo"))
                    {
                        // memo type
                        maxlen = SharedObjects.getEnvironmentInt("MemoFieldSize", 255);
                    }
                    else if (type.equalsIgnoreCase("bigtext"))
                    {

                        maxlen = 100;
                    }
                    maxlen = SharedObjects.getEnvironmentInt(name + ":maxLength", maxlen);
                    int len = value.length();

                    if (len > maxlen)
                    {
                        String msg = LocaleUtils.encodeMessage( "apValueTooLong", null, caption, "" + maxlen );
                        m_service.createServiceException( null, msg );
                    }
                }
            }
        }

        /*
        * Verify the security group value and the user's write
        * privilege on it.
        */
        verifySecurityAttributeForCollectionServices();
    }

    /**
     * Verify all security attributes and enforce security privilege
     * for collection life cycle service.
     *
     */
    public void verifySecurityAttributeForCollectionServices()
          throws ServiceException, DataException
    {
            // Validation runs before the privilege check so the group name is recased to its
            // option list form before privileges are looked up for it.
            doValidateSecurityMetaDataForCollection();
            doWritePrivilegeAccessCheckForUserIntoSecurityGroup();
    }

     /**
      * On checkin/modify, perform selected field data value validations.
      * Currently this method performs Security Group and optional
      * behavior validations.
      *
      */
     public void doValidateSecurityMetaDataForCollection()
          throws DataException, ServiceException
    {
          MetaFieldData metaData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
          if (metaData == null)
         {
             // The definitions must be loaded; metaData is used below for option list checks.
             m_service.createServiceException(null, "!csCheckinCustomDefsNotLoaded");
         }

         // item 0 is the field name
         // item 1 is one of the option list names defined in the 'hidden' controls
         // item 2 is true if need to validate for file segment system
         // item 3 is a name segment used by resource strings for error specific messages
         String validateOptFields[][] = {
              { "dSecurityGroup", "securityGroups", "1", "group" }
         };

         String value  = null;
         String errMsg = null;
         String errSegment = null;
         boolean isFileSeg = false;
         for (int i=0; i < validateOptFields.length; i++)
         {
             String key = validateOptFields[i][0];
             value = m_binder.getLocal(key);
             // Missing or blank values are skipped entirely, so an empty security group passes
             // this check and is left to the privilege check that follows.
             if (value != null && ! "".equals(value.trim()))
             {
                 //do the database/file word validation anyway
                 isFileSeg = StringUtils.convertToBool(validateOptFields[i][2],
                                                                 false);
                 errSegment = "csCheckinFieldError_" + validateOptFields[i][3];
                int maxLength = SharedObjects.getEnvironmentInt(
                                                                   validateOptFields[i][0] + ":maxLength", 30);
                 // The security group row sets item 2 to "1", so the value is checked as a URL
                 // file segment rather than a plain form field; the length limit defaults to 30
                 // unless dSecurityGroup:maxLength is set.
                 IdcMessage idcmsg = isFileSeg ?
                                           Validation.checkUrlFileSegmentForDB(value, errSegment, maxLength, null) :
                                           Validation.checkFormFieldForDB(value, errSegment, maxLength, null);

                 errMsg = idcmsg != null ? LocaleUtils.encodeMessage(idcmsg) : null;
                 // The option list lookup runs only when the length/character check produced no
                 // message, so the first failure found is the one reported.
                 if (errMsg == null && validateOptFields[i][1] != null)
                 {
                     String casedValue[] = new String[1];
                               if (!metaData.isValueInOptionListEx(validateOptFields[i][1],
                                                                                                           value,
                                                                                                           casedValue))
                   {
                                        errMsg = LocaleUtils.encodeMessage("csCheckinFieldErrorMsg",
                                                                                                null,
                                                                                                errSegment,
                                                                                                value);
                    }
                                else
                    {
                         // replace the value with the option list's cased version
                         m_binder.putLocal(key, casedValue[0]);
                    }
                 }
                 if (errMsg != null)
                 {
                     m_service.createServiceException(null, errMsg);
                 }
             }
         }
     }

     /**
      * A user may not promote/expire Collection assets without write,
      * delete or admin privilege on the security group; in that case
      * the service is stopped with an access error.
      */
     public void doWritePrivilegeAccessCheckForUserIntoSecurityGroup()
          throws DataException, ServiceException
    {
         int privilege = SecurityUtils.determineGroupPrivilege(m_service.getUserData(),
                                                                   m_binder.getLocal("dSecurityGroup"));
         // Bits 8, 4 and 2 of the group privilege each count as enough access; any one set passes,
         // so a privilege of 1 alone (or 0) is refused with error code -20.
         boolean hasWriteAccess = (((privilege &
                    8) != 0) ||
                    ((privilege & 4) != 0) ||
                    ((privilege & 2) != 0) ) ? true : false;

         //dSecurityGroup!csUserInsufficientAccess
         if (! hasWriteAccess)
         {
              int errorCode = -20;
             // StatusReason carries the field and group that were refused, e.g.
             // "csUserInsufficientAccess:dSecurityGroup,Secure".
             m_binder.putLocal("StatusReason",
                          "csUserInsufficientAccess:dSecurityGroup," + m_binder.getLocal("dSecurityGroup"));
             String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, m_service.getUserData().m_name);
             m_service.createServiceExceptionEx(null, errMsg, errorCode);
         }
     }

     // fillInUndefinedAuthor fills the binder's field dDocAuthor with the current users name if it is unspecified
    //
    // Precondition(s): None
    // NOTE: designed only for use through the callService function for internal use
    // Postcondition(s): None
      public void fillInUndefinedAuthor()
        throws ServiceException, DataException
      {
          String author = m_binder.getLocal("dDocAuthor");

          // Only a null author is replaced; an empty string is kept as given.
          if (author == null)
          {
              m_binder.putLocal("dDocAuthor", m_service.getUserData().m_name);
          }
      }

     void putTranslatedDate(IdcDateFormat incoming_df, IdcDateFormat output_df,
                            Properties p, String propName, String propValue)
         throws DataException
     {
         try {
              Date date = incoming_df.parseDate(propValue);
              p.put(propName, output_df.format(date));
         } catch (ParseStringException pse) {
             // The parse failure is rewrapped as a DataException keeping the original as its
             // cause, to fit the declared throws clause.
             DataException newEx = new DataException(pse.getMessage());
             newEx.initCause(pse);
             throw newEx;
         }
     }


    /**
     * translate dates in Properties p from incoming_df to outdating_df fromats
     *
     */
    Properties translateDates(IdcDateFormat incoming_df, IdcDateFormat output_df,
                              Properties p)
         throws DataException
    {
        Report.trace("foldersdate", "  translateDates incoming_df: " + incoming_df + "   output_df: " + output_df, null);
        ResultSet rset = SharedObjects.getTable("DocMetaDefinition");
        // The shared cursor is walked under the table's lock, as other requests walk it too.
        if (rset!=null)
        synchronized (rset)
        {
          if (rset.first())
          {
            int nTypeIndex = ResultSetUtils.getIndexMustExist(rset, "dType");
            int nNameIndex = ResultSetUtils.getIndexMustExist(rset, "dName");
            do
            {
                String strType = rset.getStringValue(nTypeIndex);
                // The match is case-sensitive, so a type stored as "date" is not translated here.
                if (strType.equals("Date"))
                {
                    String strName = rset.getStringValue(nNameIndex);
                    String strValue = (String) p.get(strName);
                    Report.trace("foldersdate", "  translateDates date field={date value}: " + strName + "={" + strValue + "}", null);
                    if (strValue != null && strValue.length() != 0) {
                        putTranslatedDate(incoming_df, output_df, p, strName, strValue);
                    }
                }

            } while (rset.next());
          }
        }

        return p;
    }

    /**
     * If a null field is encountered the current user's default for
     * the field is used instead.  For an existing document, non-empty
     * revision defaults replace the current values.
     *
     * NOTE: designed only for use through the callService function for
     * internal use.
     */
    public void fillInUndefinedMeta()
        throws ServiceException, DataException
    {
        boolean docExists = m_binder.getLocal("dDocName") != null;
        Properties p = topicToProperties("collectionuserconfig",
                                         docExists ? "revisiondefaults" : "defaults",
                                         true);

        // locale resource 0 is the current locale, 3 the output date format
        IdcDateFormat incoming_df = ((IdcLocale)m_service.getLocaleResource(0)).m_dateFormat;
        IdcDateFormat output_df = (IdcDateFormat) m_service.getLocaleResource(3);

        // translateDates changes p in place; only fields typed exactly "Date" in DocMetaDefinition
        // with a non-empty value are converted, and a value that fails to parse aborts with a
        // DataException.
        translateDates(incoming_df, output_df, p);

        Enumeration e = p.propertyNames();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            // dDocName is never taken from user defaults, since its presence is what decides
            // docExists above.
            if (key.equals("dDocName")) {
                continue;	// skip dDocName
            }
            String newValue = p.getProperty(key);
            // For an existing document a non-empty revision default overrides whatever the binder
            // holds; for a new one defaults only fill keys that are null or empty.
            boolean hasRevisionDefaultForceValue = docExists && hasValue(newValue);
            boolean needsMissingValue = ! hasValue(m_binder.getLocal(key));
            if (hasRevisionDefaultForceValue || needsMissingValue) {
                m_binder.putLocal(key, newValue);
            }
        }

        // With accounts enabled dDocAccount must exist in the binder, so a missing one is set to
        // the empty string rather than left null.
        if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false) &&
            m_binder.getLocal("dDocAccount") == null)
        {
            m_binder.putLocal("dDocAccount", "");
        }
    }

    /**
     * Return true if a property value contains a non-empty string.
     * @param property Property value
     * @return True if the string length > 0, false if null or zero length
     */
    private boolean hasValue(String property) {
        return (property != null && property.length() > 0);
    }

    // getCollectionMetaOf takes a vector of meta attributes (names)
    // and returns a ResultSet of (name, caption, type, changeable)
    //
    // Precondition(s): v contains the attributes by name of the elements which are to be copied
    //
    // Postcondition(s): returns a resultSet or throws a ServiceException if it is unable to
    public ResultSet getCollectionMetaOf(Vector v)
        throws ServiceException, DataException
    {
        Vector meta = getAllMeta();
        String[] fields = { "dName", "dCaption", "type", "modifyable" };
        DataResultSet drs = new DataResultSet(fields);

        // Rows follow the order of the requested names; unknown names are skipped, and the type is
        // lower-cased.
        for(int i=0; i<v.size(); i++)
        {
            String dName = (String) v.elementAt(i);

            for (int j=0; j<meta.size(); j++)
            {
                Meta curMeta = ((Meta) meta.elementAt(j));
                if (dName.equals(curMeta.getName()))
                {
                    Vector row = new Vector();
                    row.addElement(curMeta.getName());
                    row.addElement(curMeta.getCaption());
                    row.addElement(curMeta.getType().toLowerCase());
                    // Unlike getAllStandardMeta, this column holds a Boolean object rather than
                    // the text "true"/"false".
                    row.addElement(new Boolean(curMeta.getModifyable()));

                    drs.addRow(row);
                    break;
                }
            }
        }
        return drs;
    }

    // getCollectionMeta returns the meta information as a ResultSet
    //
    // NOTE: designed only for use through the callService function for internal use
    //
    // Postcondition(s): m_binder is changed
    public void getCollectionMeta()
        throws ServiceException, DataException
    {
        m_binder.addResultSet("metadata", getCollectionMetadata(m_service));
    }

    /**
     * Gets all the services metadata
     * @param cxt ExecutionContext
     * @return ResultSet with metadata
     * @throws ServiceException
     * @throws DataException
     */
    public static ResultSet getCollectionMetadata(ExecutionContext cxt) throws ServiceException, DataException
    {
        ResultSet rs;
        rs = SharedObjects.getTable("DocMetaDefinition");
        DataResultSet drs = new DataResultSet();
        // A copy is taken so appending the standard fields leaves the shared DocMetaDefinition
        // table unchanged.
        drs.copy(rs);

        ResultSetWrapper rsw = new ResultSetWrapper(drs);
        // The short standard list (bAll false) is appended, without the internal-only fields.
        rs = getAllStandardMeta(false, cxt);
        rsw.appendResultSet(rs);
        // The cursor is reset to the first row so callers can read from the start.
        rsw.first();

        return rsw;
    }

    /**
     * Merges the evaluated values of all defined meta fields back into
     * the binder's local data.
     *
     * @throws ServiceException
     * @throws DataException
     *
     */
    public void evaluateMeta()
        throws ServiceException, DataException
    {
        // binder has fields (accounts, ...)
        CollectionHelper.merge(m_binder.getLocalData(), evaluateScript( getAllDefinedMeta() ));
    }

    // getOptionList gets the optionlist for a field and returns the result
    // as a Vector of the values
    //
    // Precondition(s): strFields is a field for which they want the option list
    //
    // Postcondition(s): returns a vector of values as a result of looking through
    //                   the strFields fields
    public Vector getOptionList(String strFields)
    {
        Vector opts = null;
        MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");

        // this is for fields which use the document services
        if (strFields.equals("dDocType") || strFields.equals("dSecurityGroup")
            || strFields.equals("dDocAuthor"))
        {
            Vector params = new Vector();
            if (strFields.equals("dDocType"))
            {
                params.addElement("docTypes");
            }
            else if (strFields.equals("dSecurityGroup"))
            {
                params.addElement("securityGroups");
            }
            else if (strFields.equals("dDocAuthor"))
            {
                params.addElement("docAuthors");
            }

            Vector[] optList = {null};
            String[] selVal = {null};

            try
            {
                // A computed list for these three fields is kept unless a DocMetaDefinition row
                // with the same name overrides it below; lookup failures leave it null.
                if (m_service.computeOptionList(params, optList, selVal))
                {
                    opts = optList[0];
                }
            }
            catch (Exception e)
            {
                // if options do not exist
            }
        }

        // The scan starts from the first row.
        mData.first();
        do
        {
            if (mData.getName().equals(strFields))
            {
                // A flag of 0 returns the list found so far; any other value replaces it with the
                // shared option list named by the row's key.
                if ( Integer.valueOf(
                        mData.getStringValue(mData.m_isOptionListIndex)
                    ).intValue() == 0 )
                {
                    return opts;  // It is not an option list.
                }
                String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
                opts = SharedObjects.getOptList(optionKey);
            }
        }
        while (mData.next());
        return opts;
    }


    // getUserStandardDefinedMetadataResultSet() returns the user standard defined
    // metadata as a ResultSet.  These are the fields which the user is allowed to edit.
    //
    // Precondition(s): m_binder stores the ResultSet produced once finished
    // NOTE: The caption's for this standard meta are taken from the current localization folder.
    // NOTE: This function is only accessible to the service through the CallService object.
    //
    // The fields are:
    //
    //    dDocTitle
    //    dDocAuthor
    //    dDocType
    //    dSecurityGroup
    //    [if accounts enabled] dDocAccount
    //    dInDate
    //    dOutDate
    //
    // Postcondition(s): temp is made into a result set
    public void getUserStandardDefinedMetadataResultSet()
        throws ServiceException, DataException
    {
        String[] fields = { "dName", "dCaption" };
        DataResultSet drs = new DataResultSet(fields);

        // Add the fields to the DataResultSet
        Vector row = new Vector();
        row.addElement("dDocTitle");
        row.addElement(LocaleResources.getString("apTitleDocTitle",m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dDocAuthor");
        row.addElement(LocaleResources.getString("apTitleDocAuthor",m_service));
        drs.addRow(row);

        // dDocType
        row = new Vector();
        row.addElement("dDocType");
        row.addElement(LocaleResources.getString("apTitleDocType",m_service));
        drs.addRow(row);

        // dSecurityGroup
        row = new Vector();
        row.addElement("dSecurityGroup");
        row.addElement(LocaleResources.getString("apTitleSecurityGroup",m_service));
        drs.addRow(row);

        // dDocAccount
        if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
        {
            row = new Vector();
            row.addElement("dDocAccount");
            row.addElement(LocaleResources.getString("apTitleAccount",m_service));
            drs.addRow(row);
        }
        // dInDate, doutdate
        row = new Vector();
        row.addElement("dInDate");
        row.addElement(LocaleResources.getString("apTitleInDate",m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dOutDate");
        row.addElement(LocaleResources.getString("apTitleOutDate",m_service));
        drs.addRow(row);

        m_binder.addResultSet("USER_STANDARD_DEFINED_META", drs);
    }

    // isMeta returns true if the ckey is a meta field key
    //
    // Precondition(s): CKey is not an empty string
    //
    // Postcondition(s): True if cKey is a meta field key, and
    //                   false if it is not a meta field
    public boolean isMeta(String ckey)
        throws ServiceException, DataException
    {
        boolean bFound = false;
        Vector v = getAllMeta();
        for(int i=0; i<v.size(); i++)
        {
            String key = ((Meta) v.elementAt(i)).getName();
            if (ckey.equalsIgnoreCase(key))
            {
                bFound = true;
                break;
            }
        }

        // These extra keys are compared case-sensitively, while real meta names are compared
        // ignoring case.
        if (!bFound)
        {
            // Extra keys that are also treated as meta
            if (ckey.equals("dID") || ckey.equals("primaryFile") ||
                ckey.equals("alternateFile") || ckey.equals("primaryFile:path") ||
                ckey.equals("alternateFile:path") ||
                ckey.equals("dIsPrimary") || ckey.equals("dIsWebFormat"))
            {
                return true;
            }
        }

        return bFound;
    }


    // clearAllButMeta takes all the keys and values of the current binder and clears them
    // except for the meta variables.
    //
    // Precondition(s): m_binder exists and getKeys returns the values properly
    //
    // Postcondition(s): All other values which do not exist as hidden meta are cleared
    //                   with the exception of those in the exception list which is stored
    //                   in the params vector of the current action.
    public void clearAllButMeta()
        throws ServiceException, DataException
    {
        // list of fields that are not to be cleared
        Vector vExceptions = m_currentAction.getParams();

        Properties p = m_binder.getLocalData();
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            // Anything not meta and not in the current action's parameters is removed from local
            // data.
            if ( !isMeta(key) && !vExceptions.contains(key))
            {
                m_binder.removeLocal(key);
            }
        }
    }

    /**
     * Always returns the standard database escape for strings.  This is viable
     * to create a replacement for use of doubled single quotes (')
     * that does not depend on a database specific routine. For DB_UPDATE,
     * surround the string with single quotes (').
     * @param str String to convert
     * @param dbOperation DB_INSERT or DB_UPDATE
     * @return String of converted string ready for database insertion
     */
    public String getDatabaseText(String str, int dbOperation)
    {

        String quote = "";

        // Only DB_UPDATE wraps the escaped text in single quotes; DB_INSERT returns it bare.
        if (dbOperation == DB_UPDATE)
        {
            quote = "'";
        }
        return quote + StringUtils.createQuotableString(str) + quote;
    }

    /**
     * Converts the database-style yes/no fields ("0" or any other value)
     * into "false" or "true"; other fields are copied unchanged.
     *
     * @param from The set of key-value pairs are to be converted.
     * @return The result of converting the set of pairs.
     */
    public Properties getFromDatabaseStyle(Properties from)
         throws ServiceException, DataException
    {
        Properties p = new Properties();
        Enumeration e = from.keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            String value = from.getProperty(key);
            String converted = getColType(key, m_service);

            if ( converted != null && converted.equalsIgnoreCase("yes/no") )
            {
                // Only the exact string "0" maps to false; anything else, including "" or "no",
                // becomes "true".
                if (value.equals("0"))
                {
                    p.put(key, "false");
                }
                else
                {
                    p.put(key, "true");
                }
            }
            else
            {
                p.put(key, value);
            }
        } //while
        return p;
    }

    /**
     * Evaluate the value type.  If the type value does not match known
     * label, then enforce text string semantics.  The default values for
     * empty string values are the database representation; this is simply
     * the empty string (<code>&quot;&quot;</code>).  The type values are
     * found in <code>SharedObjects</code>.
     *
     * @param type The txt <code>String</code> metadata type label as defined
     * in <code>DocMetaData</code> and <code>SharedObjects</code> MetaValues.
     * @param value The text <code>String</code> the is represented by <code>type</code>
     * @param db Reference to a DataBinder or <code>null</code>. If date, format
     * the string if db != null
     * @param dbOperation DB_INSERT DB_UPDATE
     */
    public String getDatabaseStyleOfType(String type, String value, DataBinder db, int dbOperation)
          throws ServiceException, DataException
    {
        type = type.toLowerCase();
        if (type.equals("bigtext") || type.equals("text") || type.equals("memo"))
        {
            return getDatabaseText(value, dbOperation);

        }
        else if (type.equals("date"))
        {
            if ( value.length() < 1)
            {
                // An empty date becomes the SQL keyword NULL for updates and an empty string for
                // inserts.
                return (dbOperation == DB_UPDATE) ? "NULL" : "";
            }
            else
            {
                if (db == null)
                {
                    // format date after parsing it to guarantee it is well formed.
                    value = LocaleUtils.formatODBC(LocaleResources.parseDate(value, m_service));
                    return value;
                }
                else
                {
                    try
                    {
                        // With a binder the value is parsed with its date format; on failure this
                        // branch falls through and returns the raw value.
                        return LocaleUtils.formatODBC(db.m_blDateFormat.parseDate(value));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // the date did not parse; therefore, store the raw value
                    }
                }
            }
        }
        else if (type.equals("yes/no"))
        {
            boolean bIsJdbc = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsJdbc"), false);
            // Without IsJdbc set, yes/no values are stored exactly as given; with it they become
            // "1" or "0".
            if (!bIsJdbc)
            {
                return value;
            }
            else if (getBool(value)==true)
            {
                return "1";
            }
            else
            {
                return "0";
            }
        }
        else if ((value.length() == 0) && (type.startsWith("int") || type.equals("decimal")))
        {
            return "NULL";
        }

        return value;
    }

    /**
     * Evaluate the value type.  If the type value does not match known
     * label, then enforce text string semantics.  The default values for
     * empty string values are the database representation; this is simply
     * the empty string (<code>&quot;&quot;</code>).  The type values are
     * found in <code>SharedObjects</code>.
     *
     * @param key The metadata key string label.
     * @param value The text <code>String</code> the is represented by <code>key</code>
     * @param db See getDatabaseStyleOfType
     * @param dbOperation See getDatabaseStyleOfType
     */
    public String getDatabaseStyle(String key, String value, DataBinder db, int dbOperation)
          throws ServiceException, DataException
    {
        // convert a type field to the appropriate string
        String converted = getColType(key, m_service);
        // Keys of unknown type return null, and callers drop them.
        if (converted == null)
        {
            return null;
        }

        return getDatabaseStyleOfType(converted, value, db, dbOperation);
    }

    /**
     * Returns a database-style version of the passed in metadata.
     *
     * @param src The meta data (filtered) to be converted.  Each the metadata
     *        entry must be converted according to its type as indicated
     *        in the default schema.
     * @return A copy of the meta data is returned with the appropriate
     *        fields converted as indicated by the meta data key type.
     *        The conversion is performed by calling getDatabaseStyle() with
     *        DB_UPDATE as the operation.
     * @throws ServiceException
     * @throws DataException
     * @see getDatabaseStyle
     * @see getDatabaseStyleOfType
     */
    public Properties getMetaWithDatabaseStyle(Properties src)
        throws ServiceException, DataException
    {
        return getMetaWithDatabaseStyle(src, null, DB_UPDATE);
    }

    /**
     * Returns a database-style version of the passed in metadata.
     *
     * @param src The meta data (filtered) to be converted.  Each the metadata
     *        entry must be converted according to its type as indicated
     *        in the default schema.
     * @param db See getDatabaseStyle.
     * @param dbOperation See getDatabaseStyle.
     * @return A copy of the meta data is returned with the appropriate
     *        fields converted as indicated by the meta data key type.
     *        The conversion is performed by calling getDatabaseStyle() with
     *        dbOperation as the operation.
     * @throws ServiceException
     * @throws DataException
     * @see getDatabaseStyle
     * @see getDatabaseStyleOfType
     */
    public Properties getMetaWithDatabaseStyle(Properties src, DataBinder db, int dbOperation)
        throws ServiceException, DataException
    {
        Properties p = new Properties();
        Enumeration e = src.propertyNames();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String value = src.getProperty(key);
            // Empty values skip type conversion and become NULL or "" by operation, so even
            // unknown keys appear in the result in that case.
            if (value.length() == 0)
            {
                p.put(key, (dbOperation == DB_UPDATE) ? "NULL" : "");
                continue;
            }
            String converted = getDatabaseStyle(key, value, db, dbOperation);
            if (converted != null)
            {
                p.put(key, converted);
            }
        }
        return p;
    }

    /**
     * Returns the current meta override data.
     * 
     * @return A ResultSet with the meta override data.
     * @see loadMetadataOverride
     */
    public static ResultSet getMetadataOverrideAsResultSet()
    {
        // The resolved table is built once and then returned from the shared cache, so later
        // environment changes are not picked up.
        DataResultSet drs = SharedObjects.getTable("METADATA_OVERRIDE_RESOLVED");
        if (drs != null)
        {
            return drs;
        }

        DataResultSet mdrs = SharedObjects.getTable("METADATA_OVERRIDE");
        if (mdrs != null)
        {
            drs = new DataResultSet();
            drs.copyFieldInfo(mdrs);
            if (mdrs.first())
            {
                do
                {
                    // The row is cloned so editing its first value leaves METADATA_OVERRIDE
                    // unchanged.
                    Vector vRow = (Vector) mdrs.getCurrentRowValues().clone();

                    String strMeta = (String) vRow.elementAt(0);
                    // The first column names an environment setting; its value replaces the name,
                    // or the name is kept when unset.
                    String strValue = SharedObjects.getEnvironmentValue(strMeta);
                    if (strValue == null)
                    {
                        strValue = strMeta;
                    }
                    vRow.setElementAt(strValue, 0);
                    drs.addRow(vRow);
                }
                while (mdrs.next());
            }
            SharedObjects.putTable("METADATA_OVERRIDE_RESOLVED", drs);
            return drs;
        }

        return null;
    }

    /**
     * Returns the current meta override data.
     * 
     * @return A Map with the meta override data.
     * @see loadMetadataOverride
     */
    public static Map getMetadataOverrideAsMap()
    {
        // The map is built once and cached, even when empty, so a later override table is not read
        // while the cached map exists.
        Map mapMetadataOverride = (Map)SharedObjects.getObject("Collection", "METADATA_OVERRIDE_MAP");
        if (mapMetadataOverride == null)
        {
            mapMetadataOverride = new HashMap();
            ResultSet rs = getMetadataOverrideAsResultSet();
            if (rs != null && !rs.isEmpty())
            {
                if (rs.first())
                {
                    do
                    {
                        // Later rows with the same name replace earlier ones.
                        mapMetadataOverride.put(rs.getStringValueByName("name"), rs.getStringValueByName("value"));
                    }
                    while (rs.next());
                    // The cursor is reset because the result set is the shared cached table that
                    // other callers read.
                    rs.first();
                }
            }
            SharedObjects.putObject("Collection", "METADATA_OVERRIDE_MAP", mapMetadataOverride);
        }

        return mapMetadataOverride;
    }

    // loadMetadataOverride loads the metadata override field data into memory.
    //
    // Precondition(s): None
    //
    // Postcondition(s): resultset stored in m_binder
    //
    // NOTE: This function is only accessible to the service through the CallService object.

    public void loadMetadataOverride()
        throws ServiceException, DataException
    {
        m_binder.addResultSet("METADATA_OVERRIDE", getMetadataOverrideAsResultSet());
    }

    public static Object idcVersionInfo(Object arg)
    {
        return ("releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 92944 $");
    }

}
