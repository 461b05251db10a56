/*
 * Runs service clients against two local org-service stubs. Before each test, both stubs start on
 * free loopback ports. load writes a config in which host h1 uses the port from the services file
 * and h2 overrides it with the second port, and the bindings wrap the resulting server group. The
 * tests cover a command round trip with a protocol upgrade, picking pools by server id, error
 * codes and the exception each listener throws, and a refused connect.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import teltabex.stubs.OrgServiceStub;

class ServiceClientTest {

    static class OrgService extends ServiceBinding<OrgSession> {
        OrgService(ServerGroup group) {
            super("orgsvc", group);
        }
    }

    static class IndexedOrgService extends IndexedService<OrgSession> {
        IndexedOrgService(ServerGroup group) {
            super("orgsvc", group);
        }
    }

    @TempDir
    File home;
    /**
     * These are the ports of the two stubs. refusedConnectIsCodeMinusTwo overwrites port1 before
     * loading, so h1 points at a closed port.
     */
    int port1, port2;

    static int startStub() throws IOException {
        return new OrgServiceStub(new ServerSocket(0, 50, InetAddress.getLoopbackAddress())).start().getPort();
    }

    @BeforeEach
    void startStubs() throws IOException {
        port1 = startStub();
        port2 = startStub();
    }

    Config load(String services) throws IOException {
        ConfigTest.write(home, "app", "[Default]\n");
        ConfigTest.write(home, "hosts", "[h1]\nIP=127.0.0.1\nProgramsList=orgprog\nid=1\n"
                + "[h2]\nIP=127.0.0.1\nProgramsList=orgprog\nid=2\n[h2/services/orgsvc]\nport=" + port2 + "\n");
        ConfigTest.write(home, "programs", "[orgprog]\nServiceList=orgsvc\n");
        // Extra service lines, such as pool limits or timeouts, are appended to the orgsvc
        // section.
        ConfigTest.write(home, "services", "[orgsvc]\nServerService=orgsvc\nport=" + port1 + "\n" + services);
        return new ConfigLoader().load(new LocalConfigSource(), "app", home, null);
    }

    OrgService binding(String services) throws IOException {
        return new OrgService(load(services).getServerGroupFor("orgprog", "", "id", null));
    }

    static ValueMap store(String org, String key, String value) {
        // Builds command 25 carrying org_id and one attribute to store.
        ValueMap command = OrgSession.newCommand(25);
        command.put("org_id", org);
        command.add("attrs", ValueMap.single(key, value));
        return command;
    }

    @Test
    void commandRoundTripThroughABinding() throws IOException {
        OrgService service = binding("");
        OrgSession session = (OrgSession) service.getClient();
        assertTrue(session.run(store("acme", "quota", "5")));
        // The upper-case ACME still finds the value that was stored for acme.
        session.setProviderOrg(null, "ACME");
        ValueMap result = session.executeList(ValueMap.of("quota", "other"));
        assertEquals("5", result.getStringOr("quota", null));
        assertTrue(result.get("other").isNull());
        assertTrue(session.fetchAttributes("quota").get("quota").isNull()); // nothing stored above the orgs
        assertEquals(port1, session.getAddress().getPort());
        session.close();
        // A second close is harmless, but any run after close throws IllegalStateException.
        session.close();
        assertThrows(IllegalStateException.class, () -> session.run(store("acme", "k", "v")));
        service.upgradeProtocol(); // the pooled connection is switched to V2
        OrgSession v2 = (OrgSession) service.getClient();
        v2.setProviderOrg(null, "acme");
        assertEquals("5", v2.executeList(ValueMap.of("quota")).getStringOr("quota", null));
        v2.close();
        // Every client taken from the pool has been closed, so none is still active.
        assertEquals(0, service.getPool().pool.getNumActive());
    }

    @Test
    void indexedServicePicksThePoolById() throws IOException {
        IndexedOrgService service = new IndexedOrgService(load("").getServerGroupFor("orgprog", "", "id", null));
        // The id range comes from the id keys of the two hosts, 1 and 2.
        assertEquals(1, service.getMinId());
        assertEquals(2, service.getMaxId());
        OrgSession second = (OrgSession) service.getClient(2);
        assertEquals(port2, second.getAddress().getPort());
        assertTrue(second.run(store("o2", "k", "v")));
        second.close();
        OrgSession first = (OrgSession) service.getClient(1);
        first.setProviderOrg(null, "o2");
        assertNull(first.executeList(ValueMap.of("k", "x"))); // stored on the other server only
        first.close();
        assertThrows(IndexOutOfBoundsException.class, () -> service.getPool(3));
    }

    @Test
    void failuresSetCodesAndListenersThrow() throws IOException {
        // With one connection and no pool wait, a second getClient fails at once while the session
        // is still held.
        OrgService service = binding("maxconnection=1\nPoolTimeout=0\n");
        OrgSession session = (OrgSession) service.getClient();
        session.setProviderOrg(null, "nobody");
        assertNull(session.executeList(ValueMap.of("k", "x")));
        assertEquals(1026, session.getCode()); // server retcode 2, offset by 1024
        assertEquals("unknown org: nobody", session.getMessage());
        NoSuchElementException exhausted = assertThrows(NoSuchElementException.class, service::getClient);
        assertTrue(exhausted.getMessage().contains("pool is exhausted"));

        // Once a listener is set, the same failure throws instead of returning null. The UD
        // message names the host and address, while the MD message gives only the code and the
        // text.
        session.setListener(UdException.handler);
        UdException ud = assertThrows(UdException.class, () -> session.executeList(ValueMap.of("k", "x")));
        assertEquals("UD1026@h1/127.0.0.1:" + port1 + ": unknown org: nobody", ud.getMessage());
        session.setListener(MdException.handler);
        assertEquals("MD1026: unknown org: nobody",
                assertThrows(MdException.class, () -> session.executeList(ValueMap.of("k"))).getMessage());
        session.close();
    }

    @Test
    void refusedConnectIsCodeMinusTwo() throws IOException {
        // Binding a port and then closing it leaves a port with nothing listening, so the connect
        // is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port1 = closed.getLocalPort();
        closed.close();
        OrgSession session = (OrgSession) binding("ConnectTimeout=1\n").getClient();
        // A refused connect makes run return false with code -2, the connect-failed code of the
        // error enums.
        assertFalse(session.run(store("a", "k", "v")));
        assertEquals(-2, session.getCode());
        session.setListener(AdmException.handler);
        AdmException adm = assertThrows(AdmException.class, () -> session.run(store("a", "k", "v")));
        // The message carries the connect-failed detail text that belongs to code -2.
        assertTrue(adm.getMessage().startsWith("ADM_N00@h1/127.0.0.1:" + port1 + " (connect failed): Connect failed"),
                adm.getMessage());
        session.setListener(ProtocolError.handler);
        ProtocolError pe = assertThrows(ProtocolError.class, () -> session.run(store("a", "k", "v")));
        assertTrue(pe.getMessage().startsWith("NET_N00@"), pe.getMessage());
        // The ProtocolError keeps the refused connect's ConnectException as its cause.
        assertTrue(pe.getCause() instanceof java.net.ConnectException);
        session.close();
    }
}
