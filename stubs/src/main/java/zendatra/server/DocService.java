/* Stand-in for the host's zendatra.server.DocService: written from the project's calls (the host itself can't be had). */
package zendatra.server;

/** The host's document services (check-in, doc info, update). */
public class DocService extends zendatra.server.Service {
}
