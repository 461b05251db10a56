/*
 * Unit checks for small helpers of the API library, each test building its own inputs with no
 * shared state. They cover class-of-service attributes read from id-keyed maps and written back by
 * name, org option bits and account status codes, and distinguished-name parsing and printing. The
 * rest check locale, list, hex and id helpers, and an object pool's limit, wait and close
 * behaviour.
 */
package teltabex.applib.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SmallPartsTest {

    @Test
    void classOfServiceReadsAttributesById() {
        ValueMap attrs = ValueMap.newLinked();
        attrs.put(String.valueOf(ClassOfService.PERM_WEB_LOGIN.getId()), "0");
        // A key that matches no attribute id sits beside the known ones, and the constructor is
        // expected to pass over it without failing.
        attrs.put("999", "unknown");
        attrs.put(String.valueOf(ClassOfService.PREF_ANTIVIRUS_ENGINE.getId()), true);
        ClassOfService cos = new ClassOfService(attrs);
        assertEquals(BooleanValue.FALSE, cos.get(ClassOfService.PERM_WEB_LOGIN));
        // PERM_CREATE_MAIL_LIST was never put, so FALSE here is what an unset attribute of that
        // kind reads as.
        assertEquals(BooleanValue.FALSE, cos.get(ClassOfService.PERM_CREATE_MAIL_LIST));
        // A Boolean true put under the antivirus id reads back as the string "1".
        assertEquals("1", cos.get(ClassOfService.PREF_ANTIVIRUS_ENGINE).getString());
        assertSame(ClassOfService.PERM_WEB_LOGIN, CosAttribute.forName("perm_web_login"));
        assertSame(ClassOfService.PERM_WEB_LOGIN, CosAttribute.forId(ClassOfService.PERM_WEB_LOGIN.getId()));
        ValueMap out = ValueMap.newLinked();
        // writeTo keys its output by attribute name, not by the numeric id the input used.
        cos.writeTo(out);
        assertEquals(BooleanValue.FALSE, out.get("perm_web_login"));
        // perm_func_xnf was never put in attrs, so TRUE here is that attribute's own default
        // carried through writeTo, unlike the FALSE seen for the unset mail-list permission.
        assertEquals(BooleanValue.TRUE, out.get("perm_func_xnf"));
        assertTrue(cos.toString().startsWith("[COS: "), cos.toString());
    }

    @Test
    void orgOptionsAndAccountStatus() {
        OrgOption first = OrgOption.values()[0];
        ValueMap m = ValueMap.newLinked();
        m.put("org_options", first.getBit());
        m.put("org_active_options", first.getBit());
        // The bit sits in both org_options and org_active_options, and fromOrgAttrs then reports
        // the option as held.
        assertTrue(OrgOptions.fromOrgAttrs(m).hasOption(first));
        m.put("oop", first.getBit());
        assertFalse(OrgOptions.fromOopAttrs(m).hasOption(first)); // not active
        assertSame(AccountStatus.LOCKED, AccountStatus.fromCode(4));
        // An unmapped code still yields a status object, whose text carries the raw code instead
        // of failing.
        assertEquals("unknown (7)", AccountStatus.fromCode(7).toString());
    }

    @Test
    void distinguishedNames() {
        DistinguishedName dn = new DistinguishedName();
        // The ou part is a parenthesised, semicolon-separated list of unit names plus org and pro
        // entries. dd must be numeric and becomes the scope, and getAddress joins un and dn with
        // an at sign.
        assertTrue(dn.parse("un=bob,dn=example.com,dd=1,ou=(ou=a;ou=b;org=o1;pro=p1),id=42"));
        assertEquals("bob", dn.getUid());
        assertEquals(1, dn.getScope());
        assertArrayEquals(new String[] {"a", "b"}, dn.getOrgUnits());
        assertEquals("o1", dn.getOrganization());
        assertEquals("bob@example.com", dn.getAddress());
        DistinguishedName again = new DistinguishedName();
        // Printing and then parsing must give an equal object, so toString and parse have to agree
        // on the format.
        assertTrue(again.parse(dn.toString()), dn.toString());
        assertEquals(dn, again);
        // A non-numeric dd makes parse return false instead of throwing.
        assertFalse(new DistinguishedName().parse("un=bob,dn=example.com,dd=x,ou=a"));
        assertEquals(dn, dn.clone());
        again.parse("un=bob,dn=example.com,dd=1,ou=a");
        // A bare ou value is printed wrapped in parentheses, and the reparsed text carries no id
        // part.
        assertEquals("un=bob,dn=example.com,dd=1,ou=(a)", again.toString());
        assertFalse(new DistinguishedName().parse("un=bob,dn=example.com,xx=1,ou=a"));
        assertFalse(new DistinguishedName().parse("un=bob"));
        DistinguishedName bad = new DistinguishedName();
        // Without parentheses the ou text still parses; the malformed unit list only fails later,
        // when getOrgUnits throws.
        assertTrue(bad.parse("un=bob,dn=example.com,dd=1,ou=ou=a;pro=p1"));
        assertThrows(IllegalArgumentException.class, bad::getOrgUnits);
    }

    @Test
    void textHelpers() {
        // Hyphens work as separators, and the lower-case country and variant come back
        // upper-cased.
        assertEquals(new Locale("zh", "CN", "X"), LocaleParser.parseLocale("zh-cn-x"));
        // With a three-letter language part the language comes out empty, while the country is
        // kept.
        assertEquals(new Locale("", "US"), LocaleParser.parseLocale("eng_US"));
        // Items are trimmed, and the blank one between the commas is dropped, leaving three.
        assertArrayEquals(new String[] {"a", "b", "c"}, StringSplitter.splitList("a , ,b,c"));
        String dump = HexDump.hexDump(ByteBuffer.wrap("AB".getBytes())).toString();
        assertTrue(dump.contains("41 42"), dump);
        String id = ApiLogger.idGenerator.generate();
        // generate returns N000 followed by sixteen letters, and getId then returns that same id.
        assertTrue(id.matches("N000[A-Za-z]{16}"), id);
        assertEquals(id, ApiLogger.idGenerator.getId());
        // findGroup returns the name of the outer entry whose inner map contains the key.
        assertEquals("g", new DomainGroupLookup(Map.of("g", Map.of("k", 1))).findGroup("k"));
    }

    @Test
    void objectPoolLimitsWaitsAndCloses() {
        AtomicInteger made = new AtomicInteger();
        ObjectPool pool = new ObjectPool(made::incrementAndGet);
        pool.setMaxActive(1);
        pool.setMaxWait(50);
        Object a = pool.borrowObject();
        long t0 = System.currentTimeMillis();
        assertNull(pool.borrowObject()); // exhausted: waits, then gives up
        // Elapsed time is checked against 40 ms rather than the full 50, leaving room for coarse
        // clock ticks.
        assertTrue(System.currentTimeMillis() - t0 >= 40);
        pool.returnObject(a);
        // The returned instance comes back on the next borrow and the factory count stays at one,
        // so the pool reuses objects rather than creating new ones.
        assertSame(a, pool.borrowObject());
        assertEquals(1, made.get());
        pool.close();
        // After close, borrowing throws instead of returning null as the exhausted case did.
        assertThrows(IllegalStateException.class, pool::borrowObject);
    }
}
