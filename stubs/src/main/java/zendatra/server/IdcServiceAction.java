/* Stand-in for the host's zendatra.server.IdcServiceAction: written from the project's calls (the host itself can't be had). */
package zendatra.server;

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

public @interface IdcServiceAction {

}
