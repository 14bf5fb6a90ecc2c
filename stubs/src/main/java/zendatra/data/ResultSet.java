/* Stand-in for the host's zendatra.data.ResultSet: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import java.io.*;
import java.util.*;
import zendatra.common.*;
import zendatra.data.*;
import zendatra.filestore.*;
import zendatra.jdbc.*;
import zendatra.provider.*;
import zendatra.resource.*;
import zendatra.server.*;
import zendatra.server.schema.*;
import zendatra.server.script.*;
import zendatra.server.utils.*;
import zendatra.server.vcr.*;
import zendatra.shared.*;
import zendatra.shared.schema.*;
import zendatra.util.*;

public interface ResultSet {
	boolean isEmpty();
	boolean isRowPresent();
	boolean first();
	boolean next();
	int getNumFields();
	String getFieldName(int arg0);
	boolean getFieldInfo(String arg0, FieldInfo arg1);
	int getFieldInfoIndex(String arg0);
	void getIndexFieldInfo(int arg0, FieldInfo arg1);
	String getStringValue(int arg0);
	String getStringValueByName(String arg0);
	Date getDateValue(int arg0);
	IdcDateFormat getDateFormat();
	void setDateFormat(IdcDateFormat arg0);
	boolean isMutable();
	boolean hasRawObjects();
	void closeInternals();
}
