/* Stand-in for the host's zendatra.provider.IncomingConnection: written from the project's calls (the host itself can't be had). */
package zendatra.provider;

/** A client connection to the host; the project only names the type. */
public class IncomingConnection {
}
