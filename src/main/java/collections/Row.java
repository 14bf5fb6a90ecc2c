package collections;

import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

import java.util.Vector;

/*
* Component - Basic element of a row in a result set.  It is basically a vector
*/

class Row
{
	DataResultSet m_rs;
	Vector row;

	//constructor
	public Row(DataResultSet rs)
	{
		m_rs = rs;
		// Every field starts as an empty string so the row has one slot per field of the target
		// set.
		row = new Vector(m_rs.getNumFields());
		for (int i=0;i<m_rs.getNumFields();i++)
			row.addElement("");
	}


	//set the information in this row from a result set.
	//the columns may not be the same.
	public void set(ResultSet rs)
	{
		// Copies by name, so source columns absent from the target set are dropped and target
		// columns missing in the source keep their value.
		for (int i=0;i<rs.getNumFields();i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			String value = rs.getStringValue(i);
			set(fi.m_name, value);
		}
	}//set


	//set the value of the row based on the field name
	public void set(String field, Object obj)
	{
		boolean bFound = false;
		int i;
		for (i=0;i<m_rs.getNumFields();i++)
		{
			FieldInfo fi = new FieldInfo();
			m_rs.getIndexFieldInfo(i, fi);
			if (fi.m_name.equals(field))
			{
				bFound = true;
				break;
			}
		}
		// Unknown field names are ignored; for duplicates the first matching column wins.
		if (bFound)
			row.setElementAt(obj, i);

	}//set


	//return the vector of elements
	public Vector getVector()
	{
		return row;
	}//getVector



	//enterprise version info.
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 66674 $";
	}//idcVersionInfo



}//Row
