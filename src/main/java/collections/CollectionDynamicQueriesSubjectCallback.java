/*
 * Rebuilds the ColMeta insert and update query definitions from the current document metadata
 * field list each time its subject is refreshed. The workspace is written and read through a
 * public field named m_workspace, found by reflection on the runtime class, so setWorkspace must
 * run before refresh. Each metadata field adds a column, a placeholder, an update clause and a
 * parameter line. The two queries are registered with the workspace, column aliases are loaded
 * when the database preserves case, and ColMeta field info is reloaded last.
 */
package collections;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.QueryUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.IdcSystemLoader;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.lang.reflect.Field;

/**
* This class will refresh all dynamic queries that depend on collection metadata information.
*/
public class CollectionDynamicQueriesSubjectCallback extends SubjectCallbackAdapter
{
	public void setWorkspace(Workspace ws) {
        try {
        	   // getField finds only public fields, inherited ones included; when it fails, the
        	   // checked exception is rethrown as the cause of an unchecked RuntimeException.
        	   Field field = this.getClass().getField( "m_workspace" );
        	   field.set( this, ws );
        } catch (NoSuchFieldException e) {
        	   throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (IllegalAccessException e) {
        	   throw (RuntimeException)new RuntimeException().initCause(e);
        }
    }
	
    public void refresh(String subject)
            throws DataException, ServiceException
    {
        refreshDynamicMetaQueries();
    }

    public void refreshDynamicMetaQueries()
            throws DataException, ServiceException
    {
        MetaFieldData metaData = (MetaFieldData) SharedObjects.getTable("DocMetaDefinition");
        String queryDefCols[] = {
            "name", "queryStr", "parameters"
        };
        DataResultSet qlist = new DataResultSet(queryDefCols);
        JdbcWorkspace jdbcws = null;
        DataResultSet newColsMap = null;
        Workspace workspace = null;
	    try {
	    	  Field field = this.getClass().getField( "m_workspace" );
	    	  workspace = (Workspace)field.get( this );
	    } catch (NoSuchFieldException e) {
	    	   throw (RuntimeException) new RuntimeException().initCause(e);
	    } catch (IllegalAccessException e) {
	    	   throw (RuntimeException)new RuntimeException().initCause(e);
	    }

        // A column map is built only for a JDBC workspace with DatabasePreserveCase on; otherwise
        // newColsMap stays null and no map is loaded later.
        if(workspace instanceof JdbcWorkspace && SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false))
        {
            jdbcws = (JdbcWorkspace)workspace;
            newColsMap = new DataResultSet(new String[] {
                "column", "alias"
            });
        }
        String name;
        String type;
        boolean pastFirstField = false;
        StringBuffer fieldNames = new StringBuffer();
        StringBuffer qMarks = new StringBuffer();
        StringBuffer updateClauses = new StringBuffer();
        StringBuffer params = new StringBuffer();
        String commaSep = ", ";
        // One pass fills four parallel lists; e.g. fields A text and B int give "A, B", "?, ?", "A
        // = ?, B = ?" and parameters "A text\nB int".
        for(metaData.first(); metaData.isRowPresent(); metaData.next())
        {
            name = metaData.getStringValue(metaData.m_nameIndex);
            type = metaData.getStringValue(metaData.m_typeIndex);
            if(newColsMap != null)
                QueryUtils.addColumnMapRow(newColsMap, name);
            if(pastFirstField)
            {
                fieldNames.append(commaSep);
                qMarks.append(commaSep);
                updateClauses.append(commaSep);
                params.append("\n");
            }
            fieldNames.append(name);
            qMarks.append('?');
            updateClauses.append(name);
            updateClauses.append(" = ?");
            params.append(name);
            params.append(" ");
            params.append(type);
            pastFirstField = true;
        }

        // dCollectionID is always the first insert column and first placeholder, matching the
        // first line of insertParams.
        String insertSql = "insert into ColMeta (dCollectionID";
        if(fieldNames.length() > 0)
            insertSql = insertSql + ", " + fieldNames;
        insertSql = insertSql + ") values(?";
        if(qMarks.length() > 0)
            insertSql = insertSql + ", " + qMarks;
        insertSql = insertSql + ")";
        String insertParams = "dCollectionID int\n" + params;
        String updateSql = "update ColMeta SET ";
        // With no metadata fields the SET list would be empty, so dCollectionID is set to itself
        // and a matching parameter is added; insertParams was built earlier and is unaffected.
        if(updateClauses.length() > 0)
            updateSql = updateSql + updateClauses;
        else
        {
            updateSql = updateSql + "dCollectionID=?";
            params.append("dCollectionID int");
        }
        updateSql = updateSql + " WHERE dCollectionID = ?";
        // The WHERE parameter comes last, after all SET parameters, matching the placeholder order
        // in updateSql.
        String updateParams = params + "\ndCollectionID int";
        QueryUtils.addQueryDef(qlist, "IcolMeta", insertSql, insertParams);
        QueryUtils.addQueryDef(qlist, "UcolMeta", updateSql, updateParams);
        workspace.addQueryDefs(qlist);
        if(jdbcws != null && newColsMap != null)
            jdbcws.loadColumnMap(newColsMap);
        // The 1=0 condition matches no rows, so this select only supplies ColMeta's column
        // information to the loader.
        String sqlStrs[] = {
            "SELECT * from ColMeta WHERE 1=0"
        };
        for(int i = 0; i < sqlStrs.length; i++)
            IdcSystemLoader.loadDatabaseFieldInfo(workspace, sqlStrs[i]);

    }

    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
    }
}
