/*
 * Presents a system folder whose items are service calls returning XML. Each item name is itself a
 * query string such as "IdcService=GET_USERS&ext=.xml". getInputStream splits the query string
 * into Properties, runs it through the admin handler and returns the resulting binder as UTF-8
 * XML. Any failure is turned into an XML document holding the error message and stack trace, so
 * callers get a readable body instead of an exception.
 */
package collections;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * @hide
*/
class CollectionSystemServiceStructure extends CollectionStructure implements CollectionGetContent
{
    /**
     * @hide
    */
    public CollectionSystemServiceStructure(CollectionAdminHandler cd, String name,
         CollectionStructure parent)throws ServiceException, DataException
    {
        // A disabled system folder with ID 0 that does not query stored content; its items are the
        // fixed service queries below.
        super(cd, name, SYSTEM_COLLECTION, parent);
        setQueriesContent(false);
        setID(cd, 0L);
        setEnable(false);
        addContent(cd, new CollectionContent("IdcService=GET_USERS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_ALIASES&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_USER_INFO&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_ENVIRONMENT&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_METADEFS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_DOCTYPES&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_DOCEXTENSIONS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_DOCFORMATS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=PING_SERVER&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_OPTION_LIST&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_ARCHIVECOLLECTIONS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=SUBSCRIPTION_LIST&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_SYSTEM_AUDIT_INFO&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_SERVER_OUTPUT&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=CONFIG_INFO&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=REQUEST_SECURITYINFO&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_ALL_PROVIDERS&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=GET_DOC_CONFIG_INFO&ext=.xml", this));
        addContent(cd, new CollectionContent("IdcService=COLLECTION_PROFILE_GET_COLUMNS&ext=.xml", this));
    }
    
    /**
     * @hide
    */
    public void addProp( Properties p, String e )
    {
        int index = e.indexOf("=");
        if( index != -1 ) {
           // Splits at the first '=' only, so "ext=.xml" gives key ext and value .xml; a part
           // without '=' is ignored.
           p.put(e.substring(0, index), e.substring(index+1));
        }
    }

    /**
     * @hide
    */
    public InputStream getInputStream(CollectionAdminHandler cd, String name)
    {
        Properties service = new Properties();
        int index;
        // Peels off each part before an '&', for example "IdcService=GET_USERS&ext=.xml" yields
        // IdcService=GET_USERS here, and the remaining "ext=.xml" is added after the loop.
        do {
            index = name.indexOf('&');
            if( index != -1 ) {
                String sub = name.substring(0,index);
                name = name.substring(index+1);
                addProp(service, sub);
            }
        } while( index != -1 );
        addProp(service, name);
        DataBinder db;
        try {
            // If the handler returns no binder, no stream is produced and the caller gets null.
            db = cd.executeCommand(service);
            if( db == null) return null;
            String xml = CollectionHelper.binderToXML(db);
            return new ByteArrayInputStream( xml.getBytes("UTF-8") );
        } catch (Exception e) {
            // Every exception, including ones thrown inside the conversion, ends up here and is
            // turned into a binder holding error and stack instead of being rethrown.
            db = new DataBinder(); String msg = e.getMessage();
            if( msg != null ){ db.putLocal("error", msg); }
            StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw); String stack = sw.toString();
            if( stack != null ) { db.putLocal("stack", stack); }
            String xml = CollectionHelper.binderToXML(db);
            try {
                // UTF-8 is always supported by Java, so the fallback to the default charset is not
                // expected to run.
                return new ByteArrayInputStream(xml.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                return new ByteArrayInputStream(xml.getBytes());
            }
        }
    }

    /**
     * @hide
    */
    public CollectionContent getContent(CollectionAdminHandler cd, String name)
    {
        return new CollectionContent(name, this);
    }

    /**
     * @hide
    */
    public String getContentType() throws ServiceException, DataException { return "folder/system service"; }

    /**
     * @hide
    */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
    }
}
