package server;

import org.junit.rules.ExternalResource;

/**
 * Starts the server replacement before a test class and stops it after.
 */
public class ServerRule extends ExternalResource {
    private final StubServer server = new StubServer();

    @Override
    protected void before() throws Throwable {
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
