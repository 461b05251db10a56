/*
 * Integration tests that drive the socket API client against ApiServerStub on a loopback port.
 * Before each test a fresh stub is started and a new client is connected to it, so users, orgs,
 * sessions and other server records start empty in every test; after each test the client is
 * closed. Each test chains calls that create, change, read and delete records. They check retcodes
 * (0 on success, 2 once a record is missing) and results that come back as form-encoded text or
 * parsed FormParams. One test instead plays the server itself over a raw socket to inspect the
 * login request the client writes.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import teltabex.stubs.ApiServerStub;

class SocketApiClientTest {

    SocketApiClient api;

    @BeforeEach
    void connect() throws IOException {
        // Port 0 lets the system pick a free port, which the client then learns through getPort.
        ApiServerStub stub = (ApiServerStub) new ApiServerStub(new ServerSocket(0, 50, InetAddress.getLoopbackAddress())).start();
        api = new SocketApiClient(new Socket(InetAddress.getLoopbackAddress(), stub.getPort()));
    }

    @AfterEach
    void close() throws IOException {
        api.close();
    }

    /**
     * Parses ampersand-separated reply text into FormParams, decoding percent escapes, so tests
     * can read single fields.
     */
    static FormParams form(String text) {
        FormParams f = new FormParams();
        f.parse(text, '&');
        return f;
    }

    @Test
    void users() throws Exception {
        // A plain success returns the shared OK_CONTEXT instance itself, which is why assertSame
        // works here.
        assertSame(SocketApiClient.OK_CONTEXT, api.addOrg("acme", "name=Acme"));
        assertSame(SocketApiClient.OK_CONTEXT, api.createUser(null, "acme", "bob@acme.com",
                "password=pw&md.cos.1=2048&mbox_msgsize=100&nick=%D6%D0"));
        // getAttrs returns the stored value still percent-escaped; only form() turns it into the
        // character expected on the next line.
        assertEquals("nick=%D6%D0", api.getAttrs("bob@acme.com", "nick=").getResult());
        assertEquals("中", form(api.getAttrs("bob@acme.com", "nick=").getResult()).getFirst("nick"));
        assertSame(SocketApiClient.OK_CONTEXT, api.changeAttrs("bob@acme.com", "nick=b"));
        assertEquals("nick=b", api.getAttrsEx("bob@acme.com", "nick=").getResult());
        FormParams space = form(api.getSpaceInfo("bob@acme.com").getResult());
        // md.cos.1=2048 gives a limit of 2048 × 1024 × 1024 = 2147483648 bytes, above the int
        // range, so it is compared as text; mbox_msgsize=100 shows up as the space used.
        assertEquals("2147483648", space.getFirst("mbox_space_limit"));
        assertEquals("100", space.getFirst("mbox_space_used"));
        assertEquals(0, api.authenticate("bob@acme.com", "pw").getRetCode());
        // A wrong password gives retcode 4, distinct from the 2 that a missing user gets below.
        assertEquals(4, api.authenticate("bob@acme.com", "no").getRetCode());
        assertEquals(0, api.setOA("bob@acme.com").getRetCode());
        assertEquals(0, api.renameUser("bob@acme.com", "rob@acme.com").getRetCode());
        assertEquals(0, api.moveUser("rob@acme.com", "org_id=acme").getRetCode());
        assertEquals(0, api.userExist("rob@acme.com").getRetCode());
        // deleteUserKeepDays makes the user unknown at once, so the next userExist and deleteUser
        // both get 2.
        assertEquals(0, api.deleteUserKeepDays("rob@acme.com", 3).getRetCode());
        APIContext gone = api.userExist("rob@acme.com");
        assertEquals(2, gone.getRetCode());
        // The error text names the missing user.
        assertEquals("unknown user: rob@acme.com", gone.getErrorInfo());
        assertEquals(2, api.deleteUser("rob@acme.com").getRetCode());
    }

    @Test
    void sessions() throws Exception {
        api.createUser("p", "acme", "bob@acme.com", "webname=Bob");
        // The session id comes from the sid field of the login reply and keys every session call
        // after it.
        String sid = (String) form(api.userLogin("bob@acme.com").getResult()).getFirst("sid");
        assertEquals(0, api.sesRefresh(sid).getRetCode());
        assertEquals(0, api.setSessionVar(sid, "lang", "zh").getRetCode());
        assertEquals("lang=zh", api.getSesssionVar(sid, "lang").getResult());
        assertEquals(0, api.sesTimeOut(sid).getRetCode());
        assertEquals(0, api.userLogout(sid).getRetCode());
        // After logout the sid is gone, so refreshing it reports 2.
        assertEquals(2, api.sesRefresh(sid).getRetCode());
        assertEquals("Bob", form(api.userLoginEx("bob@acme.com", null).getResult()).getFirst("webname"));
        // The six-argument login still succeeds with a blank style and an empty cookie;
        // loginRequestOnTheWire checks which of these fields are actually sent.
        assertEquals(0, api.userLogin("bob@acme.com", "zh_CN", " ", null, "1", "").getRetCode());
    }

    @Test
    void orgsCosAndUnits() throws Exception {
        api.addOrg("acme", "name=Acme");
        api.addOrg("other", "");
        assertEquals(0, api.alterOrg("acme", "name=ACME").getRetCode());
        assertEquals("name=ACME", api.getOrgInfo("acme", "name=").getResult());
        assertEquals(0, api.addOrgCos("acme", "gold", 5).getRetCode());
        assertEquals(0, api.alterOrgCos("acme", "gold", 6).getRetCode());
        assertEquals(0, api.delOrgCos("acme", "gold").getRetCode());
        // Deleting the same class of service a second time gives 2.
        assertEquals(2, api.delOrgCos("acme", "gold").getRetCode());
        assertEquals(0, api.getOrgCosUser("acme", 1).getRetCode());
        assertEquals(0, api.getOrgCosUserMax("acme", 1).getRetCode());
        // acme was added before other, so the list starts with its entry.
        assertTrue(api.getOrgList().getResult().startsWith("acme="), api.getOrgList().getResult());
        assertEquals(0, api.addUnit("acme", "sales", "title=S").getRetCode());
        assertEquals(0, api.setUnitAttrs("acme", "sales", "title=T").getRetCode());
        assertEquals("title=T", api.getUnitAttrs("acme", "sales", "title=").getResult());
        assertEquals(0, api.delUnit("acme", "sales").getRetCode());
        // After delUnit, reading the unit's attributes reports it missing.
        assertEquals(2, api.getUnitAttrs("acme", "sales", "").getRetCode());
        assertEquals(2, api.getOrgInfo("nope", "").getRetCode());
    }

    @Test
    void domainsAndAliases() throws Exception {
        api.addOrg("acme", "");
        assertEquals(0, api.addDomain25("acme.com").getRetCode());
        assertEquals(0, api.addDomainAlias("acme.com", "acme.cn").getRetCode());
        assertEquals(0, api.addDomainAlias("acme.com", "acme.org").getRetCode());
        // Of the two aliases, removing acme.cn leaves acme.org as the first domain_name_alias.
        assertEquals(0, api.delDomainAlias("acme.com", "acme.cn").getRetCode());
        assertEquals("acme.org", form(api.getDomainAlias("acme.com").getResult()).getFirst("domain_name_alias"));
        assertEquals(0, api.domainExist("acme.com").getRetCode());
        assertEquals(0, api.addOrgDomain("acme", "acme.com").getRetCode());
        assertTrue(api.getOrgListByDomain("acme.com").getResult().startsWith("acme="));
        assertEquals(0, api.delOrgDomain("acme", "acme.com").getRetCode());
        // Once the domain is unlinked from the org, the lookup returns empty text rather than an
        // error code.
        assertEquals("", api.getOrgListByDomain("acme.com").getResult());
        assertTrue(api.getDomainList().getResult().startsWith("acme.com="));
        assertEquals(0, api.delDomain25("acme.com").getRetCode());
        assertEquals(2, api.domainExist("acme.com").getRetCode());
        api.createUser(null, "acme", "bob@acme.com", "");
        assertEquals(0, api.addSmtpAlias("bob@acme.com", "b@acme.com").getRetCode());
        assertEquals("b@acme.com", form(api.getSmtpAlias("bob@acme.com").getResult()).getFirst("alias_user_at_domain"));
        assertEquals(0, api.delSmtpAlias("bob@acme.com", "b@acme.com").getRetCode());
        // Removing an alias that was already removed gives 2.
        assertEquals(2, api.delSmtpAlias("bob@acme.com", "b@acme.com").getRetCode());
    }

    @Test
    void mailAndBatchSend() throws Exception {
        APIContext prepared = api.mailDeliveryPrepareBatch("body", "o=1");
        // The prepared mail's id comes back in the parsed result under mid, and the later mail
        // calls refer to it by that id.
        String mid = (String) ((FormParams) prepared.getResultEx()).getFirst("mid");
        assertEquals(0, api.mailDeliveryBatch(mid, "bob@acme.com", "o=2").getRetCode());
        // getMailInfo reports the options passed to mailDeliveryBatch, o=2, for this recipient.
        assertEquals("o=2", form(api.getMailInfo("bob@acme.com", mid).getResult()).getFirst("options"));
        FormParams listed = (FormParams) api.listMailInfos("bob@acme.com", "").getResultEx();
        // listMailInfos nests one FormParams per mail id, holding the body under data.
        assertEquals("body", ((FormParams) listed.getFirst(mid)).getFirst("data"));
        assertNotNull(api.getNewMailInfos("bob@acme.com", "").getResultEx());
        // A recipient with no mail gets an empty parameter set, not an error.
        assertTrue(((FormParams) api.listMailInfos("eve@acme.com", "").getResultEx()).getParams().isEmpty());
        assertEquals(0, api.deleteMailInfos(mid, "bob@acme.com", "").getRetCode());
        assertEquals(2, api.getMailInfo("bob@acme.com", mid).getRetCode());
        String job = (String) form(api.batchSendSubmit("bob@acme.com", "file".getBytes(), "x=1").getResult()).getFirst("job_id");
        assertEquals(0, api.batchSendControl(job, "pause", "r").getRetCode());
        // The status list holds each job's fields as a nested form, so the = inside action=pause
        // arrives escaped as %3D.
        assertTrue(api.listDeliveryStatus("bob@acme.com", "").getResult().contains("action%3Dpause"));
        api.createUser(null, "acme", "bob@acme.com", "webname=B");
        // encode writes the parsed params back to form text in the given charset.
        assertEquals("webname=B", ((FormParams) api.getPopWeb("bob@acme.com", "webname=").getResultEx()).encode("GBK"));
    }

    @Test
    void objectsAndRules() throws Exception {
        // createObj returns the new object's id as obj_uid, and the other object calls use it.
        String uid = (String) form(api.createObj("kind=room").getResult()).getFirst("obj_uid");
        assertEquals(0, api.setObjAttrs(uid, "size=4").getRetCode());
        // Both attributes come back together, the one given at creation and the one set later.
        assertEquals("kind=room&size=4", api.getObjAttrs(uid, "kind=&size=").getResult());
        assertEquals(0, api.deleteObj(uid).getRetCode());
        assertEquals(2, api.getObjAttrs(uid, "").getRetCode());
        // Rule ids come back as text and are parsed to int because the rule calls take an int.
        int rule = Integer.parseInt((String) form(api.createRule("acme", "name=spam").getResult()).getFirst("filter_id"));
        assertEquals(0, api.changeRule("acme", rule, "name=junk").getRetCode());
        assertEquals("name=junk", api.getRuleAttrs("acme", rule, "name=").getResult());
        assertTrue(api.filterResult("acme", rule, "name=").getResult().contains("name=junk"));
        // List keys join the org and the rule id with a slash, which the form text escapes as %2F.
        assertTrue(api.listRules("acme", 0, "").getResult().startsWith("acme%2F" + rule + "="));
        assertEquals(0, api.deleteRule("acme", rule).getRetCode());
        // A rule that was already deleted gives 2.
        assertEquals(2, api.deleteRule("acme", rule).getRetCode());
    }

    @Test
    void rawSubmits() throws Exception {
        // A raw submit takes the whole request as form text. Its org_id is percent-escaped and
        // attrs is itself an escaped form, and the getOrgInfo call with the decoded name shows
        // that both were decoded on the way in.
        assertSame(SocketApiClient.OK_CONTEXT, api.apiSubmit("cmd=22&org_id=%D6%D0&attrs=cos_id%3D1"));
        assertEquals("cos_id=1", api.getOrgInfo("中", "cos_id=").getResult());
        assertEquals(0, api.apiSubmit("cmd=28&org_id=%D6%D0&cos_name=g&num_of_classes=3&cos_id=2").getRetCode());

        api.createUser(null, "acme", "bob@acme.com", "nick=b");
        api.createUser(null, "acme", "amy@acme.com", "nick=a");
        // The JNDI listing returns Attributes holding one multi-valued u attribute of per-user
        // Attributes, plus a total count.
        APIContext users = api.listUsersJNDI("acme", null, false, true, new String[] {"nick"}, null, null, 0, 10);
        Attributes result = (Attributes) users.getResultEx();
        assertEquals(2, result.get("u").size());
        // bob was created first and is the first entry.
        assertEquals("b", ((Attributes) result.get("u").get(0)).get("nick").get());
        assertEquals(2, result.get("total").get());
        APIContext none = api.listUsersJNDI("empty", null, true, false, new String[] {"nick"}, null, null, 0, 10);
        // An org with no users still yields a u attribute, just with no values.
        assertEquals(0, ((Attributes) none.getResultEx()).get("u").size());

        Attributes raw = new BasicAttributes();
        // cmd is given as an Integer here; errorPaths shows that the text "4" is refused.
        raw.put("cmd", 4);
        raw.put("user_at_domain", "amy@acme.com");
        assertSame(SocketApiClient.OK_CONTEXT, api.apiSubmitJNDI(raw));
    }

    @Test
    void loginRequestOnTheWire() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            // A one-field table with retcode 0 is framed with PacketIO as the canned reply.
            // Writing it before the client call lets this single thread serve the request without
            // a server loop.
            PacketBuffer pb = new PacketBuffer();
            FormParams reply = new FormParams();
            reply.putInt("retcode", 0);
            pb.writeTable(reply);
            PacketIO.write(peer.getOutputStream(), pb); // the reply waits in the socket
            // Of the passed values only verifyip "1" is non-blank; the null and blank ones are
            // checked below to be absent from the request.
            assertEquals(0, new SocketApiClient(socket).userLogin("bob@acme.com", null, " ", null, "1", null).getRetCode());
            // Capping every read at two bytes makes PacketIO.read assemble the frame from partial
            // reads.
            InputStream split = new FilterInputStream(peer.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 2)); // the length header comes in two reads
                }
            };
            PacketIO.read(split, pb);
            FormParams request = pb.readTable();
            assertEquals("1", request.getFirst("verifyip"));
            // Null and blank arguments, the single-space style included, must be left out of the
            // request table entirely.
            for (String left : new String[] {"language", "style", "REMOTEIP", "verifycookie"}) {
                assertNull(request.findValue(left), left);
            }
        }
    }

    @Test
    void errorPaths() throws Exception {
        // A request without cmd is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.apiSubmit("org_id=x"));
        // A non-numeric cmd surfaces as NumberFormatException.
        assertThrows(NumberFormatException.class, () -> api.apiSubmit("cmd=x"));
        Attributes raw = new BasicAttributes();
        raw.put("cmd", "4");
        // In the JNDI form a text cmd is refused, unlike the Integer accepted in rawSubmits.
        assertThrows(IllegalArgumentException.class, () -> api.apiSubmitJNDI(raw));
        // An unknown numeric cmd is not an exception: the server answers with retcode 1.
        assertEquals(1, api.apiSubmit("cmd=999").getRetCode());
    }
}
