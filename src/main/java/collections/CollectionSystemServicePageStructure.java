/*
 * Presents a system folder whose items are HTML pages that send the browser on to service pages.
 * Each item name is a label from m_strServices plus ".html", and getReference maps such a name
 * back to the query string paired with it. getInputStream builds a small HTML page whose onload
 * script and fallback link both point at the CGI URL. That URL carries changeToUser for the
 * current user and the mapped query.
 */
package collections;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.DirectoryLocator;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * @hide
*/
class CollectionSystemServicePageStructure extends CollectionStructure implements CollectionGetContent
{
    /**
     * @hide
    */
    static final String m_ext = ".html";

    /**
     * @hide
    */
    static final String[][] m_strServices = {
        {"Administration", "IdcServiceNext=GET_ADMIN_PAGE&Action=GetTemplatePage&Page=ADMIN_LINKS"},
        {"User Information", "IdcServiceNext=GET_USER_INFO&ext=.htm"},
        {"Folder User Configuration", "IdcServiceNext=COLLECTION_GET_USER_CONFIG&ext=.htm"}};
        
    /**
     * @hide
    */
    public CollectionSystemServicePageStructure(CollectionAdminHandler cd, String name,
         CollectionStructure parent)throws ServiceException, DataException
    {
        // A disabled system folder with ID 0 that does not query stored content; its items are
        // added only from m_strServices.
        super(cd, name, SYSTEM_COLLECTION, parent);
        setQueriesContent(false);
        setID(cd, 0L);
        setEnable(false);
        for(int i = 0; i < m_strServices.length; ++i ) {
            addContent(cd, new CollectionContent(m_strServices[i][0] + m_ext, this));
        }
    }
    
    /**
     * @hide
    */
    public String getReference(String name)
    {
        for(int i = 0; i < m_strServices.length; ++i ) {
            // Matches the label plus m_ext, for example "User Information.html" returns
            // "IdcServiceNext=GET_USER_INFO&ext=.htm"; an unknown name gives null.
            if( name.equals(m_strServices[i][0]+m_ext) ) {
                return m_strServices[i][1];
            }
        }
        return null;
    }
    
    /**
     * @hide
    */
    public void addProp( Properties p, String e )
    {
        int index = e.indexOf("=");
        if( index != -1 ) {
           // Splits at the first '=' only, so the value may itself contain '='; text without '='
           // is ignored.
           p.put(e.substring(0, index), e.substring(index+1));
        }
    }

    /**
     * @hide
    */
    public InputStream getInputStream(CollectionAdminHandler cd, String name)
    {
        name = getReference(name);
        // Quoted for the onload script; the link below takes it without the quotes.
        String strUrl = '"' + DocumentPathBuilder.getBaseAbsoluteRoot() + DirectoryLocator.getRelativeCgiRoot()
                + SharedObjects.getEnvironmentValue("CgiFileName") + "?" 
                + "IdcService=NEXT&changeToUser=" + StringUtils.urlEncode(cd.getService().getUserData().m_name) + "&" + name + '"';
        String strHtml = "<html><body onload='location.href=" // write out the refresh
                    + strUrl + "'>"
                    + LocaleResources.localizeMessage(LocaleUtils.encodeMessage("apCollectionRedirect", null), cd.getService()) + "<BR><a href='" + strUrl.substring(1, strUrl.length() - 1) + "'>"
                    + strUrl.substring(1, strUrl.length() - 1) + "</a></body></html>";
        // getBytes() with no argument uses the platform default charset.
        return new ByteArrayInputStream(strHtml.getBytes());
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
    public String getContentType() throws ServiceException, DataException { return "folder/system page service"; }

    /**
     * @hide
    */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
    }
}
