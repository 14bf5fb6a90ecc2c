/*
 * Builds the system folder tree: a disabled root with ID 0 that does not query stored content,
 * plus two children for the XML service items and the redirect page items. The children get this
 * structure as parent; their references are not kept in this class.
 */
package collections;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

/**
 * @hide
*/
class CollectionSystemStructure extends CollectionStructure
{
    /**
     * @hide
    */
    public CollectionSystemStructure(CollectionAdminHandler cd, String name,
         CollectionStructure parent)throws ServiceException, DataException
    {
        super(cd, name, SYSTEM_COLLECTION, parent);
        setQueriesContent(false);
        setID(cd, 0L);
        setEnable(false);
        // The children are created only for their constructors' effect; the new objects are not
        // stored here.
        new CollectionSystemServiceStructure(cd, "Service", this);
        new CollectionSystemServicePageStructure(cd, "ServicePage", this);
    }

    /**
     * @hide
    */
    public String getContentType() throws ServiceException, DataException { return "folder/system"; }

    /**
     * @hide
    */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
    }
}
