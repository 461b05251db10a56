/*
 * Tests the configuration loader against a temporary installation. The write helpers place .cf
 * files under home/conf in a chosen charset. writeSample builds a small set of hosts, programs,
 * services and value files. Each test loads that set through ConfigLoader and LocalConfigSource
 * and checks parsing, path queries, host views, server lookup, typed-read errors, policy settings,
 * reload and hybrid loading from a stub admin server.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import teltabex.stubs.AdminServerStub;

class ConfigTest {

    @TempDir
    File home;

    /**
     * Files default to GBK. A file that starts with an #!encoding UTF-8 header has to be written
     * as UTF-8 to match it.
     */
    static void write(File home, String name, String text) throws IOException {
        write(home, name, text, "GBK");
    }

    static void write(File home, String name, String text, String charset) throws IOException {
        File conf = new File(home, "conf");
        conf.mkdirs();
        Files.write(new File(conf, name + ".cf").toPath(), text.getBytes(Charset.forName(charset)));
    }

    /** A small installation: two hosts, one program with two services, a program group. */
    static void writeSample(File home) throws IOException {
        write(home, "app", "# the app\n[Default]\nhostid=web1\n[Environment]\nGREETING=hello\n");
        // REF_DIR refers to $(APP_HOME). SkipConfigFiles keeps skipped.cf out of the tree.
        // all_front takes in the group front through @front, which must be defined earlier in the
        // section.
        write(home, "global", "[reference]\nREF_DIR=$(APP_HOME)/data\n[global]\nSkipConfigFiles=skipped.cf, other\n"
                + "[ProgramGroup]\nfront=mailsvr\nall_front=@front,extra\n");
        write(home, "skipped", "[x]\ny=1\n");
        // web1 runs all_front, and so mailsvr, and overrides orgsvc's port with 7001. db1 lists
        // only "other".
        write(home, "hosts", "[web1]\nIP=10.0.0.1\nProgramsList=@all_front\nid=3\n[web1/services/orgsvc]\nport=7001\n"
                + "[db1]\nIP=10.0.0.2\nProgramsList=other\n");
        // admin:adminsvc maps the alias admin to the service adminsvc, while orgsvc has no alias.
        write(home, "programs", "[mailsvr]\nServiceList=orgsvc, admin:adminsvc\n");
        write(home, "services", "[orgsvc]\nport=6195\nServerService=org\n[adminsvc]\nport=6130\n");
        write(home, "values", "#!encoding UTF-8\n# values of every kind\n[a/./b]\n"
                + "text = spaced value   # comment\nquoted=\"first \n   second\" \nesc=tab\\there\\#x\n"
                + "ref=$(GREETING) $(REF_DIR)\nrepeat=1\nrepeat=2\nzero=010\nnum=42\nsize=1G512M\nlist=a, b ,c\n"
                + "json={\"k\": [1, 2]}\ncn=中文\nmissing_ref=$(NOPE)\n", "UTF-8");
        write(home, "gbk", "[s]\ncn=中文\n");
    }

    /**
     * A null host gives the global view, for which isGlobal is true.
     */
    Config load(String host) {
        return new ConfigLoader().load(new LocalConfigSource(), "app", home, host);
    }

    @Test
    void loadsTheLanguageAndAnswersQueries() throws IOException {
        writeSample(home);
        Config c = load(null);
        assertTrue(c.isGlobal());
        // An unquoted value loses its trailing blanks and its # comment. The quoted value keeps
        // its line break but drops the leading blanks of the next line, and \t and \# are read as
        // escapes.
        assertEquals("spaced value", c.getString("/values/a/b/text"));
        assertEquals("first \nsecond", c.getString("/values/a/b/quoted"));
        assertEquals("tab\there#x", c.getString("/values/a/b/esc"));
        // GREETING comes from the Environment section of app and REF_DIR from the reference
        // section of global. An unknown reference stays literal.
        assertEquals("hello " + home.getAbsolutePath() + "/data", c.getString("/values/a/b/ref"));
        assertEquals("$(NOPE)", c.getString("/values/a/b/missing_ref"));
        // Of the two repeat lines, the first one wins.
        assertEquals("1", c.getString("/values/a/b/repeat"));
        assertEquals("中文", c.getString("/values/a/b/cn"));
        // The gbk file has no encoding header and is read as GBK.
        assertEquals("中文", c.getString("/gbk/s/cn"));
        assertFalse(c.hasNode("/skipped"));
        assertTrue(c.hasNode("/values/a"));
        assertNull(c.findNode("/values/zz", true));
        assertEquals("x", c.getStringOr("/values/a/b/none", "x"));
        assertEquals("b", c.getNode("/values/a/b").getName());
        assertEquals("b", c.getSection("/values/a/b").getName());

        ConfigEntry num = c.getValueNode("/values/a/b/num");
        assertEquals(42, num.getInt());
        assertEquals(42, num.getIntInRange(0, 100));
        // 1G512M is 1073741824 + 536870912, which is 1610612736.
        assertEquals(1610612736L, c.getValueNode("/values/a/b/size").getLong(0));
        assertArrayEquals(new String[] {"a", "b", "c"}, c.getValueNode("/values/a/b/list").getStringList());
        assertEquals(2, c.getValueNode("/values/a/b/json").getValue().toValueMap().get("k").elementCount());
        assertEquals(7, c.getValueNode("/values/a/b/none").getIntOr(7));

        // withHost lays the host's section over the tree. IP and the per-host port are then read
        // by relative path, and adminsvc, which has no host override, falls back to port 6130 from
        // the services file.
        Config web = c.withHost("web1");
        assertEquals("web1", web.getHostName());
        assertEquals("10.0.0.1", web.getString("IP"));
        assertEquals("7001", web.getString("services/orgsvc/port"));
        assertEquals("6130", web.getString("services/adminsvc/port"));
        // @local resolves to web1, the hostid set in the Default section of app.
        assertEquals("web1", load("@local").getHostName());
        // An app file without a Default section still loads, and its other sections can be reached
        // under /app.
        write(home, "app", "[Environment]\n[other]\nk=v\n");
        assertEquals("v", load(null).getString("/app/other/k"));
        File upper = new File(home, "Upper");
        write(upper, "app", "[s]\nk=up\n");
        // With no home passed in, the app.home system property names the installation. It is
        // cleared afterwards so that later tests are not affected.
        System.setProperty("app.home", upper.getPath());
        assertEquals("up", new ConfigLoader().load(new LocalConfigSource(), "app", null, null).getString("/app/s/k"));
        System.clearProperty("app.home");
    }

    @Test
    void typedReadsFailNamingTheHostPath() throws IOException {
        writeSample(home);
        Config web = load("web1");
        // getInt refuses 010, and the message names the host and the path together.
        ConfigItemException e = assertThrows(ConfigItemException.class, () -> web.getValueNode("/values/a/b/zero").getInt());
        assertTrue(e.getMessage().contains("web1:/values/a/b/zero"), e.getMessage());
        e = assertThrows(ConfigItemException.class, () -> web.getValueNode("/values/a/b/num").getIntInRange(0, 10));
        // A range failure shows both the value and the bound, as in 42>10.
        assertTrue(e.getMessage().contains("42>10"), e.getMessage());
        e = assertThrows(ConfigItemException.class, () -> web.getString("/values/a/b/absent"));
        assertTrue(e.getMessage().contains("is missing"), e.getMessage());
        assertThrows(ConfigItemException.class, () -> web.getValueNode("/values/a/b/text").getLong(0));
        assertThrows(ConfigItemException.class, () -> web.getSection("/values/zz"));
        assertThrows(ConfigItemException.class, () -> web.withHost("nohost"));
        // Passing false makes withHostOrFail fall back to the global view instead of throwing.
        assertTrue(web.withHostOrFail("nohost", false).isGlobal());
    }

    @Test
    void findsServers() throws IOException {
        writeSample(home);
        Config c = load(null);
        // The empty alias picks orgsvc. The "id" key of web1 supplies the server id, which is 3.
        ServerGroup group = c.getServerGroupFor("mailsvr", "", "id", null);
        assertEquals("orgsvc", group.getService());
        ServerInfo[] servers = group.copyServers();
        assertEquals(1, servers.length);
        assertEquals("10.0.0.1", servers[0].getAddress());
        assertEquals(7001, servers[0].getPort());
        assertEquals(3, servers[0].getId());
        // The admin alias resolves to adminsvc, which keeps port 6130 because web1 does not
        // override it.
        assertEquals(6130, c.getServerGroupFor("mailsvr", "admin", null, null).copyServers()[0].getPort());
        assertEquals("adminsvc", c.findServiceName("mailsvr", "admin"));
        assertThrows(ConfigItemException.class, () -> c.findServiceName("mailsvr", "nope"));
        assertEquals(0, c.getServerGroupWith("other", "", "x", null, null).serverCount());
        assertEquals(1, c.getServers("other", null, null, null).length);
        // The ServerService check ignores case, so org matches ORG, but mail does not match.
        c.checkServerService("orgsvc", "ORG");
        assertThrows(ConfigItemException.class, () -> c.checkServerService("orgsvc", "mail"));
    }

    @Test
    void forwardGroupReferenceIsAnError() throws IOException {
        writeSample(home);
        // first names @second before second is defined. Loading succeeds, and the error only
        // appears when the group is resolved.
        write(home, "global", "[ProgramGroup]\nfirst=@second\nsecond=mailsvr\n");
        Config c = load(null);
        ConfigItemException e = assertThrows(ConfigItemException.class, () -> c.getServerGroupFor("mailsvr", "", null, null));
        assertTrue(e.getMessage().contains("forward reference"), e.getMessage());
    }

    @Test
    void parseErrorsAreReported() {
        // Each text breaks one rule: an unknown escape, an unclosed quote, a space in a key, a
        // repeated section, a key before any section, and text after a closing quote.
        String[] bad = {"[s]\nk=a\\qb\n", "[s]\nk=\"open\n", "[s]\nbad key=1\n", "[s]\n[s]\n", "k=1\n", "[s]\nk=\"a\" b\n"};
        for (String text : bad) {
            ConfigItemException e = assertThrows(ConfigItemException.class,
                    () -> ConfigLoader.parse("t", text.getBytes()), text);
            assertTrue(e.getMessage().contains("t"), e.getMessage());
        }
        LayeredNode ok = ConfigLoader.parse("t", "[s]\nk=v\n".getBytes());
        assertEquals("v", ok.getResource("s/k").getString());
        assertEquals("t", ConfigLoader.createEmpty("t").getName());
    }

    @Test
    void reloadKeepsTheHostAndPolicySettingsRead() throws IOException {
        writeSample(home);
        File users = new File(home, "users.txt");
        // The user file holds a blank line and a GBK name. Names from the file and from UserList
        // come back lower-cased and merged, with blank lines dropped.
        Files.write(users.toPath(), "Carol\n\n王\n".getBytes("GBK"));
        write(home, "policy", "[p1]\nCosDetail={\"quota\": 5}\nCOSList=1, 2,x\nUserList=Alice,bob\nUserListFile="
                + users.getAbsolutePath() + "\n[p2]\nCOSList=3\n");
        Config c = load("web1");
        PolicySettings p = new PolicySettings(c.getNode("/policy/p1"));
        assertEquals("p1", p.getName());
        assertEquals(5, p.getDetail().getInt("quota"));
        assertEquals(0, new PolicySettings(c.getNode("/policy/p2")).getDetail().size());
        // The x in COSList is dropped, which leaves the ids 1 and 2.
        assertEquals(Set.of(1, 2), p.getCosIds());
        assertEquals(Set.of("alice", "bob", "carol", "王"), p.getUsers());

        // reload rereads the files but keeps the host chosen at load time.
        write(home, "hosts", "[web1]\nIP=10.0.0.9\n");
        c.reload();
        assertEquals("10.0.0.9", c.getString("IP"));
        assertEquals("web1", c.getHostName());
    }

    @Test
    void hybridLoadsFromTheMainAdminServer(@TempDir File remote) throws IOException {
        writeSample(remote);
        write(remote, "hosts", "[web1]\nIP=127.0.0.1\n[db1]\nIP=10.0.0.2\n");
        write(remote, "remote", "#!encoding UTF-8\n[s]\nk=远程\n", "UTF-8");
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new AdminServerStub(socket, new File(remote, "conf")).start();
        // HybridEngine, together with the admin server's host and port, makes the loader fetch
        // files from the stub and merge them with the local files.
        write(home, "app", "[Default]\nHybridEngine=true\nMainAdminSvrHost=localhost\nMainAdminSvrPort="
                + socket.getLocalPort() + "\n");
        write(home, "local", "[s]\nk=here\n");
        Config c = load(null);
        assertEquals("远程", c.getString("/remote/s/k"));
        assertEquals("here", c.getString("/local/s/k"));
        // web1's IP comes back as localhost, the MainAdminSvrHost value, while db1 keeps 10.0.0.2.
        assertEquals("localhost", c.getString("/hosts/web1/IP"));
        assertEquals("10.0.0.2", c.getString("/hosts/db1/IP"));
        socket.close();
    }
}
